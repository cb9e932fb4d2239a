/*
 * Reads one field of the stored user profile through the health data SDK and hands it to a
 * callback as a single-item list. processReadRequest fetches the profile and picks the field by
 * the request's datatype string. Birth date and name pass through encrypt, gender goes through
 * getGenderString, and height and weight are formatted as text. The three SDK failure types it
 * catches are logged and answered with an empty list, so callers can tell a failure from an empty
 * value by the list size.
 */
package com.soltetix.partner.shealth;

import android.content.Context;

import com.samsung.android.sdk.healthdata.HealthDataStore;
import com.samsung.android.sdk.healthdata.HealthUserProfile;

import java.util.ArrayList;

public final class SHealthProfileDataReader {

    private final Context mContext;
    private final HealthDataStore mStore;

    public SHealthProfileDataReader(Context context, HealthDataStore store) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(context, "mContext");
        mContext = context;
        mStore = store;
    }

    public final Context getMContext() {
        return mContext;
    }

    public final HealthDataStore getMStore() {
        return mStore;
    }

    /**
     * Completion is called exactly once when the profile read succeeds or fails with one of the
     * three caught exceptions. Any other exception propagates without calling it, such as the
     * Kotlin null check throwing NullPointerException for a null birth date or name.
     */
    public final void processReadRequest(ReadRequest requestData, kotlin.jvm.functions.Function1<? super java.util.ArrayList<ADCHealthData>, kotlin.Unit> completion) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(requestData, "requestData");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(completion, "completion");
        try {
            HealthUserProfile userProfile = HealthUserProfile.getProfile(mStore);

            // Starts empty, so a datatype matching none of the five constants still yields one
            // item whose value is the empty string.
            String profileData = "";
            switch (requestData.getDatatype()) {
                case SHealthProfileDataReader.Companion.DATE_OF_BIRTH:
                    String dob = userProfile.getBirthDate();
                    kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(dob, "userProfile.birthDate");
                    // Birth date and name leave this method only in encrypted form; see encrypt
                    // for the empty result when no encryptor is set.
                    profileData = encrypt(dob);
                    break;
                case SHealthProfileDataReader.Companion.GENDER:
                    int gender = userProfile.getGender();
                    profileData = getGenderString(gender);
                    break;
                case SHealthProfileDataReader.Companion.USER_NAME:
                    String name = userProfile.getUserName();
                    kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(name, "userProfile.userName");
                    profileData = encrypt(name);
                    break;
                case SHealthProfileDataReader.Companion.HEIGHT:
                    float height = userProfile.getHeight();
                    // Float text, e.g. 170.5f becomes "170.5"; no unit is attached to the item.
                    profileData = String.valueOf(height);
                    break;
                case SHealthProfileDataReader.Companion.WEIGHT:
                    float weight = userProfile.getWeight();
                    profileData = String.valueOf(weight);
                    break;
                default:
            }

            // The metadata id is empty, so the item's id is empty too; start, end, unit, max and
            // min are also empty strings.
            Metadata metadata = new Metadata("", "", null, null, null, null, null, null, null, null, null, null, null);
            ArrayList<ADCHealthData> profileArray = kotlin.collections.CollectionsKt.arrayListOf(new ADCHealthData[] {
                    new ADCHealthData(
                            "", "", profileData.toString(), "",
                            metadata.getId(), "SamsungHealth", "", "", metadata,  null)
            });
            completion.invoke(profileArray);
        } catch (IllegalArgumentException e) {
            // Each catch looks up the logger afresh and skips logging when none is set, but still
            // answers the callback.
            app.partner.Logger logger = app.partner.PartnerRequestHandler.provider.getLogger();
            if (logger != null) {
                logger.log("SamsungHealthProvider",  "Invalid input for getProfile()");
            }
            completion.invoke(new ArrayList<ADCHealthData>());
        } catch (IllegalStateException e)  {
            app.partner.Logger logger = app.partner.PartnerRequestHandler.provider.getLogger();
            if (logger != null) {
                logger.log("SamsungHealthProvider",  "connection to the health data store is invalid or a remote-invocation error occurs on the connection");
            }
            completion.invoke(new ArrayList<ADCHealthData>());
        } catch (SecurityException e) {
            app.partner.Logger logger = app.partner.PartnerRequestHandler.provider.getLogger();
            if (logger != null) {
                logger.log("SamsungHealthProvider", "Permission for HealthConstants.USER_PROFILE_DATA_TYPE is not acquired");
            }
            completion.invoke(new ArrayList<ADCHealthData>());
        }
    }


    /**
     * Returns the provider encryptor's output, or "" when no encryptor is registered or it returns
     * null, so the input text itself is not returned as a fallback.
     */
    public final String encrypt(String data) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(data, "data");
        app.partner.PartnerEncryptor encryptor = app.partner.PartnerRequestHandler.provider.getEncryptor();
        String encryptData;
        if(encryptor != null) {
            encryptData = encryptor.encrypt(data);
        } else {
            encryptData = null;
        }

        return encryptData != null ? encryptData : "";
    }

    /**
     * Maps the SDK gender code: 1 gives "male", 2 gives "female", and any other value, e.g. 0 or
     * -1, gives "unknown".
     */
    public final String getGenderString(int gender) {
        String currentGender;
        switch (gender) {
            case 1:
                currentGender = "male";
                break;
            case 2:
                currentGender = "female";
                break;
            default:
                currentGender = "unknown";
        }
        return currentGender;
    }

    /**
     * Keys compared against ReadRequest.getDatatype() in processReadRequest; matching is exact and
     * case-sensitive.
     */
    private static final class Companion {
        private static final String DATE_OF_BIRTH = "DateOfBirth";
        private static final String USER_NAME = "UserName";
        private static final String HEIGHT = "Height";
        private static final String GENDER = "Gender";
        private static final String WEIGHT = "Weight";
    }
}
