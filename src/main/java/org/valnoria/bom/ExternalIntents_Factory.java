/*
 * Dagger factory for ExternalIntents: the one shared INSTANCE returned by create builds a new
 * ExternalIntents on each get, using the same no-argument constructor as the static helpers.
 */
package org.valnoria.bom;

import dagger.internal.Factory;

public final class ExternalIntents_Factory implements Factory<ExternalIntents> {
  private static final ExternalIntents_Factory INSTANCE = new ExternalIntents_Factory();

  @Override
  public ExternalIntents get() {
    return provideInstance();
  }

  public static ExternalIntents provideInstance() {
    return new ExternalIntents();
  }

  public static ExternalIntents_Factory create() {
    return INSTANCE;
  }

  public static ExternalIntents newExternalIntents() {
    return new ExternalIntents();
  }
}
