// Stand-in for the IM SDK: send options (priority, online-only).
package com.tencent.imsdk.v2;

public class V2TIMSendMessageOption {
    int priority;
    boolean onlineUserOnly;

    public void setPriority(int priority) { this.priority = priority; }

    public void setOnlineUserOnly(boolean onlineUserOnly) { this.onlineUserOnly = onlineUserOnly; }
}
