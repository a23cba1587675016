package com.gardetor.ipaddrcalc;

/**
 * Static helpers for IPv4 addresses
 */

class NetAddressV4 {
    static final String OCTET_0 = "OCTET_0";
    static final String OCTET_1 = "OCTET_1";
    static final String OCTET_2 = "OCTET_2";
    static final String OCTET_3 = "OCTET_3";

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
