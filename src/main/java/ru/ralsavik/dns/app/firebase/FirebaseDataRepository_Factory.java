/*
 * Builds FirebaseDataRepository objects: get() fetches a FirebaseFirestore and a FirebaseAuth from
 * the two stored providers and passes both to newInstance, which calls the constructor.
 */
package ru.ralsavik.dns.app.firebase;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class FirebaseDataRepository_Factory implements Factory<FirebaseDataRepository> {
  private final Provider<FirebaseFirestore> firestoreProvider;

  private final Provider<FirebaseAuth> authProvider;

  public FirebaseDataRepository_Factory(Provider<FirebaseFirestore> firestoreProvider,
      Provider<FirebaseAuth> authProvider) {
    this.firestoreProvider = firestoreProvider;
    this.authProvider = authProvider;
  }

  @Override
  public FirebaseDataRepository get() {
    // Java evaluates arguments left to right, so Firestore is requested before auth; both
    // providers are asked again on each call.
    return newInstance(firestoreProvider.get(), authProvider.get());
  }

  public static FirebaseDataRepository_Factory create(
      Provider<FirebaseFirestore> firestoreProvider, Provider<FirebaseAuth> authProvider) {
    return new FirebaseDataRepository_Factory(firestoreProvider, authProvider);
  }

  /**
   * Arguments reach the constructor in the same order, firestore first and then auth.
   */
  public static FirebaseDataRepository newInstance(FirebaseFirestore firestore,
      FirebaseAuth auth) {
    return new FirebaseDataRepository(firestore, auth);
  }
}
