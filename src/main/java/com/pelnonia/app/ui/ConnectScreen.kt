/*
 * Renders the connect screen as a centred column: logo and tagline, an optional Tailscale button,
 * the main QR-scan button, an optional reconnect button, one status line, and setup instructions
 * for the PC. It holds no state of its own. Everything it shows comes from its parameters, and
 * every tap goes back out through the three callbacks, so the caller owns pairing, connection and
 * VPN state and recomposes the screen with new values. A few values derived at the top (the server
 * target, whether Tailscale is needed, the error to display, whether a PC is saved) decide which
 * optional pieces appear.
 */
package com.pelnonia.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.pelnonia.app.R
import com.pelnonia.app.data.ConnectionConfig
import com.pelnonia.app.data.ConnectionStatus
import com.pelnonia.app.network.ConnectionErrors
import com.pelnonia.app.tailscale.TailscaleHelper
import com.pelnonia.app.ui.theme.chatAccent
import com.pelnonia.app.ui.theme.chatBg
import com.pelnonia.app.ui.theme.chatBorder
import com.pelnonia.app.ui.theme.chatMuted
import com.pelnonia.app.ui.theme.chatSurfaceVariant

@Composable
fun ConnectScreen(
    config: ConnectionConfig,
    status: ConnectionStatus,
    errorMessage: String?,
    pairingMessage: String?,
    isPairing: Boolean,
    tailscaleVpnActive: Boolean,
    tailscaleInstalled: Boolean,
    onScanQr: () -> Unit,
    onQuickReconnect: () -> Unit,
    onEnableTailscale: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The saved URL is preferred, and the hostname is used only when the URL is blank. For
    // example, serverUrl "" with pcHostname "desk" gives "desk", and that is the value tested for
    // Tailscale.
    val serverTarget = config.serverUrl.ifBlank { config.pcHostname }
    val needsTailscale = TailscaleHelper.isTailscaleHost(serverTarget)
    // Messages are taken in priority order: a pairing message wins, then the friendly translation
    // of the error, then the raw error text. The result is null only when none of these yields
    // text, and then no error line is drawn.
    val displayError = pairingMessage
        ?: ConnectionErrors.friendlyMessage(errorMessage, needsTailscale, tailscaleVpnActive) ?: errorMessage
    // Quick reconnect needs both a token and a URL. The hostname is not required, because the
    // button label falls back to "PC".
    val hasSavedPc = config.authToken.isNotBlank() && config.serverUrl.isNotBlank()
    // One shape is shared by all three buttons so their pill corners match.
    val pillShape = RoundedCornerShape(28.dp)

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(chatBg)
            .padding(horizontal = 28.dp, vertical = 32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(
            painter = painterResource(R.drawable.ic_launcher_foreground),
            contentDescription = "Cursordroid",
            modifier = Modifier
                .size(88.dp)
                .clip(RoundedCornerShape(22.dp)),
            contentScale = ContentScale.Crop,
        )

        Spacer(Modifier.height(24.dp))

        Text(
            text = "Cursordroid",
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.headlineMedium,
        )

        Spacer(Modifier.height(10.dp))
        Text(
            text = "Control Cursor on your PC from your phone",
            color = chatMuted,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium,
        )

        Spacer(Modifier.height(48.dp))

        // The Tailscale button appears only when the target is a Tailscale host and the VPN is not
        // active. Its label then depends on whether the app is installed, although both labels use
        // the same onEnableTailscale callback.
        if (needsTailscale && !tailscaleVpnActive) {
            OutlinedButton(
                onClick = onEnableTailscale,
                modifier = Modifier.fillMaxWidth(),
                shape = pillShape,
                colors = ButtonDefaults.outlinedButtonColors(
                    contentColor = MaterialTheme.colorScheme.onSurface,
                ),
                border = BorderStroke(1.dp, chatBorder),
            ) {
                Text(
                    if (tailscaleInstalled) "Turn on Tailscale"
                    else "Install Tailscale",
                )
            }
            Spacer(Modifier.height(12.dp))
        }

        Button(
            onClick = onScanQr,
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp),
            enabled = !isPairing && status != ConnectionStatus.CONNECTING,
            shape = pillShape,
            colors = ButtonDefaults.buttonColors(
                containerColor = chatAccent,
                contentColor = Color.Black,
                disabledContainerColor = chatSurfaceVariant,
                disabledContentColor = chatMuted,
            ),
            elevation = ButtonDefaults.buttonElevation(
                defaultElevation = 0.dp,
            ),
        ) {
            // This is the exact negation of the enabled condition, so the spinner and
            // "Connecting..." label show precisely when the button is disabled.
            if (isPairing || status == ConnectionStatus.CONNECTING) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = Color.Black,
                    strokeWidth = 2.dp,
                )
                Spacer(Modifier.width(10.dp))
                Text(
                    "Connecting...",
                    style = MaterialTheme.typography.labelLarge,
                )
            } else {
                Icon(
                    imageVector = Icons.Default.QrCodeScanner,
                    contentDescription = null,
                    tint = Color.Black,
                )
                Spacer(Modifier.width(10.dp))
                Text(
                    "Scan QR to Start",
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }

        // The reconnect button is drawn only for a saved PC. Its spacer sits inside this branch so
        // no gap is left when the button is absent.
        if (hasSavedPc) {
            Spacer(Modifier.height(12.dp))
            OutlinedButton(
                onClick = onQuickReconnect,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                enabled = !isPairing,
                shape = pillShape,
                colors = ButtonDefaults.outlinedButtonColors(
                    contentColor = MaterialTheme.colorScheme.onSurface,
                ),
                border = BorderStroke(1.dp, chatBorder),
            ) {
                // A blank hostname gives "Reconnect to PC".
                Text("Reconnect to ${config.pcHostname.ifBlank { "PC" }}")
            }
        }

        when {
            // The when takes the first matching branch, so any displayed error replaces the
            // Tailscale hint below. At most one message line appears.
            displayError != null -> {
                Spacer(Modifier.height(20.dp))
                Text(
                    text = displayError,
                    color = MaterialTheme.colorScheme.error,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The hint appears only when a PC is saved. Without one, the Tailscale button above is
            // the only prompt, since there is nothing to reconnect to.
            needsTailscale && !tailscaleVpnActive && hasSavedPc -> {
                Spacer(Modifier.height(20.dp))
                Text(
                    text = if (tailscaleInstalled) {
                        "Tailscale VPN is off. Turn it on, or tap Reconnect to try anyway."
                    } else {
                        "Install Tailscale and sign in with the same account as your PC."
                    },
                    color = chatMuted,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        Spacer(Modifier.height(40.dp))

        // The doubled backslash renders as a single backslash in the path, and the newline splits
        // the instruction into two centred lines.
        Text(
            text = "On your PC: run scripts\\start-all.bat\nThen scan the QR code that appears",
            color = chatMuted.copy(alpha = 0.7f),
            textAlign = TextAlign.Center,
            lineHeight = MaterialTheme.typography.bodySmall.lineHeight,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
