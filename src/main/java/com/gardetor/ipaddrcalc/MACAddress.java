package com.gardetor.ipaddrcalc;

import java.math.BigInteger;

public class MACAddress {
	private char[] macBytes;
    /**
     * Universal/local bit of the first MAC byte, placed in the top byte of the 64-bit identifier.
     */
    private final long LOCAL_BIT  = 0x02L << 56;

	public MACAddress(String macAddress) throws NumberFormatException {
		// Split the address in mac address
		String[] strings = macAddress.split(":");
		// Once split, we should have exactly 6 bytes
		if (strings.length != 6) {
			throw new NumberFormatException("Incorrect length");
		} else {
			// Now we need to cast the mac bytes as a char array
			char[] mac = new char[strings.length];
			for (int x = 0; x < strings.length; x++) {
				BigInteger temp = new BigInteger(strings[x], 16);
				// if the integer is greater than 255 then it wasn't a single byte
				if (temp.intValue() > 255) {
					// Throw new number format exception
					throw new NumberFormatException("Wrong format");
				} else {
					// Equal to or less than 255 so keep the lowest byte
					byte[] raw = temp.toByteArray();
					// toByteArray can carry a leading sign byte; for example, "ff" gives {0x00,
					// 0xff}, so only the last byte is kept. Cast from a negative byte, the char
					// holds a sign-extended value (0xFFFF for "ff"), so readers cast back to byte
					// or mask with 0xFF.
					mac[x] = (char) raw[raw.length - 1];
				}
			}
			macBytes = mac;
		}

	}

    private MACAddress(char[] charArr) {
        macBytes = charArr;
    }

	public char[] getMacBytes() {
		return macBytes;
	}

	@Override
	public String toString() {
		StringBuilder str = new StringBuilder();
		for(char s : macBytes) {
			str.append(String.format(":%02x",(byte)s));
		}
		return str.toString().substring(1); // remove the very first colon
	}

	public long toEUI64() {
		long value = 0;
		// Insert FF:FE between the two 3-byte halves
		char[] macNew = new char[] {macBytes[0], macBytes[1], macBytes[2], (char)0xff,
                (char)0xfe, macBytes[3], macBytes[4], macBytes[5]};
		for (int i = 0; i < 8; i++) {
			value = value << 8;
			value |= (macNew[i] & 0xFF);
		}
		// Example: 00:11:22:33:44:55 becomes 0x021122FFFE334455.
		return value ^ LOCAL_BIT; // now flip the bit.
	}

	@SuppressWarnings("unused")
    public static MACAddress getRandomMAC() {
		// create array of bytes
		char[] s = new char[6];
		// generate random characters
		for (int i = 0; i < 6; i++) {
			s[i] = (char) (Math.random() * 255);
		}
		// We need to clear bit 0 to ensure unicast and set bit 1 to indicate local/private
		s[0] = (char)((s[0] & 0xFE) | 0x02);
		return new MACAddress(s);
	}

}
