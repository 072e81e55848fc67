/*
 * Checks one known conversion; GregorianCalendar months are zero-based, so 11 is the twelfth
 * month.
 */
package com.welnorex.storage;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

import java.util.GregorianCalendar;

public class PersianCalendarTest {

    @Test
    public void convertsAGregorianDate() {
        assertArrayEquals(new int[]{1405, 9, 25}, PersianCalendar.toPersian(new GregorianCalendar(2026, 11, 16).getTime()));
    }
}
