// Stand-in for the IM SDK: voice settings for text-to-speech of a stream message.
package com.tencent.imsdk.v2;

public class V2TIMTTSVoiceFormat {
    String voiceID = "";
    float speed = 1f;

    public void setVoiceID(String voiceID) { this.voiceID = voiceID == null ? "" : voiceID; }

    public void setSpeed(float speed) { this.speed = speed; }
}
