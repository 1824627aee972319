package com.zenrevo.it.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;
import javax.jmdns.impl.ServiceInfoImpl;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** DNS-SD scans of services that JmDNS announces on the loopback address. */
@RunWith(RobolectricTestRunner.class)
public class DNSSDTest {
    /**
     * Shared by all tests: created once in announce and closed in withdraw.
     */
    private static JmDNS inverterA;
    private static JmDNS inverterB;

    @BeforeClass
    public static void announce() throws Exception {
        inverterA = JmDNS.create(InetAddress.getByName("127.0.0.1"), "inverter-a");
        inverterB = JmDNS.create(InetAddress.getByName("127.0.0.1"), "inverter-b");
        // The TXT entries model=alpha and model=beta are what the filter test selects on.
        ServiceInfo a = ServiceInfo.create("_http._tcp.local.", "A", 8080, 0, 0, Collections.singletonMap("model", "alpha"));
        ServiceInfo b = ServiceInfo.create("_http._tcp.local.", "B", 8080, 0, 0, Collections.singletonMap("model", "beta"));
        inverterA.registerService(a);
        inverterB.registerService(b);
        // Until JmDNS has announced them, queries go unanswered for seconds.
        ((ServiceInfoImpl) a).waitForAnnounced(10000);
        ((ServiceInfoImpl) b).waitForAnnounced(10000);
    }

    @AfterClass
    public static void withdraw() throws Exception {
        inverterA.close();
        inverterB.close();
    }

    private static Map<String, String> scan(DNSSD dnssd, String type, String txtName, String txtValue) throws Exception {
        BlockingQueue<HashMap<String, String>> results = new LinkedBlockingQueue<>();
        dnssd.setListener(results::add);
        assertTrue(dnssd.scanNetwork(type, txtName, txtValue));
        // poll gives null if nothing arrives within 15 s, so a silent scan makes the caller fail
        // on null rather than on an assertion.
        return results.poll(15, TimeUnit.SECONDS);
    }

    @Test
    public void scanMapsEachHostToItsAddress() throws Exception {
        DNSSD dnssd = new DNSSD(RuntimeEnvironment.getApplication());

        Map<String, String> hosts = scan(dnssd, "_http._tcp.", null, null);

        assertEquals("127.0.0.1", hosts.get("inverter-a"));
        assertEquals("127.0.0.1", hosts.get("inverter-b"));
        // Once this scan has reported, the no-argument scanNetwork is expected to return false.
        assertFalse(dnssd.scanNetwork());
    }

    @Test
    public void theTxtFilterKeepsMatchingServices() throws Exception {
        // The filter asks for ALPHA while the record holds alpha, so this passes only if values
        // compare ignoring case; inverter-b with beta must be left out.
        Map<String, String> hosts = scan(new DNSSD(RuntimeEnvironment.getApplication()), "_http._tcp.", "model", "ALPHA");

        assertEquals(Collections.singletonMap("inverter-a", "127.0.0.1"), hosts);
    }

    @Test
    public void aScanThatNothingAnswersTimesOutEmpty() throws Exception {
        // Expects DNSSD to report an empty map, rather than nothing at all, when no service of the
        // type answers.
        assertTrue(scan(new DNSSD(RuntimeEnvironment.getApplication()), "_nothing._tcp.", null, null).isEmpty());
    }
}
