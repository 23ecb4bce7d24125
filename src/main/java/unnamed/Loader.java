package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import yandexmaps.YandexMapsMidlet;

public final class Loader implements Runnable {
	private String target, text, phone;
	private byte kind = 0;
	public static boolean launched = false;
	/**
	 * Volatile because another thread polls this value while run is still working.
	 */
	public volatile int status;
	
	public Loader(String number) {
		status = 0;
		this.phone = number;
		this.kind = 1;
	}
	
	public Loader(String target, String text, byte kind) {
		status = 0;
		this.target = target; 
		this.text = text; 
		this.kind = kind; 
	}
	
	public final void run() {
		if (kind == 2) {
			String num = target;
			String whatToSpeak = text;
			MessageConnection conn = null;
			try {
				StringBuffer connBuff = new StringBuffer();
				connBuff.append("sms://").append(num);
				// The ":0" suffix is added only when the vendor code is 6.
				if (DeviceVendor.getVendor() == 6) connBuff.append(":0");
				conn = (MessageConnection)Connector.open(connBuff.toString());
				TextMessage msg = (TextMessage)conn.newMessage("text");
				msg.setPayloadText(whatToSpeak);
				conn.send(msg);
				if (AppConfig.operatorIndex == 0)
					ContactsManager.getInstance().editedContact = null;
				status = 1;
			} catch (SecurityException se) { 
				status = 2; 
			} catch (Exception e) { 
				status = 3; 
			} finally {
				// Closed in finally so the connection is released after both success and failure.
				if (conn != null)
					try {
						conn.close();
					} catch (Exception e) { }
			}
		} else {
			if (kind == 3) {
				dial(target);
			} else {
				dial(phone);
			}
		}
	}
	
	private void dial(String phone) {
		StringBuffer buff = new StringBuffer();
		if (kind == 3) buff.append("tel:");
		buff.append(phone);
		String ps = buff.toString();
		try {
			// Reset first so that a request that throws leaves launched false.
			launched = false;
			launched = YandexMapsMidlet.midlet.platformRequest(ps);
			status = 1;
		} catch (SecurityException se) {
			status = 2;
		} catch (Exception e) {
			status = 3;
		}
	}
}
