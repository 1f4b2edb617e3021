/*
 * Shows an in-app update card whose content follows the AppUpdateUiState it receives. The caller
 * owns that state and handles the actions through the callbacks, so this code only draws the
 * current step and forwards button clicks. An offered update can show release notes, a download
 * shows its progress, a finished download offers Install, and a failure offers Retry. Every
 * visible variant has a button that calls onDismiss.
 */
package com.pelnonia.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelnonia.app.ui.theme.chatAccent
import com.pelnonia.app.ui.theme.chatBg
import com.pelnonia.app.ui.theme.chatMuted
import com.pelnonia.app.ui.theme.chatSurfaceElevated

/**
 * Stateless. Each recomposition draws only from the state passed in, and nothing is remembered
 * across states except the progress lambda below.
 */
@Composable
fun UpdateBanner(
    state: AppUpdateUiState,
    onUpdateNow: () -> Unit,
    onInstall: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Nothing to show while idle, checking or already up to date.
    if (state is AppUpdateUiState.Idle ||
        state is AppUpdateUiState.Checking ||
        state is AppUpdateUiState.UpToDate
    ) return

    // Modifier order matters here. The first padding sits outside the background, leaving a 16/8
    // dp margin around the rounded card. The second padding comes after the background, so the 14
    // dp is space inside the card.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .background(chatSurfaceElevated, RoundedCornerShape(16.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Idle, Checking and UpToDate have already returned above. The else branch only catches
        // them, and any other variants, so the when stays exhaustive and draws nothing.
        when (state) {
            is AppUpdateUiState.Available -> {
                Text(
                    text = "Update available — v${state.info.versionName}",
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.SemiBold,
                )
                // If releaseNotes is null, this Text is skipped, and the button row then follows
                // the title directly.
                state.info.releaseNotes?.let { notes ->
                    Text(
                        text = notes,
                        style = MaterialTheme.typography.bodySmall,
                        color = chatMuted,
                        modifier = Modifier.padding(top = 4.dp),
                    )
                }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Starts the flow in the caller. This card changes only when the caller moves
                    // the state on, for example to Downloading.
                    Button(
                        onClick = onUpdateNow,
                        shape = RoundedCornerShape(20.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = chatAccent,
                            contentColor = Color.Black,
                        ),
                    ) { Text("Update now") }
                    // Later and Dismiss both call the same onDismiss, so the caller cannot tell
                    // which step the user dismissed from.
                    TextButton(onClick = onDismiss) { Text("Later") }
                }
            }
            is AppUpdateUiState.Downloading -> {
                // The progress value is printed as given, so a progress of 42 reads as "42%".
                Text(
                    text = "Downloading v${state.info.versionName}… ${state.progress}%",
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.Medium,
                )
                // Turns the percentage into the 0 to 1 fraction the indicator draws, so 42 becomes
                // 0.42f. Because remember is keyed on state, the lambda is rebuilt whenever an
                // unequal state arrives, and it never keeps reading an old progress value.
                val fraction = remember(state) { { state.progress / 100f } }
                LinearProgressIndicator(
                    progress = fraction,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 10.dp),
                    color = chatAccent,
                    trackColor = chatBg,
                )
            }
            is AppUpdateUiState.ReadyToInstall -> {
                Text(
                    text = "v${state.info.versionName} ready to install",
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.SemiBold,
                )
                // This hint is fixed text. It is shown the same way whatever onInstall goes on to
                // do.
                Text(
                    text = "Tap Install — Android will ask you to confirm.",
                    style = MaterialTheme.typography.bodySmall,
                    color = chatMuted,
                    modifier = Modifier.padding(top = 4.dp),
                )
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Button(
                        onClick = onInstall,
                        shape = RoundedCornerShape(20.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = chatAccent,
                            contentColor = Color.Black,
                        ),
                    ) { Text("Install") }
                    TextButton(onClick = onDismiss) { Text("Dismiss") }
                }
            }
            is AppUpdateUiState.Error -> {
                Text(
                    text = "Update failed",
                    color = MaterialTheme.colorScheme.error,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    text = state.message,
                    style = MaterialTheme.typography.bodySmall,
                    color = chatMuted,
                    modifier = Modifier.padding(top = 4.dp),
                )
                // This row does not fill the width and has no spacing, so the two text buttons sit
                // side by side at the start.
                Row(
                    modifier = Modifier.padding(top = 8.dp),
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // Retry reuses onUpdateNow, so after an error it runs the same path as the
                    // first Update now tap.
                    TextButton(onClick = onUpdateNow) { Text("Retry") }
                    TextButton(onClick = onDismiss) { Text("Dismiss") }
                }
            }
            else -> Unit
        }
    }
}
