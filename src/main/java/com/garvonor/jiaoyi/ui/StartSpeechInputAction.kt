/*
 * Wraps an activity-result launcher and the notice state, so invoking it calls startSpeechInput
 * with them. Any result arrives through the launcher's own callback and is not returned here.
 */
package com.garvonor.jiaoyi.ui

import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState

internal class StartSpeechInputAction(
    private val speechLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val notice: MutableState<String?>,
) : () -> Unit {
    override fun invoke() = startSpeechInput(speechLauncher, notice)
}
