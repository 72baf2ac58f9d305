/*
 * Provides FavoritesViewModel instances to Dagger, each built from the NewsRepository that the
 * stored provider yields at the moment get() is called.
 */
package ru.ralsavik.dns.app.ui.viewmodels;

import dagger.internal.Factory;

import javax.inject.Provider;

import ru.ralsavik.dns.app.domain.repository.NewsRepository;

public final class FavoritesViewModel_Factory implements Factory<FavoritesViewModel> {
  private final Provider<NewsRepository> newsRepositoryProvider;

  public FavoritesViewModel_Factory(Provider<NewsRepository> newsRepositoryProvider) {
    this.newsRepositoryProvider = newsRepositoryProvider;
  }

  @Override
  public FavoritesViewModel get() {
    return newInstance(newsRepositoryProvider.get());
  }

  public static FavoritesViewModel_Factory create(
      Provider<NewsRepository> newsRepositoryProvider) {
    return new FavoritesViewModel_Factory(newsRepositoryProvider);
  }

  /**
   * Bypasses the provider, so callers such as get() can pass a repository they already hold
   * straight to the constructor.
   */
  public static FavoritesViewModel newInstance(NewsRepository newsRepository) {
    return new FavoritesViewModel(newsRepository);
  }
}
