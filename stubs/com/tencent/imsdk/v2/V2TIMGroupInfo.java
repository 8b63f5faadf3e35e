// Stand-in for the IM SDK: a group as seen by the logged-in user; a new one carries only the fields that were set (for setGroupInfo).
package com.tencent.imsdk.v2;

public class V2TIMGroupInfo {
    private String groupID;
    private String groupType;
    private String groupName;
    private String faceUrl;
    private String notification;
    private Boolean allMuted;
    private Integer groupAddOpt;
    private Integer groupApproveOpt;
    String introduction = "";
    int memberCount;
    String owner = "";
    int role;
    long joinTime;
    long createTime;

    public String getGroupID() { return groupID; }

    public void setGroupID(String groupID) { this.groupID = groupID; }

    public String getGroupType() { return groupType; }

    public void setGroupType(String groupType) { this.groupType = groupType; }

    public String getGroupName() { return groupName; }

    public void setGroupName(String groupName) { this.groupName = groupName; }

    public String getFaceUrl() { return faceUrl; }

    public void setFaceUrl(String faceUrl) { this.faceUrl = faceUrl; }

    public String getNotification() { return notification; }

    public void setNotification(String notification) { this.notification = notification; }

    public boolean isAllMuted() { return allMuted != null && allMuted; }

    public void setAllMuted(boolean allMuted) { this.allMuted = allMuted; }

    public int getGroupAddOpt() { return groupAddOpt == null ? 0 : groupAddOpt; }

    public void setGroupAddOpt(int groupAddOpt) { this.groupAddOpt = groupAddOpt; }

    public int getGroupApproveOpt() { return groupApproveOpt == null ? 0 : groupApproveOpt; }

    public void setGroupApproveOpt(int groupApproveOpt) { this.groupApproveOpt = groupApproveOpt; }

    /**
     * This stub has no setter for the introduction, unlike the SDK's group info, which has
     * setIntroduction.
     */
    public String getIntroduction() { return introduction; }

    public int getMemberCount() { return memberCount; }

    public String getOwner() { return owner; }

    public int getRole() { return role; }

    public long getJoinTime() { return joinTime; }

    Boolean allMutedSet() { return allMuted; }

    Integer addOptSet() { return groupAddOpt; }

    Integer approveOptSet() { return groupApproveOpt; }
}
