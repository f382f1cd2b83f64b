/*
 * Robolectric tests of DownloadManager and ResumeInfo against a local HttpServer on a free port,
 * which serves 512 KiB of seeded random bytes at /file.bin. The volatile flags switch the server
 * between honouring Range, ignoring it, failing with a status, breaking off once, and answering a
 * probe without a total, while ranges records each request's Range header. Each test starts a
 * download through start, waits on the AirHost for events by type, and checks the saved bytes, the
 * ranges requested, and the resume file.
 */
package com.gardaza.ane.java.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adobe.fre.FREContext;
import com.gardaza.ane.java.ActionController;
import com.gardaza.example.AirHost;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
    /**
     * 64 KiB, passed to DownloadManager.start and used to size the content as 8 chunks, which is
     * 524288 bytes.
     */
    private static final int CHUNK = 64 * 1024;
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final byte[] content = new byte[8 * CHUNK];
    /**
     * Synchronized because the server's thread adds entries while the test thread reads and clears
     * the list.
     */
    private final List<String> ranges = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer server;
    private AirHost host;
    private FREContext context;
    /**
     * Volatile because the test thread sets these flags and the server's thread reads them.
     */
    private volatile boolean honourRange = true;
    private volatile long delayMs = 0;
    private volatile int status = 200;
    private volatile boolean noTotal = false;
    private volatile boolean breakOffOnce = false;

    @Before
    public void setUp() throws Exception {
        // The fixed seed 7 makes the content identical on every run.
        new Random(7).nextBytes(content);
        // Port 0 picks a free port, which url() reads back. A backlog of 0 uses the system
        // default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/file.bin", this::serve);
        server.start();
        host = new AirHost(line -> { });
        context = host.load(ActionController.class.getName());
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Serves content, with Range (206) or without it (200), each reply after delayMs. */
    private void serve(HttpExchange exchange) throws java.io.IOException {
        try {
            Thread.sleep(delayMs);
        } catch (InterruptedException e) {
            return;
        }
        String range = exchange.getRequestHeaders().getFirst("Range");
        // String.valueOf records a missing header as "null", so requests without a Range are
        // logged too.
        ranges.add(String.valueOf(range));
        exchange.getResponseHeaders().add("ETag", "\"v1\"");
        if (breakOffOnce && range == null) {
            // The first full reply breaks off midway; every later one is 404.
            breakOffOnce = false;
            status = 404;
            // The headers announce the full length but only one chunk is sent before the exchange
            // closes, so the client sees a short body.
            exchange.sendResponseHeaders(200, content.length);
            exchange.getResponseBody().write(content, 0, CHUNK);
            exchange.close();
            return;
        }
        if (noTotal) {
            // 206 to the probe with no Content-Range, then the whole file with no length.
            exchange.sendResponseHeaders(range != null ? 206 : 200, range != null ? 1 : 0);
            exchange.getResponseBody().write(content, 0, range != null ? 1 : content.length);
            exchange.close();
            return;
        }
        if (status != 200) {
            // A length of -1 sends no body.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
            return;
        }
        int start = 0;
        int end = content.length - 1;
        if (honourRange && range != null) {
            // Expects the form bytes=start-end: "bytes=65536-131071" gives start 65536 and end
            // 131071. An open-ended range has no second bound and would throw here.
            String[] bounds = range.substring("bytes=".length()).split("-");
            start = Integer.parseInt(bounds[0]);
            // The end is clamped to the last byte, so a range that runs too long returns only the
            // bytes that exist.
            end = Math.min(end, Integer.parseInt(bounds[1]));
            exchange.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + end + "/" + content.length);
            exchange.sendResponseHeaders(206, end - start + 1);
        } else {
            exchange.sendResponseHeaders(200, content.length);
        }
        OutputStream body = exchange.getResponseBody();
        body.write(content, start, end - start + 1);
        body.close();
    }

    private String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/file.bin";
    }

    private void start(String cbid, String savePath, boolean resume) {
        DownloadManager.start(cbid, url(), savePath, 2, resume, CHUNK, 2, 5000, "test-agent", null, context);
    }

    private String await(String type) throws Exception {
        // Matches the first event whose text contains the given type field, waiting up to 20000
        // ms.
        return host.awaitEvent("\"type\":\"" + type + "\"", 20000);
    }

    @Test
    public void rangeServerGetsASegmentedDownload() throws Exception {
        String savePath = new File(folder.getRoot(), "seg/file.bin").getPath();
        start("d1", savePath, true);
        String complete = await("complete");
        assertNotNull(host.events.toString(), complete);
        // The event must carry this download's cbid and report that ranges were supported.
        assertTrue(complete.contains("\"cbid\":\"d1\"") && complete.contains("\"rangeSupported\":true"));
        assertNotNull(await("block"));
        assertArrayEquals(content, Files.readAllBytes(new File(savePath).toPath()));
        // "bytes=0-0" is the one-byte probe, and the second chunk's range shows the file was
        // fetched in chunk-sized segments.
        assertTrue(ranges.contains("bytes=0-0") && ranges.contains("bytes=" + CHUNK + "-" + (2 * CHUNK - 1)));
        // The resume file is gone once the download has completed.
        assertFalse(new File(ResumeInfo.pathFor(savePath)).exists());
    }

    @Test
    public void serverIgnoringRangeGetsOneStream() throws Exception {
        honourRange = false;
        String savePath = new File(folder.getRoot(), "file.bin").getPath();
        start("d2", savePath, true);
        String complete = await("complete");
        assertNotNull(host.events.toString(), complete);
        // Because the server ignores Range, the probe gets a 200 and the result reports
        // rangeSupported false, yet the whole file still arrives in one stream.
        assertTrue(complete.contains("\"rangeSupported\":false"));
        assertArrayEquals(content, Files.readAllBytes(new File(savePath).toPath()));
    }

    /** Starts a slow download, cancels it after its first block, and makes the server fast again. */
    private String startAndCancelMidway(String cbid) throws Exception {
        String savePath = new File(folder.getRoot(), "file.bin").getPath();
        // A 150 ms delay per reply keeps the download running long enough to cancel it after one
        // block.
        delayMs = 150;
        start(cbid, savePath, true);
        assertNotNull(await("block"));
        DownloadManager.cancel(cbid);
        // Events and ranges are cleared so that the next start's checks see only its own traffic.
        host.events.clear();
        ranges.clear();
        delayMs = 0;
        return savePath;
    }

    @Test
    public void cancelKeepsResumeInfoAndALaterStartResumes() throws Exception {
        String savePath = startAndCancelMidway("d3");
        ResumeInfo saved = ResumeInfo.load(savePath);
        assertNotNull(saved);
        long cursor = saved.loaded();
        // A cursor strictly between 0 and the total proves a partial state was saved on cancel.
        assertTrue(cursor > 0 && cursor < content.length);
        start("d3", savePath, true);
        String complete = await("complete");
        assertNotNull(host.events.toString(), complete);
        assertTrue(complete.contains("\"resumed\":true"));
        // The first chunk is not requested again, so the resumed run skipped data that was already
        // saved.
        assertFalse(ranges.contains("bytes=0-" + (CHUNK - 1)));
        assertArrayEquals(content, Files.readAllBytes(new File(savePath).toPath()));
    }

    @Test
    public void startWithoutResumeBeginsAgain() throws Exception {
        String savePath = startAndCancelMidway("d4");
        start("d4", savePath, false);
        String complete = await("complete");
        assertTrue(complete.contains("\"resumed\":false"));
        // Without resume, the first chunk is fetched again even though resume info exists.
        assertTrue(ranges.contains("bytes=0-" + (CHUNK - 1)));
    }

    @Test
    public void clearIncompleteCancelsAndDeletesThePartialFile() throws Exception {
        String savePath = new File(folder.getRoot(), "file.bin").getPath();
        delayMs = 150;
        start("d5", savePath, true);
        assertNotNull(await("block"));
        // clearIncomplete is given both the save path and the url and returns true here.
        // Afterwards neither the partial file nor its resume file exists.
        assertTrue(DownloadManager.clearIncomplete(savePath, url()));
        assertFalse(new File(savePath).exists());
        assertFalse(new File(ResumeInfo.pathFor(savePath)).exists());
    }

    @Test
    public void httpErrorIsReportedWithItsStatus() throws Exception {
        status = 404;
        start("d6", new File(folder.getRoot(), "file.bin").getPath(), true);
        String error = await("error");
        assertNotNull(error);
        // The error event carries the HTTP status and this download's cbid.
        assertTrue(error, error.contains("\"statusCode\":404") && error.contains("\"cbid\":\"d6\""));
    }

    @Test
    public void aStreamRetriedAfterABreakReportsTheLaterHttpError() throws Exception {
        honourRange = false;
        breakOffOnce = true;
        start("d7", new File(folder.getRoot(), "file.bin").getPath(), true);
        // The broken first reply leads to a retry. The retry gets 404 because the break-off also
        // set status to 404.
        assertNotNull(await("retry"));
        String error = await("error");
        assertNotNull(host.events.toString(), error);
        assertTrue(error, error.contains("\"statusCode\":404") && error.contains("stream http status 404"));
    }

    @Test
    public void a206ProbeWithoutTotalStreamsTheWholeFile() throws Exception {
        // The probe gets 206 with no Content-Range and the full reply has no length, so the file
        // must be read to the end of the stream.
        noTotal = true;
        String savePath = new File(folder.getRoot(), "file.bin").getPath();
        start("d8", savePath, true);
        assertNotNull(host.events.toString(), await("complete"));
        assertArrayEquals(content, Files.readAllBytes(new File(savePath).toPath()));
    }

    @Test
    public void resumeInfoRoundTripsAndSegmentsMustTileTheFile() throws Exception {
        String savePath = new File(folder.getRoot(), "info.bin").getPath();
        ResumeInfo info = new ResumeInfo();
        info.url = url();
        info.total = 100;
        // Segments are start, end and cursor, so loaded is (20 - 0) + (100 - 50) = 70. The second
        // segment is finished (its cursor is end + 1), but the first is not, so isDone is false.
        info.segments.add(new ResumeInfo.Segment(0, 49, 20));
        info.segments.add(new ResumeInfo.Segment(50, 99, 100));
        assertTrue(info.save(savePath));
        ResumeInfo loaded = ResumeInfo.load(savePath);
        assertEquals(url(), loaded.url);
        assertEquals(70, loaded.loaded());
        assertTrue(loaded.segmentsAreValid());
        assertFalse(loaded.isDone());

        // A second segment starting at 51 leaves byte 50 uncovered, so the segments no longer tile
        // 0 to 99.
        info.segments.set(1, new ResumeInfo.Segment(51, 99, 51));
        assertFalse(info.segmentsAreValid());
        // A cursor of 101 is past end + 1, which is 100, so the segment is rejected.
        info.segments.set(1, new ResumeInfo.Segment(50, 99, 101));
        assertFalse(info.segmentsAreValid());
    }

    @Test
    public void corruptResumeInfoIsNotTrusted() throws Exception {
        String savePath = new File(folder.getRoot(), "bad.bin").getPath();
        FileOutputStream out = new FileOutputStream(ResumeInfo.pathFor(savePath));
        // This segment ends before it starts, so load refuses the file and returns null.
        out.write("{\"url\":\"x\",\"total\":10,\"segments\":[{\"start\":5,\"end\":2,\"cursor\":5}]}".getBytes("UTF-8"));
        out.close();
        assertNull(ResumeInfo.load(savePath));
    }
}
