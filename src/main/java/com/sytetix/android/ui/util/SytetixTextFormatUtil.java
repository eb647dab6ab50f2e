package com.sytetix.android.ui.util;

import android.telephony.PhoneNumberUtils;
import android.text.SpannableStringBuilder;

/**
 * How the screens write numbers.
 */
public class SytetixTextFormatUtil {

    /**
     * The number as the keypad's display and the call lists show it: a North American number
     * grouped ("(555) 123-4567"), any other as it is. Null stays null.
     */
    public static String getFormattedPhoneNumber(String number) {
        if (number == null) {
            return null;
        }
        SpannableStringBuilder formatted = new SpannableStringBuilder(number);
        PhoneNumberUtils.formatNumber(formatted, PhoneNumberUtils.FORMAT_NANP);
        return formatted.toString();
    }
}
