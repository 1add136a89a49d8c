/*
 * Stand-in for the Google Play services app (the client library play-services-location is real):
 * keeps the registered geofences with their PendingIntent, holds the device's position, answers
 * fused location calls with it, and fires ENTER/EXIT through the PendingIntent when the device
 * crosses a geofence's circle. ShadowLocationServices hands its clients to the app.
 */
package stubs

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import android.os.SystemClock
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.google.android.gms.tasks.Tasks
import java.lang.reflect.Proxy
import org.robolectric.Shadows.shadowOf

object PlayServicesStandIn {
    class Registration(val geofence: Geofence, val intent: PendingIntent)

    val geofences = mutableListOf<Registration>()
    private val listeners = mutableListOf<LocationCallback>()
    private var latitude = Double.NaN
    private var longitude = Double.NaN
    private var accuracy = 0f

    fun reset() {
        geofences.clear()
        listeners.clear()
        latitude = Double.NaN
    }

    /** A fresh fix at the device's position, or null when it has none. */
    fun position(): Location? = if (latitude.isNaN()) null else Location("fused").also {
        it.latitude = latitude
        it.longitude = longitude
        it.accuracy = accuracy
        it.time = System.currentTimeMillis()
        it.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }

    /** Moves the device: fires the crossed geofences and hands the position to location listeners. */
    fun moveDevice(context: Context, latitude: Double, longitude: Double, accuracy: Float = 10f) {
        val before = geofences.filter { inside(it.geofence) }
        this.latitude = latitude
        this.longitude = longitude
        this.accuracy = accuracy
        val after = geofences.filter { inside(it.geofence) }
        fire(context, Geofence.GEOFENCE_TRANSITION_ENTER, after - before.toSet())
        fire(context, Geofence.GEOFENCE_TRANSITION_EXIT, before - after.toSet())
        val location = position()!!
        listeners.toList().forEach { it.onLocationResult(LocationResult.create(listOf(location))) }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun inside(geofence: Geofence): Boolean {
        if (latitude.isNaN()) return false
        val distance = FloatArray(1)
        Location.distanceBetween(latitude, longitude, geofence.latitude, geofence.longitude, distance)
        return distance[0] <= geofence.radius
    }

    private fun fire(context: Context, transition: Int, crossed: List<Registration>) {
        crossed.filter { it.geofence.transitionTypes and transition != 0 }.groupBy { it.intent }.forEach { (intent, hits) ->
            val list = ArrayList(hits.map { hit ->
                val parcel = Parcel.obtain()
                (hit.geofence as Parcelable).writeToParcel(parcel, 0)
                parcel.marshall().also { parcel.recycle() }
            })
            intent.send(context, 0, Intent()
                .putExtra("gms_error_code", -1)
                .putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list", list)
                .putExtra("com.google.android.location.intent.extra.triggering_location", position()))
        }
    }

    fun geofencingClient(context: Context): GeofencingClient = client { name, args ->
        when (name) {
            "addGeofences" -> {
                val request = args[0] as GeofencingRequest
                val added = request.geofences.map { Registration(it, args[1] as PendingIntent) }
                geofences += added
                if (request.initialTrigger and GeofencingRequest.INITIAL_TRIGGER_ENTER != 0) {
                    fire(context, Geofence.GEOFENCE_TRANSITION_ENTER, added.filter { inside(it.geofence) })
                }
            }
            "removeGeofences" -> geofences.removeAll { it.intent == args[0] }
            else -> throw UnsupportedOperationException(name)
        }
        Tasks.forResult(null)
    }

    fun fusedLocationClient(): FusedLocationProviderClient = client { name, args ->
        when (name) {
            "getCurrentLocation" -> Tasks.forResult(position())
            "requestLocationUpdates" -> Tasks.forResult(null).also { listeners += args[1] as LocationCallback }
            "removeLocationUpdates" -> Tasks.forResult(null).also { listeners.remove(args[0]) }
            else -> throw UnsupportedOperationException(name)
        }
    }

    private inline fun <reified T> client(crossinline answer: (String, Array<Any?>) -> Any?): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, args ->
            answer(method.name, args ?: emptyArray())
        } as T
}
