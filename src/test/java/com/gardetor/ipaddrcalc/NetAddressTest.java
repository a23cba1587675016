/*
 * JUnit tests that pin down how NetAddressV6, NetAddressV4, MACAddress and IPAddressUtilities read
 * text, reject bad text and write addresses back. Each test builds addresses from literal strings
 * and compares what the getters return. Every rejection case goes through the rejects helper,
 * which expects a NumberFormatException. The tests share no state and need no call order.
 */
package com.gardetor.ipaddrcalc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.function.Consumer;

/**
 * The address rules that the pages rest on.
 */
public class NetAddressTest {

    /**
     * Each input must make the parser throw NumberFormatException. Any other exception type is not
     * caught, so it also fails the test.
     */
    private static void rejects(Consumer<String> parser, String... inputs) {
        for (String input : inputs) {
            try {
                parser.accept(input);
                // Reached only when parsing succeeded. The AssertionError thrown here lies outside
                // the catch, so it ends the test with the bad input as its message.
                fail(input);
            } catch (NumberFormatException expected) {
                // the page shows the message on the field
            }
        }
    }

    @Test
    public void v6ReadsAddressesAndRejectsTheRest() {
        NetAddressV6 a = new NetAddressV6("2001:DB8:0:0:0:0:0:0001");
        assertEquals("2001:0db8:0000:0000:0000:0000:0000:0001", a.getAddressFull());
        assertEquals(IPAddressUtilities.DEFAULT_IP6_MASK_LENGTH, a.getPrefixLen());
        // An explicit /0 is kept and does not fall back to the default length.
        assertEquals(0, new NetAddressV6("::/0").getPrefixLen());
        // The single zero group is written as 0, not as "::".
        assertEquals("1:2:3:4:5:6:7:0", new NetAddressV6("1:2:3:4:5:6:7::/128").getAddressCompressed());
        // Rejected: empty text, a stray single colon, two "::", a group over four digits, non-hex,
        // seven or nine groups, "::" beside eight groups, a prefix outside 0..128 or not a number,
        // two slashes, and unbalanced brackets.
        rejects(NetAddressV6::new, "", "2001:db8:", ":1::", "1::2::3", "12345::", "g::", "1:2:3:4:5:6:7",
                "1:2:3:4:5:6:7:8:9", "1:2:3:4::5:6:7:8", "::/129", "::/-1", "::/x", "::/1/2", "1[01::", "1]::");
    }

    @Test
    public void v6CompressesTheLongestZeroRun() {
        // Where runs tie, as in 1:0:0:2:0:0:3:4, the first run is compressed. Otherwise the longer
        // run wins, so fe80::0abc:0:0 keeps its trailing 0:0 and drops the leading zero of 0abc.
        String[][] cases = {
                {"0:0:0:0:0:0:0:0", "::"}, {"0:0:0:0:0:0:0:1", "::1"}, {"1:0:0:0:0:0:0:0", "1::"},
                {"2001:0:0:1:0:0:0:1", "2001:0:0:1::1"}, {"1:0:0:2:0:0:3:4", "1::2:0:0:3:4"},
                {"2001:db8:0:1:1:1:1:1", "2001:db8:0:1:1:1:1:1"}, {"fe80::0abc:0:0", "fe80::abc:0:0"},
        };
        for (String[] c : cases) {
            assertEquals(c[1], new NetAddressV6(c[0]).getAddressCompressed());
        }
    }

    @Test
    public void v6ReadsBackTheSubnetFormat() {
        // Bracketed binary digits continue the hex text: 01101001 is 0x69, giving group 3269.
        assertEquals("2001:db8:7654:3269::", new NetAddressV6("2001:0db8:7654:32[01101001]::/64").getAddressCompressed());
        // A colon inside the brackets starts the next group: 1111000011110000 is f0f0.
        assertEquals("2001:db8:7655:f0f0::",
                new NetAddressV6("2001:0db8:76[01010101:1111000011110000]::/64").getAddressCompressed());
        // The prefix string holds whole hex digits, then "-", then any leftover prefix bits. For
        // /57 that is 14 digits and one bit from ff. Adding 7 random bits fills 64, so 1 and
        // 0000001 make 0x81.
        String[][] cases = {   // prefix, random bits, the /64 they make
                {"2001:db8:7654:3200::/56", "20010db8765432-", "10100101", "2001:db8:7654:32a5::"},
                {"2001:db8:7654:32ff::/57", "20010db8765432-1", "0000001", "2001:db8:7654:3281::"},
                {"2001:db8:7654:32e0::/59", "20010db8765432-111", "11111", "2001:db8:7654:32ff::"},
                {"2001:db8:7654::/48", "20010db87654-", "1000000000000001", "2001:db8:7654:8001::"},
                {"::/0", "-", "1" + "0".repeat(62) + "1", "8000:0:0:1::"},
        };
        for (String[] c : cases) {
            NetAddressV6 prefix = new NetAddressV6(c[0]);
            assertEquals(c[1], prefix.getNetPrefixAsString());
            String formatted = IPAddressUtilities.formatIPv6Address(c[1] + c[2], prefix.getPrefixLen());
            assertEquals(formatted, c[3], new NetAddressV6(formatted).getNetPrefix().getAddressCompressed());
        }
    }

    @Test
    public void v6PrefixRangeAndDerivedAddresses() {
        // At /120 the last 8 bits are cleared for the prefix and start (6700) and set for the end
        // (67ff).
        NetAddressV6 a = new NetAddressV6("2001:db8::1:2345:6789/120");
        assertEquals("2001:db8::1:2345:6700", a.getNetPrefix().getAddressCompressed());
        assertEquals("2001:db8::1:2345:6700", a.getStartIP().getAddressCompressed());
        assertEquals("2001:db8::1:2345:67ff", a.getEndIP().getAddressCompressed());
        // ff02::1:ff followed by the low 24 bits, 45:6789.
        assertEquals("ff02::1:ff45:6789", a.getSolicitedNodeMulticastAddress().getAddressCompressed());
        NetAddressV6 b = new NetAddressV6("2001:db8:7654:32ff::/57");
        // At /57 only the top bit of 0xff survives, giving 0x80.
        assertEquals("2001:db8:7654:3280::", b.getNetPrefix().getAddressCompressed());
        assertEquals("2001:db8:7654:32ff:ffff:ffff:ffff:ffff", b.getEndIP().getAddressCompressed());
        // The count is 2^(128-n): 256 at /120 and 2^62 at /66. At /65 and /0 it is 0, and at /129
        // it is negative.
        assertEquals(256, a.getNumHosts(120));
        assertEquals(1, a.getNumHosts(128));
        assertEquals(1L << 62, a.getNumHosts(66));
        assertEquals(0, a.getNumHosts(65));
        assertEquals(0, a.getNumHosts(0));
        assertTrue(a.getNumHosts(129) < 0);
    }

    @Test
    public void v6InterfaceIdFromMac() {
        NetAddressV6 a = new NetAddressV6("2001:db8::ffff:ffff/64");
        // The MAC is split around ff:fe and the 0x02 bit of its first byte is flipped (00 to 02,
        // ff to fd). The result fills the part after the /64 prefix.
        assertEquals("2001:db8::211:22ff:fe33:4455",
                a.getEUI64InterfaceID(new MACAddress("00:11:22:33:44:55").toEUI64()).getAddressCompressed());
        assertEquals("2001:db8::fdee:ddff:fecc:bbaa",
                a.getEUI64InterfaceID(new MACAddress("ff:ee:dd:cc:bb:aa").toEUI64()).getAddressCompressed());
        // A one-digit byte is padded, and output is lower case.
        assertEquals("ff:ee:dd:cc:bb:0a", new MACAddress("FF:EE:DD:CC:BB:A").toString());
        rejects(MACAddress::new, "00:11:22:33:44", "00:11:22:33:44:55:66", "00:11:22:33:44:100", "00:11:22:33:44:zz");
    }

    @Test
    public void v6RandomAddressesHaveTheirType() throws Exception {
        byte[] key = "0123456789abcdef".getBytes("US-ASCII");
        for (int i = 0; i < 20; i++) {
            // Masking with 0xfe accepts '2' or '3', a first hex digit of 2 or 3. The loop repeats
            // because the address is random.
            assertEquals('2', NetAddressV6.getRandomGlobalUnicastAddress().getAddressFull().charAt(0) & 0xfe);
        }
        assertEquals('2', NetAddressV6.getRandomGlobalUnicastAddress(key).getAddressFull().charAt(0) & 0xfe);
        String globalId = new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(key)).toString(16);
        // The expected global ID is the last 10 hex digits of the key's SHA-1 digest, placed after
        // fd.
        globalId = globalId.substring(globalId.length() - 10);
        String unique = NetAddressV6.getRandomUniqueLocalAddress(key).getAddressFull().replace(":", "");
        assertEquals("fd" + globalId, unique.substring(0, 12));
        assertTrue(NetAddressV6.getRandomLinkLocalAddress(key).getAddressFull().startsWith("fe80:0000:0000:0000:"));
    }

    @Test
    public void v4ReadsPrefixesAndMakesSubnets() {
        NetAddressV4 a = new NetAddressV4("192.168.1.77/24");
        assertEquals("192.168.1.77/24", a.getIPAddressAsString());
        assertEquals("192.168.1.0", a.getNetPrefix().getIPAddressAsString(false));
        assertEquals("255.255.255.0", a.getMaskAsString());
        // Three bits after /24 hold 5 (binary 101), so the fourth octet is 10100000, which is 160.
        // In the 172.16 case, 501 is 111110101 over bits 12 to 20, giving 31 and 168.
        assertEquals("192.168.1.160/27", a.createSubnet(5, 3).getIPAddressAsString());
        assertEquals("255.255.255.224", a.createSubnet(5, 3).getMaskAsString());
        // an ID that crosses the octet border
        assertEquals("172.31.168.0/21", new NetAddressV4("172.16.9.9/12").createSubnet(501, 9).getIPAddressAsString());
        assertEquals("0.0.0.0/0", new NetAddressV4("10.1.2.3/0").getNetPrefix().getIPAddressAsString());
        assertEquals("0.0.0.0", new NetAddressV4("10.1.2.3/0").getMaskAsString());
        assertEquals("255.255.255.255", new NetAddressV4("10.1.2.3/32").getMaskAsString());
        // Empty text is not rejected and yields the default address.
        assertEquals(IPAddressUtilities.DEFAULT_IP4_ADDR_STR, new NetAddressV4("").getIPAddressAsString());
        rejects(NetAddressV4::new, "1.2.3/24", "1.2.3.4", "1.2.3.256/24", "1.2.3.4/33", "1.2.3.x/8");
    }

    @Test
    public void randomIdsAndPatternsHaveTheirLength() {
        assertEquals("", IPAddressUtilities.getNChar(0, "x"));
        assertEquals("yyy", IPAddressUtilities.getNChar(3, "y"));
        // Random binary digits are concatenated, with the lengths summed: 3+0+5 gives 8.
        assertTrue(IPAddressUtilities.generateRandomIDs(new int[]{3, 0, 5}).matches("[01]{8}"));
        assertEquals("", IPAddressUtilities.generateRandomIDs(new int[]{0}));
    }
}
