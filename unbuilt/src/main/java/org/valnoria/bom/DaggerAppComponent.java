/*
 * Dagger implementation of AppComponent. The Builder insists on an AppModule, and initialize()
 * then wires every provider once; those wrapped in DoubleCheck keep the first instance they
 * create, so one component hands out a single Application, LDSAnalytics, LdsZipUtil and
 * ExternalIntents. Each inject method writes provider values straight into the target's fields.
 */
package org.valnoria.bom;

import android.app.Application;
import android.content.res.AssetManager;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import org.valnoria.bom.api.utils.LanguageManagerJob;
import org.valnoria.bom.api.utils.LanguageManagerJob_MembersInjector;
import org.valnoria.bom.ui.AboutActivity;
import org.valnoria.bom.ui.ReaderActivity;
import org.valnoria.bom.ui.ReaderActivity_MembersInjector;
import org.valnoria.bom.util.AAU;
import org.valnoria.bom.util.AAU_Factory;
import org.valnoria.mobile.analytics.LDSAnalytics;
import org.valnoria.mobile.util.LdsZipUtil;
import org.valnoria.mobile.util.LdsZipUtil_Factory;

public final class DaggerAppComponent implements AppComponent {
  private Provider<Application> provideApplicationProvider;
  private Provider<LDSAnalytics> provideLDSAnalyticsProvider;
  private Provider<AssetManager> provideAssetManagerProvider;
  private Provider<LdsZipUtil> ldsZipUtilProvider;
  private Provider<ExternalIntents> externalIntentsProvider;

  private DaggerAppComponent(Builder builder) {  
    initialize(builder);
  }

  public static Builder builder() {  
    return new Builder();
  }

  /**
   * Order matters: the application provider must be assigned before the analytics and
   * asset-manager factories are created, because they capture the field's current value.
   */
  private void initialize(final Builder builder) {  
      this.provideApplicationProvider = DoubleCheck.provider(AppModule_ProvideApplicationFactory.create(builder.appModule));
      this.provideLDSAnalyticsProvider = DoubleCheck.provider(AppModule_ProvideLDSAnalyticsFactory.create(builder.appModule, provideApplicationProvider, AAU_Factory.create()));
      // Left unwrapped, so each get() asks the module again; the zip utility below is wrapped and
      // so receives an AssetManager only once.
      this.provideAssetManagerProvider = AppModule_ProvideAssetManagerFactory.create(builder.appModule, provideApplicationProvider);
      this.ldsZipUtilProvider = DoubleCheck.provider(LdsZipUtil_Factory.create(provideAssetManagerProvider));
      this.externalIntentsProvider = DoubleCheck.provider(ExternalIntents_Factory.create());
  }

  @Override
  public Application application() {  
    return provideApplicationProvider.get();
  }

  @Override
  public void inject(App app) {  
    injectApp(app);
  }

  @Override
  public void inject(LanguageManagerJob languageManagerJob) {  
    injectLanguageManagerJob(languageManagerJob);
  }

  /**
   * Leaves the activity unchanged; no fields are set.
   */
  @Override
  public void inject(AboutActivity aboutActivity) {  

  }

  @Override
  public void inject(ReaderActivity readerActivity_) {  
    injectReaderActivity(readerActivity_);
  }

  private App injectApp(App instance) {  
    // App gets its own new AAU here, distinct from the one AAU_Factory creates for building
    // LDSAnalytics.
    App_MembersInjector.injectAau(instance, new AAU());
    App_MembersInjector.injectLdsAnalytics(instance, provideLDSAnalyticsProvider.get());
    return instance;
  }

  private LanguageManagerJob injectLanguageManagerJob(LanguageManagerJob instance) {  
    LanguageManagerJob_MembersInjector.injectZipUtil(instance, ldsZipUtilProvider.get());
    return instance;
  }

  private ReaderActivity injectReaderActivity(ReaderActivity instance) {  
    ReaderActivity_MembersInjector.injectExternalIntents(instance, externalIntentsProvider.get());
    return instance;
  }

  public static final class Builder {
    private AppModule appModule;
  
    private Builder() {  
    }
  
    public AppComponent build() {  
      // Building without a module fails immediately instead of producing providers that would
      // break at first use.
      if (appModule == null) {
        throw new IllegalStateException(AppModule.class.getCanonicalName() + " must be set");
      }
      return new DaggerAppComponent(this);
    }
  
    public Builder appModule(AppModule appModule) {  
      // Rejects a null module at the point it is passed in.
      this.appModule = Preconditions.checkNotNull(appModule);
      return this;
    }
  }
}
