package com.garvonor.jiaoyi.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import com.garvonor.jiaoyi.data.AiClient
import com.garvonor.jiaoyi.data.AiConversationStore
import com.garvonor.jiaoyi.data.AppUpdateInfo

private val AppBackground = Color(0xFFF6F6F6)

// Screen entry point: creates and remembers the chat state, runs the startup effects, and lays out the scaffold.
@Composable
fun JiaoyiAiApp(conversationStore: AiConversationStore) {
    val client = remember { AiClient() }
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    val context = LocalContext.current
    val manager = LocalClipboardManager.current

    // The store is read only on first composition. Recompositions keep the in-memory list.
    val messages = remember { mutableStateOf(conversationStore.loadMessages()) }
    // A fresh session id is made each time this screen enters composition; it is not loaded from
    // the store.
    val sessionId = remember { mutableStateOf(conversationStore.newSessionId()) }
    val draft = remember { mutableStateOf(conversationStore.loadDraft()) }
    val isLoading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val starter = remember { mutableStateOf(starterQuestions) }
    val pendingAttachment = remember { mutableStateOf<Uri?>(null) }
    val pendingCameraUri = remember { mutableStateOf<Uri?>(null) }
    val attachments = remember { mutableStateOf<List<Uri>>(emptyList()) }
    val availableUpdate = remember { mutableStateOf<AppUpdateInfo?>(null) }
    // hasAttachments is read at this composition. The launcher calls the latest callback passed to
    // it, so the picker result sees the attachment state from the most recent recomposition.
    val hasAttachments = attachments.value.isNotEmpty()
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        onPickerResult(hasAttachments, draft, result)
    }
    // Restarts on every draft edit, so the store always holds the latest text. The first run
    // writes back the draft just loaded.
    LaunchedEffect(draft.value) { conversationStore.saveDraft(draft.value) }

    LaunchedEffect(Unit) {
        // Any failure in the update check is swallowed and leaves availableUpdate null. No update
        // banner is shown then, and startup is not blocked.
        availableUpdate.value = runCatching { client.checkForUpdate(3) }.getOrNull()
    }

    // Keyed on both size and isLoading, so the list scrolls to the end when a message is added and
    // again when loading starts or stops.
    LaunchedEffect(messages.value.size, isLoading.value) {
        if (messages.value.isNotEmpty()) {
            // The isNotEmpty guard is needed because lastIndex is -1 for an empty list.
            listState.animateScrollToItem(messages.value.lastIndex)
        }
    }

    Scaffold(
        topBar = {
            JiaoyiAiAppTopBar(
                context = context,
                conversationStore = conversationStore,
                pendingAttachment = pendingAttachment,
                availableUpdate = availableUpdate,
                messages = messages,
                error = error,
                pendingCameraUri = pendingCameraUri,
                isLoading = isLoading,
                sessionId = sessionId,
                starter = starter,
                attachments = attachments,
                draft = draft
            )
        },
        bottomBar = {
            JiaoyiAiAppInputBar(
                hasAttachments = hasAttachments,
                launcher = launcher,
                scope = scope,
                conversationStore = conversationStore,
                draft = draft,
                isLoading = isLoading,
                error = error,
                attachments = attachments,
                messages = messages,
                client = client,
                sessionId = sessionId,
                pendingCameraUri = pendingCameraUri,
                starter = starter,
                pendingAttachment = pendingAttachment
            )
        },
        containerColor = AppBackground
    ) { paddingValues ->
        JiaoyiAiAppContent(
            paddingValues = paddingValues,
            messages = messages,
            starter = starter,
            isLoading = isLoading,
            listState = listState,
            error = error,
            draft = draft,
            attachments = attachments,
            hasAttachments = hasAttachments,
            client = client,
            scope = scope,
            sessionId = sessionId,
            pendingCameraUri = pendingCameraUri,
            pendingAttachment = pendingAttachment,
            conversationStore = conversationStore,
            manager = manager
        )
    }
}
