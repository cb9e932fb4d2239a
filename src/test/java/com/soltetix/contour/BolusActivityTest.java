/*
 * Opens the bolus screen with a reading and a target range in its intent and checks that it loads
 * the packaged boluscal page into a WebView. It then calls the JavaScript bridge directly, in the
 * order the page would: read the parameters, save values, close. A second open with
 * BC_BOLUS_ADDED_FLAG set must see the values saved during the first visit. The asset itself is
 * read to confirm that the page really calls the bridge methods the test calls in its place.
 */
package com.soltetix.contour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.soltetix.contour.editview.BolusActivity;
import com.soltetix.contour.editview.JsBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class BolusActivityTest {

    private static BolusActivity open(Intent intent) {
        return Robolectric.buildActivity(BolusActivity.class, intent).setup().get();
    }

    /**
     * Robolectric's WebView runs no JavaScript, so the bridge is called here as boluscal.html calls
     * it: getBolusParams() on load, saveBolusValues() and close() on Done.
     */
    @Test
    public void pageLoadsAndItsBridgeCallsReachTheScreenAndTheNextVisit() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BolusActivity.class)
                .putExtra("BC_BG_VALUE", 160f).putExtra("BC_TARGET_LOW", 70f).putExtra("BC_TARGET_HIGH", 180f);
        BolusActivity bolus = open(intent);
        // The WebView is expected to be the first child of the activity's content frame.
        WebView view = (WebView) ((ViewGroup) bolus.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("file:///android_asset/WebContent/html/boluscal.html", shadowOf(view).getLastLoadedUrl());
        try (InputStream page = bolus.getAssets().open("WebContent/html/boluscal.html")) {
            String html = new String(page.readAllBytes(), StandardCharsets.UTF_8);
            // Without this check, the bridge calls below could pass even if the page no longer
            // called them.
            assertTrue(html.contains("AndroidInterface.getBolusParams()") && html.contains("AndroidInterface.saveBolusValues("));
        }

        JsBridge bridge = (JsBridge) shadowOf(view).getJavascriptInterface("AndroidInterface");
        // revisitflag is 0 on a first visit, and the reading 160 from the intent comes back as a
        // float, 160.0.
        assertTrue(bridge.getBolusParams().contains("revisitflag:0,"));
        assertTrue(bridge.getBolusParams().contains("bgresultvalue:160.0,"));
        // 125 and 30 are expected to come back on the next visit as previdealbloodsugar:125.0 and
        // enteredexermin:30.
        bridge.saveBolusValues(125f, 30);
        bridge.close();
        assertTrue(bolus.isFinishing());

        // The copied intent keeps the reading and target extras and only adds the flag, so the
        // difference in parameters comes from the saved values.
        BolusActivity again = open(new Intent(intent).putExtra("BC_BOLUS_ADDED_FLAG", true));
        WebView againView = (WebView) ((ViewGroup) again.findViewById(android.R.id.content)).getChildAt(0);
        String params = ((JsBridge) shadowOf(againView).getJavascriptInterface("AndroidInterface")).getBolusParams();
        assertTrue(params, params.contains("revisitflag:1,previdealbloodsugar:125.0,") && params.contains("enteredexermin:30,"));
    }
}
