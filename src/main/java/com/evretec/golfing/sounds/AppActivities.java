package com.evretec.golfing.sounds;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The app's screens, as listed in R.array.activity_000_classes.
 */
public final class AppActivities {
    private AppActivities() {
    }

    /**
     * The label of the activity at that index, or the app's name for an index out of range.
     */
    public static String getTitle(Context context, int index) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        PackageManager packageManager = context.getPackageManager();
        if (index >= 0 && index < classNames.length) {
            try {
                ComponentName component = new ComponentName(context,
                        context.getPackageName() + "." + classNames[index]);
                return packageManager.getActivityInfo(component, 0).loadLabel(packageManager).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // falls back to the app's name
            }
        }
        return context.getApplicationInfo().loadLabel(packageManager).toString();
    }
}
