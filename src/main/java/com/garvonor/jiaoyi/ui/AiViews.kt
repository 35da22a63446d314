/*
 * Compose views for the join screen: a sign-in gate, a top bar that opens the drawer, the input
 * bar, the session drawer and a chat bubble. Most of them keep no state of their own; they take
 * values and callbacks from the caller and report each tap back through them. The drawer is the
 * exception: it reads and writes AiConversationStore itself to list sessions and switch the active
 * one. The bubble writes straight into the MutableState objects it is handed.
 */
package com.garvonor.jiaoyi.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DrawerState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvonor.jiaoyi.data.AiConversationStore
import com.garvonor.jiaoyi.data.AiMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// The join screen's views.

private val Ink = Color(0xFF202020)

// The sign-in gate: the SSO button starts the sign-in; when it cannot start, errorMessage shows.
@Composable
internal fun LoginScreen(
    onBack: () -> Unit,
    onSso: () -> Unit,
    onLaunchError: () -> Unit,
    errorMessage: String,
    info: String,
    appVersion: String,
) {
    // Only ever set to true and kept with remember, so once a launch has failed the error text
    // stays until the screen leaves composition.
    var failed by remember { mutableStateOf(false) }
    Column(
        Modifier.fillMaxSize().background(Color.White).statusBarsPadding().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        TextButton(onClick = onBack, modifier = Modifier.align(Alignment.Start)) { Text("返回", color = BrandRed) }
        // The two weighted spacers split the leftover height equally, which centres the title,
        // info and button while the back button stays at the top and the version at the bottom.
        Spacer(Modifier.weight(1f))
        Text("胶易 AI", color = Ink, fontSize = 27.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(12.dp))
        Text(info, color = Muted, fontSize = 14.sp, textAlign = TextAlign.Center)
        Spacer(Modifier.height(24.dp))
        // runCatching catches only what onSso throws while it runs; on such a throw the local flag
        // is set and onLaunchError is told as well.
        Button(
            onClick = { runCatching(onSso).onFailure { failed = true; onLaunchError() } },
            colors = ButtonDefaults.buttonColors(containerColor = BrandRed),
        ) { Text("统一身份登录", color = Color.White) }
        if (failed) Text(errorMessage, Modifier.padding(top = 12.dp), color = BrandRed, fontSize = 13.sp)
        Spacer(Modifier.weight(1f))
        Text("版本 $appVersion", color = Muted, fontSize = 12.sp)
    }
}

@Composable
internal fun TopAiBar(scope: CoroutineScope, drawerState: DrawerState) {
    Row(
        Modifier.fillMaxWidth().background(Color.White).statusBarsPadding().height(56.dp).padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // open() is a suspending animation, so it runs in the caller's scope; that scope has to
        // outlive the click that starts it.
        IconButton(onClick = { scope.launch { drawerState.open() } }) {
            Icon(Icons.Default.Menu, contentDescription = "打开菜单")
        }
        Text("胶易 AI · 开放共创", color = Ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
    }
}

// The draft field and send button, the history switch, and the buttons that hand the draft to
// the open-shared-code, client-code and upload-for-review actions.
@Composable
internal fun AiInputBar(
    draft: String,
    busy: Boolean,
    historyEnabled: Boolean,
    onDraftChange: (String) -> Unit,
    onHistoryChange: (Boolean) -> Unit,
    onLaunchInput: () -> Unit,
    onValidateOpenSharedCode: (String) -> Unit,
    onValidateClientCode: (String) -> Unit,
    onUploadReview: (String) -> Unit,
) {
    // One gate for all four actions: with busy false and a draft of only spaces, isNotBlank is
    // false and every button stays disabled, while the field itself stays editable.
    val canAct = !busy && draft.isNotBlank()
    Column(Modifier.fillMaxWidth().background(Color.White).navigationBarsPadding().imePadding().padding(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Each action gets the draft exactly as it stands at the click, untrimmed; the bar
            // never clears it, as draft changes only through onDraftChange.
            TextButton(onClick = { onValidateOpenSharedCode(draft) }, enabled = canAct) { Text("共创码") }
            TextButton(onClick = { onValidateClientCode(draft) }, enabled = canAct) { Text("A 端码") }
            TextButton(onClick = { onUploadReview(draft) }, enabled = canAct) { Text("送审") }
            Spacer(Modifier.weight(1f))
            Text("记录", color = Muted, fontSize = 12.sp)
            // Controlled switch: it shows historyEnabled and moves only once the caller feeds the
            // new value back.
            Switch(checked = historyEnabled, onCheckedChange = onHistoryChange)
        }
        Row(verticalAlignment = Alignment.Bottom) {
            OutlinedTextField(
                value = draft,
                onValueChange = onDraftChange,
                modifier = Modifier.weight(1f),
                enabled = !busy,
                maxLines = 4,
                placeholder = { Text("问问胶易，或粘贴共创码…", color = Muted) },
            )
            Spacer(Modifier.width(8.dp))
            // Send passes no text, so onLaunchInput has to read the draft from the caller's own
            // state.
            Button(
                onClick = onLaunchInput,
                enabled = canAct,
                colors = ButtonDefaults.buttonColors(containerColor = BrandRed),
            ) { Text("发送", color = Color.White) }
        }
    }
}

// The drawer: new conversation, the saved sessions (loaded each time it opens, the active one
// marked), the source, settings, version and provider status. It switches the store's active
// session before it calls onNew or onSelect, so that later saves never overwrite another session.
@Composable
internal fun ShareAiDrawer(
    onNew: () -> Unit,
    onSelect: (AiSettings, HistorySession) -> Unit,
    activeId: String?,
    visible: Boolean,
    external: Boolean,
    pending: Boolean,
    sourceId: String,
    datasetId: Boolean,
    onSourceChange: (String) -> Unit,
    onDatasetChange: (Boolean) -> Unit,
    onSettings: () -> Unit,
    appVersion: String,
    status: String,
    local: Boolean,
) {
    val context = LocalContext.current
    // Created once per composition of the drawer, over the same "jiaoyi_ai" preferences that the
    // other stores use.
    val store = remember { AiConversationStore(context) }
    // Keyed on visible, so the store is read once each time the drawer opens, and the list drops
    // to empty when it closes. Saves append the changed conversation at the end, so asReversed
    // lists the most recently saved or started one first: stored [A, B, C] shows C, B, A.
    val sessions = remember(visible) {
        if (visible) store.load().conversations.map { it.toHistorySession() }.asReversed() else emptyList()
    }
    ModalDrawerSheet {
        Column(Modifier.padding(16.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("胶易 AI", color = Ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            if (pending) Text("正在加入开放共创", color = BrandRed, fontSize = 13.sp)
            Button(
                onClick = { store.startConversation(); onNew() },
                colors = ButtonDefaults.buttonColors(containerColor = BrandRed),
            ) { Text("新建对话", color = Color.White) }
            Text("历史会话", color = Muted, fontSize = 13.sp)
            sessions.forEach { session ->
                val active = session.id == activeId
                Text(
                    (if (active) "● " else "") + session.title,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { store.activate(session.id); onSelect(session.settings, session) }
                        .padding(vertical = 8.dp),
                    color = if (active) BrandRed else Ink,
                    fontSize = 15.sp,
                )
            }
            HorizontalDivider()
            OutlinedTextField(value = sourceId, onValueChange = onSourceChange, label = { Text("知识来源") }, singleLine = true)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("共享数据集", Modifier.weight(1f), color = Ink)
                Switch(checked = datasetId, onCheckedChange = onDatasetChange)
            }
            if (external) TextButton(onClick = onSettings) { Text("系统设置", color = BrandRed) }
            Text("版本 $appVersion", color = Muted, fontSize = 12.sp)
            // The prefix appears only when local is true: local true with status "X" reads "本地优先 ·
            // X".
            Text((if (local) "本地优先 · " else "") + status, color = Muted, fontSize = 12.sp)
        }
    }
}

// A message of the join screen: the model that answered, the text and its source; answers can be
// copied, the one holding the current result is marked, and the last can fill the screen.
@Composable
internal fun MessageBubble(
    message: AiMessage,
    messages: List<AiMessage>,
    busy: Boolean,
    clipboardManager: ClipboardManager,
    resultState: MutableState<String>,
    expandedState: MutableState<Boolean>,
    modelState: MutableState<String>,
) {
    val mine = message.role == AiRole.User.wire
    // Compared by id, not by content, so of two messages with the same text only the final one
    // counts as last.
    val last = message.id == messages.lastOrNull()?.id
    Column(Modifier.fillMaxWidth(), horizontalAlignment = if (mine) Alignment.End else Alignment.Start) {
        Surface(shape = RoundedCornerShape(16.dp), color = if (mine) BrandRed else Color.White) {
            Column(Modifier.padding(horizontal = 14.dp, vertical = 10.dp)) {
                // Shows the model in modelState now, not the one that answered, so changing it
                // relabels every earlier answer.
                if (!mine) Text(modelState.value, color = Muted, fontSize = 11.sp)
                Text(message.text, color = if (mine) Color.White else Ink, fontSize = 15.sp)
                message.source?.takeIf(String::isNotBlank)?.let {
                    Text("来源：$it", color = if (mine) Color.White else Muted, fontSize = 11.sp)
                }
            }
        }
        if (!mine) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Matched by text, so every answer whose text equals resultState is marked; two
                // identical answers both show it.
                if (message.text == resultState.value) Text("最新结果", color = DeepRed, fontSize = 11.sp)
                TextButton(onClick = { clipboardManager.setText(AnnotatedString(message.text)) }, enabled = !busy) {
                    Text("复制", color = Muted, fontSize = 12.sp)
                }
                // Only the final message gets the toggle, and only when it is an answer, since
                // this sits inside !mine. expandedState belongs to the caller, so the toggle just
                // flips that shared flag.
                if (last) {
                    TextButton(onClick = { expandedState.value = !expandedState.value }) {
                        Text(if (expandedState.value) "退出全屏" else "全屏", color = Muted, fontSize = 12.sp)
                    }
                }
            }
        }
    }
}
