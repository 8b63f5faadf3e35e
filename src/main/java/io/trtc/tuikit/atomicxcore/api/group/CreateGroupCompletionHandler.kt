/*
 * Result of GroupStore.createGroup: the new group's ID, chosen by the server when none was
 * requested.
 */
package io.trtc.tuikit.atomicxcore.api.group

interface CreateGroupCompletionHandler {
    fun onSuccess(groupID: String)

    fun onFailure(code: Int, desc: String)
}
