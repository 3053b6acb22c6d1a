/*
 * Browses the local network over DNS-SD for services of CODEBOOK_SERVICE_TYPE and lists their
 * names so the user can pick one for Wi-Fi sync. configureInterface gets the executors and
 * NsdManager, then starts discovery on the network executor while a Wi-Fi multicast lock is held.
 * Found services are resolved into the application's NSD registry, and their names are added to a
 * shared list on the main thread; lost services are removed from both. Picking a row stores its
 * name in settings, stops discovery, releases the lock and pops the fragment; a back press does
 * the same stop without consuming the key.
 */
package net.zetetic.strip.controllers.fragments;

import android.content.Context;
import android.graphics.PorterDuff;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import net.zetetic.strip.R;
import net.zetetic.strip.core.ApplicationExecutors;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.repositories.LocalSettingsRepository;
import net.zetetic.strip.views.adapters.WifiEndpointAdapter;

import timber.log.Timber;

public class WifiServiceList extends ZeteticListFragment {
    private static final String TAG = "WifiServiceList";
    /**
     * DNS-SD service type: a service label, the _tcp protocol label and a trailing dot.
     */
    public static final String CODEBOOK_SERVICE_TYPE = "_codebook._tcp.";

    /**
     * Set in configureInterface; start and stop both run their work through it, so neither can be
     * called before configureInterface.
     */
    private ApplicationExecutors executors;
    private NsdManager nsdManager = null;
    /**
     * Built once and reused; stopServiceDiscovery is given the same listener instance that
     * discoverServices received.
     */
    private NsdManager.DiscoveryListener discoveryListener = null;
    /**
     * Replaced by each start that gets past the held-lock check; stop releases whichever lock is
     * current.
     */
    private WifiManager.MulticastLock multicastLock = null;
    private final LocalSettingsRepository settingsRepository = new LocalSettingsRepository();
    /**
     * Row data shared with the adapter, which is built over this same list object, so
     * notifyDataSetChanged picks up additions and removals.
     */
    private final ArrayList<String> services = new ArrayList<>();

    private void startQueryCodebookServices() {
        Timber.tag(TAG).i("Entered startQueryCodebookServices");

        // The listener is built only on the first call; later starts, which come with every
        // resume, reuse it.
        if(discoveryListener == null) {
            Timber.tag(TAG).i("discoveryListener null, creating instance");
            // Instantiate a new DiscoveryListener
            discoveryListener = new NsdManager.DiscoveryListener() {

                // Called as soon as service discovery begins.
                @Override
                public void onDiscoveryStarted(String regType) {
                    Timber.tag(TAG).i("nsd onDiscoveryStarted:%s", regType);
                }

                @Override
                public void onServiceFound(NsdServiceInfo service) {
                    Timber.tag(TAG).i("nsd onServiceFound:%s", service.getServiceName());
                    // Request name resolution so that the NsdServiceInfo host field gets
                    // populated; resolved services are registered with the nsd registry
                    nsdManager.resolveService(service, new NsdManager.ResolveListener() {
                        @Override
                        public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                            // Called when the resolve fails.
                            Timber.tag(TAG).i("Failed to resolve service, error:%s", errorCode);
                        }

                        @Override
                        public void onServiceResolved(NsdServiceInfo serviceInfo) {
                            CodebookApplication.getInstance().getNsdRegistry().register(serviceInfo);
                            // getHost is filled in by resolution, which is why the address is
                            // logged only here.
                            Timber.tag(TAG).i("Service resolved, host:%s", serviceInfo.getHost().getHostAddress());
                        }
                    });
                    // NSD callbacks do not arrive on the main thread, so the list and adapter are
                    // changed only through the main-thread executor.
                    executors.mainThread().execute(() -> addService(service));
                }

                @Override
                public void onServiceLost(final NsdServiceInfo service) {
                    Timber.tag(TAG).i("nsd onServiceLost:%s", service.getServiceName());
                    String serviceName = service.getServiceName();
                    CodebookApplication.getInstance().getNsdRegistry().unregister(serviceName);
                    // The registry entry is dropped on the callback thread, and only the name
                    // string is handed to the main thread.
                    executors.mainThread().execute(() -> removeService(serviceName));
                }

                @Override
                public void onDiscoveryStopped(String serviceType) {
                    Timber.tag(TAG).i("nsd onDiscoveryStopped:%s", serviceType);
                }

                @Override
                public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                    Timber.tag(TAG).i("nsd onStartDiscoveryFailed:%s %s", serviceType, errorCode);
                }

                @Override
                public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                    Timber.tag(TAG).i("nsd onStopDiscoveryFailed:%s %s", serviceType, errorCode);
                }

                private void addService(final NsdServiceInfo service) {
                    String serviceName = service.getServiceName();
                    // Appends with no duplicate check, so each found report adds a row.
                    services.add(serviceName);
                    refreshAdapter();
                }

                private void removeService(String serviceName) {
                    // List.remove(Object) drops only the first entry equal to the name.
                    if(services.contains(serviceName)) {
                        services.remove(serviceName);
                        refreshAdapter();
                    }
                }

                private void refreshAdapter() {
                    ListAdapter adapter = getListAdapter();
                    ArrayAdapter<String> arrayAdapter = (ArrayAdapter<String>) adapter;

                    // The first added service creates the adapter over services; later changes
                    // only notify it, because it reads the same list.
                    if (arrayAdapter == null) {
                        setListAdapter(new WifiEndpointAdapter(CodebookApplication.getInstance(), services));
                    } else {
                        arrayAdapter.notifyDataSetChanged();
                    }
                }
            };
        }

        Timber.tag(TAG).i("Invoking network thread to initiate service discovery");
        // Discovery setup runs on the network executor, off the main thread; any exception is
        // logged and not rethrown.
        executors.networkIO().execute(() -> {
            try {
                Timber.tag(TAG).i("Initiating service discovery for Codebook instances");
                if (nsdManager != null) {
                    Timber.tag(TAG).i("Attempting to acquire multicast lock");
                    WifiManager wifi = (WifiManager) CodebookApplication.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    // Wi-Fi may filter multicast, which mDNS needs, so a lock is held while
                    // browsing. It is reference counted: every acquire needs its own release. A
                    // start while the lock is still held leaves the running discovery in place.
                    if (multicastLock != null && multicastLock.isHeld()) {
                        Timber.tag(TAG).i("Service discovery already running");
                        return;
                    }
                    // If start is called twice, the second call sees the held lock and returns, so
                    // discovery is requested once and the lock is acquired once.
                    multicastLock = wifi.createMulticastLock("multicastLock");
                    multicastLock.setReferenceCounted(true);
                    multicastLock.acquire();
                    Timber.tag(TAG).i("Acquired multicast lock");
                    // Found and lost services are then reported through discoveryListener.
                    nsdManager.discoverServices(CODEBOOK_SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, discoveryListener);
                } else {
                    Timber.tag(TAG).i("nsdManager instance is null, unable to initiate network discovery");
                }
            }
            catch(Exception ex) {
                Timber.tag(TAG).e(ex, "An error occurred attempting to start service discovery");
            }
        });
    }

    private void stopQueryCodebookServices() {
        Timber.tag(TAG).i("Entered stopQueryCodebookServices");
        // Stop also runs on the network executor, so it is queued behind any pending start on that
        // executor.
        executors.networkIO().execute(() -> {
            try {
                if (nsdManager != null) {
                    Timber.tag(TAG).i("Requesting nsd manager to stop service discovery");
                    try {
                        nsdManager.stopServiceDiscovery(discoveryListener);
                    } finally {
                        Timber.tag(TAG).i("Releasing multicast lock");
                        if (multicastLock != null) {
                            multicastLock.release();
                        }
                    }
                }
            }
            catch(Exception ex) {
                Timber.tag(TAG).e("An error occurred attempting to stop service discovery");
            }
        });
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Queued in onCreate, so the event is sent once per creation rather than on each resume.
        queueEvent("SyncBonjourBrowserAccessed");
    }

    @Override
    public void configureInterface() {
        this.executors = CodebookApplication.getInstance().getApplicationExecutors();
        // Both values are refreshed on every resume, before discovery is started.
        this.nsdManager = (NsdManager) CodebookApplication.getInstance().getSystemService(Context.NSD_SERVICE);

        ProgressBar progressBar = this.findFirstInViewGroup(ProgressBar.class, (ViewGroup)this.getView());
        if(progressBar != null) {
            // Tints the indeterminate spinner by multiplying its drawable with the configured
            // colour.
            progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(CodebookApplication.getInstance(), R.color.ActiveWiFiProgressColorFilter), PorterDuff.Mode.MULTIPLY);
        }

        // A back press stops discovery and releases the lock, then lets normal back navigation go
        // on.
        setBackPressHandler(() -> {
          stopQueryCodebookServices();
          // intentionally don't capture the backpress
          return false;
        });

        setTitle(getString(R.string.settings_title));
        // Runs again on each resume; the held-lock check keeps a second discovery from starting
        // while one is running.
        startQueryCodebookServices();
        getListView().setOnItemClickListener((parent, view, i, id) -> {
          TextView wifiText = view.findViewById(R.id.wifiText);
          // Stores the row's displayed text as the chosen service name, then stops browsing before
          // leaving.
          settingsRepository.setWifiServiceName(wifiText.getText().toString());
          stopQueryCodebookServices();
          popFragment();
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.wifi_settings_options, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean captured = false;
        // Opens manual host entry, for a host that discovery does not list.
        if(item.getItemId() == R.id.manualHostEntry) {
            pushFragment(new HostEntryScreen());
            captured = true;
        }
        return captured;
    }
}
