package com.garvonor.jiaoyi.data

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

// Talks HTTP and JSON to the AI service at BuildConfig.API_BASE_URL; the README lists the shapes.
class AiClient {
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
}

private fun JSONArray?.strings(): List<String> =
    if (this == null) emptyList() else List(length()) { getString(it) }
