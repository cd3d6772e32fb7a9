/*
 * Bottom popup whose single button forwards the share text to the system share picker. The text is
 * stored by the showAtLocation overload and read back when the button is clicked.
 */
package com.example.myapplication;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.pz.guessage.R;

/**
 * Share board: its button hands the share text to the system share sheet.
 */
public class GuessShare extends PopupWindow implements View.OnClickListener
{
	private final Activity activity;
	private String content;

	public GuessShare(Activity activity)
	{
		// The final true makes the window focusable, so the back key and touches outside can close
		// it.
		super(LayoutInflater.from(activity).inflate(R.layout.share_board, null),
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		this.activity = activity;
		getContentView().findViewById(R.id.btn_share).setOnClickListener(this);
		// A non-null background is needed for the focusable window to close on touches outside it
		// on older platforms.
		setBackgroundDrawable(new ColorDrawable(Color.WHITE));
	}

	/**
	 * Shows the board; content is the text to share, which already holds the url.
	 */
	public void showAtLocation(View parent, int gravity, int x, int y, String content, String url)
	{
		// Stored before the board is shown, because onClick reads it later, when the share button
		// is pressed.
		this.content = content;
		showAtLocation(parent, gravity, x, y);
	}

	public void onClick(View view)
	{
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, content);
		// createChooser shows the picker every time, rather than a remembered default app.
		activity.startActivity(Intent.createChooser(intent, "分享"));
		dismiss();
	}
}
