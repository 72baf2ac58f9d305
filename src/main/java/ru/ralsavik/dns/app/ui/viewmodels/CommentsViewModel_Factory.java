/*
 * Supplies CommentsViewModel instances to Dagger by reading a CommentsRepository from a stored
 * provider each time get() is called and passing it to the view model constructor.
 */
package ru.ralsavik.dns.app.ui.viewmodels;

import dagger.internal.Factory;

import javax.inject.Provider;

import ru.ralsavik.dns.app.data.repository.CommentsRepository;

public final class CommentsViewModel_Factory implements Factory<CommentsViewModel> {
  private final Provider<CommentsRepository> repositoryProvider;

  public CommentsViewModel_Factory(Provider<CommentsRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  /**
   * The repository provider is consulted anew on every call, so each returned view model is a
   * fresh object.
   */
  @Override
  public CommentsViewModel get() {
    return newInstance(repositoryProvider.get());
  }

  public static CommentsViewModel_Factory create(
      Provider<CommentsRepository> repositoryProvider) {
    return new CommentsViewModel_Factory(repositoryProvider);
  }

  public static CommentsViewModel newInstance(CommentsRepository repository) {
    return new CommentsViewModel(repository);
  }
}
