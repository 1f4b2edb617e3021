package com.pelnonia.app.tailscale

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import java.util.Locale

/** Tells whether the PC is reached through Tailscale, and drives the Tailscale app. */
object TailscaleHelper {
    private const val PACKAGE = "com.tailscale.ipn"

    /** A Tailscale address (100.64.0.0/10) or a MagicDNS name (*.ts.net), with or without scheme and port. */
    fun isTailscaleHost(host: String): Boolean {
        val name = host.trim().substringAfter("://").substringBefore('/').substringBefore(':')
            .lowercase(Locale.ROOT).removeSuffix(".")
        if (name.endsWith(".ts.net")) return true
        val octets = name.split('.').map { it.toIntOrNull() ?: return false }
        if (octets.size != 4 || octets.any { it !in 0..255 }) return false
        return octets[0] == 100 && octets[1] in 64..127
    }

    fun isVpnActive(context: Context): Boolean {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return false
        val network = cm.activeNetwork ?: return false
        return cm.getNetworkCapabilities(network)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
    }

    fun isInstalled(context: Context): Boolean =
        try {
            context.packageManager.getPackageInfo(PACKAGE, 0)
            true
        } catch (_: PackageManager.NameNotFoundException) {
            false
        }

    /** Null unless the url is a Tailscale host while the VPN is off. */
    fun statusMessage(context: Context, url: String): String? {
        if (!isTailscaleHost(url) || isVpnActive(context)) return null
        return if (isInstalled(context)) {
            "Tailscale VPN is off. Turn on Tailscale to reach your PC."
        } else {
            "Your PC is on Tailscale. Install Tailscale on this phone and sign in with the same account."
        }
    }

    /** Opens the Tailscale app, or its store page when it is not installed. */
    fun openTailscaleApp(context: Context) {
        val intent = context.packageManager.getLaunchIntentForPackage(PACKAGE)
            ?: Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$PACKAGE"))
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (_: Exception) {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$PACKAGE"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }

    /** Asks the installed Tailscale app to connect; false when the request could not be sent. */
    fun requestConnect(context: Context): Boolean =
        try {
            context.sendBroadcast(
                Intent("$PACKAGE.CONNECT_VPN").setClassName(PACKAGE, "$PACKAGE.IPNReceiver")
            )
            true
        } catch (_: Exception) {
            false
        }
}
