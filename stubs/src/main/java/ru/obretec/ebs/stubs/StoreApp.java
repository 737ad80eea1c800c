/*
 * Stand-in for a store app (package com.android.vending), used only under Robolectric: install()
 * registers an activity for market:// links, so that a store intent can be pinned to it.
 */
package ru.obretec.ebs.stubs;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPackageManager;

public final class StoreApp {

    public static final ComponentName DETAILS =
            new ComponentName("com.android.vending", "com.android.vending.DetailsActivity");

    public static void install(Context context) {
        ShadowPackageManager packageManager = Shadows.shadowOf(context.getPackageManager());
        packageManager.addActivityIfNotPresent(DETAILS);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("market");
        packageManager.addIntentFilterForActivity(DETAILS, filter);
    }
}
