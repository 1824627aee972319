package com.youview.tinydnssd;

import android.content.Context;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

/**
 * Stand-in for tinydnssd's DiscoverResolver (not served), handing the work to JmDNS bound to the
 * loopback address. The services resolved so far are reported once no new one has arrived for
 * QUIET_PERIOD_MS. A type such as "_http._tcp" or "_http._tcp." is browsed as "_http._tcp.local.".
 */
public class DiscoverResolver {
    private static final long QUIET_PERIOD_MS = 1000;

    public interface Listener {
        void onServicesChanged(Map<String, MDNSDiscover.Result> services);
    }

    private final String serviceType;
    private final Listener listener;
    private final Map<String, MDNSDiscover.Result> services = new HashMap<>();
    private final Timer timer = new Timer(true);
    private TimerTask report;
    private JmDNS jmdns;
    private boolean stopped;

    public DiscoverResolver(Context context, String serviceType, Listener listener) {
        this.serviceType = serviceType.endsWith("local.") ? serviceType : serviceType + (serviceType.endsWith(".") ? "" : ".") + "local.";
        this.listener = listener;
    }

    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JmDNS started = JmDNS.create(InetAddress.getByName("127.0.0.1"));
                    synchronized (DiscoverResolver.this) {
                        if (stopped) {
                            started.close();
                            return;
                        }
                        jmdns = started;
                    }
                    started.addServiceListener(serviceType, serviceListener);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public synchronized void stop() {
        stopped = true;
        timer.cancel();
        if (jmdns != null) {
            try {
                jmdns.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private final ServiceListener serviceListener = new ServiceListener() {
        @Override
        public void serviceAdded(ServiceEvent event) {
            event.getDNS().requestServiceInfo(event.getType(), event.getName());
        }

        @Override
        public void serviceRemoved(ServiceEvent event) {
        }

        @Override
        public void serviceResolved(ServiceEvent event) {
            ServiceInfo info = event.getInfo();
            if (info.getInet4Addresses().length == 0) {
                return;
            }
            MDNSDiscover.Result result = new MDNSDiscover.Result();
            result.a = new MDNSDiscover.A();
            String server = info.getServer();
            result.a.fqdn = server.endsWith(".") ? server.substring(0, server.length() - 1) : server;
            result.a.ipaddr = info.getInet4Addresses()[0].getHostAddress();
            result.txt = new MDNSDiscover.TXT();
            result.txt.dict = new HashMap<>();
            Enumeration<String> names = info.getPropertyNames();
            while (names.hasMoreElements()) {
                String name = names.nextElement();
                result.txt.dict.put(name, info.getPropertyString(name));
            }
            scheduleReport(info.getQualifiedName(), result);
        }
    };

    private synchronized void scheduleReport(String name, MDNSDiscover.Result result) {
        // JmDNS may resolve a service again from an answer without its TXT record; keep the full one.
        if (stopped || (result.txt.dict.isEmpty() && services.containsKey(name))) {
            return;
        }
        services.put(name, result);
        if (report != null) {
            report.cancel();
        }
        report = new TimerTask() {
            @Override
            public void run() {
                Map<String, MDNSDiscover.Result> found;
                synchronized (DiscoverResolver.this) {
                    found = new HashMap<>(services);
                }
                listener.onServicesChanged(found);
            }
        };
        timer.schedule(report, QUIET_PERIOD_MS);
    }
}
