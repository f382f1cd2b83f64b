/*
 * Downloads one URL into savePath on a single run() call and reports progress, retry, block,
 * complete and error events as JSON through the FREContext. run() checks the destination, probes
 * the server with a one-byte Range GET, then takes one of two paths. If the server supports Range
 * and reports a total, the file is preallocated and split into segments, each fetched chunk by
 * chunk by its own SegmentWorker, with resume info saved after every chunk. Otherwise the whole
 * body is streamed over one connection. Workers share the volatile cancelled flag, the first
 * failure recorded by setFailure, the loaded counter and the set of in-flight calls; cancel() uses
 * these to stop every thread, and DownloadManager.finish is called on every exit from run().
 */
package com.gardaza.ane.java.download;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import androidx.core.content.ContextCompat;

import com.adobe.fre.FREContext;
import com.gardaza.ane.java.Hashon;
import com.gardaza.ane.java.LogHelper;
import com.gardaza.ane.java.download.ResumeInfo.Segment;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 單一下載任務：多執行緒分段、斷點續傳、退避重試、Range 不支援時自動退回單線串流。
 *
 * <p>分段下載架構：將檔案劃分為多個 Segment，每條連線獨立負責一段並維護自己的 cursor；
 * {@link ResumeInfo} 以 Segment 為單位持久化，方便恢復。
 */
public class DownloadTask implements Runnable {
    private static final String TAG = "DownloadTask";

    // ===== 固定參數 =====
    private static final int DEFAULT_MAX_RETRY = 6;                 // 未指定重試次數時的預設
    /**
     * Upper bound on one Range request. A worker saves resume info only after each whole chunk, so
     * this also sets how often resume info is written.
     */
    private static final long DEFAULT_CHUNK_SIZE = 10 * 1024 * 1024;// 每次 Range 請求的區塊大小（10MB）
    private static final int DEFAULT_READ_TIMEOUT_MS = 30000;      // 未指定 readTimeout 時的預設
    /**
     * The constructor always uses this value; callers cannot change the connect timeout.
     */
    private static final int DEFAULT_CONNECT_TIMEOUT_MS = 15000;    // 固定連線逾時
    /**
     * Delay grows linearly with the attempt number and is capped by RETRY_MAX_DELAY_MS: attempt 1
     * waits 1500ms, 3 waits 4500ms, 6 would be 9000ms but is cut to 8000ms.
     */
    private static final long RETRY_BASE_DELAY_MS = 1500;           // 退避基準（隨嘗試次數遞增）
    private static final long RETRY_MAX_DELAY_MS = 8000;
    private static final int BUFFER_SIZE = 64 * 1024;
    /**
     * A positive chunk size below this is raised to it, e.g. 1000 bytes becomes 65536.
     */
    private static final long MIN_CHUNK_SIZE = 64 * 1024;        // Range 請求的最小區塊（64KB）
    /**
     * Used to choose how many segments to plan: 12MB with maxConnections 4 gives 12MB / 5MB = 2
     * segments.
     */
    private static final long MIN_SEGMENT_SIZE = 5L * 1024 * 1024; // 單段最小容量（5MB）：低於此不值得開新連線
    private static final int HTTP_OK = 200;                         // 伺服器忽略 Range，回整檔
    private static final int HTTP_PARTIAL = 206;                    // 伺服器支援 Range，回部分內容

    /** 共用底模，僅用來建 builder；重用其連線池/dispatcher。 */
    private static final OkHttpClient BASE_HTTP_CLIENT = new OkHttpClient();

    /**
     * Status reported when checkPrecondition fails, so it stays apart from real http codes and
     * from 0, which means a non-http error.
     */
    private static final int PRECONDITION_FAILED_STATUS_CODE = -1;
    /**
     * The three PROGRESS_ constants drive shouldDispatchProgress: an event needs both 150ms and
     * 256KB since the last one, or 2s regardless of bytes.
     */
    private static final long PROGRESS_MIN_BYTES = 256L * 1024;  // 進度推播最小事件距離（256KB）
    private static final long PROGRESS_MIN_INTERVAL_MS = 150;    // 進度推播最小事件間隔（150ms）
    private static final long PROGRESS_KEEPALIVE_MS = 2000;  // 進度推播心跳間隔（2s）
    /** cancel() 等待執行緒結束的上限。 */
    private static final long CANCEL_AWAIT_TERMINATION_MS = 3000;

    /**
     * 清除未完成下載的續傳資訊與檔案。
     * 找不到續傳資訊或 url 不符時回 false；清除成功回 true。
     */
    public static boolean clearIncompleteFiles(String savePath, String expectedUrl) {
        // Empty or null path has nothing to look up, so nothing is cleared.
        if (savePath == null || savePath.length() == 0) {
            return false;
        }
        ResumeInfo state = ResumeInfo.load(savePath);
        // Without resume info there is nothing marked incomplete; both finishing paths delete
        // resume info, so a completed file is left alone here.
        if (state == null) {
            return false;
        }
        // The url check runs only when expectedUrl is non-empty; a null or empty expectedUrl
        // clears whatever resume info is found.
        if (expectedUrl != null && expectedUrl.length() > 0 && !expectedUrl.equals(state.url)) {
            LogHelper.i(TAG, "clearIncompleteFiles() url mismatch, savePath=" + savePath);
            return false;
        }
        // Resume info goes first, then the partial output file; the file's deletion result is not
        // checked.
        ResumeInfo.delete(savePath);
        File outFile = new File(savePath);
        if (outFile.exists()) {
            outFile.delete();
        }
        LogHelper.i(TAG, "clearIncompleteFiles() cleared savePath=" + savePath);
        return true;
    }

    /**
     * Attached to every event and passed to DownloadManager.finish when run() ends.
     */
    private final String cbid;
    private final String url;
    private final String savePath;
    /**
     * Clamped to at least 1 in the constructor; caps both the planned segment count and the worker
     * pool size.
     */
    private final int maxConnections;   // 最大連線數（總連線上限)
    private final boolean forceRestart; // 忽略斷點續傳，重新下載
    /**
     * Always at least MIN_CHUNK_SIZE after construction.
     */
    private final long chunkSize;
    private final int maxRetry;         // 各階段的最大嘗試次數
    private final int connectTimeoutMs;
    private final int readTimeoutMs;
    private final String userAgent;     // 覆寫 User-Agent；null 時沿用預設
    /**
     * Stored as null when empty so newRequestBuilder checks only for null.
     */
    private final Map<String, String> headers; // 額外請求標頭（Range/If-Range 會被過濾）,null 表示無
    private final FREContext context;

    /**
     * Built per task from BASE_HTTP_CLIENT with this task's timeouts; redirects are followed, so
     * probe, chunks and stream all end up at the final location.
     */
    private final OkHttpClient httpClient;

    /**
     * Volatile because cancel() runs on another thread and every loop, catch block and dispatch()
     * reads it to stop quietly.
     */
    private volatile boolean cancelled = false;
    /**
     * Set from the probe; the streaming path may replace it with the response Content-Length or
     * the byte count read. 0 means unknown and gives percent 0.
     */
    private volatile long total = 0;
    private volatile String probeETag = null;
    private volatile String probeLastModified = null;
    // 失敗時記錄的 http status，供 dispatchError 回報；非 http 錯誤為 0。
    private volatile int failStatusCode = 0;
    /**
     * Besides being reported, a non-null value is a stop signal: workers, downloadChunk and
     * backoff all check it.
     */
    private volatile String failMessage = null;
    // 本次是否從既有續傳資訊接續下載，隨事件回報
    private volatile boolean resumed = false;
    // 本次探測到伺服器是否支援 Range（分段下載路徑才會為 true）
    private volatile boolean rangeSupported = false;
    /**
     * Shared by all workers, so progress sums bytes from every segment.
     */
    private final AtomicLong loaded = new AtomicLong(0);
    /**
     * Every call made through newCall sits here until releaseCall, so disconnectAll can cancel
     * calls blocked in I/O.
     */
    private final Set<Call> activeCalls = Collections.synchronizedSet(new HashSet<Call>());
    /**
     * Set only in runSegmented; workers each advance their own Segment inside it and call save on
     * it.
     */
    private ResumeInfo state = null;
    /**
     * Stays null on the streaming path and before segmented download starts; cancel() checks for
     * null.
     */
    private ExecutorService pool = null;
    /**
     * These two are only touched inside the synchronized shouldDispatchProgress; a time of 0 marks
     * the first call.
     */
    private long lastProgressTime = 0;
    private long lastProgressLoaded = 0;
    /** 目前實際執行任務的 Thread，供 cancel() 等待其結束。 */
    private volatile Thread runningThread;

    /**
     * Normalizes every argument: a chunk size of 0 becomes 10MB, 1000 becomes 64KB, maxRetry 0
     * becomes 6, socketTimeout 0 becomes 30000ms, and maxConnections 0 becomes 1.
     */
    public DownloadTask(String cbid, String url, String savePath,
                        int maxConnections, boolean forceRestart,
                        long chunkSizeBytes, int maxRetry, int socketTimeout,
                        String userAgent, Map<String, String> headers, FREContext context) {
        this.cbid = cbid;
        this.url = url;
        this.savePath = savePath;
        this.maxConnections = maxConnections >= 1 ? maxConnections : 1;
        this.forceRestart = forceRestart;
        // 最低 64KB；0 或負值表示用預設值
        this.chunkSize = chunkSizeBytes <= 0 ? DEFAULT_CHUNK_SIZE : Math.max(MIN_CHUNK_SIZE, chunkSizeBytes);
        this.maxRetry = maxRetry > 0 ? maxRetry : DEFAULT_MAX_RETRY;
        // 連線逾時固定；readTimeout 依傳入值（非正值時用預設）
        this.connectTimeoutMs = DEFAULT_CONNECT_TIMEOUT_MS;
        this.readTimeoutMs = socketTimeout > 0 ? socketTimeout : DEFAULT_READ_TIMEOUT_MS;
        this.userAgent = (userAgent == null || userAgent.length() == 0) ? null : userAgent;
        this.headers = (headers == null || headers.isEmpty()) ? null : headers;
        this.context = context;
        this.httpClient = BASE_HTTP_CLIENT.newBuilder()
                .connectTimeout(connectTimeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(readTimeoutMs, TimeUnit.MILLISECONDS)
                .followRedirects(true)
                .build();
    }

    public String getSavePath() {
        return savePath;
    }

    public String getCbid() {
        return cbid;
    }

    /** 設定執行本 task 的 Thread，供 cancel() 等待其結束。 */
    public void setThread(Thread thread) {
        // If this is never set, cancel() returns without waiting for the task to end.
        this.runningThread = thread;
    }

    public void cancel() {
        // The flag is set before calls are cancelled so the IOExceptions they raise are seen as
        // cancellation in the catch blocks and not reported as errors.
        cancelled = true;
        LogHelper.i(TAG, "cancel() cbid=" + cbid);
        // 立即關閉所有進行中的 HTTP call（讓阻塞的 read 馬上丟 IOException），加速 worker 收斂
        disconnectAll();
        // shutdownNow interrupts worker threads, which also cuts short any backoff sleep. If
        // cancel arrives before the pool exists, runSegmented's polling loop sees the flag and
        // stops.
        if (pool != null) {
            pool.shutdownNow();
        }
        // 等待執行中的 thread 結束（有上限）；不對自己 join
        Thread t = runningThread;
        // A thread joining itself would just sleep the full timeout, so the wait is skipped when
        // cancel() is called from the task's own thread.
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join(CANCEL_AWAIT_TERMINATION_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public void run() {
        LogHelper.i(TAG, "run() cbid=" + cbid + ", url=" + url + ", savePath=" + savePath
                + ", maxConnections=" + maxConnections + ", forceRestart=" + forceRestart
                + ", chunkSize=" + chunkSize + ", maxRetry=" + maxRetry
                + ", connectTimeoutMs=" + connectTimeoutMs + ", readTimeoutMs=" + readTimeoutMs);
        try {
            // Checks run before any network access; a failure is reported with
            // PRECONDITION_FAILED_STATUS_CODE.
            String preconditionError = checkPrecondition();
            if (preconditionError != null) {
                dispatchError(PRECONDITION_FAILED_STATUS_CODE, preconditionError);
                return;
            }

            // Null means the probe was cancelled or failed; the failure details are already in
            // failStatusCode and failMessage.
            ProbeResult probe = probe();
            // 已取消時不回報任何結果
            if (cancelled) {
                return;
            }
            if (probe == null) {
                // probe 失敗，回報 error（保留 http status）
                dispatchError(failStatusCode, failMessage != null ? failMessage : "probe failed");
                return;
            }
            // Copied into fields so workers, If-Range headers and events can read them.
            this.total = probe.total;
            this.probeETag = probe.etag;
            this.probeLastModified = probe.lastModified;
            LogHelper.i(TAG, "probe() cbid=" + cbid + ", rangeSupported=" + probe.rangeSupported
                    + ", total=" + probe.total + ", etag=" + probe.etag
                    + ", lastModified=" + probe.lastModified);
            this.rangeSupported = probe.rangeSupported && probe.total > 0;
            if (rangeSupported) {
                runSegmented();
            } else {
                runStreaming();
            }
        } catch (Throwable throwable) {
            LogHelper.e(TAG, "run() error=" + throwable.toString());
            // 取消時關閉連線會使阻塞中的 I/O 丟例外；已取消則不誤報 error
            if (!cancelled) {
                dispatchError(failStatusCode, throwable.toString());
            }
        } finally {
            // Runs on every exit, including precondition failure and cancellation.
            DownloadManager.finish(cbid, this);
        }
    }

    // ==================== 前置檢查（儲存路徑） ====================

    private String checkPrecondition() {
        // Returns the first problem as a message, or null when the download may start.
        if (url == null || url.length() == 0) {
            return "invalid url";
        }
        if (savePath == null || savePath.length() == 0) {
            return "invalid savePath";
        }

        File outFile = new File(savePath);
        // A path naming an existing directory cannot be opened as the output file.
        if (outFile.isDirectory()) {
            return "savePath is a directory: " + savePath;
        }

        File parent = outFile.getParentFile();
        if (parent != null) {
            // mkdirs can return false when the directory appeared meanwhile, so existence is
            // checked again before giving up.
            if (!parent.exists() && !parent.mkdirs() && !parent.exists()) {
                return "cannot create destination directory: " + parent.getAbsolutePath();
            }
            if (!parent.canWrite()) {
                return "destination directory not writable: " + parent.getAbsolutePath();
            }
        }

        // The permission is checked only for paths on shared external storage outside the app's
        // own external files directory.
        if (needsReadExternalStoragePermission(outFile) && !hasReadExternalStoragePermission()) {
            return "permission denied: android.permission.READ_EXTERNAL_STORAGE not granted";
        }

        return null;
    }

    /**
     * Compares canonical path prefixes. With external root /storage/emulated/0, a target
     * /storage/emulated/0/Download/a.zip needs the permission, while one under
     * getExternalFilesDir(null) does not. Without an Android context, or if the root cannot be
     * resolved, no check is required.
     */
    private boolean needsReadExternalStoragePermission(File outFile) {
        Context context = getAndroidContext();
        if (context == null) {
            return false;
        }

        String target = canonicalOrAbsolutePath(outFile);
        String externalRoot;
        try {
            externalRoot = Environment.getExternalStorageDirectory().getCanonicalPath();
        } catch (IOException e) {
            return false;
        }

        if (!target.startsWith(externalRoot)) {
            return false;
        }

        // The app-private directory under getExternalFilesDir(null) needs no permission;
        // other external storage paths need READ_EXTERNAL_STORAGE.
        File appRoot = context.getExternalFilesDir(null);
        // When the app directory is unavailable, any external path is treated as needing the
        // permission.
        return appRoot == null || !target.startsWith(canonicalOrAbsolutePath(appRoot));
    }

    private boolean hasReadExternalStoragePermission() {
        Context context = getAndroidContext();
        if (context == null) {
            // Without a context the permission cannot be queried and is treated as granted;
            // needsReadExternalStoragePermission already returns false in that case.
            return true;
        }
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    private Context getAndroidContext() {
        if (context == null) {
            return null;
        }
        // getActivity() may throw when the extension context is no longer usable; any Throwable
        // becomes null, which the callers treat as having no context.
        try {
            return context.getActivity();
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * The canonical form resolves ".." and symbolic links so prefix comparisons match; the
     * absolute path is the fallback when resolution fails.
     */
    private static String canonicalOrAbsolutePath(File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            return file.getAbsolutePath();
        }
    }

    // ==================== 探測 ====================

    private static class ProbeResult {
        /**
         * Immutable result of one probe; run() copies its fields into the task.
         */
        final boolean rangeSupported;
        final long total;
        final String etag;
        final String lastModified;

        ProbeResult(boolean rangeSupported, long total, String etag, String lastModified) {
            this.rangeSupported = rangeSupported;
            this.total = total;
            this.etag = etag;
            this.lastModified = lastModified;
        }
    }

    /**
     * 探測伺服器是否支援 Range、總大小、ETag、Last-Modified；以 GET + Range=bytes=0-0 發出。
     *
     * <ul>
     *   <li>206：由 <code>Content-Range: bytes x-y/total</code> 取得總大小則支援分段；
     *       取不到則退整檔串流，總大小待串流回應的 <code>Content-Length</code>。</li>
     *   <li>200：伺服器忽略 Range，退整檔串流。</li>
     *   <li>≥400：改試一次不帶 Range 的 GET（{@link #probeWithoutRange()}）；仍失敗則記錄
     *       <code>failStatusCode/failMessage</code> 後回 null，不再重試。</li>
     *   <li>其他狀態或例外：dispatchRetry 並重試，最多 {@code maxRetry} 次。</li>
     * </ul>
     */
    private ProbeResult probe() {
        String lastError = null;
        // Only the 206, 200 and ≥400 branches leave the loop early; unexpected codes and
        // exceptions fall through to backoff and the next attempt.
        for (int attempt = 1; attempt <= maxRetry; attempt++) {
            if (cancelled) {
                return null;
            }
            Call call = null;
            Response response = null;
            try {
                // Asks for a single byte; the body is never read and the response is closed in
                // finally.
                Request request = newRequestBuilder(url)
                        .header("Range", "bytes=0-0")
                        .build();
                call = newCall(request);
                response = call.execute();
                int code = response.code();
                if (code == HTTP_PARTIAL) {
                    // For "bytes 0-0/1048576" this gives 1048576.
                    long totalSize = parseTotalFromContentRange(response.header("Content-Range"));
                    String etag = response.header("ETag");
                    String lastModified = response.header("Last-Modified");
                    if (totalSize > 0) {
                        return new ProbeResult(true, totalSize, etag, lastModified);
                    }
                    // 206 但 Content-Range 取不到總大小 → 退整檔串流
                    // Without a total from Content-Range, segment boundaries cannot be planned, so
                    // this falls back to streaming even though the server answered 206. This
                    // answer's Content-Length is the one byte asked for, so the total stays unknown.
                    return new ProbeResult(false, 0, etag, lastModified);
                }
                if (code == HTTP_OK) {
                    String etag = response.header("ETag");
                    String lastModified = response.header("Last-Modified");
                    return new ProbeResult(false, headerLong(response, "Content-Length"), etag, lastModified);
                }
                // A rejected Range probe is not retried; one plain GET is tried, and if that also
                // fails the Range probe's own status is what gets recorded.
                if (code >= 400) {
                    LogHelper.i(TAG, "probe() Range request rejected status=" + code + "，改試一次不帶 Range 的一般 GET");
                    ProbeResult fallbackResult = probeWithoutRange();
                    if (fallbackResult != null) {
                        return fallbackResult;
                    }
                    setFailure(code, "probe http status " + code);
                    return null;
                }
                // Any other status, such as 204, is routed into the catch block so it is retried
                // like an I/O error.
                throw new IOException("probe unexpected http status " + code);
            } catch (Throwable throwable) {
                LogHelper.e(TAG, "probe() attempt=" + attempt + ", error=" + throwable.toString());
                lastError = throwable.toString();
                // No retry event is sent after the last attempt, because no retry follows.
                if (attempt < maxRetry) {
                    dispatchRetry("probe", attempt, lastError);
                }
            } finally {
                // Runs on the return paths too, so every response is closed and every call leaves
                // activeCalls.
                closeQuietly(response);
                releaseCall(call);
            }
            backoff(attempt);
        }
        // A cancelled probe records no failure, so run() returns without an error event.
        if (cancelled) {
            return null;
        }
        setFailure(0, lastError != null ? lastError : "probe failed after " + maxRetry + " attempts");
        return null;
    }

    /**
     * Range=0-0 探測被拒（http status ≥400）時，改試一次<b>不帶 Range</b>的一般 GET（不重試）。
     *
     * <ul>
     *   <li>200 → 視為不支援分段，走單線串流。</li>
     *   <li>其他狀態或例外 → 回 null。</li>
     * </ul>
     */
    private ProbeResult probeWithoutRange() {
        // Issues a plain GET once. Only the status and headers are used; the body is dropped when
        // the response is closed in finally.
        Call call = null;
        Response response = null;
        try {
            Request request = newRequestBuilder(url).build();
            call = newCall(request);
            response = call.execute();
            int code = response.code();
            if (code == HTTP_OK) {
                LogHelper.i(TAG, "probeWithoutRange() 成功 status=200，視為不支援分段，走單線串流");
                return new ProbeResult(false, headerLong(response, "Content-Length"),
                        response.header("ETag"), response.header("Last-Modified"));
            }
            LogHelper.i(TAG, "probeWithoutRange() 仍然失敗 status=" + code);
            return null;
        } catch (Throwable throwable) {
            LogHelper.i(TAG, "probeWithoutRange() error=" + throwable.toString());
            return null;
        } finally {
            closeQuietly(response);
            releaseCall(call);
        }
    }

    private static long parseTotalFromContentRange(String contentRange) {
        if (contentRange == null) {
            return 0;
        }
        int slash = contentRange.lastIndexOf('/');
        if (slash < 0 || slash + 1 >= contentRange.length()) {
            return 0;
        }
        String totalPart = contentRange.substring(slash + 1).trim();
        if ("*".equals(totalPart)) {
            return 0;
        }
        try {
            return Long.parseLong(totalPart);
        } catch (Throwable throwable) {
            return 0;
        }
    }

    /**
     * A missing or unparsable header gives 0, which callers treat as unknown.
     */
    private static long headerLong(Response resp, String name) {
        String value = resp.header(name);
        if (value == null) {
            return 0;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (Throwable throwable) {
            return 0;
        }
    }

    // ==================== 【伺服器】支援分段下載 (Range) ====================

    private void runSegmented() throws Exception {
        File outFile = new File(savePath);
        // forceRestart：先刪掉舊續傳資訊與舊檔案
        if (forceRestart) {
            ResumeInfo.delete(savePath);
            if (outFile.exists()) {
                outFile.delete();
            }
            LogHelper.i(TAG, "runSegmented() forceRestart cbid=" + cbid);
        }
        // Resuming needs the same total, an existing file already at the full preallocated length,
        // the same resource by ETag, Last-Modified or url, and segments that ResumeInfo reports as
        // valid.
        ResumeInfo saved = forceRestart ? null : ResumeInfo.load(savePath);
        boolean canResume = saved != null && saved.total == total
                && outFile.exists() && outFile.length() == total
                && sameResource(saved)
                && saved.segmentsAreValid();
        this.resumed = canResume;
        if (canResume) {
            this.state = saved;
            LogHelper.i(TAG, "runSegmented() resume cbid=" + cbid + ", loaded=" + state.loaded() + "/" + total);
        } else {
            // A fresh start discards stale resume info and any old file so no old bytes survive
            // into the new download.
            ResumeInfo.delete(savePath);
            if (outFile.exists()) {
                outFile.delete();
            }
            ensureParentDir(outFile);
            // 依總大小決定實際連線數：每段至少 MIN_SEGMENT_SIZE，至少一條
            int actualConnections = (int) Math.max(1, Math.min(maxConnections, total / MIN_SEGMENT_SIZE));
            ResumeInfo fresh = new ResumeInfo();
            fresh.url = url;
            fresh.total = total;
            fresh.etag = probeETag;
            fresh.lastModified = probeLastModified;
            fresh.segments.addAll(planSegments(total, actualConnections));
            this.state = fresh;
            // Resume info is written before any data is fetched, so a later run can find it even
            // if this one is interrupted.
            if (!state.save(savePath)) {
                // 初始續傳資訊無法落盤：清理並回 error，不讓無續傳資訊的下載繼續
                ResumeInfo.delete(savePath);
                throw new IOException("cannot save resume info for " + savePath);
            }
            // The file reaches its full length before any worker writes, so each worker can seek
            // to its own offset; this length is also what canResume checks next time.
            preallocateFile(outFile, total);
            LogHelper.i(TAG, "runSegmented() fresh cbid=" + cbid + ", total=" + total + ", connections=" + actualConnections);
        }
        // Seeds the shared counter with bytes already on disk so progress continues from the
        // resumed amount.
        loaded.set(state.loaded());

        // 蒐集尚未完成的 segment 交給獨立 worker（每個各自維護自己的 Range）。
        List<Segment> pendingSegments = new ArrayList<Segment>();
        for (int i = 0; i < state.segments.size(); i++) {
            Segment segment = state.segments.get(i);
            if (!segment.isDone()) {
                pendingSegments.add(segment);
            }
        }

        if (!pendingSegments.isEmpty()) {
            // Resumed state can hold more pending segments than maxConnections; the pool caps
            // concurrency and the extra workers queue.
            pool = Executors.newFixedThreadPool(Math.min(maxConnections, pendingSegments.size()));
            for (int i = 0; i < pendingSegments.size(); i++) {
                pool.execute(new SegmentWorker(pendingSegments.get(i)));
            }
            // shutdown lets queued workers still run but accepts no new ones, so awaitTermination
            // returns only once every worker has finished.
            pool.shutdown();
            // 以短超時輪詢等待 worker 結束，取消時立即放手
            while (!pool.awaitTermination(200, TimeUnit.MILLISECONDS)) {
                if (cancelled) {
                    pool.shutdownNow();
                    return;
                }
            }
        }

        if (cancelled) {
            // 取消：保留續傳資訊供下次接續
            return;
        }
        // Holds the first failure any worker recorded; once it is set the other workers stop at
        // their next check.
        if (failMessage != null) {
            dispatchError(failStatusCode, failMessage);
            return;
        }
        // Covers workers that ended without recording a failure while bytes were still left in
        // some segment.
        if (!state.isDone()) {
            dispatchError(0, "download incomplete: " + state.loaded() + "/" + total);
            return;
        }

        // 完成：刪除續傳資訊（檔案本身就是目標檔），並回報
        ResumeInfo.delete(savePath);
        dispatchProgress(true);
        dispatchComplete();
    }

    /**
     * ETag is compared first, then Last-Modified, then the url, using the first validator both
     * sides have. Two different ETags mean a different resource even if the urls match.
     */
    private boolean sameResource(ResumeInfo loaded) {
        if (hasText(probeETag) && hasText(loaded.etag)) {
            return probeETag.equals(loaded.etag);
        }
        if (hasText(probeLastModified) && hasText(loaded.lastModified)) {
            return probeLastModified.equals(loaded.lastModified);
        }
        return url.equals(loaded.url);
    }

    private static boolean hasText(String value) {
        return value != null && value.length() > 0;
    }

    private static long parseContentRangeStart(String contentRange) {
        if (contentRange == null) {
            return -1;
        }
        String trimmed = contentRange.trim();
        if (!trimmed.startsWith("bytes ")) {
            return -1;
        }
        String rest = trimmed.substring("bytes ".length());
        int dash = rest.indexOf('-');
        if (dash <= 0) {
            return -1;
        }
        try {
            return Long.parseLong(rest.substring(0, dash).trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Splits [0, total) into inclusive ranges, each with its cursor at the range start. Total 10
     * with 3 connections gives perPart 3 and rest 1, so the ranges are 0-3, 4-6 and 7-9.
     */
    private static List<Segment> planSegments(long total, int connections) {
        List<Segment> segments = new ArrayList<Segment>();
        int count = connections >= 1 ? connections : 1;
        long perPart = total / count;
        long rest = total % count;
        long cursor = 0;
        for (int index = 0; index < count; index++) {
            // 前 rest 段多分 1 byte，使各段總和等於 total
            long partLength = perPart + (index < rest ? 1 : 0);
            // A zero-length part appears only when total is smaller than the count, e.g. total 2
            // over 3 parts; it is skipped so no empty segment is made.
            if (partLength <= 0) {
                continue;
            }
            segments.add(new Segment(cursor, cursor + partLength - 1, cursor));
            cursor += partLength;
        }
        // Keeps the list non-empty when every part was skipped.
        if (segments.isEmpty()) {
            segments.add(new Segment(0, total - 1, 0));
        }
        return segments;
    }

    /**
     * The mkdirs result is ignored; checkPrecondition has already made sure the directory exists
     * and is writable.
     */
    private static void ensureParentDir(File outFile) {
        File parent = outFile.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
    }

    /** 預先配置檔案至 total 大小，供各分段以隨機存取寫入。 */
    private static void preallocateFile(File outFile, long total) throws IOException {
        RandomAccessFile raf = null;
        try {
            // The file was deleted just before this call, so setLength grows a new file to exactly
            // total bytes.
            raf = new RandomAccessFile(outFile, "rw");
            raf.setLength(total);
        } finally {
            closeQuietly(raf);
        }
    }

    /**
     * 從 segment.cursor 下載到 end（含），最多嘗試 maxRetry 次。
     *
     * <p>以下情況記錄失敗並直接回 false，不重試：<br>
     *  - HTTP 200：If-Range 不符，資源在伺服器上已變更。<br>
     *  - http status ≥400。<br>
     *  - Content-Range 起點與 cursor 不符。
     */
    private boolean downloadChunk(RandomAccessFile raf, Segment segment, long end) {
        // Each attempt asks only for what is still missing, because the cursor advances as bytes
        // are written. If a 10MB chunk breaks after 4MB, the next attempt requests bytes=4194304
        // through the same end.
        for (int attempt = 1; attempt <= maxRetry; attempt++) {
            if (cancelled) {
                return false;
            }
            // Another worker has failed, so this one stops.
            if (failMessage != null) {
                return false;
            }
            Call call = null;
            Response response = null;
            InputStream input = null;
            try {
                Request.Builder builder = newRequestBuilder(url)
                        .header("Range", "bytes=" + segment.cursor + "-" + end);
                // 弱 ETag 不用於 If-Range，改帶 Last-Modified
                if (hasText(probeETag) && !probeETag.startsWith("W/")) {
                    builder.header("If-Range", probeETag);
                } else if (hasText(probeLastModified)) {
                    builder.header("If-Range", probeLastModified);
                }
                call = newCall(builder.build());
                response = call.execute();
                int code = response.code();
                // 200 means the full resource was sent in place of the range, so writing it at the
                // cursor would corrupt the file. This is final for every worker.
                if (code == HTTP_OK) {
                    setFailure(0, "resource changed on server during download (If-Range mismatch, expected 206 got 200)");
                    return false;
                }
                if (code >= 400) {
                    setFailure(code, "chunk http status " + code);
                    return false;
                }
                if (code != HTTP_PARTIAL) {
                    throw new IOException("chunk unexpected http status " + code);
                }
                long responseStart = parseContentRangeStart(response.header("Content-Range"));
                // Writing at a start other than the cursor would put bytes at the wrong offset, so
                // a mismatch fails the download without retrying.
                if (responseStart < 0 || responseStart != segment.cursor) {
                    setFailure(0, "chunk content-range mismatch, expected start=" + segment.cursor
                            + ", got header=" + response.header("Content-Range"));
                    return false;
                }
                // Seeks on every attempt because the cursor may have moved. Each worker has its
                // own RandomAccessFile, so seeks in different workers do not interfere.
                raf.seek(segment.cursor);
                ResponseBody body = response.body();
                if (body == null) {
                    throw new IOException("chunk response has no body");
                }
                input = new BufferedInputStream(body.byteStream(), BUFFER_SIZE);
                byte[] buffer = new byte[BUFFER_SIZE];
                int read;
                while ((read = input.read(buffer)) > 0) {
                    if (cancelled) {
                        return false;
                    }
                    // 伺服器若回傳比要求更長的 body，最多只寫到 end，
                    // 絕不越過分段邊界寫入檔案。
                    long remaining = end - segment.cursor + 1;
                    // Example: end 999, cursor 990 and a 64KB read leave 10 bytes remaining, so
                    // only 10 are written.
                    if (read > remaining) {
                        read = (int) remaining;
                    }
                    if (read <= 0) {
                        break;
                    }
                    raf.write(buffer, 0, read);
                    segment.cursor += read;
                    // Counted on the shared total, so throttled progress events reflect all
                    // workers together.
                    loaded.addAndGet(read);
                    dispatchProgress(false);
                    if (segment.cursor > end) {
                        break;
                    }
                }
                // A short body is treated as an I/O error, so the next attempt resumes from where
                // the bytes stopped.
                if (segment.cursor <= end) {
                    // 伺服器提前斷流：走 catch 分支進行 retry
                    throw new IOException("chunk truncated at " + segment.cursor + "/" + end);
                }
                return true;
            } catch (Throwable throwable) {
                // 取消時不再記錄與回報 retry
                if (cancelled) {
                    return false;
                }
                LogHelper.e(TAG, "downloadChunk() attempt=" + attempt
                        + ", cursor=" + segment.cursor + ", error=" + throwable.toString());
                if (attempt < maxRetry) {
                    dispatchRetry("chunk", attempt, throwable.toString());
                }
            } finally {
                closeQuietly(input);
                closeQuietly(response);
                releaseCall(call);
            }
            backoff(attempt);
        }
        // Exhausting attempts records a failure, which also stops the other workers, unless
        // another failure was recorded first or the task was cancelled.
        if (!cancelled && failMessage == null) {
            setFailure(0, "chunk failed after " + maxRetry + " attempts");
        }
        return false;
    }

    // ==================== worker：單一 segment 的分段下載 ====================

    /**
     * 單一 segment 的下載 worker：自己開一個 {@code RandomAccessFile}，逐 chunk 下載，
     * 每完成一個 chunk 就儲存續傳資訊並回報 block。
     */
    private class SegmentWorker implements Runnable {
        /**
         * Only this worker advances this segment's cursor.
         */
        private final Segment segment;

        SegmentWorker(Segment segment) {
            this.segment = segment;
        }

        @Override
        public void run() {
            RandomAccessFile raf = null;
            try {
                // Opens its own handle on the preallocated file so its file position is
                // independent of the other workers.
                raf = new RandomAccessFile(savePath, "rw");
                while (!cancelled && failMessage == null && !segment.isDone()) {
                    // The chunk ends at the segment end if that comes first. Cursor 0, a 10MB
                    // chunk and a segment ending at 15MB-1 give 0..10485759, then
                    // 10485760..15728639.
                    long chunkEnd = Math.min(segment.cursor + chunkSize - 1, segment.end);
                    if (!downloadChunk(raf, segment, chunkEnd)) {
                        break;
                    }
                    // Saved after each full chunk, so the resume info on disk reflects chunk
                    // boundaries.
                    state.save(savePath);
                    dispatchBlock();
                }
            } catch (Throwable throwable) {
                LogHelper.e(TAG, "SegmentWorker error=" + throwable.toString());
                setFailure(0, throwable.toString());
            } finally {
                closeQuietly(raf);
            }
        }
    }

    // ==================== 退整檔串流路徑（伺服器忽略了 Range，換退整檔串流） ====================

    private void runStreaming() {
        // Streaming cannot resume, so each attempt deletes resume info and the file and resets
        // loaded to zero.
        File outFile = new File(savePath);
        ensureParentDir(outFile);
        String lastError = null;
        for (int attempt = 1; attempt <= maxRetry; attempt++) {
            if (cancelled) {
                return;
            }
            Call call = null;
            Response response = null;
            InputStream input = null;
            FileOutputStream output = null;
            try {
                ResumeInfo.delete(savePath);
                if (outFile.exists()) {
                    outFile.delete();
                }
                loaded.set(0);
                Request request = newRequestBuilder(url).build();
                call = newCall(request);
                response = call.execute();
                int code = response.code();
                // http error 不重試，直接回報 error
                if (code >= 400) {
                    setFailure(code, "stream http status " + code);
                    dispatchError(failStatusCode, failMessage);
                    return;
                }
                // 206 is accepted as well; any other code goes to the catch block and is retried.
                if (code != HTTP_OK && code != HTTP_PARTIAL) {
                    throw new IOException("stream unexpected http status " + code);
                }
                // Replaces the probed total only when the header gives a positive value; otherwise
                // the probed value, possibly 0, is kept.
                long contentLength = headerLong(response, "Content-Length");
                if (contentLength > 0) {
                    total = contentLength;
                }
                ResponseBody body = response.body();
                if (body == null) {
                    throw new IOException("stream response has no body");
                }
                input = new BufferedInputStream(body.byteStream(), BUFFER_SIZE);
                // Opened without append, so each attempt writes from the start of a fresh file.
                output = new FileOutputStream(outFile, false);
                byte[] buffer = new byte[BUFFER_SIZE];
                int read;
                while ((read = input.read(buffer)) > 0) {
                    if (cancelled) {
                        return;
                    }
                    output.write(buffer, 0, read);
                    loaded.addAndGet(read);
                    dispatchProgress(false);
                }
                output.flush();
                long downloaded = loaded.get();
                // Example: a Content-Length of 1000 with 800 bytes read throws, and the next
                // attempt downloads the whole file again.
                if (total > 0 && downloaded != total) {
                    // 實際大小與 Content-Length 不符 → 丟出例外交給 catch 分支重試
                    throw new IOException("stream truncated " + downloaded + "/" + total);
                }
                // An unknown size becomes the byte count read, so the final progress event reports
                // percent 1.0.
                if (total <= 0) {
                    total = downloaded;
                }
                // 完成：強制回報最終進度，再回報 block 與 complete
                dispatchProgress(true);
                dispatchBlock();
                dispatchComplete();
                return;
            } catch (Throwable throwable) {
                // 取消引發的 IO 例外不是真正的下載失敗，直接結束
                if (cancelled) {
                    return;
                }
                LogHelper.e(TAG, "runStreaming() attempt=" + attempt + ", error=" + throwable.toString());
                // Kept aside rather than recorded, so that the retry waits and a later http error
                // is reported with its own status.
                lastError = throwable.toString();
                if (attempt < maxRetry) {
                    dispatchRetry("stream", attempt, throwable.toString());
                }
            } finally {
                closeQuietly(input);
                closeQuietly(output);
                closeQuietly(response);
                releaseCall(call);
            }
            backoff(attempt);
        }
        if (!cancelled) {
            // Only http errors call setFailure on this path, and they return early, so the status
            // here is whatever failStatusCode already held, normally 0.
            dispatchError(failStatusCode, lastError != null ? lastError : "stream failed after " + maxRetry + " attempts");
        }
    }

    // ==================== 共用工具 ====================

    private Request.Builder newRequestBuilder(String requestUrl) {
        // Custom headers are set first; Accept-Encoding and User-Agent are then set with header(),
        // which replaces same-named values, so a custom Accept-Encoding never takes effect and a
        // custom User-Agent does only when userAgent is null. Callers add Range and If-Range after
        // this returns.
        Request.Builder builder = new Request.Builder().url(requestUrl).get();
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                String name = entry.getKey();
                String value = entry.getValue();
                // Entries with an empty name or a null value are skipped, not sent.
                if (name == null || name.length() == 0 || value == null) {
                    continue;
                }
                // Range / If-Range 由分段邏輯自動管理,不允許被自訂 header 覆寫以免搞亂斷點續傳
                if (name.equalsIgnoreCase("Range") || name.equalsIgnoreCase("If-Range")) {
                    continue;
                }
                builder.header(name, value);
            }
        }
        // 固定要求未壓縮內容，Range 位移與 Content-Length 皆以原始位元組計算
        builder.header("Accept-Encoding", "identity");
        if (userAgent != null) {
            builder.header("User-Agent", userAgent);
        }
        return builder;
    }

    /**
     * Each call made here is matched by a releaseCall in a finally block, so activeCalls holds
     * only calls still in progress.
     */
    private Call newCall(Request request) {
        Call call = httpClient.newCall(request);
        activeCalls.add(call);
        return call;
    }

    private void releaseCall(Call call) {
        if (call == null) {
            return;
        }
        activeCalls.remove(call);
    }

    /**
     * 關閉此 task 的所有進行中 HTTP call（讓阻塞 read 立即丟 IOException），供 cancel 用。
     */
    private void disconnectAll() {
        // The snapshot is taken while holding the set's lock, as iterating a synchronizedSet
        // requires. The calls are cancelled after the lock is released, so releaseCall in other
        // threads is never blocked by a cancel.
        Call[] calls;
        synchronized (activeCalls) {
            calls = activeCalls.toArray(new Call[activeCalls.size()]);
            activeCalls.clear();
        }
        for (int i = 0; i < calls.length; i++) {
            try {
                calls[i].cancel();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Closing the response releases its connection back to the client.
     */
    private static void closeQuietly(Response response) {
        if (response != null) {
            try {
                response.close();
            } catch (Throwable ignored) {
            }
        }
    }

    private static void closeQuietly(InputStream input) {
        if (input != null) {
            try {
                input.close();
            } catch (Throwable ignored) {
            }
        }
    }

    private static void closeQuietly(FileOutputStream output) {
        if (output != null) {
            try {
                output.close();
            } catch (Throwable ignored) {
            }
        }
    }

    private static void closeQuietly(RandomAccessFile raf) {
        if (raf != null) {
            try {
                raf.close();
            } catch (Throwable ignored) {
            }
        }
    }

    /** 退避：等待 attempt × RETRY_BASE_DELAY_MS，上限 RETRY_MAX_DELAY_MS；已取消或已失敗時不等待。 */
    private void backoff(int attempt) {
        // Skips the wait when the task is stopping, so a cancel or another worker's failure ends
        // retries right away.
        if (cancelled || failMessage != null) {
            return;
        }
        long delay = Math.min(RETRY_MAX_DELAY_MS, RETRY_BASE_DELAY_MS * attempt);
        try {
            Thread.sleep(delay);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** 記錄第一次失敗的 http status 與訊息，供 dispatchError 回報；已有失敗時不覆寫。 */
    private synchronized void setFailure(int statusCode, String message) {
        // Synchronized so that when workers fail at the same time, only the first status and
        // message are kept.
        if (failMessage != null) {
            return;
        }
        this.failStatusCode = statusCode;
        this.failMessage = (message != null) ? message : "unknown error";
    }

    // ==================== 事件派送 ====================

    private synchronized boolean shouldDispatchProgress(long now, long loadedValue) {
        // The first call only sets the baseline, so no progress event goes out until a later call
        // passes the thresholds.
        if (this.lastProgressTime == 0) {
            this.lastProgressTime = now;
            this.lastProgressLoaded = loadedValue;
            return false;
        }

        long elapsed = now - this.lastProgressTime;
        long delta = loadedValue - this.lastProgressLoaded;
        // Example: 150ms and 300KB since the last event gives true; 100ms and 1MB gives false; 2s
        // with no new bytes gives true. The keepalive only fires when this is called, i.e. after
        // bytes arrive.
        boolean shouldDispatch = (elapsed >= PROGRESS_MIN_INTERVAL_MS && delta >= PROGRESS_MIN_BYTES)
                || elapsed >= PROGRESS_KEEPALIVE_MS;

        if (shouldDispatch) {
            this.lastProgressTime = now;
            this.lastProgressLoaded = loadedValue;
        }

        return shouldDispatch;
    }

    private void dispatchProgress(boolean force) {
        long current = loaded.get();
        // A forced event bypasses the throttle but does not move the baseline.
        if (!force && !shouldDispatchProgress(System.currentTimeMillis(), current)) {
            return;
        }

        long totalValue = total;
        HashMap<String, Object> evt = new HashMap<String, Object>();
        evt.put("type", "progress");
        evt.put("loaded", current);
        evt.put("total", totalValue);
        // A fraction from 0 to 1, not a percentage: 512 of 1024 bytes gives 0.5.
        evt.put("percent", totalValue > 0 ? (double) current / (double) totalValue : 0D);
        this.dispatch(evt);
    }

    /**
     * 回報 block：分段下載每完成一個 chunk，或串流下載完成時。
     */
    private void dispatchBlock() {
        HashMap<String, Object> evt = new HashMap<String, Object>();
        evt.put("type", "block");
        evt.put("loaded", loaded.get());
        evt.put("total", total);
        this.dispatch(evt);
    }

    private void dispatchComplete() {
        HashMap<String, Object> evt = new HashMap<String, Object>();
        evt.put("type", "complete");
        // Always reports 200, even when the data arrived through 206 responses.
        evt.put("statusCode", 200);
        this.dispatch(evt);
    }

    private void dispatchError(int statusCode, String message) {
        HashMap<String, Object> evt = new HashMap<String, Object>();
        evt.put("type", "error");
        evt.put("statusCode", statusCode);
        evt.put("message", message != null ? message : "unknown error");
        this.dispatch(evt);
    }

    /**
     * 回報正在重試。
     * <p>
     * stage: {@code "probe"} 探測／{@code "chunk"} 分段下載路徑／{@code "stream"} 單線串流路徑。
     */
    private void dispatchRetry(String stage, int attempt, String message) {
        HashMap<String, Object> evt = new HashMap<String, Object>();
        evt.put("type", "retry");
        evt.put("stage", stage);
        evt.put("attempt", attempt);
        evt.put("maxRetry", maxRetry);
        evt.put("message", message != null ? message : "unknown error");
        this.dispatch(evt);
    }

    private void dispatch(HashMap<String, Object> evt) {
        // 已取消後不再對外回報任何事件
        if (cancelled) {
            return;
        }
        // Fields added to every event: the task's cbid plus the current resumed and rangeSupported
        // values, which are still false during the probe.
        evt.put("cbid", cbid);
        evt.put("resumed", resumed);
        evt.put("rangeSupported", rangeSupported);
        String json = Hashon.createInstance().fromHashMap(evt);
        try {
            // Exceptions from the dispatch are logged and swallowed, so a failed event never stops
            // the download.
            this.context.dispatchStatusEventAsync("native_event", json);
        } catch (Throwable throwable) {
            LogHelper.e(TAG, "dispatch() error=" + throwable.toString() + ", json=" + json);
        }
    }

}
