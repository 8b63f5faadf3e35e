// Stand-in for the IM SDK: one reaction of a message (totalUserCount 0 = removed).
package com.tencent.imsdk.v2;

import java.util.List;

public class V2TIMMessageReaction {
    private final String reactionID;
    private final int totalUserCount;
    private final boolean reactedByMyself;
    private final List<V2TIMUserInfo> partialUserList;

    V2TIMMessageReaction(String reactionID, int totalUserCount, boolean reactedByMyself, List<V2TIMUserInfo> partialUserList) {
        this.reactionID = reactionID;
        this.totalUserCount = totalUserCount;
        this.reactedByMyself = reactedByMyself;
        this.partialUserList = partialUserList;
    }

    public String getReactionID() { return reactionID; }

    public int getTotalUserCount() { return totalUserCount; }

    public boolean getReactedByMyself() { return reactedByMyself; }

    public List<V2TIMUserInfo> getPartialUserList() { return partialUserList; }
}
