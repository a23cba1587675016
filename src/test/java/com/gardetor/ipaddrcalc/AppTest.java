/*
 * Covers behaviour shared by both planners. Each test starts the app through Launch, which can
 * first store a last-used planner. Tests then drive the app with menu clicks or widget changes and
 * read results from views, started intents or the latest dialog. The snackbar and share helpers
 * turn those results into plain strings for the assertions.
 */
package com.gardetor.ipaddrcalc;

import static com.gardetor.ipaddrcalc.Launch.IPV4;
import static com.gardetor.ipaddrcalc.Launch.IPV6;
import static com.gardetor.ipaddrcalc.Launch.app;
import static com.gardetor.ipaddrcalc.Launch.idle;
import static com.gardetor.ipaddrcalc.Launch.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * What both planners share: start, switch, warning, About and Share.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void startsOnIPv4FirstAndOnThePlannerUsedLast() throws Exception {
        // With nothing stored, the wrapper opens the IPv4 planner.
        assertTrue(app(null) instanceof IPFourPlannerActivity);
        assertTrue(app(IPV6) instanceof IPSixPlannerActivity);
        // Storing IPv4 after IPv6 shows that the stored value is read on every launch.
        assertTrue(app(IPV4) instanceof IPFourPlannerActivity);
    }

    @Test
    public void switchOpensTheOtherPlannerAndIsRemembered() throws Exception {
        AppCompatActivity four = app(null);
        shadowOf(four).clickMenuItem(R.id.menu_item_switch);
        Intent intent = shadowOf(four).getNextStartedActivity();
        assertEquals(IPV6, intent.getComponent().getClassName());
        // Switching also finishes the current planner, so the two planners never stack up.
        assertTrue(four.isFinishing());
        Launch.follow(intent);
        // The test writes nothing here, so IPv6 opening again shows the app itself persisted the
        // switch.
        AppCompatActivity six = app(null);
        assertTrue(six instanceof IPSixPlannerActivity);

        shadowOf(six).clickMenuItem(R.id.menu_item_switch);
        Launch.follow(shadowOf(six).getNextStartedActivity());
        assertTrue(six.isFinishing());
        assertTrue(app(null) instanceof IPFourPlannerActivity);
    }

    private static String snackbar(AppCompatActivity activity) {
        // The snackbar's text view exists only while a snackbar is shown, so null means no
        // warning.
        TextView text = activity.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    @Test
    public void subnetPageWarnsOfALongMaskOrAnInvalidAddress() throws Exception {
        AppCompatActivity four = app(null);
        String[] errors = four.getResources().getStringArray(R.array.ip_four_subnet_err);
        page(four, 1);
        // The default /24 leaves room to subnet, so opening the Subnet page raises no warning.
        assertEquals(null, snackbar(four));
        ((SeekBar) page(four, 0).findViewById(R.id.maskSeekBar)).setProgress(30);
        page(four, 1);
        // A /30 leaves only 2 host bits, and the second entry of the error array is the expected
        // warning.
        assertEquals(errors[1], snackbar(four));

        // The IPv6 Select page starts at /64, which leaves no room to subnet
        AppCompatActivity six = app(IPV6);
        page(six, 1);
        assertEquals(errors[1], snackbar(six));
    }

    @Test
    public void aboutShowsTheDialog() throws Exception {
        AppCompatActivity four = app(null);
        shadowOf(four).clickMenuItem(R.id.menu_item_about);
        // The dialog may be shown by posted work, so the looper is drained first.
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AboutDialog && dialog.isShowing());
        // AboutDialog sets no title of its own, so this title must come from the code that shows
        // it.
        assertEquals(four.getString(R.string.about_app), shadowOf(dialog).getTitle().toString());
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // A containment check, because the message also carries the app name and a version that
        // can change.
        assertTrue(message, message.contains(four.getString(R.string.copyright_message)));
    }

    private static String share(AppCompatActivity activity, int position) {
        // The page is shown first so the shared summary belongs to that page.
        page(activity, position);
        shadowOf(activity).clickMenuItem(R.id.menu_item_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real ACTION_SEND intent as its EXTRA_INTENT; the summary is that
        // intent's EXTRA_TEXT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareSendsThePageSummaryOnAllFourPages() throws Exception {
        AppCompatActivity four = app(null);
        String text = share(four, 0);
        // Only the leading lines are fixed; more lines follow. A /24 mask gives 256 - 2 = 254
        // usable addresses.
        assertTrue(text, text.startsWith("IPv4 Address = 192.168.1.1\nMask Length = 24\n"
                + "Subnet Mask = 255.255.255.0\nSubnet ID = 192.168.1.0/24\nUsable IP Addresses = 254\n"));
        text = share(four, 1);
        // The default 3 subnet bits turn /24 into /27, so the last mask octet is 256 - 32 = 224.
        assertTrue(text, text.startsWith("IPv4 routing prefix = 192.168.1.0/24\nSubnet ID size (bits) = 3\n"
                + "Subnet prefix format = 192.168.1.[xxx00000]/27\nSubnet mask = 255.255.255.224\n"));

        AppCompatActivity six = app(IPV6);
        text = share(six, 0);
        // The IPv6 Select address is not fixed in the test, so it is read back from the page.
        String address = Launch.text(page(six, 0), R.id.compressedTextView);
        assertTrue(text, text.contains("IPv6 Address (Compressed) = " + address + "\nMask Length = 64\n"));
        text = share(six, 1);
        // A /56 split into /64 subnets leaves 8 bits, shown as xxxxzzzz.
        assertTrue(text, text.startsWith("IPv6 routing prefix = 2001:db8:7654:3200::/56\n"
                + "Subnet prefix format = 2001:0db8:7654:32[xxxxzzzz]::/64\n"));
    }
}
