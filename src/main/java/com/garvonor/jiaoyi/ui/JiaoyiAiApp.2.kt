package com.garvonor.jiaoyi.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.speech.RecognizerIntent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.garvonor.jiaoyi.data.AiClient
import com.garvonor.jiaoyi.data.AiConversationStore
import com.garvonor.jiaoyi.data.AiMessage
import com.garvonor.jiaoyi.data.AppUpdateInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import java.util.Locale

private fun onSpeechResult(
    contributionMode: Boolean,
    input: MutableState<String>,
    result: ActivityResult
) {
    // 识别结果回填到输入框，用户可先修正再发送。
    if (result.resultCode != Activity.RESULT_OK) return
    // Only the first recognition candidate is used. A missing Intent or an empty result list
    // becomes "", which the blank check below rejects.
    val spokenText = result.data
        ?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
        ?.firstOrNull()
        .orEmpty()
    if (spokenText.isBlank()) return

    // The existing draft and the recognized text are joined with one space, and blank parts are
    // dropped first so no stray space appears. For example, "胶水" plus "怎么粘" gives "胶水 怎么粘". The
    // result is cut to 500 characters in contribution mode and to 160 otherwise, the same limits
    // the text field uses.
    input.value = listOf(input.value.trim(), spokenText.trim())
        .filter(String::isNotBlank)
        .joinToString(" ")
        .take(if (contributionMode) 500 else 160)
}

private fun startSpeechInput(
    launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    notice: MutableState<String>
) {
    // 使用系统语音识别器。
    val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
        putExtra(
            RecognizerIntent.EXTRA_LANGUAGE_MODEL,
            RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
        )
        putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.SIMPLIFIED_CHINESE.toLanguageTag())
        putExtra(RecognizerIntent.EXTRA_PROMPT, "说完后确认发送")
    }

    try {
        // When no activity handles speech recognition, launching throws ActivityNotFoundException.
        // Catching it shows a notice instead of crashing.
        launcher.launch(intent)
    } catch (error: ActivityNotFoundException) {
        notice.value = "这台手机没有可用的语音输入服务。"
    }
}

internal fun shareConversation(
    messages: MutableState<List<AiMessage>>,
    notice: MutableState<String>,
    context: Context
) {
    // 通过系统分享面板分享对话文本。
    if (messages.value.isEmpty()) {
        notice.value = "当前还没有可分享的对话。"
        return
    }

    // Shared text layout is a title, a blank line, then per message a speaker line, its text, an
    // optional source line and a blank line.
    val content = buildString {
        append("胶易 AI 对话")
        append("\n\n")
        messages.value.forEach { message ->
            val speaker = if (message.role == "user") "我" else "胶易 AI"
            append(speaker)
            append("：")
            append('\n')
            append(message.text)
            append('\n')
            // Null or blank sources add no "来源" line.
            message.source
                ?.takeIf(String::isNotBlank)
                ?.let {
                    append("来源：")
                    append(it)
                    append('\n')
                }
            append('\n')
        }
    }

    // runCatching covers any failure to start the chooser, not only a missing share target.
    runCatching {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, content)
        }
        context.startActivity(Intent.createChooser(intent, "分享胶易对话"))
    }.onFailure {
        notice.value = "这台手机暂时没有可用的分享应用。"
    }
}

private fun resetChat(
    store: AiConversationStore,
    requestJob: MutableState<Job?>,
    loading: MutableState<Boolean>,
    sessionId: MutableState<String>,
    suggestions: MutableState<List<String>>,
    messages: MutableState<List<AiMessage>>,
    input: MutableState<String>,
    previousMessages: MutableState<List<AiMessage>>,
    notice: MutableState<String>
) {
    // The in-flight job is cancelled and dropped before the session changes. Loading is reset here
    // directly rather than left to the cancelled job.
    requestJob.value?.cancel()
    requestJob.value = null
    loading.value = false
    sessionId.value = store.newSessionId()
    suggestions.value = starterQuestions
    messages.value = emptyList()
    input.value = ""
    // The wording depends on history, because history is not cleared by a reset.
    notice.value = if (previousMessages.value.isEmpty()) "已开始新对话" else "已开始新对话，旧记录仍保留在上方"
}

@Composable
private fun topBarSlot(
    context: Context,
    store: AiConversationStore,
    requestJob: MutableState<Job?>,
    loading: MutableState<Boolean>,
    showUpdateCheck: MutableState<Boolean?>,
    appUpdateInfo: MutableState<AppUpdateInfo?>,
    history: MutableState<List<AiMessage>>,
    notice: MutableState<String>,
    sessionId: MutableState<String>,
    suggestions: MutableState<List<String>>,
    messages: MutableState<List<AiMessage>>,
    input: MutableState<String>
) {
    JiaoyiTopBar(
        showUpdateCheck.value,
        appUpdateInfo.value,
        history.value.isNotEmpty(),
        remember(context) {
            {
                // This shares history, not the current messages. The share button is enabled only
                // when history is non-empty.
                shareConversation(history, notice, context)
            }
        },
        remember(context) {
            { info: AppUpdateInfo ->
                runCatching {
                    // 只打开更新页面，不在应用内下载安装包。
                    context.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(info.pageUrl))
                    )
                }.onFailure {
                    notice.value = "请打开 www.app-updates.example/xiazai/ 更新。"
                }
            }
        },
        remember(store) {
            {
                resetChat(
                    store = store,
                    requestJob = requestJob,
                    loading = loading,
                    sessionId = sessionId,
                    suggestions = suggestions,
                    messages = messages,
                    input = input,
                    previousMessages = history,
                    notice = notice
                )
            }
        }
    )
}

@Composable
private fun chatPanelSlot(
    requestJob: MutableState<Job?>,
    messages: MutableState<List<AiMessage>>,
    loading: MutableState<Boolean>,
    scope: CoroutineScope,
    contributionMode: Boolean,
    aiClient: AiClient,
    sessionId: MutableState<String>,
    input: MutableState<String>,
    sessionUnlocked: MutableState<Boolean>,
    notice: MutableState<String>,
    store: AiConversationStore,
    speechLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    suggestions: MutableState<List<String>>,
    history: MutableState<List<AiMessage>>
) {
    Composer(
        input.value,
        loading.value,
        contributionMode,
        notice.value,
        remember(contributionMode) {
            { raw: String ->
                input.value = raw.take(
                    if (contributionMode) 500 else 160
                )
            }
        },
        remember(speechLauncher) {
            {
                startSpeechInput(speechLauncher, notice)
            }
        },
        remember(contributionMode, scope, store) {
            {
                // The same send action routes to contribution or question submission by mode. The
                // current input is passed as the text to send.
                if (contributionMode) {
                    submitContribution(
                        scope,
                        messages,
                        loading,
                        sessionId,
                        input,
                        notice,
                        aiClient,
                        sessionUnlocked,
                        store,
                        requestJob,
                        input.value
                    )
                } else {
                    submitQuestion(
                        contributionMode,
                        scope,
                        loading,
                        sessionId,
                        store,
                        input,
                        notice,
                        aiClient,
                        sessionUnlocked,
                        suggestions,
                        history,
                        requestJob,
                        input.value
                    )
                }
            }
        },
        remember {
            {
                // 只停止在途请求。
                requestJob.value?.cancel()
            }
        },
        remember {
            {
                // 取消共创补充：停止在途请求并清空草稿消息与输入。
                requestJob.value?.cancel()
                // Unlike the plain stop action, this also clears the job reference, the loading
                // flag, the draft messages and the input.
                requestJob.value = null
                loading.value = false
                messages.value = emptyList()
                input.value = ""
                notice.value = "已取消共创补充"
            }
        }
    )
}
