// Stand-in for the IM SDK: voice clip of a message. No speech recogniser exists here, so voice-to-text reports the clip's length.
package com.tencent.imsdk.v2;

public class V2TIMSoundElem extends V2TIMElem {
    final String path;
    final String uuid;
    final int duration;

    V2TIMSoundElem(String path, int duration) {
        this.path = path;
        this.uuid = uuidOf(path);
        this.duration = duration;
    }

    public String getPath() { return path; }

    public String getUuid() { return uuid; }

    public int getDuration() { return duration; }

    public int getDataSize() { return (int) sizeOf(path); }

    public String getUrl() { return urlOf(path); }

    public void downloadSound(String path, V2TIMDownloadCallback callback) { download(this.path, path, callback); }

    public void convertVoiceToText(String language, V2TIMValueCallback<String> callback) {
        IMStore.post(() -> {
            if (callback == null) return;
            if (path == null || !new java.io.File(path).isFile()) {
                callback.onError(IMStore.ERR_INVALID_PARAMETERS, "no such voice file");
            } else {
                // Where the SDK returns recognised text, this stub returns the clip length, so a
                // 5-second clip gives [5"].
                callback.onSuccess("[" + duration + "\"]");
            }
        });
    }
}
