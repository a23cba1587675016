package com.gardetor.ipaddrcalc;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.Locale;

/**
 * IPv4 Address Calculator Fragment
 */
public class IPFourFrag0 extends Fragment {

    private IPFragmentListener mListener;    // Pass Valid Address Information
    // Run-time variables
    private final char[] ipAddress = {'\u00C0', '\u00A8', '\001', '\001'};  //[192.168.1.1]
    private int maskLen;
    private char[] mask;
    NumberPicker[] np;
    StringBuilder notes;

    // Widgets
    SeekBar maskSeekBar;
    TextView netTextView;
    TextView maskTextView;
    TextView hostTextView;
    TextView startTextView;
    TextView endTextView;
    TextView broadcastTextView;
    TextView notesTextView;


    private final double maxValue = Math.pow(2, 32);
    private String netID_str;
    private String startIP_str;
    private String numHostsStr;
    private String lastIP_str;
    private String broadcastIP_str;

    /**
     * Default Constructor.
     */
    @SuppressWarnings("EmptyMethod")
    public IPFourFrag0() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragView = inflater.inflate(R.layout.fragv4_select, container, false);

        final int DEFAULT_MASK_LENGTH = 24;
        if (savedInstanceState != null) {
            ipAddress[0] = (char) savedInstanceState.getInt(NetAddressV4.OCTET_0);
            ipAddress[1] = (char) savedInstanceState.getInt(NetAddressV4.OCTET_1);
            ipAddress[2] = (char) savedInstanceState.getInt(NetAddressV4.OCTET_2);
            ipAddress[3] = (char) savedInstanceState.getInt(NetAddressV4.OCTET_3);
        }
        maskLen = DEFAULT_MASK_LENGTH;
        mask = new char[]{'\u00FF', '\u00FF', '\u00FF', '\u0000'};

        // Setup subnet TextViews
        netTextView = fragView.findViewById(R.id.netTextView);
        maskTextView = fragView.findViewById(R.id.maskTextView);
        hostTextView = fragView.findViewById(R.id.hostTextView);
        startTextView = fragView.findViewById(R.id.startTextView);
        endTextView = fragView.findViewById(R.id.endTextView);
        broadcastTextView = fragView.findViewById(R.id.broadcastTextView);
        notesTextView = fragView.findViewById(R.id.notesTextView);

        // Setup and configure mask SeekBar
        maskSeekBar = fragView.findViewById(R.id.maskSeekBar);
        maskSeekBar.setMax(32);
        maskSeekBar.setProgress(DEFAULT_MASK_LENGTH);
        maskSeekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                        maskLen = i;
                        updateNetFields();
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { /* Do nothing */ }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { /* Do nothing */ }
                }
        );
        np = new NumberPicker[4];
        np[0] = fragView.findViewById(R.id.numberPicker0);
        np[1] = fragView.findViewById(R.id.numberPicker1);
        np[2] = fragView.findViewById(R.id.numberPicker2);
        np[3] = fragView.findViewById(R.id.numberPicker3);

        init_pickers();
        updateNetFields();

        maskSeekBar.requestFocus(); // Set the initial focus to mask not IP Fragment

        return fragView;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putInt(NetAddressV4.OCTET_0, ipAddress[0]);
        savedInstanceState.putInt(NetAddressV4.OCTET_1, ipAddress[1]);
        savedInstanceState.putInt(NetAddressV4.OCTET_2, ipAddress[2]);
        savedInstanceState.putInt(NetAddressV4.OCTET_3, ipAddress[3]);
        super.onSaveInstanceState(savedInstanceState);
    }

    private void init_pickers() {
        for (int i = 0; i < 4; i++) {
            // Set up Spinner parameters
            if (i == 0) {
                np[i].setMinValue(1);
                np[i].setMaxValue(223);
            } else {
                np[i].setMinValue(0);
                np[i].setMaxValue(255);
            }
            np[i].setValue(ipAddress[i]);
            np[i].setWrapSelectorWheel(true);
            // Update addresses on change
            np[i].setOnValueChangedListener(
                    new MyPickerListener(i) {
                        @Override
                        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                            ipAddress[id] = (char) newVal;
                            updateNetFields();
                        }
                    }
            );
        }
    }

    private void updateNetFields() {
        /*
         *  Calculate subnet mask and values
         */
        long maskValue = (long) (maxValue - (Math.pow(2, (32 - maskLen))));
        mask = NetAddressV4.unpack((int) maskValue);
        String maskStr = String.format(Locale.US, "%1d.%1d.%1d.%1d",
                (int) mask[0], (int) mask[1], (int) mask[2], (int) mask[3]
        );
        maskTextView.setText(maskStr);

        // subnet id
        char[] netID = NetAddressV4.maskIP(ipAddress, mask);
        netID_str = String.format(Locale.US, "%1d.%1d.%1d.%1d/%1d",
                (int) netID[0], (int) netID[1], (int) netID[2], (int) netID[3],
                maskLen
        );
        netTextView.setText(netID_str);

        if (isValid(netID, maskLen)) {
            // subnet id fall into 'public unicast space'?
            int subnetError = isUnicast(netID, maskLen);
            if (subnetError == IPAddressUtilities.ADDRESS_VALID) {
                // No error
                mListener.onValidAddressSet(netID_str);
            } else {
                // Pass error conditions
                mListener.onInvalidAddressSet(subnetError);
            }
            // first usable address
            netID[3] += 1;
            startIP_str = String.format(Locale.US, "%1d.%1d.%1d.%1d",
                    (int) netID[0], (int) netID[1], (int) netID[2], (int) netID[3]
            );
            startTextView.setText(startIP_str);

            // number of usable hosts
            long numHosts = Math.max(((long) Math.pow(2, (32 - maskLen))) - 2, 0);
            DecimalFormat formatter = new DecimalFormat("#,###");
            numHostsStr = formatter.format(numHosts);
            hostTextView.setText(numHostsStr);

            // broadcast ip
            char[] last = NetAddressV4.unpack((int) ((long) Math.pow(2, (32 - maskLen)) - 1));
            for (int i = 0; i < 4; i++) {
                last[i] |= ipAddress[i];
            }
            broadcastIP_str = String.format(Locale.US, "%1d.%1d.%1d.%1d",
                    (int) last[0], (int) last[1], (int) last[2], (int) last[3]
            );
            broadcastTextView.setText(broadcastIP_str);

            // last usable address
            last[3] -= 1;
            lastIP_str = String.format(Locale.US, "%1d.%1d.%1d.%1d",
                    (int) last[0], (int) last[1], (int) last[2], (int) last[3]
            );
            endTextView.setText(lastIP_str);
            // notes
            notesTextView.setText(getNotes(false));
        } else {
            // NOT Unicast Space.
            mListener.onInvalidAddressSet(IPAddressUtilities.ADDRESS_INVALID);

            final String NOT_APPLICABLE = "N/A";

            startIP_str = NOT_APPLICABLE;
            startTextView.setText(startIP_str);
            numHostsStr = NOT_APPLICABLE;
            hostTextView.setText(numHostsStr);
            broadcastIP_str = NOT_APPLICABLE;
            broadcastTextView.setText(broadcastIP_str);
            lastIP_str = NOT_APPLICABLE;
            endTextView.setText(lastIP_str);
            // notes
            notesTextView.setText(getNotes(false));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue;
        switch (item.getItemId()) {
            case R.id.menu_item_share:
                share();
                retValue = true;
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
                break;
        }
        return retValue;
    }

    private void share() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, getSharableText());
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.send_to)));
    }

    private String getSharableText() {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format(Locale.US, "IPv4 Address = %1d.%1d.%1d.%1d\n",
                (int) ipAddress[0], (int) ipAddress[1], (int) ipAddress[2], (int) ipAddress[3])
        );
        sb.append(String.format(Locale.US, "Mask Length = %1d\n", maskLen));
        sb.append(String.format(Locale.US, "Subnet Mask = %1d.%1d.%1d.%1d\n",
                (int) mask[0], (int) mask[1], (int) mask[2], (int) mask[3])
        );
        sb.append(String.format(Locale.US, "Subnet ID = %s\n", netID_str));
        sb.append(String.format(Locale.US, "Usable IP Addresses = %s\n", numHostsStr));
        sb.append(String.format(Locale.US, "First Usable Address = %s\n", startIP_str));
        sb.append(String.format(Locale.US, "Last Usable Address = %s\n", lastIP_str));
        sb.append(String.format(Locale.US, "Broadcast Address = %s\n", broadcastIP_str));
        sb.append(String.format(Locale.US, "Notes:\n%1s\n", getNotes(false)));
        sb.append(String.format(Locale.US, "\n\n%s\n", getString(R.string.copyright_message)));

        return sb.toString();
    }

    /**
     * Is the Address within IP-valid range?
     *
     * @param ipAddress current selected IPv4 address.
     * @return True if the IP address is valid, false otherwise
     */
    private boolean isValid(char[] ipAddress, int maskLen) {
        boolean valid = false;    // true if the address is usable

        notes = getNotes(true);
        if (maskLen == 32) {
            notes.append("This is a single host IPv4 address.");
        } else if (maskLen == 31) {
            notes.append("This IPv4 address may be used for point-to-point links under certain conditions.");
        } else {
            switch (ipAddress[0]) {
                case 0: // [0.0.0.0/32]
                    notes.append("This IPv4 address representing 'Any Address'.");
                    break;
                case 10: // [10.x.x.x/n]
                    notes.append("This is a private use IPv4 address.");
                    valid = true;
                    break;
                case 172: // [172.(16-31).x.x/n]
                    if (ipAddress[1] >= 16 && ipAddress[1] < 32 && maskLen >= 12) {
                        notes.append("This is a private use IPv4 address.");
                    }
                    valid = true;
                    break;
                case 192: // [192.(168).x.x/n]
                    if (ipAddress[1] == 88 && ipAddress[2] == 99 && maskLen >= 24) {
                        notes.append("This is a 6to4 Relay Anycast.");
                    } else if (ipAddress[1] == 168 && maskLen >= 16) {
                        notes.append("This is a private use IPv4 address.");
                    }
                    valid = true;
                    break;
                case 169: // [169.(254).x.x/n]
                    if (ipAddress[1] == 254 && maskLen >= 16) {
                        notes.append("This is a Link Local IPv4 address.");
                    }
                    valid = true;
                    break;
                case 127:   // [127.x.x.x/n]
                    notes.append("This is a loopback IPv4 address.");
                    break;
                default:
                    valid = true;
                    break;

            }
        }
        return valid;
    }

    private int isUnicast(char[] ipAddress, int maskLen) {
        int retValue;

        char octet0 = ipAddress[0];
        if (octet0 == 0 || octet0 == 127 || octet0 >= 224) {
            retValue = IPAddressUtilities.ADDRESS_INVALID;  // NOT Unicast Space.
        } else {
            retValue = (maskLen >= 30) ? IPAddressUtilities.ADDRESS_MASK_TOO_LONG : IPAddressUtilities.ADDRESS_VALID;
        }

        return retValue;
    }

    private StringBuilder getNotes(boolean create) {
        if (notes == null || create) {
            notes = new StringBuilder();
        }
        return notes;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Set the listener for passing results back to the parent activity
        if (context instanceof IPFragmentListener) {
            mListener = (IPFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement IPFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /*
     * Abstract class for NumberPicker.OnValueChangeListener
     */
    abstract class MyPickerListener implements NumberPicker.OnValueChangeListener {
        int id;

        MyPickerListener(int id) {
            this.id = id;
        }
    }
}
