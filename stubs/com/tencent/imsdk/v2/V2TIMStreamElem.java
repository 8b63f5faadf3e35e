// Stand-in for the IM SDK: a streamed (robot) reply. No speech synthesiser exists here, so TTS ends with no audio.
package com.tencent.imsdk.v2;

import java.util.ArrayList;

public class V2TIMStreamElem extends V2TIMElem {
    String markdown = "";
    byte[] data = new byte[0];
    boolean streamEnded;
    String msgID = "";
    boolean ttsActive;

    public String getMarkdown() { return markdown; }

    public byte[] getData() { return data; }

    public boolean isStreamEnded() { return streamEnded; }

    public void startTTS(V2TIMTTSVoiceFormat format, V2TIMCallback callback) {
        IMStore.post(() -> {
            ttsActive = true;
            if (callback != null) callback.onSuccess();
            if (streamEnded) finishTTS();
        });
    }

    public void stopTTS(V2TIMCallback callback) {
        IMStore.post(() -> {
            ttsActive = false;
            if (callback != null) callback.onSuccess();
        });
    }

    /** Called on the main thread once the stream has ended. */
    void finishTTS() {
        if (!ttsActive) return;
        ttsActive = false;
        V2TIMTTSResponse response = new V2TIMTTSResponse(msgID, new ArrayList<>(), true);
        for (V2TIMAdvancedMsgListener l : IMStore.msgListeners) l.onRecvTTSResponse(response);
    }
}
