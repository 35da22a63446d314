package com.garvonor.jiaoyi.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.garvonor.jiaoyi.data.AiClient
import com.garvonor.jiaoyi.data.AiConversationStore
import com.garvonor.jiaoyi.data.AiJoinEntry
import com.garvonor.jiaoyi.data.AiJoinEntryKind
import com.garvonor.jiaoyi.data.AiMessage
import com.garvonor.jiaoyi.data.AiProResult
import com.garvonor.jiaoyi.data.ProviderStatus
import com.garvonor.jiaoyi.data.RoamedAiReport
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

// The join screen's settings, sessions and join rules.

// The screens keep this many messages; a session saved for the agent keeps the newest
// AGENT_CONTEXT_MESSAGE_LIMIT of them.
const val AI_MESSAGE_LIMIT = 200
const val AGENT_CONTEXT_MESSAGE_LIMIT = 40

enum class AiRole(val wire: String) { User("user"), Assistant("assistant") }

fun AiMessage(role: AiRole, text: String, url: String? = null, terminal: Boolean = false): AiMessage =
    AiMessage(UUID.randomUUID().toString(), role.wire, text, System.currentTimeMillis(), url, terminal)

// Keeps the newest limit messages.
fun List<AiMessage>.trimTo(limit: Int): List<AiMessage> = takeLast(limit)

data class AiSettings(
    val pendingJoin: Boolean = false,
    val isJoined: Boolean = false,
    val model: String = "",
    val enableHistory: Boolean = true,
    val sourceId: String = "",
    val suggestions: List<String> = emptyList(),
    val identityId: String = "",
)

// One settings value, kept as JSON in the app's SharedPreferences.
class AiSettingsStore(val context: Context) {
    private val prefs = context.getSharedPreferences("jiaoyi_ai", Context.MODE_PRIVATE)

    fun load(): AiSettings = prefs.getString("settings", null)?.let(::settingsOf) ?: AiSettings()

    fun save(settings: AiSettings) {
        prefs.edit().putString("settings", jsonOf(settings)).apply()
    }
}

private fun jsonOf(settings: AiSettings): String = JSONObject()
    .put("pendingJoin", settings.pendingJoin)
    .put("isJoined", settings.isJoined)
    .put("model", settings.model)
    .put("enableHistory", settings.enableHistory)
    .put("sourceId", settings.sourceId)
    .put("suggestions", JSONArray(settings.suggestions))
    .put("identityId", settings.identityId)
    .toString()

private fun settingsOf(json: String): AiSettings {
    val item = JSONObject(json)
    val suggestions = item.optJSONArray("suggestions") ?: JSONArray()
    return AiSettings(
        pendingJoin = item.optBoolean("pendingJoin"),
        isJoined = item.optBoolean("isJoined"),
        model = item.optString("model"),
        enableHistory = item.optBoolean("enableHistory", true),
        sourceId = item.optString("sourceId"),
        suggestions = List(suggestions.length()) { suggestions.getString(it) },
        identityId = item.optString("identityId"),
    )
}

// A saved message as the drawer lists it: a question that got no answer is still pending.
class HistoryMessage(private val message: AiMessage, val role: AiRole, val pending: Boolean) {
    val text: String get() = message.text

    fun toUi(): AiMessage = message
}

class HistorySession(val id: String, val title: String, val messages: List<HistoryMessage>, val settings: AiSettings)

fun AiConversationStore.Conversation.toHistorySession(): HistorySession {
    val saved = messages.orEmpty()
    return HistorySession(
        id = id,
        title = saved.firstOrNull { it.role == AiRole.User.wire }?.text?.take(24) ?: "新对话",
        messages = saved.mapIndexed { index, message ->
            val role = if (message.role == AiRole.User.wire) AiRole.User else AiRole.Assistant
            HistoryMessage(message, role, role == AiRole.User && saved.getOrNull(index + 1)?.role != AiRole.Assistant.wire)
        },
        settings = settings?.let(::settingsOf) ?: AiSettings(),
    )
}

// Saved messages are already what the screen shows.
fun AiMessage.toUi(): AiMessage = this

// Saves the messages, with the current settings, as the active session; returns all sessions.
fun updateActiveSessionMessages(context: Context, messages: List<AiMessage>): List<AiConversationStore.Conversation> =
    AiConversationStore(context).saveActive(messages, jsonOf(AiSettingsStore(context).load()))

fun providerStatus(): ProviderStatus = AiClient.lastStatus

fun isOpenSharedGuide(report: RoamedAiReport?): Boolean = report?.kind == "guide"

// Follow-up questions drawn from an answer: more on its first clause, and what to watch out for.
fun guidedSuggestions(text: String): List<String> {
    val clause = text.split('，', '。', '；', '！', '？', ',', '.', '\n').map(String::trim).firstOrNull { it.length >= 2 }
        ?: return emptyList()
    return listOf("详细说说：${clause.take(12)}", "还有什么要注意的？")
}

fun aiProResultText(pro: AiProResult): String =
    if (pro.accepted) "送审通过，内容已进入复核队列。" else "送审未通过：" + pro.reasons.joinToString("；")

// The public side of an open co-creation entry that a shared code opened.
class PublicJoinContext(val entryId: String, val name: String, val tenantId: String)

// Opens the entry a code named. An open co-creation (Llid) entry joins through its public context,
// or by endorsement; a client (A 端) entry only where a code is typed or pasted for it, the one path
// that allows the copied-code prompt. Returns false when the entry cannot be opened: there the
// copied-code path puts the code back into the field and leaves the failure text to its caller,
// and the other path shows failureMessage.
fun aiHandleExchangeEntry(
    requested: String,
    messages: List<AiMessage>,
    staleMessages: List<AiMessage>,
    client: AiClient,
    settingsStore: AiSettingsStore,
    messagesState: MutableState<List<AiMessage>>,
    sessionsState: MutableState<List<HistorySession>>,
    suggestionsState: MutableState<List<String>>,
    resultState: MutableState<String>,
    draftState: MutableState<String>,
    entry: AiJoinEntry,
    effectiveIdentityId: String,
    readerSourceId: String,
    failureMessage: String,
    allowCopiedCodePrompt: Boolean,
    publicJoin: PublicJoinContext? = null,
    allowLLidEndorsement: Boolean,
): Boolean {
    val opens = when (entry.kind) {
        AiJoinEntryKind.Llid -> publicJoin != null || allowLLidEndorsement
        AiJoinEntryKind.Client -> allowCopiedCodePrompt
        AiJoinEntryKind.Invalid -> false
    }
    // The list read when the code was sent; if the screen has moved on since, the newest one counts.
    val base = if (messagesState.value == staleMessages) messages else messagesState.value
    val context = settingsStore.context
    if (!opens) {
        if (allowCopiedCodePrompt) {
            draftState.value = requested
        } else {
            messagesState.value = (base + AiMessage(AiRole.Assistant, failureMessage)).trimTo(AI_MESSAGE_LIMIT)
            sessionsState.value = updateActiveSessionMessages(context, messagesState.value).map { it.toHistorySession() }
        }
        return false
    }
    val settings = settingsStore.load()
    settingsStore.save(
        settings.copy(
            isJoined = true,
            pendingJoin = false,
            identityId = effectiveIdentityId.ifBlank { publicJoin?.entryId ?: entry.shareEntryId ?: requested },
            sourceId = publicJoin?.tenantId?.ifBlank { null } ?: readerSourceId,
        ),
    )
    // The service's answers so far were given before joining.
    client.reset()
    val text = "已加入「${publicJoin?.name ?: entry.name}」，现在可以直接提问或补充内容。"
    messagesState.value = (base + AiMessage(AiRole.Assistant, text)).trimTo(AI_MESSAGE_LIMIT)
    sessionsState.value = updateActiveSessionMessages(context, messagesState.value).map { it.toHistorySession() }
    suggestionsState.value = guidedSuggestions(text)
    resultState.value = text
    draftState.value = ""
    return true
}
