/*
 * Exercises the DeviceStore singleton against the Robolectric application: encrypted settings,
 * upserts that look up the vendor from the MAC, the listing order and filters, and a scan's
 * results going through resolveVendors, fillNames and updateDevices in that order. Each test uses
 * its own MACs, because rows stored by earlier tests stay in the same database.
 */
package com.welnorex.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceStoreTest {

    /**
     * The vendor that the lookup gives for the 00:22:72 prefix used below.
     */
    private static final String VENDOR = "American Micro-Fuel Device Corp.";
    private DeviceStore store;

    @Before
    public void setUp() {
        store = DeviceStore.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void settingsAreStoredEncrypted() throws Exception {
        store.setSetting("color", "blue");
        assertEquals("blue", store.getSetting("color"));
        // A missing key reads as an empty string, not null.
        assertEquals("", store.getSetting("no such key"));
        SQLiteDatabase db = SQLiteDatabase.openDatabase(storeFile(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor cursor = db.rawQuery("select vv from settings where kk=?", new String[]{"color"});
        assertTrue(cursor.moveToFirst());
        // Reads the raw column straight from the database file to show that the value isn't kept
        // as the plain text.
        assertNotEquals("blue", cursor.getString(0));
        cursor.close();
        db.close();
    }

    @Test
    public void upsertLooksUpTheVendorOfANewDeviceAndKeepsIpWithoutOne() {
        store.upsertDevice("00:22:72:aa:bb:01", "Kettle", "10.0.0.5");
        // A null IP leaves the stored IP as it was, while the name is overwritten; the row seen
        // just now reads "moments ago".
        store.upsertDevice("00:22:72:aa:bb:01", "Teapot", null);
        Hashtable row = find(store.listDevices(false, false), "00:22:72:aa:bb:01");
        assertEquals("Teapot", row.get("name"));
        assertEquals(VENDOR, row.get("vendor"));
        assertEquals("10.0.0.5", row.get("ip"));
        assertEquals("moments ago", row.get("lastSeen"));
    }

    @Test
    public void listDevicesPutsTheNewestFirstAndFilters() throws Exception {
        store.upsertDevice("02:00:00:00:01:01", "Named", null);
        // A null name leaves this device unnamed, so listDevices(true, false) must leave it out.
        store.upsertDevice("02:00:00:00:01:02", null, "10.0.0.6");
        // Gives the third device a later last-seen time, so the newest-first order is defined.
        Thread.sleep(5);
        store.upsertDevice("02:00:00:00:01:03", "Newest", "10.0.0.7");
        List<Hashtable> all = store.listDevices(false, false);
        assertTrue(indexOf(all, "02:00:00:00:01:03") < indexOf(all, "02:00:00:00:01:02"));
        // The first flag keeps only named devices; the second flag, in the call below, keeps only
        // devices that have an IP.
        List<Hashtable> named = store.listDevices(true, false);
        assertTrue(indexOf(named, "02:00:00:00:01:01") >= 0);
        assertEquals(-1, indexOf(named, "02:00:00:00:01:02"));
        List<Hashtable> withIp = store.listDevices(false, true);
        assertEquals(-1, indexOf(withIp, "02:00:00:00:01:01"));
        assertTrue(indexOf(withIp, "02:00:00:00:01:02") >= 0);
    }

    @Test
    public void scanResultsGetVendorsNamesAndAreStored() {
        store.upsertDevice("00:22:72:aa:bb:02", "Printer", "10.0.0.8");
        store.upsertDevice("02:00:00:00:02:09", null, "10.0.0.9");
        List<Hashtable> results = new ArrayList<>();
        results.add(device("10.0.0.1", null));
        results.add(device("10.0.0.2", "00:22:72:aa:bb:02"));
        results.add(device("10.0.0.3", "fc:ff:ff:00:00:01"));

        // The row whose IP matches the given own IP is marked me = "1" and gets the given MAC,
        // which it lacked.
        store.resolveVendors(results, "10.0.0.1", "02:00:00:00:02:01");
        // Names come from the store by MAC, so the second row gets Printer.
        store.fillNames(results);
        store.updateDevices(results);

        assertEquals("1", results.get(0).get("me"));
        assertEquals("02:00:00:00:02:01", results.get(0).get("mac"));
        assertEquals(VENDOR, results.get(1).get("vendor"));
        assertEquals("Printer", results.get(1).get("name"));
        // A MAC with no known vendor gets "-".
        assertEquals("-", results.get(2).get("vendor"));
        List<Hashtable> stored = store.listDevices(false, true);
        // The own device isn't stored, and the unnamed device stored earlier but missing from this
        // scan no longer shows with an IP.
        assertEquals(-1, indexOf(stored, "02:00:00:00:02:01"));
        assertEquals(-1, indexOf(stored, "02:00:00:00:02:09"));
        assertEquals("10.0.0.3", find(stored, "fc:ff:ff:00:00:01").get("ip"));
        // updateDevices also writes the last_auto setting.
        assertFalse(store.getSetting("last_auto").isEmpty());
    }

    /** The singleton keeps the database of the first test's application. */
    private String storeFile() throws Exception {
        // Reads the private field by reflection so the test can open the same file directly.
        Field file = DeviceStore.class.getDeclaredField("deviceFile");
        file.setAccessible(true);
        return ((File) file.get(store)).getPath();
    }

    private static Hashtable device(String ip, String mac) {
        Hashtable h = new Hashtable();
        h.put("ip", ip);
        if (mac != null)
            h.put("mac", mac);
        return h;
    }

    /**
     * Returns -1 when the MAC isn't listed; it is public so that MainActivityTest can reuse it.
     */
    public static int indexOf(List<Hashtable> list, String mac) {
        for (int i = 0; i < list.size(); i++)
            if (mac.equals(list.get(i).get("mac")))
                return i;
        return -1;
    }

    private static Hashtable find(List<Hashtable> list, String mac) {
        // Throws IndexOutOfBoundsException when the MAC isn't listed, which fails the test.
        return list.get(indexOf(list, mac));
    }
}
