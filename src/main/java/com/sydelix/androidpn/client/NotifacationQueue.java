/*
 * Holds a process-wide FIFO of notification payloads and shows them one at a time as a popup at
 * the top of the current activity. scheduleView adds a repeating task to the Timer. Each run
 * sleeps for PERIOD, reads the current activity, and sends mHandler either NOTIFICATION or
 * NO_NOTIFICATION. The handler dismisses any visible popup and then either shows the next queued
 * payload or cancels the timer until scheduleView is called again. Shows and clicks are reported
 * through NotificationCountRecord on separate threads.
 */
package com.sydelix.androidpn.client;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;

import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.cn.LaunchDashBoardItem;
import com.ralnevan.android.cn.RalnevanResource;
import com.ralnevan.android.social.common.RemoteNotificationPayload;

import java.util.LinkedList;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

public class NotifacationQueue {

	private static final String TAG = "NotifacationQueue";
	private Queue<RemoteNotificationPayload> payloads;
	private static NotifacationQueue queue = null;
	private Timer timer = new Timer();

	/**
	 * Used both as the timer period and as the sleep inside each run, so the first message reaches
	 * the handler about 3000 ms after scheduleView.
	 */
	private static final int PERIOD = 3000;

	private PopupWindow mPopupWindow;
	private Activity activity;

	/**
	 * A no-argument Handler binds to the Looper of the thread that creates the singleton, and that
	 * thread is where dismiss and displayView run.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Every tick first removes the previous popup, so each popup stays visible only until
			// the next message. The exception thrown when its window is already gone is ignored.
			if (mPopupWindow != null) {
				try {
					mPopupWindow.dismiss();
				} catch (IllegalArgumentException e) {
				}
			}

			switch (msg.what) {
			case NO_NOTIFICATION:
				// A cancelled Timer cannot take new tasks, so a fresh one is created for the next
				// scheduleView.
				timer.cancel();
				timer = new Timer();
				break;
			case NOTIFICATION:
				displayView();
				break;
			}
		}

	};

	private static final int NO_NOTIFICATION = 0;
	private static final int NOTIFICATION = 1;

	private NotifacationQueue() {
		payloads = new LinkedList<RemoteNotificationPayload>();
	}

	public static NotifacationQueue getInstance() {
		if (queue == null) {
			queue = new NotifacationQueue();
		}
		return queue;
	}

	public void offer(RemoteNotificationPayload payload) {
		payloads.offer(payload);
	}

	public void scheduleView() {
		// Each call adds one more repeating task to the same timer, so repeated calls before a
		// cancel produce extra ticks.
		timer.schedule(new initPopupWindow(), 0, PERIOD);
	}

	public void clear() {
		// Stops all ticks, removes the popup and drops the activity reference; a later
		// scheduleView starts again on the new timer.
		timer.cancel();
		timer = new Timer();
		if (mPopupWindow != null) {
			mPopupWindow.dismiss();
		}
		mPopupWindow = null;
		activity = null;
	}

	private class initPopupWindow extends TimerTask {

		@Override
		public void run() {
			try {
				Thread.sleep(PERIOD);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			Message message = new Message();
			// Set on the timer thread and read later by displayView on the handler thread.
			activity = Ralnevan.getCurrentActivity();
			// An empty queue or a paused root activity both send NO_NOTIFICATION, which cancels
			// the timer; payloads left in the queue wait for the next scheduleView.
			if (payloads.size() > 0) {
				if (!Ralnevan.isRootActivityPaused()) {
					message.what = NOTIFICATION; // have notification
				} else {
					message.what = NO_NOTIFICATION; // no notification
				}
			} else {
				message.what = NO_NOTIFICATION; // no notification
			}
			mHandler.sendMessage(message);
		}
	}

	private void displayView() {
		// The pause state is checked again, because it can change between the timer tick and the
		// handler run.
		if (!Ralnevan.isRootActivityPaused()) {
			WindowManager windowManager = activity.getWindowManager();
			final RemoteNotificationPayload payload = payloads.poll();
			if (payload != null) {
				Display display = windowManager.getDefaultDisplay();

				int width = display.getWidth();

				LayoutInflater layoutInflater = (LayoutInflater) activity
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				View popupView = layoutInflater.inflate(RalnevanResource
						.getInstance().layout.get("notification_popup"), null);

				Button button = popupView
						.findViewById(RalnevanResource.getInstance().id
								.get("message"));

				button.setText(payload.getMessage());
				// The button takes two thirds of the display width, for example 720 px on a
				// display 1080 px wide.
				button.setWidth(width * 2 / 3);

				mPopupWindow = new PopupWindow(popupView,
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				mPopupWindow.setAnimationStyle(RalnevanResource.getInstance().style
						.get("notification_popup_anim"));

				Rect frame = new Rect();
				activity.getWindow().getDecorView()
						.getWindowVisibleDisplayFrame(frame);
				// The top of the visible frame equals the status bar height, so the popup is
				// placed just below it at the top right.
				int statusBarHeight = frame.top;

				try {
					mPopupWindow.showAtLocation(activity.getWindow()
							.getDecorView(), Gravity.RIGHT | Gravity.TOP, 0,
							statusBarHeight);
					final String id = payload.getId();
                    new Thread(){
                        @Override
                        public void run() {
                            NotificationCountRecord.requestNotificationBarShowed(id);
                        }
                    }.start();
                    
				} catch (IllegalArgumentException e) {
				}

				button.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mPopupWindow.dismiss();
						
						// An "_mUrl" extra, when present, is opened in the dashboard; without one,
						// the click only dismisses the popup and reports it.
						String url = payload.getExtras().get(
								"_mUrl");

						if (url != null) {
							LaunchDashBoardItem
									.launchDashboardURL(url, false);
						}

						final String id = payload.getId();
                        new Thread(){
                            @Override
                            public void run() {
                                 NotificationCountRecord.requestNotificationBarClicked(id);
                            }
                        }.start();
                        
					}
				});
			}
		}
	}
}
