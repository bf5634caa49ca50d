/*
 * Each logEvent, logPageEvent or reportStat call builds a Builder, passes it to the customizer for
 * extra parameters, and appends it to a list of the latest events in the shared INSTANCE. It then
 * writes the event to the verbose log and sends it as an Analytics event hit. init supplies the
 * app, channel, customizer and log tag. Before init, events are still recorded and logged, but
 * they get no parameters and are not sent.
 */
package com.velvitra.analytics;

import android.app.Application;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.velvitra.app.VelviTraApp;
import com.velvitra.utils.Logger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Records every event the screens log (category, action, label or value, and the parameters the
 * customizer adds) and sends it through the app's Google Analytics tracker. Numbered statistics
 * are events of the category "Stat" and page views of the category "Page".
 */
public class EventTracker {
    private static final String CATEGORY_STAT = "Stat";
    private static final String CATEGORY_PAGE = "Page";
    /**
     * When the 101st event is added, the oldest is dropped, so getRecorded returns at most 100
     * events.
     */
    private static final int MAX_RECORDED = 100;
    private static final EventTracker INSTANCE = new EventTracker();

    private Application app;
    private String channel;
    private Customizer customizer;
    /**
     * Used for log lines until init replaces it.
     */
    private String tag = "EventTracker";
    /**
     * Events can be logged from any thread, so every access locks on this list. The head holds the
     * oldest event.
     */
    private final LinkedList<Builder> recorded = new LinkedList<>();

    public static EventTracker getInstance() {
        return INSTANCE;
    }

    public void init(Application app, String channel, Customizer customizer, String tag) {
        this.app = app;
        this.channel = channel;
        this.customizer = customizer;
        this.tag = tag;
    }

    public String getChannel() {
        return channel;
    }

    /** The latest events, oldest first. */
    public List<Builder> getRecorded() {
        synchronized (recorded) {
            // Copying under the lock lets the caller iterate while other threads keep recording.
            // The copy still holds the same Builder objects.
            return new ArrayList<>(recorded);
        }
    }

    public static void logEvent(String category, String action) {
        event(category, action, null);
    }

    public static void logEvent(String category, String action, String label) {
        event(category, action, label);
    }

    public static void logPageEvent(String page, String label) {
        event(CATEGORY_PAGE, page, label);
    }

    public static void reportStat(int id) {
        stat(id, null);
    }

    public static void reportStat(int id, long value) {
        stat(id, value);
    }

    private static void event(String category, String action, String label) {
        INSTANCE.record(new Builder(category, action, label, null));
    }

    private static void stat(int id, Long value) {
        // The stat id becomes the action string. For example, reportStat(7, 3) records category
        // "Stat", action "7" and value 3, while reportStat(7) leaves the value null, so the hit
        // carries none.
        INSTANCE.record(new Builder(CATEGORY_STAT, String.valueOf(id), null, value));
    }

    private void record(Builder builder) {
        // The customizer gets the action as the event name. Whatever builder it returns is the one
        // recorded and sent, not necessarily the original.
        if (customizer != null) {
            builder = customizer.customize(builder, builder.action);
        }
        synchronized (recorded) {
            recorded.add(builder);
            // Checking after the add keeps the size at MAX_RECORDED or below.
            if (recorded.size() > MAX_RECORDED) {
                recorded.removeFirst();
            }
        }
        Logger.logVerbose(tag, builder.toString());
        send(builder);
    }

    private void send(Builder builder) {
        // instanceof is also false for a null app, so nothing is sent before init.
        if (!(app instanceof VelviTraApp)) {
            return;
        }
        try {
            Tracker tracker = ((VelviTraApp) app).getTracker();
            HitBuilders.EventBuilder hit = new HitBuilders.EventBuilder(builder.category, builder.action);
            if (builder.label != null) {
                hit.setLabel(builder.label);
            }
            if (builder.value != null) {
                // The Long is unboxed here, which is safe because the null case was checked first.
                hit.setValue(builder.value);
            }
            // The library sends only parameters whose names start with "&".
            for (Map.Entry<String, String> param : builder.params.entrySet()) {
                // For example, a parameter added as ("x", "y") is sent under the name "&x".
                hit.set("&" + param.getKey(), param.getValue());
            }
            tracker.send(hit.build());
        } catch (RuntimeException e) {
            // Analytics is only set up in the main process; elsewhere the event stays recorded.
            Logger.logVerbose(tag, "not sent: " + e);
        }
    }

    /** One event: category, action, label or value, and the added parameters. */
    public static class Builder {
        private final String category;
        private final String action;
        private final String label;
        private final Long value;
        /**
         * LinkedHashMap keeps insertion order, so parameters print and send in the order they were
         * added. Adding a key again replaces its value but keeps its place.
         */
        private final Map<String, String> params = new LinkedHashMap<>();

        Builder(String category, String action, String label, Long value) {
            this.category = category;
            this.action = action;
            this.label = label;
            this.value = value;
        }

        /**
         * Returns this, so a customizer can chain several adds and return the result.
         */
        public Builder add(String key, String value) {
            params.put(key, value);
            return this;
        }

        public String getCategory() {
            return category;
        }

        public String getAction() {
            return action;
        }

        public String getLabel() {
            return label;
        }

        public Long getValue() {
            return value;
        }

        public Map<String, String> getParams() {
            // Returns the live map, so changes made after record show in the recorded copy but not
            // in the hit already sent.
            return params;
        }

        @Override
        public String toString() {
            // The label wins over the value, so a stat prints as, for example, "Stat|7|3|{}".
            return category + "|" + action + "|" + (label != null ? label : value) + "|" + params;
        }
    }
}
