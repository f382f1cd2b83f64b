/*
 * Robolectric tests of the "actionController" function of ActionController, loaded into an
 * AirHost. Each test sends a JSON request made of an action and params, then checks the returned
 * text, the events the host records, or the intents and toasts Robolectric captures. Input files
 * are written into a temporary folder that is new for each test.
 */
package com.gardaza.ane.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.graphics.Rect;

import com.gardaza.example.AirHost;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActionControllerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private AirHost host;

    @Before
    public void loadExtension() throws Exception {
        host = new AirHost(line -> { });
        host.load(ActionController.class.getName());
    }

    private String call(String action, String params) {
        // params is spliced in as raw JSON, so callers pass object text such as {} rather than a
        // quoted string.
        return host.call("actionController", "{\"action\":\"" + action + "\",\"params\":" + params + "}");
    }

    private File file(String name, String content) throws Exception {
        File file = new File(folder.getRoot(), name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(content.getBytes("UTF-8"));
        out.close();
        // Content is written as UTF-8 bytes, so for ASCII text the file length equals the
        // character count: "pixels" is 6 bytes.
        return file;
    }

    @Test
    public void helloWorldEchoesTheMessage() {
        // The message comes back prefixed with ">>>" inside a result object.
        assertEquals("{\"result\":\">>>hi\"}", call("helloWorld", "{\"msg\":\"hi\"}"));
    }

    @Test
    public void requestWithoutParamsReturnsNull() {
        // A request with no params key gets null back, not a result object.
        assertNull(host.call("actionController", "{\"action\":\"helloWorld\"}"));
    }

    @Test
    public void galleryCopyLandsInTheAlbumAndIsScanned() throws Exception {
        File src = file("photo.png", "pixels");
        // The call itself returns null; the outcome arrives later as an event. The copy is
        // expected under DCIM in a folder named after the album.
        assertNull(call("copyFileToAndroidGalleryAsync", "{\"cbid\":\"c1\",\"mediatype\":\"image\",\"filename\":\""
                + src.getPath() + "\",\"album\":\"Trip\"}"));
        File copy = new File(Environment.getExternalStorageDirectory(), "DCIM/Trip/photo.png");
        // 6 is the byte length of "pixels", so this shows the whole file was copied.
        assertEquals(6, copy.length());
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The first broadcast asks the media scanner to scan the copy's absolute file URI.
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, broadcasts.get(0).getAction());
        assertEquals(Uri.fromFile(copy.getAbsoluteFile()), broadcasts.get(0).getData());
        // The event echoes the cbid beside the result and message.
        assertEquals("native_event {\"result\":true,\"msg\":\"albumDir exist\",\"cbid\":\"c1\"}", host.events.get(0));
    }

    @Test
    public void galleryCopyOfAMissingFileReportsTheError() {
        call("copyFileToAndroidGalleryAsync", "{\"cbid\":\"c2\",\"mediatype\":\"image\",\"filename\":\"/no/such.png\",\"album\":\"Trip\"}");
        // The event text is passed as the failure message, so a failing assertion shows the whole
        // event.
        assertTrue(host.events.get(0), host.events.get(0).contains("\"result\":false"));
        assertTrue(host.events.get(0), host.events.get(0).contains("FileNotFoundException"));
    }

    @Test
    public void shareFileOffersAChooserAroundSend() throws Exception {
        File src = file("clip.mp4", "video");
        call("shareFile", "{\"filename\":\"" + src.getPath() + "\"}");
        // shareFile starts a chooser whose EXTRA_INTENT is a SEND intent carrying the file URI and
        // the MIME type expected for a .mp4 file.
        Intent chooser = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(src), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("video/mp4", send.getType());
    }

    @Test
    public void crc32OfPathAndUrlWithZeroPaddingAndMissingFile() throws Exception {
        File check = file("check.txt", "123456789");
        // "cbf43926" is the standard CRC-32 check value of "123456789".
        assertEquals("{\"result\":\"cbf43926\"}", call("calculateCRC32", "{\"filename\":\"" + check.getPath() + "\"}"));
        // The CRC32 of "62" is 0x12d20a, which is padded to eight digits.
        File padded = file("padded.txt", "62");
        assertEquals("{\"result\":\"0012d20a\"}", call("calculateCRC32", "{\"filename\":\"file://" + padded.getPath() + "\"}"));
        // A file that cannot be read gives the result "0" instead of an error.
        assertEquals("{\"result\":\"0\"}", call("calculateCRC32", "{\"filename\":\"/no/such.bin\"}"));
    }

    @Test
    public void openAppByDefaultLauncherViewsTheFile() throws Exception {
        File src = file("page.html", "<p>");
        call("openAppByDefaultLauncher", "{\"filename\":\"" + src.getPath() + "\"}");
        Intent view = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(src), view.getData());
        // The view intent carries the file URI and the type expected for a .html file.
        assertEquals("text/html", view.getType());
    }

    @Test
    public void processorArchitectureFoldsOsArch() {
        // The real os.arch is saved and restored in finally, so later tests see it unchanged.
        String arch = System.getProperty("os.arch");
        try {
            // Each pair is an os.arch value and the family expected back. The first element also
            // labels the assertion, so a failure names the case.
            String[][] cases = {{"aarch64", "arm"}, {"amd64", "x86"}, {"i686", "x86"}, {"mips64", "mips"}, {"armv7l", "arm"}};
            for (String[] c : cases) {
                System.setProperty("os.arch", c[0]);
                assertEquals(c[0], "{\"result\":\"" + c[1] + "\"}", call("getProcessorArchitecture", "{}"));
            }
        } finally {
            System.setProperty("os.arch", arch);
        }
    }

    @Test
    public void deviceIdShiftsSerialAndMac() {
        // SERIAL is a static final field of Build, so it is set through reflection.
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "5Az");
        WifiManager wifi = (WifiManager) host.activity.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi.getConnectionInfo()).setMacAddress("0a:1b");
        // The expected id is fixed for this serial and this MAC address.
        assertEquals("6CC4F7I", call("getDeviceID", "{}"));
    }

    @Test
    public void keyboardHeightIsWhatLiesBelowTheVisibleFrame() {
        View decor = host.activity.getWindow().getDecorView();
        Rect frame = new Rect();
        decor.getWindowVisibleDisplayFrame(frame);
        // The expectation is computed from the same decor view and visible frame, so it holds
        // whatever window sizes Robolectric uses. The reply is bare number text, not a JSON
        // object.
        assertEquals("" + (decor.getHeight() - frame.bottom), call("getKeyboardHeight", "{}"));
    }

    @Test
    public void permissionsCallbackToastsAndRunsOnce() {
        final int[] runs = {0};
        // An action is called first so that ActionController.instance exists before the permission
        // callback is exercised.
        call("helloWorld", "{\"msg\":\"sets the context\"}");
        ActionController controller = ActionController.instance;
        controller.waitToCallbackFunction = arg -> runs[0]++;
        // Called twice, yet the waiting function runs only once, and the latest toast carries the
        // granted flag.
        controller.requestPermissionsCallback(true);
        controller.requestPermissionsCallback(true);
        assertEquals(1, runs[0]);
        assertEquals("requestPermissionsCallback=true", ShadowToast.getTextOfLatestToast());
    }
}
