package io.trtc.tuikit.chat.uikit.pages

import androidx.appcompat.app.AppCompatActivity
import io.trtc.tuikit.chat.app.R
import io.trtc.tuikit.chat.uikit.components.aiassistant.AIAssistantAgent
import io.trtc.tuikit.chat.uikit.components.aiassistant.AIAssistantAgentLoader
import io.trtc.tuikit.chat.uikit.components.aiassistant.AIAssistantHandoffStatusLoader
import org.robolectric.Robolectric

/**
 * An example host of the AI assistant page: its agent loader names robot users of the IM service
 * (IDs starting "@RBT#"), and it shows the page in an activity. Handoff and trial prompt are the
 * host's own choices.
 */
class AIAssistantExampleHost(
    agents: List<AIAssistantAgent>,
    handoffStatusLoader: AIAssistantHandoffStatusLoader? = null,
    trialPrompt: AIAssistantTrialPrompt? = AIAssistantTrialPrompt(quickQuestions = listOf("What can you do?")),
) {
    val activity: AppCompatActivity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    val page = AIAssistantPageView(activity)

    init {
        activity.setTheme(R.style.Theme_XinLianTianXia)
        page.setup(AIAssistantAgentLoader { onResult -> onResult(agents) }, handoffStatusLoader, trialPrompt)
        activity.setContentView(page)
    }

    companion object {
        fun agent(name: String, welcome: String) =
            AIAssistantAgent(name, name, welcome, "@RBT#$name-${System.nanoTime()}", "$name bot")
    }
}
