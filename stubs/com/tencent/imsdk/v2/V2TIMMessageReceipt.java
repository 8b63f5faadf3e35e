// Stand-in for the IM SDK: read state of one message.
package com.tencent.imsdk.v2;

public class V2TIMMessageReceipt {
    private final String msgID;
    private final boolean peerRead;
    private final long readCount;
    private final long unreadCount;

    V2TIMMessageReceipt(String msgID, boolean peerRead, long readCount, long unreadCount) {
        this.msgID = msgID;
        this.peerRead = peerRead;
        this.readCount = readCount;
        this.unreadCount = unreadCount;
    }

    public String getMsgID() { return msgID; }

    public boolean isPeerRead() { return peerRead; }

    public long getReadCount() { return readCount; }

    public long getUnreadCount() { return unreadCount; }
}
