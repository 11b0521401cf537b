package com.code.bluegeny.myhomeview.localization;

import android.content.Context;

import com.code.bluegeny.myhomeview.firebase.DeviceUtils;

/**
 * The app's texts written in code come in Korean and English: Korean for a Korean locale, English
 * for every other.
 */
public class LocaleText {

    public static String chooseByLanguage(Context context, String korean, String english) {
        return DeviceUtils.isKorean(context) ? korean : english;
    }
}
