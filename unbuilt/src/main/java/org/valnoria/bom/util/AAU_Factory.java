/*
 * Stateless Dagger factory shared as one instance; every get() constructs a new AAU, so nothing is
 * cached.
 */
package org.valnoria.bom.util;

import dagger.internal.Factory;

public final class AAU_Factory implements Factory<AAU> {
  private static final AAU_Factory INSTANCE = new AAU_Factory();

  @Override
  public AAU get() {  
    return new AAU();
  }

  public static Factory<AAU> create() {  
    return INSTANCE;
  }
}
