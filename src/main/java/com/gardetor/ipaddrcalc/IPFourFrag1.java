/*
 * Shows how an IPv4 routing prefix can be split into subnets. The address comes from the fragment
 * arguments, the saved state or setAddr, and is parsed into a NetAddressV4. Changing the prefix
 * text calls updateMask, which works out the free bits (30 minus the prefix length), resets the
 * seek bar and refreshes the description. Moving the seek bar sets the subnet ID width and
 * refreshes the subnet format, a random example subnet, the ID range, the host count and the mask.
 * The share menu item sends those displayed values as plain text.
 */
package com.gardetor.ipaddrcalc;

import android.content.Intent;
import android.os.Bundle;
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

import java.util.Locale;

/**
 * A fragment to suit the selected IPv4 routing prefix.
 */
public class IPFourFrag1 extends Fragment {
    /**
     * Longest subnet prefix offered: the seek bar can reach at most 30 minus the current prefix
     * length bits.
     */
    @SuppressWarnings("SpellCheckingInspection")
        private static final int PREFIX_30 = 30;
        /**
         * Key under which newInstance stores the address and onCreate reads it back.
         */
        private static final String ARG_ADDRESS = "IP_FOUR_ADDR";
        private ValueDisplay lvlOneValue;
        SeekBar leftSeek;
        EditText free;
        EditText prefixTextView;
        private String lvlOneLabel;
        /**
         * Bits between the prefix length and /30, set in updateMask and used as the seek bar
         * maximum.
         */
        private int bitsToBeAssigned;
        private NetAddressV4 ipv4addr;
        EditText prefixEditText;
        EditText exampleEditText;
        EditText rangeEditText;
        EditText hostEditText;
        EditText maskEditText;
        /**
         * Example subnet built by updateDescription; it is null until that first runs, which
         * getSharableText checks.
         */
        private NetAddressV4 exampleAddr;


        /**
         * Get an instance of this fragment.
         *
         * @param address A string containing an IP address and prefix.
         * @return A new instance of fragment IPFourFrag1.
         */
        @SuppressWarnings("SameParameterValue")
        public static IPFourFrag1 newInstance(String address) {
            // Putting the address in the arguments lets the framework rebuild the fragment with
            // the same address.
            IPFourFrag1 fragment = new IPFourFrag1();
            Bundle args = new Bundle();
            args.putString(ARG_ADDRESS, address);
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * Default constructor
         */
        public IPFourFrag1() {
            // Required empty public constructor
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setHasOptionsMenu(true);
            // Arguments exist only when the fragment was made through newInstance; the default
            // constructor alone leaves an empty address string.
            if (getArguments() != null) {
                String address = getArguments().getString(ARG_ADDRESS);
                ipv4addr = new NetAddressV4(address);
            }
            else {
                ipv4addr = new NetAddressV4("");
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final View fragView = inflater.inflate(R.layout.fragv4_subnet, container, false);
            prefixTextView = fragView.findViewById(R.id.netPrefixTextView);
            prefixEditText = fragView.findViewById(R.id.prefixEditText);
            exampleEditText = fragView.findViewById(R.id.exampleEditText);
            rangeEditText = fragView.findViewById(R.id.rangeEditText);
            hostEditText = fragView.findViewById(R.id.hostEditText);
            maskEditText = fragView.findViewById(R.id.maskEditText);
            // The saved value is the prefix text view's content from onSaveInstanceState, so after
            // re-creation the fragment works from the displayed network prefix rather than the
            // address first given.
            if(savedInstanceState != null){
                String addr = savedInstanceState.getString("ADDRESS");
                ipv4addr = new NetAddressV4(addr);
            }

            // The watcher is not attached yet, so this text does not trigger updateMask; the
            // explicit call further down does.
            prefixTextView.setText(ipv4addr.getNetPrefix().getIPAddressAsString());
            // A null key listener keeps these fields read-only while they still show text.
            prefixTextView.setKeyListener(null);
            prefixEditText.setKeyListener(null);
            exampleEditText.setKeyListener(null);
            rangeEditText.setKeyListener(null);
            hostEditText.setKeyListener(null);
            maskEditText.setKeyListener(null);

            lvlOneValue = fragView.findViewById(R.id.lvlOneValues);

            // The label must be set before updateDescription runs, because the range text includes
            // it.
            readPreferences();
            updateSubnetLabels();

            free = fragView.findViewById(R.id.freeBitsEditText);
            free.setKeyListener(null);

            leftSeek = fragView.findViewById(R.id.leftSeekBar);


            // Any later prefix change, such as one made by setAddr, recomputes the free bits and
            // the description.
            prefixTextView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    updateMask();
                }
            });

            // Attached before updateMask runs, so the setProgress in updateSeekers fires this
            // listener whenever the progress changes.
            leftSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                    // Progress is the subnet ID width in bits; lvlOneValue holds it as text, and
                    // updateDescription parses it back.
                    lvlOneValue.setBitValue(progress);
                    updateDescription();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // First full calculation; it needs free, leftSeek and the seek bar listener already in
            // place.
            updateMask();

            return fragView;
        }

        private void updateMask() {

                // For example /24 leaves 30 - 24 = 6 bits to divide into subnets; /31 and /32 leave
                // none.
                bitsToBeAssigned = Math.max(PREFIX_30 - ipv4addr.getPrefixLen(), 0);
                free.setText(String.valueOf(bitsToBeAssigned));

            updateSeekers();
            // The seek bar's listener does not fire when its progress stays the same, for example
            // for a new address of the same prefix length.
            updateDescription();
        }

        private void readPreferences() {
            // Just use defaults for now
            lvlOneLabel = "Subnet ID";
        }

        private void updateSubnetLabels() {
            lvlOneValue.setLabelValue(lvlOneLabel);
        }

        private void updateDescription() {

            int u;
            String us = lvlOneValue.getBitValue();
            // An empty bit value counts as zero subnet ID bits.
            if (us.trim().isEmpty()) {
                u = 0;
            } else {
                u = Integer.parseInt(us);

            }

            // Formats the network prefix with u bits after the prefix length. The colourized HTML
            // gets the new length, for example /24 plus 3 giving /27.
            String s = IPAddressUtilities.formatIPv4Address(ipv4addr.getNetPrefix().getIPAddressAsString(false), ipv4addr.getPrefixLen(), u);
            String subAddrFormat = IPAddressUtilities.colourizeV4Address(s)+"/"+(ipv4addr.getPrefixLen()+u);



            prefixEditText.setText(Html.fromHtml(subAddrFormat));

            // A random u-bit binary string picks the example subnet ID, and an empty string means
            // ID 0. For example, "101" parses to 5.
            String randBinaryStr = IPAddressUtilities.generateRandomIDs(
                    new int[]{u});
            int i;
            if (randBinaryStr.trim().isEmpty()) {
                i = 0;
            } else {
                i = Integer.parseInt(randBinaryStr, 2);
            }
            exampleAddr = ipv4addr.createSubnet(i, u);
            exampleEditText.setText(exampleAddr.getIPAddressAsString());

            String rangeStr = "";
            // Without subnet bits there is only one subnet, so the range line stays empty.
            if (u > 0) {
                // For example, u = 3 gives 2^3 - 1 = 7, shown as "Subnet ID = 0 to 7".
                int uRange = (int) Math.pow(2, u) - 1;
                rangeStr += String.format(Locale.US,"%s = 0 to %d", lvlOneLabel, uRange);
            }
            rangeEditText.setText(rangeStr);

            // The -2 leaves out the all-zeros and all-ones host values. The cast to long keeps /0
            // at 2^32 - 2 without int overflow.
            long hosts = (long) Math.pow(2,32-exampleAddr.getPrefixLen()) - 2;
            hostEditText.setText(String.format(Locale.US,"%d",hosts));

            maskEditText.setText(exampleAddr.getMaskAsString());
        }

        private void updateSeekers() {


                    // The maximum is set before the progress so the new progress falls inside the
                    // range.
                    leftSeek.setMax(bitsToBeAssigned);
                    if (bitsToBeAssigned > 0) {
                        // The default is the midpoint rounded down, for example 6 free bits give 3
                        // and 5 give 2.
                        int leftBits = bitsToBeAssigned / 2;

                        leftSeek.setProgress(leftBits);
                    }

        }

        /**
         * Uses getView(), so it only works once the view exists. The indefinite snackbar stays
         * until Dismiss is tapped.
         */
        public void displaySnack(String s) {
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

            // Saves the displayed network prefix, which onCreateView parses again on re-creation.
            savedInstanceState.putString("ADDRESS",prefixTextView.getText().toString());

            super.onSaveInstanceState(savedInstanceState);
        }

        /**
         * Updates address field.
         * @param address IPv4 address and prefix in string format
         */
        public void setAddr(String address) {
            // The activity may call this before the view exists. Only ipv4addr changes then, and
            // onCreateView picks it up. Once the view exists, setting the text runs the watcher
            // and so updateMask.
            ipv4addr = new NetAddressV4(address);
            if(prefixTextView != null) {
                prefixTextView.setText(ipv4addr.getNetPrefix().getIPAddressAsString());
            }
        }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Handles the share item; other items go to the superclass.
            case R.id.menu_item_share:
                share();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Share the results of calculations
     */
    private void share() {
        // Wraps an ACTION_SEND plain-text intent in a chooser titled from the send_to string.
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, getSharableText());
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.send_to)));
    }

    private String getSharableText() {
        String textStr;

        if (exampleAddr !=null) {
            // Reads the values back from the views so the shared text matches what is on screen.
            textStr = String.format(Locale.US, "IPv4 routing prefix = %s\n",
                    ipv4addr.getIPAddressAsString())
                    + String.format(Locale.US, "Subnet ID size (bits) = %s\n", lvlOneValue.getBitValue())
                    + String.format(Locale.US, "Subnet prefix format = %s\n", prefixEditText.getText())
                    + String.format(Locale.US, "Subnet mask = %s\n", maskEditText.getText())
                    + String.format(Locale.US, "Subnet prefix example = %s\n", exampleEditText.getText())
                    + String.format(Locale.US, "%s\n", rangeEditText.getText())
                    + String.format(Locale.US, "Number of hosts = %s\n", hostEditText.getText())
                    + String.format(Locale.US, "\n\n%s\n", getString(R.string.copyright_message));
        }
            else {
                textStr = "No valid address\n"+
                        String.format(Locale.US, "\n\n%s\n", getString(R.string.copyright_message))   ;
            }
        return textStr;
    }
}
