/*
 * Builds FirebaseAuthHelper objects: get() takes a Context from the stored provider and passes it
 * to newInstance, which calls the constructor.
 */
package ru.ralsavik.dns.app.firebase;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class FirebaseAuthHelper_Factory implements Factory<FirebaseAuthHelper> {
  private final Provider<Context> contextProvider;

  public FirebaseAuthHelper_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public FirebaseAuthHelper get() {
    return newInstance(contextProvider.get());
  }

  public static FirebaseAuthHelper_Factory create(Provider<Context> contextProvider) {
    return new FirebaseAuthHelper_Factory(contextProvider);
  }

  /**
   * Lets a caller that already holds a Context build the helper without a provider; the context is
   * passed on unchecked.
   */
  public static FirebaseAuthHelper newInstance(Context context) {
    return new FirebaseAuthHelper(context);
  }
}
