/*
 * Robolectric tests of MainActivity's join flow: the login gate, the co-creation chat, the session
 * drawer, join codes, upload for review and the message bubble. Each test launches the activity
 * itself with an Intent carrying `openingJoin` and `launchLoginRequested`, and the empty compose
 * rule attaches to whatever activity is showing. Settings written through AiSettingsStore before a
 * launch decide which screen appears, and the tests read them back afterwards. Sign-in goes
 * through `startSsoLogin`, which only counts the call in `ssoLoginAttempts` and throws. The last
 * test checks `trimTo` and the two limits without any UI.
 */
package com.garvonor.jiaoyi

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.garvonor.jiaoyi.data.AiConversationStore
import com.garvonor.jiaoyi.ui.AGENT_CONTEXT_MESSAGE_LIMIT
import com.garvonor.jiaoyi.ui.AI_MESSAGE_LIMIT
import com.garvonor.jiaoyi.ui.AiMessage
import com.garvonor.jiaoyi.ui.AiRole
import com.garvonor.jiaoyi.ui.AiSettings
import com.garvonor.jiaoyi.ui.AiSettingsStore
import com.garvonor.jiaoyi.ui.ssoLoginAttempts
import com.garvonor.jiaoyi.ui.trimTo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class JoinScreenTest {
    /**
     * Same static class rule as in the chat tests: one server process for every test in this
     * class.
     */
    companion object {
        @get:ClassRule
        @JvmStatic
        val service = AiServiceStandIn()
    }

    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * The tests save settings through this application context before a launch, and the activity
     * reads them when it starts.
     */
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val settings = AiSettingsStore(context)
    private lateinit var activity: MainActivity

    private fun launch(openingJoin: Boolean, launchLoginRequested: Boolean = false) {
        val intent = Intent(context, MainActivity::class.java)
            .putExtra("openingJoin", openingJoin)
            .putExtra("launchLoginRequested", launchLoginRequested)
        // onActivity keeps the launched instance so that tests can look at the intents it started
        // through shadowOf.
        ActivityScenario.launch<MainActivity>(intent).onActivity { activity = it }
    }

    private fun shows(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(text: String, substring: Boolean = false) = compose.waitUntil(10_000) { shows(text, substring) }

    /**
     * The drawer has a second editable field whose text is 知识来源. Excluding it keeps onNode
     * matching a single node.
     */
    private fun field() = compose.onNode(hasSetTextAction() and !hasText("知识来源"))

    private fun enter(text: String, button: String) {
        // Replacing the text instead of typing it keeps one entry from joining onto the previous
        // one. This matters because a failed code stays in the field.
        field().performTextReplacement(text)
        compose.onNodeWithText(button).performClick()
    }

    private fun openDrawer() {
        compose.onNodeWithContentDescription("打开菜单").performClick()
        compose.waitForIdle()
    }

    /**
     * Not joined and not opening the join screen, so the login gate shows. Pressing the login
     * button fails through `startSsoLogin`'s exception, and the gate reports that sign-in is
     * unavailable.
     */
    @Test
    fun loginGateSignsInNowhereAndLeadsBack() {
        launch(openingJoin = false)
        compose.onNodeWithText("登录后即可加入胶易开放共创，和大家一起补充胶州本地知识。").assertExists()
        compose.onNodeWithText("统一身份登录").performClick()
        compose.onNodeWithText("统一身份登录暂时打不开，请稍后再试。").assertExists()
        compose.onNodeWithText("返回").performClick()
        // While not joined, 返回 opens the app's system settings page. Once joined, pressing it
        // again leads to the chat welcome.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        settings.save(AiSettings(isJoined = true))
        compose.onNodeWithText("返回").performClick()
        waitFor("你好，我是胶易", substring = true)
    }

    @Test
    fun loginGateShowsOnlyWhenNotJoinedJoiningOrRequested() {
        // With only `pendingJoin` saved, the joining notice shows instead of the gate. Each later
        // launch reads whatever settings were saved just before it.
        settings.save(AiSettings(pendingJoin = true))
        launch(openingJoin = false)
        assertTrue(shows("正在为你加入胶易开放共创", substring = true))
        settings.save(AiSettings(isJoined = true))
        launch(openingJoin = false)
        assertTrue(!shows("统一身份登录"))
        settings.save(AiSettings())
        launch(openingJoin = true)
        assertTrue(!shows("统一身份登录"))
    }

    @Test
    fun loginRequestedAtLaunchIsReported() {
        // The counter is global and never reset, so the test compares against the value it had
        // before the launch.
        val before = ssoLoginAttempts
        launch(openingJoin = false, launchLoginRequested = true)
        compose.waitForIdle()
        assertEquals(before + 1, ssoLoginAttempts)
        assertTrue(!shows("统一身份登录"))
    }

    @Test
    fun chatAnswersAndSavesSettingsAndSession() {
        launch(openingJoin = true)
        compose.onNodeWithText("我想报名").assertExists()
        enter("怎么参与共创？", "发送")
        waitFor("来源：胶易开放共创指南")
        assertTrue(shows("岗位需要什么？"))
        // The three suggestions from the answer are stored in settings, not only shown.
        assertEquals(listOf("我想报名", "岗位需要什么？", "录取后做什么？"), settings.load().suggestions)
        val saved = AiConversationStore(context).load().active()!!.messages!!.map { it.text }
        // The question is at index 1 because the session already holds one message before the
        // first question.
        assertEquals("怎么参与共创？", saved[1])
        // Nothing matches: the service suggests nothing, so the answer's own follow-ups show.
        enter("火星上面都有些什么东西", "发送")
        waitFor("还有什么要注意的？")
    }

    @Test
    fun drawerStartsOpensAndSwitchesSessions() {
        launch(openingJoin = true)
        enter("胶州秧歌是什么？", "发送")
        waitFor("来源：胶州文旅介绍")
        openDrawer()
        compose.onNodeWithText("新建对话").performClick()
        compose.waitForIdle()
        enter("岗位需要什么？", "发送")
        waitFor("来源：胶易开放共创指南")
        openDrawer()
        // ● marks the active session in the drawer, here the one started by 新建对话.
        compose.onNodeWithText("● 岗位需要什么？").assertExists()
        compose.onNodeWithText("版本 1.0.2(3)").assertExists()
        compose.onNodeWithText("本地优先 · 胶易服务在线", substring = true).assertExists()
        compose.onNode(hasText("知识来源")).performTextInput("旅游")
        // Typing into the source field saves `sourceId` straight away, with no confirm step.
        assertEquals("旅游", settings.load().sourceId)
        compose.onNodeWithText("胶州秧歌是什么？").performClick()
        waitFor("胶州秧歌是山东三大秧歌之一", substring = true)
        // Switching back shows only the first session's answer. The other session's answer text is
        // absent.
        assertTrue(!shows("共创岗位需要熟悉", substring = true))
        // Each session kept its own question: the new one did not overwrite the first.
        val questions = AiConversationStore(context).load().conversations.map { it.messages?.get(1)?.text }
        assertEquals(listOf("胶州秧歌是什么？", "岗位需要什么？"), questions)
        openDrawer()
        compose.onNodeWithText("系统设置").performClick()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun openSharedCodeJoinsAndRejectsOthers() {
        launch(openingJoin = true)
        enter("JZ-OPEN-2026", "共创码")
        waitFor("已加入「胶州开放共创」", substring = true)
        val joined = settings.load()
        assertTrue(joined.isJoined)
        assertEquals("jiaozhou", joined.sourceId)
        assertEquals("jz-open-01", joined.identityId)
        // An open co-creation code without a share id has no public context, so it cannot join.
        enter("JZ-OPEN-NOID", "共创码")
        waitFor("不是开放共创二维码，请重试。")
        enter("NO-SUCH-CODE", "共创码")
        // The same rejection text is already on screen from the previous code, so waiting for two
        // nodes is what proves a second failure was shown.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("不是开放共创二维码，请重试。").fetchSemanticsNodes().size == 2 }
    }

    @Test
    fun clientCodeJoinsAndShowsItsFailureOnce() {
        launch(openingJoin = true)
        enter("JZ-OPEN-2026", "A 端码")
        waitFor("不是 A 端二维码，请重试。")
        compose.waitForIdle()
        // After idle exactly one failure message exists, so a failure is shown once and not
        // repeated.
        assertEquals(1, compose.onAllNodesWithText("不是 A 端二维码，请重试。").fetchSemanticsNodes().size)
        assertEquals("JZ-OPEN-2026", field().fetchSemanticsNode().config[SemanticsProperties.EditableText].text)
        enter("A-1001", "A 端码")
        waitFor("已加入「胶易 A 端」", substring = true)
        assertTrue(settings.load().isJoined)
    }

    @Test
    fun uploadForReviewShowsTheResult() {
        launch(openingJoin = true)
        enter("太短了", "送审")
        // The rejection gives the length it counted, 3 characters, and the minimum of 10.
        waitFor("送审未通过：内容太短（3 字），至少 10 字")
        enter("胶州湾大桥连接青岛和黄岛，全长三十多公里。", "送审")
        waitFor("送审通过，内容已进入复核队列。")
    }

    @Test
    fun bubbleCopiesAndFillsTheScreen() {
        launch(openingJoin = true)
        compose.onNodeWithText("jiaoyi-local").assertExists()
        compose.onNodeWithText("复制").performClick()
        val clipboard = activity.getSystemService(ClipboardManager::class.java)!!
        assertEquals("正在为你加入胶易开放共创，可以先问问参与方式。", clipboard.primaryClip!!.getItemAt(0).text.toString())
        compose.onNodeWithText("全屏").performClick()
        // Full screen hides the 送审 button, and leaving full screen brings it back.
        assertTrue(!shows("送审"))
        compose.onNodeWithText("退出全屏").performClick()
        assertTrue(shows("送审"))
    }

    @Test
    fun trimKeepsTheNewestWithinTheLimits() {
        // Creates AI_MESSAGE_LIMIT + 5 messages numbered from 0. Keeping the last AI_MESSAGE_LIMIT
        // drops numbers 0 to 4, so the first kept is "第5 条" whatever the limit is.
        val messages = List(AI_MESSAGE_LIMIT + 5) { AiMessage(AiRole.User, "第$it 条") }
        val kept = messages.trimTo(AI_MESSAGE_LIMIT)
        assertEquals(messages.takeLast(AI_MESSAGE_LIMIT), kept)
        assertEquals("第5 条", kept.first().text)
        // The context sent to the agent must stay smaller than the number of messages kept.
        assertTrue(AGENT_CONTEXT_MESSAGE_LIMIT < AI_MESSAGE_LIMIT)
    }
}
