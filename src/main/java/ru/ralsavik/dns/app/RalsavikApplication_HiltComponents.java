package ru.ralsavik.dns.app;

import androidx.hilt.work.HiltWrapper_WorkerFactoryModule;

import dagger.Binds;
import dagger.Component;
import dagger.Subcomponent;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.android.components.ViewComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.components.ViewWithFragmentComponent;
import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.flags.HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_DefaultViewModelFactories_ActivityModule;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ViewModelModule;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_LifecycleModule;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.HiltWrapper_ActivityModule;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedComponent;

import javax.inject.Singleton;

import ru.ralsavik.dns.app.data.network.OkHttpModule;
import ru.ralsavik.dns.app.di.ApiModule;
import ru.ralsavik.dns.app.di.AppModule;
import ru.ralsavik.dns.app.di.BillingModule;
import ru.ralsavik.dns.app.di.GamificationModule;
import ru.ralsavik.dns.app.di.WorkManagerModule;
import ru.ralsavik.dns.app.firebase.FirebaseModule;
import ru.ralsavik.dns.app.services.BootCompletedEntryPoint;
import ru.ralsavik.dns.app.services.RalsavikFirebaseMessagingService_GeneratedInjector;
import ru.ralsavik.dns.app.services.NewsCheckerWorker_HiltModule;
import ru.ralsavik.dns.app.services.SubscriptionRefreshWorker_HiltModule;
import ru.ralsavik.dns.app.ui.viewmodels.AboutViewModel_HiltModules;
import ru.ralsavik.dns.app.ui.viewmodels.AiServicesViewModel_HiltModules;
import ru.ralsavik.dns.app.ui.viewmodels.CommentsViewModel_HiltModules;
import ru.ralsavik.dns.app.ui.viewmodels.DnsStatusViewModel_HiltModules;
import ru.ralsavik.dns.app.ui.viewmodels.FavoritesViewModel_HiltModules;
import ru.ralsavik.dns.app.ui.viewmodels.FirebaseViewModel_HiltModules;
import ru.ralsavik.dns.app.ui.viewmodels.GamificationViewModel_HiltModules;
import ru.ralsavik.dns.app.ui.viewmodels.NewsViewModel_HiltModules;
import ru.ralsavik.dns.app.ui.viewmodels.NoteViewModel_HiltModules;
import ru.ralsavik.dns.app.ui.viewmodels.SettingsViewModel_HiltModules;
import ru.ralsavik.dns.app.ui.viewmodels.VpnModeViewModel_HiltModules;
import ru.ralsavik.dns.app.vpn.ProxyPacVpnService_GeneratedInjector;
import ru.ralsavik.dns.app.vpn.adguard.AdGuardDnsVpnService_GeneratedInjector;

/**
 * Holds the component tree. SingletonC is the root. ActivityRetainedC and ServiceC sit under it,
 * ActivityC and ViewModelC under ActivityRetainedC, FragmentC and ViewC under ActivityC, and
 * ViewWithFragmentC under FragmentC. A child can use its ancestors' bindings, but a parent cannot
 * use its children's.
 */
public final class RalsavikApplication_HiltComponents {
  /**
   * This is only a namespace for the nested types, so it has no instances.
   */
  private RalsavikApplication_HiltComponents() {
  }

  @Subcomponent
  public abstract static class ViewWithFragmentC implements ViewWithFragmentComponent,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewWithFragmentComponentBuilder {
    }
  }

  /**
   * Installs the builder module for ViewWithFragmentC, which makes it a child of each fragment
   * component.
   */
  @Subcomponent(
      modules = ViewWithFragmentCBuilderModule.class
  )
  public abstract static class FragmentC implements FragmentComponent,
      DefaultViewModelFactories.FragmentEntryPoint, ViewComponentManager.ViewWithFragmentComponentBuilderEntryPoint,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends FragmentComponentBuilder {
    }
  }

  @Subcomponent
  public abstract static class ViewC implements ViewComponent, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewComponentBuilder {
    }
  }

  /**
   * Each ViewModel needs its BindsModule here and its KeyModule in ActivityRetainedC. If either is
   * missing, the ViewModel cannot be created through the Hilt factory.
   */
  @Subcomponent(
      modules =  {
          HiltWrapper_HiltViewModelFactory_ViewModelModule.class,
          AboutViewModel_HiltModules.BindsModule.class,
          AiServicesViewModel_HiltModules.BindsModule.class,
          CommentsViewModel_HiltModules.BindsModule.class,
          DnsStatusViewModel_HiltModules.BindsModule.class,
          FavoritesViewModel_HiltModules.BindsModule.class,
          FirebaseViewModel_HiltModules.BindsModule.class,
          GamificationViewModel_HiltModules.BindsModule.class,
          NewsViewModel_HiltModules.BindsModule.class,
          NoteViewModel_HiltModules.BindsModule.class,
          SettingsViewModel_HiltModules.BindsModule.class,
          VpnModeViewModel_HiltModules.BindsModule.class
      }
  )
  public abstract static class ViewModelC implements ViewModelComponent,
      HiltViewModelFactory.ViewModelFactoriesEntryPoint, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewModelComponentBuilder {
    }
  }

  /**
   * Installing the FragmentC and ViewC builder modules makes both children of the activity
   * component.
   */
  @Subcomponent(
      modules =  {
          FragmentCBuilderModule.class,
          ViewCBuilderModule.class,
          HiltWrapper_ActivityModule.class,
          HiltWrapper_DefaultViewModelFactories_ActivityModule.class
      }
  )
  public abstract static class ActivityC implements ActivityComponent,
      DefaultViewModelFactories.ActivityEntryPoint, HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint,
      FragmentComponentManager.FragmentComponentBuilderEntryPoint, ViewComponentManager.ViewComponentBuilderEntryPoint,
      GeneratedComponent, MainActivity_GeneratedInjector {
    @Subcomponent.Builder
    interface Builder extends ActivityComponentBuilder {
    }
  }

  /**
   * Installing ViewModelCBuilderModule here makes ViewModelC a child of this component, so it
   * lives past configuration changes rather than per activity instance.
   */
  @Subcomponent(
      modules =  {
          HiltWrapper_ActivityRetainedComponentManager_LifecycleModule.class,
          ActivityCBuilderModule.class,
          AboutViewModel_HiltModules.KeyModule.class,
          AiServicesViewModel_HiltModules.KeyModule.class,
          CommentsViewModel_HiltModules.KeyModule.class,
          DnsStatusViewModel_HiltModules.KeyModule.class,
          FavoritesViewModel_HiltModules.KeyModule.class,
          FirebaseViewModel_HiltModules.KeyModule.class,
          GamificationViewModel_HiltModules.KeyModule.class,
          NewsViewModel_HiltModules.KeyModule.class,
          NoteViewModel_HiltModules.KeyModule.class,
          SettingsViewModel_HiltModules.KeyModule.class,
          VpnModeViewModel_HiltModules.KeyModule.class,
          ViewModelCBuilderModule.class
      }
  )
  public abstract static class ActivityRetainedC implements ActivityRetainedComponent,
      ActivityComponentManager.ActivityComponentBuilderEntryPoint, HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ActivityRetainedComponentBuilder {
    }
  }

  /**
   * Only the three services whose injectors are listed can be injected. Any new injected service
   * must be added to this list.
   */
  @Subcomponent
  public abstract static class ServiceC implements ServiceComponent, GeneratedComponent,
      RalsavikFirebaseMessagingService_GeneratedInjector, ProxyPacVpnService_GeneratedInjector, AdGuardDnsVpnService_GeneratedInjector {
    @Subcomponent.Builder
    interface Builder extends ServiceComponentBuilder {
    }
  }

  @Component(
      modules =  {
          ApiModule.class,
          AppModule.class,
          ApplicationContextModule.class,
          BillingModule.class,
          FirebaseModule.class,
          GamificationModule.class,
          HiltWrapper_WorkerFactoryModule.class,
          NewsCheckerWorker_HiltModule.class,
          OkHttpModule.class,
          SubscriptionRefreshWorker_HiltModule.class,
          WorkManagerModule.class,
          ActivityRetainedCBuilderModule.class,
          ServiceCBuilderModule.class,
          HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule.class
      }
  )
  @Singleton
  public abstract static class SingletonC implements FragmentGetContextFix.FragmentGetContextFixEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint,
      ServiceComponentManager.ServiceComponentBuilderEntryPoint, SingletonComponent,
      GeneratedComponent, RalsavikApplication_GeneratedInjector, HiltEntryPoint,
      LicenseManagerEntryPoint, WorkerFactoryEntryPoint, BootCompletedEntryPoint {
  }

  /**
   * Declaring a subcomponent in a module makes it a child of whichever component installs that
   * module.
   */
  @dagger.Module(
      subcomponents = ViewWithFragmentC.class
  )
  interface ViewWithFragmentCBuilderModule {
    /**
     * Exposes the concrete builder under the Hilt builder interface, which the component managers
     * use to create child components.
     */
    @Binds
    ViewWithFragmentComponentBuilder
        bind(ViewWithFragmentC.Builder builder);
  }

  @dagger.Module(
      subcomponents = FragmentC.class
  )
  interface FragmentCBuilderModule {
    @Binds
    FragmentComponentBuilder bind(FragmentC.Builder builder);
  }

  @dagger.Module(
      subcomponents = ViewC.class
  )
  interface ViewCBuilderModule {
    @Binds
    ViewComponentBuilder bind(ViewC.Builder builder);
  }

  @dagger.Module(
      subcomponents = ViewModelC.class
  )
  interface ViewModelCBuilderModule {
    @Binds
    ViewModelComponentBuilder bind(ViewModelC.Builder builder);
  }

  @dagger.Module(
      subcomponents = ActivityC.class
  )
  interface ActivityCBuilderModule {
    @Binds
    ActivityComponentBuilder bind(ActivityC.Builder builder);
  }

  /**
   * SingletonC installs this module, which makes it the root of the activity side of the tree.
   */
  @dagger.Module(
      subcomponents = ActivityRetainedC.class
  )
  interface ActivityRetainedCBuilderModule {
    @Binds
    ActivityRetainedComponentBuilder
        bind(ActivityRetainedC.Builder builder);
  }

  /**
   * SingletonC installs this module, so services get singleton bindings but nothing scoped to
   * activities.
   */
  @dagger.Module(
      subcomponents = ServiceC.class
  )
  interface ServiceCBuilderModule {
    @Binds
    ServiceComponentBuilder bind(ServiceC.Builder builder);
  }
}
