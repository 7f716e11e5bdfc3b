/*
 * Records named events with timestamps in milliseconds relative to a start time, and serializes
 * them as a JSON array for the builder in this package. Each entry holds either an integer or a
 * text value, with -1 or the empty string marking the one not used. restart clears the entries and
 * resets the start time.
 */
package com.lanlazo.misnap.mibi;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventTimeline {
    private long startTimeMs;
    private List<TimedEntry> entries = null;

    protected EventTimeline() {
        entries = new ArrayList<TimedEntry>();

        // Timestamps are relative to the moment the object is constructed.
        startTimeMs = System.currentTimeMillis();
    }

    public void restart() {
        entries.clear();
        startTimeMs = System.currentTimeMillis();
    }

    void addEvent(String key) {
        addEventValue(key, -1);
    }

    /**
     * Stores elapsed time rather than wall-clock time: an event 120 ms after construction or
     * restart gets timestamp 120.
     */
    void addEventValue(String key, int value) {
        entries.add(new TimedEntry(key, System.currentTimeMillis() - startTimeMs, value));
    }

    void addEventText(String key, String value) {
        entries.add(new TimedEntry(key, System.currentTimeMillis() - startTimeMs, value));
    }

    public JSONArray toJsonArray() {
        JSONArray array = new JSONArray();

        for (TimedEntry event : entries) {
            JSONObject thisObject = new JSONObject();
            JSONArray thisArray = new JSONArray();
            try {
                // Each entry becomes a one-key object: {name: [ts]} for a bare event, [ts, text]
                // for text, and [ts, value] for an integer, e.g. {"x":[120,5]}. Because -1 means
                // no integer, addEventValue with -1, or addEventText with an empty string,
                // serializes like a bare event.
                if (event.getIntValue() == -1) {
                    if (event.getTextValue().equals("")) {
                        thisArray.put(event.getTimestampMs());
                    } else {
                        thisArray.put(event.getTimestampMs());
                        thisArray.put(event.getTextValue());
                    }
                } else {
                    thisArray.put(event.getTimestampMs());
                    thisArray.put(event.getIntValue());
                }
                thisObject.put(event.getName(), thisArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            array.put(thisObject);
        }

        return array;
    }

    class TimedEntry {
        long timestampMs;
        String name;
        String textValue;
        int intValue;

        TimedEntry(String name, long absoluteTimestampMs, int value) {
            this.timestampMs = absoluteTimestampMs;
            this.name = name;
            this.intValue = value;
            this.textValue = "";
        }

        TimedEntry(String name, long absoluteTimestampMs, String value) {
            this.timestampMs = absoluteTimestampMs;
            this.name = name;
            this.intValue = -1;
            this.textValue = value;
        }

        String getName() {
            return name;
        }

        long getTimestampMs() {
            return timestampMs;
        }

        int getIntValue() {
            return intValue;
        }

        String getTextValue() {
            return textValue;
        }

        @Override
        public String toString() {
            // Seconds are truncated, so 1500 ms prints as 1s.
            return name + " at " + (timestampMs / 1000L) + "s of value " + (textValue.equals("") ? intValue : textValue) + "; ";
        }
    }

}
