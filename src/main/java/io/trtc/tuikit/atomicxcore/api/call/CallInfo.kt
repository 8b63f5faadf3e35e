package io.trtc.tuikit.atomicxcore.api.call

/**
 * One call, active or from the recent-call list. inviterId and inviteeIds read callerId and
 * calledIdList under the names the call UI uses.
 */
data class CallInfo(
    val callId: String = "",
    val roomId: String = "",
    val chatGroupId: String = "",
    val mediaType: CallMediaType? = null,
    val callDirection: CallDirection = CallDirection.Unknown,
    val startTime: Long = 0L,
    val duration: Long = 0L,
    val callerId: String = "",
    val calledIdList: LinkedHashSet<String> = LinkedHashSet()
) {
    val inviterId: String get() = callerId
    val inviteeIds: LinkedHashSet<String> get() = calledIdList
}

/**
 * One person in the current call, as the call views show them.
 */
data class CallParticipantInfo(
    var id: String = "",
    var name: String = "",
    var avatarURL: String = "",
    var status: CallParticipantStatus = CallParticipantStatus.None,
    var isCameraOpened: Boolean = false,
    var isMicrophoneOpened: Boolean = false,
    var remark: String = ""
)

enum class CallParticipantStatus(val value: Int) { None(0), Waiting(1), Accept(2) }

enum class CallEndReason(val value: Int) { Unknown(0), Hangup(1), Reject(2), NoResponse(3), Canceled(4), LineBusy(5) }

/**
 * For a recent call: whether it was missed, answered or placed by this user.
 */
enum class CallDirection(val value: Int) { Unknown(0), Missed(1), Incoming(2), Outgoing(3) }

/**
 * Whether the server records the call.
 */
enum class CloudRecordPolicy(val value: Int) { NONE(0), RECORD(1) }

/**
 * Options for calls()/invite(); every field has the default the store also sends when params is null.
 */
class CallParams {
    var roomId: String = ""
    var timeout: Int = 30
    var userData: String = ""
    var chatGroupId: String = ""
    var isEphemeralCall: Boolean = false
    var cloudRecordPolicy: CloudRecordPolicy? = null
    var offlinePushTitle: String = ""
    var offlinePushDescription: String = ""
}

/**
 * Hears calls start, arrive and end; override only what is needed.
 */
abstract class CallListener {
    open fun onCallStarted(callId: String, mediaType: CallMediaType) {}
    open fun onCallReceived(callId: String, mediaType: CallMediaType, userData: String) {}
    open fun onCallEnded(callId: String, mediaType: CallMediaType, reason: CallEndReason, userId: String) {}
}
