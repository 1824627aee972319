package com.youview.tinydnssd;

import java.util.Map;

/**
 * Stand-in for tinydnssd's MDNSDiscover (not served): only the result records that DNSSD reads.
 */
public class MDNSDiscover {

    /** One resolved service: its host address record and its TXT record. */
    public static class Result {
        public A a;
        public TXT txt;
    }

    public static class A {
        /** Host name of the service, e.g. "inverter.local". */
        public String fqdn;
        public String ipaddr;
    }

    public static class TXT {
        public Map<String, String> dict;
    }
}
