/*
 * Drives TestActivity's buttons under Robolectric through an AirHost and checks what its label,
 * toasts and log show afterwards. One test runs a full start and stop and checks the saved
 * recording. The other checks the two refusal paths: runtime permission refused, and
 * screen-capture consent refused.
 */
package com.gardaza.screenrecoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;

import com.gardaza.example.AirHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class TestActivityTest {
    /**
     * Runs after every test, including a failed one, so each test begins after the ScreenService
     * instance has been disposed.
     */
    @After
    public void resetService() {
        ScreenService.createInstance().dispose();
    }

    @Test
    public void startRecordsToExternalStorageAndStopShowsThePath() throws Exception {
        AirHost host = new AirHost(line -> { });
        Activity activity = host.launch(TestActivity.class.getName());
        // Stop before any recording does nothing.
        host.view(activity, "btnStop").performClick();
        host.view(activity, "btnStart").performClick();
        // While recording, the label reads "recording..." followed by a number; the supplier gives
        // null until that pattern matches, and the wait is bounded at 10000 ms.
        assertNotNull(host.await(() -> label(host, activity).matches("recording\\.\\.\\.\\d+") ? true : null, 10000));
        host.view(activity, "btnStop").performClick();
        // After stop, the label switches to the saved file's path, so the first label ending in
        // .mp4 is taken as that path.
        File file = new File(host.await(() -> label(host, activity).endsWith(".mp4") ? label(host, activity) : null, 10000));
        assertEquals(new File(Environment.getExternalStorageDirectory(), "NxScreenCorder"), file.getParentFile());
        // The name must be "record-", eight digits, a dash, six digits and ".mp4"; the name is
        // passed as the failure message so a mismatch shows it.
        assertTrue(file.getName(), file.getName().matches("record-\\d{8}-\\d{6}\\.mp4"));
        assertTrue(file.length() > 0);
        host.view(activity, "btnClose").performClick();
        assertTrue(activity.isFinishing());
    }

    private static String label(AirHost host, Activity activity) {
        return host.view(activity, "textView1").getText().toString();
    }

    @Test
    public void aRefusedPermissionAsksForItAndARefusedConsentIsShown() throws Exception {
        AirHost host = new AirHost(line -> { });
        // Makes permission requests come back refused, so pressing start must ask for permission
        // and toast instead of recording.
        host.grantPermissions = false;
        Activity activity = host.launch(TestActivity.class.getName());
        host.view(activity, "btnStart").performClick();
        // A short pause before reading the latest toast.
        host.waitFor(100);
        assertEquals("need your permission", ShadowToast.getTextOfLatestToast());
        // An interrupted request gives no results and counts as refused.
        ShadowToast.reset();
        activity.onRequestPermissionsResult(101, new String[0], new int[0]);
        assertEquals("need your permission", ShadowToast.getTextOfLatestToast());
        // A refused consent shows only the denial.
        host.grantPermissions = true;
        host.grantConsent = false;
        host.view(activity, "btnStart").performClick();
        assertNotNull(host.await(() -> label(host, activity).equals("permission denied") ? true : null, 10000));
        // No "permission success" line under the MainActivity tag shows that the refusal did not
        // also run the success branch.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MainActivity")) {
            assertFalse(item.msg, item.msg.equals("permission success"));
        }
    }
}
