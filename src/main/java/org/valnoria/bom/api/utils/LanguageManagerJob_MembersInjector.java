/*
 * Fills LanguageManagerJob's package-private zipUtil field, so it must share that package. Each
 * injectMembers call takes a value from the provider and passes it to the static injectZipUtil,
 * which writes the field directly and can also be called on its own.
 */
package org.valnoria.bom.api.utils;

import dagger.MembersInjector;

import javax.inject.Provider;

import org.valnoria.mobile.util.LdsZipUtil;

public final class LanguageManagerJob_MembersInjector implements MembersInjector<LanguageManagerJob> {
  private final Provider<LdsZipUtil> zipUtilProvider;

  public LanguageManagerJob_MembersInjector(Provider<LdsZipUtil> zipUtilProvider) {  
    this.zipUtilProvider = zipUtilProvider;
  }

  public static MembersInjector<LanguageManagerJob> create(Provider<LdsZipUtil> zipUtilProvider) {  
      return new LanguageManagerJob_MembersInjector(zipUtilProvider);
  }

  @Override
  public void injectMembers(LanguageManagerJob instance) {  
    injectZipUtil(instance, zipUtilProvider.get());
  }

  public static void injectZipUtil(LanguageManagerJob instance, LdsZipUtil zipUtil) {
    instance.zipUtil = zipUtil;
  }
}
