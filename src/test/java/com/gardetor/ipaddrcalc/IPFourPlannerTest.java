/*
 * Checks the IPv4 planner. Each test starts a fresh IPv4 activity and keeps its Select page. The
 * set helper drives the four octet pickers and the mask seek bar, and results joins the Select
 * outputs with '|' so one assertion covers them all. Subnet checks reopen page 1 after any Select
 * change, so the Subnet page always reflects the current address and mask.
 */
package com.gardetor.ipaddrcalc;

import static com.gardetor.ipaddrcalc.Launch.app;
import static com.gardetor.ipaddrcalc.Launch.page;
import static com.gardetor.ipaddrcalc.Launch.text;
import static com.gardetor.ipaddrcalc.Launch.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.support.v7.app.AppCompatActivity;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The IPv4 planner's Select and Subnet pages.
 */
@RunWith(RobolectricTestRunner.class)
public class IPFourPlannerTest {
    private AppCompatActivity activity;
    private View select;

    @Before
    public void start() throws Exception {
        activity = app(null);
        select = page(activity, 0);
    }

    private void set(String address, int mask) {
        int[] ids = {R.id.numberPicker0, R.id.numberPicker1, R.id.numberPicker2, R.id.numberPicker3};
        // The dot is escaped because split takes a regex. The address must have exactly four
        // octets, or the loop overruns the array.
        String[] octets = address.split("\\.");
        for (int i = 0; i < 4; i++) {
            NumberPicker picker = select.findViewById(ids[i]);
            int value = Integer.parseInt(octets[i]);
            // NumberPicker.setValue does not fire its change listener, so the listener is called
            // by hand with the old and new values. setValue then updates what the picker shows.
            shadowOf(picker).getOnValueChangeListener().onValueChange(picker, picker.getValue(), value);
            picker.setValue(value);
        }
        ((SeekBar) select.findViewById(R.id.maskSeekBar)).setProgress(mask);
    }

    private String results() {
        // The order here fixes the order of the '|' separated fields in each expected string.
        return texts(select, R.id.maskTextView, R.id.netTextView, R.id.hostTextView, R.id.startTextView,
                R.id.endTextView, R.id.broadcastTextView, R.id.notesTextView);
    }

    @Test
    public void selectPageShowsTheSubnetOfTheAddress() {
        set("10.1.2.3", 20);
        assertEquals(String.join("|", "255.255.240.0", "10.1.0.0/20", "4,094", "10.1.0.1", "10.1.15.254",
                "10.1.15.255", "This is a private use IPv4 address."), results());
        set("127.0.0.1", 8);
        // For loopback the host figures show N/A instead of numbers.
        assertEquals(String.join("|", "255.0.0.0", "127.0.0.0/8", "N/A", "N/A", "N/A", "N/A",
                "This is a loopback IPv4 address."), results());
    }

    @Test
    public void selectPageNotesTheSpecialRanges() {
        // /31 and /32 on a public address have their own notes; the /24 row checks that an
        // ordinary address gets an empty note.
        String[][] cases = {
                {"172.20.1.1", "16", "This is a private use IPv4 address."},
                {"192.88.99.1", "24", "This is a 6to4 Relay Anycast."},
                {"169.254.3.4", "16", "This is a Link Local IPv4 address."},
                {"8.8.8.8", "31", "This IPv4 address may be used for point-to-point links under certain conditions."},
                {"8.8.8.8", "32", "This is a single host IPv4 address."},
                {"8.8.8.8", "24", ""},
        };
        for (String[] c : cases) {
            set(c[0], Integer.parseInt(c[1]));
            // The address is the failure message, so a failing row can be identified.
            assertEquals(c[0], c[2], text(select, R.id.notesTextView));
        }
    }

    @Test
    public void subnetPageSplitsThePrefix() {
        View subnet = page(activity, 1);
        SeekBar seek = subnet.findViewById(R.id.leftSeekBar);
        assertEquals("192.168.1.0/24", text(subnet, R.id.netPrefixTextView));
        // 6 of the 8 host bits in a /24 are offered for subnetting, and 3 are chosen by default.
        assertEquals("6", text(subnet, R.id.freeBitsEditText));
        assertEquals(3, seek.getProgress());
        assertEquals("3", text(subnet, R.id.bitsEditText));
        // 3 subnet bits give 2^3 = 8 subnets.
        assertEquals("8", text(subnet, R.id.unitsEditText));
        EditText format = subnet.findViewById(R.id.prefixEditText);
        assertEquals("192.168.1.[xxx00000]/27", format.getText().toString());
        Spanned spanned = format.getText();
        ForegroundColorSpan[] spans = spanned.getSpans(0, spanned.length(), ForegroundColorSpan.class);
        assertEquals(Color.RED, spans[0].getForegroundColor());
        // The first colour span marks the subnet-ID bits in red.
        assertEquals("xxx", spanned.subSequence(spanned.getSpanStart(spans[0]), spanned.getSpanEnd(spans[0])).toString());
        String example = text(subnet, R.id.exampleEditText);
        assertTrue(example, example.endsWith("/27"));
        // Widening the random example back to /24 must recover the routing prefix, which proves
        // the example lies inside it.
        assertEquals("192.168.1.0/24", new NetAddressV4(example.replace("/27", "/24")).getNetPrefix().getIPAddressAsString());
        assertEquals("Subnet ID = 0 to 7", text(subnet, R.id.rangeEditText));
        // A /27 holds 32 addresses; minus network and broadcast leaves 30.
        assertEquals("30", text(subnet, R.id.hostEditText));
        assertEquals("255.255.255.224", text(subnet, R.id.maskEditText));

        // 5 bits give /29: IDs 0 to 31, 8 - 2 = 6 hosts, and 256 - 8 = 248 in the mask.
        seek.setProgress(5);
        assertEquals("192.168.1.[xxxxx000]/29", text(subnet, R.id.prefixEditText));
        assertEquals("Subnet ID = 0 to 31", text(subnet, R.id.rangeEditText));
        assertEquals("6", text(subnet, R.id.hostEditText));
        assertEquals("255.255.255.248", text(subnet, R.id.maskEditText));

        page(activity, 0);
        ((SeekBar) select.findViewById(R.id.maskSeekBar)).setProgress(22);
        subnet = page(activity, 1);
        assertEquals("192.168.0.0/22", text(subnet, R.id.netPrefixTextView));
        assertEquals("192.168.[000000xx.xx000000]/26", text(subnet, R.id.prefixEditText));

        set("10.1.2.3", 22);
        subnet = page(activity, 1);
        // Same /22 mask with a new address: the fixed octets follow the new address.
        assertEquals("10.1.[000000xx.xx000000]/26", text(subnet, R.id.prefixEditText));
    }
}
