// Stand-in for the IM SDK: an @-mention of the logged-in user in a group conversation.
package com.tencent.imsdk.v2;

public class V2TIMGroupAtInfo {
    private final long seq;
    private final int atType;

    V2TIMGroupAtInfo(long seq, int atType) {
        this.seq = seq;
        this.atType = atType;
    }

    public long getSeq() { return seq; }

    public int getAtType() { return atType; }
}
