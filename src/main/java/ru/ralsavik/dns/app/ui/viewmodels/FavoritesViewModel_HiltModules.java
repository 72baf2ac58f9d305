package ru.ralsavik.dns.app.ui.viewmodels;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class FavoritesViewModel_HiltModules {
  private FavoritesViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * This key has to equal the string from KeyModule.provide. Changing the class name or package
     * means changing both.
     */
    @Binds
    @IntoMap
    @StringKey("ru.ralsavik.dns.app.ui.viewmodels.FavoritesViewModel")
    public abstract ViewModel binds(FavoritesViewModel viewmodel);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    public static String provide() {
      return "ru.ralsavik.dns.app.ui.viewmodels.FavoritesViewModel";
    }
  }
}
