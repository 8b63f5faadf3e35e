// Stand-in for the IM SDK: a friend (or blacklist entry) of the logged-in user.
package com.tencent.imsdk.v2;

import java.util.HashMap;
import java.util.Map;

public class V2TIMFriendInfo {
    public static final int V2TIM_FRIEND_TYPE_SINGLE = 1;
    public static final int V2TIM_FRIEND_TYPE_BOTH = 2;

    private String userID;
    private String friendRemark;
    long friendAddTime;
    V2TIMUserFullInfo userProfile = new V2TIMUserFullInfo();
    Map<String, byte[]> friendCustomInfo = new HashMap<>();

    public String getUserID() { return userID; }

    public void setUserID(String userID) { this.userID = userID; }

    public String getFriendRemark() { return friendRemark; }

    public void setFriendRemark(String friendRemark) { this.friendRemark = friendRemark; }

    public V2TIMUserFullInfo getUserProfile() { return userProfile; }

    public long getFriendAddTime() { return friendAddTime; }

    public Map<String, byte[]> getFriendCustomInfo() { return friendCustomInfo; }
}
