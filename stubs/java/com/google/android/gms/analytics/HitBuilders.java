// Stand-in for the Google Analytics hit builders (see GoogleAnalytics): an event hit is the map
// of its category, action and label.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
    public static class EventBuilder {
        private final Map<String, String> myHit = new HashMap<>();

        public EventBuilder setCategory(String category) {
            myHit.put("category", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            myHit.put("action", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            myHit.put("label", label);
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(myHit);
        }
    }
}
