// Stand-in for the IM SDK: the reactions of one message.
package com.tencent.imsdk.v2;

import java.util.List;

public class V2TIMMessageReactionResult {
    private final int resultCode;
    private final String resultInfo;
    private final String messageID;
    private final List<V2TIMMessageReaction> reactionList;

    V2TIMMessageReactionResult(int resultCode, String resultInfo, String messageID, List<V2TIMMessageReaction> reactionList) {
        this.resultCode = resultCode;
        this.resultInfo = resultInfo;
        this.messageID = messageID;
        this.reactionList = reactionList;
    }

    public int getResultCode() { return resultCode; }

    public String getResultInfo() { return resultInfo; }

    public String getMessageID() { return messageID; }

    public List<V2TIMMessageReaction> getReactionList() { return reactionList; }
}
