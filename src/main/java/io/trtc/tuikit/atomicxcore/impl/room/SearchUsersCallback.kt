/*
 * Can be passed wherever a (code, message, data) result handler is expected. Success needs code 0
 * and non-null data. The array under list is re-serialised and read with SearchUsersListType, and
 * a missing list or cursor gives an empty list or an empty string.
 */
package io.trtc.tuikit.atomicxcore.impl.room

import io.trtc.tuikit.atomicxcore.api.ListResultCompletionHandler
import io.trtc.tuikit.atomicxcore.api.room.RoomUser
import io.trtc.tuikit.atomicxcore.engine.EngineBridge

// Parses the searchUsers result into the user list and the next cursor.
internal class SearchUsersCallback(
    private val completion: ListResultCompletionHandler<RoomUser>?
) : (Int, String, String?) -> Unit {
    override fun invoke(code: Int, message: String, data: String?) {
        // Code 0 with null data goes to onFailure carrying code 0.
        if (code == 0 && data != null) {
            val map = EngineBridge.parseJSON(data)
            val listArray = map?.get("list") as? List<*>
            val list: List<RoomUser> = EngineBridge.fromJson(
                EngineBridge.jsonString(listArray ?: emptyList<Any>()),
                SearchUsersListType()
            ) ?: emptyList()
            val cursor = (map?.get("cursor") as? String) ?: ""
            completion?.onSuccess(list, cursor)
        } else {
            completion?.onFailure(code, message)
        }
    }
}
