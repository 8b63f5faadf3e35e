package com.tencent.imsdk.v2;

import java.nio.charset.StandardCharsets;

/**
 * Test side of the IM stand-in: an online-only custom message that a peer pushes to the logged-in
 * user (the stand-in runs one login at a time, so the peer cannot send it itself).
 */
public final class PeerPush {
    private PeerPush() {
    }

    public static void customMessage(String peer, String data) {
        V2TIMMessage msg = V2TIMManager.getMessageManager().createCustomMessage(data.getBytes(StandardCharsets.UTF_8), null, null);
        msg.msgID = "msg-" + IMStore.nextId();
        msg.sender = peer;
        msg.receiver = IMStore.loginUser;
        msg.timestamp = IMStore.now();
        msg.status = V2TIMMessage.V2TIM_MSG_STATUS_SEND_SUCC;
        for (V2TIMAdvancedMsgListener l : IMStore.msgListeners) l.onRecvNewMessage(msg);
    }
}
