/*
 * Checks how the app reacts to a Parse push broadcast. When its own process is reported in the
 * background, the payload becomes a notification; otherwise it starts MainActivity with the
 * payload's fields as extras. A payload flagged is_background, lacking fields or not JSON produces
 * neither. Every case goes through push(), which addresses the broadcast to this package and then
 * drains the main looper, so the receiver has finished before the assertions read the shadows.
 */
package com.welnorex.wificop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PushReceiverTest {

    /**
     * The %s fills is_background: the tests pass "false" for a push that should be shown and
     * "true" for one that should not.
     */
    private static final String PUSH = "{\"is_background\": %s, \"data\": {\"title\": \"News\", \"message\": \"A new version\","
            + " \"link\": \"http://example.org/\", \"autolink\": \"0\", \"linktype\": \"web\"}}";
    private final Application app = RuntimeEnvironment.getApplication();

    private void push(String json) {
        app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName()).putExtra("com.parse.Data", json));
        // Broadcasts are delivered on the main looper, so without idling it the receiver would not
        // yet have run when the assertions look.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void inTheBackgroundAPushIsANotification() {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, new String[]{app.getPackageName()});
        // Only this test reports the app's own process at background importance; the foreground
        // test leaves the process list unset and gets an activity start instead of a notification.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        push(String.format(PUSH, "false"));
        // The notification is read back by its id, 100.
        Notification notification = shadowOf(notifications()).getNotification(100);
        assertEquals("News", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("A new version", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void inTheForegroundAPushOpensTheMainScreen() {
        push(String.format(PUSH, "false"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("push", false));
        assertEquals("News", started.getStringExtra("title"));
        assertEquals("A new version", started.getStringExtra("message"));
        assertEquals("http://example.org/", started.getStringExtra("link"));
        assertEquals("0", started.getStringExtra("autolink"));
        assertEquals("web", started.getStringExtra("linktype"));
    }

    @Test
    public void backgroundOrBrokenPushesShowNothing() {
        push(String.format(PUSH, "true"));
        // Has a title but no message, link or other fields.
        push("{\"is_background\": false, \"data\": {\"title\": \"News\"}}");
        push("not json");
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(0, shadowOf(notifications()).size());
    }
}
