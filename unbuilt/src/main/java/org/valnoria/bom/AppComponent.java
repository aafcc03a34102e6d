/*
 * Singleton-scoped Dagger component built from AppModule that exposes the Application and fills
 * injected fields of the app, a language job and two activities.
 */
package org.valnoria.bom;

import android.app.Application;

import dagger.Component;

import javax.inject.Singleton;

import org.valnoria.bom.api.utils.LanguageManagerJob;
import org.valnoria.bom.ui.AboutActivity;
import org.valnoria.bom.ui.ReaderActivity;

@Singleton
@Component(
        modules = {
                AppModule.class
        })
public interface AppComponent {

    Application application();

    void inject(App app);

    void inject(LanguageManagerJob languageManagerJob);

    void inject(AboutActivity aboutActivity);

    void inject(ReaderActivity readerActivity_);
}
