/*
 * Host part: runs started services as Android would. Robolectric's context only records
 * startService and stopService; this also creates the service on the main thread on its first
 * start, hands it each start, and destroys it on stopService.
 */
package standin.host;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.HashMap;
import java.util.Map;

@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class ShadowServiceRunner extends ShadowContextImpl {

    private static final Map<String, ServiceController<Service>> running = new HashMap<>();
    private static int lastStartId = 0;

    @Implementation
    @Override
    @SuppressWarnings("unchecked")
    protected ComponentName startService(final Intent intent) {
        ComponentName component = super.startService(intent);
        new Handler(Looper.getMainLooper()).post(() -> {
            String name = intent.getComponent().getClassName();
            ServiceController<Service> service = running.get(name);
            try {
                if (service == null) {
                    service = Robolectric.buildService((Class<Service>) Class.forName(name), intent).create();
                    running.put(name, service);
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // The start id comes from one counter shared by every service, unlike Android, which
            // numbers each service's starts from 1.
            service.withIntent(intent).startCommand(0, ++lastStartId);
        });
        return component;
    }

    @Implementation
    @Override
    protected boolean stopService(final Intent intent) {
        boolean stopped = super.stopService(intent);
        new Handler(Looper.getMainLooper()).post(() -> {
            ServiceController<Service> service = running.remove(intent.getComponent().getClassName());
            if (service != null) {
                // The service is destroyed even when clients are bound to it, unlike Android.
                service.destroy();
            }
        });
        return stopped;
    }

    @Resetter
    public static void reset() {
        running.clear();
        lastStartId = 0;
    }
}
