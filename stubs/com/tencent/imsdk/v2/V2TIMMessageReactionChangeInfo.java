// Stand-in for the IM SDK: the new state of the changed reactions of one message.
package com.tencent.imsdk.v2;

import java.util.List;

public class V2TIMMessageReactionChangeInfo {
    private final String messageID;
    private final List<V2TIMMessageReaction> reactionList;

    V2TIMMessageReactionChangeInfo(String messageID, List<V2TIMMessageReaction> reactionList) {
        this.messageID = messageID;
        this.reactionList = reactionList;
    }

    public String getMessageID() { return messageID; }

    public List<V2TIMMessageReaction> getReactionList() { return reactionList; }
}
