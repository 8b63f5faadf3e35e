package com.tencent.qcloud.tuikit.tuicallkit.call.callview

// Peer profile: set the loaded avatar when one exists for the peer.
class PeerProfileCallback(private val peerID: String, private val view: CallView) : (Map<String, String>) -> Unit {
    override fun invoke(paths: Map<String, String>) {
        // Entries for other users are ignored; no entry for peerID means no update.
        paths[peerID]?.let { path -> view.callCoreView.setParticipantAvatars(mapOf(peerID to path)) }
    }
}
