/*
 * Holds the persisted state of a segmented download: the source url, total size, server validators
 * and a list of byte ranges, each with a cursor marking the next byte to fetch. save() serializes
 * it as JSON through Hashon into a sidecar file next to the target, and load() parses that file
 * back, returning null whenever a field or segment looks unusable. segmentsAreValid() is the
 * stricter check that the ranges tile 0 to total with no gaps or overlaps, while loaded() and
 * isDone() sum or test the segment cursors.
 */
package com.gardaza.ane.java.download;

import com.gardaza.ane.java.Hashon;
import com.gardaza.ane.java.LogHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Resume info (.resumeinfo) for the segmented download.
 * Persists each segment's download cursor so downloads can resume across sessions.
 */
public class ResumeInfo {

    private static final String TAG = "DownloadResumeInfo";

    public static final String SUFFIX = ".resumeinfo";

    public String url = "";
    /**
     * Remote size in bytes; load() treats 0 or less as no usable info.
     */
    public long total = 0;
    /** ETag returned by the server. */
    public String etag = "";
    /** Last-Modified returned by the server. */
    public String lastModified = "";
    public final List<Segment> segments = new ArrayList<Segment>();

    /**
     * The sidecar path is the save path plus the suffix, so "game.zip" gives
     * "game.zip.resumeinfo".
     */
    public static String pathFor(String savePath) {
        return savePath + SUFFIX;
    }

    /** Total downloaded bytes across all segments. */
    public long loaded() {
        // Sums cursor - start per segment; segments [0,49] with cursor 30 and [50,99] with cursor
        // 60 give 30 + 10 = 40 bytes.
        long sum = 0;
        for (int i = 0; i < segments.size(); i++) {
            sum += segments.get(i).loaded();
        }
        return sum;
    }

    /** Whether every segment has finished. */
    public boolean isDone() {
        for (int i = 0; i < segments.size(); i++) {
            if (!segments.get(i).isDone()) {
                return false;
            }
        }
        // An empty segment list counts as not done, so a plan with no segments never reports
        // completion.
        return !segments.isEmpty();
    }

    /**
     * Validates planned segments cover the remote file exactly once before
     * trusting cursors from disk.
     */
    public boolean segmentsAreValid() {
        if (segments.isEmpty() || total <= 0) {
            return false;
        }
        // Sorts a copy by start so the stored order of segments is left as it is.
        List<Segment> ordered = new ArrayList<Segment>(segments);
        Collections.sort(ordered, new Comparator<Segment>() {
            @Override
            public int compare(final Segment left, final Segment right) {
                return Long.valueOf(left.start).compareTo(Long.valueOf(right.start));
            }
        });
        // Walks the ranges in order, requiring each to begin right after the previous end; total
        // 100 with [0,49] and [50,99] moves expectedStart 0 to 50 to 100, which equals total. A
        // cursor may sit at end + 1, meaning the segment is finished, but not beyond.
        long expectedStart = 0;
        for (int i = 0; i < ordered.size(); i++) {
            final Segment segment = ordered.get(i);
            if (segment.start != expectedStart || segment.end < segment.start
                    || segment.cursor < segment.start
                    || segment.cursor > segment.end + 1) {
                return false;
            }
            expectedStart = segment.end + 1;
        }
        return expectedStart == total;
    }

    /** Persists this info next to the target file (via temp file + rename). */
    public synchronized boolean save(String savePath) {
        String filePath = pathFor(savePath);
        File file = new File(filePath + ".tmp");
        FileOutputStream output = null;
        try {
            HashMap<String, Object> data = new HashMap<String, Object>();
            data.put("url", url);
            data.put("total", total);
            // Null validators are written as empty strings.
            data.put("etag", etag != null ? etag : "");
            data.put("lastModified", lastModified != null ? lastModified : "");

            ArrayList<HashMap<String, Object>> segmentList = new ArrayList<HashMap<String, Object>>();
            for (int i = 0; i < segments.size(); i++) {
                Segment segment = segments.get(i);
                HashMap<String, Object> segmentData = new HashMap<String, Object>();
                segmentData.put("start", segment.start);
                segmentData.put("end", segment.end);
                segmentData.put("cursor", segment.cursor);
                segmentList.add(segmentData);
            }
            data.put("segments", segmentList);

            String json = Hashon.createInstance().fromHashMap(data);

            // The JSON goes to the .tmp file first and is renamed over the target, so when the
            // rename succeeds an interrupted write never leaves a half-written sidecar.
            output = new FileOutputStream(file, false);
            output.write(json.getBytes("UTF-8"));
            output.flush();
            output.close();
            // Nulling output after close keeps the finally block from closing it again.
            output = null;

            File target = new File(filePath);
            // When renameTo returns false, the same bytes are written straight to the target and
            // the temp file is removed.
            if (!file.renameTo(target)) {
                LogHelper.e(TAG, "save() renameTo failed, fallback to direct overwrite: " + filePath);
                output = new FileOutputStream(filePath, false);
                output.write(json.getBytes("UTF-8"));
                output.flush();
                output.close();
                output = null;
                file.delete();
            }
            return true;
        } catch (Throwable e) {
            LogHelper.e(TAG, "save() error=" + e.toString());
            return false;
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (Throwable e) {
                    // Ignore.
                }
            }
        }
    }

    /** Loads resume info for the given save path, or null when absent/invalid. */
    public static ResumeInfo load(String savePath) {
        File file = new File(pathFor(savePath));
        // A missing or zero-length file returns null without any parsing.
        if (!file.exists() || file.length() <= 0) {
            return null;
        }

        FileInputStream input = null;
        try {
            input = new FileInputStream(file);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = input.read(buffer)) > 0) {
                output.write(buffer, 0, len);
            }

            // The whole file is buffered in memory and decoded as UTF-8 before JSON parsing.
            String json = new String(output.toByteArray(), "UTF-8");
            HashMap<String, Object> data = Hashon.createInstance().fromJson(json);
            if (data == null || !data.containsKey("segments")) {
                return null;
            }

            ResumeInfo info = new ResumeInfo();
            info.url = data.get("url") != null ? data.get("url").toString() : "";
            info.total = asLong(data.get("total"));
            info.etag = data.get("etag") != null ? data.get("etag").toString() : "";
            info.lastModified = data.get("lastModified") != null ? data.get("lastModified").toString() : "";

            // A segments value that is not a list leaves the list empty, which the final check
            // turns into null. Each entry must be a map with start >= 0, end >= start and cursor
            // >= start; one bad entry rejects the whole file.
            Object segmentsObj = data.get("segments");
            if (segmentsObj instanceof ArrayList<?>) {
                ArrayList<?> segmentList = (ArrayList<?>) segmentsObj;
                for (int i = 0; i < segmentList.size(); i++) {
                    Object item = segmentList.get(i);
                    if (item instanceof HashMap<?, ?>) {
                        HashMap<?, ?> segmentData = (HashMap<?, ?>) item;
                        long start = asLong(segmentData.get("start"));
                        long end = asLong(segmentData.get("end"));
                        long cursor = asLong(segmentData.get("cursor"));
                        if (start < 0 || end < start || cursor < start) {
                            return null;
                        }
                        info.segments.add(new Segment(start, end, cursor));
                    } else {
                        // Truncated or corrupt segment entries must not be trusted.
                        return null;
                    }
                }
            }

            // Only a positive total and a non-empty list are required here; the tiling and cursor
            // <= end + 1 checks live in segmentsAreValid().
            if (info.total <= 0 || info.segments.isEmpty()) {
                return null;
            }
            return info;
        } catch (Throwable e) {
            LogHelper.e(TAG, "load() error=" + e.toString());
            return null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Throwable e) {
                    // Ignore.
                }
            }
        }
    }

    /** Deletes the resume info file for the given save path. */
    public static void delete(String savePath) {
        // Does nothing when the sidecar is absent; any exception is logged rather than thrown.
        try {
            File file = new File(pathFor(savePath));
            if (file.exists()) {
                file.delete();
            }
        } catch (Throwable e) {
            LogHelper.e(TAG, "delete() error=" + e.toString());
        }
    }

    /**
     * Any Number is converted with longValue(), dropping fractions; other values are parsed from
     * their trimmed text, so " 42 " gives 42, while null or text such as "abc" gives 0.
     */
    private static long asLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value != null) {
            try {
                return Long.parseLong(value.toString().trim());
            } catch (Throwable e) {
                // Ignore.
            }
        }
        return 0;
    }

    /**
     * A single segment: downloads bytes [start, end] sequentially via a moving
     * cursor. The segment is complete once cursor > end.
     */
    public static class Segment {

        public final long start;
        public final long end;
        /**
         * Volatile so a cursor written by one thread is visible to reads in another without
         * locking.
         */
        public volatile long cursor;

        public Segment(long start, long end, long cursor) {
            this.start = start;
            this.end = end;
            this.cursor = cursor;
        }

        /**
         * Done once cursor passes end; range [50,99] finishes when cursor reaches 100.
         */
        public boolean isDone() {
            return cursor > end;
        }

        /**
         * Bytes already fetched for this range; a cursor equal to start means zero.
         */
        public long loaded() {
            return cursor - start;
        }
    }
}
