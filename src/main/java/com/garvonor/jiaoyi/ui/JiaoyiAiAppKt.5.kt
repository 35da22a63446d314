package com.garvonor.jiaoyi.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Bottom input bar with its optional banner, notice line, voice button,
// text field and send or cancel button.

// ── Theme tokens ─────────────────────────────────────────────────────────────
val BrandRed = Color(0xFFE3262E)
val DeepRed = Color(0xFFB71921)
private val SoftRed = Color(0xFFFFE8EA)
private val Ink = Color(0xFF202020)
val Muted = Color(0xFF777777)

// ─── Bottom input bar ─────────────────────────────────────────────────────────

@Composable
fun BottomInputBar(
    showBanner: Boolean,
    notice: String?,
    onBannerClick: () -> Unit,
    isSending: Boolean,
    onVoiceClick: () -> Unit,
    inputText: String,
    onInputChange: (String) -> Unit,
    onCancelClick: () -> Unit,
    onSubmitClick: () -> Unit,
) {
    // navigationBarsPadding comes before imePadding so the nav bar inset is consumed first. The
    // keyboard then adds only its extra height, and the bar is not lifted by both.
    Column(
        Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .imePadding(),
    ) {
        // showBanner also switches the placeholder and the send button label, not just this row.
        if (showBanner) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(SoftRed)
                    .padding(start = 16.dp, top = 8.dp, end = 8.dp, bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weight lets the banner text take the spare width, which keeps the button at
                // the end.
                Column(Modifier.weight(1f)) {
                    Text(
                        "开放共创补充",
                        color = DeepRed, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                    )
                    Text(
                        "不设审核，提交后立即生效",
                        color = Muted, fontSize = 12.sp,
                    )
                }
                TextButton(onClick = onBannerClick) { Sparkles(Color(0xFF6D107F)) }
            }
        }
        // Only null hides the notice. An empty string still takes a line with its top padding.
        if (notice != null) {
            Text(
                notice,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, top = 7.dp, end = 16.dp, bottom = 0.dp),
                color = BrandRed, fontSize = 13.sp, textAlign = TextAlign.Center,
            )
        }
        // Bottom alignment keeps the voice and send buttons level with the field's bottom edge as
        // it grows.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 10.dp, vertical = 9.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Bottom,
        ) {
            // With zero content padding, the label fits inside the fixed 50dp square.
            TextButton(
                onClick = onVoiceClick,
                modifier = Modifier.size(50.dp),
                enabled = !isSending,
                contentPadding = PaddingValues(0.dp),
            ) {
                Text("语音", color = if (isSending) Muted else BrandRed, fontSize = 13.sp)
            }
            // The field grows with its text from 52dp up to four lines, capped at 118dp.
            OutlinedTextField(
                value = inputText,
                onValueChange = onInputChange,
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 52.dp, max = 118.dp),
                enabled = !isSending,
                maxLines = 4,
                shape = RoundedCornerShape(14.dp),
                placeholder = {
                    Text(if (showBanner) "直接补充你的观点或信息…" else "问问胶易…", color = Muted)
                },
            )
            Spacer(Modifier.width(8.dp))
            // While sending, cancel takes the place of send, and the voice button and field are
            // disabled, so a second submit cannot start until isSending clears.
            if (isSending) {
                Button(
                    onClick = onCancelClick,
                    modifier = Modifier.height(50.dp),
                    shape = CircleShape,
                    colors = ButtonDefaults.buttonColors(containerColor = Ink),
                    contentPadding = PaddingValues(horizontal = 15.dp),
                ) {
                    Text("■", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
            } else {
                // isNotBlank keeps send disabled for empty or whitespace-only input, so this
                // button never calls onSubmitClick with blank text.
                val canSubmit = inputText.isNotBlank()
                Button(
                    onClick = onSubmitClick,
                    modifier = Modifier.height(50.dp),
                    enabled = canSubmit,
                    shape = CircleShape,
                    colors = ButtonDefaults.buttonColors(containerColor = BrandRed),
                    contentPadding = PaddingValues(horizontal = 17.dp),
                ) {
                    Text(
                        if (showBanner) "提交" else "发送",
                        color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
    }
}
