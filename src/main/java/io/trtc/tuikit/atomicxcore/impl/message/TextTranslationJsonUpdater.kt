/*
 * Function object that writes translations into a given JSONObject: the key-to-text map goes under
 * text_translation as a nested object, with the target language stored alongside it.
 */
package io.trtc.tuikit.atomicxcore.impl.message

import org.json.JSONObject

internal class TextTranslationJsonUpdater(
    private val translatedTextMap: Map<String, String>,
    private val targetLanguage: String
) : (JSONObject) -> Unit {
    override fun invoke(jsonObject: JSONObject) {
        val translationJson = JSONObject()
        translatedTextMap.forEach { (key, value) ->
            translationJson.put(key, value)
        }
        jsonObject.put("text_translation", translationJson)
        jsonObject.put("text_translation_language", targetLanguage)
    }
}
