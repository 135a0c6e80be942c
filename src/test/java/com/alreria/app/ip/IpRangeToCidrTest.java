package com.alreria.app.ip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IpRangeToCidrTest {

    /**
     * Arguments alternate address and prefix length. The integer division drops an odd trailing
     * argument.
     */
    private static List<Pair<String, Integer>> blocks(Object... pairs) {
        Pair<String, Integer>[] result = new Pair[pairs.length / 2];
        for (int i = 0; i < result.length; i++)
            result[i] = new Pair<>((String) pairs[2 * i], (Integer) pairs[2 * i + 1]);
        return Arrays.asList(result);
    }

    @Test
    public void rangesOnBlockBoundariesGiveOneBlock() {
        assertEquals(blocks("0.0.0.0", 0), IpRangeToCidr.range2CidrList("0.0.0.0", "255.255.255.255"));
        assertEquals(blocks("10.0.0.0", 8), IpRangeToCidr.range2CidrList("10.0.0.0", "10.255.255.255"));
        assertEquals(blocks("192.0.2.7", 32), IpRangeToCidr.range2CidrList("192.0.2.7", "192.0.2.7"));
    }

    @Test
    public void rangesOffBlockBoundariesAreCoveredExactly() {
        assertEquals(blocks("192.168.0.3", 32, "192.168.0.4", 30, "192.168.0.8", 31, "192.168.0.10", 32),
                IpRangeToCidr.range2CidrList("192.168.0.3", "192.168.0.10"));
        assertEquals(blocks("9.255.255.255", 32, "10.0.0.0", 31),
                IpRangeToCidr.range2CidrList("9.255.255.255", "10.0.0.1"));
        // A start after the end gives an empty list rather than an error.
        assertTrue(IpRangeToCidr.range2CidrList("10.0.0.2", "10.0.0.1").isEmpty());
    }

    @Test
    public void cidrBoundsAreTheAddressesJustOutsideTheBlock() {
        assertEquals("9.255.255.255", IpRangeToCidr.getFirstInCidr("10.0.0.0/8"));
        assertEquals("11.0.0.0", IpRangeToCidr.getLastInCidr("10.0.0.0/8"));
        // A host address inside the block gives the same bounds as its network.
        assertEquals("172.15.255.255", IpRangeToCidr.getFirstInCidr("172.16.5.1/12"));
        assertEquals("172.32.0.0", IpRangeToCidr.getLastInCidr("172.16.5.1/12"));
    }
}
