/*
 * Mutable event with a name and string properties; the no-argument constructor leaves both fields
 * null until they are assigned.
 */
package common.analytics;

import java.util.Map;

public class AnalyticsEvent {

    public String name;

    public Map<String, String> properties;

    public AnalyticsEvent() {
    }

    public AnalyticsEvent(String name, Map<String, String> properties) {
        this.name = name;
        this.properties = properties;
    }
}
