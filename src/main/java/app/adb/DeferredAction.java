/*
 * Deferred call that hands a connection and device to MainActivity.onDeviceChanged when perform
 * runs. Mode 1 first calls requirePremium(10); every other mode goes straight to onDeviceChanged.
 * All three fields must be set before perform.
 */
package app.adb;

import dev.tvdebloater.adbprobe.MainActivity;

public final class DeferredAction {

	public final int mode;
	public DeviceConfig device;
	public MainActivity activity;
	public AdbConnection response;

	public DeferredAction(int m0)
	{
		mode = m0;
	}

	public final void perform() {
		int m0= mode;
		switch(m0)
		{
			default:
			{
				final MainActivity activity = this.activity;
				final DeviceConfig device = this.device;
				final AdbConnection connection = this.response;
				activity.onDeviceChanged(connection, device);
				break;
			}
			case 0:
			{
				final MainActivity activity = this.activity;
				final DeviceConfig device = this.device;
				final AdbConnection connection = this.response;
				activity.onDeviceChanged(connection, device);
				break;
			}
			case 1: 
			{
				final MainActivity a0 = this.activity;
				final DeviceConfig d0 = this.device;
				final AdbConnection response = this.response;

				// Mode 1 is the variant RuleTask installs as the shell session guard.
				a0.requirePremium(10);
				a0.onDeviceChanged(response, d0);
				break;
			}
		}
    }
}
