/*
 * Lets a button show different images by press and enabled state. Each loadImage call maps one
 * fixed image file name to a bundled drawable and maps a State to an Android state set. It then
 * appends that pair to one StateListDrawable kept for this button and sets that list as the
 * background. Calls add up, so a caller loads an image once for each state it wants, and the order
 * of those calls decides which entry wins when more than one could match.
 */
package cn.ralnevan.g13000341;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.ImageButton;

import java.io.IOException;

public class WGFImageButton extends ImageButton {
	/**
	 * loadImage accepts only Normal, Pressed and Disabled; Focused, Selected, Checked and Custom
	 * make it throw UnsupportedStateException.
	 */
	public static enum State {
		Normal, Focused, Selected, Pressed, Checked, Custom, Disabled,
	}

	public class UnsupportedStateException extends Exception {
		private static final long serialVersionUID = 273433377901363739L;

		public UnsupportedStateException(String mesg) {
			super(mesg);
		}
	}

	/**
	 * Shared by every loadImage call on this button, which only ever appends to it, so earlier
	 * entries are never replaced or removed.
	 */
	private StateListDrawable stateList = new StateListDrawable();

	public WGFImageButton(Context context) {
		super(context);
	}

	public void loadImage(String name, State state)
			throws UnsupportedStateException, IOException {
		int[] stateSet;
		// Stays null when the name matches none of the names below, and is then passed on to
		// addState as is.
		Drawable d = null;
		// Names must match exactly, including the ".png" suffix; because equals is called on the
		// literal, a null name matches nothing instead of throwing.
		if ("scale_player_on.png".equals(name)) {
			d = getResources().getDrawable(R.drawable.scale_player_on);
		} else if ("scale_player_off.png".equals(name)) {
			d = getResources().getDrawable(R.drawable.scale_player_off);
		} else if ("scale_formation_on.png".equals(name)) {
			d = getResources().getDrawable(R.drawable.scale_formation_on);
		} else if ("scale_formation_off.png".equals(name)) {
			d = getResources().getDrawable(R.drawable.scale_formation_off);
		} else if ("scale_club_on.png".equals(name)) {
			d = getResources().getDrawable(R.drawable.scale_club_on);
		} else if ("scale_club_off.png".equals(name)) {
			d = getResources().getDrawable(R.drawable.scale_club_off);
		} else if ("scale_league_matches_on.png".equals(name)) {
			d = getResources().getDrawable(R.drawable.scale_league_matches_on);
		} else if ("scale_league_matches_off.png".equals(name)) {
			d = getResources().getDrawable(R.drawable.scale_league_matches_off);
		} else if ("scale_shop_on.png".equals(name)) {
			d = getResources().getDrawable(R.drawable.scale_shop_on);
		} else if ("scale_shop_off.png".equals(name)) {
			d = getResources().getDrawable(R.drawable.scale_shop_off);
		} else if ("scale_player_integral_on.png".equals(name)) {
			d = getResources().getDrawable(R.drawable.scale_player_integral_on);
		} else if ("scale_player_integral_off.png".equals(name)) {
			d = getResources().getDrawable(
					R.drawable.scale_player_integral_off);
		} else if ("scale_card_fragment_on.png".equals(name)) {
			d = getResources().getDrawable(R.drawable.scale_card_fragment_on);
		} else if ("scale_card_fragment_off.png".equals(name)) {
			d = getResources().getDrawable(R.drawable.scale_card_fragment_off);
		} else if ("scale_collect_box_on.png".equals(name)) {
			d = getResources().getDrawable(R.drawable.scale_collect_box_on);
		} else if ("scale_collect_box_off.png".equals(name)) {
			d = getResources().getDrawable(R.drawable.scale_collect_box_off);
		} else if ("scale_friend_on.png".equals(name)) {
			d = getResources().getDrawable(R.drawable.scale_friend_on);
		} else if ("scale_friend_off.png".equals(name)) {
			d = getResources().getDrawable(R.drawable.scale_friend_off);
		} else if ("scale_present_on.png".equals(name)) {
			d = getResources().getDrawable(R.drawable.scale_present_on);
		} else if ("scale_present_off.png".equals(name)) {
			d = getResources().getDrawable(R.drawable.scale_present_off);
		} else if ("scale_transaction_on.png".equals(name)) {
			d = getResources().getDrawable(R.drawable.scale_transaction_on);
		} else if ("scale_transaction_off.png".equals(name)) {
			d = getResources().getDrawable(R.drawable.scale_transaction_off);
		} else if ("scale_wish_on.png".equals(name)) {
			d = getResources().getDrawable(R.drawable.scale_wish_on);
		} else if ("scale_wish_off.png".equals(name)) {
			d = getResources().getDrawable(R.drawable.scale_wish_off);
		} else if ("scale_school_on.png".equals(name)) {
			d = getResources().getDrawable(R.drawable.scale_school_on);
		} else if ("scale_school_off.png".equals(name)) {
			d = getResources().getDrawable(R.drawable.scale_school_off);
		} else if ("scale_illustrated_handbook_on.png".equals(name)) {
			d = getResources().getDrawable(
					R.drawable.scale_illustrated_handbook_on);
		} else if ("scale_illustrated_handbook_off.png".equals(name)) {
			d = getResources().getDrawable(
					R.drawable.scale_illustrated_handbook_off);
		} else if ("scale_statistical_data_on.png".equals(name)) {
			d = getResources()
					.getDrawable(R.drawable.scale_statistical_data_on);
		} else if ("scale_statistical_data_off.png".equals(name)) {
			d = getResources().getDrawable(
					R.drawable.scale_statistical_data_off);
		} else if ("scale_help_on.png".equals(name)) {
			d = getResources().getDrawable(R.drawable.scale_help_on);
		} else if ("scale_help_off.png".equals(name)) {
			d = getResources().getDrawable(R.drawable.scale_help_off);
		} else if ("scale_update_notice_on.png".equals(name)) {
			d = getResources().getDrawable(R.drawable.scale_update_notice_on);
		} else if ("scale_update_notice_off.png".equals(name)) {
			d = getResources().getDrawable(R.drawable.scale_update_notice_off);
		} else if ("scale_home_on.png".equals(name)) {
			d = getResources().getDrawable(R.drawable.scale_home_on);
		} else if ("scale_home_off.png".equals(name)) {
			d = getResources().getDrawable(R.drawable.scale_home_off);
		} else if ("scale_close_on.png".equals(name)) {
			d = getResources().getDrawable(R.drawable.scale_close_on);
		} else if ("scale_close_off.png".equals(name)) {
			d = getResources().getDrawable(R.drawable.scale_close_off);
		}
		// A null state throws NullPointerException here, as switching on a null enum does in Java.
		switch (state) {
		case Normal:
			stateSet = new int[2];
			// A negative attribute means that state must be absent, so Normal matches only a
			// button that is enabled and not pressed.
			stateSet[0] = android.R.attr.state_enabled;
			stateSet[1] = -android.R.attr.state_pressed;
			break;
		case Pressed:
			stateSet = new int[1];
			stateSet[0] = android.R.attr.state_pressed;
			break;
		case Disabled:
			stateSet = new int[1];
			// Matches whenever the button is not enabled, whatever its pressed state.
			stateSet[0] = -android.R.attr.state_enabled;
			break;
		default:
			// Thrown before addState, so a rejected state leaves stateList as it was.
			throw new UnsupportedStateException("unsupported control state"
					+ state);
		}

		// StateListDrawable uses the first added entry whose set fits the view's current state.
		// With Normal added before Pressed, an enabled pressed button fails Normal because that
		// entry needs "not pressed", so it falls through to Pressed.
		stateList.addState(stateSet, d);
		// The same list object is set again on every call, so the background always reflects every
		// entry added so far.
		setBackgroundDrawable(stateList);
	}

}
