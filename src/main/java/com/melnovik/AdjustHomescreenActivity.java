/*
 * Lets the user tune the homescreen padding values kept in preferences, with a live preview of the
 * resulting frame. onCreate loads the saved values into seek bars, hides the controls of the
 * orientation not in use, and draws the first preview. After that, any bar change updates that
 * bar's label and recomputes the preview padding from all the bars. Touching a bar fades the
 * dialog out and the preview in, so the frame is visible while dragging. Save writes every bar to
 * preferences and sends a local broadcast, and cancel only closes.
 */
package com.melnovik;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melnovik.config.WidgetConfig;
import com.melnovik.prefs.PreferencesStore;
import com.melnovik.util.AndroidUtils;

public class AdjustHomescreenActivity extends Activity implements View.OnClickListener,
		View.OnTouchListener {

	/**
	 * Sized to the screen minus the status bar. Its padding, set in updatePreview, is what the
	 * preview shows.
	 */
	private FrameLayout outerLayout;
	private FrameLayout innerLayout;
	private LinearLayout portraitConfigLayout;
	private LinearLayout landscapeConfigLayout;
	/**
	 * Portrait has three bars: one side value used for both left and right, plus top and bottom.
	 */
	private SeekBar sidePaddingSeekBar;
	private SeekBar topPaddingSeekBar;
	private SeekBar bottomPaddingSeekBar;
	/**
	 * Landscape has a separate bar for each of the four edges.
	 */
	private SeekBar leftLandscapePaddingSeekBar;
	private SeekBar rightLandscapePaddingSeekBar;
	private SeekBar topLandscapePaddingSeekBar;
	private SeekBar bottomLandscapePaddingSeekBar;
	private PreferencesStore settings;
	private View dialogBackground;
	/**
	 * Filled once in onCreate. Its width and height size the preview.
	 */
	private DisplayMetrics displayMetrics;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_adjust_homescreen);

		outerLayout = (FrameLayout) findViewById(R.id.fl_outer_layout);
		innerLayout = (FrameLayout) findViewById(R.id.fl_inner_layout);
		landscapeConfigLayout = (LinearLayout) findViewById(R.id.ll_landscape_config);
		portraitConfigLayout = (LinearLayout) findViewById(R.id.ll_portrait_config);
		dialogBackground = findViewById(R.id.v_dialog_background);

		displayMetrics = new DisplayMetrics();

		// Must be filled before updatePreview reads widthPixels and heightPixels.
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		settings = PreferencesStore.getInstance(this);

		// loadPaddingValues assigns the seek bar fields that updatePreview reads, so it has to run
		// first.
		loadPaddingValues();
		updatePreview();

		findViewById(R.id.bt_save).setOnClickListener(this);
		findViewById(R.id.bt_cancel).setOnClickListener(this);
	}

	private void loadPaddingValues() {

		int orientation = getResources().getConfiguration().orientation;

		// Only one orientation's controls are visible, yet all seven bars are still loaded here
		// and saved on save.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			portraitConfigLayout.setVisibility(View.GONE);
		} else {
            landscapeConfigLayout.setVisibility(View.GONE);
		}

		final TextView sideLabel = (TextView) findViewById(R.id.tv_homescreen_padding_side);
		final TextView topLabel = (TextView) findViewById(R.id.tv_homescreen_padding_top);
		final TextView bottomLabel = (TextView) findViewById(R.id.tv_homescreen_padding_bottom);
		final TextView leftLandscapeLabel = (TextView) findViewById(R.id.tv_homescreen_padding_left_landscape);
		final TextView rightLandscapeLabel = (TextView) findViewById(R.id.tv_homescreen_padding_right_landscape);
		final TextView topLandscapeLabel = (TextView) findViewById(R.id.tv_homescreen_padding_top_landscape);
		final TextView bottomLandscapeLabel = (TextView) findViewById(R.id.tv_homescreen_padding_bottom_landscape);
		sidePaddingSeekBar = (SeekBar) findViewById(R.id.sb_homescreen_padding_side);
		topPaddingSeekBar = (SeekBar) findViewById(R.id.sb_homescreen_padding_top);
		bottomPaddingSeekBar = (SeekBar) findViewById(R.id.sb_homescreen_padding_bottom);
		leftLandscapePaddingSeekBar = (SeekBar) findViewById(R.id.sb_homescreen_padding_left_landscape);
		rightLandscapePaddingSeekBar = (SeekBar) findViewById(R.id.sb_homescreen_padding_right_landscape);
		topLandscapePaddingSeekBar = (SeekBar) findViewById(R.id.sb_homescreen_padding_top_landscape);
		bottomLandscapePaddingSeekBar = (SeekBar) findViewById(R.id.sb_homescreen_padding_bottom_landscape);

		// Each value falls back to a WidgetConfig default when its key is unset. The portrait side
		// value is read from the left key.
		int sidePadding = settings.getIntPref(
				"folderwidget_homescreen_padding_left", WidgetConfig.homescreenPaddingSide);
		// These setProgress calls run before the change listener is attached below, so they do not
		// trigger updatePreview, which onCreate calls explicitly instead.
		sidePaddingSeekBar.setProgress(sidePadding);
		sideLabel.setText("" + sidePadding);

		int topPadding = settings.getIntPref(
				"folderwidget_homescreen_padding_top", WidgetConfig.homescreenPaddingTop);
		topPaddingSeekBar.setProgress(topPadding);
		topLabel.setText("" + topPadding);

		int bottomPadding = settings.getIntPref(
				"folderwidget_homescreen_padding_bottom", WidgetConfig.folderPreviewSize);
		bottomPaddingSeekBar.setProgress(bottomPadding);
		bottomLabel.setText("" + bottomPadding);

		int leftLandscapePadding = settings.getIntPref(
				"folderwidget_homescreen_padding_left_landscape", WidgetConfig.homescreenPaddingLeftLandscape);
		leftLandscapePaddingSeekBar.setProgress(leftLandscapePadding);
		leftLandscapeLabel.setText("" + leftLandscapePadding);

		int rightLandscapePadding = settings.getIntPref(
				"folderwidget_homescreen_padding_right_landscape", WidgetConfig.homescreenPaddingRightLandscape);
		rightLandscapePaddingSeekBar.setProgress(rightLandscapePadding);
		rightLandscapeLabel.setText("" + rightLandscapePadding);

		int topLandscapePadding = settings.getIntPref(
				"folderwidget_homescreen_padding_top_landscape", WidgetConfig.homescreenPaddingTopLandscape);
		topLandscapePaddingSeekBar.setProgress(topLandscapePadding);
		topLandscapeLabel.setText("" + topLandscapePadding);

		int bottomLandscapePadding = settings.getIntPref(
				"folderwidget_homescreen_padding_bottom_landscape", WidgetConfig.homescreenPaddingBottomLandscape);
		bottomLandscapePaddingSeekBar.setProgress(bottomLandscapePadding);
		bottomLandscapeLabel.setText("" + bottomLandscapePadding);

		// A single listener serves all seven bars and picks the label to update by comparing bar
		// identity.
		SeekBar.OnSeekBarChangeListener sbChangeListener = new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {

				if (seekBar == sidePaddingSeekBar) {
					sideLabel.setText("" + progress);
				} else if (seekBar == topPaddingSeekBar) {
					topLabel.setText("" + progress);
				} else if (seekBar == bottomPaddingSeekBar) {
					bottomLabel.setText("" + progress);
				} else if (seekBar == leftLandscapePaddingSeekBar) {
					leftLandscapeLabel.setText("" + progress);
				} else if (seekBar == rightLandscapePaddingSeekBar) {
					rightLandscapeLabel.setText("" + progress);
				} else if (seekBar == topLandscapePaddingSeekBar) {
					topLandscapeLabel.setText("" + progress);
				} else if (seekBar == bottomLandscapePaddingSeekBar) {
					bottomLandscapeLabel.setText("" + progress);
				}

				// Rebuilds the whole preview from the current progress of every bar, not only from
				// the one that changed.
				updatePreview();
			}

			// Both tracking callbacks are empty because the fade effect is driven by onTouch.
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}
		};

		sidePaddingSeekBar.setOnSeekBarChangeListener(sbChangeListener);
		topPaddingSeekBar.setOnSeekBarChangeListener(sbChangeListener);
		bottomPaddingSeekBar.setOnSeekBarChangeListener(sbChangeListener);
		leftLandscapePaddingSeekBar.setOnSeekBarChangeListener(sbChangeListener);
		rightLandscapePaddingSeekBar.setOnSeekBarChangeListener(sbChangeListener);
		topLandscapePaddingSeekBar.setOnSeekBarChangeListener(sbChangeListener);
		bottomLandscapePaddingSeekBar.setOnSeekBarChangeListener(sbChangeListener);

		// onTouch returns false, so each bar still receives the touch and drags normally.
		sidePaddingSeekBar.setOnTouchListener(this);
		topPaddingSeekBar.setOnTouchListener(this);
		bottomPaddingSeekBar.setOnTouchListener(this);
		leftLandscapePaddingSeekBar.setOnTouchListener(this);
		rightLandscapePaddingSeekBar.setOnTouchListener(this);
		topLandscapePaddingSeekBar.setOnTouchListener(this);
		bottomLandscapePaddingSeekBar.setOnTouchListener(this);
	}

	private void updatePreview() {

		Resources resources = getResources();

		// frameSize is a base margin added on all four sides, and each bar's value is converted
		// with dpToPx and added on top. For example, frameSize 16 px plus a side bar converting to
		// 20 px gives a left padding of 36, which becomes 37 after the +1 below.
		int frameSize = AndroidUtils.dpToPx(resources, WidgetConfig.homescreenMargin);
		// Subtracted from the preview height so the frame matches the screen area below the status
		// bar.
		int statusBarHeight = AndroidUtils.getStatusBarHeight(resources);

		int paddingLeft = frameSize;
		int paddingRight = frameSize;
		int paddingTop = frameSize;
		int paddingBottom = frameSize;

		int orientation = getResources().getConfiguration().orientation;

		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			paddingLeft = paddingLeft + AndroidUtils.dpToPx(resources, leftLandscapePaddingSeekBar.getProgress());
			paddingRight = paddingRight + AndroidUtils.dpToPx(resources, rightLandscapePaddingSeekBar.getProgress());
			paddingTop = paddingTop + AndroidUtils.dpToPx(resources, topLandscapePaddingSeekBar.getProgress());
			paddingBottom = paddingBottom + AndroidUtils.dpToPx(resources, bottomLandscapePaddingSeekBar.getProgress());
		} else {
			// In portrait, the single side bar supplies both the left and the right padding.
			paddingLeft = paddingLeft + AndroidUtils.dpToPx(resources, sidePaddingSeekBar.getProgress());
			paddingRight = paddingRight + AndroidUtils.dpToPx(resources, sidePaddingSeekBar.getProgress());
			paddingTop = paddingTop + AndroidUtils.dpToPx(resources, topPaddingSeekBar.getProgress());
			paddingBottom = paddingBottom + AndroidUtils.dpToPx(resources, bottomPaddingSeekBar.getProgress());
		}

		FrameLayout.LayoutParams newLayoutParams = new FrameLayout.LayoutParams(
				displayMetrics.widthPixels, displayMetrics.heightPixels - statusBarHeight);

		outerLayout.setLayoutParams(newLayoutParams);

		// Adds one extra pixel on every edge on top of the computed padding.
		outerLayout.setPadding(paddingLeft + 1, paddingTop + 1, paddingRight + 1, paddingBottom + 1);
	}

	@Override
	public void onClick(View v) {

		// Only the save and cancel buttons have this listener, so any click that is not cancel is
		// treated as save.
		if (v.getId() == R.id.bt_cancel) {
			finish();
		} else {
			// The portrait side value is written under both the left and the right keys, and
			// loadPaddingValues reads back the left one.
			settings.setIntPref("folderwidget_homescreen_padding_left", sidePaddingSeekBar.getProgress());
			settings.setIntPref("folderwidget_homescreen_padding_right", sidePaddingSeekBar.getProgress());
			settings.setIntPref("folderwidget_homescreen_padding_top", topPaddingSeekBar.getProgress());
			settings.setIntPref("folderwidget_homescreen_padding_bottom", bottomPaddingSeekBar.getProgress());

			settings.setIntPref("folderwidget_homescreen_padding_left_landscape", leftLandscapePaddingSeekBar.getProgress());
			settings.setIntPref("folderwidget_homescreen_padding_right_landscape", rightLandscapePaddingSeekBar.getProgress());
			settings.setIntPref("folderwidget_homescreen_padding_top_landscape", topLandscapePaddingSeekBar.getProgress());
			settings.setIntPref("folderwidget_homescreen_padding_bottom_landscape", bottomLandscapePaddingSeekBar.getProgress());

			// Announce the homescreen layout change via a local broadcast

			Intent intent = new Intent("caf_homescreen_layout_changed");
			// The broadcast reaches only receivers in this app's process that are registered for
			// this action string.
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

			finish();
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// While a bar is held, the dialog background fades out and the preview fades in. Releasing
		// (or a cancelled touch) reverses both over the same 200 ms.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {

			// Both animations run at the same time. Each new animate() call on a view replaces its
			// running fade.
			dialogBackground.animate().alpha(0).setDuration(200).start();
			innerLayout.animate().alpha(1).setDuration(200).start();

		} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {

			dialogBackground.animate().alpha(1).setDuration(200).start();
			innerLayout.animate().alpha(0).setDuration(200).start();
		}

		// Returning false leaves the event unconsumed, so the SeekBar still handles the drag.
		return false;
	}
}
