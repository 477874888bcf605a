/*
 * Drives ChatManger directly against OpenAiStub, with a Chat on model m whose history the manager
 * shares. One test sends a tool call's results back, first plainly and then through a stream, and
 * checks that the model's replies land in chat.messages. The other checks that only a real stream
 * failure is logged.
 */
package com.dalrinex.breeno.models.llmchat

import chatoutput.ToolCallOutput
import com.aallam.openai.api.chat.FunctionCall
import com.aallam.openai.api.chat.ToolCall
import com.aallam.openai.api.chat.ToolId
import com.aallam.openai.api.core.Role
import com.aallam.openai.client.OpenAI
import com.aallam.openai.client.OpenAIHost
import com.dalrinex.breeno.model.llm.Chat
import java.io.IOException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ChatMangerTest {
    private val server = OpenAiStub.start(0)
    private val chat = Chat(OpenAI(token = "sk-test", host = OpenAIHost("http://127.0.0.1:${server.address.port}/v1/")), "m")
    private val manager = ChatManger().also { it.chat = chat }

    @After
    fun stop() = server.stop(0)

    @Test
    fun toolResultsGoBackToTheModel() {
        val call = ToolCall.Function(ToolId("call_1"), FunctionCall("lookup", "{}"))
        runBlocking { manager.processResultWithTools("q", ToolCallOutput(listOf(call))) }
        assertEquals(2, chat.messages.size)
        assertEquals(Role.Assistant, chat.messages.last().role)
        // The server's echo has empty user text and counts one message in this request.
        assertEquals(" (1 messages)", chat.messages.last().content)
        // Tool calls that come in a stream go back the same way.
        runBlocking { manager.processStreamWithTools(flowOf(ToolCallOutput(listOf(call))), "q") }
        // The history has grown, so this request carries three messages.
        assertEquals(" (3 messages)", chat.messages.last().content)
    }

    @Test
    fun streamFailureIsReportedButCancelIsNot() {
        runBlocking { manager.processStreamWithTools(flow { throw IOException("down") }, "q") }
        // first() cancels the flow after one chunk, and that cancellation must add no failure log.
        runBlocking { chat.sendMessageStream("hi").first() }
        // substringBefore drops the error text that handleStreamError appends after a newline.
        val failures = ShadowLog.getLogsForTag("Breeno").map { it.msg.substringBefore("\n") }
        assertEquals(listOf("对话失败: q"), failures)
    }
}
