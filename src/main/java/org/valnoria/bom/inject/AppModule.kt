/*
 * Dagger module that holds the Application given to its constructor. It derives the app's
 * AssetManager and its singleton Analytics from that Application.
 */
package org.valnoria.bom.inject

import android.app.Application
import android.content.res.AssetManager

import dagger.Module
import dagger.Provides

import javax.inject.Singleton

import org.valnoria.bom.analytics.Analytics
import org.valnoria.bom.analytics.DefaultAnalytics

@Module
class AppModule(private val application: Application) {

    @Provides @Singleton
    fun provideApplication() : Application = application

    /**
     * This provider is unscoped, so each injection reads application.assets again.
     */
    @Provides
    internal fun provideAssetManager(application: Application): AssetManager {
        return application.assets
    }

    @Provides
    @Singleton
    fun provideAnalytics(application: Application): Analytics {
        return DefaultAnalytics(application)
    }

}
