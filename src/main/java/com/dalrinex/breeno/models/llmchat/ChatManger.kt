/*
 * Runs a chat in which the model can ask for tool calls. A message goes to the Chat, and a
 * ToolCallOutput reply has its function calls run. The results go back through sendToolResults,
 * and this repeats until a reply is not a tool call. The streaming path handles each
 * ToolCallOutput as it arrives. Stream failures go to handleError.
 */
package com.dalrinex.breeno.models.llmchat

import chatoutput.ChatOutput
import chatoutput.ToolCallOutput
import com.dalrinex.breeno.model.llm.Chat
import com.aallam.openai.api.chat.ToolCall
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import utils.LogUtil

class ChatManger {
    /**
     * Must be assigned before startChat or startStreamChat, or reading it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var chat: Chat

    /**
     * Results follow the order of the ToolCall.Function entries; other call kinds add nothing.
     */
    private suspend fun executeAll(toolCalls: List<ToolCall>): List<String> {
        val results = mutableListOf<String>()
        for (toolCall in toolCalls) {
            if (toolCall is ToolCall.Function) {
                results += executeTool(toolCall)
            }
        }
        return results
    }

    private suspend fun executeTool(function: ToolCall.Function): String {
        return ""
    }

    suspend fun processResultWithTools(
        message: String,
        output: ChatOutput
    ) {
        // Any other output ends the recursion, so a plain reply returns without sending anything.
        if (output is ToolCallOutput) {
            val results = coroutineScope {
                executeAll(output.toolCalls)
            }
            // Hands the tool results back to the model and handles its next answer the same way.
            processResultWithTools(message, chat.sendToolResults(results))
        }
    }

    suspend fun processStreamWithTools(
        stream: Flow<ChatOutput>,
        message: String
    ) {
        // Cleared after each batch so calls from earlier outputs are never run twice.
        val toolCalls = ArrayList<ToolCall>()
        // catch sees only failures emitted upstream; exceptions thrown inside collect propagate to
        // the caller.
        stream
            .catch { handleError(message, it) }
            .collect { output ->
                if (output is ToolCallOutput) {
                    toolCalls.addAll(output.toolCalls)
                    val results = coroutineScope {
                        val executed = executeAll(toolCalls)
                        toolCalls.clear()
                        executed
                    }
                    processResultWithTools(message, chat.sendToolResults(results))
                }
            }
    }

    // Called when the stream for the given message fails.
    fun handleError(message: String, error: Throwable) {
        LogUtil.log("对话失败: $message\n$error")
    }

    private suspend fun sendChat(message: String) {
        processResultWithTools(message, chat.sendMessage(message))
    }

    suspend fun runSafely(block: suspend () -> Unit) {
        block()
    }

    suspend fun startChat(message: String) {
        coroutineScope {
            runSafely { sendChat(message) }
        }
    }

    suspend fun startStreamChat(message: String) {
        coroutineScope {
            runSafely {
                processStreamWithTools(chat.sendMessageStream(message), message)
            }
        }
    }
}
