package io.nekohasekai.sfa.constant

/**
 * The VPN service's state; clients receive its ordinal.
 */
enum class Status {
    Stopped,
    Starting,
    Started,
    Stopping,
}
