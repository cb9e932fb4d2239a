package com.soltetix.contour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.soltetix.contour.reportview.FileViewActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

    private static final String[] LEVELS = {"95", "123", "160", "210"};

    /** Stores four readings, has MainActivity export them and opens the viewer it starts. */
    private FileViewActivity openCsvReport() throws Exception {
        MainActivity main = AppStartTest.launch();
        JSONObject results = new JSONObject();
        for (int i = 0; i < LEVELS.length; i++) {
            results.put("Ideo 000" + (i + 1), new JSONObject().put("seqNo", "-1")
                    .put("createdAt", "2024-05-0" + (i + 1) + "T08:30:00").put("level", LEVELS[i]).put("unit", "0"));
        }
        results.getJSONObject("Ideo 0002").put("mealMark", "1").put("notes", "after a walk");
        DataManager.getInstance().createEventList(new JSONObject().put("results", results).toString());
        main.showCsvReport("Reports");
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(FileViewActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(FileViewActivity.class, intent).setup().get();
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void csvReportHoldsStoredReadingsAndViewerShowsThemAsTable() throws Exception {
        FileViewActivity viewer = openCsvReport();

        List<String> lines = Files.readAllLines(
                new File(viewer.getIntent().getStringExtra("filename")).toPath(), StandardCharsets.UTF_8);
        assertEquals(1 + LEVELS.length, lines.size());
        TableLayout table = find(viewer.findViewById(R.id.fileview), TableLayout.class);
        assertEquals(1 + LEVELS.length, table.getChildCount());
        assertEquals("#", ((TextView) ((TableRow) table.getChildAt(0)).getChildAt(0)).getText().toString());
        for (int i = 0; i < LEVELS.length; i++) {
            assertTrue(lines.get(i + 1), lines.get(i + 1).startsWith("\"" + (i + 1) + "\","));
            assertTrue(lines.get(i + 1), lines.get(i + 1).contains(",\"" + LEVELS[i] + "\","));
            TableRow row = (TableRow) table.getChildAt(i + 1);
            assertEquals(LEVELS[i], ((TextView) row.getChildAt(2)).getText().toString());
        }
        TableRow withItems = (TableRow) table.getChildAt(2);
        assertEquals(viewer.getString(R.string.comm_beforemealbtn), ((TextView) withItems.getChildAt(3)).getText());
        assertEquals("after a walk", ((TextView) withItems.getChildAt(5)).getText());
    }

    @Test
    public void shareOpensChooserWithContentUriAndReceiverRecordsPickedApp() throws Exception {
        FileViewActivity viewer = openCsvReport();
        StringBuilder recorded = new StringBuilder();
        DataManager.getInstance().setLogger((app.model.NativeBridge) java.lang.reflect.Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {app.model.NativeBridge.class}, (proxy, method, args) -> {
                    if (method.getName().equals("writeToFramework")) {
                        recorded.append(args[0]).append(' ').append(args[1]);
                    }
                    return null;
                }));

        viewer.findViewById(R.id.uploadicon).performClick();

        Intent chooser = shadowOf(viewer).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.soltetix.contour.provider", uri.getAuthority());
        File file = new File(viewer.getIntent().getStringExtra("filename"));
        byte[] shared = new byte[(int) file.length()];
        assertEquals(shared.length, viewer.getContentResolver().openInputStream(uri).read(shared));
        assertTrue(java.util.Arrays.equals(Files.readAllBytes(file.toPath()), shared));

        // The chooser reports the picked app through its callback (on SDK 35 under the chooser-result key).
        IntentSender callback = chooser.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER);
        callback.sendIntent(viewer, 0, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT,
                new ComponentName(viewer.getPackageName(), "Mail")), null, null);
        ShadowLooper.idleMainLooper();
        assertTrue(recorded.toString(), recorded.toString().startsWith("record-user-event "));
        JSONObject event = new JSONObject(recorded.substring("record-user-event ".length()));
        assertEquals("Raw Data File (CSV)", event.getString("EventName"));
        assertEquals(viewer.getString(R.string.app_name), event.getString("EventDetail"));
    }
}
