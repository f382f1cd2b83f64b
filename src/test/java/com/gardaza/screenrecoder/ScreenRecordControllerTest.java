/*
 * Tests the screenRecordController function through AirHost, and ScreenService, CallbackManager
 * and ScreenRecorder directly. Each test gets a fresh host with the extension loaded, sends JSON
 * calls carrying an action and params, and reads the status events the host collects. Recordings
 * go to a temporary folder. ScreenService and the CV fields outlive a test, so the After method
 * disposes the service and clears both fields. `statuses` reduces each event to status/cbid so the
 * order of a start sequence can be compared.
 */
package com.gardaza.screenrecoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;

import com.gardaza.example.AirHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreenRecordControllerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Every line the host prints, so a test can check what the host reported, such as a service
     * stop.
     */
    private final List<String> lines = new ArrayList<String>();
    private AirHost host;

    @Before
    public void loadExtension() throws Exception {
        host = new AirHost(lines::add);
        host.load(ScreenRecordController.class.getName());
    }

    @After
    public void resetService() {
        ScreenService.createInstance().dispose();
        CV.videoParameter = null;
        CV.captureService = null;
    }

    /**
     * Wraps the action and raw params into the function's one JSON argument; params must already
     * be JSON text.
     */
    private String call(String action, String params) {
        return host.call("screenRecordController", "{\"action\":\"" + action + "\",\"params\":" + params + "}");
    }

    private File start(String cbid) {
        // Starts a 640x360, 10 fps, 1 Mbps recording to cbid.mp4 in the temporary folder and
        // returns that file without waiting for any event.
        File file = new File(folder.getRoot(), cbid + ".mp4");
        call("startRecord", "{\"cbid\":\"" + cbid + "\",\"path\":\"" + file.getPath()
                + "\",\"width\":640,\"height\":360,\"bitrate\":1000000,\"fps\":10}");
        return file;
    }

    private List<String> statuses() {
        List<String> statuses = new ArrayList<String>();
        synchronized (host.events) {
            for (String event : host.events) {
                // Event text is "code level", so everything after the first space is the JSON
                // level. For example, "native_event {\"status\":\"stop\",\"cbid\":\"s1\"}" gives
                // stop/s1, and an event with no status gives null/cbid.
                HashMap<String, Object> level = com.gardaza.ane.java.Hashon.createInstance().fromJson(event.substring(event.indexOf(' ') + 1));
                statuses.add(level.get("status") + "/" + level.get("cbid"));
            }
        }
        return statuses;
    }

    @Test
    public void helloWorldEchoesTheMessage() {
        assertEquals("{\"result\":\">>>hi\"}", call("helloWorld", "{\"msg\":\"hi\"}"));
    }

    @Test
    public void helloWorldAsyncAnswersWithAnEvent() {
        // The async form returns null and answers only with a native_event, which is already there
        // when the call returns.
        assertNull(call("helloWorldAsync", "{\"cbid\":\"h1\",\"msg\":\"hi\"}"));
        assertEquals("native_event {\"result\":\">>>hi\",\"cbid\":\"h1\"}", host.events.get(0));
    }

    @Test
    public void startRecordsThroughTheServiceAndStopKeepsTheFile() throws Exception {
        File file = start("r1");
        assertNotNull(host.awaitEvent("\"time\":", 10000));
        // Waiting for the second recording event ensures two time stamps exist to compare.
        assertNotNull(host.awaitEvent("recording", 2, 10000));
        List<String> statuses = statuses();
        assertEquals("ready to record/r1", statuses.get(0));
        assertEquals("starting/r1", statuses.get(1));
        assertEquals("started/r1", statuses.get(2));
        assertEquals("recording/r1", statuses.get(3));
        String second = host.events.get(4);
        assertTrue(second, second.contains("recording"));
        // Pulls the digits after "time": from each event; the second recording event must carry a
        // later time than the first.
        assertTrue(Long.parseLong(second.replaceAll(".*\"time\":(\\d+).*", "$1"))
                > Long.parseLong(host.events.get(3).replaceAll(".*\"time\":(\\d+).*", "$1")));

        call("stopRecord", "{\"cbid\":\"s1\"}");
        assertNotNull(host.awaitEvent("\"stop\"", 10000));
        assertTrue(statuses().contains("stop/s1"));
        assertTrue(file.length() > 0);
        // The host prints this line only after destroying a service it started, so it shows the
        // capture service was stopped.
        assertTrue(lines.contains("service stopped .CaptureScreenService null null null"));
    }

    @Test
    public void abortDeletesTheFile() throws Exception {
        File file = start("r2");
        assertNotNull(host.awaitEvent("recording", 10000));
        assertTrue(file.exists());
        call("abort", "{\"cbid\":\"a2\"}");
        assertNotNull(host.awaitEvent("\"abort\"", 10000));
        assertTrue(statuses().contains("abort/a2"));
        assertFalse(file.exists());
    }

    @Test
    public void refusedConsentIsReported() throws Exception {
        // Set before the start, since the consent is answered on a later host pass.
        host.grantConsent = false;
        start("r3");
        assertNotNull(host.awaitEvent("permission denied", 10000));
        assertEquals("permission denied/r3", statuses().get(0));
    }

    @Test
    public void aSecondStartWhileRecordingFails() throws Exception {
        start("r4");
        assertNotNull(host.awaitEvent("recording", 10000));
        start("r5");
        String failed = host.awaitEvent("failed", 10000);
        assertNotNull(failed);
        // The failure carries the second start's cbid and reports that a recording is already
        // running.
        assertTrue(failed, failed.contains("\"cbid\":\"r5\"") && failed.contains("ane is recording="));
        call("stopRecord", "{\"cbid\":\"s4\"}");
        assertNotNull(host.awaitEvent("\"stop\"", 10000));
    }

    @Test
    public void aPathWithoutAFolderFails() throws Exception {
        // A bare file name has no parent folder, and the start reports failed with a
        // NullPointerException text under its cbid.
        call("startRecord", "{\"cbid\":\"r8\",\"path\":\"bare.mp4\",\"width\":640,\"height\":360,\"bitrate\":1000000,\"fps\":10}");
        String failed = host.awaitEvent("failed", 10000);
        assertNotNull(host.events.toString(), failed);
        assertTrue(failed, failed.contains("\"cbid\":\"r8\"") && failed.contains("NullPointerException"));
    }

    @Test
    public void aCallbackAddedAgainUnderItsIdReplacesTheOldOne() {
        final List<Object> calls = new ArrayList<Object>();
        CallbackManager.add("same", param -> calls.add("old"));
        CallbackManager.add("same", calls::add);
        // The second add under "same" replaced the first, so invoke reaches only the new callback
        // and returns true.
        assertTrue(CallbackManager.invoke("same", "new"));
        assertEquals("[new]", calls.toString());
    }

    @Test
    public void afterDisposeTheNextStartFindsTheEncodersAgain() throws Exception {
        start("r6");
        assertNotNull(host.awaitEvent("recording", 10000));
        call("stopRecord", "{\"cbid\":\"s6\"}");
        assertNotNull(host.awaitEvent("\"stop\"", 10000));
        call("dispose", "{}");
        // The device has lost its audio encoder: the next recording has no sound, and under
        // Robolectric the video encoder writes no samples.
        AirHost.setEncoders(false);
        // Cleared so the second recording's statuses start at index 0; started at index 2 means
        // the full start sequence ran again after dispose.
        host.events.clear();
        File file = start("r7");
        assertNotNull(host.awaitEvent("started", 10000));
        assertEquals("started/r7", statuses().get(2));
        call("stopRecord", "{\"cbid\":\"s7\"}");
        assertNotNull(host.awaitEvent("\"stop\"", 10000));
        assertEquals(0, file.length());
    }

    @Test
    public void stopWhileStartingDoesNothing() throws Exception {
        final List<String> statuses = new ArrayList<String>();
        CallbackManager.MyCallback<Object> events = new CallbackManager.MyCallback<Object>() {
            @Override
            public void invoke(Object param) {
                statuses.add((String) ((HashMap<?, ?>) param).get("status"));
            }
        };
        final List<Object> ready = new ArrayList<Object>();
        // Inits the service on AIR's Activity and waits for its ready callback before starting.
        ScreenService.createInstance().init(host.activity, ready::add);
        assertNotNull(host.await(() -> ready.isEmpty() ? null : true, 10000));
        File file = new File(folder.getRoot(), "starting.mp4");
        ScreenService.createInstance().startRecord(file.getPath(), 640, 360, 10, 1000000, projection(), events);
        // A stop right after start, while still starting, is ignored: recording follows and no
        // stop comes until the second stop below.
        ScreenService.createInstance().stopRecord();
        assertNotNull(host.await(() -> statuses.contains("recording") ? true : null, 10000));
        assertEquals("starting", statuses.get(0));
        assertFalse(statuses.contains("stop"));
        ScreenService.createInstance().stopRecord();
        assertNotNull(host.await(() -> statuses.contains("stop") ? true : null, 10000));
    }

    @Test
    public void theSoundIsStampedOnTheClockOfTheScreensFrames() throws Exception {
        final List<Object> times = new ArrayList<Object>();
        // The encoder names match those AirHost installs, so the recorder finds both in the shadow
        // codec list.
        ScreenRecorder recorder = new ScreenRecorder(
                new VideoEncodeConfig(640, 360, 1000000, 10, 1, "c2.android.avc.encoder", MediaFormat.MIMETYPE_VIDEO_AVC, null),
                new AudioEncodeConfig("c2.android.aac.encoder", MediaFormat.MIMETYPE_AUDIO_AAC, 64000, 44100, 1,
                        MediaCodecInfo.CodecProfileLevel.AACObjectLC),
                1, projection(), new File(folder.getRoot(), "clock.mp4").getPath());
        recorder.setCallback(new ScreenRecorder.Callback() {
            @Override
            public void onStop(Throwable error) {
                times.add("stop");
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onRecording(long presentationTimeUs) {
                times.add(presentationTimeUs);
            }
        });
        // The input surface stamps the screen's frames with System.nanoTime.
        long before = System.nanoTime() / 1000;
        recorder.start();
        long first = (Long) host.await(() -> times.isEmpty() ? null : times.get(0), 10000);
        // The first stamp must fall at or after the microsecond time taken before start, and less
        // than 10,000,000 µs (ten seconds) after it.
        assertTrue(first + " " + before, first >= before && first < before + 10000000L);
        recorder.quit();
        assertNotNull(host.await(() -> times.contains("stop") ? true : null, 10000));
    }

    /**
     * Builds a projection as the app does after consent: result code -1, the value of
     * `Activity.RESULT_OK`, with a Binder under the projection extra.
     */
    private MediaProjection projection() {
        Context context = RuntimeEnvironment.getApplication();
        MediaProjectionManager manager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        Intent consent = new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, new Binder());
        return manager.getMediaProjection(-1, consent);
    }
}
