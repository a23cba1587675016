package com.gardetor.ipaddrcalc;

import java.util.Locale;

/**
 * An IPv4 address with its prefix length, and static helpers for IPv4 addresses
 */

class NetAddressV4 {
    static final String OCTET_0 = "OCTET_0";
    static final String OCTET_1 = "OCTET_1";
    static final String OCTET_2 = "OCTET_2";
    static final String OCTET_3 = "OCTET_3";

    private final char[] bytes;
    private final int prefixLen;

    /**
     * @param address an address such as "192.168.1.1/24"; an empty string gives the default
     */
    NetAddressV4(String address) throws NumberFormatException {
        if (address.isEmpty()) {
            address = IPAddressUtilities.DEFAULT_IP4_ADDR_STR;
        }
        String[] parts = address.split("/");
        String[] octets = parts[0].split("\\.");
        if (parts.length != 2 || octets.length != 4) {
            throw new NumberFormatException("Wrong format");
        }
        int value = 0;
        for (String octet : octets) {
            int b = Integer.parseInt(octet);
            if (b < 0 || b > 255) {
                throw new NumberFormatException("Wrong octet");
            }
            value = (value << 8) | b;
        }
        bytes = unpack(value);
        prefixLen = Integer.parseInt(parts[1]);
        if (prefixLen < 0 || prefixLen > 32) {
            throw new NumberFormatException("Wrong mask length");
        }
    }

    private NetAddressV4(char[] bytes, int prefixLen) {
        this.bytes = bytes;
        this.prefixLen = prefixLen;
    }

    int getPrefixLen() {
        return prefixLen;
    }

    private char[] getMask() {
        // /0 shifts all ones out, /32 keeps them all
        return unpack((int) (0xFFFFFFFFL << (32 - prefixLen)));
    }

    // The address with its host bits cleared
    NetAddressV4 getNetPrefix() {
        return new NetAddressV4(maskIP(bytes, getMask()), prefixLen);
    }

    /**
     * @param id   the subnet number
     * @param bits the size of the subnet ID in bits
     * @return subnet number id of this prefix, with length prefixLen + bits
     */
    NetAddressV4 createSubnet(int id, int bits) {
        int value = 0;
        for (char b : getNetPrefix().bytes) {
            value = (value << 8) | b;
        }
        value |= id << (32 - prefixLen - bits);
        return new NetAddressV4(unpack(value), prefixLen + bits);
    }

    String getIPAddressAsString() {
        return getIPAddressAsString(true);
    }

    String getIPAddressAsString(boolean withPrefixLen) {
        return toDotted(bytes) + (withPrefixLen ? "/" + prefixLen : "");
    }

    String getMaskAsString() {
        return toDotted(getMask());
    }

    private static String toDotted(char[] b) {
        return String.format(Locale.US, "%1d.%1d.%1d.%1d", (int) b[0], (int) b[1], (int) b[2], (int) b[3]);
    }

    // Convert 32 bit integer into 4 bytes
    static char[] unpack(int bytes) {
        // Big-endian order: 0xC0A80101 gives {192, 168, 1, 1}.
        return new char[] {
                (char)((bytes >>> 24) & 0xff),
                (char)((bytes >>> 16) & 0xff),
                (char)((bytes >>>  8) & 0xff),
                (char)((bytes       ) & 0xff)
        };
    }

    // Applies the mask to the ip address
    static char[] maskIP(char[] bytes, char[] mask) {
        char[] masked = new char[4];
        for (int i = 0; i < 4; i++) {
            masked[i] = (char) (bytes[i] & mask[i]);
        }

        return masked;
    }

}
