// Stand-in for the IM SDK: filter of the conversation list.
package com.tencent.imsdk.v2;

public class V2TIMConversationListFilter {
    int conversationType;
    String conversationGroup;
    long markType;
    boolean hasUnreadCount;
    boolean hasGroupAtInfo;

    public void setConversationType(int conversationType) { this.conversationType = conversationType; }

    public void setConversationGroup(String conversationGroup) { this.conversationGroup = conversationGroup; }

    public void setMarkType(long markType) { this.markType = markType; }

    public void setHasUnreadCount(boolean hasUnreadCount) { this.hasUnreadCount = hasUnreadCount; }

    public void setHasGroupAtInfo(boolean hasGroupAtInfo) { this.hasGroupAtInfo = hasGroupAtInfo; }
}
