package com.garvonor.jiaoyi.ui

import androidx.compose.runtime.MutableState
import com.garvonor.jiaoyi.data.AiClient
import com.garvonor.jiaoyi.data.AiConversationStore
import com.garvonor.jiaoyi.data.AiMessage
import com.garvonor.jiaoyi.data.AppUpdateInfo
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

private fun messagesOf(state: MutableState<List<AiMessage>>): List<AiMessage> = state.value

private fun sessionIdOf(state: MutableState<String>): String = state.value

private fun draftOf(state: MutableState<String>): String = state.value

internal fun thinkingOf(state: MutableState<Boolean>): Boolean = state.value

private fun setThinking(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun noticeOf(state: MutableState<String?>): String? = state.value

private fun suggestionsOf(state: MutableState<List<String>>): List<String> = state.value

private fun localBrainAvailableOf(state: MutableState<Boolean?>): Boolean? = state.value

private fun requestJobOf(state: MutableState<Job?>): Job? = state.value

private fun contributionContextOf(state: MutableState<List<AiMessage>>): List<AiMessage> = state.value

private fun updateInfoOf(state: MutableState<AppUpdateInfo?>): AppUpdateInfo? = state.value

// Keeps only the newest 200 messages and persists them.
private fun replaceMessages(
    store: AiConversationStore,
    messages: MutableState<List<AiMessage>>,
    next: List<AiMessage>,
) {
    // With 201 messages, the oldest one is dropped.
    messages.value = next.takeLast(200)
    store.saveMessages(messagesOf(messages))
}

internal fun startContribution(
    thinking: MutableState<Boolean>,
    messages: MutableState<List<AiMessage>>,
    contributionContext: MutableState<List<AiMessage>>,
    draft: MutableState<String>,
    notice: MutableState<String?>,
    message: AiMessage,
) {
    // Ignored while a request is in flight.
    if (thinkingOf(thinking)) return
    val current = messagesOf(messages)
    val index = current.indexOfFirst { it.id == message.id }
    // The message is no longer in the history.
    if (index < 0) return
    // This is the nearest earlier user message. If there is none, the context holds only the
    // chosen message.
    val question = current.take(index).lastOrNull { it.role == "user" }
    contributionContext.value = listOfNotNull(question, message)
    draft.value = ""
    notice.value = null
}

internal fun submitQuestion(
    busy: Boolean,
    scope: CoroutineScope,
    thinking: MutableState<Boolean>,
    messages: MutableState<List<AiMessage>>,
    store: AiConversationStore,
    draft: MutableState<String>,
    notice: MutableState<String?>,
    client: AiClient,
    sessionId: MutableState<String>,
    suggestions: MutableState<List<String>>,
    localBrainAvailable: MutableState<Boolean?>,
    requestJob: MutableState<Job?>,
    raw: String,
) {
    // Trim and cap first, so whitespace-only input counts as blank.
    val question = raw.trim().take(160)
    if (question.isBlank() || thinkingOf(thinking) || busy) return
    val now = System.currentTimeMillis()
    val userMessage = AiMessage(UUID.randomUUID().toString(), "user", question, now)
    // The user message is saved before the request, so it stays in the history even if the request
    // fails.
    replaceMessages(store, messages, messagesOf(messages) + userMessage)
    draft.value = ""
    notice.value = null
    thinking.value = true
    val job = scope.launch {
        // runCatching also catches cancellation, so a stop shows the "stopped" notice and puts the
        // question back instead of ending the coroutine silently.
        runCatching { client.ask(question, sessionId.value) }
            .onSuccess { reply ->
                replaceMessages(
                    store,
                    messages,
                    messagesOf(messages) +
                        AiMessage(
                            UUID.randomUUID().toString(),
                            "assistant",
                            reply.answer,
                            System.currentTimeMillis(),
                            reply.source,
                        ),
                )
                // An empty suggestion list keeps the previous suggestions.
                if (reply.suggestions.isNotEmpty()) {
                    suggestions.value = reply.suggestions
                }
                localBrainAvailable.value = reply.localBrainAvailable
            }
            .onFailure { error ->
                notice.value =
                    when (error) {
                        is CancellationException -> "已停止，问题还在输入框里"
                        else -> error.message ?: "暂时没接上，问题已保留，可直接重试。"
                    }
                // This restores the trimmed text, capped at 160 characters, not the raw input.
                draft.value = question
            }
        thinking.value = false
        requestJob.value = null
    }
    requestJob.value = job
}

private fun submitContribution(
    scope: CoroutineScope,
    contributionContext: MutableState<List<AiMessage>>,
    thinking: MutableState<Boolean>,
    messages: MutableState<List<AiMessage>>,
    draft: MutableState<String>,
    notice: MutableState<String?>,
    client: AiClient,
    sessionId: MutableState<String>,
    store: AiConversationStore,
    requestJob: MutableState<Job?>,
    raw: String,
) {
    val content = raw.trim().take(500)
    val context = contributionContextOf(contributionContext)
    if (content.isBlank() || thinkingOf(thinking) || context.isEmpty()) return
    // The history snapshot is taken before launch, and the user message is saved only with the
    // reply. A failed or stopped contribution leaves the history unchanged.
    val current = messagesOf(messages)
    val userMessage = AiMessage(UUID.randomUUID().toString(), "user", content, System.currentTimeMillis())

    draft.value = ""
    notice.value = null
    thinking.value = true
    val job = scope.launch {
        // runCatching also catches cancellation, so after a stop the tail below still runs and
        // clears thinking and requestJob.
        runCatching { client.contribute(content, sessionId.value, context) }
            .onSuccess { reply ->
                val answer = if ((reply.autoApplied || reply.status == "learned") && !reply.answer.contains(Regex("即时|立即|马上生效"))) {
                    "${reply.answer}\n\n已加入胶易共创，马上生效。"
                } else {
                    reply.answer
                }
                replaceMessages(
                    store,
                    messages,
                    current + userMessage + AiMessage(
                        UUID.randomUUID().toString(),
                        "assistant",
                        answer,
                        System.currentTimeMillis(),
                        "胶易开放共创库",
                    ),
                )
                // The context is cleared only on success. On failure it stays, so the restored
                // draft can be resent as the same contribution.
                contributionContext.value = emptyList()
                notice.value = if (reply.autoApplied || reply.status == "learned") "共创补充已即时生效" else "共创补充已提交"
            }
            .onFailure { error ->
                if (error is CancellationException && contributionContextOf(contributionContext).isNotEmpty()) {
                    notice.value = "已停止，共创内容还在输入框里"
                } else {
                    if (error !is CancellationException) {
                        notice.value = error.message ?: "这次没记下来，稍后再试。"
                    }
                }
                // The draft is restored only while a contribution is still pending.
                if (contributionContextOf(contributionContext).isNotEmpty()) {
                    draft.value = content
                }
            }
        thinking.value = false
        requestJob.value = null
    }
    requestJob.value = job
}
