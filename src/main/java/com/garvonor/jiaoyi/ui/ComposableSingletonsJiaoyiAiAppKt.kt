/*
 * Holds button label content as composable lambdas with a RowScope receiver, each stored once in a
 * property so every call site reuses the same instance. Each lambda draws one fixed Text whose
 * color, weight or size sets the button's look.
 */
package com.garvonor.jiaoyi.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Button label contents shared by the JiaoyiAiApp screens.
public object ComposableSingletonsJiaoyiAiAppKt {
  internal val shareLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "分享",
      color = Muted,
      fontWeight = FontWeight.Medium,
    )
  }

  internal val newChatLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "新对话",
      color = BrandRed,
      fontWeight = FontWeight.Medium,
    )
  }

  /**
   * Only this label and stopLabel override the default font size.
   */
  internal val copyLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "复制",
      color = Muted,
      fontSize = 12.sp,
    )
  }

  internal val cancelLabel: @Composable RowScope.() -> Unit = {
    Text("取消", color = DeepRed)
  }

  /**
   * White text, so its contrast comes entirely from the enclosing button's background.
   */
  internal val stopLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "停止",
      color = Color.White,
      fontSize = 13.sp,
    )
  }
}
