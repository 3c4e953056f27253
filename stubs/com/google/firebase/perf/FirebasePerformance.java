// Stand-in for Firebase Performance Monitoring (not served): collection is off, traces record nothing.
package com.google.firebase.perf;

import com.google.firebase.perf.metrics.Trace;

public class FirebasePerformance {
    private static final FirebasePerformance instance = new FirebasePerformance();

    public static FirebasePerformance getInstance() {
        return instance;
    }

    public boolean isPerformanceCollectionEnabled() {
        return false;
    }

    public Trace newTrace(String name) {
        return new Trace(name);
    }

    public static Trace startTrace(String name) {
        Trace trace = new Trace(name);
        trace.start();
        return trace;
    }
}
