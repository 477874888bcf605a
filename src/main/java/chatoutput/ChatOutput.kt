package chatoutput

import com.aallam.openai.api.chat.ToolCall

/** What the model answers: text chunks, or tool calls to run. */
interface ChatOutput

/**
 * Tool calls in place of text; their results go back to the model.
 */
data class ToolCallOutput(val toolCalls: List<ToolCall>) : ChatOutput
