package ru.ralsavik.dns.app.ui.viewmodels;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class GamificationViewModel_HiltModules {
  private GamificationViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * This key must stay equal to the string in KeyModule.provide. Renaming or moving the class
     * requires both strings to change.
     */
    @Binds
    @IntoMap
    @StringKey("ru.ralsavik.dns.app.ui.viewmodels.GamificationViewModel")
    public abstract ViewModel binds(GamificationViewModel viewmodel);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    public static String provide() {
      return "ru.ralsavik.dns.app.ui.viewmodels.GamificationViewModel";
    }
  }
}
