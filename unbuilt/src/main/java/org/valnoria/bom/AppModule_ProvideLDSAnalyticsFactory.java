/*
 * Dagger factory that produces LDSAnalytics by calling AppModule.provideLDSAnalytics with an
 * Application and an AAU taken from its providers on every get(). DaggerAppComponent wraps it in
 * DoubleCheck, so within one component the module method runs once and later calls reuse that
 * instance.
 */
package org.valnoria.bom;

import android.app.Application;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import org.valnoria.bom.util.AAU;
import org.valnoria.mobile.analytics.LDSAnalytics;

public final class AppModule_ProvideLDSAnalyticsFactory implements Factory<LDSAnalytics> {
  private final AppModule module;
  private final Provider<Application> applicationProvider;
  private final Provider<AAU> aauProvider;
  
  public AppModule_ProvideLDSAnalyticsFactory(AppModule module, Provider<Application> applicationProvider, Provider<AAU> aauProvider) {  
    this.module = module;
    this.applicationProvider = applicationProvider;
    this.aauProvider = aauProvider;
  }

  @Override
  public LDSAnalytics get() {  
    // checkNotNull throws a NullPointerException carrying this message if the module method
    // returns null, rather than handing null to the injection target.
    return Preconditions.checkNotNull(
        module.provideLDSAnalytics(applicationProvider.get(), aauProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Builds a new factory around the given module and providers; nothing is fetched until get().
   */
  public static Factory<LDSAnalytics> create(AppModule module, Provider<Application> applicationProvider, Provider<AAU> aauProvider) {  
    return new AppModule_ProvideLDSAnalyticsFactory(module, applicationProvider, aauProvider);
  }

  /** Proxies {@link AppModule#provideLDSAnalytics(Application, AAU)}. */
  public static LDSAnalytics proxyProvideLDSAnalytics(AppModule instance, Application application, AAU aau) {  
    return instance.provideLDSAnalytics(application, aau);
  }
}
