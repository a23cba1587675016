package com.gardetor.ipaddrcalc;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * An IPv6 address with its prefix length.
 */
class NetAddressV6 {

    private static final BigInteger ALL_ONES = BigInteger.ONE.shiftLeft(128).subtract(BigInteger.ONE);
    private static final BigInteger LOW_64 = BigInteger.ONE.shiftLeft(IPAddressUtilities.PREFIX_64)
            .subtract(BigInteger.ONE);
    // ff02::1:ff00:0/104
    private static final BigInteger SOLICITED_NODE = new BigInteger("ff0200000000000000000001ff000000", 16);
    private static final SecureRandom random = new SecureRandom();

    private final BigInteger address;
    private final int prefixLen;

    /**
     * @param address "address" or "address/len", or the subnet format of
     *                IPAddressUtilities.formatIPv6Address, where the digits between '[' and ']'
     *                are single bits.
     */
    NetAddressV6(String address) throws NumberFormatException {
        String[] parts = address.split("/", -1);
        if (parts.length > 2) {
            throw new NumberFormatException("Too many '/'");
        }
        prefixLen = (parts.length == 2) ? Integer.parseInt(parts[1])
                : IPAddressUtilities.DEFAULT_IP6_MASK_LENGTH;
        if (prefixLen < 0 || prefixLen > IPAddressUtilities.MAX_IP6_MASK_LENGTH) {
            throw new NumberFormatException("Mask length out of range");
        }
        // At most one "::" stands for the missing zero groups
        String[] halves = parts[0].split("::", -1);
        if (halves.length > 2) {
            throw new NumberFormatException("Too many '::'");
        }
        int[] head = readGroups(halves[0]);
        int[] tail = (halves.length == 2) ? readGroups(halves[1]) : new int[0];
        int zeros = 8 - head.length - tail.length;
        if ((halves.length == 1) ? zeros != 0 : zeros < 1) {
            throw new NumberFormatException("Wrong number of groups");
        }
        BigInteger value = BigInteger.ZERO;
        for (int group : head) {
            value = value.shiftLeft(16).or(BigInteger.valueOf(group));
        }
        value = value.shiftLeft(16 * zeros);
        for (int group : tail) {
            value = value.shiftLeft(16).or(BigInteger.valueOf(group));
        }
        this.address = value;
    }

    private NetAddressV6(BigInteger address, int prefixLen) {
        this.address = address;
        this.prefixLen = prefixLen;
    }

    /**
     * Reads ':' separated groups of up to 16 bits: hex nibbles, or single bits inside '[' ']'.
     */
    private static int[] readGroups(String part) {
        if (part.isEmpty()) {
            return new int[0];
        }
        String[] tokens = part.split(":", -1);
        int[] groups = new int[tokens.length];
        boolean inBits = false;
        for (int g = 0; g < tokens.length; g++) {
            int bits = 0;
            for (char c : tokens[g].toCharArray()) {
                if (c == '[' && !inBits) {
                    inBits = true;
                } else if (c == ']' && inBits) {
                    inBits = false;
                } else {
                    int digit = Character.digit(c, inBits ? 2 : 16);
                    if (digit < 0) {
                        throw new NumberFormatException("Invalid character '" + c + "'");
                    }
                    groups[g] = (groups[g] << (inBits ? 1 : 4)) | digit;
                    bits += inBits ? 1 : 4;
                }
            }
            if (bits == 0 || bits > 16) {
                throw new NumberFormatException("Invalid group '" + tokens[g] + "'");
            }
        }
        if (inBits) {
            throw new NumberFormatException("Missing ']'");
        }
        return groups;
    }

    int getPrefixLen() {
        return prefixLen;
    }

    private int[] getGroups() {
        int[] groups = new int[8];
        for (int g = 0; g < 8; g++) {
            groups[g] = address.shiftRight(16 * (7 - g)).intValue() & 0xffff;
        }
        return groups;
    }

    /**
     * @return 8 groups of 4 hex digits, e.g. 2001:0db8:0000:0000:0000:0000:0000:0001
     */
    String getAddressFull() {
        StringBuilder sb = new StringBuilder();
        for (int group : getGroups()) {
            sb.append(String.format(":%04x", group));
        }
        return sb.substring(1);
    }

    /**
     * @return the canonical form: no leading zeros, the longest run of zero groups as "::"
     */
    String getAddressCompressed() {
        int[] groups = getGroups();
        int bestStart = -1, bestLen = 1;
        for (int g = 0; g < 8; g++) {
            int len = 0;
            while (g + len < 8 && groups[g + len] == 0) {
                len++;
            }
            if (len > bestLen) {
                bestStart = g;
                bestLen = len;
            }
        }
        StringBuilder sb = new StringBuilder();
        for (int g = 0; g < 8; g++) {
            if (g == bestStart) {
                sb.append("::");
                g += bestLen - 1;
            } else {
                if (sb.length() > 0 && sb.charAt(sb.length() - 1) != ':') {
                    sb.append(':');
                }
                sb.append(Integer.toHexString(groups[g]));
            }
        }
        return sb.toString();
    }

    private BigInteger hostMask() {
        return ALL_ONES.shiftRight(prefixLen);
    }

    NetAddressV6 getNetPrefix() {
        return new NetAddressV6(address.andNot(hostMask()), prefixLen);
    }

    /**
     * @return the prefix's first prefixLen/4 hex digits, '-', then its remaining prefixLen%4 bits,
     * e.g. "20010db8765432-" for 2001:db8:7654:3200::/56
     */
    String getNetPrefixAsString() {
        String hex = String.format("%032x", getNetPrefix().address);
        String bits = "";
        if (prefixLen % 4 > 0) {
            int nibble = Character.digit(hex.charAt(prefixLen / 4), 16);
            bits = Integer.toBinaryString(nibble | 0x10).substring(1, 1 + prefixLen % 4);
        }
        return hex.substring(0, prefixLen / 4) + "-" + bits;
    }

    /**
     * @return the number of addresses in a prefix of length maskLen, 0 when it does not fit in a
     * long, negative for a length outside 0 to 128.
     */
    long getNumHosts(int maskLen) {
        if (maskLen < 0 || maskLen > IPAddressUtilities.MAX_IP6_MASK_LENGTH) {
            return -1;
        }
        return (128 - maskLen < 63) ? 1L << (128 - maskLen) : 0;
    }

    NetAddressV6 getStartIP() {
        return getNetPrefix();
    }

    NetAddressV6 getEndIP() {
        return new NetAddressV6(address.or(hostMask()), prefixLen);
    }

    NetAddressV6 getSolicitedNodeMulticastAddress() {
        return new NetAddressV6(SOLICITED_NODE.or(address.and(BigInteger.valueOf(0xffffff))), 104);
    }

    /**
     * @param eui64 a 64-bit interface ID, see MACAddress.toEUI64
     * @return this address with its interface ID replaced
     */
    NetAddressV6 getEUI64InterfaceID(long eui64) {
        BigInteger id = BigInteger.valueOf(eui64).and(LOW_64);
        return new NetAddressV6(address.andNot(LOW_64).or(id), prefixLen);
    }

    // A random address in 2000::/3
    static NetAddressV6 getRandomGlobalUnicastAddress() {
        return globalUnicast(new BigInteger(125, random));
    }

    static NetAddressV6 getRandomGlobalUnicastAddress(byte[] key) throws NoSuchAlgorithmException {
        return globalUnicast(digest(key));
    }

    private static NetAddressV6 globalUnicast(BigInteger bits) {
        BigInteger low125 = ALL_ONES.shiftRight(3);
        return new NetAddressV6(BigInteger.ONE.shiftLeft(125).or(bits.and(low125)),
                IPAddressUtilities.DEFAULT_IP6_MASK_LENGTH);
    }

    /**
     * A random address in fd00::/8 whose 40-bit Global ID is the low 40 bits of the SHA-1 of the
     * key (RFC 4193 section 3.2.2); subnet and interface ID are the digest's top 80 bits.
     */
    static NetAddressV6 getRandomUniqueLocalAddress(byte[] key) throws NoSuchAlgorithmException {
        BigInteger digest = digest(key);
        BigInteger globalId = digest.and(BigInteger.ONE.shiftLeft(40).subtract(BigInteger.ONE));
        BigInteger value = BigInteger.valueOf(0xfd).shiftLeft(120)
                .or(globalId.shiftLeft(80))
                .or(digest.shiftRight(80));
        return new NetAddressV6(value, IPAddressUtilities.DEFAULT_IP6_MASK_LENGTH);
    }

    // A random address in fe80::/64
    static NetAddressV6 getRandomLinkLocalAddress(byte[] key) throws NoSuchAlgorithmException {
        BigInteger value = BigInteger.valueOf(0xfe80).shiftLeft(112).or(digest(key).and(LOW_64));
        return new NetAddressV6(value, IPAddressUtilities.PREFIX_64);
    }

    // The 160-bit SHA-1 digest of the key
    private static BigInteger digest(byte[] key) throws NoSuchAlgorithmException {
        return new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(key));
    }
}
