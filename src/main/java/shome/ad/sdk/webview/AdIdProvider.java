/*
 * Binds to the Play services advertising-id service, waits up to five seconds for its binder, then
 * sends one raw transaction that carries the interface token and reads the id string from the
 * reply. The connection is unbound in the outer finally block whatever happens. A refused bind, a
 * timeout, a null binder or any exception during the call all end in a null result.
 */
package shome.ad.sdk.webview;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Reads the device's advertising id from Google Play services' advertising-id service.
 */
public class AdIdProvider {
    private static final String ACTION = "com.google.android.gms.ads.identifier.service.START";
    private static final String PACKAGE = "com.google.android.gms";
    private static final String DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
    private static final int TRANSACTION_GET_ID = 1;
    private static final long TIMEOUT_SECONDS = 5;

    public static class AdIdInfo {
        private final String id;

        AdIdInfo(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }

    /**
     * Returns null when the service can't be bound or doesn't answer within a few seconds. The
     * connection arrives on the main thread, so call this from a background thread.
     */
    public static AdIdInfo getAdIdInfo(Context context) {
        // A one-slot array, so the anonymous connection can hand the binder back to this method's
        // thread.
        final IBinder[] binder = new IBinder[1];
        final CountDownLatch connected = new CountDownLatch(1);
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                binder[0] = service;
                // Releases the await below; until this runs, the calling thread waits for up to
                // TIMEOUT_SECONDS.
                connected.countDown();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };

        Intent intent = new Intent(ACTION);
        intent.setPackage(PACKAGE);
        try {
            if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                return null;
            }
            if (!connected.await(TIMEOUT_SECONDS, TimeUnit.SECONDS) || binder[0] == null) {
                return null;
            }
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(DESCRIPTOR);
                binder[0].transact(TRANSACTION_GET_ID, data, reply, 0);
                // readException rethrows an exception that the service wrote into the reply, and
                // the outer catch turns it into null.
                reply.readException();
                return new AdIdInfo(reply.readString());
            } finally {
                reply.recycle();
                data.recycle();
            }
        } catch (Exception e) {
            return null;
        } finally {
            try {
                context.unbindService(connection);
            } catch (IllegalArgumentException e) {
                // never bound
            }
        }
    }
}
