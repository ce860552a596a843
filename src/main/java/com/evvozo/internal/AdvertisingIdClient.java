/*
 * Fetches the advertising ID and the limit-ad-tracking flag by binding to the Play services
 * identifier service and making two raw Binder transactions. getAdvertisingIdInfo binds with a
 * Connection and blocks on its latch until onServiceConnected hands over the binder on the main
 * thread. It then runs getId and isLimitAdTrackingEnabled on that binder and unbinds once both are
 * done or one throws. Each transaction writes the interface token, calls transact, rethrows any
 * exception from the service, then reads one reply value.
 */
package com.evvozo.internal;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Reads the Google advertising ID from Google Play services' advertising-ID service, over its
 * Binder interface. It blocks until the service answers, so it must not run on the main thread.
 */
public class AdvertisingIdClient {

    private static final String ACTION = "com.google.android.gms.ads.identifier.service.START";
    private static final String PACKAGE = "com.google.android.gms";
    private static final String DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
    private static final int TRANSACTION_GET_ID = 1;
    private static final int TRANSACTION_IS_LIMIT_AD_TRACKING = 2;
    private static final long BIND_TIMEOUT_SECONDS = 10;

    public static final class AdInfo {
        private final String advertisingId;
        private final boolean limitAdTrackingEnabled;

        AdInfo(String advertisingId, boolean limitAdTrackingEnabled) {
            this.advertisingId = advertisingId;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return advertisingId;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }

    /**
     * Binds to the service, asks it for the ID and the limit flag, and unbinds.
     * @throws IllegalStateException on the main thread
     * @throws IOException when the service can't be bound
     */
    public static AdInfo getAdvertisingIdInfo(Context context) throws Exception {
        // The binder arrives through a callback on the main thread, so waiting for it here would
        // block its delivery until the timeout.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Cannot be called from the main thread");
        }

        Connection connection = new Connection();
        Intent intent = new Intent(ACTION);
        intent.setPackage(PACKAGE);
        // When bindService returns false, no connection was made, so the method throws before the
        // try block and does not unbind.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            throw new IOException("Google Play services not available");
        }

        try {
            // Waits up to BIND_TIMEOUT_SECONDS. A timeout or a null binder becomes an IOException,
            // which still passes through the finally block and unbinds.
            IBinder binder = connection.getBinder();
            return new AdInfo(getId(binder), isLimitAdTrackingEnabled(binder));
        } finally {
            context.unbindService(connection);
        }
    }

    private static String getId(IBinder binder) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            binder.transact(TRANSACTION_GET_ID, data, reply, 0);
            // Rethrows an exception the service wrote into the reply, before any result is read.
            reply.readException();
            return reply.readString();
        } finally {
            // Both parcels are recycled even when transact or a read throws.
            reply.recycle();
            data.recycle();
        }
    }

    private static boolean isLimitAdTrackingEnabled(IBinder binder) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeInt(1);
            binder.transact(TRANSACTION_IS_LIMIT_AD_TRACKING, data, reply, 0);
            reply.readException();
            // Any nonzero int counts as true, so 1 and -1 both give true.
            return reply.readInt() != 0;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Hands the service's binder from the main thread, where it connects, to the waiting caller.
     */
    private static final class Connection implements ServiceConnection {
        /**
         * Counted down on connection; the latch also makes the binder written on the main thread
         * visible to the waiting thread.
         */
        private final CountDownLatch connected = new CountDownLatch(1);
        private volatile IBinder binder;

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            binder = service;
            connected.countDown();
        }

        /**
         * A disconnect leaves the stored binder in place.
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        IBinder getBinder() throws IOException, InterruptedException {
            if (!connected.await(BIND_TIMEOUT_SECONDS, TimeUnit.SECONDS) || binder == null) {
                throw new IOException("Google Play services did not connect");
            }
            return binder;
        }
    }
}
