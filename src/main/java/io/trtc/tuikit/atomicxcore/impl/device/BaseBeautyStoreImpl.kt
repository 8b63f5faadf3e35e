/*
 * A singleton store that exposes the engine's basic beauty levels (smooth, whiteness, ruddy) as
 * read-only Float state flows. Each setter forwards the level under its own named EngineBridge
 * call and leaves the flows alone. The flows are written only by the state-channel handler, which
 * init registers once for the single shared instance and which uses the notification's "property"
 * field to choose the level to overwrite.
 */
package io.trtc.tuikit.atomicxcore.impl.device

import io.trtc.tuikit.atomicxcore.api.device.BaseBeautyState
import io.trtc.tuikit.atomicxcore.api.device.BaseBeautyStore
import io.trtc.tuikit.atomicxcore.engine.EngineBridge
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

private const val kSetSmoothLevel = "BaseBeautyModule.setSmoothLevel"

private const val kSetWhitenessLevel = "BaseBeautyModule.setWhitenessLevel"

private const val kSetRuddyLevel = "BaseBeautyModule.setRuddyLevel"

private const val kReset = "BaseBeautyModule.reset"

private const val stateChannel = "BaseBeautyModule.stateChanged"

class BaseBeautyStoreImpl private constructor() : BaseBeautyStore() {
    companion object {
        val shared = BaseBeautyStoreImpl()
    }

    /**
     * All three levels start at 0. Each one also falls back to 0 when a notification lacks a
     * numeric value, so a malformed update looks the same as level 0.
     */
    private val _smoothLevel     = MutableStateFlow(0f)
    private val _whitenessLevel  = MutableStateFlow(0f)
    private val _ruddyLevel      = MutableStateFlow(0f)

    override val baseBeautyState = BaseBeautyState(
        smoothLevel    = _smoothLevel.asStateFlow(),
        whitenessLevel = _whitenessLevel.asStateFlow(),
        ruddyLevel     = _ruddyLevel.asStateFlow(),
    )

    init { EngineBridge.subscribe(stateChannel, ::onModuleStateChanged) }

    private fun onModuleStateChanged(id: String, json: String) {
        val map = EngineBridge.parseJSON(json) ?: return
        // The elvis return in the when subject drops notifications with no string property. Any
        // JSON number is converted with toFloat, so an integer 5 becomes 5.0f.
        when (map["property"] as? String ?: return) {
            "smoothLevel"    -> _smoothLevel.value    = (map["smoothLevel"]    as? Number)?.toFloat() ?: 0f
            "whitenessLevel" -> _whitenessLevel.value = (map["whitenessLevel"] as? Number)?.toFloat() ?: 0f
            "ruddyLevel"     -> _ruddyLevel.value     = (map["ruddyLevel"]     as? Number)?.toFloat() ?: 0f
        }
    }

    /**
     * No range check happens here. The level goes to the engine exactly as given.
     */
    override fun setSmoothLevel(smoothLevel: Float)       { EngineBridge.invoke(kSetSmoothLevel,    mapOf("smoothLevel"    to smoothLevel)) }
    override fun setWhitenessLevel(whitenessLevel: Float) { EngineBridge.invoke(kSetWhitenessLevel, mapOf("whitenessLevel" to whitenessLevel)) }
    override fun setRuddyLevel(ruddyLevel: Float)         { EngineBridge.invoke(kSetRuddyLevel,     mapOf("ruddyLevel"     to ruddyLevel)) }
    /**
     * Reset carries no arguments. The reset levels arrive later through the state channel.
     */
    override fun reset()                                   { EngineBridge.invoke(kReset, emptyMap()) }
}
