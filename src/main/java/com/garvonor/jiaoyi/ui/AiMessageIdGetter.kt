/*
 * Maps an AiMessage to its id string as a function object.
 */
package com.garvonor.jiaoyi.ui

import com.garvonor.jiaoyi.data.AiMessage

internal object AiMessageIdGetter : (AiMessage) -> String {
    override fun invoke(message: AiMessage): String = message.id
}
