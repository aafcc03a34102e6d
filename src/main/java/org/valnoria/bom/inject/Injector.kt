/*
 * Holds the app's one AppComponent, which init must build before get is called; get throws
 * IllegalStateException otherwise.
 */
package org.valnoria.bom.inject

import android.app.Application

/**
 * Simple class to hold reference to [AppComponent].
 */
object Injector {

    private lateinit var appComponent : AppComponent

    fun init(app: Application) {
        // Later calls, even with a different Application, keep the first component.
        if (!::appComponent.isInitialized) {
            appComponent = DaggerAppComponent.builder()
                    .appModule(AppModule(app))
                    .build()
        }
    }

    fun get() : AppComponent {
        if (!::appComponent.isInitialized) {
            throw IllegalStateException("appComponent is null. Call init() prior to calling get()")
        }

        return appComponent
    }

}
