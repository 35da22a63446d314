package com.garvonor.jiaoyi.data

// One chat message; role is "user" or "assistant", source names where an answer came from, and a
// terminal answer is one the service gave as its last word on the question.
data class AiMessage(
    val id: String,
    val role: String,
    val text: String,
    val timestamp: Long,
    val source: String? = null,
    val terminal: Boolean = false,
)

data class AppUpdateInfo(
    val versionName: String,
    val notes: String,
    val pageUrl: String,
)
