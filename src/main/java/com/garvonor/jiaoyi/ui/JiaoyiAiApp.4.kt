package com.garvonor.jiaoyi.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Input bar surface that wraps the chat input row; the send button switches to a stop button while thinking.
@Composable
private fun Composer(
    value: String,
    thinking: Boolean,
    contributing: Boolean,
    notice: String,
    onValueChange: (String) -> Unit,
    onVoice: () -> Unit,
    onSend: () -> Unit,
    onStop: () -> Unit,
    onCancelContribution: () -> Unit,
) {
    Surface(color = Color.White, shadowElevation = 4.dp) {
        // Navigation-bar insets come before the inner padding, so the 12/8dp spacing sits above
        // the system bar rather than under it.
        Column(Modifier.fillMaxWidth().windowInsetsPadding(WindowInsets.navigationBars).padding(horizontal = 12.dp, vertical = 8.dp)) {
            if (contributing) ContributionModeBar(notice, onCancelContribution)
            // Bottom alignment keeps the buttons level with the last line if the input grows
            // taller.
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Bottom) {
                // Weight lets the input take whatever width the buttons leave.
                Box(Modifier.weight(1f)) { KeyboardDisclosureInput(value, notice, onValueChange, onSend) }
                Spacer(Modifier.width(10.dp))
                IconButton(onClick = onVoice) { Icon(Icons.Default.GraphicEq, contentDescription = "语音输入") }
                // While thinking the button stays enabled so stop works even with empty input;
                // otherwise send needs non-blank text, so whitespace-only input cannot be sent.
                FilledIconButton(onClick = if (thinking) onStop else onSend, enabled = thinking || value.isNotBlank()) { Icon(if (thinking) Icons.Default.Stop else Icons.AutoMirrored.Filled.Send, contentDescription = if (thinking) "停止" else "发送") }
            }
        }
    }
}
