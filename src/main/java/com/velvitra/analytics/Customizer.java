package com.velvitra.analytics;

/**
 * Adds the parameters every event carries; given to {@link EventTracker#init}.
 */
public interface Customizer {
    EventTracker.Builder customize(EventTracker.Builder builder, String event);
}
