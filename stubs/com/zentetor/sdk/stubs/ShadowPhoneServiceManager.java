/*
 * Stand-in, for tests and the example only: the phone's ServiceManager, where the system camera
 * service registers its binder. Robolectric's own ServiceManager shadow hands out a binder of its
 * own instead of the one registered, which a raw V1 binder cannot answer through; this one returns
 * the registered binder. Registrations outlive a test until reset() is called.
 */
package com.zentetor.sdk.stubs;

import android.os.IBinder;
import android.os.ServiceManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowServiceManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(value = ServiceManager.class, isInAndroidSdk = false)
public class ShadowPhoneServiceManager extends ShadowServiceManager {
    private static final Map<String, IBinder> phoneServices = new ConcurrentHashMap<>();

    static void register(String name, IBinder binder) {
        phoneServices.put(name, binder);
    }

    @Implementation
    protected static IBinder getService(String name) {
        IBinder binder = phoneServices.get(name);
        return binder != null ? binder : ShadowServiceManager.getService(name);
    }

    public static void reset() {
        phoneServices.clear();
    }
}
