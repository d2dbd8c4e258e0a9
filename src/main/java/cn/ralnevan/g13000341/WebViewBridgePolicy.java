package cn.ralnevan.g13000341;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import cn.ralnevan.g13000341.local.Config;

import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.social.common.RemoteNotificationPayload;
import com.ralnevan.android.social.common.Service;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebViewBridgePolicy {
	public static final String CUSTOM_COMMAND_PREFIX = "shellapp://";

	/**
	 * Appended to the device id before hashing in the ANDROID_UNIQUE_ID command, so the token
	 * depends on both values.
	 */
	private static final String TOKEN_SALT = "TOKEN_SALT_PLACEHOLDER";
	private static final String TAG = WebViewBridgePolicy.class.getSimpleName();
	/**
	 * Maps the command key, which is the second path segment, to one of the int ids below; it is
	 * filled once in the static block and only read afterwards. A key that is not in the map gives
	 * null and handleCommand ignores it.
	 */
	private static final HashMap<String, Integer> sCommandMap = new HashMap<String, Integer>();
	private static WebViewBridgePolicy webViewBridgePolicy = null;
	/**
	 * Notification data rendered into RemoteNotification.getPayload; when it is null the script's
	 * getPayload returns null.
	 */
	private RemoteNotificationPayload payload = null;
	/**
	 * Layout params that show_head_foot gives back to the WebView; set by setWebViewParams or
	 * saved by hide_head_foot.
	 */
	private ViewGroup.LayoutParams params;
	/**
	 * Copy of params with the height raised to the screen height, applied while the header and
	 * footer are hidden.
	 */
	private ViewGroup.LayoutParams newparams;

	/**
	 * Command ids used as switch labels in handleCommand; each one must stay distinct and match
	 * its entry in sCommandMap.
	 */
	private static final int SET_HEADER_LAYOUT = 1;
	private static final int SET_FOOTER_LAYOUT = 2;
	private static final int SHOW_BANK_UI = 3;
	private static final int OPEN_DOCUMENT = 4;
	private static final int SHOW_LOGOUT_DIALOG = 5;
	private static final int OPEN_URL_WITH_BROWSER = 6;
	private static final int OPEN_USER_PROFILE = 7;
	private static final int SOUNDEFFECT_PLAY = 8;
	private static final int MUSIC_PLAY = 9;
	private static final int MUSIC_STOP = 10;
	private static final int MUSIC_PAUSE = 11;
	private static final int MUSIC_RESUME = 12;
	private static final int ANDROID_UNIQUE_ID = 13;
	private static final int HIDE_HEAD_FOOT = 14;
	private static final int SHOW_HEAD_FOOT = 15;
	private static final String COMMAND_SHELLAPP = "shellapp";
	private static final String COMMAND_SHELLAPP_SETHEADERLAYOUT = "setheaderlayout";
	private static final String COMMAND_SHELLAPP_SETFOOTERLAYOUT = "setfooterlayout";
	private static final String COMMAND_SHELLAPP_SHOWBANKUI = "showbankui";
	private static final String COMMAND_SHELLAPP_OPENDOCUMENT = "opendocument";
	private static final String COMMAND_SHELLAPP_SHOWLOGOUTDIALOG = "showlogoutdialog";
	private static final String COMMAND_SHELLAPP_OPENURLWITHBROWSER = "openurlwithbrowser";
	private static final String COMMAND_SHELLAPP_OPENUSERPROFILE = "openuserprofile";
	private static final String COMMAND_SHELLAPP_SOUNDEFFECT_PLAY = "soundeffect_play";
	private static final String COMMAND_SHELLAPP_MUSIC_PLAY = "music_play";
	private static final String COMMAND_SHELLAPP_MUSIC_STOP = "music_stop";
	private static final String COMMAND_SHELLAPP_MUSIC_PAUSE = "music_pause";
	private static final String COMMAND_SHELLAPP_MUSIC_RESUME = "music_resume";
	/**
	 * The injected getDeviceID function uses exactly this spelling, so the two must change
	 * together.
	 */
	private static final String COMMAND_SHELLAPP_ANDROID_UNIQUE_ID = "android_unipue_id";
	private static final String COMMAND_SHELLAPP_HIDE_HEAD_FOOT = "hide_head_foot";
	private static final String COMMAND_SHELLAPP_SHOW_HEAD_FOOT = "show_head_foot";
	private static final String HTTP_PREFIX = "http://";
	private static final String HTTPS_PREFIX = "https://";
	/**
	 * A JavaScript undefined argument becomes this text when concatenated into the command URL;
	 * for example setLayout() sends name=undefined, which hides the bar.
	 */
	private static final String JAVASCRIPT_UNDEFINED = "undefined";

	/**
	 * Runtime version from AbstractConfig; it stays "-1" if the package lookup in the constructor
	 * fails.
	 */
	private String mVersion = "-1";

	private LayoutController mLayoutController = null;
	private Context mContext = null;
	// apk version name
	private String mVersionName = "";
	private String mVersionCode = "";
	private String mUniqueId = "";
	private String mMarketCode = "";
	/**
	 * Script cached by the last initJS run that found a layout; it is empty until such a run.
	 */
	private String mJS = "";
	private RalnevanWebView mWebView;
	// external domain list.
	private ArrayList<String> domainList;

	static {
		// Every command key used by the script needs an entry here, or handleCommand ignores it.
		sCommandMap.put(COMMAND_SHELLAPP_SETHEADERLAYOUT, SET_HEADER_LAYOUT);
		sCommandMap.put(COMMAND_SHELLAPP_SETFOOTERLAYOUT, SET_FOOTER_LAYOUT);
		sCommandMap.put(COMMAND_SHELLAPP_SHOWBANKUI, SHOW_BANK_UI);
		sCommandMap.put(COMMAND_SHELLAPP_OPENDOCUMENT, OPEN_DOCUMENT);
		sCommandMap.put(COMMAND_SHELLAPP_SHOWLOGOUTDIALOG, SHOW_LOGOUT_DIALOG);
		sCommandMap.put(COMMAND_SHELLAPP_OPENUSERPROFILE, OPEN_USER_PROFILE);
		sCommandMap.put(COMMAND_SHELLAPP_OPENURLWITHBROWSER,
				OPEN_URL_WITH_BROWSER);
		sCommandMap.put(COMMAND_SHELLAPP_SOUNDEFFECT_PLAY, SOUNDEFFECT_PLAY);
		sCommandMap.put(COMMAND_SHELLAPP_MUSIC_PLAY, MUSIC_PLAY);
		sCommandMap.put(COMMAND_SHELLAPP_MUSIC_STOP, MUSIC_STOP);
		sCommandMap.put(COMMAND_SHELLAPP_MUSIC_PAUSE, MUSIC_PAUSE);
		sCommandMap.put(COMMAND_SHELLAPP_MUSIC_RESUME, MUSIC_RESUME);
		sCommandMap.put(COMMAND_SHELLAPP_ANDROID_UNIQUE_ID, ANDROID_UNIQUE_ID);
		sCommandMap.put(COMMAND_SHELLAPP_HIDE_HEAD_FOOT, HIDE_HEAD_FOOT);
		sCommandMap.put(COMMAND_SHELLAPP_SHOW_HEAD_FOOT, SHOW_HEAD_FOOT);

	}

	/**
	 * WebView used by the ANDROID_UNIQUE_ID and head/foot commands; it must be set before those
	 * commands arrive.
	 */
	public void setWebView(RalnevanWebView webView) {
		mWebView = webView;
	}

	/**
	 * Lets the caller supply the layout that show_head_foot restores; a later hide_head_foot
	 * overwrites it with the WebView's current params.
	 */
	public void setWebViewParams(ViewGroup.LayoutParams p) {
		params = p;
	}

	/**
	 * Reads version and device values once. If getPackageInfo throws NameNotFoundException, the
	 * unique id, market code and runtime version are never read and keep their defaults.
	 */
	private WebViewBridgePolicy(Context context) {
		mContext = context;

		PackageInfo pInfo;
		try {
			pInfo = context.getPackageManager().getPackageInfo(
					mContext.getPackageName(),
					PackageManager.GET_META_DATA);
			mVersionName = String.valueOf(pInfo.versionName);
			mVersionCode = String.valueOf(pInfo.versionCode);
			mUniqueId = getUniqueId(context);
			mMarketCode = AbstractConfig.getInstance(context).getMarketCode();
			mVersion = AbstractConfig.getInstance(context).getVersion();

		} catch (PackageManager.NameNotFoundException nnfe) {

		}
	}

	/**
	 * Creates the instance on the first call with that call's context; contexts passed on later
	 * calls are ignored, and the first one stays held in the static field.
	 */
	static WebViewBridgePolicy getInstance(Context context) {
		if (webViewBridgePolicy == null) {
			webViewBridgePolicy = new WebViewBridgePolicy(context);
		}
		return webViewBridgePolicy;
	}

	/**
	 * Takes the first id it can get: the telephony device id, then the Wi-Fi MAC address, then a
	 * fixed fallback string, which is also logged as an error.
	 */
	private String getUniqueId(Context context) {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		String uniqueId = tm.getDeviceId();
		if (uniqueId == null) {
			WifiManager wm = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			uniqueId = wm.getConnectionInfo().getMacAddress();

			if (uniqueId == null) {
				android.util.Log.e(TAG, "Device has no Telephony or Wifi ID");
				uniqueId = "DEADBEEF";
			}
		}
		return uniqueId;
	}

	/**
	 * Reads the Settings.Secure ANDROID_ID for the given context; it is separate from the id
	 * cached in mUniqueId.
	 */
	public String getAndroidId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}

	/**
	 * Rebuilds the script on every call so that the latest payload and layout size are included;
	 * setLayoutController must have been called first, because initJS reads the controller.
	 */
	public String getPresetJS() {

		initJS();
		return mJS;

	}

	/**
	 * Also builds the script right away, so the controller passed here must not be null.
	 */
	public void setLayoutController(LayoutController controller) {
		mLayoutController = controller;
		initJS();
	}

	/**
	 * Turns the payload into a JavaScript object literal, then fills the bridge script with the
	 * layout size, version values, unique id and that literal; when the controller has no layout,
	 * mJS keeps its previous value.
	 */
	private void initJS() {
		// With no payload the literal is "null;", so getPayload returns null; the semicolon ends
		// the var assignment in the script.
		String payloadObjectString = "null;";
		if (payload != null) {
			payloadObjectString = String.format(
					"{message:'%s', collapseKey:'%s', style:'%s', iconUrl:'%s'",
					escapeJsString(payload.getMessage()),
					escapeJsString(payload.getCollapseKey()),
					escapeJsString(payload.getStyle()),
					escapeJsString(payload.getIconUrl()));

			// Example: extras {a=1} first append ", extras:{'a': '1', ", the trim drops the last
			// ", ", and the two closings give "...extras:{'a': '1'}};", one brace for extras and
			// one for the object.
			if (!payload.getExtras().isEmpty()) {
				payloadObjectString += ", extras:{";

				for (Map.Entry<String, String> e : payload.getExtras()
						.entrySet()) {
					payloadObjectString += String.format("'%s': '%s', ",
							escapeJsString(e.getKey()),
							escapeJsString(e.getValue()));
				}

				// Runs only when the map is not empty, so a trailing ", " is always there to
				// remove.
				payloadObjectString = payloadObjectString.substring(0,
						payloadObjectString.length() - 2);
				payloadObjectString += "}";
			}
			payloadObjectString += "};";
		}

		SACLayout layout = mLayoutController.getSACLayout();
		// The script ends by firing onShellAppReady once per page: the first injection reads the
		// undefined hasshellappready, which throws, and the catch defines it; later injections
		// find it and skip the event. Height, width and version code are inserted without quotes,
		// as numbers.
		if (layout != null) {
			// fills in webview height and width, app version name and code,
			// market code, runtime version, unique id and notification payload
			mJS = String
					.format("javascript: function invokeNative(com) {"
							+ "  var iframe = document.createElement('IFRAME');"
							+ "  iframe.setAttribute('src', com);"
							+ "  document.documentElement.appendChild(iframe);"
							+ "  iframe.parentNode.removeChild(iframe);"
							+ "  iframe = null;"
							+ "};"
							+ "var ShellApp = function() {"
							+ "  this.Header = new Header();"
							+ " "
							+ "  this.Footer = new Footer();"
							+ " "
							+ "  this.Service = new Service();"
							+ " "
							+ "  this.WebView = new WebView();"
							+ " "
							+ "  this.App = new App();"
							+ " "
							+ "  this.Device = new Device();"
							+ " "
							+ "  this.RemoteNotification = new RemoteNotification();"
							+ " "
							+ "  this.SoundEffect = new SoundEffect();"
							+ " "
							+ "  this.Music = new Music();"
							+ " "
							+ "};"
							+ "function Header() {"
							+ " "
							+ "  this.setLayout = function(name) {"
							+ "    invokeNative('shellapp:///shellapp/setheaderlayout?name='+name);"
							+ "  };"
							+ "};"
							+ "function Footer() {"
							+ " "
							+ "  this.setLayout = function(name) {"
							+ "    invokeNative('shellapp:///shellapp/setfooterlayout?name='+name);"
							+ "  };"
							+ "};"
							+ "function Service() {"
							+ " "
							+ "  this.showBankUI = function() {"
							+ "    invokeNative('shellapp:///shellapp/showbankui');"
							+ "  };"
							+ "  this.getDeviceID = function() {"
							+ "    invokeNative('shellapp:///shellapp/android_unipue_id');"
							+ "  };"
							+ "  this.hideHeadFoot = function() {"
							+ "    invokeNative('shellapp:///shellapp/hide_head_foot');"
							+ "  };"
							+ "  this.showHeadFoot = function() {"
							+ "    invokeNative('shellapp:///shellapp/show_head_foot');"
							+ "  };"
							+ "  this.openDocument = function(pageType) {"
							+ "    invokeNative('shellapp:///shellapp/opendocument?pageType='+pageType);"
							+ "  };"
							+ "  this.showLogoutDialog = function() {"
							+ "    invokeNative('shellapp:///shellapp/showlogoutdialog');"
							+ "  };"
							+ "  this.openUserProfile = function(userId) {"
							+ "    invokeNative('shellapp:///shellapp/openuserprofile?userId='+userId);"
							+ "  };"
							+ "  this.DocType = new DocType();"
							+ " "
							+ "};"
							+ "function DocType() {"
							+ " "
							+ "  this.CONTACT = 'contact';"
							+ "  this.LEGAL = 'legal';"
							+ "  this.AGREEMENT = 'agreement';"
							+ "};"
							+ "function WebView() {"
							+ " "
							+ "  this.getHeight = function() {"
							+ "    return %s;"
							+ "  };"
							+ "  this.getWidth = function() {"
							+ "    return %s;"
							+ "  };"
							+ "};"
							+

							"function App() {"
							+ " "
							+ "  this.getVersionName = function() {"
							+ "    return '%s';"
							+ "  };"
							+ "  this.getVersionCode = function() {"
							+ "    return %s;"
							+ "  };"
							+ "  this.getMarketCode = function() {"
							+ "    return '%s';"
							+ "  };"
							+ "  this.getRuntimeVersion = function() {"
							+ "    return '%s';"
							+ "  };"
							+ "};"
							+ "function Device() {"
							+ "   this.getUniqueId = function() {"
							+ "     return '%s';"
							+ "  };"
							+ "  this.openURLWithBrowser = function(url) {"
							+ "    invokeNative('shellapp:///shellapp/openurlwithbrowser?url='+escape(url));"
							+ "  };"
							+ "};"
							+ "function RemoteNotification() {"
							+ "   this.getPayload = function() {"
							+ "       var object ="
							+ "       %s"
							+ "       return object;"
							+ "  };"
							+ "};"
							+ "function SoundEffect() {"
							+ " "
							+ "  this.play = function(soundId) {"
							+ "       invokeNative('shellapp:///shellapp/soundeffect_play?soundId='+soundId);"
							+ "  };" + "};"
							+ "function Music() {"
							+ " "
							+ "  this.play = function(musicId, duration, loop) {"
							+ "       invokeNative('shellapp:///shellapp/music_play?musicId='+musicId+'&duration='+duration+'&loop='+loop);"
							+ "  };"
							+ "  this.stop = function(duration) {"
							+ "       invokeNative('shellapp:///shellapp/music_stop?duration='+duration);"
							+ "  };"
							+ "  this.pause = function(duration) {"
							+ "       invokeNative('shellapp:///shellapp/music_pause?duration='+duration);"
							+ "  };"
							+ "  this.resume = function(duration) {"
							+ "       invokeNative('shellapp:///shellapp/music_resume?duration='+duration);"
							+ "  };" + "};"
							+ "window.ralnevan = new Ralnevan();"

							+ "function Ralnevan() {" + " " + "  this.shellapp = new ShellApp();" + " " + "};"

							+ "try {" + "  if(hasshellappready) {};" + "} catch(e) {"
							+ "  hasshellappready = true;" + " "
							+ "  var shellappreadyevent = document.createEvent('Event');"
							+ "  shellappreadyevent.initEvent('onShellAppReady', true, true);"
							+ "  document.dispatchEvent(shellappreadyevent);" + "}", layout.webview.height,
							layout.webview.width, mVersionName, mVersionCode,
							mMarketCode, mVersion, mUniqueId, payloadObjectString);
		}
	}

	// encodes a value for use inside a single-quoted JavaScript string literal
	private static String escapeJsString(String value) {
		// String.valueOf turns a null getter result into the text "null".
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
					|| (c >= '0' && c <= '9') || c == ' ' || c == '.'
					|| c == ',' || c == '_' || c == '-' || c == ':'
					|| c == '/' || c == '?' || c == '=' || c == '!') {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}

	// return false if the WebView should load this url itself,
	// true if it was handled here
	public boolean handleUrl(Context context, WebView webview, String url) {
		// Command URLs always return true, whether they parse, are unknown or fail.
		if (url.startsWith(CUSTOM_COMMAND_PREFIX)) {
			try {
				Uri uri = Uri.parse(url);
				List<String> paths = uri.getPathSegments();
				if (paths.size() < 2) {
					// wrong format
				} else if (COMMAND_SHELLAPP.equals(paths.get(0))) {
					handleCommand(paths.get(1), uri);
				}
			} catch (Exception e) {
				// Do nothing.
			}
			// Exceptions from parsing or from handleCommand, such as a bad number in a music
			// command, are swallowed by the catch above, and handleCommand's return value is not
			// used.
			return true;
		} else if (domainList == null) {

			// With no domain list, every non-command URL ends at the final return true, so the
			// WebView loads none of them.
			android.util.Log.i("test", "domainList==null");

		} else {

			Uri uri = Uri.parse(url);
			// the host may be null for malformed urls.
			if (uri.getHost() != null) {
				// Example: entry x.y matches hosts x.y and a.x.y, while entry .x.y matches a.x.y
				// but not x.y. A match returns false so the WebView loads the page in place.
				for (String domain : domainList) {
					// a leading dot matches the domain as a suffix.
					if (domain.startsWith(".")) {
						if (uri.getHost().endsWith(domain))
							return false;
					} else {
						// the domain name just the host.
						if (uri.getHost().equals(domain))
							return false;
						// also match subdomains of the domain.
						String dotDomain = "." + domain;
						if (uri.getHost().endsWith(dotDomain))
							return false;
					}
				}

				// An unlisted http or https URL, in any letter case, opens in an outside browsing
				// activity; other schemes are dropped but still count as handled.
				if ((url.toLowerCase().startsWith(HTTP_PREFIX))
						|| (url.toLowerCase().startsWith(HTTPS_PREFIX))) {
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(url));
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					// Lets startActivity succeed even when mContext is not an Activity.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(intent);
				}
				return true;
			}
		}
		// Reached when the domain list or the host is null.
		return true;
	}

	// returns true only when a layout command finds no layout controller
	// or the layout call fails; otherwise false.
	private synchronized boolean handleCommand(String command, Uri orgUri) {
		// Synchronized on the shared instance, so only one command runs at a time.
		Integer comId = sCommandMap.get(command);
		if (comId == null) {
			// Do nothing
		} else {
			switch (comId) {
			case SET_HEADER_LAYOUT:
			case SET_FOOTER_LAYOUT:
				// Only the layout commands check for a controller; the sound and head/foot
				// commands below assume it is set.
				if (mLayoutController == null) {
					android.util.Log.i(TAG, "No layout controller!!");
					return true;
				}

				String name = orgUri.getQueryParameter("name");
				// An empty or missing name hides the bar, the same as the text undefined.
				if (!TextUtils.isEmpty(name)) {
					try {
						if (comId == SET_HEADER_LAYOUT) {

							if (name.equals(JAVASCRIPT_UNDEFINED)) {
								mLayoutController.hideHeader();
							} else {
								mLayoutController.showHeader(name);
							}
						} else {

							if (name.equals(JAVASCRIPT_UNDEFINED)) {
								mLayoutController.hideFooter();
							} else {
								mLayoutController.showFooter(name);
							}
						}
					} catch (Exception e) {
						// A failing show or hide call ends the command and returns true.
						return true;
					}

				} else {
					if (comId == SET_HEADER_LAYOUT)
						mLayoutController.hideHeader();
					else
						mLayoutController.hideFooter();
				}
				break;

			case SHOW_BANK_UI:
				// The dismiss callback only logs; nothing is sent back to the page.
				Service.showBankUi(new Service.OnDialogComplete() {

					@Override
					public void onDismiss() {
						android.util.Log.i(TAG, "showBankUi onDismiss click");
					}

				});
				break;
			case OPEN_DOCUMENT:
				String pageType = orgUri.getQueryParameter("pageType");
				// pageType is passed on as given, for example one of DocType's contact, legal or
				// agreement, and is null if the parameter is absent.
				AbstractConfig.getInstance(mContext).openDocument(pageType);

				break;
			case SHOW_LOGOUT_DIALOG:
				Ralnevan.showLogoutDialog(new Ralnevan.OnLogoutComplete() {

					@Override
					public void onSuccess() {
					}

					@Override
					public void onCancel() {
					}
				});
				break;
			case OPEN_URL_WITH_BROWSER: {
				String url = orgUri.getQueryParameter("url");
				// getQueryParameter decodes the percent escapes added by the script's escape(); a
				// url starting with javascript:, in any letter case, is not launched.
				if (!TextUtils.isEmpty(url)
						&& !url.toLowerCase().startsWith("javascript:")) {
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(url));
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(intent);
				}
				break;
			}
			case OPEN_USER_PROFILE:
				String userId = orgUri.getQueryParameter("userId");
				// userId may look like "prefix:12345"; only the part after the last colon is used
				int index = userId.lastIndexOf(":");
				// With no colon, lastIndexOf gives -1 and substring(0) keeps the whole id; an id
				// ending in a colon gives an empty string, which is skipped below.
				String adjustedUserId = userId.substring(index + 1);

				if (!TextUtils.isEmpty(adjustedUserId)) {
					Service.openUserProfile(adjustedUserId,
							new Service.OnDialogComplete() {
								@Override
								public void onDismiss() {
									android.util.Log.i(TAG,
											"openUserProfile onDismiss click");
								}
							});
				}
				break;
			case SOUNDEFFECT_PLAY:
				// The sound is looked up by its name without extension; a null or empty result
				// plays nothing.
				String seStrippedFileName = Utils
						.stripExtensionFromFileName(orgUri
								.getQueryParameter("soundId"));

				if (null != seStrippedFileName
						&& !TextUtils.isEmpty(seStrippedFileName)) {
					mLayoutController.getSACSound().playSE(seStrippedFileName);
				}
				break;
			case MUSIC_PLAY:
				String musicStrippedFileName = Utils
						.stripExtensionFromFileName(orgUri
								.getQueryParameter("musicId"));

				if (null != musicStrippedFileName
						&& !TextUtils.isEmpty(musicStrippedFileName)) {
					// loop must parse as an int and duration as a float; a missing or bad value
					// throws, handleUrl swallows it, and no music starts. playMusic takes the
					// arguments in the order name, duration, loop.
					int loop = Integer.valueOf(orgUri
							.getQueryParameter("loop"));
					Float duration = Float.valueOf(orgUri
							.getQueryParameter("duration"));
					mLayoutController.getSACSound().playMusic(
							musicStrippedFileName, duration, loop);
				}

				break;
			case MUSIC_STOP:
				// Only stop uses the duration; pause and resume ignore the duration that the
				// script sends.
				Float duration = Float.valueOf(orgUri
						.getQueryParameter("duration"));

				mLayoutController.getSACSound().stopMusic(duration);
				break;
			case MUSIC_PAUSE:
				mLayoutController.getSACSound().pauseMusic();
				break;
			case MUSIC_RESUME:
				mLayoutController.getSACSound().resumeMusic();
				break;
			case ANDROID_UNIQUE_ID: {
				android.util.Log.i("test", "ANDROID_UNIQUE_ID");

				android.util.Log.i("test", "Config.getCustomButtonURL(18) = " + Config.getCustomButtonURL(18));
				// The token is the hex MD5 of the device id followed by TOKEN_SALT, and the device
				// id itself goes in the deviceId parameter; neither value is URL-encoded.
				String token = getMD5((getDeviceId() + TOKEN_SALT).getBytes());
				String url = Config.getCustomButtonURL(18) + "?deviceId="
						+ getDeviceId()
						+ "&token=" + token;
				// The URL goes to the WebView through addStringUrl and is not returned to the
				// script.
				mWebView.addStringUrl(url);

				break;
			}

			case HIDE_HEAD_FOOT:

				mLayoutController.hideFooter();
				mLayoutController.hideHeader();
				// Saves the current params first so that show_head_foot can restore them; the cast
				// needs FrameLayout params, otherwise the command throws and handleUrl swallows
				// the exception.
				params = mWebView.getLayoutParams();
				// a copy, so that params keeps the size that show_head_foot gives back
				newparams = new FrameLayout.LayoutParams((FrameLayout.LayoutParams) params);
				// The WebView takes the full screen height while the bars are hidden.
				newparams.height = mWebView.getScreenHeight();
				mWebView.setLayoutParams(newparams);

				break;

			case SHOW_HEAD_FOOT:
				mLayoutController.showDefaultFooter();
				mLayoutController.showDefaultHeader();
				
				// With no saved params, the WebView keeps its current layout when the default bars
				// return.
				if(params  != null){
				mWebView.setLayoutParams(params);
				}

				break;

			default:
				// No mapped key reaches this, since each of the 15 ids in sCommandMap has its own
				// case above.
				return false;

			}

			return false;
		}

		return false;
	}

	/**
	 * Joins the telephony id and the Wi-Fi MAC with no separator; a null part is written as the
	 * text null, so a device with no telephony id gives "null" followed by the MAC.
	 */
	private String getDeviceId() {

		android.util.Log.i("test", "getMD5  ");

		TelephonyManager tm = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		String imei = tm.getDeviceId();
		android.util.Log.i("test", "imei = " + imei);

		WifiManager wm = (WifiManager) mContext
				.getSystemService(Context.WIFI_SERVICE);
		String wlanMac = wm.getConnectionInfo().getMacAddress();
		android.util.Log.i("test", "wlanMac = " + wlanMac);

		android.util.Log.i("test", "imei+wlanMac = " + imei + wlanMac);

		return imei + wlanMac;
	}

	/**
	 * Returns the 16-byte MD5 digest as 32 lowercase hex characters; a byte below 16 gets a
	 * leading zero, so 0x0a becomes "0a" and not "a", and every byte takes two characters.
	 */
	private String getMD5(byte[] source) {
		byte[] md5Bytes = null;
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.reset();
			md5Bytes = md5.digest(source);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		StringBuffer hexValue = new StringBuffer();
		for (int i = 0; i < md5Bytes.length; i++) {
			int val = md5Bytes[i] & 0xFF;
			if (val < 16) {
				hexValue.append("0");
			}
			hexValue.append(Integer.toHexString(val));
		}
		return hexValue.toString();
	}

	/**
	 * Takes effect only when getPresetJS or setLayoutController next builds the script.
	 */
	public void setRemoteNotificationPayload(RemoteNotificationPayload payload) {
		this.payload = payload;
	}

	/**
	 * After this call, the next script that is built returns null from getPayload.
	 */
	public void deleteRemoteNotificationPayload() {
		this.payload = null;
	}

	/**
	 * The list is stored without copying, so later changes to it change the matching in handleUrl;
	 * passing null makes handleUrl consume every non-command URL.
	 */
	public void setDomainList(ArrayList<String> list) {
		this.domainList = list;
	}
}
