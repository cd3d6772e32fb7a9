/*
 * Bottom popup holding the take-photo and pick-photo buttons. Callers show it against a parent
 * view and dismiss it themselves after handling a click.
 */
package com.example.util;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.pz.guessage.R;

/**
 * Photo board: take a photo or pick one; both buttons call the given listener. It holds its
 * PopupWindow rather than extending it, so that showAtLocation has the one View form that the
 * caller's generic findViewById result can bind to.
 */
public class SelectPicPopupWindow {
	private final PopupWindow window;

	public SelectPicPopupWindow(Activity context, View.OnClickListener itemsOnClick) {
		View view = LayoutInflater.from(context).inflate(R.layout.select_pic_popup, null);
		// Both buttons share one listener, so the listener tells them apart by the id of the
		// clicked view.
		view.findViewById(R.id.btn_take_photo).setOnClickListener(itemsOnClick);
		view.findViewById(R.id.btn_pick_photo).setOnClickListener(itemsOnClick);
		// A focusable window, like the share board. The white background below lets touches
		// outside dismiss it.
		window = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
	}

	public void showAtLocation(View parent, int gravity, int x, int y) {
		window.showAtLocation(parent, gravity, x, y);
	}

	public void dismiss() {
		window.dismiss();
	}
}
