/*
 * Checks the byte helpers and the device date parser on hand-built values.
 */
package com.spark.halo.sleepsure.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Values the base station and the sensor send as bytes.
 */
public class DeviceBytesTest {

    @Test
    public void byteHelpers() {
        // The low byte comes first: 0x05, 0x12 gives 0x1205.
        assertEquals(0x1205, ByteUtils.hexPairToInt(0x05, 0x12));
        assertEquals("001a", ByteUtils.padHex(0x1A, 4));
        assertEquals("0a1b2c3d4e5f", ByteUtils.toHex6Bytes(0x0a, 0x1b, 0x2c, 0x3d, 0x4e, 0x5f));
        assertEquals("07", ByteUtils.formatTwoDigits(7));
    }

    @Test
    public void deviceTimes() {
        ArrayList<Integer> values = new ArrayList<>(Arrays.asList(0, 0, 5, 9, 7, 3, 24, 30, 23, 31, 12, 23, 0x05, 0x12));
        // After two leading values, each group of five is minute, hour, day, month and two-digit
        // year. The trailing pair becomes a decimal number: 0x1205 = 4613.
        assertEquals(Arrays.asList("2024-03-07 09:05", "2023-12-31 23:30", "4613"), DeviceTimeParser.parseDateTimes(values));
        // Indexes 4, 5 and 6 are the first group's day, month and year.
        assertEquals("2024-03-07", DeviceTimeParser.parseDate(values, 4, 5, 6));
    }
}
