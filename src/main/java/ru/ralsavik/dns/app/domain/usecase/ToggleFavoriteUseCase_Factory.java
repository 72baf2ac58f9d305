/*
 * Builds ToggleFavoriteUseCase objects for Dagger: get() takes a NewsRepository from the stored
 * provider and hands it to newInstance, which calls the constructor.
 */
package ru.ralsavik.dns.app.domain.usecase;

import dagger.internal.Factory;

import javax.inject.Provider;

import ru.ralsavik.dns.app.domain.repository.NewsRepository;

public final class ToggleFavoriteUseCase_Factory implements Factory<ToggleFavoriteUseCase> {
  private final Provider<NewsRepository> newsRepositoryProvider;

  public ToggleFavoriteUseCase_Factory(Provider<NewsRepository> newsRepositoryProvider) {
    this.newsRepositoryProvider = newsRepositoryProvider;
  }

  @Override
  public ToggleFavoriteUseCase get() {
    // The provider is asked again on every call, so each get() yields a new use case; whether the
    // repository inside is shared depends on that provider's binding.
    return newInstance(newsRepositoryProvider.get());
  }

  public static ToggleFavoriteUseCase_Factory create(
      Provider<NewsRepository> newsRepositoryProvider) {
    return new ToggleFavoriteUseCase_Factory(newsRepositoryProvider);
  }

  public static ToggleFavoriteUseCase newInstance(NewsRepository newsRepository) {
    return new ToggleFavoriteUseCase(newsRepository);
  }
}
