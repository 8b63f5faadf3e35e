/*
 * Function object that stores asrText under voice_to_text in the given JSONObject, replacing any
 * earlier value.
 */
package io.trtc.tuikit.atomicxcore.impl.message

import org.json.JSONObject

internal class VoiceToTextJsonUpdater(private val asrText: String) : (JSONObject) -> Unit {
    override fun invoke(jsonObject: JSONObject) {
        jsonObject.put("voice_to_text", asrText)
    }
}
