/*
 * Dagger module that supplies the App given to its constructor as the Application, that
 * Application's AssetManager, and one LDSAnalytics per component.
 */
package org.valnoria.bom;

import android.app.Application;
import android.content.res.AssetManager;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

import org.valnoria.bom.util.AAU;
import org.valnoria.mobile.analytics.LDSAnalytics;

@Module
public class AppModule {

    private App app;

    public AppModule(App app) {
        this.app = app;
    }

    @Provides
    @Singleton
    Application provideApplication() {
        return app;
    }

    /**
     * Not scoped, so each request calls getAssets() again.
     */
    @Provides
    AssetManager provideAssetManager(Application application) {
        return application.getAssets();
    }

    @Provides
    @Singleton
    LDSAnalytics provideLDSAnalytics(Application application, AAU aau) {
        LDSAnalytics ldsAnalytics = new LDSAnalytics();
        ldsAnalytics.setLogLevel(app.isDevelopmentMode() ? LDSAnalytics.LogLevel.VERBOSE : LDSAnalytics.LogLevel.NONE);

        // This second call overrides the one above, so the log level ends as NONE whether or not
        // development mode is on.
        ldsAnalytics.setLogLevel(LDSAnalytics.LogLevel.NONE);

        return ldsAnalytics;
    }
}
