/*
 * Renders one chat message at a list index as a MessageBubble and wires its copy and contribute
 * callbacks to shared Compose state. The item list and every state holder are captured when the
 * object is built. Each call reads the message by index and builds or reuses the two callbacks.
 */
package com.garvonor.jiaoyi.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ClipboardManager
import com.garvonor.jiaoyi.data.AiMessage

internal class MessageItemContent(
    private val items: List<AiMessage>,
    private val clipboard: ClipboardManager,
    private val thinking: MutableState<Boolean>,
    private val notice: MutableState<String?>,
    private val messages: MutableState<List<AiMessage>>,
    private val contributionContext: MutableState<List<AiMessage>>,
    private val draft: MutableState<String>,
) {
    // Called from the list's item lambda: the Compose compiler cannot give a class a composable
    // function type as its supertype.
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val message = items[index]
        // Actions are disabled while thinking is true. Reading the state here makes the item
        // recompose when it changes.
        val canAct = !thinking.value
        // Remembered per clipboard and message, so the callback object keeps its identity across
        // recompositions.
        val onCopy = remember(clipboard, message) { ClipboardCopyAction(clipboard, message, notice) }
        // Keyed only on message, so the state holders stay the ones captured when this message was
        // first composed.
        val onContribute = remember(message) {
            StartContributionAction(
                message = message,
                thinking = thinking,
                messages = messages,
                contributionContext = contributionContext,
                draft = draft,
                notice = notice,
            )
        }
        MessageBubble(
            message = message,
            canAct = canAct,
            onCopy = onCopy,
            onContribute = onContribute,
        )
    }
}
