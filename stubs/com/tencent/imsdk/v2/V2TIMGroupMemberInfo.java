// Stand-in for the IM SDK: a group member (or operator) in events and lists.
package com.tencent.imsdk.v2;

public class V2TIMGroupMemberInfo {
    private String userID;
    private String nameCard;
    String nickName = "";
    String faceUrl = "";
    String friendRemark = "";

    public String getUserID() { return userID; }

    public void setUserID(String userID) { this.userID = userID; }

    public String getNickName() { return nickName; }

    public String getFaceUrl() { return faceUrl; }

    public String getNameCard() { return nameCard; }

    public void setNameCard(String nameCard) { this.nameCard = nameCard; }

    public String getFriendRemark() { return friendRemark; }
}
