/*
 * Displays an IPv6 routing prefix and lets two seek bars split the bits between its prefix length
 * and /64 into three subnet levels, each labelled from user preferences. The address arrives
 * through the newInstance arguments, through setAddr, or from saved state. Changing the read-only
 * prefix text fires a watcher that calls updateMask, which recomputes the free bits, resets the
 * seek bars and calls updateDescription. Each seek bar listener gives the bits left over between
 * the two outer levels to the middle level before updateDescription rebuilds the pattern, a random
 * example and the ranges. The share menu item sends the text of the four result fields.
 */
package com.gardetor.ipaddrcalc;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;

import com.gardetor.ipaddrcalc.custom_views.ValueDisplay;

import java.math.BigInteger;
import java.util.Locale;

/**
 * A simple {@link Fragment} subclass.
 * <p/>
 * Use the {@link IPSixFrag1#newInstance} factory method to
 * create an instance of this fragment.
 */
public class IPSixFrag1 extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_ADDRESS = "IP_SIX_ADDR";
    /**
     * Assigned in onCreateView, so readPreferences must not run before the view is built.
     */
    private SharedPreferences sharedPref;
    private String lvlOneLabel;
    private ValueDisplay lvlOneValue;
    private String lvlTwoLabel;
    private ValueDisplay lvlTwoValue;
    private String lvlThreeLabel;
    private ValueDisplay lvlThreeValue;
    private NetAddressV6 ipv6addr;
    EditText prefixTextView;
    EditText prefixEditText;
    EditText exampleEditText;
    EditText rangeEditText;
    SeekBar leftSeek;
    SeekBar rightSeek;
    EditText free;
    /**
     * The number of bits between the prefix length and 64, which the three levels share and which
     * is the maximum of both seek bars.
     */
    private int bitsToBeAssigned;


    public IPSixFrag1() {

    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment IPSixFrag1.
     */
    public static IPSixFrag1 newInstance(String address) {
        // The address is kept in the arguments bundle, which the framework keeps across fragment
        // recreation, and onCreate reads it back.
        IPSixFrag1 fragment = new IPSixFrag1();
        Bundle args = new Bundle();
        args.putString(ARG_ADDRESS, address);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment would not receive onOptionsItemSelected, and the share item
        // would do nothing here.
        setHasOptionsMenu(true);

        // With no arguments the fragment falls back to the all-zero address "::".
        if (getArguments() != null) {
            String address = getArguments().getString(ARG_ADDRESS);
            ipv6addr = new NetAddressV6(address);
        } else {
            ipv6addr = new NetAddressV6("::");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View fragView = inflater.inflate(R.layout.fragv6_subnet, container, false);
        // The level labels are read from the app's default preferences, under the keys that
        // IPSixPlannerActivity defines.
        sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());

        // Setup UI elements
        prefixTextView = fragView.findViewById(R.id.netPrefixTextView);
        prefixEditText = fragView.findViewById(R.id.prefixEditText);
        exampleEditText = fragView.findViewById(R.id.exampleEditText);
        rangeEditText = fragView.findViewById(R.id.rangeEditText);

        // The saved value is the prefix text written in onSaveInstanceState, for example
        // "2001:db8::/48", so after recreation the shown prefix wins over the original argument.
        if (savedInstanceState != null) {
            String addr = savedInstanceState.getString("ADDRESS");
            ipv6addr = new NetAddressV6(addr);
        }
        // The watcher is attached later, so this setText does not call updateMask before the seek
        // bars have been looked up.
        prefixTextView.setText(ipv6addr.getNetPrefix().getAddressCompressed() + "/" +
                ipv6addr.getPrefixLen());
        free = fragView.findViewById(R.id.freeBitsEditText);
        // A null key listener leaves these EditTexts able to show text but not editable by typing.
        free.setKeyListener(null);
        prefixTextView.setKeyListener(null);
        prefixEditText.setKeyListener(null);
        exampleEditText.setKeyListener(null);
        rangeEditText.setKeyListener(null);
        lvlOneValue = fragView.findViewById(R.id.lvlOneValues);
        lvlTwoValue = fragView.findViewById(R.id.lvlTwoValues);
        lvlThreeValue = fragView.findViewById(R.id.lvlThreeValues);
        // The labels must be loaded before updateSubnetLabels, and updateDescription uses them
        // later in the range text.
        readPreferences();
        updateSubnetLabels();
        leftSeek = fragView.findViewById(R.id.leftSeekBar);
        rightSeek = fragView.findViewById(R.id.rightSeekBar);
        // The prefix field is only changed by code, through setAddr, so every new address reaches
        // updateMask through this watcher.
        prefixTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                updateMask();
            }
        });

        // The left bar sets level one. Together with the right bar it must never claim more than
        // bitsToBeAssigned bits.
        leftSeek.setOnSeekBarChangeListener(new OnSeekBarChangeListenerAdapter() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // x is what the left bar leaves free. If the right bar holds more than x, it is
                // pulled down to x, which fires the right listener in turn.
                int x = bitsToBeAssigned - progress;
                if (x < rightSeek.getProgress()) {
                    rightSeek.setProgress(x);
                }
                // Level two gets whatever both bars leave over. For example, with 16 free bits,
                // left 5 and right 8 give level two 16 - 5 - 8 = 3 bits.
                lvlTwoValue.setBitValue(x - rightSeek.getProgress());
                lvlOneValue.setBitValue(progress);
                updateDescription();
            }
        });
        rightSeek.setOnSeekBarChangeListener(new OnSeekBarChangeListenerAdapter() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // This mirrors the left listener: the left bar is clamped to what the right bar
                // leaves, and level two gets the rest.
                int x = bitsToBeAssigned - progress;
                if (x < leftSeek.getProgress()) {
                    leftSeek.setProgress(x);
                }
                lvlTwoValue.setBitValue(x - leftSeek.getProgress());
                lvlThreeValue.setBitValue(progress);
                updateDescription();
            }
        });

        // Show the number of free bits and reset the seek bars
        updateMask();

        // Lose focus from address
        prefixTextView.clearFocus();
        // Focus is cleared so that the read-only prefix field does not start focused.
        return fragView;
    }

    private void updateMask() {
        // For example, a /48 prefix leaves 64 - 48 = 16 bits to split.
        bitsToBeAssigned = IPAddressUtilities.PREFIX_64 - ipv6addr.getPrefixLen();
        free.setText(String.valueOf(bitsToBeAssigned));
        updateSeekers();
        // The seek bar listeners do not fire when the split stays the same, for example for a new
        // address of the same prefix length.
        updateDescription();
    }

    private void readPreferences() {
        lvlOneLabel = sharedPref.getString(IPSixPlannerActivity.LEVEL_TOP_SUBNET_NAME,
                getString(R.string.pref_subnet1_default));
        lvlTwoLabel = sharedPref.getString(IPSixPlannerActivity.LEVEL_MID_SUBNET_NAME,
                getString(R.string.pref_subnet2_default));
        lvlThreeLabel = sharedPref.getString(IPSixPlannerActivity.LEVEL_BASE_SUBNET_NAME,
                getString(R.string.pref_subnet3_default));
    }

    private void updateSubnetLabels() {
        lvlOneValue.setLabelValue(lvlOneLabel);
        lvlTwoValue.setLabelValue(lvlTwoLabel);
        lvlThreeValue.setLabelValue(lvlThreeLabel);
    }

    /**
     * Reads the bit counts back from the three displays rather than from the seek bars, treating a
     * blank value as 0 bits.
     */
    private void updateDescription() {
        String us = lvlOneValue.getBitValue();
        int u;
        if (us.trim().isEmpty()) {
            u = 0;
        } else {
            u = Integer.parseInt(us);
        }
        String vs = lvlTwoValue.getBitValue();
        int v;
        if (vs.trim().isEmpty()) {
            v = 0;
        } else {
            v = Integer.parseInt(vs);
        }

        String ws = lvlThreeValue.getBitValue();
        int w;
        if (ws.trim().isEmpty()) {
            w = 0;
        } else {
            w = Integer.parseInt(ws);
        }
        // Builds one label character per bit of each level and appends them after the prefix bits,
        // so the address shows where each level sits.
        String pattern = IPAddressUtilities.getNChar(u, IPAddressUtilities.LEVEL_1_LABEL) +
                IPAddressUtilities.getNChar(v, IPAddressUtilities.LEVEL_2_LABEL) +
                IPAddressUtilities.getNChar(w, IPAddressUtilities.LEVEL_3_LABEL);
        // plain pattern address
        String s = IPAddressUtilities.formatIPv6Address(ipv6addr.getNetPrefixAsString()
                + pattern, ipv6addr.getPrefixLen());
        // colourized
        String subAddrFormat = IPAddressUtilities.colourizeV6Address(s);
        prefixEditText.setText(Html.fromHtml(subAddrFormat));
        // generate random binary string of U + V + W and insert into routing prefix
        String randBinaryStr = IPAddressUtilities.generateRandomIDs(new int[]{u, v, w});
        String binaryNetPrefix = IPAddressUtilities.formatIPv6Address
                (ipv6addr.getNetPrefixAsString() + randBinaryStr, ipv6addr.getPrefixLen());
        // generate hexadecimal version
        String hexNetPrefix = new NetAddressV6(binaryNetPrefix).
                getNetPrefix().
                getAddressCompressed() +
                "/" + IPAddressUtilities.PREFIX_64;// need to set this as 64 as we're assigning all remaining bits
        // display example formatted address
        exampleEditText.setText(String.format("%s\n= %s",
                binaryNetPrefix, hexNetPrefix));
        // construct the range(s)
        String toDisplay = "";
        // A level of n bits numbers its subnets from 0 to 2^n - 1, for example 8 bits gives "0 to
        // 255". BigInteger keeps this exact for every width up to the full 64 bits.
        if (u > 0) {
            BigInteger uRange = BigInteger.ONE.shiftLeft(u).subtract(BigInteger.ONE);
            toDisplay += String.format(Locale.US, "%s = 0 to %d",
                    lvlOneLabel, uRange);
        }
        // A newline separates level one from whichever later level follows. Levels with 0 bits are
        // left out entirely.
        if (u > 0 && (v > 0 || w > 0)) {
            toDisplay += "\n";
        }
        if (v > 0) {
            BigInteger vRange = BigInteger.ONE.shiftLeft(v).subtract(BigInteger.ONE);
            toDisplay += String.format(Locale.US, "%s = 0 to %d",
                    lvlTwoLabel, vRange);
        }
        // v and w are checked again here, so a zero-bit middle level does not leave an empty line.
        if (v > 0 && w > 0) {
            toDisplay += "\n";
        }
        if (w > 0) {
            BigInteger wRange = BigInteger.ONE.shiftLeft(w).subtract(BigInteger.ONE);
            toDisplay += String.format(Locale.US, "%s = 0 to %d",
                    lvlThreeLabel, wRange);
        }


        rangeEditText.setText(toDisplay);

    }


    private void updateSeekers() {
        // Both bars share the same maximum, so either one can take all the free bits.
        leftSeek.setMax(bitsToBeAssigned);
        rightSeek.setMax(bitsToBeAssigned);
        // The bits are split as evenly as possible, with the right bar taking the odd bit. For
        // example, 17 free bits give left 8 and right 9, and through the listeners this leaves
        // level two 0 bits.
        if (bitsToBeAssigned > 0) {
            int leftBits = bitsToBeAssigned / 2;
            leftSeek.setProgress(leftBits);
            int rightBits = bitsToBeAssigned - leftBits;
            rightSeek.setProgress(rightBits);
        }
    }

    public void displaySnack(String s) {
        // getView() is used as the anchor, so this can only be called while the view exists.
        // LENGTH_INDEFINITE keeps the message on screen until Dismiss is tapped.
        final Snackbar snackbar = Snackbar.make(getView(), s, Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction("Dismiss", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                snackbar.dismiss();
            }
        });
        snackbar.show();
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The displayed prefix text, not ipv6addr, is saved, and onCreateView rebuilds the address
        // from it.
        savedInstanceState.putString("ADDRESS", prefixTextView.getText().toString());
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Before the view exists, only the address is stored, and it is shown when the view is built.
     * Once the view exists, setText fires the watcher, which recomputes the free bits, resets
     * the seek bars and updates the results.
     */
    public void setAddr(String address) {
        ipv6addr = new NetAddressV6(address);
        if (prefixTextView != null) {
            prefixTextView.setText(ipv6addr.getNetPrefix().getAddressCompressed() + "/" + ipv6addr.getPrefixLen());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The menu item comes from the menu the activity inflates. Other items are left to the
            // default handling, which passes them on to the activity.
            case R.id.menu_item_share:
                share();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Sends plain text through a chooser so that the user picks the receiving app.
     */
    private void share() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, getSharableText());
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.send_to)));
    }

    private String getSharableText() {
        // Reads the fields as they are currently shown, so the shared text matches the screen,
        // including the ranges and the level labels.
        return String.format(Locale.US, "IPv6 routing prefix = %s\n", prefixTextView.getText()) +
                String.format(Locale.US, "Subnet prefix format = %s\n", prefixEditText.getText()) +
                String.format(Locale.US, "Subnet prefix example = %s\n", exampleEditText.getText()) +
                String.format(Locale.US, "Subnet prefix range(s):\n%s\n", rangeEditText.getText()) + String.format(Locale.US, "\n\n%s\n", getString(R.string.copyright_message));
    }

    /**
     * Provides empty defaults so that the seek bar listeners above only need to override
     * onProgressChanged.
     */
    private class OnSeekBarChangeListenerAdapter implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    }
}
