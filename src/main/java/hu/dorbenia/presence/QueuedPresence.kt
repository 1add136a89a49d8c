/*
 * Holds one queued presence observation and builds its candidate JSON.
 */
package hu.dorbenia.presence

import org.json.JSONObject

data class QueuedPresence(
    val id: String,
    val projectId: String,
    val observation: PresenceObservation,
    val allowRefresh: Boolean = true
) {
    /**
     * The observation itself is not included in this JSON.
     */
    fun candidateJson(): JSONObject = JSONObject()
        .put("clientEventId", id)
        .put("projectId", projectId)
        .put("allowRefresh", allowRefresh)
}
