// Stand-in for the IM SDK: the message a reply quotes.
package com.tencent.imsdk.v2;

public class V2TIMMessageQuoteInfo {
    private final String msgID;
    private final long messageTime;
    private final long messageSequence;

    V2TIMMessageQuoteInfo(String msgID, long messageTime, long messageSequence) {
        this.msgID = msgID;
        this.messageTime = messageTime;
        this.messageSequence = messageSequence;
    }

    public String getMsgID() { return msgID; }

    public long getMessageTime() { return messageTime; }

    public long getMessageSequence() { return messageSequence; }
}
