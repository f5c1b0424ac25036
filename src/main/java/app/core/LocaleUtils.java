package app.core;

import android.os.LocaleList;

public abstract class LocaleUtils {
    public static LocaleList toLocaleList(String list) {
        return LocaleList.forLanguageTags(list);
    }

    // The user's adjusted default locales as language tags, e.g. "en-US,de-DE".
    public static String getDefaultLocaleTags() {
        return LocaleList.getAdjustedDefault().toLanguageTags();
    }
}
