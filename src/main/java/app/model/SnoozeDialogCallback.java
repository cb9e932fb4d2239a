/*
 * Callback for asking the UI to show a reminder prompt, with or without snooze.
 */
package app.model;

public interface SnoozeDialogCallback {

    void showSnoozePromptDialog(int reminderId, String title, String message, boolean showSnooze);

}
