/*
 * Shows a dialog with one checkbox seeded from advancedMode. Only Confirm copies the box into the
 * field and saves it, so Cancel or a dismissal changes neither the field nor the stored
 * preference.
 */
package app.adb;

import android.widget.CheckBox;

import dev.tvdebloater.adbprobe.MainActivity;

/** The app's own settings (prefs "ui"): advancedMode lets the basic cleanup choose single apps. */
public final class SettingsDialog {
    public MainActivity activity;
    public boolean advancedMode;

    public void show() {
        CheckBox advanced = new CheckBox(activity);
        advanced.setText(activity.localize("advanced_mode_help"));
        advanced.setChecked(advancedMode);
        new ScrollDialogBuilder(activity).setTitle(activity.localize("advanced_mode")).setView(advanced)
                .setNegativeButton(activity.localize("cancel"), null)
                .setPositiveButton(activity.localize("confirm"), (dialog, which) -> {
                    advancedMode = advanced.isChecked();
                    // apply() writes in the background, but the field set just above already holds
                    // the new value for the running app.
                    activity.getSharedPreferences("ui", 0).edit().putBoolean("advanced_mode", advancedMode).apply();
                }).show();
    }
}
