/*
 * Keeps at most one registered download task per callback id and serializes work on each save path
 * through a per-path lock object. start() cancels any task under the same cbid or writing the same
 * path, registers a new DownloadTask and runs it on its own daemon thread. cancel() and
 * clearIncomplete() take the same path lock, so they cannot interleave with a start on that path.
 * Locks live in a map of weak references, so a lock can be collected once no thread holds it, and
 * its entry is purged on a later lookup. Tasks unregister through finish(), which removes the
 * entry only if it still points at that task.
 */
package com.gardaza.ane.java.download;

import com.adobe.fre.FREContext;
import com.gardaza.ane.java.LogHelper;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadManager {

    private static final String TAG = "DownloadManager";

    /**
     * Registered task per cbid. The only removal made outside a path lock, in finish(), uses
     * remove(key, value), so it drops only the exact task it was given.
     */
    private static final Map<String, DownloadTask> TASKS = new ConcurrentHashMap<String, DownloadTask>();

    /** Per-save-path locks so concurrent start()/cancel() do not race with clearIncomplete(). */
    private static final ConcurrentHashMap<String, SavePathLockRef> SAVE_PATH_LOCKS =
            new ConcurrentHashMap<String, SavePathLockRef>();

    /** Released weakly; stale lock references are drained when fetching a lock. */
    private static final ReferenceQueue<Object> LOCK_REF_QUEUE = new ReferenceQueue<Object>();

    private DownloadManager() {
    }

    /**
     * Removes map entries whose lock has been collected; remove(key, value) leaves the entry alone
     * if another thread already installed a newer reference for the same path.
     */
    private static void drainStaleLockRefs() {
        Reference<?> ref;
        while ((ref = LOCK_REF_QUEUE.poll()) != null) {
            if (ref instanceof SavePathLockRef) {
                SavePathLockRef staleRef = (SavePathLockRef) ref;
                SAVE_PATH_LOCKS.remove(staleRef.savePath, staleRef);
            }
        }
    }

    /**
     * Returns the one live lock object for savePath. The returned object stays reachable only
     * while a caller holds it, as the synchronized blocks do; after that it may be collected and a
     * later call can hand out a new lock.
     */
    private static Object lockFor(String savePath) {
        drainStaleLockRefs();
        Object lock;
        SavePathLockRef ref;
        SavePathLockRef newRef;
        // Loops because putIfAbsent or replace fails when another thread installed or swapped the
        // entry first; the next pass then returns that thread's lock.
        while (true) {
            ref = SAVE_PATH_LOCKS.get(savePath);
            lock = ref != null ? ref.get() : null;
            if (lock != null) {
                return lock;
            }
            lock = new Object();
            newRef = new SavePathLockRef(savePath, lock);
            // Install a fresh lock atomically; retry if another thread changed the entry meanwhile.
            if (ref == null ? SAVE_PATH_LOCKS.putIfAbsent(savePath, newRef) == null
                    : SAVE_PATH_LOCKS.replace(savePath, ref, newRef)) {
                return lock;
            }
        }
    }

    public static void start(String cbid, String url, String savePath, int threads, boolean resumeEnabled,
                             long resumeFileSize, int connectTimeout, int readTimeout, String userAgent,
                             Map<String, String> headers, FREContext context) {
        if (cbid == null || cbid.isEmpty()) {
            LogHelper.e(TAG, "start() invalid cbid");
            return;
        }
        if (context == null) {
            LogHelper.e(TAG, "start() null context, cbid=" + cbid);
            return;
        }
        // With a null or empty savePath the task runs without a path lock and is never put in
        // TASKS, so cancel() with this cbid does not reach it.
        if (savePath == null || savePath.isEmpty()) {
            // No savePath: the task is still started, but not registered.
            DownloadTask task = new DownloadTask(cbid, url, savePath, threads, !resumeEnabled, resumeFileSize,
                    connectTimeout, readTimeout, userAgent, headers, context);
            Thread worker = new Thread(task, "ane-download-" + cbid);
            worker.setDaemon(true);
            // setThread comes before start() so the task already holds its thread reference when
            // it begins running; as a daemon thread it does not keep the JVM alive.
            task.setThread(worker);
            worker.start();
            LogHelper.e(TAG, "start() invalid savePath, cbid=" + cbid);
            return;
        }

        // Reusing a cbid for a different file must cancel the old download first.
        DownloadTask stale = TASKS.get(cbid);
        if (stale != null && !savePath.equals(stale.getSavePath())) {
            // Takes the old path's lock on its own, before the new path's lock below, so the two
            // locks are never held together; the identity check skips the cancel if the entry was
            // replaced or removed meanwhile.
            synchronized (lockFor(stale.getSavePath())) {
                DownloadTask registered = TASKS.get(cbid);
                if (registered == stale) {
                    TASKS.remove(cbid, registered);
                    LogHelper.i(TAG, "start() cbid reused for a different savePath, cancel stale task, cbid=" + cbid);
                    registered.cancel();
                }
            }
        }

        synchronized (lockFor(savePath)) {
            // Same cbid always runs at most one download: cancel the previous one first.
            DownloadTask previous = TASKS.remove(cbid);
            if (previous != null) {
                LogHelper.i(TAG, "start() replace running task, cbid=" + cbid);
                previous.cancel();
            }
            cancelAllForSavePathLocked(savePath);

            // resumeEnabled is passed to the task constructor negated.
            DownloadTask task = new DownloadTask(cbid, url, savePath, threads, !resumeEnabled, resumeFileSize,
                    connectTimeout, readTimeout, userAgent, headers, context);
            TASKS.put(cbid, task);
            Thread worker = new Thread(task, "ane-download-" + cbid);
            worker.setDaemon(true);
            task.setThread(worker);
            worker.start();
        }

        LogHelper.i(TAG, "start() cbid=" + cbid + ", url=" + url);
    }

    public static void cancel(String cbid) {
        if (cbid == null || cbid.isEmpty()) {
            LogHelper.e(TAG, "cancel() invalid cbid");
            return;
        }
        DownloadTask task = TASKS.get(cbid);
        if (task == null) {
            LogHelper.i(TAG, "cancel() no active task, cbid=" + cbid);
            return;
        }
        // Re-reads the entry under the lock because start() or finish() may have replaced or
        // removed it between the unlocked get and acquiring the lock.
        synchronized (lockFor(task.getSavePath())) {
            DownloadTask registered = TASKS.get(cbid);
            if (registered != task) {
                LogHelper.i(TAG, "cancel() task already replaced, cbid=" + cbid);
                return;
            }
            TASKS.remove(cbid, registered);
            registered.cancel();
        }
        LogHelper.i(TAG, "cancel() cbid=" + cbid);
    }

    public static boolean clearIncomplete(String savePath, String keepResumeUrl) {
        if (savePath == null || savePath.isEmpty()) {
            LogHelper.e(TAG, "clearIncomplete() invalid savePath");
            return false;
        }
        // Returns whatever DownloadTask.clearIncompleteFiles reports; holding the path lock keeps
        // a start() on the same path from registering a task until the files are cleared.
        synchronized (lockFor(savePath)) {
            // Stop any in-flight download for this path before clearing its files.
            cancelAllForSavePathLocked(savePath);
            return DownloadTask.clearIncompleteFiles(savePath, keepResumeUrl);
        }
    }

    /** Caller must hold lockFor(savePath). */
    private static void cancelAllForSavePathLocked(String savePath) {
        if (savePath == null || savePath.isEmpty()) {
            return;
        }
        // ConcurrentHashMap iteration tolerates removals during the loop; remove(key, task)
        // succeeds only for tasks still registered, so one already removed by finish() or another
        // caller is skipped.
        for (Map.Entry<String, DownloadTask> entry : TASKS.entrySet()) {
            DownloadTask task = entry.getValue();
            if (task == null || !savePath.equals(task.getSavePath())) {
                continue;
            }
            if (TASKS.remove(entry.getKey(), task)) {
                LogHelper.i(TAG, "cancelled running task cbid=" + entry.getKey() + ", savePath=" + savePath);
                task.cancel();
            }
        }
    }

    /** Package-private: unregisters the task if it is still the one registered for cbid. */
    static void finish(String cbid, DownloadTask task) {
        if (cbid == null) {
            return;
        }
        // The conditional removal keeps a finishing old task from unregistering a newer task that
        // start() put under the same cbid.
        TASKS.remove(cbid, task);
    }

    /** Weak ref to a save-path lock; the queue drains entries after their lock is GC'd. */
    private static final class SavePathLockRef extends WeakReference<Object> {

        final String savePath;

        /**
         * Registering with LOCK_REF_QUEUE makes this reference show up there once its lock is
         * cleared; savePath is kept so drainStaleLockRefs knows which key to remove.
         */
        SavePathLockRef(String savePath, Object referent) {
            super(referent, LOCK_REF_QUEUE);
            this.savePath = savePath;
        }
    }
}
