// Stand-in for the IM SDK: one piece of text-to-speech audio for a stream message.
package com.tencent.imsdk.v2;

import java.util.List;

public class V2TIMTTSResponse {
    private final String msgID;
    private final List<byte[]> audioDataList;
    private final boolean finished;

    V2TIMTTSResponse(String msgID, List<byte[]> audioDataList, boolean finished) {
        this.msgID = msgID;
        this.audioDataList = audioDataList;
        this.finished = finished;
    }

    public String getMsgID() { return msgID; }

    public List<byte[]> getAudioDataList() { return audioDataList; }

    public boolean isFinished() { return finished; }
}
