/*
 * Exercises the EULA dialog, whose Read button fetches the document from the server named by the
 * "EulaPPServer" setting. start() launches the main screen, points that setting at the local
 * server and builds EulaPPActivity from the intent the launch queued. It then picks up the shown
 * dialog and checks that Accept starts out disabled. Read must open the fetched file in
 * FileViewActivity, and only an OK result from that viewer enables Accept. Accepting is stored, so
 * the next launch starts no EULA screen. A failed fetch must dismiss the spinner, leave Accept off
 * and start nothing.
 */
package com.soltetix.contour;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.soltetix.contour.reportview.FileViewActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

/** The EULA screen; Read fetches the document from the cloud stand-in (the "EulaPPServer" setting). */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class EulaTest {

    @Rule
    public final CloudTransferTest.LocalCloud cloud = new CloudTransferTest.LocalCloud();
    private MainActivity main;
    private EulaPPActivity eula;
    private Dialog dialog;

    @Before
    public void start() throws Exception {
        main = AppStartTest.launch();
        main.setAppSetting("EulaPPServer", cloud.server.url(""));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(EulaPPActivity.class.getName(), intent.getComponent().getClassName());
        eula = Robolectric.buildActivity(EulaPPActivity.class, intent).setup().get();
        // Clears what the activity started while being set up, so later checks see only what Read
        // starts.
        shadowOf(eula).clearNextStartedActivities();
        // The first dialog shown in this test is the EULA dialog.
        dialog = ShadowDialog.getShownDialogs().get(0);
        assertTrue(dialog.isShowing());
        assertFalse("Accept before the document was read", dialog.findViewById(R.id.eulapp_accept).isEnabled());
    }

    /**
     * Polls for up to 1000 × 10 ms, about 10 seconds, running the main looper each time so that
     * posted results are handled. It returns quietly on timeout, so callers assert after it.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void readOpensTheFetchedDocumentAndAcceptingIsKeptForTheNextStart() throws Exception {
        byte[] pdf = "%PDF-1.4 licence".getBytes(StandardCharsets.UTF_8);
        // The document is served under this name, which is the one Read fetches.
        cloud.server.put("EulaPP0.pdf", pdf);
        dialog.findViewById(R.id.eulapp_read).performClick();
        await(() -> shadowOf(eula).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult viewer = shadowOf(eula).getNextStartedActivityForResult();
        // Request code 500 is what the viewer's result is matched against.
        assertEquals(500, viewer.requestCode);
        assertEquals(FileViewActivity.class.getName(), viewer.intent.getComponent().getClassName());
        assertEquals(1, viewer.intent.getIntExtra("filetype", -1));
        assertArrayEquals(pdf, Files.readAllBytes(Paths.get(viewer.intent.getStringExtra("filename"))));
        // Opening the document is not enough: Accept stays off until the viewer returns.
        assertFalse(dialog.findViewById(R.id.eulapp_accept).isEnabled());

        // The viewer's RESULT_OK is what enables Accept.
        shadowOf(eula).receiveResult(viewer.intent, Activity.RESULT_OK, null);
        assertTrue(dialog.findViewById(R.id.eulapp_accept).isEnabled());
        dialog.findViewById(R.id.eulapp_accept).performClick();
        assertTrue(eula.isFinishing());

        MainActivity again = AppStartTest.launch();
        assertTrue(again.isEulaAccepted);
        Intent next = shadowOf(again).getNextStartedActivity();
        // Either nothing was started, or the intent names no component, so the EULA screen was not
        // opened again.
        assertTrue(next == null || next.getComponent() == null);
    }

    @Test
    public void failedFetchTakesTheSpinnerAwayAndLeavesAcceptOff() throws Exception {
        // Nothing is put on the server here, so the fetch fails.
        dialog.findViewById(R.id.eulapp_read).performClick();
        // The progress dialog shown by the click is the most recent dialog.
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue(spinner.isShowing());
        await(() -> !spinner.isShowing());
        assertFalse(spinner.isShowing());
        assertFalse(dialog.findViewById(R.id.eulapp_accept).isEnabled());
        assertNull(shadowOf(eula).getNextStartedActivityForResult());
    }
}
