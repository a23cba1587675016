/*
 * Lets the user enter an IPv6 address and a prefix length, shows the values derived from them,
 * generates random addresses and shares the results as text. Each edit of the address field and
 * each move of the mask seek bar rebuilds ipv6addr from the text plus "/" plus the mask, then
 * calls updateNetFields. updateNetFields classifies the address through isValid and isUnicast,
 * reports the outcome to the hosting activity's IPFragmentListener, and fills or blanks the result
 * views. The strings it caches are read again by getSharableText when the share menu item is
 * chosen. The Random and Clear buttons only set the address text, so the text watcher does the
 * refresh for them.
 */
package com.gardetor.ipaddrcalc;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.Locale;

/**
 * This Fragment is used to enter an IPv6 address, see detailed information about the address,
 * its network prefix and usable range, and to generate random IPv6 addresses, optionally
 * based on a provided MAC address.
 */
public class IPSixFrag0 extends Fragment {

    /**
     * Key under which newInstance stores the given address in the fragment's arguments bundle.
     */
    private static final String ARG_ADDRESS = "IP_SIX_ADDR";

    EditText ipv6EditText;
    EditText macEditText;
    TextView fullTextView;
    TextView compressedTextView;
    TextView netTextView;
    TextView startTextView;
    TextView hostTextView;
    TextView endTextView;
    TextView broadcastTextView;
    TextView notesTextView;
    TextView maskTextView;
    SeekBar maskSeekBar;
    /**
     * Current prefix length in bits. The seek bar listener sets it to the snapped progress. The
     * address watcher sets it to the bar's progress. First creation sets it to the default.
     */
    private int maskLen;
    /**
     * Granularity of the mask seek bar. It starts at seekLargeStep, so the mask snaps to multiples
     * of 4, and the step checkbox switches it between 4 and 1.
     */
    private int seekLargeStep = 4, seekSmallStep = 1, seekStepSize;

    /**
     * Last address and mask that parsed, or null when the text failed to parse. updateNetFields
     * and getSharableText read it.
     */
    NetAddressV6 ipv6addr;

    /**
     * This field and the string fields below are written only by a valid pass of updateNetFields
     * and are read back by getSharableText.
     */
    private String startIP_str;
    private String lastIP_str;
    private String broadcastIP_str;

    private String numHostsStr;
    private String netPrefixStr;
    /**
     * Holds the description text for the current address. isValid replaces it with a new builder
     * on every check, so notes never pile up across edits.
     */
    StringBuilder notes;
    private RadioGroup radioGroup;
    private RadioButton radioButton;

    private IPFragmentListener mListener;

    public static IPSixFrag0 newInstance(String ipAddr) {
        IPSixFrag0 fragment = new IPSixFrag0();
        Bundle args = new Bundle();
        args.putString(ARG_ADDRESS, ipAddr);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public IPSixFrag0() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onOptionsItemSelected receives the share menu item.
        setHasOptionsMenu(true);
    }

    /**
     * The Allowed Range of characters for IPv6 address
     */
    private static final String allowedCharacterSet = ":0123456789ABCDEFabcdef";

    /**
     * To prevent invalid characters in IPV6 address ::
     */
    static InputFilter charFilter = new InputFilter() {

        // Returning "" rejects the whole inserted chunk if any one character is outside the
        // hex-and-colon set, and returning null keeps the input unchanged. For example, pasting
        // "2001:db8::g" inserts nothing at all, not just everything but the g. The MAC field uses
        // this same filter, so a MAC must be typed with colons, since dashes are rejected.
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {

            if (source != null) {
                for (int i = start; i < end; i++) {
                    // Concatenating with "" turns the char into a one-character String so that
                    // contains can test it.
                    if (!allowedCharacterSet.contains("" + source.charAt(i))) {
                        return "";
                    }
                }
            }
            return null;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        String startingAddress;
        // Only the address text is saved. The seek bar is reset to the default mask below in both
        // branches.
        if (savedInstanceState != null) {
            // saved stated exists, restore last saved form state.
            startingAddress = savedInstanceState.getString("ADDRESS");
        } else {
            // saved state does not exist, so this is initial creation
            maskLen = IPAddressUtilities.DEFAULT_IP6_MASK_LENGTH;
            // On first creation the field starts with a random global unicast address in
            // compressed form.
            startingAddress = NetAddressV6.getRandomGlobalUnicastAddress().getAddressCompressed();
        }

        // Inflate the layout for this fragment
        final View fragView = inflater.inflate(R.layout.fragv6_select, container, false);

        ipv6EditText = fragView.findViewById(R.id.ipv6EditText);
        ipv6EditText.setFilters(new InputFilter[]{charFilter});

        macEditText = fragView.findViewById(R.id.macEditText);
        macEditText.setFilters(new InputFilter[]{charFilter});

        fullTextView = fragView.findViewById(R.id.fullTextView);
        compressedTextView = fragView.findViewById(R.id.compressedTextView);
        netTextView = fragView.findViewById(R.id.netTextView);
        maskTextView = fragView.findViewById(R.id.maskTextView);
        hostTextView = fragView.findViewById(R.id.hostTextView);
        startTextView = fragView.findViewById(R.id.startTextView);
        endTextView = fragView.findViewById(R.id.endTextView);
        broadcastTextView = fragView.findViewById(R.id.broadcastTextView);
        notesTextView = fragView.findViewById(R.id.notesTextView);
        radioGroup = fragView.findViewById(R.id.radioGroup);

        Button randomButton = fragView.findViewById(R.id.randomButton);
        Button clearButton = fragView.findViewById(R.id.clearButton);

        maskSeekBar = fragView.findViewById(R.id.maskSeekBar);
        maskSeekBar.setMax(IPAddressUtilities.MAX_IP6_MASK_LENGTH);
        // This is set before the seek bar listener is attached, so it does not trigger a parse on
        // its own.
        maskSeekBar.setProgress(IPAddressUtilities.DEFAULT_IP6_MASK_LENGTH);
        CheckBox stepCheckBox = fragView.findViewById(R.id.stepCheckBox);
        seekStepSize = seekLargeStep;

        ipv6EditText.addTextChangedListener(new TextWatcher() {
            // Position of the last ':' before the edit, or -1 when there is none.
            int lastIndex = 0;
            boolean typed;  // one character typed, not a whole address set by Random or Clear

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
                // store index of last ':'
                lastIndex = s.toString().lastIndexOf(":");
                // True only when exactly one character is inserted without replacing anything.
                // Pastes and most setText calls from Random, Clear or startup insert more than one
                // character, so they skip the auto-colon.
                typed = count == 0 && after == 1;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String str = s.toString();
                // count number of ':' in s
                int count = countMatches(str);

                // Add ':' automatically between 4-char groups
                if (typed && s.length() == (lastIndex + 5) && count < 7 && !s.toString().endsWith(":")) {
                    // Appending re-enters this watcher, so the nested call also parses the text
                    // and refreshes the fields.
                    s.append(":");

                }
                try {
                    // The mask is read from the bar itself, so a text edit always uses the bar's
                    // current position.
                    maskLen = maskSeekBar.getProgress();
                    // If parsing fails, ipv6addr is cleared, so updateNetFields shows the text as
                    // invalid.
                    ipv6addr = new NetAddressV6(s.toString() + "/" + maskLen);
                } catch (NumberFormatException e) {
                    ipv6addr = null;
                    // Shows the parser's message on the field, while updateNetFields shows the
                    // result views as not applicable.
                    ipv6EditText.setError(e.getMessage());
                }
                updateNetFields();
            }
        });

        macEditText.addTextChangedListener(new TextWatcher() {
            int lastIndex = 0;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
                // store position of last ':'
                lastIndex = s.toString().lastIndexOf(":");

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String str = s.toString();
                // count number of ':' in s
                int count = countMatches(str);

                // Add ':' automatically between octet-char groups
                if (s.length() == (lastIndex + 3) && count < 5 && !s.toString().endsWith(":")) {
                    s.append(":");
                }
            }
        });

        maskSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Integer division snaps the value down to the current step. For example, 63 with
                // a step of 4 gives 60, and with a step of 1 it stays 63. Setting the snapped
                // value can re-enter this listener, but the snapped value maps to itself, so the
                // repeat settles.
                progress = (progress / seekStepSize) * seekStepSize; // to control
                // granularity
                seekBar.setProgress(progress);
                try {
                    maskLen = progress;
                    ipv6addr = new NetAddressV6(ipv6EditText.getText().toString() + "/"
                            + maskLen);
                } catch (NumberFormatException e) {
                    // the text does not parse, so there is no address for this mask
                    ipv6addr = null;
                }

                updateNetFields();

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        randomButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // get selected radio button from radioGroup
                int selectedId = radioGroup.getCheckedRadioButtonId();

                // find selected optionButton by returnedId
                radioButton = fragView.findViewById(selectedId);

                String randomIP_str = null;

                try {
                    MACAddress mac = null;
                    // If the MAC text is malformed, getMac flags the field and returns null. That
                    // null is then passed on exactly as for an empty field.
                    if (!macEditText.getText().toString().isEmpty()) {
                        mac = getMac();
                    }

                    randomIP_str = IPAddressUtilities.generateRandomAddress(mac, radioButton.getText().toString());
                } catch (NoSuchAlgorithmException | IllegalArgumentException nsae) {
                    // On failure randomIP_str stays null and the address field is left as it
                    // was.
                    Toast.makeText(getActivity(), nsae.getMessage(), Toast.LENGTH_SHORT).show();
                }

                if (randomIP_str != null) {
                    // setText fires the address watcher, which parses the new address with the
                    // current mask and refreshes every field.
                    ipv6EditText.setText(randomIP_str);
                }

            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // just reset ipv6EditText to force new event to update all fields etc.
                ipv6EditText.setText(NetAddressV6.getRandomGlobalUnicastAddress().getAddressCompressed());
                maskSeekBar.setProgress(IPAddressUtilities.DEFAULT_IP6_MASK_LENGTH);
                macEditText.setText("");
            }
        });

        stepCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A checked box selects 4-bit steps. The current progress is only re-snapped the
                // next time the bar moves.
                seekStepSize = isChecked ? seekLargeStep : seekSmallStep;
            }
        });

        // The text watcher is already attached, so this parses the starting address with the bar's
        // progress. The explicit update that follows refreshes the views from whatever ipv6addr
        // then holds.
        ipv6EditText.setText(startingAddress); // update EditText and refresh all fields

        updateNetFields();

        ipv6EditText.requestFocus();

        return fragView;
    }

    /**
     * Counts ':' characters. Both watchers use the count to cap how many colons they insert.
     */
    private int countMatches(String str) {
        int count = 0;
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) == ':') {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns null after setting an error on the MAC field when the text does not parse as a MAC.
     */
    private MACAddress getMac() {
        MACAddress mac = null;
        try {
            mac = new MACAddress(macEditText.getText().toString());
        } catch (NumberFormatException e) {
            // MAC field gets kept as-is with error if it has invalid format
            macEditText.setError(e.getMessage());
        }
        return mac;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Stored under the same "ADDRESS" key that onCreateView reads back when the state is
        // restored.
        savedInstanceState.putString("ADDRESS", ipv6EditText.getText().toString());
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Updates the values of the results in the UI based on the current
     * NetAddressV6 in the text input field and the currently set mask.
     */
    private void updateNetFields() {

        // The mask label follows the bar's progress even when the address is invalid.
        maskTextView.setText(String.format(Locale.US,"%d", maskSeekBar.getProgress()));

        // isValid also rebuilds notes as a side effect. It rejects ":", and it rejects "::" and
        // "::1" unless the mask is the full length.
        if (ipv6addr != null && isValid(ipv6addr, maskLen)) {
            // An address that isValid accepts can still make the listener show a warning. For
            // example, a fe80 link-local address is described in the notes but reported as
            // ADDRESS_INVALID.
            int subnetError = isUnicast(ipv6addr.getAddressCompressed(), maskLen);
            if (subnetError == IPAddressUtilities.ADDRESS_VALID) {
                mListener.onValidAddressSet(ipv6addr.getAddressCompressed() + "/" + maskLen);
            } else {
                // warn user of possible error
                mListener.onInvalidAddressSet(subnetError);
            }

            fullTextView.setText(ipv6addr.getAddressFull());

            compressedTextView.setText(ipv6addr.getAddressCompressed());

            netPrefixStr = ipv6addr.getNetPrefix().getAddressCompressed() + "/" + maskLen;
            netTextView.setText(netPrefixStr);

            // As read here, a positive result is a real count, 0 means the count does not fit, and
            // a negative value means the count does not apply.
            long numHosts = ipv6addr.getNumHosts(maskLen);

            if (numHosts > 0) {
                // The "#,###" pattern groups digits in threes using the default locale's
                // separator. For example, 65536 is shown as "65,536".
                DecimalFormat formatter = new DecimalFormat("#,###");
                numHostsStr = formatter.format(numHosts);
            } else if (numHosts == 0) {
                // host count too large to be represented
                numHostsStr = getString(R.string.very_large_num);
            } else {
                // negative host count: not applicable
                numHostsStr = getString(R.string.not_applicable);
            }

            hostTextView.setText(numHostsStr);

            startIP_str = ipv6addr.getStartIP().getAddressCompressed();
            startTextView.setText(startIP_str);

            lastIP_str = ipv6addr.getEndIP().getAddressCompressed();
            endTextView.setText(lastIP_str);

            // The field named broadcast shows the solicited-node multicast address, and
            // getSharableText labels it that way.
            broadcastIP_str = ipv6addr.getSolicitedNodeMulticastAddress().getAddressCompressed();
            broadcastTextView.setText(broadcastIP_str);

            /** Update the 'notes' TextView */
            notesTextView.setText(getNotes(false));

        } else {
            // An invalid address sends the listener the same ADDRESS_INVALID code that isUnicast
            // uses for multicast or link-local addresses.
            mListener.onInvalidAddressSet(IPAddressUtilities.ADDRESS_INVALID);
            fullTextView.setText(R.string.not_applicable);
            compressedTextView.setText(R.string.not_applicable);
            netTextView.setText(R.string.not_applicable);
            startTextView.setText(R.string.not_applicable);
            hostTextView.setText(R.string.not_applicable);
            broadcastTextView.setText(R.string.not_applicable);
            endTextView.setText(R.string.not_applicable);
            notesTextView.setText("");
        }

    }

    /**
     * Generates a warning code that can be displayed on the main activity:
     * ADDRESS_INVALID for multicast or link-local, ADDRESS_MASK_TOO_LONG for a mask of 64 or
     * longer, ADDRESS_VALID otherwise.
     */
    private int isUnicast(String ipaddr, int mask) {
        /* Check if the IP is a multicast or link-local */
        if (ipaddr.toLowerCase().startsWith("ff") || ipaddr.toLowerCase().startsWith("fe8")) {
            // The prefix test runs before the mask test. So "fe80::1" at /64 returns
            // ADDRESS_INVALID, not ADDRESS_MASK_TOO_LONG.
            return IPAddressUtilities.ADDRESS_INVALID;
        }

        // Any mask of 64 or more returns ADDRESS_MASK_TOO_LONG, including a single-host /128,
        // unless the multicast or link-local test above already returned ADDRESS_INVALID.
        if (mask >= IPAddressUtilities.PREFIX_64) {
            // For example, "2001:db8::1" at /48 returns ADDRESS_VALID, but at /64 it returns
            // ADDRESS_MASK_TOO_LONG.
            return IPAddressUtilities.ADDRESS_MASK_TOO_LONG;
        }
        return IPAddressUtilities.ADDRESS_VALID;
    }

    private String getSharableText() {
        // Reads the strings cached by the most recent valid pass of updateNetFields, not the
        // current text field. Text that does not parse leaves no address to share.
        if (ipv6addr == null) {
            return "No valid address\n" + String.format(Locale.US, "\n\n%s\n", getString(R.string.copyright_message));
        }
        return String.format(Locale.US, "IPv6 Address (Extended) = %s\n",
                ipv6addr.getAddressFull())
                + String.format(Locale.US, "IPv6 Address (Compressed) = %s\n",
                ipv6addr.getAddressCompressed())
                + String.format(Locale.US, "Mask Length = %1d\n", maskLen)
                + String.format(Locale.US, "Network Prefix = %s\n", netPrefixStr)
                + String.format(Locale.US, "Usable IP Addresses = %s\n", numHostsStr)
                + String.format(Locale.US, "First Usable Address = %s\n", startIP_str)
                + String.format(Locale.US, "Last Usable Address = %s\n", lastIP_str)
                + String.format(Locale.US, "Solicited-Node Multicast Address = %s\n", broadcastIP_str)
                + String.format(Locale.US, "Notes:\n%1s\n", getNotes(false))
                + String.format(Locale.US, "\n\n%s\n", getString(R.string.copyright_message));
    }

    /**
     * Tests run from the most specific to the most general, so their order decides which note is
     * written. For example, "ff02::1" at /128 matches the 'All Nodes' case, but at /64 it falls
     * through to the general "ff" multicast case. Any other address is valid, and it gets the
     * single-host note only at the full mask length.
     */
    private boolean isValid(NetAddressV6 ipAddress, int maskLen) {
        boolean valid = false;
        notes = getNotes(true);

        String addrString = ipAddress.getAddressCompressed();

        // The compressed form ":" is rejected outright.
        if (addrString.equals(":")) {
            valid = false;
        } else if (addrString.equals("::") && maskLen == IPAddressUtilities.MAX_IP6_MASK_LENGTH) {
            // The unspecified address "::" is accepted only as a full-length host mask. With any
            // shorter mask the next branch rejects it.
            valid = true;
            notes.append("An IPv6 address representing 'Any' or 'Unknown' address.");
        } else if (addrString.equals("::")) {
            valid = false;
        } else if (addrString.equals("::1") && maskLen == IPAddressUtilities.MAX_IP6_MASK_LENGTH) {
            // The loopback "::1" likewise needs the full mask length. Otherwise the next branch
            // rejects it.
            valid = true;
            notes.append("An IPv6 loopback address.");
        } else if (addrString.equals("::1")) {
            valid = false;
        } else if (addrString.startsWith("2001:db8")) {
            valid = true;
            notes.append("An IPv6 Global Unicast address reserved for documentation.");
        } else if (addrString.startsWith("fd")) {
            valid = true;
            notes.append("An IPv6 Unique Local address.");
        } else if (addrString.startsWith("fe80")) {
            valid = true;
            notes.append("An IPv6 Link Local address.");
        } else if (addrString.equals("ff02::1") && maskLen == IPAddressUtilities.MAX_IP6_MASK_LENGTH) {
            valid = true;
            notes.append("An IPv6 'All Nodes on the link' multicast address.");
        } else if (addrString.equals("ff02::2") && maskLen == IPAddressUtilities.MAX_IP6_MASK_LENGTH) {
            valid = true;
            notes.append("An IPv6 'All Routers on the link' multicast address.");
        } else if (addrString.equals("ff02::5") && maskLen == IPAddressUtilities.MAX_IP6_MASK_LENGTH) {
            valid = true;
            notes.append("An IPv6 'All OSPF routers on the link' multicast address.");
        } else if (addrString.equals("ff02::6") && maskLen == IPAddressUtilities.MAX_IP6_MASK_LENGTH) {
            valid = true;
            notes.append("An IPv6 'All OSPF designated routers on the link' multicast address.");
        } else if (addrString.startsWith("ff")) {
            valid = true;
            notes.append("An IPv6 multicast address.");
        } else if (maskLen == IPAddressUtilities.MAX_IP6_MASK_LENGTH) {
            valid = true;
            notes.append("An IPv6 single host address.");
        } else {
            valid = true;
        }

        return valid;
    }

    /**
     * Returns a persistent StringBuilder for notesTextView in case appending is
     * needed
     */
    private StringBuilder getNotes(boolean fresh) {
        // Reuses the existing builder unless fresh is true. Passing true discards the old notes.
        if (notes == null || fresh) {
            notes = new StringBuilder();
        }
        return notes;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener, because updateNetFields calls mListener
        // without checking it. Attaching to any other context fails at once.
        if (!(context instanceof IPFragmentListener)) {
            throw new RuntimeException(context.toString() + " must implement IPFragmentListener");
        }
        mListener = (IPFragmentListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that the fragment drops its reference to the activity once detached.
        mListener = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        // Only the share item is handled here, and every other item is passed to the superclass.
        switch (item.getItemId()) {
            case R.id.menu_item_share:
                share();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private void share() {
        // Sends the report as text/plain through a system chooser whose title is the send_to
        // string.
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, getSharableText());
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent,
                getResources().getText(R.string.send_to)));
    }

}
