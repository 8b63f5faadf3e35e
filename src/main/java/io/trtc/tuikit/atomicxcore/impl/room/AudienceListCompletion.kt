/*
 * Adapts an engine callback (code, message, data) into a paged ListResultCompletionHandler result
 * of RoomUser items: the "list" array is serialized back to a JSON string and decoded through
 * AudienceListToken.
 */
package io.trtc.tuikit.atomicxcore.impl.room

import io.trtc.tuikit.atomicxcore.api.ListResultCompletionHandler
import io.trtc.tuikit.atomicxcore.api.room.RoomUser
import io.trtc.tuikit.atomicxcore.engine.EngineBridge

import kotlin.Unit
import kotlin.jvm.functions.Function3

internal class AudienceListCompletion(
    private val completion: ListResultCompletionHandler<RoomUser>?,
) : Function3<Int, String, String?, Unit> {

    override fun invoke(code: Int, message: String, data: String?) {
        // Code 0 with null data counts as failure and is reported with the engine's code and
        // message.
        if (code == 0 && data != null) {
            val map = EngineBridge.parseJSON(data)
            val rawList = map?.get("list") as? List<*>
            val list = EngineBridge.fromJson(
                EngineBridge.jsonString(rawList ?: emptyList<Any>()),
                AudienceListToken(),
            ) ?: emptyList()
            // Cursor for the next page; empty when absent
            val cursor = map?.get("cursor") as? String ?: ""
            completion?.onSuccess(list, cursor)
        } else {
            completion?.onFailure(code, message)
        }
    }
}
