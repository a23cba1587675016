package com.gardetor.ipaddrcalc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Test helper: starts the app as Android does, through MainWrapperActivity's launcher intent,
 * and reads its pages.
 */
final class Launch {
    static final String IPV4 = "com.gardetor.ipaddrcalc.IPFourPlannerActivity";
    static final String IPV6 = "com.gardetor.ipaddrcalc.IPSixPlannerActivity";

    /** The controller of the planner that follow started last. */
    static ActivityController<? extends AppCompatActivity> controller;

    private Launch() {
    }

    /** The planner that the launcher starts, with ActivityPref set to lastUsed unless null. */
    static AppCompatActivity app(String lastUsed) throws Exception {
        if (lastUsed != null) {
            RuntimeEnvironment.getApplication().getSharedPreferences(
                    "com.gardetor.ipaddrcalc.PREF_FILE_KEY", 0).edit().putString("ActivityPref", lastUsed).commit();
        }
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity wrapper = Robolectric.buildActivity(MainWrapperActivity.class, main).setup().get();
        return follow(shadowOf(wrapper).getNextStartedActivity());
    }

    static AppCompatActivity follow(Intent intent) throws Exception {
        controller = Robolectric.buildActivity(Class.forName(intent.getComponent()
                .getClassName()).asSubclass(AppCompatActivity.class), intent).setup();
        AppCompatActivity activity = controller.get();
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Shows page 0 (Select) or 1 (Subnet) and returns its view. */
    static View page(AppCompatActivity activity, int position) {
        ((ViewPager) activity.findViewById(R.id.container)).setCurrentItem(position);
        idle();
        return activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.container + ":" + position).getView();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The texts of the views, joined by '|'. */
    static String texts(View root, int... ids) {
        StringBuilder sb = new StringBuilder();
        for (int id : ids) {
            sb.append(sb.length() > 0 ? "|" : "").append(text(root, id));
        }
        return sb.toString();
    }
}
