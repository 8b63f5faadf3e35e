/*
 * Result callback of ContactStore.getContactInfo: the found contacts, or an error code.
 */
package io.trtc.tuikit.atomicxcore.api.contact

interface GetContactInfoCompletionHandler {
    fun onSuccess(contactInfoList: List<ContactInfo>)

    fun onFailure(code: Int, desc: String)
}
