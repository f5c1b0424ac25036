package app.core;

import android.os.LocaleList;

public abstract class LocaleUtils {
    public static LocaleList toLocaleList(String list) {
        return LocaleList.forLanguageTags(list);
    }
}
