/*
 * Builds NewsViewModel instances from four providers: a NewsRepository, a SettingsRepository, a
 * SavedStateHandle and SharedPreferences. The providers are captured once, through the constructor
 * or create(). Every get() call fetches a value from each of them and passes all four to
 * newInstance, which calls the view model constructor with the same argument order.
 */
package ru.ralsavik.dns.app.ui.viewmodels;

import android.content.SharedPreferences;

import androidx.lifecycle.SavedStateHandle;

import dagger.internal.Factory;

import javax.inject.Provider;

import ru.ralsavik.dns.app.data.repository.SettingsRepository;
import ru.ralsavik.dns.app.domain.repository.NewsRepository;

public final class NewsViewModel_Factory implements Factory<NewsViewModel> {
  private final Provider<NewsRepository> newsRepositoryProvider;

  private final Provider<SettingsRepository> settingsRepositoryProvider;

  /**
   * Supplies the SavedStateHandle handed to each new view model, and like the other providers it
   * is read again on every get().
   */
  private final Provider<SavedStateHandle> savedStateHandleProvider;

  private final Provider<SharedPreferences> sharedPreferencesProvider;

  public NewsViewModel_Factory(Provider<NewsRepository> newsRepositoryProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<SharedPreferences> sharedPreferencesProvider) {
    this.newsRepositoryProvider = newsRepositoryProvider;
    this.settingsRepositoryProvider = settingsRepositoryProvider;
    this.savedStateHandleProvider = savedStateHandleProvider;
    this.sharedPreferencesProvider = sharedPreferencesProvider;
  }

  /**
   * Arguments are evaluated left to right, so the providers are queried in field order. A provider
   * that throws stops construction before the view model exists.
   */
  @Override
  public NewsViewModel get() {
    return newInstance(newsRepositoryProvider.get(), settingsRepositoryProvider.get(), savedStateHandleProvider.get(), sharedPreferencesProvider.get());
  }

  public static NewsViewModel_Factory create(Provider<NewsRepository> newsRepositoryProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<SharedPreferences> sharedPreferencesProvider) {
    return new NewsViewModel_Factory(newsRepositoryProvider, settingsRepositoryProvider, savedStateHandleProvider, sharedPreferencesProvider);
  }

  public static NewsViewModel newInstance(NewsRepository newsRepository,
      SettingsRepository settingsRepository, SavedStateHandle savedStateHandle,
      SharedPreferences sharedPreferences) {
    return new NewsViewModel(newsRepository, settingsRepository, savedStateHandle, sharedPreferences);
  }
}
