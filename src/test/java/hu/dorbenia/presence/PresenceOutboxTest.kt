/*
 * Tests PresenceOutbox directly against the app context: which project rows enqueue adds for an
 * observation, how acknowledge removes rows within one scope only, and how nextBatch and batchJson
 * group rows into observations, oldest first.
 */
package hu.dorbenia.presence

import hu.dorbenia.presence.Phone.app
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PresenceOutboxTest {
    /**
     * Uses eventAt for all three time fields, with a fixed position and accuracy.
     */
    private fun observation(transition: String, eventAt: Long = 1_000L) =
        PresenceObservation(transition, eventAt, eventAt, eventAt, 47.5, 19.0, 8.0, false)

    @Test
    fun enqueueSkipsPendingAcknowledgedAndFreightExits() {
        val outbox = PresenceOutbox(app)
        // Worked: projects "a", "b", "a" give 2 rows with the duplicate "a" dropped; another ENTER
        // for "a" adds 0 while it is pending.
        assertEquals(2, outbox.enqueue("s", observation("ENTER"), listOf("a", "b", "a")))
        assertEquals(0, outbox.enqueue("s", observation("ENTER"), listOf("a")))
        // Acknowledging under another scope removes nothing; only scope "s" clears its 2 rows.
        outbox.acknowledge("other", outbox.nextBatch("s").map { it.id })
        assertEquals(2, outbox.count("s"))
        outbox.acknowledge("s", outbox.nextBatch("s").map { it.id })
        assertEquals(0, outbox.count("s"))
        // Even after acknowledgement another ENTER for "a" is skipped, while the EXIT queues "a"
        // but not "freight:x", giving 1.
        assertEquals(0, outbox.enqueue("s", observation("ENTER"), listOf("a")))
        assertEquals(1, outbox.enqueue("s", observation("EXIT"), listOf("a", "freight:x")))
    }

    @Test
    fun batchGroupsRowsOfOneObservationOldestFirst() {
        val outbox = PresenceOutbox(app)
        outbox.enqueue("s", observation("ENTER", 2_000L), listOf("a", "b"))
        // Enqueued second but with the older eventAt of 1000, the EXIT comes first in the batch;
        // the ENTER's two project rows form one observation with two events.
        outbox.enqueue("s", observation("EXIT", 1_000L), listOf("c"))
        val observations = PresenceOutbox.batchJson(outbox.nextBatch("s")).getJSONArray("observations")
        assertEquals(2, observations.length())
        assertEquals("EXIT", observations.getJSONObject(0).getString("transition"))
        assertEquals(2, observations.getJSONObject(1).getJSONArray("events").length())
        // hasPendingArrival is true when given 2000 and false when given 1999.
        assertTrue(outbox.hasPendingArrival("s", listOf("b"), 2_000L))
        assertFalse(outbox.hasPendingArrival("s", listOf("b"), 1_999L))
    }
}
