package com.garvonor.jiaoyi

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsWelcomeWithStarterQuestions() {
        compose.onNodeWithText("泥待奏甚么？").assertIsDisplayed()
        listOf("胶州二中坐哪路？", "胶州今天天气怎么样？", "丝路千古情好玩吗？", "去三里河怎么走？").forEach {
            compose.onNodeWithText(it).assertIsDisplayed()
        }
    }
}
