package com.torleno.flutter_sing_box.utils

import io.nekohasekai.sfa.bg.VPNService

object SettingsManager {
    /**
     * Whether the notification shows live traffic and memory.
     */
    @Volatile
    var dynamicNotification = true

    fun serviceClass(): Class<*> = VPNService::class.java
}
