package com.dalrinex.breeno.models.llmchat

import chatoutput.ToolCallOutput
import com.aallam.openai.api.chat.FunctionCall
import com.aallam.openai.api.chat.ToolCall
import com.aallam.openai.api.chat.ToolId
import com.aallam.openai.api.core.Role
import com.aallam.openai.client.OpenAI
import com.aallam.openai.client.OpenAIHost
import com.dalrinex.breeno.model.llm.Chat
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

class ChatMangerTest {
    private val server = OpenAiStub.start(0)
    private val chat = Chat(OpenAI(token = "sk-test", host = OpenAIHost("http://127.0.0.1:${server.address.port}/v1/")), "m")

    @After
    fun stop() = server.stop(0)

    @Test
    fun toolResultsGoBackToTheModel() {
        val manager = ChatManger().also { it.chat = chat }
        val call = ToolCall.Function(ToolId("call_1"), FunctionCall("lookup", "{}"))
        runBlocking { manager.processResultWithTools("q", ToolCallOutput(listOf(call))) }
        assertEquals(2, chat.messages.size)
        assertEquals(Role.Assistant, chat.messages.last().role)
        assertEquals(" (1 messages)", chat.messages.last().content)
    }

}
