package com.garvonor.jiaoyi

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.garvonor.jiaoyi.data.AiConversationStore
import com.garvonor.jiaoyi.ui.JiaoyiAiApp
import com.garvonor.jiaoyi.ui.JiaoyiAiTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            JiaoyiAiTheme { JiaoyiAiApp(AiConversationStore(this)) }
        }
    }
}
