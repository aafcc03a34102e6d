/*
 * Opens web pages and a chat link from an Activity through ACTION_VIEW intents. The chat path asks
 * for a name in a dialog prefilled from the stored chat_name preference and saves the entered
 * name. It then builds the chat URL from the reader title, the name and, when one is found, the
 * preferred language. The class is injected as a singleton with no fields, so each method works
 * only from its arguments and the shared preferences.
 */
package org.valnoria.bom

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.preference.PreferenceManager
import android.text.InputType
import android.util.Log
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import java.net.URLEncoder
import javax.inject.Inject
import javax.inject.Singleton
import org.valnoria.bom.util.LanguageUtil

@Singleton
class ExternalIntents @Inject
constructor() {

    fun showLearnMoreOnline(activity: Activity) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse("https://site.example/learn-more?src=BookOfMormonAppAndroid")
        activity.startActivity(intent)
    }

    fun showAskAQuestion(activity: Activity, readerTitle:String) {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity)
        // The empty default gives a first-time user a blank input field.
        val chatName = sharedPreferences.getString("chat_name", "")

        var name = ""
        MaterialDialog.Builder(activity)
                .title(R.string.ask_a_question)
                .inputType(InputType.TYPE_CLASS_TEXT)
                .input(activity.getString(R.string.chat_name_hint), chatName) { dialog, input ->
                    name = input.toString()
                    dialog.getActionButton(DialogAction.POSITIVE).isEnabled = !name.isBlank()
                }
                .positiveText(R.string.chat)
                .onPositive { dialog, which ->
                    sharedPreferences.edit().apply {
                        putString("chat_name", name)
                        apply()
                    }.apply()

                    // Passes the name captured by the input callback, which was just saved under
                    // chat_name to prefill the next dialog.
                    startChat(activity, name, readerTitle)
                }
                .negativeText(R.string.cancel)
                .alwaysCallInputCallback()
                .show()
    }

    private fun startChat(activity: Activity, name:String, readerTitle: String) {
        // A non-blank title is URL-encoded and appended to the source value after a colon, so the
        // title "Alma 32" becomes ":Alma+32". A blank title leaves the source without a suffix.
        var link = if (readerTitle.isNotBlank()) "https://chat.site.example" + "?source=BookOfMormonAppAndroid:" + URLEncoder.encode(readerTitle, "UTF-8") else "https://chat.site.example" + "?source=BookOfMormonAppAndroid"
        link += "&name=" + URLEncoder.encode(name, "UTF-8")

        // The language parameters are added only when a language is found for the preferred id;
        // its codeThree value fills both parameters, so "xyz" yields lang=xyz&alias=xyzchat.
        LanguageUtil.getLanguage(activity, LanguageUtil.getPreferredLanguageId(activity))?.also { l ->
            link += "&lang=${l.codeThree}&alias=${l.codeThree}chat"
        }

        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(link)

        Log.i("ExternalIntents", "CHAT URL: [$link]")

        activity.startActivity(intent)
    }

    fun showWorshipWithUs(activity: Activity) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse("https://site.example/worship?src=BookOfMormonAppAndroid")
        activity.startActivity(intent)
    }

}
