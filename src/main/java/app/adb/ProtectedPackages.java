/*
 * Decides whether a package name must be left alone. A name is protected if it is in the extra
 * set, in the fixed list of system and vendor packages, or if its lower-cased form matches one of
 * several substring or pattern rules covering overlays, updaters, providers, DRM, Wi-Fi, network
 * stack, permission control, input methods and TV input.
 */
package app.adb;

import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

public abstract class ProtectedPackages {
    /**
     * Exact names; Set.of rejects duplicates, so listing one twice fails when the class
     * initialises.
     */
    public static final Set systemPackages = Set.of(
            "com.android.vending",
            "com.google.android.webview",
            "com.android.webview",
            "com.google.android.tungsten.setupwraith",
            "com.google.android.partnersetup",
            "com.nvidia.shieldservice",
            "com.nvidia.nvaudiosvc",
            "com.nvidia.hdmimonitorservice",
            "com.nvidia.NvCPLUpdater",
            "com.google.android.apps.mediashell",
            "com.google.android.tv.remote.service",
            "com.google.android.tvrecommendations",
            "com.google.android.leanbacklauncher.recommendations",
            "com.google.android.tts",
            "com.google.android.marvin.talkback",
            "com.google.android.gms",
            "com.google.android.gsf",
            "com.google.android.sss.authbridge",
            "com.android.bluetooth",
            "com.android.wifi.dialog",
            "com.android.printspooler",
            "com.android.bips",
            "com.android.phone",
            "com.android.server.telecom",
            "com.android.calllogbackup",
            "com.android.keychain",
            "com.android.documentsui",
            "com.google.android.documentsui",
            "com.android.externalstorage",
            "com.android.certinstaller",
            "com.nvidia.stats",
            "com.nvidia.diagtools",
            "com.nvidia.shield.remote.server",
            "com.nvidia.shieldtech.hooks",
            "com.sony.dtv.braviasyncservice",
            "com.sony.dtv.braviasyncsetting"
    );
    /**
     * Starts empty; volatile makes a set assigned from another thread visible to later checks.
     */
    public static volatile Set extraPackages = Collections.emptySet();

    public static boolean isProtectedPackage(String packageName) {
        // Both set lookups use the name as given and are case-sensitive; only the pattern rules
        // use the lower-cased copy.
        String lower = packageName.toLowerCase(Locale.ROOT);
        return extraPackages.contains(packageName)
                || systemPackages.contains(packageName)
                || lower.contains("overlay")
                || Pattern.compile("(^|[._])(ota|otaupdater|updater|firmware)([._]|$)").matcher(lower).find()
                || lower.contains("otaupdate")
                || lower.contains("updateservice")
                || lower.contains("versionupdate")
                || lower.contains(".providers.")
                || lower.contains(".drm")
                || lower.contains(".wifi.")
                || lower.contains("networkstack")
                || lower.contains("permissioncontroller")
                || lower.contains("inputmethod")
                || lower.contains("tvinput")
                || lower.endsWith(".globalkeyoverlay");
    }

}
