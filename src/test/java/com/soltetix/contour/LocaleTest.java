/*
 * Sets DataManager's language to German and checks that the launched activity's resources carry a
 * German locale. After the test, the language and default locale recorded when the test object was
 * created are put back, so later tests see the original.
 */
package com.soltetix.contour;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LocaleTest {
    /**
     * Recorded when the test object is created, before the test changes the language.
     */
    private final Locale before = Locale.getDefault();

    @After
    public void restore() {
        DataManager.getInstance().setLocale(before.getLanguage());
        Locale.setDefault(before);
    }

    @Test
    public void languageSettingGermanGivesTheActivityAGermanContext() {
        DataManager.getInstance().setLocale("de");
        MainActivity main = AppStartTest.launch();
        assertEquals("de", main.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }
}
