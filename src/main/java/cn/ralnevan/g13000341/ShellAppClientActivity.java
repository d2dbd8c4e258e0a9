/*
 * Builds the screen in code. The web view goes into a FrameLayout first, so the bars and the
 * community icon added later are drawn above it. One bridge-policy singleton is pointed at this
 * web view and its layout controller. After the platform is initialized and this activity becomes
 * the push listener, a DomainListTask fetches the whitelist behind a cancelable spinner. On
 * success, the endpoint page is loaded. On failure, a dialog appears that can only close the app.
 * The back key either asks before exiting or steps back through the web view's history, depending
 * on the current layout.
 */
package cn.ralnevan.g13000341;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ralnevan.android.C2DMBaseReceiver;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.social.common.RemoteNotification;
import com.sydelix.androidpn.client.NotifacationQueue;

import java.util.ArrayList;

/**
 * The launcher: lays the web view and the bars of shellapp.xml on a FrameLayout, starts the
 * platform, fetches the domain whitelist and then loads the endpoint page.
 */
public class ShellAppClientActivity extends Activity implements RemoteNotification.RemoteNotificationListener {

	/**
	 * Read once in onCreate; passed to the web view and to every menu page.
	 */
	int screenWidth, screenHeight;
	private FrameLayout base;
	private LayoutController controller;
	private RalnevanWebView webView;
	private WebViewBridgePolicy policy;
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The screen size is read only after ScreenUtils has been initialized with this activity.
		ScreenUtils.init(this);
		screenWidth = ScreenUtils.getScreenWidth();
		screenHeight = ScreenUtils.getScreenHeight();

		base = new FrameLayout(this);
		setContentView(base);

		controller = new LayoutController(this, base);
		// getWebView() inflates a new web view at each call: it is taken once
		webView = controller.getWebView();
		// Index 0 of base: every bar and the icon lie above the web view.
		base.addView(webView);
		webView.setActivity(this);
		// setScreenSize takes the height first, then the width.
		webView.setScreenSize(screenHeight, screenWidth);

		// A process-wide singleton. These setters rebind it to this activity's views on each
		// onCreate.
		policy = WebViewBridgePolicy.getInstance(this);
		policy.setWebView(webView);
		policy.setLayoutController(controller);
		webView.setWebViewBridgePolicy(policy);

		// a bar button carries its href as tag; the menu button and the icon have none
		controller.setLayoutButtonOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String href = (String) v.getTag();
				if (href != null) {
					webView.addStringUrl(href);
				} else {
					// A new menu page is built on each click, sized to the screen.
					new CustomViewGroup(ShellAppClientActivity.this, ShellAppClientActivity.this,
							screenWidth, screenHeight).displayPage();
				}
			}
		});
		controller.showDefaultHeader();
		controller.showDefaultFooter();

		AbstractConfig config = AbstractConfig.getInstance(this);
		Decript decript = Decript.getInstance(this);
		// Region, server mode and app id come from config, and the consumer key and secret from
		// Decript. This runs before the push listener is registered.
		Ralnevan.initialize(this, config.getRegion(), config.getServerMode(), config.getAppId(),
				decript.getConsumerKey(), decript.getConsumerSecret());
		// Messages that arrive while the app runs reach handleReceive instead of the status bar.
		C2DMBaseReceiver.setListener(this);

		new DomainListTask(this) {
			@Override
			protected void showDialog() {
				// Indeterminate, with no title or message, and cancelable. The task itself is the
				// cancel listener, so backing out of the spinner reaches the task.
				progressDialog = ProgressDialog.show(ShellAppClientActivity.this, null, null, true, true, this);
			}

			@Override
			protected void dismissDialog() {
				// The field is set only once showDialog has run.
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}

			@Override
			protected void doResponse(ArrayList<String> domainList) {
				// The whitelist is handed to the policy before the first page is loaded, so that
				// page is already checked against it.
				policy.setDomainList(domainList);
				webView.loadUrl(AbstractConfig.getInstance(ShellAppClientActivity.this).getEndpointURL());
			}

			@Override
			protected void onFailed(Throwable t) {
				// Not cancelable: OK is the only way out, and it finishes the activity. The test
				// base waits for either this dialog or a loaded URL.
				new AlertDialog.Builder(ShellAppClientActivity.this)
						.setTitle(R.string.network_dialog_title)
						.setMessage(R.string.network_dialog_message)
						.setPositiveButton(R.string.network_dialog_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						})
						.setCancelable(false)
						.show();
			}
		}.execute();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Ralnevan.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Ralnevan.onPause(this);
	}

	@Override
	protected void onDestroy() {
		// Drops the payloads queued while this activity lived. Messages that arrive after it is
		// destroyed stay queued for the next launch.
		NotifacationQueue.getInstance().clear();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// When the current layout asks for it, the key is consumed and a confirmation is
			// shown. Cancel keeps the app open; OK finishes the activity.
			if (controller.getSACLayout().webview.backkeyToExit) {
				new AlertDialog.Builder(this)
						.setTitle(R.string.finish_dialog_title)
						.setMessage(R.string.finish_dialog_message)
						.setPositiveButton(R.string.finish_dialog_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						})
						.setNegativeButton(R.string.finish_dialog_cancel, null)
						.show();
				return true;
			}
			// Otherwise the key steps back in the page history. With no history left, it falls to
			// the default handling.
			if (webView.canGoBack()) {
				webView.goBack();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * A push message that arrives while the app runs: its payload goes to the next page's JS.
	 */
	public void handleReceive(Context context, Intent intent) {
		// Nothing is shown now: the policy keeps the payload for the next finished page.
		policy.setRemoteNotificationPayload(C2DMBaseReceiver.extractPayloadFromIntent(intent));
	}

	public ViewGroup getBaseLayout() {
		return base;
	}

	/**
	 * Null while the header is hidden; the same holds for getFooter.
	 */
	public ViewGroup getHeader() {
		return controller.getHeader();
	}

	public ViewGroup getFooter() {
		return controller.getFooter();
	}

	public RalnevanWebView getWebView() {
		return webView;
	}

	public LayoutController getController() {
		return controller;
	}
}
