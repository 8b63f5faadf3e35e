/*
 * Adapts an engine callback (code, message, data) into a paged ListResultCompletionHandler result
 * of RoomParticipant items: on success the "list" array is serialized back to a JSON string and
 * decoded through ParticipantListToken.
 */
package io.trtc.tuikit.atomicxcore.impl.room

import io.trtc.tuikit.atomicxcore.api.ListResultCompletionHandler
import io.trtc.tuikit.atomicxcore.api.room.RoomParticipant
import io.trtc.tuikit.atomicxcore.engine.EngineBridge

import kotlin.Unit
import kotlin.jvm.functions.Function3

internal class ParticipantListCompletion(
    private val completion: ListResultCompletionHandler<RoomParticipant>?,
) : Function3<Int, String, String?, Unit> {

    override fun invoke(code: Int, message: String, data: String?) {
        if (code == 0 && data != null) {
            val map = EngineBridge.parseJSON(data)
            // A missing or non-list "list" value becomes an empty array, so a successful call then
            // reports an empty page.
            val rawList = map?.get("list") as? List<*>
            val list = EngineBridge.fromJson(
                EngineBridge.jsonString(rawList ?: emptyList<Any>()),
                ParticipantListToken(),
            ) ?: emptyList()
            // Cursor for the next page; empty when absent
            val cursor = map?.get("cursor") as? String ?: ""
            completion?.onSuccess(list, cursor)
        } else {
            completion?.onFailure(code, message)
        }
    }
}
