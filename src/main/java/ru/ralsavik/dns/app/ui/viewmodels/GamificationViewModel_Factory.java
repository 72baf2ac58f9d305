/*
 * Supplies GamificationViewModel instances to Dagger: get() reads a GamificationRepository from
 * the stored provider and passes it through newInstance to the view model constructor.
 */
package ru.ralsavik.dns.app.ui.viewmodels;

import dagger.internal.Factory;

import javax.inject.Provider;

import ru.ralsavik.dns.app.domain.repository.GamificationRepository;

public final class GamificationViewModel_Factory implements Factory<GamificationViewModel> {
  private final Provider<GamificationRepository> repositoryProvider;

  public GamificationViewModel_Factory(Provider<GamificationRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public GamificationViewModel get() {
    return newInstance(repositoryProvider.get());
  }

  /**
   * Static entry point that does the same as the public constructor. It only wraps the provider,
   * so the repository is not fetched until get() is called.
   */
  public static GamificationViewModel_Factory create(
      Provider<GamificationRepository> repositoryProvider) {
    return new GamificationViewModel_Factory(repositoryProvider);
  }

  public static GamificationViewModel newInstance(GamificationRepository repository) {
    return new GamificationViewModel(repository);
  }
}
