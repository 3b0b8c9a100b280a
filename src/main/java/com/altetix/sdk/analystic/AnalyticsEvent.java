/*
 * Contract for an analytics event: it must serialize itself to a JSON object, or throw
 * JSONException.
 */
package com.altetix.sdk.analystic;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An event that the analytics service is sent as JSON.
 */
public interface AnalyticsEvent {
    JSONObject toJson() throws JSONException;
}
