/*
 * Reads the device's date field order and 12/24-hour setting through
 * android.text.format.DateFormat and reports each as a small code, separately or packed into one
 * int. Any RuntimeException during a read becomes the code -1.
 */
package app.util;

import android.content.Context;
import android.text.format.DateFormat;

import com.soltetix.contour.ActivityCallbacks;

public class DateFormatSettings implements ActivityCallbacks {

    private byte readDateOrder(Context context) {
        char dateFormat[];
        String s = "";
        byte dateFormatResult;
        try {
            dateFormat = DateFormat.getDateFormatOrder(context);
        } catch (RuntimeException ignored) {
            // A failed read is treated like an empty order and reported as -1.
            dateFormat = null;
        }
        if (dateFormat != null && dateFormat.length > 0) {
            char firstChar = dateFormat[0];
            s = s + firstChar;
        }
        if (s.length() < 1) {
            return (byte) -1; // UNKNOWN
        }
        // Only the first field counts: an order starting with M gives 0, D gives 1, Y gives 2, and
        // any other letter gives -2.
        if (s.startsWith("M") || s.startsWith("m")) {
            dateFormatResult = (byte) 0; // MDY
        } else if (s.startsWith("D") || s.startsWith("d")) {
            dateFormatResult = (byte) 1; // DMY
        } else if (s.startsWith("Y") || s.startsWith("y")) {
            dateFormatResult = (byte) 2; // YMD
        } else {
            dateFormatResult = (byte) -2;
        }
        return dateFormatResult;
    }

    private byte read24HourFlag(Context context) {
        byte flag;
        try {
            if (DateFormat.is24HourFormat(context))
                flag = (byte) 1;
            else {
                flag = (byte) 0;
            }

        } catch (RuntimeException ignore) {
            flag = (byte) -1; // UNKNOWN
        }

        return flag;
    }

    private int readPackedFormat(Context context) {
        int hourBits;
        byte b24 = read24HourFlag(context);
        // The hour flag moves to bit 8 and up; a flag of -1 shifts to -256, which sets every high
        // bit.
        hourBits = b24 << 8;
        byte DateOrder = readDateOrder(context);
        // Masking with 0xff stops a negative date code from sign-extending over the hour bits. For
        // example, 24-hour (1) with DMY (1) gives 256 | 1 = 257, and 12-hour (0) with unknown
        // order (-1) gives 255.
        return ((DateOrder) & (0xff)) | hourBits;
    }


    public int get24HourFlag(Context context) {
        return read24HourFlag(context);
    }

    public int getDateOrder(Context context) {
        return readDateOrder(context);
    }

    public int getPackedFormat(Context context) {
        return readPackedFormat(context);
    }

}
