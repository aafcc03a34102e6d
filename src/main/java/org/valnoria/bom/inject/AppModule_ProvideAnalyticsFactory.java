/*
 * Supplies Analytics to Dagger. Each get() pulls the Application from its provider and passes it
 * to AppModule.provideAnalytics, so a fresh result is built on every call because nothing is
 * cached here. create() wraps a module and a provider, and proxyProvideAnalytics lets callers
 * reach the module method directly.
 */
package org.valnoria.bom.inject;

import android.app.Application;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import org.valnoria.bom.analytics.Analytics;

public final class AppModule_ProvideAnalyticsFactory implements Factory<Analytics> {
  private final AppModule module;

  private final Provider<Application> applicationProvider;

  public AppModule_ProvideAnalyticsFactory(AppModule module, Provider<Application> applicationProvider) {
    this.module = module;
    this.applicationProvider = applicationProvider;
  }

  @Override 
  public Analytics get() {  
    return provideInstance(module, applicationProvider);
  }

  public static Analytics provideInstance(AppModule module, Provider<Application> applicationProvider) {  
    return proxyProvideAnalytics(module, applicationProvider.get());
  }

  public static AppModule_ProvideAnalyticsFactory create(AppModule module, Provider<Application> applicationProvider) {  
    return new AppModule_ProvideAnalyticsFactory(module, applicationProvider);
  }

  public static Analytics proxyProvideAnalytics(AppModule instance, Application application) {  
    // A null from the module method throws NullPointerException with this message instead of being
    // returned.
    return Preconditions.checkNotNull(instance.provideAnalytics(application), "Cannot return null from a non-@Nullable @Provides method");
  }
}
