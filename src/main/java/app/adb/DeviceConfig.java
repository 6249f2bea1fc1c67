/*
 * Holds mutable connection settings for one ADB device. A device is either created fresh with a
 * random id or rebuilt from JSON, and toJson writes it back with the same keys.
 */
package app.adb;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceConfig {
	public String id, name, host;
	public int port, userId;
	public boolean useTls, autoTransport;
	public String fingerprint = "", identity = "";

	public DeviceConfig(String name, String host, int port, boolean tls, int user) {
		id = UUID.randomUUID().toString();
		this.name = name;
		this.host = host;
		this.port = port;
		useTls = tls;
		userId = user;
	}

	public DeviceConfig(JSONObject o) {
		id = o.optString("id");
		name = o.optString("name");
		host = o.optString("host");
		// Missing keys fall back to port 5555, TLS on and autoTransport off; text fields fall back
		// to whatever optString returns for an absent key.
		port = o.optInt("port", 5555);
		userId = o.optInt("user");
		useTls = o.optBoolean("tls", true);
		autoTransport = o.optBoolean("autoTransport", false);
		fingerprint = o.optString("fingerprint");
		identity = o.optString("identity");
	}

	public final JSONObject toJson() throws JSONException {
		// userId is written under "user", the key the JSON constructor reads, so a toJson result
		// round-trips.
		return new JSONObject().put("id", id).put("name", name).put("host", host).put("port", port).put("user", userId)
				.put("tls", useTls).put("autoTransport", autoTransport).put("fingerprint", fingerprint)
				.put("identity", identity);
	}
}
