/*
 * Result callback of GroupStore.getGroupInfo: the group's profile, or an error.
 */
package io.trtc.tuikit.atomicxcore.api.group

interface GetGroupInfoCompletionHandler {
    fun onSuccess(groupInfo: GroupInfo)

    fun onFailure(code: Int, desc: String)
}
