/*
 * Checks the ActionController extension through AirHost. An echo call returns its message, and a
 * recording starts and emits starting then started without any "ready to record" status. A stop
 * then leaves a file with content. ScreenService is one shared instance, so the After method
 * disposes it to keep one test's recording from reaching the next.
 */
package com.gardaza.screenrecoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.gardaza.example.AirHost;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ActionControllerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void resetService() {
        ScreenService.createInstance().dispose();
    }

    @Test
    public void startRecordsWithTheConsentDirectlyAndStopKeepsTheFile() throws Exception {
        // A host whose printed lines are discarded; only the collected events are checked.
        AirHost host = new AirHost(line -> { });
        host.load(ActionController.class.getName());
        assertEquals("{\"result\":\">>>hi\"}", host.call("actionController", "{\"action\":\"helloWorld\",\"params\":{\"msg\":\"hi\"}}"));
        File file = new File(folder.getRoot(), "direct.mp4");
        host.call("actionController", "{\"action\":\"startRecord\",\"params\":{\"cbid\":\"r1\",\"path\":\"" + file.getPath()
                + "\",\"width\":640,\"height\":360,\"bitrate\":1000000,\"fps\":10}}");
        String recording = host.awaitEvent("recording", 10000);
        assertNotNull(recording);
        assertTrue(recording.contains("\"cbid\":\"r1\""));
        // Starting and started must be the very first events, so no other status came before the
        // start.
        assertTrue(host.events.get(0).contains("starting") && host.events.get(1).contains("started"));
        assertFalse(host.events.toString().contains("ready to record"));
        host.call("actionController", "{\"action\":\"stopRecord\",\"params\":{\"cbid\":\"s1\"}}");
        assertNotNull(host.awaitEvent("\"stop\"", 10000));
        assertTrue(file.length() > 0);
    }
}
