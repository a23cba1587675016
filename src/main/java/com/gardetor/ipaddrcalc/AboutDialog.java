package com.gardetor.ipaddrcalc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Tells what the app is: its name, version and copyright message.
 */
class AboutDialog extends AlertDialog {

    AboutDialog(Context context) {
        super(context);
        String version;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package leaves the version blank rather than failing the dialog.
            version = "";
        }
        setMessage(context.getString(R.string.app_name) + " " + version + "\n\n"
                + context.getString(R.string.copyright_message));
        // A null listener means OK only dismisses the dialog.
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), (OnClickListener) null);
    }
}
