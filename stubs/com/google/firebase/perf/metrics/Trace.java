// Stand-in for Firebase Performance's Trace (not served): a named trace whose calls record nothing.
package com.google.firebase.perf.metrics;

public class Trace {
    private final String name;

    public Trace(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void start() {
    }

    public void stop() {
    }

    public void incrementMetric(String metric, long by) {
    }

    public void putAttribute(String attribute, String value) {
    }
}
