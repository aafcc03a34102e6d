/*
 * Supplies LdsZipUtil instances for Dagger. get builds a new instance from whatever AssetManager
 * the provider yields at that moment, so each call returns a fresh object. create wraps a
 * provider, and newLdsZipUtil builds an instance directly from an asset manager.
 */
package org.valnoria.mobile.util;

import android.content.res.AssetManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LdsZipUtil_Factory implements Factory<LdsZipUtil> {
  private final Provider<AssetManager> assetManagerProvider;

  public LdsZipUtil_Factory(Provider<AssetManager> assetManagerProvider) {
    this.assetManagerProvider = assetManagerProvider;
  }

  @Override
  public LdsZipUtil get() {
    return provideInstance(assetManagerProvider);
  }

  public static LdsZipUtil provideInstance(Provider<AssetManager> assetManagerProvider) {
    return new LdsZipUtil(assetManagerProvider.get());
  }

  public static LdsZipUtil_Factory create(Provider<AssetManager> assetManagerProvider) {
    return new LdsZipUtil_Factory(assetManagerProvider);
  }

  public static LdsZipUtil newLdsZipUtil(AssetManager assetManager) {
    return new LdsZipUtil(assetManager);
  }
}
