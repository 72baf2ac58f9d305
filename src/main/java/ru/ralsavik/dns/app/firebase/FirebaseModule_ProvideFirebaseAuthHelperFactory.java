package ru.ralsavik.dns.app.firebase;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Provides FirebaseAuthHelper through FirebaseModule rather than through the helper's own
 * constructor factory.
 */
public final class FirebaseModule_ProvideFirebaseAuthHelperFactory implements Factory<FirebaseAuthHelper> {
  private final Provider<Context> contextProvider;

  public FirebaseModule_ProvideFirebaseAuthHelperFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public FirebaseAuthHelper get() {
    return provideFirebaseAuthHelper(contextProvider.get());
  }

  public static FirebaseModule_ProvideFirebaseAuthHelperFactory create(
      Provider<Context> contextProvider) {
    return new FirebaseModule_ProvideFirebaseAuthHelperFactory(contextProvider);
  }

  public static FirebaseAuthHelper provideFirebaseAuthHelper(Context context) {
    // A null from the module method fails here with an exception instead of being injected.
    return Preconditions.checkNotNullFromProvides(FirebaseModule.INSTANCE.provideFirebaseAuthHelper(context));
  }
}
