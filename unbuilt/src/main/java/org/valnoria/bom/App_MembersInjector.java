/*
 * Writes an AAU and an LDSAnalytics into App's fields. injectMembers pulls one value from each
 * provider, while the static setters let a caller supply the values itself, which is how
 * DaggerAppComponent fills App.
 */
package org.valnoria.bom;

import dagger.MembersInjector;

import javax.inject.Provider;

import org.valnoria.bom.util.AAU;
import org.valnoria.mobile.analytics.LDSAnalytics;

public final class App_MembersInjector implements MembersInjector<App> {
  private final Provider<AAU> aauProvider;
  private final Provider<LDSAnalytics> ldsAnalyticsProvider;
  
  public App_MembersInjector(Provider<AAU> aauProvider, Provider<LDSAnalytics> ldsAnalyticsProvider) {  
    this.aauProvider = aauProvider;
    this.ldsAnalyticsProvider = ldsAnalyticsProvider;
  }

  public static MembersInjector<App> create(Provider<AAU> aauProvider, Provider<LDSAnalytics> ldsAnalyticsProvider) {  
    return new App_MembersInjector(aauProvider, ldsAnalyticsProvider);
  }

  @Override
  public void injectMembers(App instance) {  
    // AAU is fetched and assigned first, then analytics; each provider is asked once per call.
    injectAau(instance, aauProvider.get());
    injectLdsAnalytics(instance, ldsAnalyticsProvider.get());
  }

  public static void injectAau(App instance, AAU aau) {  
    instance.aau = aau;
  }

  public static void injectLdsAnalytics(App instance, LDSAnalytics ldsAnalytics) {  
    instance.ldsAnalytics = ldsAnalytics;
  }
}
