package com.tencent.qcloud.tuikit.tuicallkit.call.callview

import android.graphics.Bitmap
import com.tencent.qcloud.tuikit.tuicallkit.common.CallKitToast

// Member change: show a toast with the member's name, falling back to the user ID.
class MemberToastCallback(
    private val userID: String,
    private val view: CallView,
    private val stringRes: Int,
) : (String, String?, String?, Bitmap?) -> Unit {
    override fun invoke(userId: String, nickname: String?, avatarUrl: String?, avatar: Bitmap?) {
        // A null or empty nickname falls back to userID; the other callback arguments are unused.
        val name = if (nickname.isNullOrEmpty()) userID else nickname
        CallKitToast.show(view.context.getString(stringRes, name))
    }
}
