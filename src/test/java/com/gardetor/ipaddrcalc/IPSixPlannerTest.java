/*
 * Checks the IPv6 planner. Each test opens it and keeps the Select page and its address field. The
 * type helper sets the address and mask, results joins the Select outputs with '|', and random
 * picks an address type and MAC, then presses Random. Subnet checks switch back to page 1 after
 * each Select change, so they read results from the current prefix.
 */
package com.gardetor.ipaddrcalc;

import static com.gardetor.ipaddrcalc.Launch.IPV6;
import static com.gardetor.ipaddrcalc.Launch.app;
import static com.gardetor.ipaddrcalc.Launch.page;
import static com.gardetor.ipaddrcalc.Launch.text;
import static com.gardetor.ipaddrcalc.Launch.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AppCompatActivity;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The IPv6 planner's Select page, its random addresses, and its Subnet page.
 */
@RunWith(RobolectricTestRunner.class)
public class IPSixPlannerTest {
    private AppCompatActivity activity;
    private View select;
    private EditText address;

    @Before
    public void start() throws Exception {
        activity = app(IPV6);
        select = page(activity, 0);
        address = select.findViewById(R.id.ipv6EditText);
    }

    private void type(String text, int mask) {
        // Clearing first makes the field go through an edit even when the same text is typed
        // again.
        address.setText("");
        address.setText(text);
        ((SeekBar) select.findViewById(R.id.maskSeekBar)).setProgress(mask);
    }

    private String results() {
        return texts(select, R.id.fullTextView, R.id.compressedTextView, R.id.netTextView, R.id.hostTextView,
                R.id.startTextView, R.id.endTextView, R.id.broadcastTextView, R.id.notesTextView);
    }

    @Test
    public void selectPageShowsTheAddressAndItsPrefix() {
        type("2001:db8::1", 64);
        // The default mask /64 leaves 64 host bits, too many for a long count, so the host field
        // shows the very-large text. The solicited-node address keeps the low 24 bits, here 1.
        assertEquals(String.join("|", "2001:0db8:0000:0000:0000:0000:0000:0001", "2001:db8::1",
                "2001:db8::/64", activity.getString(R.string.very_large_num), "2001:db8::",
                "2001:db8::ffff:ffff:ffff:ffff", "ff02::1:ff00:1",
                "An IPv6 Global Unicast address reserved for documentation."), results());
        type("2001:db8::1", 120);
        // /120 leaves 8 host bits: 1 << 8 = 256, so the range ends at ::ff.
        assertEquals("256", text(select, R.id.hostTextView));
        assertEquals("2001:db8::ff", text(select, R.id.endTextView));

        // The error is cleared first, so any error seen afterwards comes from the typing below.
        address.setError(null);
        address.setText("");
        for (char c : "2001db8g:".toCharArray()) {
            // Characters are appended one at a time to mimic typing. The result shows a ':'
            // inserted after four hex digits and the non-hex 'g' dropped.
            address.append(String.valueOf(c));
        }
        assertEquals("2001:db8:", address.getText().toString());
        assertNotNull(address.getError());
        // A trailing ':' does not parse, so the results show N/A.
        assertEquals("N/A", text(select, R.id.compressedTextView));

        // Recreated, as on rotation, while the text does not parse.
        activity = Launch.controller.recreate().get();
        // The page is fetched again from the recreated activity, since the old views belong to the
        // destroyed one.
        assertEquals("N/A", text(page(activity, 0), R.id.compressedTextView));
    }

    @Test
    public void selectPageNotesSpecialAddresses() {
        String[][] cases = {
                {"::", "128", "An IPv6 address representing 'Any' or 'Unknown' address."},
                {"::1", "128", "An IPv6 loopback address."},
                {"fd12:3456::1", "64", "An IPv6 Unique Local address."},
                {"ff02::1", "128", "An IPv6 'All Nodes on the link' multicast address."},
                {"ff05::2", "64", "An IPv6 multicast address."},
                {"2a00::1", "128", "An IPv6 single host address."},
        };
        for (String[] c : cases) {
            type(c[0], Integer.parseInt(c[1]));
            assertEquals(c[0], c[2], text(select, R.id.notesTextView));
        }
        type("::1", 64);
        // The loopback address with a /64 mask also leaves the compressed form as N/A.
        assertEquals("N/A", text(select, R.id.compressedTextView));
    }

    private String random(int radio, String mac) {
        ((RadioGroup) select.findViewById(R.id.radioGroup)).check(radio);
        ((EditText) select.findViewById(R.id.macEditText)).setText(mac);
        // The address is read from the full-form field, so its first hex digit is always at
        // position 0.
        select.findViewById(R.id.randomButton).performClick();
        return text(select, R.id.fullTextView);
    }

    @Test
    public void randomMakesAnAddressOfTheChosenType() {
        // Global addresses lie in 2000::/3: the top three bits are 001, so the first nibble is
        // 0010 or 0011, that is 2 or 3.
        int global = Integer.parseInt(random(R.id.globalRadioButton, "").substring(0, 1), 16);
        assertTrue(global == 2 || global == 3);
        assertTrue(random(R.id.uniqueRadioButton, "").startsWith("fd"));
        // The address is random, so the link-local prefix is checked over several draws.
        for (int i = 0; i < 8; i++) {
            assertTrue(random(R.id.linkRadioButton, "").startsWith("fe80:0000:0000:0000:"));
        }
        // The EUI-64 of 00:11:22:33:44:55 flips bit 0x02 of the first byte (00 becomes 02) and
        // inserts fffe in the middle.
        assertTrue(random(R.id.linkRadioButton, "00:11:22:33:44:55").endsWith(":0211:22ff:fe33:4455"));

        EditText mac = select.findViewById(R.id.macEditText);
        String before = text(select, R.id.fullTextView);
        // A five-byte MAC flags an error on the MAC field, yet Random still produces a new
        // address.
        assertNotEquals(before, random(R.id.uniqueRadioButton, "00:11:22:33:44"));
        assertNotNull(mac.getError());

        select.findViewById(R.id.clearButton).performClick();
        assertEquals("", mac.getText().toString());
        // Clear empties the MAC and puts the mask back to 64.
        assertEquals("64", text(select, R.id.maskTextView));
    }

    @Test
    public void subnetPagePlansThreeLevels() {
        View subnet = page(activity, 1);
        assertEquals("2001:db8:7654:3200::/56", text(subnet, R.id.netPrefixTextView));
        assertEquals("8", text(subnet, R.id.freeBitsEditText));
        EditText format = subnet.findViewById(R.id.prefixEditText);
        assertEquals("2001:0db8:7654:32[xxxxzzzz]::/64", format.getText().toString());
        Spanned spanned = format.getText();
        assertEquals(2, spanned.getSpans(0, spanned.length(), ForegroundColorSpan.class).length);
        Matcher example = Pattern.compile("2001:0db8:7654:32\\[([01]{8})]::/64\n= 2001:db8:7654:32(..)::/64")
                .matcher(text(subnet, R.id.exampleEditText));
        assertTrue(example.matches());
        // The bracketed bits, read as binary, must equal the two hex digits of the compressed
        // example.
        assertEquals(Integer.parseInt(example.group(1), 2), Integer.parseInt(example.group(2), 16));
        // With the default split, 4 bits each give 0 to 15 for Region and Network, and the middle
        // level's label reads Site.
        assertEquals("Region = 0 to 15\nNetwork = 0 to 15", text(subnet, R.id.rangeEditText));
        assertEquals("Site", text(subnet.findViewById(R.id.lvlTwoValues), R.id.labelTextView));

        ((SeekBar) subnet.findViewById(R.id.leftSeekBar)).setProgress(2);
        // A left setting of 2 gives 2 bits each for Region and Site (0 to 3), and Network keeps 4.
        assertEquals("2001:0db8:7654:32[xxyyzzzz]::/64", text(subnet, R.id.prefixEditText));
        assertEquals("Region = 0 to 3\nSite = 0 to 3\nNetwork = 0 to 15", text(subnet, R.id.rangeEditText));

        page(activity, 0);
        type("2001:db8:aaaa::", 44);
        subnet = page(activity, 1);
        // 44 bits keep 11 nibbles, so aaaa becomes aaa0. The 20 bits up to /64 are shown crossing
        // the group colon.
        assertEquals("2001:db8:aaa0::/44", text(subnet, R.id.netPrefixTextView));
        assertEquals("2001:0db8:aaa[xxxx:xxxxxxzzzzzzzzzz]::/64", text(subnet, R.id.prefixEditText));
        assertTrue(text(subnet, R.id.exampleEditText).matches("2001:0db8:aaa\\[[01]{4}:[01]{16}]::/64\n= 2001:db8:aaa.:.{1,4}::/64"));

        page(activity, 0);
        // Only the address changes; the /44 mask set earlier stays, so the bracket layout is
        // unchanged.
        address.setText("2001:db8:bbbb::");
        subnet = page(activity, 1);
        assertEquals("2001:0db8:bbb[xxxx:xxxxxxzzzzzzzzzz]::/64", text(subnet, R.id.prefixEditText));
    }
}
