/*
 * Holds the sender class name, fixed at construction, for MailActivity to load. Also holds a
 * string key/value map that the loaded sender receives through setMailActivityInfo.
 */
package PrireDex.Workflow.Activity;

import java.util.HashMap;

public class MailActivityInfo {
	private final String sendMailClassName;
	private final HashMap<String, String> info = new HashMap<String, String>();

	public MailActivityInfo(String sendMailClassName) {
		this.sendMailClassName = sendMailClassName;
	}

	public String getSendMailClassName() {
		return sendMailClassName;
	}

	public void put(String key, String value) {
		info.put(key, value);
	}

	public String get(String key) {
		return info.get(key);
	}
}
