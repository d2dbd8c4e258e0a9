/*
 * Builds one shared object holding a consumer key and secret read from the asset cipher.txt. The
 * asset's lines are joined, Base64-decoded, decrypted with AES/CBC/PKCS5Padding using the class's
 * fixed key and IV, and parsed as XML, keeping the text of the consumerKey and consumerSecret
 * elements. getInstance loads it lazily under a lock; a failed load yields null.
 */
package cn.ralnevan.g13000341;

import android.content.Context;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class Decript {
	/**
	 * Element names whose text the parser keeps.
	 */
	private static final String CONSUMERKEY = "consumerKey";

	private static final String CONSUMERSECRET = "consumerSecret";

	private final String consumerKey;

	private final String consumerSecret;

	/**
	 * Shared instance, set on the first successful load; stays null while loading fails.
	 */
	private static Decript decript = null;

	private static Object lock = new Object();

	/**
	 * Decrypted XML from the last load.
	 */
	private static byte[] cipherData;

	/**
	 * A 32-byte key means AES-256; the 16-byte IV matches the AES block size.
	 */
	private static final byte keyBytes[] = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	private static final byte ivBytes[] = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	private Decript(String consumerKey, String consumerSecret) {
		super();
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
	}

	public static Decript getInstance(Context context) {
		// The lock makes the null check and the load one step, so concurrent first calls load only
		// once; a null result leaves the field empty and the next call tries again.
		synchronized (lock) {
			if (decript == null) {
				decript = loadConfigFromAsset(context);
			}
		}
		return decript;
	}

	public String getConsumerKey() {
		return consumerKey;
	}

	public String getConsumerSecret() {
		return consumerSecret;
	}

	private static Decript loadConfigFromAsset(Context context) {
		Decript ret = null;
		InputStream is = null;
		try {
			is = context.getAssets().open("cipher.txt");
			if (is != null) {
				// Line breaks are dropped while joining; only the Base64 text itself is needed.
				BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				StringBuffer sb = new StringBuffer();
				String str = null;
				while (true) {
					str = br.readLine();
					if (str == null) {
						break;
					} else {
						sb.append(str);
					}
				}
				String sbs = sb.toString();
				String consumerKey = null;
				String consumerSecret = null;
				// Decodes the Base64 text, then decryptAES decrypts it with keyBytes and ivBytes.
				cipherData = decryptAES(null, null, Base64.decode(sbs, Base64.DEFAULT));
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
				XmlPullParser xpp = factory.newPullParser();
				// The decrypted bytes become a string in the platform default charset.
				xpp.setInput(new StringReader(new String(cipherData)));
				int state = -1;
				// state tracks which wanted element is open: its start tag sets 1 or 2 and any end
				// tag resets it to -1, so whitespace between elements is ignored. A repeated
				// element overwrites the earlier value; a missing one leaves null.
				for (int eventType = xpp.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xpp.next()) {
					if (eventType == XmlPullParser.START_TAG) {
						String tag = xpp.getName();
						if (CONSUMERKEY.equals(tag)) {
							state = 1;
						} else if (CONSUMERSECRET.equals(tag)) {
							state = 2;
						}
					} else if (eventType == XmlPullParser.END_TAG) {
						state = -1;
					} else if (eventType == XmlPullParser.TEXT) {
						switch (state) {
						case 1:
							consumerKey = xpp.getText();
							break;
						case 2:
							consumerSecret = xpp.getText();
							break;
						}
					}
				}
				ret = new Decript(consumerKey, consumerSecret);
			}
		} catch (Exception e) {
			// nothing to do
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
					// nothing to do
				}
			}
		}
		// Any exception while reading, decrypting or parsing leaves ret null.
		return ret;
	}

	public static byte[] decryptAES(byte[] iv, byte[] key, byte[] dec) throws NoSuchAlgorithmException,
			NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException,
			BadPaddingException, UnsupportedEncodingException {
		AlgorithmParameterSpec ivSpec = new IvParameterSpec(ivBytes);
		SecretKeySpec newKey = new SecretKeySpec(keyBytes, "AES");
		// A wrong key or corrupt data usually fails the padding check in doFinal.
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, newKey, ivSpec);
		return cipher.doFinal(dec);
	}
}
