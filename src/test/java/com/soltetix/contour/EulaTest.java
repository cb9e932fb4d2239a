package com.soltetix.contour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class EulaTest {

    @Test
    public void firstStartShowsTheEulaAndAcceptingIsKeptForTheNextStart() {
        MainActivity main = AppStartTest.launch();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(EulaPPActivity.class.getName(), intent.getComponent().getClassName());
        EulaPPActivity eula = Robolectric.buildActivity(EulaPPActivity.class, intent).setup().get();

        Dialog dialog = ShadowDialog.getShownDialogs().get(0);
        assertTrue(dialog.isShowing());
        assertFalse("Accept before the document was read", dialog.findViewById(R.id.eulapp_accept).isEnabled());
        dialog.findViewById(R.id.eulapp_read).performClick();
        // The document viewer returns (request 500): the spinner goes, Accept turns on.
        eula.onActivityResult(500, Activity.RESULT_OK, null);
        assertTrue(dialog.findViewById(R.id.eulapp_accept).isEnabled());
        dialog.findViewById(R.id.eulapp_accept).performClick();
        assertTrue(eula.isFinishing());

        MainActivity again = AppStartTest.launch();
        assertTrue(again.isEulaAccepted);
        Intent next = shadowOf(again).getNextStartedActivity();
        assertTrue(next == null || next.getComponent() == null);
    }
}
