// Stand-in for the IM SDK: a snapshot of one conversation of the logged-in user.
package com.tencent.imsdk.v2;

import java.util.ArrayList;
import java.util.List;

public class V2TIMConversation {
    public static final int V2TIM_C2C = 1;
    public static final int V2TIM_GROUP = 2;

    String conversationID;
    int type;
    String userID;
    String groupID;
    String groupType;
    String showName = "";
    String faceUrl = "";
    V2TIMMessage lastMessage;
    String draftText;
    int unreadCount;
    boolean pinned;
    int recvOpt;
    List<V2TIMGroupAtInfo> groupAtInfoList = new ArrayList<>();
    List<Long> markList = new ArrayList<>();
    List<String> conversationGroupList = new ArrayList<>();
    long orderKey;

    public String getConversationID() { return conversationID; }

    public int getType() { return type; }

    public String getUserID() { return userID; }

    public String getGroupID() { return groupID; }

    public String getGroupType() { return groupType; }

    public String getShowName() { return showName; }

    public String getFaceUrl() { return faceUrl; }

    public V2TIMMessage getLastMessage() { return lastMessage; }

    public String getDraftText() { return draftText; }

    public int getUnreadCount() { return unreadCount; }

    public boolean isPinned() { return pinned; }

    public int getRecvOpt() { return recvOpt; }

    public List<V2TIMGroupAtInfo> getGroupAtInfoList() { return groupAtInfoList; }

    public List<Long> getMarkList() { return markList; }

    public List<String> getConversationGroupList() { return conversationGroupList; }

    public long getOrderKey() { return orderKey; }
}
