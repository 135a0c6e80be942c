package com.alreria.app.ip;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * IPv4 range arithmetic for the tunnel routes: splits an address range into the fewest CIDR
 * blocks and gives the bounds of the ranges that lie next to a block, so that the routes can
 * leave the block out.
 */
public class IpRangeToCidr {

    private IpRangeToCidr() {
    }

    /**
     * The CIDR blocks (address, prefix length) that cover startIp..endIp, both included, exactly.
     * Empty when endIp is below startIp.
     */
    public static List<Pair<String, Integer>> range2CidrList(String startIp, String endIp) {
        // Throws IllegalArgumentException (NumberFormatException included) for text that is not a
        // dotted-quad IPv4 address.
        long start = toLong(startIp);
        long end = toLong(endIp);
        List<Pair<String, Integer>> result = new ArrayList<>();
        while (start <= end) {
            // The largest block that starts at start (its alignment) and does not pass end.
            int alignBits = start == 0 ? 32 : Long.numberOfTrailingZeros(start);
            // Floor of log2 of the addresses left. For 10.0.0.1..10.0.0.6 the blocks are .1/32,
            // .2/31, .4/31 and .6/32.
            int sizeBits = 63 - Long.numberOfLeadingZeros(end - start + 1);
            int bits = Math.min(alignBits, sizeBits);
            result.add(new Pair<>(toIp(start), 32 - bits));
            start += 1L << bits;
        }
        return result;
    }

    /**
     * The address just below the block, i.e. the end of a range that stops short of it:
     * "10.0.0.0/8" gives "9.255.255.255".
     */
    public static String getFirstInCidr(String cidr) {
        return toIp(network(cidr) - 1);
    }

    /**
     * The address just above the block, i.e. the start of a range that resumes after it:
     * "10.0.0.0/8" gives "11.0.0.0".
     */
    public static String getLastInCidr(String cidr) {
        String[] parts = cidr.split("/");
        // Block size is 2^(32 - prefix): /32 adds 1, /24 adds 256.
        return toIp(network(cidr) + (1L << (32 - Integer.parseInt(parts[1]))));
    }

    private static long network(String cidr) {
        String[] parts = cidr.split("/");
        int prefix = Integer.parseInt(parts[1]);
        long mask = (0xFFFFFFFFL << (32 - prefix)) & 0xFFFFFFFFL;
        return toLong(parts[0]) & mask;
    }

    private static long toLong(String ip) {
        // split drops trailing empty parts, so "1.2.3." has three octets and is rejected.
        String[] octets = ip.trim().split("\\.");
        if (octets.length != 4)
            throw new IllegalArgumentException("Not an IPv4 address: " + ip);
        long value = 0;
        for (String octet : octets) {
            int part = Integer.parseInt(octet);
            if (part < 0 || part > 255)
                throw new IllegalArgumentException("Not an IPv4 address: " + ip);
            value = (value << 8) | part;
        }
        return value;
    }

    private static String toIp(long value) {
        return ((value >> 24) & 0xFF) + "." + ((value >> 16) & 0xFF) + "." + ((value >> 8) & 0xFF) + "." + (value & 0xFF);
    }
}
