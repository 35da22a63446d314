package com.garvonor.jiaoyi.data

import android.content.Context
import com.garvonor.jiaoyi.BuildConfig
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

enum class AiJoinEntryKind { Llid, Client, Invalid }

// What a shared code opens; an unknown code, or one the service could not check, is Invalid.
class AiJoinEntry(val kind: AiJoinEntryKind, val shareEntryId: String?, val name: String, val tenantId: String?)

class AiAnswer(val text: String, val url: String?, val terminal: Boolean, val suggestions: List<String>)

class AiHistoryTurn(val user: String, val answer: String)

// kind "guide" is the guide to joining the open co-creation; "summary" sums up what it holds.
class RoamedAiReport(val kind: String, val title: String, val text: String)

class AiProResult(val accepted: Boolean, val reasons: List<String>)

class ProviderStatus(val message: String, val localFirst: Boolean)

// Talks HTTP and JSON to the AI service at BuildConfig.API_BASE_URL; the README lists the shapes.
// ask, contribute and checkForUpdate throw on failure; the join screen's calls answer with a
// fallback instead, as that screen catches nothing.
class AiClient() {
    // The join screen hands in its context; the client needs nothing from it.
    constructor(context: Context) : this()

    // The conversation so far, sent with each chat.
    private val turns = mutableListOf<AiHistoryTurn>()

    class AskReply(
        val answer: String,
        val source: String?,
        val suggestions: List<String>,
        val localBrainAvailable: Boolean?,
    )

    class ContributionReply(val answer: String, val autoApplied: Boolean, val status: String)

    // A failure that the service explained; its text is meant for the user.
    private class ServiceException(message: String) : IOException(message)

    suspend fun ask(question: String, sessionId: String): AskReply {
        val reply = call("api/ask", JSONObject().put("question", question).put("sessionId", sessionId))
        return AskReply(
            answer = reply.getString("answer"),
            source = reply.optString("source").ifBlank { null },
            suggestions = reply.optJSONArray("suggestions").strings(),
            localBrainAvailable = if (reply.has("localBrainAvailable")) reply.getBoolean("localBrainAvailable") else null,
        )
    }

    suspend fun contribute(content: String, sessionId: String, context: List<AiMessage>): ContributionReply {
        val turns = JSONArray()
        context.forEach { turns.put(JSONObject().put("role", it.role).put("text", it.text).put("source", it.source)) }
        val reply = call(
            "api/contribute",
            JSONObject().put("content", content).put("sessionId", sessionId).put("context", turns),
        )
        return ContributionReply(
            answer = reply.getString("answer"),
            autoApplied = reply.optBoolean("autoApplied"),
            status = reply.optString("status"),
        )
    }

    // Null when the service knows no newer version than versionCode.
    suspend fun checkForUpdate(versionCode: Int): AppUpdateInfo? {
        val update = call("api/update?versionCode=$versionCode").optJSONObject("update") ?: return null
        return AppUpdateInfo(update.getString("versionName"), update.optString("notes"), update.getString("pageUrl"))
    }

    suspend fun chat(pending: Boolean, sourceId: String, exchange: Boolean, text: String): AiAnswer {
        val history = JSONArray()
        turns.forEach { history.put(JSONObject().put("user", it.user).put("answer", it.answer)) }
        val body = JSONObject().put("text", text).put("sourceId", sourceId).put("pending", pending)
            .put("exchange", exchange).put("turns", history)
        val reply = try {
            call("api/chat", body)
        } catch (error: IOException) {
            lastStatus = ProviderStatus("胶易服务暂时连不上", false)
            return AiAnswer(error.message ?: "暂时没接上胶易服务，稍后再试。", null, false, emptyList())
        }
        reply.optJSONObject("status")?.let { lastStatus = ProviderStatus(it.optString("message"), it.optBoolean("localFirst")) }
        val answer = AiAnswer(
            text = reply.optString("text"),
            url = reply.optString("url").ifBlank { null },
            terminal = reply.optBoolean("terminal"),
            suggestions = reply.optJSONArray("suggestions").strings(),
        )
        turns += AiHistoryTurn(text, answer.text)
        return answer
    }

    fun reset() {
        turns.clear()
    }

    fun restoreHistory(history: List<AiHistoryTurn>) {
        turns.clear()
        turns += history
    }

    suspend fun view(): RoamedAiReport? {
        val report = try {
            call("api/view").optJSONObject("report")
        } catch (error: IOException) {
            null
        } ?: return null
        return RoamedAiReport(report.optString("kind"), report.optString("title"), report.optString("text"))
    }

    suspend fun openSharedCodeStart(code: String): AiJoinEntry {
        val entry = try {
            call("api/open-shared-code", JSONObject().put("code", code.trim()))
        } catch (error: IOException) {
            return AiJoinEntry(AiJoinEntryKind.Invalid, null, "", null)
        }
        return AiJoinEntry(
            kind = AiJoinEntryKind.entries.firstOrNull { it.name == entry.optString("kind") } ?: AiJoinEntryKind.Invalid,
            shareEntryId = entry.optString("shareEntryId").ifBlank { null },
            name = entry.optString("name"),
            tenantId = entry.optString("tenantId").ifBlank { null },
        )
    }

    suspend fun proUpload(text: String): AiProResult {
        val result = try {
            call("api/pro-upload", JSONObject().put("text", text))
        } catch (error: IOException) {
            return AiProResult(false, listOf(error.message ?: "暂时没接上审核服务，稍后再试。"))
        }
        return AiProResult(result.optBoolean("accepted"), result.optJSONArray("reasons").strings())
    }

    private suspend fun call(path: String, body: JSONObject? = null): JSONObject {
        val connection = URL(BuildConfig.API_BASE_URL + path).openConnection() as HttpURLConnection
        try {
            return coroutineScope {
                // A stop closes the connection, so a request blocked on the network ends at once.
                val closer = launch { try { awaitCancellation() } finally { connection.disconnect() } }
                withContext(Dispatchers.IO) { exchange(connection, body) }.also { closer.cancel() }
            }
        } catch (error: ServiceException) {
            throw error
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // A stop that broke the connection ends as a stop; any other failure throws with no
            // message, so that the caller's own fallback text shows.
            currentCoroutineContext().ensureActive()
            throw IOException()
        }
    }

    private fun exchange(connection: HttpURLConnection, body: JSONObject?): JSONObject {
        connection.connectTimeout = 10_000
        connection.readTimeout = 60_000
        if (body != null) {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        val ok = connection.responseCode in 200..299
        val stream = if (ok) connection.inputStream else connection.errorStream
        val reply = JSONObject(stream?.bufferedReader()?.use { it.readText() } ?: "{}")
        val error = reply.optString("error")
        if (error.isNotBlank()) throw ServiceException(error)
        if (!ok) throw IOException()
        return reply
    }

    companion object {
        // The service's state as the last chat reported it.
        @Volatile
        var lastStatus = ProviderStatus("还没有连上胶易服务", false)
            private set
    }
}

private fun JSONArray?.strings(): List<String> =
    if (this == null) emptyList() else List(length()) { getString(it) }
