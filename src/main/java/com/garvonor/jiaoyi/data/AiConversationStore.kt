package com.garvonor.jiaoyi.data

import android.content.Context
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

// Keeps the saved conversations, which one is active, and the unsent draft in the app's
// SharedPreferences, as JSON. The chat screen's history is the active conversation's messages.
class AiConversationStore(context: Context) {
    private val prefs = context.getSharedPreferences("jiaoyi_ai", Context.MODE_PRIVATE)

    // messages is null for a conversation that was started but never saved any; settings is the
    // JSON of the settings it was last saved with.
    class Conversation(val id: String, val messages: List<AiMessage>?, val settings: String?)

    class Conversations(val conversations: List<Conversation>, val activeId: String?) {
        fun active(): Conversation? = conversations.firstOrNull { it.id == activeId }
    }

    fun load(): Conversations {
        val array = JSONArray(prefs.getString("conversations", null) ?: "[]")
        val conversations = List(array.length()) { index ->
            val item = array.getJSONObject(index)
            Conversation(
                id = item.getString("id"),
                messages = item.optJSONArray("messages")?.let(::messagesOf),
                settings = item.optString("settings").ifBlank { null },
            )
        }
        return Conversations(conversations, prefs.getString("activeId", null))
    }

    fun save(conversations: List<Conversation>, activeId: String?) {
        val array = JSONArray()
        conversations.forEach { conversation ->
            array.put(
                JSONObject()
                    .put("id", conversation.id)
                    .put("messages", conversation.messages?.let(::jsonOf))
                    .put("settings", conversation.settings),
            )
        }
        prefs.edit().putString("conversations", array.toString()).putString("activeId", activeId).apply()
    }

    // Starts an empty conversation and makes it the active one; the others stay saved.
    fun startConversation(): Conversation {
        val conversation = Conversation(newSessionId(), null, null)
        save(load().conversations + conversation, conversation.id)
        return conversation
    }

    fun activate(id: String) {
        save(load().conversations, id)
    }

    // Replaces the active conversation's messages and settings, starting one when none is active.
    fun saveActive(messages: List<AiMessage>, settings: String?): List<Conversation> {
        val saved = load()
        val active = saved.active() ?: Conversation(newSessionId(), null, null)
        val updated = Conversation(active.id, messages, settings ?: active.settings)
        val conversations = saved.conversations.filterNot { it.id == active.id } + updated
        save(conversations, active.id)
        return conversations
    }

    fun loadMessages(): List<AiMessage> = load().active()?.messages.orEmpty()

    fun saveMessages(messages: List<AiMessage>) {
        saveActive(messages, null)
    }

    fun newSessionId(): String = UUID.randomUUID().toString()

    fun loadDraft(): String = prefs.getString("draft", null).orEmpty()

    fun saveDraft(draft: String) {
        prefs.edit().putString("draft", draft).apply()
    }

    private fun messagesOf(array: JSONArray): List<AiMessage> = List(array.length()) { index ->
        val item = array.getJSONObject(index)
        AiMessage(
            id = item.getString("id"),
            role = item.getString("role"),
            text = item.getString("text"),
            timestamp = item.getLong("timestamp"),
            source = item.optString("source").ifBlank { null },
        )
    }

    private fun jsonOf(messages: List<AiMessage>): JSONArray {
        val array = JSONArray()
        messages.forEach { message ->
            array.put(
                JSONObject()
                    .put("id", message.id)
                    .put("role", message.role)
                    .put("text", message.text)
                    .put("timestamp", message.timestamp)
                    .put("source", message.source),
            )
        }
        return array
    }
}
