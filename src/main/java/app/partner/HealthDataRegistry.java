package app.partner;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The partner read results waiting for upload: one JSON record a file in the app's files. The
 * partner module writes them (fileStore), the upload task lists, reads and deletes them
 * (registry); both are the same store, usable once a partner request has opened it.
 */
public final class HealthDataRegistry {

    public static final HealthDataRegistry fileStore = new HealthDataRegistry();
    public static final HealthDataRegistry registry = fileStore;

    private volatile File dir;

    void open(Context context) {
        dir = new File(context.getFilesDir(), "partner_records");
        dir.mkdirs();
    }

    private File record(String name) {
        if (dir == null) throw new IllegalStateException("No partner request has opened the registry");
        return new File(dir, name);
    }

    public void writeFile(String name, String json) {
        try {
            Files.write(record(name).toPath(), json.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + name, e);
        }
    }

    public String readRecord(String name) {
        try {
            return new String(Files.readAllBytes(record(name).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    public void deleteRecord(String name) {
        record(name).delete();
    }

    public List<String> listRecordNames(String prefix) {
        List<String> names = new ArrayList<>();
        String[] all = dir == null ? null : dir.list();
        if (all != null) for (String name : all) if (name.startsWith(prefix)) names.add(name);
        return names;
    }
}
