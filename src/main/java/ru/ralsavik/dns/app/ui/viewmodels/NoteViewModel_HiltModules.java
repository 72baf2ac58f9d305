package ru.ralsavik.dns.app.ui.viewmodels;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class NoteViewModel_HiltModules {
  private NoteViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * This key has to equal the string KeyModule.provide returns. Rename or move the class, and
     * both strings must change together.
     */
    @Binds
    @IntoMap
    @StringKey("ru.ralsavik.dns.app.ui.viewmodels.NoteViewModel")
    public abstract ViewModel binds(NoteViewModel viewmodel);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    public static String provide() {
      return "ru.ralsavik.dns.app.ui.viewmodels.NoteViewModel";
    }
  }
}
