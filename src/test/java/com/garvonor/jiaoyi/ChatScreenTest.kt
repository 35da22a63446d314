/*
 * Robolectric UI tests of the chat screen in MainActivity, run against one local AI server process
 * that the AiServiceStandIn class rule starts for the whole class. The helpers `field`, `ask` and
 * `waitFor` act on the single editable node and poll for reply text, because answers arrive
 * asynchronously. Each test checks what the screen shows, and some also check what
 * AiConversationStore saved or which intents the activity started. All tests share the server
 * process, so a test that pauses it must resume it before it returns.
 */
package com.garvonor.jiaoyi

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.speech.RecognizerIntent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.garvonor.jiaoyi.data.AiConversationStore
import com.garvonor.jiaoyi.data.AiMessage
import org.junit.Assert.assertEquals
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatScreenTest {
    companion object {
        @get:ClassRule
        @JvmStatic
        val service = AiServiceStandIn()
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * This is the exact answer expected for the bus questions. The test that reads the screen, the
     * one that checks the store and the one that checks the share text all compare against it.
     */
    private val bus = "去胶州二中可以坐经过二中站的市内公交，上车前在站牌或公交查询里核对一下线路和末班时间。"

    /**
     * onNode fails if more than one node matches, so this helper needs the screen to show exactly
     * one editable field.
     */
    private fun field() = compose.onNode(hasSetTextAction())

    private fun fieldText() = field().fetchSemanticsNode().config[SemanticsProperties.EditableText].text

    /**
     * Polls for up to 10,000 ms. With substring = true a node only has to contain the text, which
     * these tests use for long replies.
     */
    private fun waitFor(text: String, substring: Boolean = false) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    private fun ask(question: String) {
        field().performTextInput(question)
        compose.onNodeWithText("发送").performClick()
    }

    @Test
    fun startShowsWelcomeWithStarterQuestions() {
        compose.onNodeWithText("泥待奏甚么？").assertIsDisplayed()
        listOf("胶州二中坐哪路？", "胶州今天天气怎么样？", "丝路千古情好玩吗？", "去三里河怎么走？").forEach {
            compose.onNodeWithText(it).assertIsDisplayed()
        }
    }

    @Test
    fun askShowsAnswerWithSourceAndNewSuggestions() {
        ask("胶州二中坐几路公交？")
        waitFor("来源：胶州公交线路")
        compose.onNodeWithText(bus).assertIsDisplayed()
        compose.onNodeWithText("知己本地大脑已接入").assertIsDisplayed()
        compose.onNodeWithText("胶州秧歌是什么？").assertIsDisplayed()
        // The stored texts are only the question and the bare answer, so the source line shown on
        // screen is not part of a message's text.
        val saved = AiConversationStore(compose.activity).loadMessages()
        assertEquals(listOf("胶州二中坐几路公交？", bus), saved.map { it.text })
    }

    @Test
    fun tappingStarterThenSuggestionAsksThem() {
        compose.onNodeWithText("丝路千古情好玩吗？").performClick()
        waitFor("来源：胶州文旅介绍")
        compose.onNodeWithText("胶州秧歌是什么？").performClick()
        waitFor("国家级非物质文化遗产", substring = true)
    }

    @Test
    fun stopCancelsRequestAndKeepsQuestion() {
        // A stopped server accepts the connection but never replies, so the request is still
        // running when ■ is pressed. The finally block resumes the server, because the later tests
        // share this process.
        service.signal("STOP")
        try {
            ask("去三里河怎么走？")
            compose.onNodeWithText("■").performClick()
            waitFor("已停止，问题还在输入框里")
            assertEquals("去三里河怎么走？", fieldText())
        } finally {
            service.signal("CONT")
        }
    }

    @Test
    fun contributionIsLearnedAndAnsweredNextTime() {
        // The first reply signals an unknown question and offers 补充 (contribute). After the
        // contribution is submitted, asking the same question again returns the contributed
        // sentence.
        ask("胶州湾大桥有多长？")
        waitFor("胶易还不知道这个问题", substring = true)
        compose.onNodeWithText("补充").performClick()
        compose.onNodeWithText("开放共创补充").assertIsDisplayed()
        field().performTextInput("胶州湾大桥全长三十多公里。")
        compose.onNodeWithText("提交").performClick()
        waitFor("来源：胶易开放共创库")
        // The service's reply says nothing of taking effect, so the app adds that it does.
        waitFor("已加入胶易共创，马上生效。", substring = true)
        compose.onNodeWithText("共创补充已即时生效").assertIsDisplayed()
        ask("胶州湾大桥有多长？")
        waitFor("胶州湾大桥全长三十多公里。")
    }

    @Test
    fun contributionModeCancelsAndInputIsCapped() {
        field().performTextInput("问".repeat(200))
        // 200 characters are typed but only 160 are kept, so questions are capped at 160. In
        // contribution mode below, the cap is 500.
        assertEquals(160, fieldText().length)
        compose.onNodeWithText("发送").performClick()
        waitFor("胶易还不知道这个问题", substring = true)
        compose.onNodeWithText("补充").performClick()
        field().performTextInput("补".repeat(600))
        assertEquals(500, fieldText().length)
        compose.onNodeWithText("取消").performClick()
        compose.onNodeWithText("已取消共创补充").assertIsDisplayed()
        // After cancelling, no 提交 button remains, which shows that contribution mode has ended.
        assertEquals(0, compose.onAllNodesWithText("提交").fetchSemanticsNodes().size)
    }

    @Test
    fun copyPutsMessageOnClipboard() {
        ask("胶州有什么好吃的？")
        waitFor("来源：胶州文旅介绍")
        // Index 0 is the copy button of the first message, the user's question, which is why the
        // clipboard must hold the question.
        compose.onAllNodesWithText("复制")[0].performClick()
        val clipboard = compose.activity.getSystemService(ClipboardManager::class.java)
        assertEquals("胶州有什么好吃的？", clipboard!!.primaryClip!!.getItemAt(0).text.toString())
        compose.onNodeWithText("已复制").assertIsDisplayed()
    }

    @Test
    fun shareSendsHistoryAsText() {
        // No share button exists before there is any history.
        assertEquals(0, compose.onAllNodesWithText("分享").fetchSemanticsNodes().size)
        ask("胶州二中坐哪路？")
        waitFor("来源：胶州公交线路")
        compose.onNodeWithText("分享").performClick()
        val chooser = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The shared text is a title and a blank line, then for each message its speaker label,
        // its text, its source line if it has one, and a blank line.
        assertEquals(
            "胶易 AI 对话\n\n我：\n胶州二中坐哪路？\n\n胶易 AI：\n$bus\n来源：胶州公交线路\n\n",
            send.getStringExtra(Intent.EXTRA_TEXT),
        )
    }

    @Test
    fun newChatKeepsHistoryAndRestoresStarters() {
        ask("胶州二中坐哪路？")
        waitFor("来源：胶州公交线路")
        // A draft is typed first so the test can check that starting a new chat clears the input
        // while the earlier messages stay on screen.
        field().performTextInput("草稿")
        compose.onNodeWithText("新对话").performClick()
        compose.onNodeWithText("已开始新对话，旧记录仍保留在上方").assertIsDisplayed()
        compose.onNodeWithText(bus).assertIsDisplayed()
        compose.onNodeWithText("丝路千古情好玩吗？").assertIsDisplayed()
        assertEquals("", fieldText())
    }

    @Test
    fun voiceResultJoinsDraft() {
        field().performTextInput("胶水")
        compose.onNodeWithText("语音").performClick()
        val activity = shadowOf(compose.activity)
        val request = activity.nextStartedActivityForResult
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, request.intent.action)
        val result = Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("怎么粘"))
        // The recognizer result is fed back by hand, and the first result is appended to the draft
        // after a space: "胶水" + " " + "怎么粘".
        activity.receiveResult(request.intent, Activity.RESULT_OK, result)
        compose.waitForIdle()
        assertEquals("胶水 怎么粘", fieldText())
    }

    @Test
    fun updateBannerOpensItsPage() {
        // The banner only appears once the app has heard back from the server at startup, hence
        // the wait. Clicking it starts a VIEW intent for the server's download page.
        waitFor("有可选更新 1.0.3")
        compose.onNodeWithText("有可选更新 1.0.3").performClick()
        val page = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertEquals("http://127.0.0.1:8765/download", page.dataString)
    }

    @Test
    fun historyAndDraftSurviveRestartAndKeepNewest200() {
        val store = AiConversationStore(compose.activity)
        // 200 old messages are saved, and one question plus its answer adds 2 more. Keeping the
        // newest 200 drops old0 and old1, so "旧消息2" ends up first.
        store.saveMessages(List(200) { AiMessage("old$it", "user", "旧消息$it", it.toLong()) })
        compose.activityRule.scenario.recreate()
        ask("丝路千古情好玩吗？")
        waitFor("来源：胶州文旅介绍")
        field().performTextInput("还没发的话")
        // Waiting for idle gives the typed draft time to be saved before the activity is
        // recreated.
        compose.waitForIdle()
        compose.activityRule.scenario.recreate()
        waitFor("来源：胶州文旅介绍")
        assertEquals("还没发的话", fieldText())
        val saved = store.loadMessages()
        assertEquals(200, saved.size)
        assertEquals("旧消息2", saved.first().text)
    }
}
