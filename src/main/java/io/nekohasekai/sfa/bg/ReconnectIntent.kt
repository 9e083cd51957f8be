/*
 * Builds the reconnect intent, which targets the service class from `SettingsManager` with the
 * same service action.
 */
package io.nekohasekai.sfa.bg

import android.content.Context
import android.content.Intent
import com.torleno.flutter_sing_box.utils.SettingsManager

fun reconnectIntent(context: Context): Intent {
    return Intent(context, SettingsManager.serviceClass())
        .setAction("com.torleno.vpn.SERVICE")
}
