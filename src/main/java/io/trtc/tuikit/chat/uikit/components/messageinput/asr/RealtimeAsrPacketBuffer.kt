/*
 * Holds audio packets in a bounded first-in-first-out queue. Every member locks on the instance.
 * append evicts the oldest packets once the queue is full, and drain hands back all pending
 * packets in order while emptying the queue.
 */
package io.trtc.tuikit.chat.uikit.components.messageinput.asr

import java.util.ArrayDeque

class RealtimeAsrPacketBuffer(private val capacity: Int) {
    private val packets = ArrayDeque<ByteArray>()

    init {
        require(capacity > 0) { "capacity must be positive: $capacity" }
    }

    @get:Synchronized
    val size: Int
        get() = packets.size

    /** Drops the oldest packets once capacity is reached. */
    @Synchronized
    fun append(packet: ByteArray) {
        // With capacity 3 and three packets queued, the oldest packet is removed before the new
        // one is added.
        while (packets.size >= capacity) {
            packets.removeFirst()
        }
        packets.addLast(packet)
    }

    @Synchronized
    fun clear() {
        packets.clear()
    }

    @Synchronized
    fun drain(): List<ByteArray> {
        if (packets.isEmpty()) return emptyList()
        // The queue is copied before clearing, so the returned list is not affected by later
        // appends.
        val snapshot = ArrayList<ByteArray>(packets)
        packets.clear()
        return snapshot
    }
}
