/*
 * Drives the app headlessly under Robolectric, with native graphics so that drawing yields real
 * pixels. The launcher run hands back one intent. Each pass of the outer loop builds the activity
 * that intent names, visits both pager pages, prints their visible texts and saves a screenshot.
 * It then clicks the switch item, whose started intent feeds the next pass. The two passes cover
 * both planners, starting with whichever one the wrapper opens.
 */
package com.gardetor.ipaddrcalc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start, not a test (README: mvn test -Dtest=AppStart). Robolectric is the app's host: this
 * launches MainWrapperActivity from its launcher intent, follows the planner that it starts,
 * and leaves a PNG of each page under target/start/ with the page's texts printed. It then picks
 * the menu's switch item and does the same for the other planner.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity wrapper = Robolectric.buildActivity(MainWrapperActivity.class, launch).setup().get();
        // The wrapper shows nothing itself; it starts a planner, and this captures that intent.
        Intent next = shadowOf(wrapper).getNextStartedActivity();
        for (int planner = 0; planner < 2; planner++) {
            // The intent names the class only as a string, so it is loaded by name and narrowed to
            // AppCompatActivity.
            AppCompatActivity activity = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(AppCompatActivity.class), next).setup().get();
            // Runs posted main-thread work, such as fragment attachment, before any views are
            // looked up.
            shadowOf(Looper.getMainLooper()).idle();
            ViewPager pager = activity.findViewById(R.id.container);
            for (int page = 0; page < 2; page++) {
                pager.setCurrentItem(page);
                // Idling after the page change lets the pager create and lay out that page's
                // fragment.
                shadowOf(Looper.getMainLooper()).idle();
                String name = activity.getClass().getSimpleName() + "-" + page;
                System.out.println("== " + name);
                // This is the tag a FragmentPagerAdapter gives its page fragments:
                // "android:switcher:" plus the pager id and position.
                print(activity.getSupportFragmentManager().findFragmentByTag(
                        "android:switcher:" + R.id.container + ":" + page).getView());
                // Drawing the decor view captures the whole window, toolbar included, not just the
                // page.
                save(activity.getWindow().getDecorView(), new File("target/start", name + ".png"));
            }
            shadowOf(activity).clickMenuItem(R.id.menu_item_switch);
            // After the second pass, this intent is read but never built.
            next = shadowOf(activity).getNextStartedActivity();
        }
    }

    private static void print(View view) {
        // Only visible TextViews print; EditTexts and buttons count too, as subclasses. Other leaf
        // views are skipped.
        if (view instanceof TextView && view.isShown()) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void save(View view, File file) throws Exception {
        // Bitmap.createBitmap throws if the view has zero width or height, so the view must
        // already be laid out.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Creates target/start on the first run; the result is ignored because the folder may
        // already exist.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   (" + file + ")");
    }
}
