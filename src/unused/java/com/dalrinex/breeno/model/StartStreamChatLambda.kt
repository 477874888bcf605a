/*
 * Runs StartStreamChatBlock for one message inside the manager's acquireAndDo.
 */
package com.dalrinex.breeno.model

internal class StartStreamChatLambda(
    private val manager: ChatManger,
    private val message: String
) {
    suspend operator fun invoke() = manager.acquireAndDo {
        StartStreamChatBlock(manager, message)()
    }
}
