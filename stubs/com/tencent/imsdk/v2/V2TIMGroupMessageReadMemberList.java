// Stand-in for the IM SDK: one page of the members who read (or did not read) a group message.
package com.tencent.imsdk.v2;

import java.util.List;

public class V2TIMGroupMessageReadMemberList {
    private final List<V2TIMGroupMemberInfo> memberInfoList;
    private final long nextSeq;
    private final boolean finished;

    V2TIMGroupMessageReadMemberList(List<V2TIMGroupMemberInfo> memberInfoList, long nextSeq, boolean finished) {
        this.memberInfoList = memberInfoList;
        this.nextSeq = nextSeq;
        this.finished = finished;
    }

    public List<V2TIMGroupMemberInfo> getMemberInfoList() { return memberInfoList; }

    public long getNextSeq() { return nextSeq; }

    public boolean isFinished() { return finished; }
}
