// Stand-in for the IM SDK: one page of the users of a reaction.
package com.tencent.imsdk.v2;

import java.util.List;

public class V2TIMMessageReactionUserResult {
    private final List<V2TIMUserInfo> userInfoList;
    private final int nextSeq;
    private final boolean finished;

    V2TIMMessageReactionUserResult(List<V2TIMUserInfo> userInfoList, int nextSeq, boolean finished) {
        this.userInfoList = userInfoList;
        this.nextSeq = nextSeq;
        this.finished = finished;
    }

    public List<V2TIMUserInfo> getUserInfoList() { return userInfoList; }

    public int getNextSeq() { return nextSeq; }

    public boolean isFinished() { return finished; }
}
