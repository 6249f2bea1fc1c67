/*
 * Dialog button handler for a batch action: on click it hands the stored profile and selection to
 * MainActivity.runPackageAction together with the two checkbox states. The fields are filled in by
 * whoever builds the dialog and must be set before the click.
 */
package app.adb;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import app.devicestore.DeviceStore;

import dev.tvdebloater.adbprobe.MainActivity;

import java.util.Collections;

public final class BatchApplyListener implements DialogInterface.OnClickListener {
    public MainActivity activity;
    public ProductInfo selection;
    public DeviceConfig profile;
    public CheckBox optionBoxA;
    public CheckBox optionBoxB;

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int n) {
        final MainActivity activity = this.activity;
        final DeviceConfig profile = this.profile;
        final ProductInfo selection = this.selection;
        final CompoundButton optionBoxA = this.optionBoxA;
        final CompoundButton optionBoxB = this.optionBoxB;
        final DeviceStore appComponent = MainActivity.appComponent;
        // An empty list is passed as the third argument and false as the fifth; only the
        // checkboxes vary between clicks.
        activity.runPackageAction(profile, selection, Collections.emptyList(), optionBoxA.isChecked(), false, optionBoxB.isChecked());
    }
}
