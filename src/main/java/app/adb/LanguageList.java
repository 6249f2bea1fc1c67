package app.adb;

import java.util.List;
import java.util.Locale;

/** The languages that the app has texts in, as the language picker lists them after "device language". */
public final class LanguageList {
    public static final List<Locale> locales = List.of(Locale.ENGLISH);
    /** Each language's name in itself, in the order of locales. */
    public static final List<String> languages = locales.stream().map(l -> l.getDisplayLanguage(l)).toList();
}
