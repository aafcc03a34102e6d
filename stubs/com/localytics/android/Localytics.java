// Stand-in for the Localytics analytics SDK, which no registry serves: it sends nothing and
// records each call it is given, in order, so that a run can show what the app told it.
package com.localytics.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class Localytics {

    public enum ProfileScope {
        APPLICATION, ORGANIZATION
    }

    private static final List<String> calls = new ArrayList<>();

    private Localytics() {
    }

    /** The calls recorded so far, e.g. "tagEvent Opened {source=menu}" or "upload". */
    public static synchronized List<String> getCalls() {
        return new ArrayList<>(calls);
    }

    private static synchronized void record(String call) {
        calls.add(call);
    }

    public static void autoIntegrate(Application application) {
        record("autoIntegrate");
    }

    public static void integrate(Context context) {
        record("integrate");
    }

    public static void registerPush() {
        record("registerPush");
    }

    public static void tagEvent(String eventName, Map<String, String> attributes) {
        record("tagEvent " + eventName + " " + attributes);
    }

    public static void tagScreen(String screen) {
        record("tagScreen " + screen);
    }

    public static void setLoggingEnabled(boolean enabled) {
        record("setLoggingEnabled " + enabled);
    }

    public static void setCustomDimension(int dimension, String value) {
        record("setCustomDimension " + dimension + " " + value);
    }

    public static void triggerInAppMessage(String triggerName) {
        record("triggerInAppMessage " + triggerName);
    }

    public static void setProfileAttribute(String attributeName, String attributeValue) {
        record("setProfileAttribute " + attributeName + " " + attributeValue);
    }

    public static void setProfileAttribute(String attributeName, String attributeValue, ProfileScope scope) {
        record("setProfileAttribute " + attributeName + " " + attributeValue + " " + scope);
    }

    public static void onNewIntent(Activity activity, Intent intent) {
        record("onNewIntent " + intent.getAction());
    }

    public static void upload() {
        record("upload");
    }
}
