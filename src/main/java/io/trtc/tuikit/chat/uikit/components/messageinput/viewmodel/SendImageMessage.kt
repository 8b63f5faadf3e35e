/*
 * Checks an image file and sends it as an image message. The path is checked, the image is rotated
 * to a new path and checked again, and then its dimensions and byte size are read. A size cap is
 * chosen by MIME type. Each failed check shows a notice through the view model and returns before
 * anything is sent.
 */
package io.trtc.tuikit.chat.uikit.components.messageinput.viewmodel

import android.content.Context
import android.text.TextUtils
import android.webkit.MimeTypeMap
import io.trtc.tuikit.atomicxcore.api.message.SendMessagePayload
import kotlinx.coroutines.CoroutineScope

internal suspend fun sendImageMessage(filePath: String, model: MessageInputViewModel, context: Context, scope: CoroutineScope) {
        if (!MessageInputSendGuards.isReadableFilePath(filePath)) {
            model.showSendFailed(context)
            return
        }
        // The rotated path may differ from the input, so the readability check is repeated on it
        // before its size is read.
        val imagePath = model.getImagePathAfterRotate(context, filePath)
        if (!MessageInputSendGuards.isReadableFilePath(imagePath)) {
            model.showSendFailed(context)
            return
        }
        // Only the first two entries are used, and they fill the payload's two dimension
        // arguments.
        val imageInfo = model.getImageSize(imagePath)
        val fileSize = model.attachmentFileResolver.getFileSize(imagePath)
        val fileName = model.attachmentFileResolver.getFileName(imagePath).orEmpty()
        val fileType = model.attachmentFileResolver.getFileExtensionFromUrl(fileName)
        // Only an extension that maps to image/gif uses GIF_IMAGE_MAX_SIZE. An unmapped extension
        // makes the MIME lookup null, TextUtils.equals then returns false, and IMAGE_MAX_SIZE
        // applies.
        if (TextUtils.equals(MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileType), "image/gif")) {
            if (fileSize > GIF_IMAGE_MAX_SIZE) {
                model.showFileTooLarge(context)
                return
            }
        } else {
            if (fileSize > IMAGE_MAX_SIZE) {
                model.showFileTooLarge(context)
                return
            }
        }
        val payload = SendMessagePayload.ImageSendMessagePayload(imagePath, imageInfo[0], imageInfo[1])
        // The send options are built from this same payload, and errors reported later arrive in
        // ImageSendCallback.
        model.sendChecked(context, payload, model.createSendMessageOption(context, payload), ImageSendCallback(model, context), scope)
    }
