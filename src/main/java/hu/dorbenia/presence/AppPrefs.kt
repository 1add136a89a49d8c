/*
 * Wraps one private SharedPreferences file holding the installation id, device token, display
 * name, setup flag and a presence hint. savePresenceHint keeps a hint only for PresenceOutbox's
 * current scope and never replaces it with an older one. likelyUnpairedExits reads it back to
 * judge whether the last open project lies outside a given set. Writes use apply, so values are
 * visible in memory at once while the disk write happens asynchronously.
 */
package hu.dorbenia.presence

import android.content.Context
import android.content.SharedPreferences
import java.time.Instant
import java.util.UUID
import org.json.JSONObject

object AppPrefs {
    private const val FILE = "dorbenia_presence"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /**
     * Generated on the first call and stored; later calls return the stored id.
     */
    fun installationId(context: Context): String =
        prefs(context).getString("installation_id", null) ?: UUID.randomUUID().toString().also {
            prefs(context).edit().putString("installation_id", it).apply()
        }

    fun token(context: Context): String? = prefs(context).getString("device_token", null)

    /**
     * Token and name are written in one edit, so they are saved together.
     */
    fun saveToken(context: Context, token: String, displayName: String) {
        prefs(context).edit()
            .putString("device_token", token)
            .putString("display_name", displayName)
            .apply()
    }

    fun displayName(context: Context): String? = prefs(context).getString("display_name", null)

    fun setupComplete(context: Context): Boolean =
        prefs(context).getBoolean("setup_complete", false)

    fun markSetupComplete(context: Context) {
        prefs(context).edit().putBoolean("setup_complete", true).apply()
    }

    fun savePresenceHint(context: Context, scope: String, value: JSONObject?) {
        // A null hint, or one for a scope other than the outbox's current scope, is dropped.
        if (value == null || PresenceOutbox.scope(context) != scope) return
        // asOf must be an ISO-8601 instant; a missing or unparsable value drops the hint.
        val asOf = runCatching { Instant.parse(value.getString("asOf")).toEpochMilli() }.getOrNull() ?: return
        // Makes the read, compare and write atomic among callers of this method.
        synchronized(this) {
            val current = prefs(context)
            // Keep the newer hint for the same scope
            if (current.getString("presence_hint_scope", null) == scope &&
                asOf < current.getLong("presence_hint_at", 0)
            ) return
            current.edit()
                .putString("presence_hint_scope", scope)
                .putLong("presence_hint_at", asOf)
                .putString("presence_hint_project", value.takeUnless { it.isNull("openProjectId") }?.getString("openProjectId"))
                .apply()
        }
    }

    /**
     * True only for a same-scope hint aged 0 to 15 minutes whose project is not in projects: a
     * hint at 10:00 with project "A", checked at 10:10 against {"B"}, gives true. A null project
     * is never in the collection, and a future-dated hint gives false.
     */
    fun likelyUnpairedExits(context: Context, scope: String, projects: Collection<String>, now: Long): Boolean {
        val current = prefs(context)
        if (current.getString("presence_hint_scope", null) != scope) return false
        val ageMs = now - current.getLong("presence_hint_at", 0)
        if (ageMs !in 0L..15 * 60 * 1000L) return false
        return current.getString("presence_hint_project", null) !in projects
    }
}
