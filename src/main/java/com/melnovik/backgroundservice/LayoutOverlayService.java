/*
 * Draws a full-screen, non-focusable system overlay whose inner frame carries an outline drawable.
 * The frame is inset by padding built from a fixed margin, the status bar height and the padding
 * preferences for the current orientation. onCreate draws the overlay once and registers receivers
 * that rebuild it through updateOverlay. One receiver reacts to a configuration change, but only
 * when home screen rotation is enabled, and the other to a local layout-changed broadcast.
 * updateOverlay first removes any view it added earlier, so only one overlay is attached at a
 * time. onDestroy removes the view and unregisters whichever receivers were registered.
 */
package com.melnovik.backgroundservice;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.melnovik.R;
import com.melnovik.config.WidgetConfig;
import com.melnovik.prefs.PreferencesStore;
import com.melnovik.util.AndroidUtils;

/** A service that shows a transparent overlay outlining the home screen layout with the configured padding. */
public class LayoutOverlayService extends Service {

	public class ConfigChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Redrawing after a configuration change, such as a rotation, picks the padding set
			// and drawable that match the new orientation.
			if (action.equals(Intent.ACTION_CONFIGURATION_CHANGED)) {
				updateOverlay();
			}
		}
	}
	
	public class LayoutChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("caf_homescreen_layout_changed")) {
				updateOverlay();
			}
		}
	}

	private PreferencesStore prefs;
	private FrameLayout overlayView;
	private WindowManager windowManager;
	/**
	 * This is set only when rotation was enabled at creation. A null value tells onDestroy that
	 * the receiver was never registered.
	 */
	private ConfigChangeReceiver rotationReceiver;
	private LayoutChangeReceiver layoutReceiver;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The window manager and the preferences must be set before updateOverlay runs, because it
		// reads both.
		windowManager = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
		prefs = PreferencesStore.getInstance(this);
		updateOverlay();

		// The setting is read only once, here, so a later change takes effect only when the
		// service is created again.
		if (prefs.getBooleanPref("homescreen_rotation_enabled", false)) {
			// Redraw the overlay on configuration changes when rotation is enabled
			rotationReceiver = new ConfigChangeReceiver();
			IntentFilter rotationFilter = new IntentFilter();
			rotationFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
			registerReceiver(rotationReceiver, rotationFilter);
		}
		// Redraw the overlay when the home screen layout changes
		layoutReceiver = new LayoutChangeReceiver();
		IntentFilter layoutFilter = new IntentFilter();
		layoutFilter.addAction("caf_homescreen_layout_changed");
		// This receiver is registered through LocalBroadcastManager, so it hears only broadcasts
		// sent inside this app. The rotation receiver, by contrast, is registered with the context
		// for system broadcasts.
		LocalBroadcastManager.getInstance(this).registerReceiver(layoutReceiver, layoutFilter);
	}

	/** Show the layout overlay using the current orientation and preferences */
	private void updateOverlay() {
		// Dropping the old view first keeps repeated redraws from stacking overlays on the screen.
		if (overlayView != null) {
			windowManager.removeView(overlayView);
			overlayView = null;
		}
		Resources res = getResources();
		int overlayResId;
		// The margin is added to every side. For example, with a 48 px status bar, a 16 px margin
		// and a 32 px top preference, the top padding is 48 + 16 + 32 = 96 px.
		int side = AndroidUtils.dpToPx(res, WidgetConfig.homescreenMargin);
		int paddingLeft, paddingRight, paddingTop, paddingBottom;
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			paddingLeft = side + AndroidUtils.dpToPx(res, prefs.getIntPref("folderwidget_homescreen_padding_left_landscape", WidgetConfig.homescreenPaddingLeftLandscape));
			paddingRight = side + AndroidUtils.dpToPx(res, prefs.getIntPref("folderwidget_homescreen_padding_right_landscape", WidgetConfig.homescreenPaddingRightLandscape));
			paddingTop = AndroidUtils.getStatusBarHeight(res) + side + AndroidUtils.dpToPx(res, prefs.getIntPref("folderwidget_homescreen_padding_top_landscape", WidgetConfig.homescreenPaddingTopLandscape));
			paddingBottom = side + AndroidUtils.dpToPx(res, prefs.getIntPref("folderwidget_homescreen_padding_bottom_landscape", WidgetConfig.homescreenPaddingBottomLandscape));
			overlayResId = R.drawable.homescreen_layout_outline_landscape;
		}
		else {
			paddingLeft = side + AndroidUtils.dpToPx(res, prefs.getIntPref("folderwidget_homescreen_padding_left", WidgetConfig.homescreenPaddingSide));
			paddingRight = side + AndroidUtils.dpToPx(res, prefs.getIntPref("folderwidget_homescreen_padding_right", WidgetConfig.homescreenPaddingSide));
			paddingTop = AndroidUtils.getStatusBarHeight(res) + side + AndroidUtils.dpToPx(res, prefs.getIntPref("folderwidget_homescreen_padding_top", WidgetConfig.homescreenPaddingTop));
			// In portrait, the bottom padding falls back to the folder preview size when no
			// preference is stored.
			paddingBottom = side + AndroidUtils.dpToPx(res, prefs.getIntPref("folderwidget_homescreen_padding_bottom", WidgetConfig.folderPreviewSize));
			overlayResId = R.drawable.homescreen_layout_outline;
		}
		overlayView = new FrameLayout(this);
		// The padding insets the inner frame, so the outline drawable fills only the area inside
		// the margins.
		overlayView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

		// The outline is drawn as the background of an inner frame
		FrameLayout overlayBackground = new FrameLayout(this);
		overlayBackground.setBackgroundResource(overlayResId);
		overlayView.addView(overlayBackground);
		windowManager = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
		// The window does not take focus. Its translucent format keeps everything outside the
		// outline see-through.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
    			WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
    			WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
    			WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_FULLSCREEN |
    			WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, PixelFormat.TRANSLUCENT);
		
		// Size the overlay to cover the whole display.
		DisplayMetrics displayMetrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(displayMetrics);
		// The width and height are set explicitly from the default display's metrics, in place of
		// MATCH_PARENT.
		params.height = displayMetrics.heightPixels;
		params.width = displayMetrics.widthPixels;		
		windowManager.addView(overlayView, params);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (overlayView != null) {
			windowManager.removeView(overlayView);
			overlayView = null;
		}
		if (rotationReceiver != null) {
			// Each receiver is unregistered through the same mechanism that registered it: the
			// context for the rotation receiver and LocalBroadcastManager for the layout receiver.
			unregisterReceiver(rotationReceiver);
			rotationReceiver = null;			
		}
		if (layoutReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(layoutReceiver);
			layoutReceiver = null;
		}
	}

}
