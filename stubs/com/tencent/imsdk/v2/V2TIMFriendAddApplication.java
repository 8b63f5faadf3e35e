// Stand-in for the IM SDK: a request to add a friend.
package com.tencent.imsdk.v2;

public class V2TIMFriendAddApplication {
    private String userID;
    private String addWording;
    private String addSource;
    private String friendRemark;
    private int addType = V2TIMFriendInfo.V2TIM_FRIEND_TYPE_BOTH;

    public V2TIMFriendAddApplication(String userID) { this.userID = userID; }

    public String getUserID() { return userID; }

    public String getAddWording() { return addWording; }

    public void setAddWording(String addWording) { this.addWording = addWording; }

    public String getAddSource() { return addSource; }

    public void setAddSource(String addSource) { this.addSource = addSource; }

    public String getFriendRemark() { return friendRemark; }

    public void setFriendRemark(String friendRemark) { this.friendRemark = friendRemark; }

    public int getAddType() { return addType; }

    public void setAddType(int addType) { this.addType = addType; }
}
