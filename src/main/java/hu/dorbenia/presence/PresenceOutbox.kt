/*
 * Keeps presence observations in a local SQLite database until they are acknowledged, partitioned
 * by a scope string. enqueue stores one pending row per project, keyed by the observation's client
 * event id. nextBatch reads pending rows oldest first, batchJson groups them for sending, and
 * acknowledge moves the delivered ids into an acknowledged table. enqueue consults that table, so
 * an event already acknowledged within the last 15 days is not queued again. A single instance per
 * process is shared through get.
 */
package hu.dorbenia.presence

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.TimeUnit

class PresenceOutbox(context: Context) :
    SQLiteOpenHelper(context.applicationContext, "fieldtrack-presence-outbox.db", null, 1) {

    /**
     * The observation JSON is copied into every project row. The index matches the scope filter
     * and the event_at, observed_at ordering used by nextBatch.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """CREATE TABLE pending (
            id TEXT PRIMARY KEY, scope TEXT NOT NULL, project_id TEXT NOT NULL,
            event_at INTEGER NOT NULL, observed_at INTEGER NOT NULL,
            observation TEXT NOT NULL, allow_refresh INTEGER NOT NULL
        )""",
        )
        db.execSQL("CREATE INDEX pending_scope_time ON pending(scope,event_at,observed_at)")
        db.execSQL("CREATE TABLE acknowledged(id TEXT PRIMARY KEY, acknowledged_at INTEGER NOT NULL)")
    }

    override fun onUpgrade(
        db: SQLiteDatabase,
        oldVersion: Int,
        newVersion: Int,
    ) {
        // Only schema version 1 exists; opening a database at any other version throws instead of
        // migrating.
        throw IllegalStateException("Unsupported presence outbox upgrade: $oldVersion to $newVersion")
    }

    /**
     * Returns how many new pending rows were written. Project ids that are duplicates, already
     * pending, already acknowledged or filtered out are not counted.
     */
    fun enqueue(
        scope: String,
        observation: PresenceObservation,
        projectIds: Collection<String>,
        allowRefresh: Boolean = true,
    ): Int {
        val uniqueProjectIds =
            projectIds
                .distinct()
                // EXIT events are not queued for freight projects.
                .filterNot { observation.transition == "EXIT" && it.startsWith("freight:") }
        // Nothing to store, so the database is not opened.
        if (uniqueProjectIds.isEmpty()) return 0

        val payload = observation.toJson().toString()
        val db = writableDatabase
        db.beginTransaction()
        return try {
            // Acknowledgements older than 15 days are pruned inside the same transaction. After
            // that window an identical observation can be queued again.
            db.delete(
                "acknowledged",
                "acknowledged_at < ?",
                arrayOf((System.currentTimeMillis() - TimeUnit.DAYS.toMillis(15)).toString()),
            )
            var inserted = 0
            uniqueProjectIds.forEach { projectId ->
                val id = observation.clientEventId(scope, projectId)
                val alreadyAcknowledged =
                    db.rawQuery(
                        "SELECT 1 FROM acknowledged WHERE id=?",
                        arrayOf(id),
                    ).use { it.moveToFirst() }
                if (!alreadyAcknowledged) {
                    // With CONFLICT_IGNORE an id that is already pending returns -1 and is left
                    // unchanged. For example, projects ["a","a","b"] with "b" already pending
                    // insert one row and return 1.
                    val result = db.insertWithOnConflict(
                        "pending",
                        null,
                        ContentValues().apply {
                            put("id", id)
                            put("scope", scope)
                            put("project_id", projectId)
                            put("event_at", observation.eventAt)
                            put("observed_at", observation.observedAt)
                            put("observation", payload)
                            put("allow_refresh", if (allowRefresh) 1 else 0)
                        },
                        SQLiteDatabase.CONFLICT_IGNORE,
                    )
                    if (result != -1L) inserted += 1
                }
            }
            // Only reached if every insert ran, so any exception rolls back the prune and all
            // inserts together.
            db.setTransactionSuccessful()
            inserted
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Oldest events come first, with observed_at and then rowid breaking ties, so rows sharing an
     * observation keep their insertion order.
     */
    fun nextBatch(
        scope: String,
        limit: Int = BATCH_SIZE,
    ): List<QueuedPresence> =
        readableDatabase.rawQuery(
            """SELECT id,project_id,observation,allow_refresh FROM pending
            WHERE scope=? ORDER BY event_at,observed_at,rowid LIMIT ?""",
            arrayOf(scope, limit.toString()),
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    add(
                        QueuedPresence(
                            id = cursor.getString(0),
                            projectId = cursor.getString(1),
                            observation =
                                PresenceObservation.fromJson(
                                    JSONObject(cursor.getString(2)),
                                ),
                            allowRefresh = cursor.getInt(3) != 0,
                        ),
                    )
                }
            }
        }

    /**
     * count(*) always yields exactly one row, so moveToFirst needs no check.
     */
    fun count(scope: String): Int =
        readableDatabase.rawQuery(
            "SELECT count(*) FROM pending WHERE scope=?",
            arrayOf(scope),
        ).use { cursor ->
            cursor.moveToFirst()
            cursor.getInt(0)
        }

    /**
     * True when a pending ENTER for any of the given projects exists in this scope with event_at
     * at or before `before`. The transition is only stored inside the JSON, so each candidate row
     * is parsed.
     */
    fun hasPendingArrival(
        scope: String,
        projectIds: Collection<String>,
        before: Long,
    ): Boolean {
        if (projectIds.isEmpty()) return false
        return readableDatabase.rawQuery(
            "SELECT project_id,observation FROM pending WHERE scope=? AND event_at<=?",
            arrayOf(scope, before.toString()),
        ).use { cursor ->
            val targets = projectIds.toHashSet()
            var found = false
            // Scanning stops at the first match.
            while (!found && cursor.moveToNext()) {
                if (
                    cursor.getString(0) in targets &&
                    JSONObject(cursor.getString(1)).getString("transition") == "ENTER"
                ) {
                    found = true
                }
            }
            found
        }
    }

    /**
     * An acknowledgement is recorded only for ids actually deleted from pending in this scope.
     * Unknown ids, and ids belonging to another scope, leave no trace.
     */
    fun acknowledge(
        scope: String,
        ids: Collection<String>,
    ) {
        if (ids.isEmpty()) return
        val db = writableDatabase
        db.beginTransaction()
        try {
            ids.forEach { id ->
                val deleted = db.delete(
                    "pending",
                    "scope=? AND id=?",
                    arrayOf(scope, id),
                )
                if (deleted != 0) {
                    db.insertWithOnConflict(
                        "acknowledged",
                        null,
                        ContentValues().apply {
                            put("id", id)
                            // This timestamp drives the 15-day pruning in enqueue.
                            put("acknowledged_at", System.currentTimeMillis())
                        },
                        SQLiteDatabase.CONFLICT_IGNORE,
                    )
                }
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    companion object {
        const val BATCH_SIZE = 16

        @Volatile
        private var instance: PresenceOutbox? = null

        /**
         * Double-checked locking on the volatile field. The first caller's context builds the only
         * instance, and the helper keeps just its application context.
         */
        fun get(context: Context): PresenceOutbox =
            instance ?: synchronized(this) {
                instance ?: PresenceOutbox(context).also { instance = it }
            }

        /**
         * Null when no token is stored. Otherwise a hash of the installation id and the token, so
         * rows written under a different token or installation stay separate.
         */
        fun scope(context: Context): String? =
            AppPrefs.token(context)?.let { token ->
                PresenceObservation.sha256("${AppPrefs.installationId(context)}:$token")
            }

        /**
         * Rows whose observations are equal in every field share one JSON entry carrying an
         * "events" array of their members. The LinkedHashMap keeps first-seen order, so two rows
         * sharing observation A plus one row with B give [A with 2 events, B with 1].
         */
        fun batchJson(rows: List<QueuedPresence>): JSONObject {
            val groups = LinkedHashMap<PresenceObservation, MutableList<QueuedPresence>>()
            rows.forEach { groups.getOrPut(it.observation) { mutableListOf() }.add(it) }
            val observations = JSONArray()
            groups.forEach { (observation, members) ->
                val events = JSONArray()
                members.forEach { events.put(it.candidateJson()) }
                observations.put(observation.toJson().put("events", events))
            }
            return JSONObject().put("observations", observations)
        }
    }
}
