package com.garvonor.jiaoyi.data

import android.content.Context
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

// Keeps the chat history and the unsent draft in the app's SharedPreferences, the history as JSON.
class AiConversationStore(context: Context) {
    private val prefs = context.getSharedPreferences("jiaoyi_ai", Context.MODE_PRIVATE)

    fun loadMessages(): List<AiMessage> {
        val array = JSONArray(prefs.getString("messages", null) ?: "[]")
        return List(array.length()) { index ->
            val item = array.getJSONObject(index)
            AiMessage(
                id = item.getString("id"),
                role = item.getString("role"),
                text = item.getString("text"),
                timestamp = item.getLong("timestamp"),
                source = item.optString("source").ifBlank { null },
            )
        }
    }

    fun saveMessages(messages: List<AiMessage>) {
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
        prefs.edit().putString("messages", array.toString()).apply()
    }

    fun newSessionId(): String = UUID.randomUUID().toString()

    fun loadDraft(): String = prefs.getString("draft", null).orEmpty()

    fun saveDraft(draft: String) {
        prefs.edit().putString("draft", draft).apply()
    }
}
