// Stand-in for the Crashlytics kit, which no registry serves: a kit object that Fabric.with takes.
package com.crashlytics.android;

public class Crashlytics {
}
