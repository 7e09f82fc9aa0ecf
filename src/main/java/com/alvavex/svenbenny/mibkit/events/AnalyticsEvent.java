/*
 * Carries a description plus string parameters; the map starts empty, so posters add entries
 * without a null check.
 */
package com.alvavex.svenbenny.mibkit.events;

import java.util.HashMap;
import java.util.Map;

/**
 * Posted on the EventBus for the reader's analytics.
 */
public class AnalyticsEvent {

    public String mEventDescription;
    /**
     * Keys seen in ClickableAreaBlockTest are "issue" and "link"; a missing key reads as null.
     */
    public Map<String, String> mParameters = new HashMap<String, String>();
}
