package com.garvonor.jiaoyi.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvonor.jiaoyi.BuildConfig
import com.garvonor.jiaoyi.R
import com.garvonor.jiaoyi.data.AiClient
import com.garvonor.jiaoyi.data.AiConversationStore
import com.garvonor.jiaoyi.data.AiMessage
import kotlinx.coroutines.launch

private val BrandRed = Color(0xFFE3262E)
private val DeepRed = Color(0xFFB71921)
private val Muted = Color(0xFF777777)

@Composable
fun JiaoyiAiApp(
    openingJoin: Boolean = false,
    launchLoginRequested: Boolean = false,
    onLoginScreenShown: () -> Unit = {},
    onSettings: () -> Unit = {},
) {
    val context = LocalContext.current
    val packageName = context.packageName
    val initialSettings = remember { AiSettingsStore(context).load() }
    val appVersion = remember {
        runCatching {
            val info = context.packageManager.getPackageInfo(packageName, 0)
            // This produces a label like "2.3(45)". If the package lookup throws, it falls back to
            // "1.0".
            info.versionName + "(" + info.longVersionCode + ")"
        }.getOrDefault("1.0")
    }
    val scope = rememberCoroutineScope()
    // A pending join saved from an earlier run counts the same as one passed in by the caller, so
    // an unfinished join is not lost between launches.
    val joining = openingJoin || initialSettings.pendingJoin
    var showLoginScreen by remember {
        // The login screen is skipped while joining, once joined, or when the caller asked for
        // login at launch. That last case is reported through onLoginScreenShown below instead.
        mutableStateOf(!joining && !initialSettings.isJoined && !launchLoginRequested)
    }
    LaunchedEffect(Unit) {
        // This runs once per composition entry. It fires only when login was requested at launch
        // and no join is pending or completed.
        if (launchLoginRequested && !joining && !initialSettings.isJoined) onLoginScreenShown()
    }
    val loginLaunchError = stringResource(R.string.ai_login_launch_error)
    val loginScreenHint = stringResource(R.string.ai_login_sso_hint)
    val defaultDraft = stringResource(R.string.ai_default_input)
    val startupWelcome = stringResource(
        if (joining) R.string.ai_startup_joining else R.string.ai_startup_ready,
    )
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val listState = rememberLazyListState()
    val clipboardManager = LocalClipboardManager.current

    // Everything below this block, including its remember calls, is skipped while the login screen
    // shows. That state is first created when showLoginScreen turns false.
    if (showLoginScreen) {
        BackHandler {
            // Settings are reloaded on each back press, so a join finished since launch returns to
            // the chat instead of opening settings.
            if (AiSettingsStore(context).load().isJoined) showLoginScreen = false else onSettings()
        }
        LoginScreen(
            onBack = {
                if (AiSettingsStore(context).load().isJoined) showLoginScreen = false else onSettings()
            },
            onSso = { startSsoLogin() },
            onLaunchError = { showLoginScreen = true },
            errorMessage = loginLaunchError,
            info = loginScreenHint,
            appVersion = appVersion,
        )
        return
    }

    val store = remember { AiConversationStore(context) }
    // The first welcome text is pinned, so a later change to `joining` does not alter the seed
    // message.
    val initialWelcome = remember { startupWelcome }
    val initialConversations = remember {
        store.load().conversations.map { it.toHistorySession() }
    }

    // The welcome message is used only when there is no active conversation or it has null
    // messages. An active conversation with an empty list stays empty and shows the Welcome
    // screen.
    val messagesState = remember {
        mutableStateOf(
            store.load()
                .active()?.messages?.map { it.toUi() }
                ?: listOf(AiMessage(AiRole.Assistant, initialWelcome)),
        )
    }
    val suggestionsState = remember { mutableStateOf(listOf("我想报名", "怎么参与共创？", "岗位需要什么？", "录取后做什么？")) }
    val busyState = remember { mutableStateOf(false) }
    val draftState = remember { mutableStateOf("") }
    val resultState = remember { mutableStateOf("") }

    val client = remember { AiClient(context) }
    // A blank saved model falls back to the build default.
    val modelState = remember { mutableStateOf(initialSettings.model.ifBlank { BuildConfig.DEFAULT_MODEL }) }
    val historyEnabledState = remember { mutableStateOf(initialSettings.enableHistory) }
    val sourceState = remember { mutableStateOf(initialSettings.sourceId) }
    val pendingState = remember { mutableStateOf(initialSettings.pendingJoin) }
    // This is a plain constant, not state. chat and the drawer's datasetId always receive false.
    val exchangeState = remember { false }
    val viewState = remember { mutableStateOf<RoamedAiReport?>(null) }
    val sessionsState = remember { mutableStateOf(initialConversations) }
    val expandedState = remember { mutableStateOf(false) }

    // Appends the user's text, asks the client and records the answer.
    fun send(text: String) {
        // The user turn is trimmed to AI_MESSAGE_LIMIT before the request. The reply is later
        // appended to this same snapshot.
        val next = (messagesState.value + AiMessage(AiRole.User, text)).trimTo(AI_MESSAGE_LIMIT)
        messagesState.value = next
        draftState.value = ""
        busyState.value = true
        resultState.value = ""
        suggestionsState.value = listOf("我想报名", "怎么参与共创？", "岗位需要什么？", "录取后做什么？")
        scope.launch {
            val answer = client.chat(pendingState.value, sourceState.value, exchangeState, text)
            val brief = viewState.value
            // The report is refetched when the answer mentions "/view" or the current report is an
            // open shared guide. Otherwise the existing report is kept, and a null report stays
            // null.
            if (answer.text.contains("/view")) {
                viewState.value = client.view()
            } else if (isOpenSharedGuide(brief)) {
                viewState.value = client.view()
            } else if (brief != null) {
                viewState.value = brief
            }
            // The reply goes onto `next`, not the current value, so the result is the list as it
            // was when send started plus the reply.
            messagesState.value = (next + AiMessage(AiRole.Assistant, aiAnswerText(answer.text, answer.terminal), answer.url, answer.terminal)).trimTo(AI_MESSAGE_LIMIT)
            resultState.value = answer.text
            suggestionsState.value = answer.suggestions.ifEmpty { guidedSuggestions(answer.text) }
            // Settings are reloaded just before saving, so fields written elsewhere during the
            // request survive. Only suggestions and pendingJoin change.
            val fresh = AiSettingsStore(context).load()
            AiSettingsStore(context).save(fresh.copy(suggestions = suggestionsState.value, pendingJoin = pendingState.value))
            // The stored session is cut to AGENT_CONTEXT_MESSAGE_LIMIT, while the screen keeps up
            // to AI_MESSAGE_LIMIT.
            sessionsState.value = updateActiveSessionMessages(context, messagesState.value.trimTo(AGENT_CONTEXT_MESSAGE_LIMIT)).map { item -> item.toHistorySession() }
            // busy is cleared before the scroll, so the extra-row term counts the suggestions row.
            // For example, with 5 messages and suggestions showing, the index is 5 + 1 + 1 = 7.
            busyState.value = false
            scope.launch { listState.animateScrollToItem((messagesState.value.size + 1) + (if (busyState.value || suggestionsState.value.isNotEmpty()) 1 else 0)) }
        }
    }

    ModalNavigationDrawer(drawerState = drawerState, drawerContent = {
        ShareAiDrawer(
            onNew = {
                client.reset()
                val current = AiSettingsStore(context).load()
                AiSettingsStore(context).save(current.copy(pendingJoin = false))
                pendingState.value = false
                messagesState.value = listOf(AiMessage(AiRole.Assistant, startupWelcome))
                suggestionsState.value = listOf("我想报名", "怎么参与共创？", "岗位需要什么？", "录取后做什么？")
                draftState.value = ""
                resultState.value = ""
                expandedState.value = false
                scope.launch { drawerState.close() }
            },
            onSelect = { current, history ->
                client.reset()
                val current0 = AiSettingsStore(context).load()
                AiSettingsStore(context).save(current0.copy(pendingJoin = false))
                pendingState.value = false
                val replayable = history.messages.filterNot { it.pending }.takeLast(AGENT_CONTEXT_MESSAGE_LIMIT)
                client.restoreHistory(
                    replayable.map {
                        // Each stored message becomes its own turn with the other side empty. User
                        // and answer are not paired.
                        AiHistoryTurn(
                            user = if (it.role == AiRole.User) it.text else "",
                            answer = if (it.role == AiRole.Assistant) it.text else "",
                        )
                    },
                )
                val restored = history.messages.map { it.toUi() }
                messagesState.value = restored.ifEmpty {
                    // Restoring an empty session shows the welcome text, so the chat list is never
                    // left empty here.
                    listOf(AiMessage(AiRole.Assistant, startupWelcome))
                }
                suggestionsState.value = current.suggestions.ifEmpty {
                    listOf("我想报名", "怎么参与共创？", "岗位需要什么？", "录取后做什么？")
                }
                draftState.value = ""
                resultState.value = ""
                sourceState.value = current.sourceId
                pendingState.value = current.pendingJoin
                expandedState.value = false
                if (current.pendingJoin) {
                    // The session's pendingJoin is shown briefly and then cleared. The saved value
                    // is the selected entry's settings copy, not the freshly loaded settings.
                    scope.launch {
                        AiSettingsStore(context).save(current.copy(pendingJoin = false))
                        pendingState.value = false
                    }
                }
                scope.launch { drawerState.close() }
            },
            activeId = store.load().activeId,
            visible = drawerState.targetValue == DrawerValue.Open && drawerState.isOpen,
            external = true,
            pending = pendingState.value,
            sourceId = sourceState.value,
            datasetId = exchangeState,
            onSourceChange = {
                sourceState.value = it
                AiSettingsStore(context).save(AiSettingsStore(context).load().copy(sourceId = it))
            },
            onDatasetChange = {},
            onSettings = onSettings,
            appVersion = appVersion,
            status = providerStatus().message,
            local = providerStatus().localFirst,
        )
    }, scrimColor = Color.Black.copy(alpha = .4f)) {
        Scaffold(containerColor = Color(0xFFF5F7FA), topBar = {
            if (!expandedState.value) TopAiBar(scope, drawerState)
        }, bottomBar = {
            if (!expandedState.value) {
                AiInputBar(
                    draft = draftState.value,
                    busy = busyState.value,
                    historyEnabled = historyEnabledState.value,
                    onDraftChange = { draftState.value = it },
                    onHistoryChange = { historyEnabledState.value = it },
                    onLaunchInput = {
                        send(draftState.value)
                    },
                    onValidateOpenSharedCode = {
                        busyState.value = true
                        scope.launch {
                            // Both code handlers start from openSharedCodeStart. They differ only
                            // in the failure text, whether the copied-code prompt is allowed, and
                            // publicJoin.
                            val entry = client.openSharedCodeStart(it)
                            aiHandleExchangeEntry(
                                requested = it,
                                messages = messagesState.value,
                                staleMessages = messagesState.value,
                                client = client,
                                settingsStore = AiSettingsStore(context),
                                messagesState = messagesState,
                                sessionsState = sessionsState,
                                suggestionsState = suggestionsState,
                                resultState = resultState,
                                draftState = draftState,
                                entry = entry,
                                effectiveIdentityId = AiSettingsStore(context).load().identityId,
                                readerSourceId = sourceState.value,
                                failureMessage = "不是开放共创二维码，请重试。",
                                allowCopiedCodePrompt = false,
                                publicJoin = if (entry.kind == AiJoinEntryKind.Llid && !entry.shareEntryId.isNullOrBlank()) {
                                    // A public join context exists only for Llid entries with a
                                    // non-blank shareEntryId. A missing tenantId becomes an empty
                                    // string.
                                    PublicJoinContext(
                                        entryId = entry.shareEntryId,
                                        name = entry.name,
                                        tenantId = entry.tenantId.orEmpty(),
                                    )
                                } else {
                                    // Any other entry kind, or a blank share id, joins without a
                                    // public context.
                                    null
                                },
                                allowLLidEndorsement = false,
                            )
                            // The return value of aiHandleExchangeEntry is not used on this path.
                            busyState.value = false
                        }
                    },
                    onValidateClientCode = {
                        busyState.value = true
                        scope.launch {
                            val entry = client.openSharedCodeStart(it)
                            val opened = aiHandleExchangeEntry(
                                requested = it,
                                messages = messagesState.value,
                                staleMessages = messagesState.value,
                                client = client,
                                settingsStore = AiSettingsStore(context),
                                messagesState = messagesState,
                                sessionsState = sessionsState,
                                suggestionsState = suggestionsState,
                                resultState = resultState,
                                draftState = draftState,
                                entry = entry,
                                effectiveIdentityId = AiSettingsStore(context).load().identityId,
                                readerSourceId = sourceState.value,
                                failureMessage = "不是 A 端二维码，请重试。",
                                allowCopiedCodePrompt = true,
                                allowLLidEndorsement = false,
                            )
                            // When the entry was not opened, the failure text is added here as an
                            // assistant message.
                            if (!opened) {
                                val old = messagesState.value
                                messagesState.value = (old + AiMessage(AiRole.Assistant, "不是 A 端二维码，请重试。")).trimTo(AI_MESSAGE_LIMIT)
                                // This save keeps the full on-screen list rather than the
                                // AGENT_CONTEXT_MESSAGE_LIMIT cut used after chat and upload.
                                sessionsState.value = updateActiveSessionMessages(context, messagesState.value).map { item -> item.toHistorySession() }
                            }
                            busyState.value = false
                        }
                    },
                    onUploadReview = {
                        busyState.value = true
                        scope.launch {
                            // The snapshot is taken before the upload, and the result is appended
                            // to it.
                            val next = messagesState.value
                            val pro = client.proUpload(it)
                            val text = aiProResultText(pro)
                            messagesState.value = (next + AiMessage(AiRole.Assistant, text)).trimTo(AI_MESSAGE_LIMIT)
                            resultState.value = text
                            // No suggestions follow an upload result, so no row follows the
                            // messages and the scroll target is size + 1.
                            suggestionsState.value = emptyList()
                            sessionsState.value = updateActiveSessionMessages(context, messagesState.value.trimTo(AGENT_CONTEXT_MESSAGE_LIMIT)).map { item -> item.toHistorySession() }
                            busyState.value = false
                            scope.launch { listState.animateScrollToItem(messagesState.value.size + 1) }
                        }
                    },

                )
            }
        }) { innerPadding ->
            if (messagesState.value.isEmpty()) {
                // This is reached only when the initial load gave an empty message list.
                Welcome(Modifier.padding(innerPadding), suggestionsState.value, ::send)
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize().padding(innerPadding),
                    state = listState,
                    contentPadding = PaddingValues(horizontal = 14.dp, vertical = 18.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Message ids serve as lazy-list keys. A duplicate id within the list makes
                    // LazyColumn throw.
                    items(messagesState.value, key = AiMessage::id) { message ->
                        MessageBubble(
                            message = message,
                            messages = messagesState.value,
                            busy = busyState.value,
                            clipboardManager = clipboardManager,
                            resultState = resultState,
                            expandedState = expandedState,
                            modelState = modelState,
                        )
                    }
                    // The busy row and the suggestions row are mutually exclusive, so at most one
                    // row follows the messages.
                    if (busyState.value) {
                        item {
                            Row(Modifier.fillMaxWidth()) {
                                Surface(shape = RoundedCornerShape(16.dp), color = Color.White) {
                                    Row(
                                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                                        verticalAlignment = Alignment.CenterVertically,
                                    ) {
                                        CircularProgressIndicator(
                                            modifier = Modifier.size(18.dp),
                                            color = BrandRed,
                                            strokeWidth = 2.dp,
                                        )
                                        Spacer(Modifier.width(10.dp))
                                        // The label follows the launch-time `joining`, not
                                        // pendingState.
                                        Text(
                                            if (joining) "正在加入开放共创…" else "理解问题，整理答案…",
                                            color = Muted,
                                            fontSize = 14.sp,
                                        )
                                    }
                                }
                            }
                        }
                    }
                    if (!busyState.value && suggestionsState.value.isNotEmpty()) {
                        item {
                            Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
                                // At most four suggestions are shown, even when the answer
                                // supplies more.
                                suggestionsState.value.take(4).forEach { suggestion ->
                                    Text(
                                        suggestion,
                                        modifier = Modifier
                                            .clip(RoundedCornerShape(18.dp))
                                            .background(Color.White)
                                            .clickable { send(suggestion) }
                                            .padding(horizontal = 13.dp, vertical = 8.dp),
                                        color = DeepRed,
                                        fontSize = 13.sp,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * The terminal flag is ignored, and the text is returned unchanged.
 */
private fun aiAnswerText(text: String, terminal: Boolean): String = text
