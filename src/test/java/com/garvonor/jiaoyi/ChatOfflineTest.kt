/*
 * Checks how the chat screen behaves when no AI server process is running, so every request fails.
 * The single test types a question, presses send and waits for the fallback notice. It then checks
 * that the question is still in the input field and that the saved history holds the question.
 */
package com.garvonor.jiaoyi

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.garvonor.jiaoyi.data.AiConversationStore
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// No stand-in runs here: the AI service is unreachable.
@RunWith(RobolectricTestRunner::class)
class ChatOfflineTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun unreachableServiceShowsFallbackAndKeepsQuestion() {
        compose.onNode(hasSetTextAction()).performTextInput("胶州二中坐哪路？")
        compose.onNodeWithText("发送").performClick()
        // The failure can take a while to surface, so the check polls for up to 10,000 ms instead
        // of asserting right after the click.
        compose.waitUntil(10_000) {
            compose.onAllNodesWithText("暂时没接上，问题已保留，可直接重试。").fetchSemanticsNodes().isNotEmpty()
        }
        val field = compose.onNode(hasSetTextAction()).fetchSemanticsNode()
        // The field still holding the exact text shows that a failed send leaves the draft in
        // place for a retry.
        assertEquals("胶州二中坐哪路？", field.config[SemanticsProperties.EditableText].text)
        // The question stays in the history though the request failed.
        assertEquals(listOf("user"), AiConversationStore(compose.activity).loadMessages().map { it.role })
    }
}
