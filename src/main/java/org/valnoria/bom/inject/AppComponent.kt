/*
 * Singleton-scoped Dagger component built from AppModule. It exposes the Application and injects
 * into App, ReaderActivity, AboutActivity and LanguageManagerJob.
 */
package org.valnoria.bom.inject

import android.app.Application

import dagger.Component

import javax.inject.Singleton

import org.valnoria.bom.App
import org.valnoria.bom.api.utils.LanguageManagerJob
import org.valnoria.bom.ui.AboutActivity
import org.valnoria.bom.ui.ReaderActivity

@Singleton
@Component(modules = arrayOf(AppModule::class))
interface AppComponent {

    fun application(): Application


    fun inject(application: App)

    fun inject(target: ReaderActivity)

    fun inject(target: LanguageManagerJob)

    fun inject(target: AboutActivity)


}
