package org.valnoria.bom.ui;

import dagger.MembersInjector;

import javax.inject.Provider;

import org.valnoria.bom.ExternalIntents;

/**
 * Dagger injector that fills ReaderActivity.externalIntents.
 */
public final class ReaderActivity_MembersInjector implements MembersInjector<ReaderActivity> {
  private final Provider<ExternalIntents> externalIntentsProvider;

  public ReaderActivity_MembersInjector(Provider<ExternalIntents> externalIntentsProvider) {
    this.externalIntentsProvider = externalIntentsProvider;
  }

  public static MembersInjector<ReaderActivity> create(Provider<ExternalIntents> externalIntentsProvider) {
    return new ReaderActivity_MembersInjector(externalIntentsProvider);
  }

  @Override
  public void injectMembers(ReaderActivity instance) {
    injectExternalIntents(instance, externalIntentsProvider.get());
  }

  public static void injectExternalIntents(ReaderActivity instance, ExternalIntents externalIntents) {
    instance.externalIntents = externalIntents;
  }
}
