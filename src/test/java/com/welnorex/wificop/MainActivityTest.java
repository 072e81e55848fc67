/*
 * Runs MainActivity under Robolectric with WifiStandIn connected before each test, and drives it
 * through its buttons and list clicks. Work that the activity posts with runOnUiThread runs only
 * when the test idles the main looper, so each test idles it after anything that happens off the
 * UI thread. Devices are seeded into the WifiScanner singleton before open, because onCreate
 * copies the singleton's current results into the list.
 */
package com.welnorex.wificop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.welnorex.storage.DeviceStoreTest.indexOf;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welnorex.engine.PortalServer;
import com.welnorex.engine.PortalServerTest;
import com.welnorex.engine.WifiScanner;
import com.welnorex.storage.DeviceStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Hashtable;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        WifiStandIn.connect();
    }

    private void open() {
        // setup takes the activity through create, start and resume.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = (ListView) activity.findViewById(R.id.devices);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Finds the first row of the current adapter whose key holds value, or returns -1.
     */
    private int rowOf(String key, String value) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (value.equals(((Hashtable) list.getAdapter().getItem(i)).get(key)))
                return i;
        return -1;
    }

    private View row(int position) {
        // Builds a fresh row view from the current adapter, so it reflects changes made to the
        // items.
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void scanFindsThisDevice() throws Exception {
        open();
        activity.findViewById(R.id.scan).performClick();
        boolean sawProgress = false;
        // Polls for up to a minute, idling the looper each round so that posted status updates
        // land; a "%" status seen at any point shows that progress was reported.
        for (int i = 0; i < 600 && !"finished".equals(text(R.id.status)); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            sawProgress |= text(R.id.status).endsWith("%");
        }
        assertTrue(sawProgress);
        assertEquals("finished", text(R.id.status));
        // The row marked me = "1" is this device: it has WifiStandIn's MAC, reads "my device" and
        // shows the ok icon.
        int me = rowOf("me", "1");
        assertEquals(WifiStandIn.MAC, ((Hashtable) list.getAdapter().getItem(me)).get("mac"));
        View view = row(me);
        assertEquals("my device", ((TextView) view.findViewById(R.id.devdesc)).getText().toString());
        assertEquals("IP: 127.0.0.1", ((TextView) view.findViewById(R.id.label)).getText().toString());
        assertEquals(R.drawable.ok, shadowOf(((ImageView) view.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aNamedDeviceIsStoredAndShown() {
        Hashtable device = new Hashtable();
        device.put("ip", "127.0.0.9");
        device.put("mac", "02:00:00:00:03:01");
        WifiScanner.getInstance(RuntimeEnvironment.getApplication()).results.add(device);
        open();
        int position = rowOf("mac", "02:00:00:00:03:01");
        // A device with no name reads "unknown device".
        assertEquals("unknown device", ((TextView) row(position).findViewById(R.id.devdesc)).getText().toString());

        nameRow(position, "");
        // An empty name stores nothing.
        assertEquals(-1, indexOf(DeviceStore.getInstance(activity).listDevices(false, false), "02:00:00:00:03:01"));

        nameRow(position, "Laptop");
        List<Hashtable> stored = DeviceStore.getInstance(activity).listDevices(false, false);
        assertEquals("Laptop", stored.get(indexOf(stored, "02:00:00:00:03:01")).get("name"));
        // The row shows the new name without a rescan.
        assertEquals("Laptop", ((TextView) row(position).findViewById(R.id.devdesc)).getText().toString());
    }

    private void nameRow(int position, String name) {
        // The click goes through the list's item listener, which opens the naming dialog; the view
        // argument is null because the listener doesn't use it.
        list.performItemClick(null, position, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs anything the click posted before the caller checks the results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void storedDevicesAreListedAndTheButtonGoesBack() {
        open();
        ListAdapter scanResults = list.getAdapter();
        // Stored after open; the stored view still shows it, because that list is read from
        // DeviceStore at each switch.
        DeviceStore.getInstance(activity).upsertDevice("02:00:00:00:03:02", "Fridge", "127.0.0.10");
        activity.findViewById(R.id.stored).performClick();
        assertTrue(list.getAdapter() instanceof PlainDeviceAdapter);
        View view = row(rowOf("mac", "02:00:00:00:03:02"));
        assertEquals("Fridge", ((TextView) view.findViewById(R.id.devdesc)).getText().toString());
        assertEquals("Last seen: moments ago", ((TextView) view.findViewById(R.id.label)).getText().toString());
        activity.findViewById(R.id.stored).performClick();
        // The second click restores the very same scan adapter.
        assertEquals(scanResults, list.getAdapter());
    }

    @Test
    public void theRegistrationPageNamesTheClient() throws Exception {
        Hashtable device = new Hashtable();
        // This row has no MAC, so the portal's update can find it only by IP.
        device.put("ip", "127.0.0.1");
        WifiScanner.getInstance(RuntimeEnvironment.getApplication()).results.add(device);
        open();
        activity.findViewById(R.id.portal).performClick();
        // Waits up to five seconds for the server to listen.
        for (int i = 0; i < 100 && !PortalServer.isRunning(); i++)
            Thread.sleep(50);
        String info = text(R.id.portal_info);
        // The address shown must be the loopback address on port 8080, followed by the password.
        assertTrue(info, info.startsWith("http://127.0.0.1:8080  Password: "));
        // The password is the last four characters, the four digits that togglePortal generates.
        String password = info.substring(info.length() - 4);

        assertEquals(200, PortalServerTest.post("dname=Tablet&pwd=" + password, "application/x-www-form-urlencoded").getResponseCode());
        // Runs the adapter update that the portal listener posted.
        shadowOf(Looper.getMainLooper()).idle();

        List<Hashtable> stored = DeviceStore.getInstance(activity).listDevices(false, false);
        assertEquals("Tablet", stored.get(indexOf(stored, WifiStandIn.MAC)).get("name"));
        assertEquals("Tablet", ((Hashtable) list.getAdapter().getItem(rowOf("ip", "127.0.0.1"))).get("name"));
        // A second click stops the server, which also frees port 8080 for the other tests.
        activity.findViewById(R.id.portal).performClick();
        assertFalse(PortalServer.isRunning());
    }
}
