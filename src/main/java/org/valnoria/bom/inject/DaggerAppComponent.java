/*
 * Builds and holds the app's object graph from one AppModule. initialize chains providers so that
 * the Application feeds the AssetManager factory, which in turn feeds LdsZipUtil. The inject
 * methods then push LdsZipUtil into a LanguageManagerJob and ExternalIntents into a
 * ReaderActivity. The Application, LdsZipUtil and ExternalIntents providers are wrapped in
 * DoubleCheck, so each is created once per component and shared.
 */
package org.valnoria.bom.inject;

import android.app.Application;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import org.valnoria.bom.App;
import org.valnoria.bom.ExternalIntents;
import org.valnoria.bom.ExternalIntents_Factory;
import org.valnoria.bom.api.utils.LanguageManagerJob;
import org.valnoria.bom.api.utils.LanguageManagerJob_MembersInjector;
import org.valnoria.bom.ui.AboutActivity;
import org.valnoria.bom.ui.ReaderActivity;
import org.valnoria.bom.ui.ReaderActivity_MembersInjector;
import org.valnoria.mobile.util.LdsZipUtil;
import org.valnoria.mobile.util.LdsZipUtil_Factory;

public final class DaggerAppComponent implements AppComponent {
  private Provider<Application> provideApplicationProvider;

  private AppModule_ProvideAssetManager$bom_releaseFactory provideAssetManager$bom_releaseProvider;

  private Provider<LdsZipUtil> ldsZipUtilProvider;

  private Provider<ExternalIntents> externalIntentsProvider;

  private DaggerAppComponent(Builder builder) {  
    initialize(builder);
  }

  public static Builder builder() {  
    return new Builder();
  }

  /**
   * Order matters: each create call takes a provider built on the line above it, so moving a line
   * earlier would pass a field that is still null.
   */
  private void initialize(final Builder builder) {  
    this.provideApplicationProvider = DoubleCheck.provider(AppModule_ProvideApplicationFactory.create(builder.appModule));

    this.provideAssetManager$bom_releaseProvider = AppModule_ProvideAssetManager$bom_releaseFactory.create(builder.appModule, provideApplicationProvider);

    this.ldsZipUtilProvider = DoubleCheck.provider(LdsZipUtil_Factory.create(provideAssetManager$bom_releaseProvider));

    this.externalIntentsProvider = DoubleCheck.provider(ExternalIntents_Factory.create());

  }

  @Override
  public Application application() {
    return provideApplicationProvider.get();
  }

  @Override
  public void inject(App app) {
  }

  @Override
  public void inject(AboutActivity aboutActivity) {
  }

  @Override
  public void inject(LanguageManagerJob languageManagerJob) {
    injectLanguageManagerJob(languageManagerJob);
  }

  @Override
  public void inject(ReaderActivity readerActivity) {
    injectReaderActivity(readerActivity);
  }

  private LanguageManagerJob injectLanguageManagerJob(LanguageManagerJob languageManagerJob) {
    // Every job injected by this component receives the same LdsZipUtil, since its provider is
    // wrapped in DoubleCheck.
    LanguageManagerJob_MembersInjector.injectZipUtil(languageManagerJob, ldsZipUtilProvider.get());
    return languageManagerJob;
  }

  private ReaderActivity injectReaderActivity(ReaderActivity readerActivity) {
    ReaderActivity_MembersInjector.injectExternalIntents(readerActivity, externalIntentsProvider.get());
    return readerActivity;
  }

  public static final class Builder {
    private AppModule appModule;

    private Builder() {  
    }

    public AppComponent build() {  
      if (appModule == null) {
        // Calling build() before appModule(...) fails here rather than later, when a provider is
        // first used.
        throw new IllegalStateException(AppModule.class.getCanonicalName() + " must be set");
      }
      return new DaggerAppComponent(this);
    }

    public Builder appModule(AppModule appModule) {  
      // A null module is rejected at this call with NullPointerException, so build() only sees a
      // non-null module once this has succeeded.
      this.appModule = Preconditions.checkNotNull(appModule);
      return this;
    }
  }
}
