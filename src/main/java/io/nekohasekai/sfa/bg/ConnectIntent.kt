/*
 * Builds the intent that starts the service class chosen by `SettingsManager`, with the shared
 * service action.
 */
package io.nekohasekai.sfa.bg

import android.content.Context
import android.content.Intent
import com.torleno.flutter_sing_box.utils.SettingsManager

fun connectIntent(context: Context): Intent {
    return Intent(context, SettingsManager.serviceClass())
        .setAction("com.torleno.vpn.SERVICE")
}
