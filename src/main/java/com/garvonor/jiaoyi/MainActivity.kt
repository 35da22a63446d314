package com.garvonor.jiaoyi

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.garvonor.jiaoyi.data.AiConversationStore
import com.garvonor.jiaoyi.ui.JiaoyiAiApp
import com.garvonor.jiaoyi.ui.JiaoyiAiTheme
import com.garvonor.jiaoyi.ui.startSsoLogin

// The chat screen by default; the open co-creation join screen when started with the boolean
// extra openingJoin (true or false), with launchLoginRequested beside it.
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val join = intent.hasExtra("openingJoin")
        setContent {
            JiaoyiAiTheme {
                if (join) {
                    JiaoyiAiApp(
                        openingJoin = intent.getBooleanExtra("openingJoin", false),
                        launchLoginRequested = intent.getBooleanExtra("launchLoginRequested", false),
                        // The sign-in that was asked for at launch; when it cannot start, the
                        // screen stays as it is.
                        onLoginScreenShown = { runCatching { startSsoLogin() } },
                        onSettings = {
                            startActivity(
                                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null)),
                            )
                        },
                    )
                } else {
                    JiaoyiAiApp(AiConversationStore(this))
                }
            }
        }
    }
}
