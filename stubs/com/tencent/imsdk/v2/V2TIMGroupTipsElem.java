// Stand-in for the IM SDK: a group system notice (1 join, 2 invite, 3 quit, 4 kick, 5/6 admin set/cancel, 7 info, 8 member info, 10/11 pin/unpin).
package com.tencent.imsdk.v2;

import java.util.ArrayList;
import java.util.List;

/**
 * Types are bare numbers here, while the IM SDK also declares named V2TIM_GROUP_TIPS_TYPE_
 * constants for them.
 */
public class V2TIMGroupTipsElem extends V2TIMElem {
    final int type;
    final V2TIMGroupMemberInfo opMember;
    final List<V2TIMGroupMemberInfo> memberList;
    final List<V2TIMGroupChangeInfo> groupChangeInfoList;
    final List<V2TIMGroupMemberChangeInfo> memberChangeInfoList;

    V2TIMGroupTipsElem(int type, V2TIMGroupMemberInfo opMember, List<? extends V2TIMGroupMemberInfo> memberList,
                       List<V2TIMGroupChangeInfo> groupChangeInfoList, List<V2TIMGroupMemberChangeInfo> memberChangeInfoList) {
        this.type = type;
        this.opMember = opMember;
        this.memberList = memberList == null ? new ArrayList<>() : new ArrayList<>(memberList);
        this.groupChangeInfoList = groupChangeInfoList == null ? new ArrayList<>() : groupChangeInfoList;
        this.memberChangeInfoList = memberChangeInfoList == null ? new ArrayList<>() : memberChangeInfoList;
    }

    public int getType() { return type; }

    public V2TIMGroupMemberInfo getOpMember() { return opMember; }

    public List<V2TIMGroupMemberInfo> getMemberList() { return memberList; }

    public List<V2TIMGroupChangeInfo> getGroupChangeInfoList() { return groupChangeInfoList; }

    public List<V2TIMGroupMemberChangeInfo> getMemberChangeInfoList() { return memberChangeInfoList; }
}
