package com.gardetor.ipaddrcalc;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

/**
 * Description: Utility functions used for IPv6 address generation.
 */

final class IPAddressUtilities {

    // Some constants
    static final String LEVEL_1_LABEL = "x";
    static final String LEVEL_2_LABEL = "y";
    static final String LEVEL_3_LABEL = "z";
    static final int PREFIX_64 = 64;              // The Fixed IPv6 subnet size
    static final String DEFAULT_IP6_ADDR_STR = "2001:db8:7654:3200::/56";
    static final String DEFAULT_IP4_ADDR_STR = "192.168.1.1/24";

    static final int DEFAULT_IP6_MASK_LENGTH = 64;
    static final int MAX_IP6_MASK_LENGTH = 128;

    private static final String ADDRESS_GLOBAL_UNICAST = "Global Unicast";
    private static final String ADDRESS_UNIQUE_LOCAL = "Unique Local";
    private static final String ADDRESS_LINKLOCAL = "Link Local";

    /**
     * These status codes are passed to IPFragmentListener.onInvalidAddressSet.
     */
    static final int ADDRESS_VALID = 0;
    static final int ADDRESS_MASK_TOO_LONG = 1;
    static final int ADDRESS_INVALID = 2;

    /**
     * This is a Utility class and should not be instantiated
     */
    private IPAddressUtilities() {
    }

    /**
     * Generate a random IPv6 address using the specified address type and MAC address.
     *
     * @param mac     primary MAC Address
     * @param addrStr the address type ("Global Unicast", "Unique Local", "Link Local")
     * @return A human-readable IPv6 address string
     */
    static String generateRandomAddress(MACAddress mac, String addrStr) throws NoSuchAlgorithmException {
        // Generate a new key to generate new address with default
        byte[] key = generateKey();
        String retVal;
        NetAddressV6 temp;      // newly generated address

        switch (addrStr) {
            case ADDRESS_GLOBAL_UNICAST:    // Global Unicast
                temp = NetAddressV6.getRandomGlobalUnicastAddress(key);
                if (mac != null)
                    retVal = temp.getEUI64InterfaceID(mac.toEUI64()).getAddressCompressed();
                else
                    retVal = temp.getAddressCompressed();
                break;
            case ADDRESS_UNIQUE_LOCAL:
                temp = NetAddressV6.getRandomUniqueLocalAddress(key);
                if (mac != null)
                    retVal = temp.getEUI64InterfaceID(mac.toEUI64()).getAddressCompressed();
                else
                    retVal = temp.getAddressCompressed();
                break;
            case ADDRESS_LINKLOCAL:
                temp = NetAddressV6.getRandomLinkLocalAddress(key);
                if (mac != null)
                    retVal = temp.getEUI64InterfaceID(mac.toEUI64()).getAddressCompressed();
                else
                    retVal = temp.getAddressCompressed();
                break;
            default:
                // Unrecognised type strings fall back to global unicast and ignore mac. A null
                // addrStr throws NullPointerException in the switch.
                retVal = NetAddressV6.getRandomGlobalUnicastAddress(key).getAddressCompressed();
                break;
        }

        return retVal;
    }

    /**
     * Generate a 128 bit key based on time and a random MAC
     *
     * @return A 128 bit key
     */
    private static byte[] generateKey() {
        Date current = new Date();
        long time64 = current.getTime();    // Get 64-bit time long
        // Get a new Physical Address for use in key
        MACAddress macAddress = MACAddress.getRandomMAC();
        long eui = macAddress.toEUI64();
        // Bytes 0 to 7 hold the current time in milliseconds and bytes 8 to 15 the EUI-64 of a
        // fresh random MAC, both little-endian.
        return ByteBuffer.allocate(16)
                .order(ByteOrder.LITTLE_ENDIAN)
                .putLong(time64)
                .putLong(eui).array();
    }

    /**
     * Format IPv6 Address by inserting ':' separators
     *
     * @param address   IPv6 address in hexadecimal string
     * @param prefixLen the network prefix length
     * @return Formatted IPv6 Network Prefix
     */
    static String formatIPv6Address(String address, int prefixLen) {
        StringBuilder sb = new StringBuilder(address);
        int count = 0;
        for (int i = 0; i < (prefixLen / 16); i++, count++) {
            // Each earlier ':' shifts later positions by one. For prefixLen 48, the inserts go at
            // 4, 9 and 14.
            sb.insert((i + 1) * 4 + i, ":");
        }
        // h counts the hex digits of the prefix beyond whole 16-bit groups. For prefixLen 56,
        // count is 3 and h is 14-12 = 2, so j starts at 14+3+1+8 = 26.
        int h = ((prefixLen / 4) - (count * 4));
        // Each step advances over 16 characters plus the ':' just inserted.
        for (int j = ((prefixLen / 4) + count + 1 + (16 - (h * 4))); j < sb.length(); j += 17) {
            sb.insert(j, ":");
        }
        // Insert Defaults to complete IPv6 Address
        return sb.toString().replace('-', '[') + "]::/" + PREFIX_64;
    }

    /**
     * Formats a subnetted subnet mask in deep-hierarchy format.
     *
     * @param addr A dot notation IPv4 address Prefix
     * @param prefixLen The subnet mask length of the IPv4 address
     * @param diff The number of subnet bits to mark with 'x'.
     * @return An aesthetically formatted IPv4 address
     */
    static String formatIPv4Address(String addr, int prefixLen, int diff) {
        StringBuilder sb = new StringBuilder();
        String[] octets = addr.split("\\.");
        if (octets.length != 4) {
            // Only a four-part dotted address is accepted; anything else throws AssertionError.
            throw new AssertionError();
        }
        if (diff != 0) {
            // For prefixLen 22 and diff 4, idxFirst is 2 and idxLast is (22+4-1)/8 = 3, so octets
            // 2 and 3 are rewritten.
            int idxFirst = (prefixLen / 8);     // Get the index of first diff octet
            int idxLast = (prefixLen + diff - 1) / 8;
            // build raw binary data string
            for (int i = idxFirst; i <= idxLast; i++) {
                int d = Integer.parseInt(octets[i]);
                // Each octet must take exactly 8 characters, because the dissect loop below cuts
                // sb back into 8-character pieces.
                sb.append(String.format("%8s", Integer.toBinaryString(d)).replace(' ', '0'));
            }
            String rpx = getNChar(diff, LEVEL_1_LABEL);
            // sb starts at octet idxFirst, so the offset is taken within that octet. For prefixLen
            // 22 this is 6, and characters 6 to 9 become "xxxx".
            int idxStart = (prefixLen % 8);
            sb.replace(idxStart, idxStart + diff, rpx);

            // dissect binary data back into octets
            int count = 0;
            for (int i = idxFirst; i <= idxLast; i++) {
                octets[i] = sb.substring(count, count + 8);
                if (i == idxFirst) octets[i] = "[" + octets[i];
                if (i == idxLast) octets[i] = octets[i] + "]";
                count += 8;
            }
            addr = String.format("%s.%s.%s.%s", octets[0], octets[1], octets[2], octets[3]);
        }
        return addr;
    }

    /**
     * Get an N character string using the specified character.
     *
     * @param n The length of the string.
     *          Notes:
     *          <itemize>
     *            <li>This must be a positive number.
     *            <li>If zero, an empty string is returned.
     *          </itemize>
     * @param ch The character to be repeated in the return string.
     * @return Return a string of size n composed of the character ch.
     */
    static String getNChar(int n, String ch) {
        // Formats 0 with width n, so n = 3 gives "000", and each '0' becomes ch. The n > 0 guard
        // returns "" for zero or negative n.
        return (n > 0) ? String.format("%0" + n + "d", 0).replace("0", ch) : "";
    }

    /**
     * Colourize formatted IPv4 address.
     *
     * @param str The IPv4 address string to be formatted.
     * @return A colorized IPv4 address string.
     */
    static String colourizeV4Address(String str) {
        StringBuilder sb = new StringBuilder(str);
        int uStart = sb.indexOf(LEVEL_1_LABEL);
        if (uStart > 0) {
            sb.insert(uStart, "<font color=red>");
            // Find the first padding index, or the ']' when no '0' follows the subnet bits.
            int zero = sb.indexOf("0", uStart);
            int wEnd = (zero < 0) ? sb.indexOf("]") : Math.min(zero, sb.indexOf("]"));
            if (wEnd > 0) sb.insert(wEnd, "</font>");
        }
        return sb.toString();
    }

    /**
     * Colourize formatted IPv6 address.
     *
     * @param str A formatted IPv6 address.
     * @return A colorized IPv6 address string.
     */
    static String colourizeV6Address(String str) {
        StringBuilder sb = new StringBuilder(str);
        // Each later label closes the previous font tag before opening its own colour.
        int uStart = sb.indexOf(LEVEL_1_LABEL);
        if (uStart > 0) {
            sb.insert(uStart, "<font color=red>");
        }
        int vStart = sb.indexOf(LEVEL_2_LABEL);
        if (vStart > 0) {
            sb.insert(vStart, "</font><font color=green>");
        }
        int wStart = sb.indexOf(LEVEL_3_LABEL);
        if (wStart > 0) {
            sb.insert(wStart, "</font><font color=blue>");
        }
        int wEnd = sb.indexOf("]");
        sb.insert(wEnd, "</font>");

        return sb.toString();
    }

    /**
     * Generates a random string of subnet ID 1's and 0's of the specified length.
     *
     * @param fieldSizes An array of field lengths
     * @return A string of random 1's and 0's.
     */
    static String generateRandomIDs(int[] fieldSizes) {
        int sum = 0;

        for (int s : fieldSizes) sum += s;

        // The product is truncated to a long, giving a value in [0, 2^sum). For sizes {2, 3}, sum
        // is 5, so a draw of 13 yields "01101".
        long randu = (long) (Math.random() * Math.pow(2, sum));
        String stru = "" +
                String.format("%64s", Long.toBinaryString(randu)).replace(' ', '0');
        // Keeps only the last sum characters of the 64-character zero-padded binary string, so the
        // result is always exactly sum digits long.
        return stru.substring(stru.length() - sum);
    }
}
