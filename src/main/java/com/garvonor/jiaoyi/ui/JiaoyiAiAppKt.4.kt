package com.garvonor.jiaoyi.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Fully opaque ARGB colours. BrandRed and Muted are internal so other files in the module can
 * share them; Ink is private to this file.
 */
internal val BrandRed = Color(0xFFE3262E)
private val Ink = Color(0xFF202020)
internal val Muted = Color(0xFF777777)

/**
 * Tapping a suggestion card passes that card's exact text to onQuestion. With an empty list, only
 * the logo and headings show.
 */
@Composable
private fun Welcome(
    modifier: Modifier,
    suggestions: List<String>,
    onQuestion: (String) -> Unit,
) {
    // The caller's modifier comes first, so what it sets applies before this fills the space and
    // adds 22dp side padding.
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = 22.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // clip must come before background, or the red is painted square and the 24dp rounded
        // corners are lost.
        Box(
            modifier = Modifier
                .size(78.dp)
                .clip(RoundedCornerShape(24.dp))
                .background(BrandRed),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = "胶",
                color = Color.White,
                fontSize = 40.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        Spacer(Modifier.height(18.dp))
        Text(
            text = "泥待奏甚么？",
            color = Ink,
            fontSize = 27.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = "问公交、天气、办事和胶州本地生活",
            color = Muted,
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(24.dp))
        Column(
            verticalArrangement = Arrangement.spacedBy(9.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Only the first four suggestions are shown
            suggestions.take(4).forEach { suggestion ->
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onQuestion(suggestion) },
                    shape = RoundedCornerShape(14.dp),
                    color = Color.White,
                    tonalElevation = 1.dp,
                ) {
                    // The padding sits inside the Surface, so the whole padded card takes taps,
                    // not just the text.
                    Text(
                        text = suggestion,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
                        color = Ink,
                        fontSize = 15.sp,
                    )
                }
            }
        }
    }
}
