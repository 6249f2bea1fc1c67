/*
 * Click handler that shows a stored screenshot: it puts the bytes on the activity, looks up the
 * device named by the entry's "device" value, then calls showScreenshot.
 */
package app.adb;

import android.view.View;

import dev.tvdebloater.adbprobe.MainActivity;

import org.json.JSONObject;

public final class DeviceClickListener implements View.OnClickListener {

	public JSONObject deviceJson;
	public byte[] imageBytes;
	public MainActivity activity;

	@Override
	public final void onClick(View v) {
		final MainActivity activity = this.activity;
		final byte[] iconBytes = this.imageBytes;
		final JSONObject deviceJson = this.deviceJson;
		activity.iconBytes = iconBytes;
		activity.lastDevice = activity.journal.findDevice(deviceJson.optString("device"));
		activity.showScreenshot();
	}
}
