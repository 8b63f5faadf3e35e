/*
 * Result of GroupMemberStore.getMemberInfo: the members found, or an error code and text.
 */
package io.trtc.tuikit.atomicxcore.api.group

interface GetMemberInfoCompletionHandler {
    fun onSuccess(memberList: List<GroupMember>)

    fun onFailure(code: Int, desc: String)
}
