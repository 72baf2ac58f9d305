package ru.ralsavik.dns.app.ui.viewmodels;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class CommentsViewModel_HiltModules {
  private CommentsViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Must stay identical to the string in KeyModule.provide. Renaming or moving the class means
     * updating both places.
     */
    @Binds
    @IntoMap
    @StringKey("ru.ralsavik.dns.app.ui.viewmodels.CommentsViewModel")
    public abstract ViewModel binds(CommentsViewModel viewmodel);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    public static String provide() {
      return "ru.ralsavik.dns.app.ui.viewmodels.CommentsViewModel";
    }
  }
}
