package ru.ralsavik.dns.app.firebase;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Obtains FirebaseAnalytics from the FirebaseModule singleton's method, not from a constructor.
 */
public final class FirebaseModule_ProvideFirebaseAnalyticsFactory implements Factory<FirebaseAnalytics> {
  private final Provider<Context> _contextProvider;

  public FirebaseModule_ProvideFirebaseAnalyticsFactory(Provider<Context> _contextProvider) {
    this._contextProvider = _contextProvider;
  }

  @Override
  public FirebaseAnalytics get() {
    return provideFirebaseAnalytics(_contextProvider.get());
  }

  public static FirebaseModule_ProvideFirebaseAnalyticsFactory create(
      Provider<Context> _contextProvider) {
    return new FirebaseModule_ProvideFirebaseAnalyticsFactory(_contextProvider);
  }

  public static FirebaseAnalytics provideFirebaseAnalytics(Context _context) {
    // checkNotNullFromProvides throws if the module method returns null. A null FirebaseAnalytics
    // is never injected through this binding.
    return Preconditions.checkNotNullFromProvides(FirebaseModule.INSTANCE.provideFirebaseAnalytics(_context));
  }
}
