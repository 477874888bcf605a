/*
 * Owns one ChatManger whose chat is rebuilt from the saved settings on creation and on each
 * resetChat. complete sends the text as a streamed or plain turn, as the STREAM setting says, and
 * returns the last history entry only if it came from the assistant, announcing that on events.
 */
package com.dalrinex.breeno.ui

import com.aallam.openai.api.core.Role
import com.aallam.openai.client.OpenAI
import com.aallam.openai.client.OpenAIHost
import com.dalrinex.breeno.model.llm.Chat
import com.dalrinex.breeno.models.llmchat.ChatManger
import com.dalrinex.common.ConfigKey
import config.ConfigHelper
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

enum class InputEvent { AutoCompleted }

class MainViewModel(private val helper: ConfigHelper) {
    /**
     * With no replay or buffer, an emit while nothing collects is dropped.
     */
    private val mutableEvents = MutableSharedFlow<InputEvent>()
    val events: SharedFlow<InputEvent> = mutableEvents
    private val manager = ChatManger()

    init {
        resetChat()
    }

    /** Starts a new conversation with the saved settings. */
    fun resetChat() {
        // The casts hold because read returns the default's type, a String for these three keys.
        val client = OpenAI(
            token = helper.read(ConfigKey.API_KEY) as String,
            host = OpenAIHost(helper.read(ConfigKey.BASE_URL) as String)
        )
        manager.chat = Chat(client, helper.read(ConfigKey.MODEL) as String)
    }

    /** The model's completion of [text], or null when nothing came back. */
    suspend fun complete(text: String): String? {
        if (text.isBlank()) return null
        if (helper.read(ConfigKey.STREAM) as Boolean) manager.startStreamChat(text) else manager.startChat(text)
        val reply = manager.chat.messages.lastOrNull()?.takeIf { it.role == Role.Assistant } ?: return null
        mutableEvents.emit(InputEvent.AutoCompleted)
        return reply.content
    }
}
