package com.welnorex.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class PortalServerTest {

    private String addedKey;

    @Before
    public void startServer() throws Exception {
        PortalServer.setListener(new ClientListener() {
            @Override
            public void onClientAdded(Hashtable<String, String> clients, String key) {
                addedKey = key;
            }
        });
        PortalServer.start("4321");
        // Waits up to 100 × 50 ms, five seconds in all, for isRunning before the test sends
        // requests.
        for (int i = 0; i < 100 && !PortalServer.isRunning(); i++)
            Thread.sleep(50);
    }

    @After
    public void stopServer() {
        // Stopping frees port 8080 for the next test's start.
        PortalServer.stop();
    }

    @Test
    public void getShowsTheFormWithTheLogo() throws Exception {
        String page = request(null, null);
        assertTrue(page.contains("<img src=\"data:image/png;base64,iVBOR"));
        assertTrue(page.contains("name='dname'"));
        assertTrue(page.contains("name='pwd'"));
        // Outside Persian, the page carries no right-to-left style.
        assertFalse(page.contains("direction:rtl"));
    }

    @Test
    public void theRightPasswordRegistersTheName() throws Exception {
        // The name decodes to <b>Phone, so the page must show it escaped as text, while the stored
        // name keeps the raw characters.
        String page = request("dname=%3Cb%3EPhone&pwd=4321", "application/x-www-form-urlencoded");
        assertTrue(page, page.contains("<b>&lt;b&gt;Phone</b>"));
        // The client's IP is its key; here that is the loopback address the test connects from.
        assertEquals("127.0.0.1", addedKey);
        assertEquals("<b>Phone", PortalServer.clients.get("127.0.0.1"));
    }

    @Test
    public void aWrongOrEmptyPasswordShowsTheRetryLink() throws Exception {
        assertTrue(request("dname=Phone&pwd=1111", "application/x-www-form-urlencoded").contains("<a href='/'>Try again</a>"));
        // An empty password is refused too, and neither request calls the listener or adds a
        // client.
        assertTrue(request("dname=Phone&pwd=", "application/x-www-form-urlencoded").contains("<a href='/'>Try again</a>"));
        assertNull(addedKey);
        assertTrue(PortalServer.clients.isEmpty());
    }

    @Test
    public void anUnreadableBodyGivesAPlainTextError() throws Exception {
        // A multipart type with no boundary can't be parsed, and this must give a 400 in plain
        // text rather than the form.
        HttpURLConnection conn = post("dname=Phone", "multipart/form-data");
        assertEquals(400, conn.getResponseCode());
        assertEquals("text/plain", conn.getContentType());
    }

    @Test
    public void thePageIsRightToLeftInPersian() throws Exception {
        Locale before = Locale.getDefault();
        Locale.setDefault(new Locale("fa"));
        try {
            assertTrue(request(null, null).contains("direction:rtl"));
        } finally {
            // Restored in finally, so a failing assertion can't leave later tests in Persian.
            Locale.setDefault(before);
        }
    }

    private static String request(String body, String type) throws Exception {
        // A null body means a GET; every request made here must be answered with 200.
        HttpURLConnection conn = body == null ? (HttpURLConnection) new URL("http://127.0.0.1:8080/").openConnection() : post(body, type);
        assertEquals(200, conn.getResponseCode());
        InputStream in = conn.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toString("UTF-8");
    }

    /**
     * Public so that MainActivityTest can post to the same server.
     */
    public static HttpURLConnection post(String body, String type) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:8080/").openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", type);
        OutputStream out = conn.getOutputStream();
        out.write(body.getBytes("UTF-8"));
        out.close();
        return conn;
    }
}
