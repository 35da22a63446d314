/*
 * Bundles the coroutine scope, AI client, conversation store and the screen's mutable state
 * holders, so the submit path can be passed around as a plain (String) -> Unit callback. The
 * contributing flag is fixed at construction, so a different mode needs a different instance.
 * Holders such as requestJob and thinking are shared, so their values are read only when a
 * question is submitted.
 */
package com.garvonor.jiaoyi.ui

import androidx.compose.runtime.MutableState
import com.garvonor.jiaoyi.data.AiClient
import com.garvonor.jiaoyi.data.AiConversationStore
import com.garvonor.jiaoyi.data.AiMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class SubmitQuestionAction(
    private val contributing: Boolean,
    private val scope: CoroutineScope,
    private val thinking: MutableState<Boolean>,
    private val messages: MutableState<List<AiMessage>>,
    private val conversationStore: AiConversationStore,
    private val draft: MutableState<String>,
    private val notice: MutableState<String?>,
    private val aiClient: AiClient,
    private val sessionId: MutableState<String>,
    private val suggestions: MutableState<List<String>>,
    private val localBrainAvailable: MutableState<Boolean?>,
    private val requestJob: MutableState<Job?>,
) : (String) -> Unit {
    /**
     * Only the text changes from call to call. Every other argument is a captured holder, so
     * submitQuestion sees the state as it is at submission.
     */
    override fun invoke(text: String) = submitQuestion(
        contributing = contributing,
        scope = scope,
        thinking = thinking,
        messages = messages,
        conversationStore = conversationStore,
        draft = draft,
        notice = notice,
        aiClient = aiClient,
        sessionId = sessionId,
        suggestions = suggestions,
        localBrainAvailable = localBrainAvailable,
        requestJob = requestJob,
        text = text,
    )
}
