/*
 * Supplies the AssetManager to Dagger from AppModule. get() resolves the Application through its
 * provider and passes it to provideAssetManager$bom_release. Each get() calls the module again, so
 * any reuse depends on how the caller wraps this factory; DaggerAppComponent uses it unwrapped as
 * the source for LdsZipUtil.
 */
package org.valnoria.bom.inject;

import android.app.Application;
import android.content.res.AssetManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AppModule_ProvideAssetManager$bom_releaseFactory implements Factory<AssetManager> {
  private final AppModule module;

  private final Provider<Application> applicationProvider;

  public AppModule_ProvideAssetManager$bom_releaseFactory(AppModule module, Provider<Application> applicationProvider) {
    this.module = module;
    this.applicationProvider = applicationProvider;
  }

  @Override 
  public AssetManager get() {  
    return provideInstance(module, applicationProvider);
  }

  public static AssetManager provideInstance(AppModule module, Provider<Application> applicationProvider) {  
    return proxyProvideAssetManager$bom_release(module, applicationProvider.get());
  }

  public static AppModule_ProvideAssetManager$bom_releaseFactory create(AppModule module, Provider<Application> applicationProvider) {  
    return new AppModule_ProvideAssetManager$bom_releaseFactory(module, applicationProvider);
  }

  public static AssetManager proxyProvideAssetManager$bom_release(AppModule instance, Application application) {  
    // A null from the module method raises NullPointerException here, so a provider backed by this
    // factory never yields null.
    return Preconditions.checkNotNull(instance.provideAssetManager$bom_release(application), "Cannot return null from a non-@Nullable @Provides method");
  }
}
