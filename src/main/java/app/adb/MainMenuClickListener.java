/*
 * Routes clicks from MainActivity's menus and dialogs by kind: safety acknowledgement, the batch
 * menu, language, settings, vendor recommendations, batch command choice, and any other kind
 * finishes the activity. Several cases build a follow-up dialog with ScrollDialogBuilder, whose
 * item labels come from a LabelMapper and whose listener is another instance of this class or a
 * ConfirmDialogListener. The indices used in the labels and in the listeners must stay in step.
 */
package app.adb;

import android.app.AlertDialog;
import android.content.DialogInterface;

import app.devicestore.DeviceStore;

import dev.tvdebloater.adbprobe.MainActivity;

import java.lang.invoke.VarHandle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

public final class MainMenuClickListener implements DialogInterface.OnClickListener {
    public MainActivity activity;
    public final int kind;

    public MainMenuClickListener(final int kind) {
        this.kind = kind;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        final int kind = this.kind;
        // Start index for the select-all loop.
        final int n2 = 0;
        final MainActivity activity = this.activity;
        switch (kind) {
            case 0: {
                final DeviceStore appComponent = MainActivity.appComponent;
                // The acknowledgement is saved before the guide opens at its first step.
                activity.getSharedPreferences("ui", 0).edit().putBoolean("v4_safety_ack", true).apply();
                activity.showGuideStep(0);
                break;
            }
            case 1: {
                // Batch menu: which selects the entry. Entries 3 to 6 act at once and return;
                // entries 1 and 2 change the selection and fall through to the redraw; 0 opens the
                // command list; any other index does nothing.
                final Set selectedPackages = activity.selectedPackages;
                final int n3 = which;
                switch (n3) {
                    default: {
                        return;
                    }
                    case 6: {
                        activity.batchRunner.cancelPending();
                        activity.statusText.setText(activity.localize("cancelled"));
                        return;
                    }
                    case 5: {
                        activity.loadMetadata();
                        return;
                    }
                    case 4: {
                        // Entries 3 and 4 store their own index in retryCount before the refresh.
                        activity.retryCount = 4;
                        activity.refreshUi();
                        return;
                    }
                    case 3: {
                        activity.retryCount = 3;
                        activity.refreshUi();
                        return;
                    }
                    case 2: {
                        selectedPackages.clear();
                        break;
                    }
                    case 1: {
                        // Feature code 6 guards both select-all and the command list; a refusal
                        // leaves the selection unchanged.
                        if (!activity.checkFeatureAccess(activity.localize("batch_actions"), 6)) {
                            return;
                        }
                        final ArrayList visiblePackages = activity.getVisiblePackages();
                        for (int size = visiblePackages.size(), i = n2; i < size; ++i) {
                            final PackageStatus packageRecord = (PackageStatus) visiblePackages.get(i);
                            // Critical packages are added only in expertMode; the Set makes
                            // selecting an already selected package harmless.
                            if (activity.expertMode || !packageRecord.critical) {
                                selectedPackages.add(packageRecord.packageName);
                            }
                        }
                        break;
                    }
                    case 0: {
                        if (!activity.checkFeatureAccess(activity.localize("batch_actions"), 6)) {
                            return;
                        }
                        final AlertDialog.Builder builder = new ScrollDialogBuilder(activity).setTitle(activity.localize("batch_actions"));
                        final Stream stream = Arrays.stream(Command.values());
                        final LabelMapper labelMapper = new LabelMapper(4);
                        labelMapper.activity = activity;
                        VarHandle.storeStoreFence();
                        // Labels follow Command.values() order, and the kind 6 listener
                        // indexes values()[which], so the two orders must stay the same.
                        final CharSequence[] labels = (CharSequence[]) stream.map(labelMapper).toArray(new StringArrayFactory(3));
                        final MainMenuClickListener listener = new MainMenuClickListener(6);
                        listener.activity = activity;
                        VarHandle.storeStoreFence();
                        builder.setItems(labels, listener).show();
                        return;
                    }
                }
                // Only the clear and select-all entries reach this redraw.
                activity.renderContent(activity.contentContainer);
                break;
            }
            case 2: {
                // which is passed on as the chosen language index.
                MainActivity.setLanguage(activity, which);
                break;
            }
            case 3: {
                final DeviceStore appComponent2 = MainActivity.appComponent;
                activity.showPage("settings");
                break;
            }
            case 4: {
                activity.settings.show();
                break;
            }
            case 5: {
                // which indexes the vendor list. The recommendations list goes to the dialog
                // listener in the same order as the labels built from it.
                final String s = (String) activity.adbSession.recommendations.listPackages().get(which);
                final List recommendations = activity.adbSession.recommendations.findByPackage(s);
                final AlertDialog.Builder builder = new ScrollDialogBuilder(activity).setTitle(s + " \u00b7 " + activity.localize("manual_recommendations"));
                final Stream stream = recommendations.stream();
                final LabelMapper labelMapper = new LabelMapper(5);
                labelMapper.activity = activity;
                VarHandle.storeStoreFence();
                final CharSequence[] labels = (CharSequence[]) stream.map(labelMapper).toArray(new StringArrayFactory(4));
                // The listener gets the same recommendations list the labels came from, so which
                // lines up with the label shown.
                final ConfirmDialogListener listener = new ConfirmDialogListener(1);
                listener.activity = activity;
                listener.list = recommendations;
                VarHandle.storeStoreFence();
                builder.setItems(labels, listener).show();
                break;
            }
            case 6: {
                final DeviceStore appComponent3 = MainActivity.appComponent;
                // which maps straight to a Command by ordinal.
                activity.handleAction(Command.values()[which]);
                break;
            }
            // Kinds 7 and above, and negative kinds, close the activity.
            default: {
                final DeviceStore appComponent4 = MainActivity.appComponent;
                activity.finish();
                break;
            }
        }
    }
}
