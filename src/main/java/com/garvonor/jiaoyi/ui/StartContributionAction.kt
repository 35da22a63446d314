/*
 * Binds one message to the shared conversation state, so invoking it calls startContribution for
 * that message. It holds the state objects rather than their values, so each call sees their
 * current contents.
 */
package com.garvonor.jiaoyi.ui

import androidx.compose.runtime.MutableState
import com.garvonor.jiaoyi.data.AiMessage

internal class StartContributionAction(
    private val message: AiMessage,
    private val thinking: MutableState<Boolean>,
    private val messages: MutableState<List<AiMessage>>,
    private val contributionContext: MutableState<List<AiMessage>>,
    private val draft: MutableState<String>,
    private val notice: MutableState<String?>,
) : () -> Unit {
    override fun invoke() = startContribution(
        thinking = thinking,
        messages = messages,
        contributionContext = contributionContext,
        draft = draft,
        notice = notice,
        message = message,
    )
}
