package bt.signer;

import org.json.JSONObject;

/**
 * One summary per sign task: begun by Main before signing, filled by the PKCS#11 signer, and
 * written once as a single JSON line to the Debug log. Nothing is sent anywhere.
 */
public final class SigningTelemetry {
	/**
	 * One task at a time: begin replaces an unfinished summary without writing it.
	 */
	private static JSONObject current;
	private static long startedAt;

	private SigningTelemetry() {
	}

	public static synchronized void begin(int files) {
		current = new JSONObject();
		current.put("files", files);
		startedAt = System.currentTimeMillis();
	}

	public static synchronized void setToken(String providerName, String tokenLabel, String kind) {
		// Setters called before begin or after emit are ignored.
		if (current == null) return;
		// JSONObject.NULL keeps the key in the line, since putting a null value removes the key.
		current.put("provider", providerName == null ? JSONObject.NULL : providerName);
		current.put("tokenLabel", tokenLabel == null ? JSONObject.NULL : tokenLabel);
		current.put("kind", kind == null ? JSONObject.NULL : kind);
	}

	public static synchronized void setAlwaysAuth(boolean alwaysAuth) {
		if (current == null) return;
		current.put("alwaysAuth", alwaysAuth);
	}

	public static synchronized void emit() {
		if (current == null) return;
		current.put("elapsedMs", System.currentTimeMillis() - startedAt);
		Debug.info("SigningTelemetry: %s", current.toString());
		// The summary is cleared, so each one is written once and a second emit does nothing.
		current = null;
	}
}
