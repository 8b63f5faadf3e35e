// Stand-in for the IM SDK: a message. One object is shared by every user's history; who "self" and "peer" are depends on the logged-in user.
package com.tencent.imsdk.v2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

public class V2TIMMessage implements Cloneable {
    public static final int V2TIM_ELEM_TYPE_NONE = V2TIMElem.V2TIM_ELEM_TYPE_NONE;
    public static final int V2TIM_ELEM_TYPE_TEXT = V2TIMElem.V2TIM_ELEM_TYPE_TEXT;
    public static final int V2TIM_ELEM_TYPE_CUSTOM = V2TIMElem.V2TIM_ELEM_TYPE_CUSTOM;
    public static final int V2TIM_ELEM_TYPE_IMAGE = V2TIMElem.V2TIM_ELEM_TYPE_IMAGE;
    public static final int V2TIM_ELEM_TYPE_SOUND = V2TIMElem.V2TIM_ELEM_TYPE_SOUND;
    public static final int V2TIM_ELEM_TYPE_VIDEO = V2TIMElem.V2TIM_ELEM_TYPE_VIDEO;
    public static final int V2TIM_ELEM_TYPE_FILE = V2TIMElem.V2TIM_ELEM_TYPE_FILE;
    public static final int V2TIM_ELEM_TYPE_FACE = V2TIMElem.V2TIM_ELEM_TYPE_FACE;
    public static final int V2TIM_ELEM_TYPE_GROUP_TIPS = V2TIMElem.V2TIM_ELEM_TYPE_GROUP_TIPS;
    public static final int V2TIM_ELEM_TYPE_MERGER = V2TIMElem.V2TIM_ELEM_TYPE_MERGER;

    public static final int V2TIM_MSG_STATUS_SENDING = 1;
    public static final int V2TIM_MSG_STATUS_SEND_SUCC = 2;
    public static final int V2TIM_MSG_STATUS_SEND_FAIL = 3;
    public static final int V2TIM_MSG_STATUS_HAS_DELETED = 4;
    public static final int V2TIM_MSG_STATUS_LOCAL_IMPORTED = 5;
    public static final int V2TIM_MSG_STATUS_LOCAL_REVOKED = 6;

    String msgID;
    String sender;
    String receiver;
    String groupID;
    long timestamp;
    long seq;
    int status = V2TIM_MSG_STATUS_SENDING;
    int elemType;
    V2TIMElem elem;
    private boolean needReadReceipt;
    private boolean supportMessageExtension;
    private String localCustomData = "";
    V2TIMUserFullInfo revokerInfo;
    V2TIMMessageQuoteInfo quoteInfo;
    List<String> groupAtUserList = new ArrayList<>();
    // Server-side state of the sent message.
    LinkedHashSet<String> readers = new LinkedHashSet<>();
    LinkedHashMap<String, LinkedHashSet<String>> reactions = new LinkedHashMap<>();
    LinkedHashMap<String, String> extensions = new LinkedHashMap<>();

    V2TIMMessage(int elemType, V2TIMElem elem) {
        this.elemType = elemType;
        this.elem = elem;
    }

    public String getMsgID() { return msgID; }

    public String getSender() { return sender; }

    public boolean isSelf() { return sender != null && sender.equals(IMStore.loginUser); }

    /** The peer of a one-to-one message: the receiver of my messages, the sender of the others. */
    public String getUserID() {
        if (groupID != null) return null;
        return isSelf() ? receiver : sender;
    }

    public String getGroupID() { return groupID; }

    public long getTimestamp() { return timestamp; }

    public long getSeq() { return seq; }

    public int getStatus() { return status; }

    /**
     * Fixed to false in this stub, whereas the SDK reports whether content moderation flagged the
     * message's content.
     */
    public boolean hasRiskContent() { return false; }

    public String getNickName() { return sender == null ? null : IMStore.user(sender).profile.nickName; }

    public String getFaceUrl() { return sender == null ? null : IMStore.user(sender).profile.faceUrl; }

    public String getFriendRemark() { return IMStore.remarkOf(sender); }

    public String getNameCard() {
        IMStore.Member m = IMStore.member(groupID, sender);
        return m == null ? "" : m.nameCard;
    }

    public List<String> getGroupAtUserList() { return groupAtUserList; }

    public boolean isNeedReadReceipt() { return needReadReceipt; }

    public void setNeedReadReceipt(boolean needReadReceipt) { this.needReadReceipt = needReadReceipt; }

    public boolean isSupportMessageExtension() { return supportMessageExtension; }

    public void setSupportMessageExtension(boolean supportMessageExtension) { this.supportMessageExtension = supportMessageExtension; }

    public String getLocalCustomData() { return localCustomData; }

    public void setLocalCustomData(String localCustomData) { this.localCustomData = localCustomData; }

    public V2TIMUserInfo getRevokerInfo() { return revokerInfo; }

    public V2TIMMessageQuoteInfo getMessageQuoteInfo() { return quoteInfo; }

    public int getElemType() { return elemType; }

    public V2TIMTextElem getTextElem() { return elem instanceof V2TIMTextElem ? (V2TIMTextElem) elem : null; }

    public V2TIMCustomElem getCustomElem() { return elem instanceof V2TIMCustomElem ? (V2TIMCustomElem) elem : null; }

    public V2TIMImageElem getImageElem() { return elem instanceof V2TIMImageElem ? (V2TIMImageElem) elem : null; }

    public V2TIMSoundElem getSoundElem() { return elem instanceof V2TIMSoundElem ? (V2TIMSoundElem) elem : null; }

    public V2TIMVideoElem getVideoElem() { return elem instanceof V2TIMVideoElem ? (V2TIMVideoElem) elem : null; }

    public V2TIMFileElem getFileElem() { return elem instanceof V2TIMFileElem ? (V2TIMFileElem) elem : null; }

    public V2TIMFaceElem getFaceElem() { return elem instanceof V2TIMFaceElem ? (V2TIMFaceElem) elem : null; }

    public V2TIMMergerElem getMergerElem() { return elem instanceof V2TIMMergerElem ? (V2TIMMergerElem) elem : null; }

    public V2TIMGroupTipsElem getGroupTipsElem() { return elem instanceof V2TIMGroupTipsElem ? (V2TIMGroupTipsElem) elem : null; }

    public V2TIMStreamElem getStreamElem() { return elem instanceof V2TIMStreamElem ? (V2TIMStreamElem) elem : null; }

    /** A detached copy with the same content (for merged messages). */
    V2TIMMessage snapshot() {
        try {
            V2TIMMessage c = (V2TIMMessage) clone();
            c.elem = elem == null ? null : elem.copy();
            c.groupAtUserList = new ArrayList<>(groupAtUserList);
            c.readers = new LinkedHashSet<>();
            c.reactions = new LinkedHashMap<>();
            c.extensions = new LinkedHashMap<>(extensions);
            return c;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
