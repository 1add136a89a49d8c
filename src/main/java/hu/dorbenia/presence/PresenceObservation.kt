/*
 * Describes one geofence transition with its timing, position and fix quality, and converts it to
 * and from the JSON stored in the outbox. The client event id is a hex SHA-256 over the scope, the
 * project and every field except observedAt, so the same event observed again later yields the
 * same id. toJson and fromJson are symmetric: times travel as ISO-8601 instants and absent values
 * as explicit JSON nulls.
 */
package hu.dorbenia.presence

import org.json.JSONObject
import java.security.MessageDigest
import java.time.Instant

data class PresenceObservation(
    val transition: String,
    val eventAt: Long,
    val measuredAt: Long?,
    val observedAt: Long,
    val latitude: Double?,
    val longitude: Double?,
    val accuracy: Double?,
    val staleFix: Boolean,
) {
    /**
     * Nulls join as the text "null", so scope "s", project "p", ENTER at 1000 with no fix joins as
     * "s|p|ENTER|1000|null|null|null|null|false" before hashing; "geo:" plus 64 hex digits is
     * returned.
     */
    fun clientEventId(
        scope: String,
        projectId: String,
    ): String =
        "geo:" + sha256(
            listOf(
                scope,
                projectId,
                transition,
                eventAt,
                measuredAt,
                latitude,
                longitude,
                accuracy,
                staleFix,
            ).joinToString("|"),
        )

    /**
     * Null fields are written as JSONObject.NULL rather than omitted, so every key is present and
     * fromJson can test them with isNull.
     */
    fun toJson(): JSONObject =
        JSONObject()
            .put("transition", transition)
            .put("eventAt", Instant.ofEpochMilli(eventAt).toString())
            .put("measuredAt", measuredAt?.let { Instant.ofEpochMilli(it).toString() } ?: JSONObject.NULL)
            .put("observedAt", Instant.ofEpochMilli(observedAt).toString())
            .put("latitude", latitude ?: JSONObject.NULL)
            .put("longitude", longitude ?: JSONObject.NULL)
            .put("accuracy", accuracy ?: JSONObject.NULL)
            .put("staleFix", staleFix)

    companion object {
        // Expects the layout produced by toJson; a missing key or a malformed instant throws
        // instead of defaulting.
        fun fromJson(value: JSONObject): PresenceObservation =
            PresenceObservation(
                transition = value.getString("transition"),
                eventAt = Instant.parse(value.getString("eventAt")).toEpochMilli(),
                measuredAt = if (value.isNull("measuredAt")) null else Instant.parse(value.getString("measuredAt")).toEpochMilli(),
                observedAt = Instant.parse(value.getString("observedAt")).toEpochMilli(),
                latitude = if (value.isNull("latitude")) null else value.getDouble("latitude"),
                longitude = if (value.isNull("longitude")) null else value.getDouble("longitude"),
                accuracy = if (value.isNull("accuracy")) null else value.getDouble("accuracy"),
                staleFix = value.getBoolean("staleFix"),
            )

        // Each byte is masked to 0..255 and printed as two lowercase hex digits, so a byte of -1
        // becomes "ff" and the result is always 64 characters.
        fun sha256(value: String): String =
            MessageDigest.getInstance("SHA-256")
                .digest(value.toByteArray())
                .joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }
}
