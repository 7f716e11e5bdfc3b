/*
 * Assembles one JSON report on the device, the capture settings and a timeline of events, shared
 * through a singleton created on first use. Setters write straight into one top-level JSONObject
 * and return the builder for chaining. Parameter maps and the event timeline are kept apart and
 * attached under fixed keys only when toJsonString runs. toJsonString then checks that six
 * required keys are present and throws MibiException naming any that are missing.
 */
package com.lanlazo.misnap.mibi;

import android.os.Build;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MibiBuilder {

    private static MibiBuilder instance;

    /**
     * Platform and Device are put by initDefaults and UXP by attachParameters. That leaves
     * MiSnapVersion, Document and Autocapture for callers to set before toJsonString.
     */
    private Set<String> requiredFields = new HashSet<>(Arrays.asList(
            "MiSnapVersion",
            "Platform",
            "Device",
            "Document",
            "Autocapture",
            "UXP"
    ));
    private EventTimeline timeline;
    private JSONObject mibiJson = new JSONObject();
    private JSONObject parameters;
    private JSONObject changedParameters;
    private JSONObject workflowParameters;

    /**
     * Copies key by key, overwriting keys already in destination, and fetches values with
     * getString. If a fetch throws, the keys copied before it stay in destination.
     */
    private void copyJson(JSONObject destination, JSONObject source) throws JSONException {
        Iterator<String> iterator = source.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            destination.put(key, source.getString(key));
        }
    }

    private void checkRequiredFields(JSONObject json) throws MibiException {
        Set<String> found = new HashSet<>();
        Set<String> missing = new HashSet<>(requiredFields);
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            found.add(keys.next());
        }
        // Takes the required keys minus the present ones. The message lists them in no fixed
        // order, e.g. "Error, Mibi missing required fields: Document, Autocapture" once the
        // trailing separator is cropped.
        missing.removeAll(found);
        if (missing.size() > 0) {
            StringBuilder error = new StringBuilder();
            error.append("Error, Mibi missing required fields: ");
            Iterator<String> it = missing.iterator();
            while (it.hasNext()) {
                error.append(it.next() + ", ");
            }
            String errorMessage = error.toString();
            // Crop off the trailing comma and space.
            errorMessage = errorMessage.substring(0, errorMessage.length() - 2);
            throw new MibiException(errorMessage);
        }
    }

    /**
     * Replaces the three parameter objects rather than clearing them. Objects attached to mibiJson
     * by an earlier toJsonString stay there until the next attach replaces them.
     */
    private void resetParameters() {
        parameters = new JSONObject();
        changedParameters = new JSONObject();
        workflowParameters = new JSONObject();
    }

    private void initDefaults() {
        try {
            // Set once per instance; the public setters can overwrite these values later.
            mibiJson.put("MibiVersion", "1.6");
            setDevice(android.os.Build.DEVICE);
            setManufacturer(android.os.Build.MANUFACTURER);
            setModel(android.os.Build.MODEL);
            setOs(android.os.Build.VERSION.RELEASE);
            setPlatform("Android");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void attachParameters() {
        try {
            // Runs on every toJsonString call and replaces the earlier attachments with the
            // current objects and a newly serialized timeline.
            mibiJson.put("Parameters", parameters);
            mibiJson.put("Changed Parameters", changedParameters);
            mibiJson.put("Workflow Parameters", workflowParameters);
            if (timeline != null) {
                mibiJson.put("UXP", timeline.toJsonArray());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Package-private, so code outside this package goes through getInstance.
     */
    MibiBuilder() {
        resetParameters();
        timeline = new EventTimeline();
        initDefaults();
    }

    public static MibiBuilder getInstance() {
        // Created on the first call and reused after that; nothing here clears instance.
        if (instance == null) {
            instance = new MibiBuilder();
        }

        return instance;
    }

    public MibiBuilder setAppVersion(String appVersion) throws JSONException {
        mibiJson.put("AppVersion", appVersion);
        return this;
    }

    public MibiBuilder addEventValue(String key, int value) {
        timeline.addEventValue(key, value);
        return this;
    }

    public MibiBuilder putWorkflowParameter(String key, String value) throws JSONException {
        workflowParameters.put(key, value);
        return this;
    }

    public MibiBuilder setWarnings(JSONArray warnings) throws JSONException {
        // Stored as the array's string form, not as a nested JSON array.
        mibiJson.put("Warnings", warnings.toString());
        return this;
    }

    public MibiBuilder addParameters(JSONObject parameters) throws JSONException {
        copyJson(this.parameters, parameters);
        return this;
    }

    public MibiBuilder set1080p(boolean using1080p) throws JSONException {
        // Boolean flags are stored as the strings "true" or "false", as in the other boolean
        // setters.
        mibiJson.put("1080p", String.valueOf(using1080p));
        return this;
    }

    public MibiBuilder setAutocapture(String autocapture) throws JSONException {
        mibiJson.put("Autocapture", autocapture);
        return this;
    }

    public MibiBuilder addEventText(String key, String value) {
        timeline.addEventText(key, value);
        return this;
    }

    public MibiBuilder addChangedParameters(JSONObject changedParameters) throws JSONException {
        copyJson(this.changedParameters, changedParameters);
        return this;
    }


    public MibiBuilder set720p(boolean using720p) throws JSONException {
        mibiJson.put("720p", String.valueOf(using720p));
        return this;
    }

    public void resetTimeline() {
        // Top-level fields set through setters remain. The timeline's start time is reset too, so
        // events recorded afterwards are timed from this call.
        resetParameters();
        timeline.restart();
    }

    public MibiBuilder setDevice(String device) throws JSONException {
        mibiJson.put("Device", device);
        return this;
    }

    public MibiBuilder setAutoFocus(boolean autofocus) throws JSONException {
        mibiJson.put("AutoFocus", String.valueOf(autofocus));
        return this;
    }

    public String toJsonString() throws MibiException {
        // Attaching must come before the check, since the UXP key exists only after
        // attachParameters. If a MibiException is thrown, the attachments stay in mibiJson.
        attachParameters();
        checkRequiredFields(mibiJson);
        return mibiJson.toString();
    }

    public MibiBuilder setDocument(String documentID) throws JSONException {
        mibiJson.put("Document", documentID);
        return this;
    }

    public MibiBuilder setContPictureFocus(boolean contPictureFocus) throws JSONException {
        mibiJson.put("ContPictureFocus", String.valueOf(contPictureFocus));
        return this;
    }

    public MibiBuilder setImageHeight(String imageHeight) throws JSONException {
        mibiJson.put("ImageHeight", imageHeight);
        return this;
    }

    public MibiBuilder setContVideoFocus(boolean contVideoFocus) throws JSONException {
        mibiJson.put("ContVideoFocus", String.valueOf(contVideoFocus));
        return this;
    }

    public MibiBuilder setImageWidth(String imageWidth) throws JSONException {
        mibiJson.put("ImageWidth", imageWidth);
        return this;
    }

    public MibiBuilder setManufacturer(String manufacturer) throws JSONException {
        mibiJson.put("Manufacturer", manufacturer);
        return this;
    }

    public MibiBuilder setResultCode(String resultCode) throws JSONException {
        mibiJson.put("MiSnapResultCode", resultCode);
        return this;
    }

    public MibiBuilder setMiSnapVersion(String miSnapVersion) throws JSONException {
        mibiJson.put("MiSnapVersion", miSnapVersion);
        return this;
    }

    public MibiBuilder setModel(String model) throws JSONException {
        mibiJson.put("Model", model);
        return this;
    }

    public MibiBuilder setOrientation(String orientation) throws JSONException {
        mibiJson.put("Orientation", orientation);
        return this;
    }

    public MibiBuilder setOs(String os) throws JSONException {
        mibiJson.put("OS", os);
        return this;
    }

    public MibiBuilder setPlatform(String platform) throws JSONException {
        mibiJson.put("Platform", platform);
        return this;
    }

    public MibiBuilder setSdkVersion(String sdkVersion) throws JSONException {
        mibiJson.put("SDKVersion", sdkVersion);
        return this;
    }

    public MibiBuilder setServerVersion(String serverVersion) throws JSONException {
        mibiJson.put("ServerVersion", serverVersion);
        return this;
    }

    public MibiBuilder setTorch(String torch) throws JSONException {
        mibiJson.put("Torch", torch);
        return this;
    }

    public MibiBuilder removeParameter(String key) {
        // Affects only the general parameters; changed and workflow parameters with the same key
        // remain.
        parameters.remove(key);
        return this;
    }

    public MibiBuilder addEvent(String key) {
        timeline.addEvent(key);
        return this;
    }
}
