/*
 * Stand-in for the VPN core's status message (see Libbox.java in this folder).
 */
package io.nekohasekai.libbox;

public final class StatusMessage {
    /** Bytes of memory in use. */
    public final long memory;
    /** Bytes per second sent. */
    public final long uplink;
    /** Bytes per second received. */
    public final long downlink;

    public StatusMessage(long memory, long uplink, long downlink) {
        this.memory = memory;
        this.uplink = uplink;
        this.downlink = downlink;
    }
}
