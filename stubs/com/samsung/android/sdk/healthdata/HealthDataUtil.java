// Stand-in for the Samsung Health Data SDK's HealthDataUtil: turns an object into the JSON bytes kept in
// a record's blob property.
package com.samsung.android.sdk.healthdata;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;

public class HealthDataUtil {

    public static byte[] getJsonBlob(Object object) {
        return new Gson().toJson(object).getBytes(StandardCharsets.UTF_8);
    }
}
