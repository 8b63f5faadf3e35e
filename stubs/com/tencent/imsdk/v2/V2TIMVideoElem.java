// Stand-in for the IM SDK: video of a message with its snapshot.
package com.tencent.imsdk.v2;

import android.graphics.BitmapFactory;

/**
 * Keeps a video message's paths, type and duration, reading the snapshot's pixel size once at
 * construction.
 */
public class V2TIMVideoElem extends V2TIMElem {
    final String videoPath;
    final String videoType;
    final int duration;
    final String snapshotPath;
    final String videoUUID;
    final String snapshotUUID;
    int snapshotWidth;
    int snapshotHeight;

    V2TIMVideoElem(String videoPath, String videoType, int duration, String snapshotPath) {
        this.videoPath = videoPath;
        this.videoType = videoType;
        this.duration = duration;
        this.snapshotPath = snapshotPath;
        this.videoUUID = uuidOf(videoPath);
        this.snapshotUUID = uuidOf(snapshotPath);
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(snapshotPath, o);
            // A failed decode leaves outWidth and outHeight at -1, which Math.max turns into 0.
            snapshotWidth = Math.max(o.outWidth, 0);
            snapshotHeight = Math.max(o.outHeight, 0);
        } catch (RuntimeException ignored) {
            // An unreadable snapshot keeps 0 x 0.
        }
    }

    public String getVideoPath() { return videoPath; }

    public String getVideoUUID() { return videoUUID; }

    public String getSnapshotPath() { return snapshotPath; }

    public String getSnapshotUUID() { return snapshotUUID; }

    public int getVideoSize() { return (int) sizeOf(videoPath); }

    public int getDuration() { return duration; }

    public int getSnapshotWidth() { return snapshotWidth; }

    public int getSnapshotHeight() { return snapshotHeight; }

    public String getVideoUrl() { return urlOf(videoPath); }

    public String getSnapshotUrl() { return urlOf(snapshotPath); }

    public String getVideoType() { return videoType; }

    public void downloadVideo(String path, V2TIMDownloadCallback callback) { download(videoPath, path, callback); }

    public void downloadSnapshot(String path, V2TIMDownloadCallback callback) { download(snapshotPath, path, callback); }
}
