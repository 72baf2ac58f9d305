/*
 * Fills two fields of an existing RalsavikFirebaseMessagingService: injectMembers takes a
 * SettingsRepository and a WorkManager from the stored providers and assigns them through the two
 * static helpers. This class never creates the service; it only sets fields on the instance it is
 * given.
 */
package ru.ralsavik.dns.app.services;

import androidx.work.WorkManager;

import dagger.MembersInjector;

import javax.inject.Provider;

import ru.ralsavik.dns.app.data.repository.SettingsRepository;

public final class RalsavikFirebaseMessagingService_MembersInjector implements MembersInjector<RalsavikFirebaseMessagingService> {
  private final Provider<SettingsRepository> settingsRepositoryProvider;

  private final Provider<WorkManager> workManagerProvider;

  public RalsavikFirebaseMessagingService_MembersInjector(
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<WorkManager> workManagerProvider) {
    this.settingsRepositoryProvider = settingsRepositoryProvider;
    this.workManagerProvider = workManagerProvider;
  }

  public static MembersInjector<RalsavikFirebaseMessagingService> create(
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<WorkManager> workManagerProvider) {
    return new RalsavikFirebaseMessagingService_MembersInjector(settingsRepositoryProvider, workManagerProvider);
  }

  @Override
  public void injectMembers(RalsavikFirebaseMessagingService instance) {
    // The settings repository is assigned before the work manager, so if the WorkManager provider
    // throws, settingsRepository is already set while workManager stays unset.
    injectSettingsRepository(instance, settingsRepositoryProvider.get());
    injectWorkManager(instance, workManagerProvider.get());
  }

  public static void injectSettingsRepository(RalsavikFirebaseMessagingService instance,
      SettingsRepository settingsRepository) {
    instance.settingsRepository = settingsRepository;
  }

  /**
   * Each static helper can set one field on its own without going through any provider.
   */
  public static void injectWorkManager(RalsavikFirebaseMessagingService instance,
      WorkManager workManager) {
    instance.workManager = workManager;
  }
}
