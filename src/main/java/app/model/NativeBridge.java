/*
 * Declares the calls the app makes outward to a host layer: writing named values, reading and
 * writing app settings, logging, sync and deletion requests, bonding results, and opening screens
 * and menus. Return codes and their meanings are defined by the implementation.
 */
package app.model;

public interface NativeBridge {

    void writeToFramework(String name, String value);

    /**
     * Differs from getAppSetting below only in the case of its first letter and in its return
     * type: this one returns the setting as a String, the other a boolean.
     */
    String GetAppSetting(String settingName);

    void setAppSetting(String settingName, String settingValue);

    boolean getAppSetting(String settingName);

    void sendPairingPermissionServiceStatus(int status);

    int showErrorHandlingMessage(int step, int errorCode, String meterId);

    void sendDeleteToMiddleware(int type, String datetime, int mode);

    void logMessage(int level, String text, int truncate, String tag);

    String GetCloudUserId();


    void setPrivacyPolicyEULAAcceptStatus(int privacyAccepted);

    void setOrientation(int orientation);

    void openAppSettingsScreen(int screenFlag, String data);

    void startSync();

    void exitWhiskView();

    void openSlidingMenu();

    void setInfoDialogShownStatus(boolean shown);

    void addNewItemToDB(String name, String desc);

    void writeNotifyCriticalLowHighTimer(String timer);

    int notifyBleBondingResult(String deviceId, int code, int result);


    boolean isUserMajor();

    void deleteSmartReminderIfExhausted();

    String getIMBPatternDetectedData(String unitsPref);

    void getFileNameForPrivacyPolicyEULA(int fromIntelMode);

    boolean writeMealMark(int mealDateTime, int colorTagIndex, int mealTypeIndex);

    void getMasterLists();

    String getTranslatedStringFromMW(String label);

    void openLocationSettingsScreen(int i);

    void openMeterSettingsPage();
}
