// Stand-in for the IM SDK: a request to join a group (handleStatus 0 = not handled yet).
package com.tencent.imsdk.v2;

public class V2TIMGroupApplication {
    String groupID;
    String fromUser;
    String fromUserNickName = "";
    String fromUserFaceUrl = "";
    String toUser = "";
    long addTime;
    String requestMsg = "";
    String handledMsg = "";
    int applicationType;
    int handleStatus;
    int handleResult;
    boolean read;

    public String getGroupID() { return groupID; }

    public String getFromUser() { return fromUser; }

    public String getFromUserNickName() { return fromUserNickName; }

    public String getFromUserFaceUrl() { return fromUserFaceUrl; }

    public String getToUser() { return toUser; }

    public long getAddTime() { return addTime; }

    public String getRequestMsg() { return requestMsg; }

    public String getHandledMsg() { return handledMsg; }

    public int getApplicationType() { return applicationType; }

    public int getHandleStatus() { return handleStatus; }

    public int getHandleResult() { return handleResult; }
}
