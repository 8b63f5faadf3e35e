// Stand-in for the IM SDK: base of message elements; media downloads copy the local source file.
package com.tencent.imsdk.v2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class V2TIMElem implements Cloneable {
    public static final int V2TIM_ELEM_TYPE_NONE = 0;
    public static final int V2TIM_ELEM_TYPE_TEXT = 1;
    public static final int V2TIM_ELEM_TYPE_CUSTOM = 2;
    public static final int V2TIM_ELEM_TYPE_IMAGE = 3;
    public static final int V2TIM_ELEM_TYPE_SOUND = 4;
    public static final int V2TIM_ELEM_TYPE_VIDEO = 5;
    public static final int V2TIM_ELEM_TYPE_FILE = 6;
    public static final int V2TIM_ELEM_TYPE_FACE = 8;
    public static final int V2TIM_ELEM_TYPE_GROUP_TIPS = 9;
    public static final int V2TIM_ELEM_TYPE_MERGER = 10;
    static final int V2TIM_ELEM_TYPE_STREAM = 11;

    public static class V2ProgressInfo {
        private final long currentSize;
        private final long totalSize;

        V2ProgressInfo(long currentSize, long totalSize) {
            this.currentSize = currentSize;
            this.totalSize = totalSize;
        }

        public long getCurrentSize() { return currentSize; }

        public long getTotalSize() { return totalSize; }
    }

    V2TIMElem copy() {
        try {
            return (V2TIMElem) clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The UUID is built locally from an IMStore counter and the file name, whereas the SDK's UUID
     * is assigned by the server when the media is uploaded.
     */
    static String uuidOf(String path) { return path == null ? "" : Long.toHexString(IMStore.nextId()) + "_" + new File(path).getName(); }

    static String urlOf(String path) { return path == null || path.isEmpty() ? "" : "file://" + new File(path).getAbsolutePath(); }

    static long sizeOf(String path) { return path == null ? 0 : new File(path).length(); }

    /** Copies the sent file to {@code path} on the main thread, reporting progress, as a download would. */
    static void download(String source, String path, V2TIMDownloadCallback cb) {
        IMStore.post(() -> {
            File src = source == null ? null : new File(source);
            if (src == null || !src.isFile() || path == null || path.isEmpty()) {
                if (cb != null) cb.onError(IMStore.ERR_INVALID_PARAMETERS, "no such media file");
                return;
            }
            File dst = new File(path);
            long total = src.length();
            long done = 0;
            try {
                if (!dst.getCanonicalPath().equals(src.getCanonicalPath())) {
                    if (dst.getParentFile() != null) dst.getParentFile().mkdirs();
                    try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
                        byte[] buf = new byte[64 * 1024];
                        for (int n; (n = in.read(buf)) > 0; ) {
                            out.write(buf, 0, n);
                            done += n;
                            if (cb != null) cb.onProgress(new V2ProgressInfo(done, total));
                        }
                    }
                }
            } catch (Exception e) {
                if (cb != null) cb.onError(IMStore.ERR_IO, String.valueOf(e.getMessage()));
                return;
            }
            if (cb != null) {
                if (done == 0) cb.onProgress(new V2ProgressInfo(total, total));
                cb.onSuccess();
            }
        });
    }
}
