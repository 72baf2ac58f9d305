/*
 * Builds FirebaseViewModel instances from an Android Context, a FirebaseAuthHelper and a
 * FirebaseDataRepository, each taken from a provider kept in a field. The constructor and create()
 * only store the providers. Nothing is resolved until get() runs, which pulls one value from each
 * provider and passes them to newInstance.
 */
package ru.ralsavik.dns.app.ui.viewmodels;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import ru.ralsavik.dns.app.firebase.FirebaseAuthHelper;
import ru.ralsavik.dns.app.firebase.FirebaseDataRepository;

public final class FirebaseViewModel_Factory implements Factory<FirebaseViewModel> {
  private final Provider<Context> contextProvider;

  private final Provider<FirebaseAuthHelper> firebaseAuthHelperProvider;

  private final Provider<FirebaseDataRepository> firebaseDataRepositoryProvider;

  public FirebaseViewModel_Factory(Provider<Context> contextProvider,
      Provider<FirebaseAuthHelper> firebaseAuthHelperProvider,
      Provider<FirebaseDataRepository> firebaseDataRepositoryProvider) {
    this.contextProvider = contextProvider;
    this.firebaseAuthHelperProvider = firebaseAuthHelperProvider;
    this.firebaseDataRepositoryProvider = firebaseDataRepositoryProvider;
  }

  /**
   * Every call yields a new view model. The context, auth helper and data repository providers are
   * queried in that order, since Java evaluates arguments left to right.
   */
  @Override
  public FirebaseViewModel get() {
    return newInstance(contextProvider.get(), firebaseAuthHelperProvider.get(), firebaseDataRepositoryProvider.get());
  }

  public static FirebaseViewModel_Factory create(Provider<Context> contextProvider,
      Provider<FirebaseAuthHelper> firebaseAuthHelperProvider,
      Provider<FirebaseDataRepository> firebaseDataRepositoryProvider) {
    return new FirebaseViewModel_Factory(contextProvider, firebaseAuthHelperProvider, firebaseDataRepositoryProvider);
  }

  public static FirebaseViewModel newInstance(Context context, FirebaseAuthHelper firebaseAuthHelper,
      FirebaseDataRepository firebaseDataRepository) {
    return new FirebaseViewModel(context, firebaseAuthHelper, firebaseDataRepository);
  }
}
