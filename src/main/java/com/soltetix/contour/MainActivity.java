package com.soltetix.contour;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The launcher: starts the app's parts and shows the readings screen.
 */
public class MainActivity extends AppCompatActivity {

    public static Context appContext;

    /** True between onStop and onStart. */
    public boolean inBackground;
    /** Code of the HTML view shown last (ShowHTMLView). */
    public int currentScreenId;
    /** Kept by EulaHelper when the user accepts. */
    public boolean isEulaAccepted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getApplicationContext();
        isEulaAccepted = getSharedPreferences("Onyx_Pref", MODE_PRIVATE).getBoolean("eulaPPAccepted", false);
        setContentView(R.layout.activity_main);
    }

    @Override
    protected void onStart() {
        super.onStart();
        inBackground = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        inBackground = true;
    }

    /** Opens the page url in the in-app browser (an information popup's "html" action). */
    public void ShowHtmlScreen(String url, String param2, String param3) {
        startActivity(new Intent(this, InternalWebActivity.class).putExtra("URL", url));
    }

    /** Shows the page of an HTML view the core asks for and keeps its code as the current screen. */
    public void ShowHTMLView(int code, String url) {
        currentScreenId = code;
        ShowHtmlScreen(url, "", "");
    }

    /** First count of the IMB info cache (AppUtils.saveImbInfoCache): above 0 while a pattern is unviewed. */
    public int isUnViewedIMBUserPatternPresentStatus() {
        String cache = getSharedPreferences("Onyx_Pref", MODE_PRIVATE).getString("imbInfoCache", "0");
        return Integer.parseInt(cache.split(";")[0]);
    }
}
