package com.garvonor.jiaoyi.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garvonor.jiaoyi.data.AppUpdateInfo

private val BrandRed = Color(0xFFE3262E)
private val DeepRed = Color(0xFFB71921)
private val SoftRed = Color(0xFFFFE8EA)
private val Ink = Color(0xFF202020)
private val Muted = Color(0xFF777777)
private val Line = Color(0xFFE7E7E7)

@Composable
private fun JiaoyiTopBar(
    localBrainAvailable: Boolean?,
    update: AppUpdateInfo?,
    shareEnabled: Boolean,
    onShare: () -> Unit,
    onOpenUpdate: (AppUpdateInfo) -> Unit,
    onNewChat: () -> Unit,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(Color.White)
            .statusBarsPadding(),
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .height(60.dp)
                .padding(horizontal = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier.size(38.dp).clip(RoundedCornerShape(11.dp)).background(BrandRed),
                contentAlignment = Alignment.Center,
            ) {
                Text("胶", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.width(10.dp))
            // weight(1f) takes the leftover width, which pushes the action buttons to the end of
            // the row.
            Column(Modifier.weight(1f)) {
                Text("胶易 AI", color = Ink, fontSize = 19.sp, fontWeight = FontWeight.Bold)
                Text(
                    text = when (localBrainAvailable) {
                        true -> "知己本地大脑已接入"
                        false -> "胶州知识与公交服务"
                        null -> "胶州本地通"
                    },
                    color = if (localBrainAvailable == true) BrandRed else Muted,
                    fontSize = 12.sp,
                )
            }
            // When sharing is disabled the button is left out, not shown disabled.
            if (shareEnabled) {
                TextButton(onClick = onShare) { Text("分享", color = BrandRed, fontWeight = FontWeight.Bold) }
            }
            TextButton(onClick = onNewChat) { Text("新对话", color = BrandRed, fontWeight = FontWeight.Bold) }
        }
        // The banner only appears when update is non-null. It sits between the bar row and the
        // divider.
        if (update != null) {
            // Keyed on both update and onOpenUpdate, so clickable gets the same lambda across
            // recompositions until either changes. The lambda also captures the non-null update.
            val openUpdate = remember(update, onOpenUpdate) { { onOpenUpdate(update) } }
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(SoftRed)
                    .clickable(onClick = openUpdate)
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(
                        text = "有可选更新 ${update.versionName}",
                        color = DeepRed,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    // A blank notes string adds no second line. maxLines = 1 keeps long notes from
                    // making the banner taller.
                    if (update.notes.isNotBlank()) {
                        Text(update.notes, color = Muted, fontSize = 11.sp, maxLines = 1)
                    }
                }
                Text("查看", color = BrandRed, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
        }
        HorizontalDivider(color = Line)
    }
}
