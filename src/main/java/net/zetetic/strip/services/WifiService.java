/*
 * Resolves a service name to an IPv4 address string. It tries, in order, a DNS lookup of the bare
 * name, the same lookup with a .local suffix, the app's NsdRegistry cache under both names, and
 * finally a blocking DNS-SD browse whose result joins that cache. Each step returns an Either
 * holding an Error or the address, and getHostAddress turns any thrown exception into an error
 * result. The class also reports whether Wi-Fi is connected and converts the packed Wi-Fi address
 * into an InetAddress, keeping no instance fields of its own.
 */
package net.zetetic.strip.services;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.zetetic.strip.R;
import net.zetetic.strip.core.Either;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.helpers.StringHelper;
import net.zetetic.strip.services.sync.network.NsdRegistry;

import timber.log.Timber;

public class WifiService {
    private static WifiService instance;
    private static final String TAG = WifiService.class.getSimpleName();
    /**
     * How long NSD discovery may look for the service before the lookup gives up.
     */
    private static final int NSD_LOOKUP_TIMEOUT_SECONDS = 15;

    public static WifiService getInstance() {
        if (instance == null) {
            instance = new WifiService();
        }
        return instance;
    }

    /**
     * Returns false when the connectivity service or its Wi-Fi entry is unavailable, not only when
     * Wi-Fi is down.
     */
    public boolean isWiFiConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) CodebookApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (wifi != null) {
                return wifi.isConnected();
            }
        }
        return false;
    }

    public Either<net.zetetic.strip.core.Error, String> getHostAddress(String serviceName) {
        try {
            // For a name such as host1 this gives host1.local, the multicast DNS form tried when
            // the plain name does not resolve.
            String localServiceName = String.format("%s.local", serviceName);
            Timber.tag(TAG).i("Entered getHostAddress serviceName=%s", serviceName);
            Either<net.zetetic.strip.core.Error, String> hostAddressResult = getHostAddressByName(serviceName);
            if (hostAddressResult.errorExists()) {

                String errorMessage = hostAddressResult.getError().getMessage();
                Timber.tag(TAG).e("Host address lookup by name failed with error:%s", errorMessage);
                hostAddressResult = getHostAddressByName(localServiceName);
            }

            if (hostAddressResult.errorExists()) {
                // Cached NSD results are checked before a new discovery, and a hit returns at
                // once, skipping the log below; either name form can match.
                NsdRegistry nsdRegistry = CodebookApplication.getInstance().getNsdRegistry();
                if(nsdRegistry.containsHost(serviceName)) {
                    return Either.value(nsdRegistry.getHostAddress(serviceName));
                } else if (nsdRegistry.containsHost(localServiceName)) {
                    return Either.value(nsdRegistry.getHostAddress(localServiceName));
                }
                // When the service is absent, this call holds the caller for up to
                // NSD_LOOKUP_TIMEOUT_SECONDS.
                hostAddressResult = getHostAddressByNsdManager(serviceName);

            }

            if (hostAddressResult.errorExists()) {
                String errorMessage = hostAddressResult.getError().getMessage();
                Timber.tag(TAG).e(errorMessage);
            } else {
                String hostAddress = hostAddressResult.getValue();
                Timber.tag(TAG).i("Host address %s found for service %s", hostAddress, serviceName);
            }

            return hostAddressResult;
        } catch (Exception e) {
            Timber.tag(TAG).e(e, "Error occurred during lookup for host address of service:%s", serviceName);
            return Either.error(new net.zetetic.strip.core.Error((e.getMessage())));
        }
    }

    private Either<net.zetetic.strip.core.Error, String> getHostAddressByName(String serviceName) {
        try {
            Timber.tag(TAG).i("Entered getHostAddressByName serviceName=%s", serviceName);

            InetAddress[] addresses = InetAddress.getAllByName(serviceName);
            if(addresses == null)
                return Either.error(new net.zetetic.strip.core.Error("Unable to identify any host address from service name %s", serviceName));

            InetAddress address = null;
            // Only IPv4 addresses are considered, in the order returned, and each must answer
            // isReachable within 5000 ms; three unreachable IPv4 addresses can therefore hold the
            // caller for about 15 seconds.
            for (InetAddress currentAddress : addresses) {
                if((currentAddress instanceof Inet4Address && currentAddress.isReachable(5000))) {
                   address = currentAddress;
                   break;
                }
            }

            if(address == null)
                return Either.error(new net.zetetic.strip.core.Error("Unable to identify reachable host address from service name %s", serviceName));

            String hostAddress = address.getHostAddress();
            Timber.tag(TAG).i("Resolved host address for Codebook service:%s", hostAddress);
            return Either.value(hostAddress);
        } catch (UnknownHostException e) {
            Timber.tag(TAG).e(e, "Unknown host exception");
            return Either.error(new net.zetetic.strip.core.Error("Unknown host exception"));
        } catch (Exception e) {
            Timber.tag(TAG).e(e, "Failed to determine service address from name");
            String messageFormat = CodebookApplication.getInstance().getString(R.string.host_address_failed_to_resolve_with_service_error);
            return Either.error(new net.zetetic.strip.core.Error(String.format(messageFormat, serviceName)));
        }
    }

    /**
     * Browses "_codebook._tcp." over DNS-SD and blocks until a service named exactly serviceName
     * resolves or fails to resolve, or NSD_LOOKUP_TIMEOUT_SECONDS pass without it. A resolved
     * address is also registered in NsdRegistry, so later lookups find it without discovery.
     */
    private Either<net.zetetic.strip.core.Error, String> getHostAddressByNsdManager(String serviceName) {
        Timber.tag(TAG).i("Entered getHostAddressByNsdManager serviceName=%s", serviceName);
        // A count of one lets the first callback, success or failure, release the wait; a second
        // countDown has no further effect.
        final CountDownLatch latch = new CountDownLatch(1);
        // A one-element array lets the anonymous callback hand the address back, since captured
        // locals cannot be reassigned.
        final String[] hostAddress = { null };
        NsdManager nsdManager = (NsdManager) CodebookApplication.getInstance().getSystemService(Context.NSD_SERVICE);

        HostLookupCallback hostLookupCallback = new HostLookupCallback() {
            @Override
            public void onFailure(int errorCode) {
                Timber.tag(TAG).i("Host lookup for '%s' failed with error:%s", serviceName, errorCode);
                latch.countDown();
            }

            @Override
            public void onSuccess(String address) {
                Timber.tag(TAG).i("Host lookup for '%s' success with address:%s", serviceName, address);
                hostAddress[0] = address;
                // This runs on the NSD callback thread before the latch releases the waiting
                // caller, so the registry already holds the address when this method returns it.
                CodebookApplication.getInstance().getNsdRegistry().register(serviceName, address);
                latch.countDown();
            }
        };

        ServiceDiscoveryListener discoveryListener = new ServiceDiscoveryListener(nsdManager, serviceName, hostLookupCallback);
        WifiManager.MulticastLock multicastLock = null;
        try {
            Timber.tag(TAG).i("Attempting to acquire multicast lock");
            WifiManager wifiMgr = (WifiManager)CodebookApplication.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            multicastLock = wifiMgr.createMulticastLock("multicastLock");
            // Wi-Fi drops multicast packets unless a multicast lock is held, and DNS-SD discovery
            // depends on them; the lock is released in finally.
            multicastLock.setReferenceCounted(true);
            multicastLock.acquire();
            Timber.tag(TAG).i("Acquired multicast lock");
            nsdManager.discoverServices("_codebook._tcp.", NsdManager.PROTOCOL_DNS_SD, discoveryListener);
            // The await result is ignored: a timeout and a reported failure both leave
            // hostAddress[0] null and give the same error below.
            latch.await(NSD_LOOKUP_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (Exception e) {
            Timber.tag(TAG).e(e, "Failed to lookup host address from service name");
            return Either.error(new net.zetetic.strip.core.Error(e.getMessage()));
        } finally {
            if (multicastLock != null)
                multicastLock.release();
            // Discovery is stopped on every exit, including a timeout, so the listener is not left
            // registered with NsdManager.
            nsdManager.stopServiceDiscovery(discoveryListener);
        }

        // A resolve failure or a timeout leaves hostAddress[0] null, and that becomes an error
        // result here.
        return StringHelper.isNullOrEmpty(hostAddress[0])
                ? Either.error(new net.zetetic.strip.core.Error("Failed to lookup host address from service name"))
                : Either.value(hostAddress[0]);
    }

    /**
     * Returns the device's Wi-Fi IPv4 address from WifiInfo's packed integer; null only if
     * getByAddress rejects the array.
     */
    public static InetAddress getIPAddress(WifiManager wifiManager) {
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int ipAddress = wifiInfo.getIpAddress();

        // The address is reported with its lowest byte first
        byte[] ipByteArray = {(byte) (ipAddress & 0xff), (byte) (ipAddress >> 8 & 0xff), (byte) (ipAddress >> 16 & 0xff),
                (byte) (ipAddress >> 24 & 0xff)};
        InetAddress ipAddressResult = null;
        try {
            ipAddressResult = InetAddress.getByAddress(ipByteArray);
        } catch (UnknownHostException e) {
            Timber.tag(TAG).i("Unable to resolve IP Address");
        }

        return ipAddressResult;
    }

    /**
     * Carries the NSD outcome from the discovery and resolve listeners to the latch in
     * getHostAddressByNsdManager.
     */
    private interface HostLookupCallback {
        void onFailure(int errorCode);
        void onSuccess(String address);
    }

    /**
     * Resolves a found service only when its name equals the wanted name exactly; every other
     * service on the network is ignored.
     */
    private class ServiceDiscoveryListener implements NsdManager.DiscoveryListener {
        private final NsdManager nsdManager;
        private String serviceName;
        private final HostLookupCallback callback;

        public ServiceDiscoveryListener(NsdManager nsdManager, String serviceName, HostLookupCallback callback) {
            this.nsdManager = nsdManager;
            this.serviceName = serviceName;
            this.callback = callback;
        }

        /**
         * Start, loss and stop events need no action; only a match or a failed start affects the
         * waiting lookup.
         */
        @Override
        public void onDiscoveryStarted(String serviceType) {
        }

        @Override
        public void onServiceFound(NsdServiceInfo serviceInfo) {
            if (serviceName.equals(serviceInfo.getServiceName())) {
                // Resolve the service to get the host address
                nsdManager.resolveService(serviceInfo, new NsdManager.ResolveListener() {
                    @Override
                    public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                        callback.onFailure(errorCode);
                    }

                    @Override
                    public void onServiceResolved(NsdServiceInfo serviceInfo) {
                        // getHost gives the resolved InetAddress, and its textual form is what the
                        // caller receives.
                        callback.onSuccess(serviceInfo.getHost().getHostAddress());
                    }
                });

            }
        }

        @Override
        public void onServiceLost(NsdServiceInfo serviceInfo) {
        }

        @Override
        public void onDiscoveryStopped(String serviceType) {
        }

        @Override
        public void onStartDiscoveryFailed(String serviceType, int errorCode) {
            // Reporting a failed start releases the latch at once instead of letting the lookup
            // run to its timeout.
            callback.onFailure(errorCode);
         }

        @Override
        public void onStopDiscoveryFailed(String serviceType, int errorCode) {
        }
    }
}
