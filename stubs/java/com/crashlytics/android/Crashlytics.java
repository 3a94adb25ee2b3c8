// Stand-in for Crashlytics, which no registry serves: a kit that reports nothing (no crash reporting service here).
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
