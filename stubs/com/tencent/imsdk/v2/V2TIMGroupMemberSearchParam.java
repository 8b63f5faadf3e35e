// Stand-in for the IM SDK: what searchGroupMembers looks for.
package com.tencent.imsdk.v2;

import java.util.List;

/**
 * Only setters here, unlike the IM SDK, whose search parameter also has getters.
 */
public class V2TIMGroupMemberSearchParam {
    List<String> keywordList;
    List<String> groupIDList;
    boolean searchMemberUserID;
    boolean searchMemberNickName;
    boolean searchMemberRemark;
    boolean searchMemberNameCard;

    public void setKeywordList(List<String> keywordList) { this.keywordList = keywordList; }

    public void setGroupIDList(List<String> groupIDList) { this.groupIDList = groupIDList; }

    public void setSearchMemberUserID(boolean v) { searchMemberUserID = v; }

    public void setSearchMemberNickName(boolean v) { searchMemberNickName = v; }

    public void setSearchMemberRemark(boolean v) { searchMemberRemark = v; }

    public void setSearchMemberNameCard(boolean v) { searchMemberNameCard = v; }
}
