// Stand-in for the Samsung Health Data SDK's HealthDataStore (the SDK is not served). The health data
// stays on this device: one JSON file per data type and the granted permissions, under the app's files.
package com.samsung.android.sdk.healthdata;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class HealthDataStore {

    public interface ConnectionListener {
        void onConnected();

        void onConnectionFailed(HealthConnectionErrorResult error);

        void onDisconnected();
    }

    final Context context;
    private final ConnectionListener listener;
    private boolean connected;

    public HealthDataStore(Context context, ConnectionListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * The listener is called before this method returns, unlike the Samsung Health SDK, which
     * connects to the Samsung Health app and reports the result through the listener later.
     */
    public void connectService() {
        File dir = new File(context.getFilesDir(), "shealth");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            listener.onConnectionFailed(new HealthConnectionErrorResult(1));
            return;
        }
        connected = true;
        listener.onConnected();
    }

    public void disconnectService() {
        connected = false;
    }

    void checkConnected() {
        if (!connected) throw new IllegalStateException("The health data store is not connected");
    }

    private File file(String name) {
        return new File(new File(context.getFilesDir(), "shealth"), name + ".json");
    }

    synchronized List<HealthData> load(String dataType) {
        List<HealthData> records = new ArrayList<>();
        File f = file(dataType);
        try {
            if (f.exists()) {
                JSONArray array = new JSONArray(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
                for (int i = 0; i < array.length(); i++) records.add(new HealthData(array.getJSONObject(i)));
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Health data of " + dataType + " cannot be read", e);
        }
        return records;
    }

    synchronized void save(String dataType, List<HealthData> records) {
        JSONArray array = new JSONArray();
        for (HealthData data : records) array.put(data.toJson());
        try {
            Files.write(file(dataType).toPath(), array.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("Health data of " + dataType + " cannot be written", e);
        }
    }
}
