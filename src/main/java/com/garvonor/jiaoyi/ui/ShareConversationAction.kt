/*
 * A callable wrapper that passes the message list, notice state and context to shareConversation
 * each time it is invoked.
 */
package com.garvonor.jiaoyi.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.garvonor.jiaoyi.data.AiMessage

internal class ShareConversationAction(
    private val messages: MutableState<List<AiMessage>>,
    private val notice: MutableState<String?>,
    private val context: Context,
) : () -> Unit {
    override fun invoke() = shareConversation(messages, notice, context)
}
