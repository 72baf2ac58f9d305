package ru.ralsavik.dns.app.ui.viewmodels;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class DnsStatusViewModel_HiltModules {
  private DnsStatusViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * The key string must match KeyModule.provide below character for character. Moving or
     * renaming the class requires editing both.
     */
    @Binds
    @IntoMap
    @StringKey("ru.ralsavik.dns.app.ui.viewmodels.DnsStatusViewModel")
    public abstract ViewModel binds(DnsStatusViewModel viewmodel);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    public static String provide() {
      return "ru.ralsavik.dns.app.ui.viewmodels.DnsStatusViewModel";
    }
  }
}
