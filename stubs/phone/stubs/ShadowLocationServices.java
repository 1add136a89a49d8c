/*
 * Stand-in for the Google Play services app under Robolectric (named in robolectric.properties):
 * LocationServices hands out PlayServicesStandIn's geofencing and fused location clients.
 */
package stubs;

import android.content.Context;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.LocationServices;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = LocationServices.class, isInAndroidSdk = false)
public class ShadowLocationServices {
    @Implementation
    protected static GeofencingClient getGeofencingClient(Context context) {
        return PlayServicesStandIn.INSTANCE.geofencingClient(context.getApplicationContext());
    }

    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return PlayServicesStandIn.INSTANCE.fusedLocationClient();
    }
}
