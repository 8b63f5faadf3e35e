// Stand-in for the IM SDK: a full user profile; a new one carries only the fields that were set (for setSelfInfo).
package com.tencent.imsdk.v2;

import java.util.HashMap;

public class V2TIMUserFullInfo extends V2TIMUserInfo {
    int gender;
    int level;
    int role;
    String selfSignature = "";
    int allowType;
    HashMap<String, byte[]> customInfo = new HashMap<>();

    public int getGender() { return gender; }

    public int getLevel() { return level; }

    public int getRole() { return role; }

    public String getSelfSignature() { return selfSignature; }

    public int getAllowType() { return allowType; }

    public HashMap<String, byte[]> getCustomInfo() { return customInfo; }

    /**
     * Only nickname and face URL have setters here; the SDK class also sets signature, gender,
     * birthday and more.
     */
    public void setNickname(String nickName) { this.nickName = nickName; }

    public void setFaceUrl(String faceUrl) { this.faceUrl = faceUrl; }

    V2TIMUserFullInfo copy() {
        V2TIMUserFullInfo c = new V2TIMUserFullInfo();
        c.userID = userID;
        c.nickName = nickName;
        c.faceUrl = faceUrl;
        c.birthday = birthday;
        c.gender = gender;
        c.level = level;
        c.role = role;
        c.selfSignature = selfSignature;
        c.allowType = allowType;
        c.customInfo = new HashMap<>(customInfo);
        return c;
    }
}
