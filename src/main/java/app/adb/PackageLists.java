/*
 * Holds fixed package-name lists per TV brand, plus a helper that narrows a list for one key and
 * ranks the result. The three maps are built once when the class loads and are immutable.
 * filterAndSort combines ValueFilterPredicate and ListIndexer, so its result depends entirely on
 * how those two treat the key.
 */
package app.adb;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

public abstract class PackageLists {
    /**
     * Map.ofEntries and List.of build immutable collections, so any attempt to modify them throws
     * UnsupportedOperationException. A duplicate brand key or a null element would fail class
     * initialization. The Universal entry sits beside the real brands as an ordinary key.
     */
    public static final Map<String, List<String>> brandBloatware = Map.ofEntries(
            Map.entry("Sony", List.of("com.sony.dtv.bivlinfo", "com.sony.dtv.customersupport", "com.sony.dtv.smarthelp", "com.sony.dtv.imanual", "com.sony.dtv.sonyselect")),
            Map.entry("Hisense", List.of("com.hisense.business.ad", "com.hisense.service.message", "com.hisense.widget.pro", "com.hisense.tv.weather")),
            Map.entry("Sharp", List.of("jp.co.sharp.av.android.cocorovision", "jp.co.sharp.av.android.chranking", "jp.co.sharp.av.android.aquoscity", "jp.co.sharp.av.android.living_camera_app", "jp.co.sharp.av.android.sharpcocoroalbum.renderasia")),
            Map.entry("Skyworth", List.of("com.coocaa.screensaver", "com.coocaa.sport", "com.coocaa.educate", "com.coocaa.activecenter", "com.coocaa.mall")),
            Map.entry("Universal", List.of("com.android.printspooler", "com.google.android.syncadapters.calendar", "com.google.android.syncadapters.contacts", "com.google.android.music", "com.google.android.play.games", "com.google.android.videos")));
    /**
     * Brands here are a different set from brandBloatware, so a lookup by Sony or Hisense returns
     * null. The same package, such as com.android.printspooler, can appear under several brands.
     */
    public static final Map<String, List<String>> brandSystemPackages = Map.ofEntries(
            Map.entry("TCL", List.of("com.tcl.smartalexa", "com.tcl.messagebox", "com.tcl.ttvs.messagebox",
                    "com.android.printspooler", "com.android.providers.calendar", "com.android.providers.contacts",
                    "com.google.android.syncadapters.calendar", "com.google.android.syncadapters.contacts",
                    "com.tcl.exhibit", "com.tcl.bi", "com.tcl.logkit", "com.tcl.esticker")),
            Map.entry("Philips", List.of("com.google.android.leanbacklauncher.recommendations", "com.android.inputmethod.pinyin",
                    "com.android.printspooler", "com.android.providers.calendar", "com.android.providers.contacts",
                    "com.google.android.syncadapters.calendar", "com.google.android.syncadapters.contacts",
                    "org.droidtv.candeebug", "org.droidtv.gel")),
            Map.entry("Xiaomi", List.of("com.google.android.syncadapters.calendar", "com.google.android.syncadapters.contacts")));
    /**
     * Uses the same brand keys as brandSystemPackages. Some names, for example
     * com.android.printspooler for Xiaomi, appear both here and in the system list for the same
     * brand.
     */
    public static final Map<String, List<String>> brandAppPackages = Map.ofEntries(
            Map.entry("TCL", List.of("tv.wuaki.apptv", "au.com.stan.and", "com.eros.now", "com.graymatrix.did", "com.linecorp.linetv", "com.tcl.gallery", "com.tcl.notereminder", "com.iqiyi.i18n.tv", "com.google.android.feedback", "com.google.android.tv.bugreportsender")),
            Map.entry("Philips", List.of("org.droidtv.nettvrecommender", "com.ted.android.tv", "ru.start.androidmobile", "ru.start.bamper", "org.droidtv.twittershare", "io.mimi.tvapp", "com.tpv.nftgallery", "com.iqiyi.i18n.tv", "com.google.android.feedback", "com.google.android.tv.bugreportsender")),
            Map.entry("Xiaomi", List.of("com.miui.tv.analytics", "tv.alphonso.alphonso_eula", "com.google.android.feedback", "com.google.android.tv.bugreportsender", "com.iqiyi.i18n.tv", "com.android.printspooler", "com.xiaomi.statistic", "com.xm.webcontent", "com.android.providers.calendar", "com.android.providers.contacts")));

    /**
     * Keeps only entries that ValueFilterPredicate (kind 0) accepts for this key, then orders them by
     * ListIndexer's integer rank. The sort is stable, so equal ranks keep their input order.
     */
    public static List<String> filterAndSort(String key, List<String> packages) {
        // Both helpers receive the same key, so filtering and ranking are driven by one value.
        ValueFilterPredicate filter = new ValueFilterPredicate(0);
        filter.value = key;
        ListIndexer order = new ListIndexer();
        order.key = key;
        // Stream.toList returns an unmodifiable list. An empty input gives an empty list, and a
        // null list throws NullPointerException.
        return packages.stream().filter(filter).sorted(Comparator.comparingInt(order)).toList();
    }
}
