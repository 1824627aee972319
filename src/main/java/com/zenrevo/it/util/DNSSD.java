/*
 * Finds DNS-SD services of one type on the local network and reports them to a ScanResultsListener
 * as a map from host name, with ".local" removed, to IP address. scanNetwork schedules a 5-second
 * timeout and then creates and starts a DiscoverResolver. The first resolver callback and the
 * timeout each take m_timerLock and check m_scanInterrupted, so only the first to arrive stops the
 * scan and reports: found services, or an empty map. The three-argument overload stores a service
 * type and an optional TXT name/value filter in fields, and the resolver callback reads them
 * later.
 */
package com.zenrevo.it.util;

import android.content.Context;

import com.youview.tinydnssd.DiscoverResolver;
import com.youview.tinydnssd.MDNSDiscover;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class DNSSD
{
    /**
     * The DNS-SD meta-query type that lists service types. It is used until a caller passes its
     * own type.
     */
    private static final String DEFAULT_SERVICE_TYPE = "_services._dns-sd._udp.";
    private static final int TIMER_DELAY = 5000;
    private final Object m_timerLock = new Object();

    private Timer m_timer;
    private DiscoverResolver m_dnssdResolver;
    private String m_serviceType;
    private ScanResultsListener m_listener;
    private Context m_context;
    /**
     * Set by the first of the timeout task and the results callback. It is read and written only
     * while m_timerLock is held.
     */
    private boolean m_scanInterrupted;

    /**
     * This pair is an optional TXT filter. It applies only when both are non-null.
     */
    private String m_txtName;
    private String m_txtValue;

    public DNSSD(Context context)
    {
        m_context = context;

        m_listener = null;
        m_dnssdResolver = null;
        m_scanInterrupted = false;
        m_serviceType = DEFAULT_SERVICE_TYPE;

        m_txtName = null;
        m_txtValue = null;
    }

    public void setListener(ScanResultsListener l)
    {
        m_listener = l;
    }

    @SuppressWarnings("WeakerAccess")
    public boolean scanNetwork()
    {
        // While a resolver object exists, the call returns false and starts nothing.
        if (m_dnssdResolver != null)
        {
            return false;
        }

        // Cancelling the previous timer keeps an earlier timeout from firing into this scan.
        if (m_timer != null)
        {
            m_timer.cancel();
        }

        m_timer = new Timer();
        // After TIMER_DELAY ms (5 s) the scan stops and the listener gets an empty map.
        // m_scanInterrupted, guarded by m_timerLock, lets only the first of timeout and results
        // report; either one cancels the timer, which ends its thread.
        m_timer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                synchronized (m_timerLock)
                {
                    if (m_scanInterrupted)
                    {
                        return;
                    }

                    m_scanInterrupted = true;
                    m_timer.cancel();
                    m_dnssdResolver.stop();

                    if (m_listener != null)
                    {
                        m_listener.receiveScanResults(new HashMap<>());
                    }
                }
            }
        }, TIMER_DELAY);

        // The resolver is created after the timer is scheduled. The timer task calls stop on
        // m_dnssdResolver, so that field must be set before the 5 s delay ends.
        initDnsSdResolver();

        m_dnssdResolver.start();
        return true;
    }

    @SuppressWarnings("WeakerAccess")
    public boolean scanNetwork(String serviceType, String txtName, String txtValue)
    {
        // A null or empty type keeps the previous one, so a type set by an earlier call stays in
        // effect.
        if (serviceType != null && !serviceType.isEmpty())
        {
            m_serviceType = serviceType;
        }

        // These are assigned on every call, so passing null for either one turns off a filter set
        // earlier.
        m_txtName = txtName;
        m_txtValue = txtValue;

        return scanNetwork();
    }

    private void initDnsSdResolver()
    {
        m_dnssdResolver = new DiscoverResolver(m_context, m_serviceType, new DiscoverResolver.Listener()
        {
            @Override
            public void onServicesChanged(Map<String, MDNSDiscover.Result> results)
            {
                // The lock covers only the check and the timer cancel. Filtering and notifying run
                // outside it.
                synchronized (m_timerLock)
                {
                    if (m_scanInterrupted)
                    {
                        return;
                    }

                    m_scanInterrupted = true;
                    m_timer.cancel();
                }

                HashMap<String, String> ret = new HashMap<>();

                for (MDNSDiscover.Result service : results.values())
                {
                    // Example: with name "model" and value "abc", a service whose TXT "model" is
                    // "ABC" is kept, because case is ignored. A service with no "model" key is
                    // dropped.
                    final boolean checkTxt = (m_txtName != null) && (m_txtValue != null);

                    // check TXT value
                    boolean shouldSave = true;

                    if (checkTxt)
                    {
                        shouldSave = false;

                        if (service.txt.dict.containsKey(m_txtName))
                        {
                            String txt = service.txt.dict.get(m_txtName);
                            shouldSave = txt.equalsIgnoreCase(m_txtValue);
                        }
                    }

                    if (!shouldSave)
                    {
                        continue;
                    }

                    String ipAddress = service.a.ipaddr;

                    // Every ".local" in the name is removed, so "printer.local" becomes "printer".
                    // Two services that map to the same key keep only the last address.
                    ret.put(service.a.fqdn.replace(".local", ""), ipAddress);
                }

                // The resolver is stopped after the first callback, so services announced later
                // are not reported.
                m_dnssdResolver.stop();

                if (m_listener != null)
                {
                    m_listener.receiveScanResults(ret);
                }
            }
        });
    }

    public interface ScanResultsListener
    {
        void receiveScanResults(HashMap<String, String> scanResults);
    }
}
