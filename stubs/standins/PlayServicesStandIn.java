/*
 * STAND-IN, not Google Play services: a Binder that answers the two calls of the advertising-ID
 * service that com.evvozo.internal.AdvertisingIdClient makes (1: the ID, 2: the limit-ad-tracking
 * flag), with an ID it generates and the flag it is given. register() puts it where a device with
 * Play services has it, through Robolectric's ShadowApplication.
 */
package standins;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Parcel;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.UUID;

public class PlayServicesStandIn extends Binder {

    public static final String ACTION = "com.google.android.gms.ads.identifier.service.START";
    private static final String DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

    public final String advertisingId = UUID.randomUUID().toString();
    private final boolean limitAdTracking;

    private PlayServicesStandIn(boolean limitAdTracking) {
        this.limitAdTracking = limitAdTracking;
    }

    /** Makes a stand-in with the given limit flag and lets the app bind to it. */
    public static PlayServicesStandIn register(boolean limitAdTracking) {
        PlayServicesStandIn service = new PlayServicesStandIn(limitAdTracking);
        Intent intent = new Intent(ACTION).setPackage("com.google.android.gms");
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName("com.google.android.gms", "AdvertisingIdService"), service);
        return service;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        if (code == 1) {
            data.enforceInterface(DESCRIPTOR);
            reply.writeNoException();
            reply.writeString(advertisingId);
            return true;
        }
        if (code == 2) {
            data.enforceInterface(DESCRIPTOR);
            data.readInt();
            reply.writeNoException();
            reply.writeInt(limitAdTracking ? 1 : 0);
            return true;
        }
        return false;
    }
}
