// Stand-in for the Samsung Health Data SDK's HealthData: one record, a map from property to value.
// Numeric getters give 0 and getString gives null for a property the record does not hold.
package com.samsung.android.sdk.healthdata;

import android.util.Base64;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HealthData {

    final Map<String, Object> values = new HashMap<>();

    public HealthData() {
    }

    HealthData(JSONObject json) throws JSONException {
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            values.put(key, json.get(key));
        }
    }

    JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, Object> e : values.entrySet()) {
                Object v = e.getValue();
                json.put(e.getKey(), v instanceof byte[] ? Base64.encodeToString((byte[]) v, Base64.NO_WRAP) : v);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return json;
    }

    Object get(String property) {
        return values.get(property);
    }

    private Number number(String property) {
        Object v = values.get(property);
        if (v instanceof Number) return (Number) v;
        return v == null ? 0 : Double.valueOf(v.toString());
    }

    public double getDouble(String property) {
        return number(property).doubleValue();
    }

    public long getLong(String property) {
        return number(property).longValue();
    }

    public int getInt(String property) {
        return number(property).intValue();
    }

    public String getString(String property) {
        Object v = values.get(property);
        return v == null ? null : v.toString();
    }

    public void putString(String property, String value) {
        values.put(property, value);
    }

    public void putLong(String property, long value) {
        values.put(property, value);
    }

    public void putInt(String property, int value) {
        values.put(property, value);
    }

    public void putFloat(String property, float value) {
        values.put(property, (double) value);
    }

    public void putDouble(String property, double value) {
        values.put(property, value);
    }

    public void putBlob(String property, byte[] value) {
        values.put(property, value);
    }

    public void setSourceDevice(String deviceUuid) {
        values.put("deviceuuid", deviceUuid);
    }
}
