package com.garvonor.jiaoyi

import org.junit.rules.ExternalResource

// Runs stubs/ai_server.py, the README's command, as its own process for a test class.
class AiServiceStandIn(private vararg val options: String) : ExternalResource() {
    private lateinit var process: Process

    override fun before() {
        process = ProcessBuilder(listOf("python3", "stubs/ai_server.py") + options).redirectErrorStream(true).start()
        // The server prints one line once it listens.
        check(process.inputStream.bufferedReader().readLine()?.contains("stand-in") == true) { "stand-in did not start" }
    }

    override fun after() {
        process.destroy()
        process.waitFor()
    }

    // SIGSTOP or SIGCONT: a stopped server takes connections but never answers.
    fun signal(name: String) {
        ProcessBuilder("kill", "-$name", process.pid().toString()).start().waitFor()
    }
}
