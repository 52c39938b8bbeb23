/*
 * A Robolectric shadow whose getInstance returns one shared controller. Startup code that asks for
 * the service worker controller gets an object whose settings are null and whose client setter
 * ignores its argument.
 */
package ru.alnetia.express.host;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Host stand-in: Robolectric has no ServiceWorkerController, which Capacitor asks for at start. */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    private static final ServiceWorkerController INSTANCE = new ServiceWorkerController() {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
            return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {
        }
    };

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return INSTANCE;
    }
}
