/*
 * Converts Tencent IM SDK objects (messages, group tips, members, users, reactions, receipts and
 * extensions) into the kit's own API models, and works out where media files sit on local storage.
 * convertToUIMessage is the main entry point: it builds a MessageInfo from a V2TIMMessage by
 * mapping status, type and payload, then adds revoke and quote details. getMessagePayload branches
 * on the element type. Its media branches call getActualMediaPath, which tries the path the SDK
 * gives first, then falls back to a file under getMediaHomePath named from the element's UUID, and
 * reports through a callback whether the file exists. Group tips elements become lists of
 * GroupTipsInfo through convertToSystemInfoFromGroupTips. The object keeps no state of its own;
 * the logged-in user and the SDK app ID are read from LoginStore.shared.
 */
package io.trtc.tuikit.atomicxcore.impl.common

import com.tencent.imsdk.common.IMContext
import com.tencent.imsdk.v2.V2TIMGroupMemberFullInfo
import com.tencent.imsdk.v2.V2TIMGroupMemberInfo
import com.tencent.imsdk.v2.V2TIMGroupTipsElem
import com.tencent.imsdk.v2.V2TIMImageElem
import com.tencent.imsdk.v2.V2TIMMessage
import com.tencent.imsdk.v2.V2TIMMessageExtension
import com.tencent.imsdk.v2.V2TIMMessageReaction
import com.tencent.imsdk.v2.V2TIMMessageReceipt
import com.tencent.imsdk.v2.V2TIMUserFullInfo
import com.tencent.imsdk.v2.V2TIMUserInfo
import io.trtc.tuikit.atomicxcore.api.conversation.ConversationType
import io.trtc.tuikit.atomicxcore.api.group.GroupInviteOption
import io.trtc.tuikit.atomicxcore.api.group.GroupJoinOption
import io.trtc.tuikit.atomicxcore.api.group.GroupMember
import io.trtc.tuikit.atomicxcore.api.group.GroupMemberRole
import io.trtc.tuikit.atomicxcore.api.login.AllowType
import io.trtc.tuikit.atomicxcore.api.login.Gender
import io.trtc.tuikit.atomicxcore.api.login.LoginStore
import io.trtc.tuikit.atomicxcore.api.login.UserProfile
import io.trtc.tuikit.atomicxcore.api.message.AudioMessagePayload
import io.trtc.tuikit.atomicxcore.api.message.CustomMessagePayload
import io.trtc.tuikit.atomicxcore.api.message.FaceMessagePayload
import io.trtc.tuikit.atomicxcore.api.message.FileMessagePayload
import io.trtc.tuikit.atomicxcore.api.message.GroupTipsInfo
import io.trtc.tuikit.atomicxcore.api.message.ImageMessagePayload
import io.trtc.tuikit.atomicxcore.api.message.MergedMessagePayload
import io.trtc.tuikit.atomicxcore.api.message.MessageExtension
import io.trtc.tuikit.atomicxcore.api.message.MessageInfo
import io.trtc.tuikit.atomicxcore.api.message.MessagePayload
import io.trtc.tuikit.atomicxcore.api.message.MessageQuoteInfo
import io.trtc.tuikit.atomicxcore.api.message.MessageReaction
import io.trtc.tuikit.atomicxcore.api.message.MessageReceipt
import io.trtc.tuikit.atomicxcore.api.message.MessageSenderInfo
import io.trtc.tuikit.atomicxcore.api.message.MessageStatus
import io.trtc.tuikit.atomicxcore.api.message.MessageType
import io.trtc.tuikit.atomicxcore.api.message.StreamMessagePayload
import io.trtc.tuikit.atomicxcore.api.message.TextMessagePayload
import io.trtc.tuikit.atomicxcore.api.message.TipsMessagePayload
import io.trtc.tuikit.atomicxcore.api.message.VideoMessagePayload
import java.io.File
import java.util.Date
import kotlin.random.Random
import org.json.JSONObject

/**
 * Stateless helpers shared by the kit's stores. Every function either converts SDK data or builds
 * a path or name, so any of them can be called from any place, in any order.
 */
object ChatUtil {
    /**
     * Returns null both when the message quotes nothing and when the quote has a null or empty
     * msgID, so callers never see a quote they cannot resolve. Time and sequence are widened to
     * Long to fit MessageQuoteInfo.
     */
    private fun convertToMessageQuoteInfo(imMessage: V2TIMMessage): MessageQuoteInfo? {
        val quoteInfo = imMessage.messageQuoteInfo ?: return null
        val msgID = quoteInfo.msgID?.takeIf { it.isNotEmpty() } ?: return null
        return MessageQuoteInfo(
            msgID = msgID,
            timestamp = quoteInfo.messageTime.toLong(),
            sequence = quoteInfo.messageSequence.toLong(),
        )
    }

    /**
     * Maps the SDK element type to the kit's MessageType. Any element type not listed here becomes
     * UNKNOWN, and getMessagePayload then returns null for it.
     */
    private fun getMessageType(imMessage: V2TIMMessage): MessageType {
        val elemType = imMessage.elemType
        return when (elemType) {
            V2TIMMessage.V2TIM_ELEM_TYPE_TEXT -> MessageType.TEXT
            V2TIMMessage.V2TIM_ELEM_TYPE_IMAGE -> MessageType.IMAGE
            V2TIMMessage.V2TIM_ELEM_TYPE_SOUND -> MessageType.AUDIO
            V2TIMMessage.V2TIM_ELEM_TYPE_VIDEO -> MessageType.VIDEO
            V2TIMMessage.V2TIM_ELEM_TYPE_FILE -> MessageType.FILE
            V2TIMMessage.V2TIM_ELEM_TYPE_FACE -> MessageType.FACE
            V2TIMMessage.V2TIM_ELEM_TYPE_CUSTOM -> MessageType.CUSTOM
            V2TIMMessage.V2TIM_ELEM_TYPE_GROUP_TIPS -> MessageType.TIPS
            V2TIMMessage.V2TIM_ELEM_TYPE_MERGER -> MessageType.MERGED
            // stream element
            11 -> MessageType.STREAM
            else -> MessageType.UNKNOWN
        }
    }

    /**
     * Safely invokes a public no-arg method on [target] whose name is in [methodNames] in order,
     * returning the first non-empty string result.
     */
    private fun getStringProperty(target: Any?, vararg methodNames: String): String? {
        // A null target yields null straight away, without any reflection.
        if (target == null) return null
        for (name in methodNames) {
            try {
                // Each name is looked up as a public method with no arguments. A missing method,
                // an exception from the call or a result that is not a String all land in the
                // catch below, and the loop moves on to the next name. For example, ("getUrl",
                // "getURL") returns the first of the two that exists and gives a non-empty string.
                val result = target.javaClass.getMethod(name).invoke(target) as? String
                if (!result.isNullOrEmpty()) return result
            } catch (_: Throwable) {
                // try next candidate
            }
        }
        // Reached when every name failed or returned null or empty.
        return null
    }


    /**
     * Gives the file-name prefix used for locally cached image variants, so the original,
     * thumbnail and large versions of one UUID do not collide on disk. An unknown type gets no
     * prefix.
     */
    private fun imagePrefix(imageType: Int): String {
        return when (imageType) {
            V2TIMImageElem.V2TIM_IMAGE_TYPE_ORIGIN -> "origin_"
            V2TIMImageElem.V2TIM_IMAGE_TYPE_THUMB -> "thumb_"
            V2TIMImageElem.V2TIM_IMAGE_TYPE_LARGE -> "large_"
            else -> ""
        }
    }

    /**
     * Fills in who revoked the message and why. The message's own revokerInfo wins when it carries
     * a non-empty userID; otherwise operateUser is used. When neither is available, the message
     * sender becomes the revoker.
     */
    fun applyRevokeInfo(
        messageInfo: MessageInfo,
        message: V2TIMMessage,
        operateUser: V2TIMUserInfo?,
        reason: String?
    ) {
        val revokerId = message.revokerInfo?.userID
        val revokerInfo: V2TIMUserInfo? = when {
            !revokerId.isNullOrEmpty() -> message.revokerInfo
            else -> operateUser
        }
        // When both candidates are null, the fallback profile is built from the sender's ID,
        // nickname and avatar, with an empty ID if the sender is null.
        messageInfo.revokerInfo = revokerInfo?.let { convertToUserProfile(it) } ?: UserProfile(
            userID = message.sender ?: "",
            nickname = message.nickName,
            avatarURL = message.faceUrl
        )
        // Always overwritten, so a null reason clears any reason set before.
        messageInfo.revokeReason = reason
    }

    /**
     * Turns the group-info-change entries of a tips element into one GroupTipsInfo per recognised
     * change, each attributed to opUser. Change types not handled below add nothing, so the list
     * can be empty.
     */
    fun convertSystemMessageListFromGroupInfoChangedInfo(opUser: GroupMember, tips: V2TIMGroupTipsElem): List<GroupTipsInfo> {
        val list: MutableList<GroupTipsInfo> = mutableListOf()
        tips.groupChangeInfoList?.forEach { groupChangeInfo ->
            when (groupChangeInfo.type) {
                // group name
                1 -> {
                    // Name and introduction changes are dropped when the new value is null or
                    // empty. The notification, avatar and owner changes below are kept, with ""
                    // standing in for null.
                    groupChangeInfo.value?.let { newGroupName ->
                        if (newGroupName.isNotEmpty()) {
                            list.add(GroupTipsInfo.ChangeGroupName(opUser, newGroupName))
                        }
                    }
                }
                // introduction
                2 -> {
                    groupChangeInfo.value?.let { newIntroduction ->
                        if (newIntroduction.isNotEmpty()) {
                            list.add(GroupTipsInfo.ChangeGroupIntroduction(opUser, newIntroduction))
                        }
                    }
                }
                // notification
                3 -> {
                    list.add(
                            GroupTipsInfo.ChangeGroupNotification(opUser, groupChangeInfo.value ?: "")
                    )
                }
                // avatar
                4 -> {
                    list.add(GroupTipsInfo.ChangeGroupAvatar(opUser, groupChangeInfo.value ?: ""))
                }
                // owner
                5 -> {
                    list.add(GroupTipsInfo.ChangeGroupOwner(opUser, groupChangeInfo.value ?: ""))
                }
                // mute all
                8 -> {
                    // Mute-all comes from boolValue rather than from the string value.
                    val isMuteAll = groupChangeInfo.boolValue
                    list.add(GroupTipsInfo.ChangeGroupMuteAll(opUser, isMuteAll))
                }
                // join option
                11 -> {
                    val v2JoinOption = groupChangeInfo.intValue
                    // The join option arrives as an int. Any value other than 0, 1 or 2 is treated
                    // like 2 and maps to ANY.
                    val joinOption = when (v2JoinOption) {
                        0 -> GroupJoinOption.FORBID
                        1 -> GroupJoinOption.AUTH
                        2 -> GroupJoinOption.ANY
                        else -> GroupJoinOption.ANY
                    }
                    list.add(GroupTipsInfo.ChangeJoinGroupApproval(opUser, joinOption))
                }
                // invite option
                12 -> {
                    val v2InviteOption = groupChangeInfo.intValue
                    val inviteToGroupOption = GroupInviteOption.parse(v2InviteOption)
                    list.add(GroupTipsInfo.ChangeInviteToGroupApproval(opUser, inviteToGroupOption))
                }
            }
        }
        return list
    }

    /**
     * Builds a GroupMember from basic or full member info. Only the full variant carries a role, a
     * friend remark and a mute-until time. For basic info the role defaults to MEMBER, and the
     * other two keep whatever GroupMember sets by default.
     */
    fun convertToGroupMember(v2Member: V2TIMGroupMemberInfo): GroupMember {
        val groupMember =
                GroupMember(
                        userID = v2Member.userID,
                        nickname = v2Member.nickName,
                        avatarURL = v2Member.faceUrl,
                        nameCard = v2Member.nameCard
                )
        if (v2Member is V2TIMGroupMemberFullInfo) {
            groupMember.role = GroupMemberRole.parse(v2Member.role)
            groupMember.friendRemark = v2Member.friendRemark
            groupMember.muteUntil = v2Member.muteUntil
        } else {
            groupMember.role = GroupMemberRole.MEMBER
        }

        return groupMember
    }

    /**
     * The input is typed as List<Any>. Items that are not V2TIMMessageExtension are skipped
     * silently, so the result can be shorter than the input.
     */
    fun convertToMessageExtensions(v2Extensions: List<Any>): List<MessageExtension> {
        val extension = mutableListOf<MessageExtension>()
        for (any in v2Extensions) {
            if (any is V2TIMMessageExtension) {
                extension.add(
                        MessageExtension(
                                extensionKey = any.extensionKey,
                                extensionValue = any.extensionValue
                        )
                )
            }
        }
        return extension
    }

    /**
     * Converts each SDK reaction, keeping its order. A null reactionID becomes "", and a null
     * partial user list becomes an empty list, so partialUserList is never null afterwards.
     */
    fun convertToMessageReactions(
            v2Reactions: List<V2TIMMessageReaction>
    ): List<MessageReaction> {
        val reactions = mutableListOf<MessageReaction>()
        for (v2Reaction in v2Reactions) {
            val reaction = MessageReaction(reactionID = v2Reaction.reactionID ?: "")
            reaction.totalUserCount = v2Reaction.totalUserCount
            reaction.reactedByMyself = v2Reaction.reactedByMyself
            val list: MutableList<UserProfile> = mutableListOf()
            v2Reaction.partialUserList?.forEach {
                val userProfile = convertToUserProfile(it)
                list.add(userProfile)
            }
            reaction.partialUserList = list
            reactions.add(reaction)
        }
        return reactions
    }

    /**
     * Copies the peer-read flag and narrows the read and unread counts to Int, in the order
     * MessageReceipt takes them.
     */
    fun convertToMessageReceipt(v2Receipt: V2TIMMessageReceipt): MessageReceipt {
        return MessageReceipt(
                v2Receipt.isPeerRead,
                v2Receipt.readCount.toInt(),
                v2Receipt.unreadCount.toInt()
        )
    }

    /**
     * Converts a group tips element into GroupTipsInfo entries. The operator and the listed
     * members are converted once, up front, and each tips type then picks what it needs.
     */
    fun convertToSystemInfoFromGroupTips(tipsElem: V2TIMGroupTipsElem): List<GroupTipsInfo> {
        val opMember = convertToGroupMember(tipsElem.opMember)
        // A var, because the join case swaps in the operator when the member list is empty.
        var list = mutableListOf<GroupMember>()
        tipsElem.memberList?.forEach {
            val groupMember = convertToGroupMember(it)
            list.add(groupMember)
        }

        return when (tipsElem.type) {
            // member joined
            1 -> {
                if (list.isEmpty()) {
                    // A join tip with no member list means the operator joined by themselves. For
                    // example, an empty memberList with opMember "alice" gives a single
                    // JoinGroup(alice).
                    list = mutableListOf(opMember)
                }
                // Join is the only type that yields one entry per member. Every other type below
                // yields a single entry.
                list.map { GroupTipsInfo.JoinGroup(it) }
            }
            // member invited
            2 -> {
                listOf(GroupTipsInfo.InviteToGroup(opMember, list))
            }
            // member quit
            3 -> {
                listOf(GroupTipsInfo.QuitGroup(opMember))
            }
            // member kicked
            4 -> {
                listOf(GroupTipsInfo.KickedFromGroup(opMember, list))
            }
            // admin set
            5 -> {
                listOf(GroupTipsInfo.SetGroupAdmin(opMember, list))
            }
            // admin cancelled
            6 -> {
                listOf(GroupTipsInfo.CancelGroupAdmin(opMember, list))
            }
            // group info changed
            7 -> {
                // Group info changes can yield zero or more entries; the list is returned as it
                // stands.
                convertSystemMessageListFromGroupInfoChangedInfo(opMember, tipsElem)
            }
            // member info changed
            8 -> {
                // Only the first member change is read, and it is treated as a mute change
                // carrying muteTime. A null change list gives Unknown, and so does an empty one,
                // through the early return.
                tipsElem.memberChangeInfoList?.let { memberChangeInfoList ->
                    if (memberChangeInfoList.isEmpty()) {
                        // This return leaves convertToSystemInfoFromGroupTips itself, not just the
                        // let block.
                        return listOf(GroupTipsInfo.Unknown)
                    }
                    val first = memberChangeInfoList.first()
                    val userID = first.userID
                    // When no user is logged in, currentUserID is null, so isMe is true only if
                    // the change's userID is null as well.
                    val currentUserID = LoginStore.shared.loginState.loginUserInfo.value?.userID
                    val isMe = userID == currentUserID
                    // Collects the converted members whose ID matches the changed user, so the
                    // mute entry carries their nickname, name card and role when the tips element
                    // lists them.
                    var muteUserList = mutableListOf<GroupMember>()
                    list.forEach { member ->
                        if (member.userID == userID) muteUserList.add(member)
                    }
                    if (muteUserList.isEmpty()) {
                        // When no listed member matches, a minimal GroupMember is made from the
                        // bare user ID, with an empty ID if that is null.
                        muteUserList = mutableListOf(
                            GroupMember(
                                userID = userID ?: "",
                                nickname = getMemberShowName(tipsElem, userID)
                            )
                        )
                    }
                    val muteTime = first.muteTime
                    listOf(GroupTipsInfo.MuteGroupMember(opMember, isMe, muteUserList, muteTime))
                } ?: listOf(GroupTipsInfo.Unknown)
            }
            // message pinned
            10 -> {
                listOf(GroupTipsInfo.PinGroupMessage(opMember))
            }
            // message unpinned
            11 -> {
                listOf(GroupTipsInfo.UnpinGroupMessage(opMember))
            }
            else -> listOf(GroupTipsInfo.Unknown)
        }
    }

    /**
     * Builds the kit's MessageInfo from an SDK message and keeps the SDK object as rawMessage for
     * later look-ups, such as getMessageSenderName.
     */
    fun convertToUIMessage(imMessage: V2TIMMessage): MessageInfo {
        val sender =
                MessageSenderInfo(
                        userID = imMessage.sender ?: "",
                        nickname = imMessage.nickName,
                        avatarURL = imMessage.faceUrl,
                        friendRemark = imMessage.friendRemark,
                        nameCard = imMessage.nameCard,
                )
        val messageInfo =
                MessageInfo(
                        msgID = imMessage.msgID ?: "",
                        status = convertToUIMessageStatus(imMessage),
                        timestamp = imMessage.timestamp,
                        sequence = imMessage.seq,
                        sender = sender,
                        conversationID =
                                if (imMessage.userID.isNullOrEmpty()) {
                                    imMessage.groupID ?: ""
                                } else {
                                    imMessage.userID ?: ""
                                },
                        isSelf = imMessage.isSelf,
                        conversationType =
                                if (imMessage.groupID.isNullOrEmpty()) {
                                    if (imMessage.userID.isNullOrEmpty()) {
                                        ConversationType.UNKNOWN
                                    } else {
                                        ConversationType.C2C
                                    }
                                } else {
                                    ConversationType.GROUP
                                },
                        messageType = getMessageType(imMessage),
                        messagePayload = getMessagePayload(imMessage),
                        atUserList = imMessage.getGroupAtUserList(),
                        rawMessage = imMessage,
                        needReadReceipt = imMessage.isNeedReadReceipt,
                        isExtensionEnabled = imMessage.isSupportMessageExtension()
                )
        // Revoke details are added only for REVOKED status. Since convertToUIMessageStatus checks
        // risk content first, a revoked message flagged as risky reports VIOLATION and gets no
        // revoker. With no operator passed in, the revoker comes from the message itself or from
        // its sender.
        if (messageInfo.status == MessageStatus.REVOKED) {
            applyRevokeInfo(messageInfo, imMessage, null, null)
        }
        messageInfo.quoteInfo = convertToMessageQuoteInfo(imMessage)
        return messageInfo
    }

    /**
     * Risk content outranks every other status. Remaining SDK statuses map one to one, and any
     * status not listed becomes INIT.
     */
    fun convertToUIMessageStatus(imMessage: V2TIMMessage): MessageStatus {
        return if (imMessage.hasRiskContent()) {
            MessageStatus.VIOLATION
        } else {
            when (imMessage.status) {
                V2TIMMessage.V2TIM_MSG_STATUS_SENDING -> MessageStatus.SENDING
                V2TIMMessage.V2TIM_MSG_STATUS_SEND_SUCC -> MessageStatus.SEND_SUCCESS
                V2TIMMessage.V2TIM_MSG_STATUS_SEND_FAIL -> MessageStatus.SEND_FAIL
                V2TIMMessage.V2TIM_MSG_STATUS_HAS_DELETED -> MessageStatus.DELETED
                V2TIMMessage.V2TIM_MSG_STATUS_LOCAL_IMPORTED -> MessageStatus.LOCAL_IMPORTED
                V2TIMMessage.V2TIM_MSG_STATUS_LOCAL_REVOKED -> MessageStatus.REVOKED
                else -> MessageStatus.INIT
            }
        }
    }

    /**
     * Copies the extended profile fields. Gender and allow type are parsed from their SDK ints by
     * the enums' parse functions.
     */
    fun convertToUserFullProfile(v2UserInfo: V2TIMUserFullInfo): UserProfile {
        val userProfile =
                UserProfile(
                        userID = v2UserInfo.userID ?: "",
                        nickname = v2UserInfo.nickName,
                        avatarURL = v2UserInfo.faceUrl,
                )
        userProfile.gender = Gender.parse(v2UserInfo.gender)
        userProfile.birthday = v2UserInfo.birthday
        userProfile.level = v2UserInfo.level
        userProfile.role = v2UserInfo.role
        userProfile.selfSignature = v2UserInfo.selfSignature
        userProfile.allowType = AllowType.parse(v2UserInfo.allowType)
        userProfile.customInfo = v2UserInfo.customInfo

        return userProfile
    }

    /**
     * Basic user info only: besides ID, nickname and avatar, only birthday is copied. Fields such
     * as gender and signature keep UserProfile's defaults.
     */
    fun convertToUserProfile(v2UserInfo: V2TIMUserInfo): UserProfile {
        val userProfile =
                UserProfile(
                        userID = v2UserInfo.userID ?: "",
                        nickname = v2UserInfo.nickName,
                        avatarURL = v2UserInfo.faceUrl,
                )
        userProfile.birthday = v2UserInfo.birthday
        return userProfile
    }

    /**
     * Builds a fresh local file path for outgoing media of a supported type; any other type
     * returns "" at once, before any path is built. The stem joins the SDK app ID and the user ID,
     * then the Unix seconds and a random number from 0 to 999.
     */
    fun generateMediaPath(messageType: MessageType, extension: String?): String {
        val sdkAppId = LoginStore.shared.getSdkAppID()
        val userId = LoginStore.shared.loginState.loginUserInfo.value?.userID
        val localPath =
                "${Date().time / 1000}_${Random.nextInt(1000)}"
        val prefix = when (messageType) {
            MessageType.IMAGE -> getMediaHomePath(MessageType.IMAGE)
            MessageType.VIDEO -> getMediaHomePath(MessageType.VIDEO)
            MessageType.AUDIO -> getMediaHomePath(MessageType.AUDIO)
            MessageType.FILE -> getMediaHomePath(MessageType.FILE)
            else -> return ""
        }
        // For example, app ID 1400, user "u1", stem "5_42" and extension "jpg" give
        // "<home>/image/1400_u15_42.jpg". A null extension still leaves the trailing dot.
        return "$prefix$sdkAppId" + "_" + "${userId ?: ""}$localPath.${extension ?: ""}"
    }

    /**
     * Root directory for all media the kit caches, inside the application's private files
     * directory, as obtained from IMContext.
     */
    fun getHomePath(): String {
        val appContext = IMContext.getInstance().getApplicationContext()
        return appContext?.filesDir?.absolutePath + "/atomicx_core_data"
    }

    /**
     * One sub-directory per media type, each ending in "/" so that file names can be appended
     * directly. Audio goes to "voice"; every type other than image, video and audio shares the
     * file directory.
     */
    fun getMediaHomePath(messageType: MessageType): String {
        val homePath = getHomePath()
        return when (messageType) {
            MessageType.IMAGE -> "$homePath/image/"
            MessageType.VIDEO -> "$homePath/video/"
            MessageType.AUDIO -> "$homePath/voice/"
            MessageType.FILE -> "$homePath/file/"
            else -> "$homePath/file/"
        }
    }
    /**
     * Display-name priority for a group member: non-empty name card, then non-empty nickname, then
     * the user ID. Null info gives "".
     */
    fun getMemberShowName(info: V2TIMGroupMemberInfo?): String {
        if (info == null) {
            return ""
        } else if (!info.nameCard.isNullOrEmpty()) {
            return info.nameCard
        } else if (!info.nickName.isNullOrEmpty()) {
            return info.nickName
        } else {
            return info.userID
        }
    }

    /**
     * Returns one display name per member, in input order, using the same priority as
     * getMemberShowName. A null list gives an empty list.
     */
    fun getMembersShowName(infoList: List<V2TIMGroupMemberInfo>?): List<String> {
        if (infoList == null) {
            return emptyList()
        }
        var names = mutableListOf<String>()
        infoList.forEach { info ->
            val showName = getMemberShowName(info)
            names.add(showName)
        }
        return names
    }

    /**
     * Builds the typed payload for the message's element. Each branch returns null when the SDK
     * element it needs is missing, and unknown element types also give null.
     */
    fun getMessagePayload(imMessage: V2TIMMessage): MessagePayload? {
        val elemType = imMessage.elemType
        return when (elemType) {
            V2TIMMessage.V2TIM_ELEM_TYPE_TEXT -> {
                // A null text element still yields a text payload, with an empty string.
                val textMessagePayload = TextMessagePayload(text = imMessage.textElem?.text ?: "")
                // Translations are stored in the message's local custom data as JSON. Missing
                // data, bad JSON or wrong value types are swallowed by the catch, and the
                // untranslated payload is returned as it is.
                val localCustomData = imMessage.localCustomData
                if (!localCustomData.isNullOrEmpty()) {
                    try {
                        val json = JSONObject(localCustomData)
                        // Each key of the "text_translation" object maps to its translated text.
                        // For example, {"text_translation":{"en":"hi"}} sets translatedText to
                        // {en=hi}. An empty or missing object leaves translatedText as it was.
                        val translation = json.optJSONObject("text_translation")
                        if (translation != null && translation.length() > 0) {
                            val translatedText = mutableMapOf<String, String>()
                            var keys = translation.keys()
                            while (keys.hasNext()) {
                                val key = keys.next()
                                val value = translation.optString(key, "")
                                translatedText[key] = value
                            }
                            textMessagePayload.translatedText = translatedText
                        }
                        val translationLanguage = json.optString("text_translation_language", "")
                        if (translationLanguage.isNotEmpty()) {
                            textMessagePayload.translateLanguage = translationLanguage
                        }
                    } catch (_: Exception) {}
                }
                textMessagePayload
            }
            V2TIMMessage.V2TIM_ELEM_TYPE_CUSTOM -> {
                val customElem = imMessage.customElem ?: return null
                // Custom data and extension bytes are decoded as UTF-8 strings. Missing data
                // becomes "", while a missing extension stays null.
                val data = customElem.data?.let { String(it) } ?: ""
                val desc = customElem.description
                val ext = customElem.extension?.let { String(it) }
                CustomMessagePayload(data, desc, ext)
            }
            V2TIMMessage.V2TIM_ELEM_TYPE_IMAGE -> {
                val imageElem = imMessage.imageElem ?: return null
                val imagePayload = ImageMessagePayload()
                // Each image variant is resolved on its own. Its URL is always recorded, but its
                // local path only when the file actually exists on disk.
                imageElem.imageList.forEach {
                    var isLocalExisted = false
                    var imagePath = ""
                    // The prefix is passed as getActualMediaPath's extension argument. For images
                    // that argument goes in front of the UUID, so a thumbnail with UUID "abc" is
                    // looked for at "<home>/image/thumb_abc".
                    val prepend = imagePrefix(it.type)
                    imagePath =
                            getActualMediaPath(MessageType.IMAGE, imageElem.path, it.uuid, prepend) {
                                    exists ->
                                isLocalExisted = exists
                            }
                    when (it.type) {
                        V2TIMImageElem.V2TIM_IMAGE_TYPE_ORIGIN -> {
                            imagePayload.originalImageURL = it.url
                            if (isLocalExisted) {
                                imagePayload.originalImagePath = imagePath
                            }
                            // Width, height and size are kept for the original image only.
                            imagePayload.originalImageWidth = it.width
                            imagePayload.originalImageHeight = it.height
                            imagePayload.originalImageSize = it.size
                        }
                        V2TIMImageElem.V2TIM_IMAGE_TYPE_THUMB -> {
                            imagePayload.thumbImageURL = it.url
                            if (isLocalExisted) {
                                imagePayload.thumbImagePath = imagePath
                            }
                        }
                        V2TIMImageElem.V2TIM_IMAGE_TYPE_LARGE -> {
                            imagePayload.largeImageURL = it.url
                            if (isLocalExisted) {
                                imagePayload.largeImagePath = imagePath
                            }
                        }
                    }
                }

                imagePayload
            }
            V2TIMMessage.V2TIM_ELEM_TYPE_SOUND -> {
                val soundElement = imMessage.soundElem ?: return null
                val audioPayload =
                        AudioMessagePayload(
                                duration = soundElement.duration,
                                url = getStringProperty(soundElement, "getUrl", "getURL"),
                                dataSize = soundElement.dataSize
                        )
                var isLocalExisted = false
                var audioPath = ""
                // With a null extension, the fallback audio file is "<home>/voice/<uuid>", with no
                // suffix.
                audioPath =
                        getActualMediaPath(
                                MessageType.AUDIO,
                                soundElement.path,
                                soundElement.uuid,
                                null
                        ) { exists ->
                            isLocalExisted = exists
                        }
                if (isLocalExisted) {
                    audioPayload.audioPath = audioPath
                }
                val localCustomData = imMessage.localCustomData
                // Speech-to-text results live under "voice_to_text" in local custom data. Parse
                // errors leave asrText unset and the payload still returns.
                if (!localCustomData.isNullOrEmpty()) {
                    try {
                        val json = JSONObject(localCustomData)
                        val asrText = json.optString("voice_to_text", "")
                        if (asrText.isNotEmpty()) {
                            audioPayload.asrText = asrText
                        }
                    } catch (_: Exception) {}
                }
                audioPayload
            }
            V2TIMMessage.V2TIM_ELEM_TYPE_VIDEO -> {
                val videoElem = imMessage.videoElem ?: return null
                val videoSize = videoElem.videoSize
                val duration = videoElem.duration
                val snapShotWidth = videoElem.snapshotWidth
                val snapShotHeight = videoElem.snapshotHeight
                // Snapshot URL, video URL and video type are looked up by reflection under several
                // candidate getter names, and each stays null if none works.
                val snapshotUrl = getStringProperty(videoElem, "getSnapshotUrl", "getSnapshotURL")
                val url = getStringProperty(videoElem, "getVideoUrl", "getVideoURL", "getUrl", "getURL")
                val type = getStringProperty(videoElem, "getVideoType", "getType")

                val videoPayload =
                        VideoMessagePayload(
                                videoUrl = url,
                                videoSnapshotUrl = snapshotUrl,
                                videoType = type,
                                videoSize = videoSize,
                                videoDuration = duration,
                                videoSnapshotWidth = snapShotWidth,
                                videoSnapshotHeight = snapShotHeight
                        )
                // video snapshot
                var isLocalExisted = false
                var videoSnapshotPath = ""
                // Snapshot and video share the video directory and are checked one after the
                // other. Each file's path is set only if that particular file exists.
                videoSnapshotPath =
                        getActualMediaPath(
                                MessageType.VIDEO,
                                videoElem.snapshotPath,
                                videoElem.snapshotUUID,
                                null
                        ) { exists ->
                            isLocalExisted = exists
                        }
                if (isLocalExisted) {
                    videoPayload.videoSnapshotPath = videoSnapshotPath
                }
                isLocalExisted = false
                var videoPath = ""
                videoPath =
                        getActualMediaPath(MessageType.VIDEO, videoElem.videoPath, videoElem.videoUUID, null) { exists ->
                            isLocalExisted = exists
                        }
                if (isLocalExisted) {
                    videoPayload.videoPath = videoPath
                }
                videoPayload
            }
            V2TIMMessage.V2TIM_ELEM_TYPE_FILE -> {
                val fileElem = imMessage.fileElem ?: return null
                val fileMessagePayload = FileMessagePayload(
                    fileName = fileElem.fileName,
                    fileSize = fileElem.fileSize,
                    url = getStringProperty(fileElem, "getUrl", "getURL"),
                )
                var isLocalExisted = false
                var filePath = ""
                // The file name is passed as the extension and is appended right after the UUID.
                // For example, UUID "u9" and name "a.pdf" give "<home>/file/u9a.pdf".
                filePath =
                        getActualMediaPath(
                                MessageType.FILE,
                                fileElem.path,
                                fileElem.uuid,
                                fileElem.fileName
                        ) { exists ->
                            isLocalExisted = exists
                        }
                if (isLocalExisted) {
                    fileMessagePayload.filePath = filePath
                }
                fileMessagePayload
            }
            V2TIMMessage.V2TIM_ELEM_TYPE_FACE -> {
                val faceElem = imMessage.faceElem ?: return null
                // The face index is kept; its data bytes, when present, are decoded into a string.
                FaceMessagePayload(index = faceElem.index, data = faceElem.data?.let { String(it) })
            }
            V2TIMMessage.V2TIM_ELEM_TYPE_MERGER -> {
                val mergerElem = imMessage.mergerElem ?: return null
                // A null title becomes ""; the abstract list is passed on as it is.
                MergedMessagePayload(
                        title = mergerElem.title ?: "",
                        abstractList = mergerElem.abstractList
                )
            }
            V2TIMMessage.V2TIM_ELEM_TYPE_GROUP_TIPS -> {
                val tipsElem = imMessage.groupTipsElem ?: return null
                // all tips types handled by convertToSystemInfoFromGroupTips
                val supportedTypes =
                        setOf(
                                1,
                                3,
                                4,
                                7,
                                2,
                                10,
                                11,
                                8,
                                5,
                                6
                        )
                // Tips types outside this set give a null payload rather than a
                // TipsMessagePayload, so the else branch of convertToSystemInfoFromGroupTips is
                // never reached from here.
                if (tipsElem.type !in supportedTypes) return null
                TipsMessagePayload(convertToSystemInfoFromGroupTips(tipsElem))
            }
            // stream element
            11 -> {
                val streamElem = imMessage.streamElem ?: return null
                // The markdown text becomes the delta, and the end-of-stream flag becomes
                // streamStatus. Missing markdown or data become "".
                StreamMessagePayload(
                    delta = streamElem.markdown ?: "",
                    data = streamElem.data?.let { String(it) } ?: "",
                    streamStatus = streamElem.isStreamEnded
                )
            }
            else -> null
        }
    }

    /**
     * Name shown for a message's sender: non-empty name card, then friend remark, then nickname,
     * then the sender ID. A null message or a null rawMessage gives "".
     */
    fun getMessageSenderName(message: MessageInfo?): String {
        val raw = message?.rawMessage ?: return ""
        val nameCard = raw.nameCard
        val remark = raw.friendRemark
        val nick = raw.nickName
        return when {
            !nameCard.isNullOrEmpty() -> nameCard
            !remark.isNullOrEmpty() -> remark
            !nick.isNullOrEmpty() -> nick
            else -> raw.sender ?: ""
        }
    }

    /**
     * True only when the ID starts with the fixed prefix below. A null ID gives false.
     */
    fun isCommunityGroup(groupID: String?): Boolean {
        return groupID?.startsWith("@TGS#_") ?: false
    }

    /**
     * Finds where a media file should live locally and reports through onLocalExistChecked whether
     * a regular file is there. The callback is called exactly once, before the function returns.
     * The path is returned even when nothing exists, so callers use it only after a true callback.
     * The meaning of extension depends on the type: a prefix for images, a dotted suffix for video
     * and audio, and a plain suffix for files.
     */
    fun getActualMediaPath(
        messageType: MessageType,
        mediaPath: String?,
        uuid: String?,
        extension: String?,
        onLocalExistChecked: (Boolean) -> Unit
        ): String {
        val mediaHomePath = getMediaHomePath(messageType)
        var resultPath = mediaPath ?: ""
        // The SDK-supplied path wins when it names an existing regular file; the fallback below is
        // tried only if it does not.
        var isExisted = mediaPath?.isNotEmpty() == true && ((File(mediaPath)).exists() && (File(mediaPath)).isFile)
        if (!isExisted) {
            when (messageType) {
                MessageType.IMAGE -> {
                    resultPath = mediaHomePath + (extension ?: "") + (uuid ?: "")
                    val image = File(resultPath)
                    isExisted = (image.exists() && image.isFile)
                }
                MessageType.VIDEO,
                MessageType.AUDIO -> {
                    // For example, UUID "v1" with extension "mp4" gives "<home>/video/v1.mp4"; a
                    // null extension gives "<home>/video/v1".
                    resultPath = mediaHomePath + (uuid ?: "")
                    if (extension != null) {
                        resultPath += ".$extension"
                    }
                    val video = File(resultPath)
                    isExisted = video.exists() && video.isFile
                }
                MessageType.FILE -> {
                    resultPath = mediaHomePath + (uuid ?: "") + (extension ?: "")
                    val file = File(resultPath)
                    isExisted = file.exists() && file.isFile
                }
                else -> {
                    // Other types have no fallback location. The path becomes "" and existence
                    // stays false.
                    resultPath = ""
                }
            }
        }
        onLocalExistChecked(isExisted)
        return resultPath
    }

    /**
     * Strips the "group_" prefix, so "group_abc" gives "abc". Any ID without the prefix, including
     * a C2C one, gives null.
     */
    fun getGroupID(conversationID: String): String? {
        return if (conversationID.startsWith("group_")) {
            conversationID.replaceFirst("group_", "")
        } else {
            null
        }
    }

    /**
     * Strips the "c2c_" prefix, so "c2c_u1" gives "u1". Any ID without the prefix gives null.
     */
    fun getUserID(conversationID: String): String? {
        return if (conversationID.startsWith("c2c_")) {
            conversationID.replaceFirst("c2c_", "")
        } else {
            null
        }
    }

    /**
     * Looks up a user's display name among the members listed in a tips element. A null tips
     * element, a null user ID or no matching member gives "".
     */
    fun getMemberShowName(tips: V2TIMGroupTipsElem?, userId: String?): String {
        if (tips == null || userId == null) {
            return ""
        }
        // firstOrNull uses the first match, so if a user is listed twice, the earlier entry
        // supplies the name.
        tips.memberList
            ?.firstOrNull { it.userID == userId }
            ?.let { member ->
                return getMemberShowName(member)
            }
        return ""
    }
}
