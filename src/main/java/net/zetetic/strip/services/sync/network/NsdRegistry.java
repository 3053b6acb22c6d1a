/*
 * Keeps a thread-safe map from discovered service names to host address strings, fed from resolved
 * NsdServiceInfo results or directly by name. Registering a name again replaces its address. An
 * unknown name yields null. Registration and removal log failures instead of throwing them,
 * including the NullPointerException that ConcurrentHashMap raises for a null key or value.
 */
package net.zetetic.strip.services.sync.network;

import android.net.nsd.NsdServiceInfo;

import java.net.InetAddress;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import timber.log.Timber;

public class NsdRegistry {

    private final String TAG = this.getClass().getSimpleName();
    private final ConcurrentMap<String, String> registry;

    public NsdRegistry(){
        registry = new ConcurrentHashMap<>();
    }

    public boolean containsHost(String serviceName){
        return registry.containsKey(serviceName);
    }

    public String getHostAddress(final String serviceName){
        // Returns null when the name was never registered or has been removed, and logs the lookup
        // either way.
        String hostAddress = registry.get(serviceName);
        Timber.tag(TAG).i("Retrieving host:%s for service name:%s", hostAddress, serviceName);
        return hostAddress;
    }

    public void register(NsdServiceInfo info){
        try {
            InetAddress host = info.getHost();
            // A service whose host has not been resolved is skipped silently.
            if(host == null) return;
            register(info.getServiceName(), host.getHostAddress());
        } catch(Exception ex){
            Timber.tag(TAG).e(ex, "Failed to register NsdServiceInfo data");
        }
    }

    public void register(String serviceName, String host){
        try {
            // A null serviceName or host makes ConcurrentHashMap throw NullPointerException, which
            // is caught and logged.
            registry.put(serviceName, host);
        } catch(Exception ex){
            Timber.tag(TAG).e(ex, "Failed to register service name:%s host:%s", serviceName, host);
        }
    }

    public void unregister(String serviceName){
        try {
            // Removing a name that is not present changes nothing. A null name throws from
            // containsKey and is logged.
            if (registry.containsKey(serviceName)) {
                registry.remove(serviceName);
            }
        } catch(Exception ex){
            Timber.tag(TAG).e(ex, "Failed to unregister service:%s", serviceName);
        }
    }
}
