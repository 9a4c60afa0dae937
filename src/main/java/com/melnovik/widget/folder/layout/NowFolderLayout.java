/*
 * Builds the stacked folder view: three icon slots are offset vertically by fixed fractions of the
 * padded size so each sits higher than the one before, and the back two are lightened with white
 * overlays of rising strength. The background is created smaller than the widget and padded so a
 * footer strip below it stays uncovered. Each small icon gets vertical padding from its own slot's
 * height, so iconScale shrinks it relative to the space that slot's offsets leave.
 */
package com.melnovik.widget.folder.layout;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.melnovik.R;

public class NowFolderLayout {
	
	public static View createNowLayout(Context context, int widgetSize, int[] customization, int backgroundType, int[] backgroundColors, float iconScale) {
		// Inflate layout
		View layout = LayoutInflater.from(context).inflate(R.layout.folder_layout_now, null);
		
		// Set app container padding from the customization
		int widgetPadding = Math.round(widgetSize * (0.002f * customization[0]));
		layout.findViewById(R.id.fl_app_container).setPadding(widgetPadding, widgetPadding, widgetPadding, widgetPadding);
		
		// Reduce widget drawable's size for the footer
		int footerHeight = Math.round(widgetSize * 0.05f);
		ImageView widgetBackground = (ImageView) layout.findViewById(R.id.iv_widget_background);
		// With widgetSize 200 the footer is 10, so the background is built at 190 and inset 5 on
		// each side and 10 at the bottom.
		widgetBackground.setImageDrawable(FolderBackgrounds.createBackground(context, backgroundType, backgroundColors, widgetSize - footerHeight));
		widgetBackground.setPadding(footerHeight / 2, 0, footerHeight / 2, footerHeight);
		
		// Use fixed offsets to position the icons for a "stack" look
		int col1Top = Math.round((widgetSize - (widgetPadding * 2)) * 0.18f);
		// With widgetSize 200 and widgetPadding 4 the padded size is 192, giving tops 35, 25 and
		// 12 and bottoms 38 and 80.
		int col2Top = Math.round((widgetSize - (widgetPadding * 2)) * 0.13f);
		int col3Top = Math.round((widgetSize - (widgetPadding * 2)) * 0.06f);
		
		int col2Bottom = Math.round((widgetSize - (widgetPadding * 2)) * 0.2f);
		int col3Bottom = Math.round((widgetSize - (widgetPadding * 2)) * 0.415f);
		
		// Apply offsets to icons
		layout.findViewById(R.id.fl_action_icon_0).setPadding(0, col1Top, 0, 0);
		layout.findViewById(R.id.fl_action_icon_1).setPadding(0, col2Top, 0, col2Bottom);
		layout.findViewById(R.id.fl_action_icon_2).setPadding(0, col3Top, 0, col3Bottom);
		
		// Apply white and semi:transparent overlays
		((ImageView) layout.findViewById(R.id.iv_action_icon_1)).setColorFilter(
				Color.argb(50, 255, 255, 255), PorterDuff.Mode.SRC_ATOP);
		((ImageView) layout.findViewById(R.id.iv_action_icon_2)).setColorFilter(
				Color.argb(80, 255, 255, 255), PorterDuff.Mode.SRC_ATOP);
		
		// Apply same offsets to the "small icons"
		int iconSmallPadding = (int) ((widgetSize - col1Top - widgetPadding * 2 - (
				((float) widgetSize - col1Top - widgetPadding * 2) * iconScale)) / 2.0f);
		// The cast truncates instead of rounding: slot 0 with widgetSize 200, top 35, padding 4
		// and iconScale 0.8 has height 157, leftover 31.4 and half of that 15.7, so the padding is
		// 15.
		layout.findViewById(R.id.iv_action_icon_small_0).setPadding(
				0, iconSmallPadding, 0, iconSmallPadding);
		
		// Slot 1 subtracts both its top and bottom offsets; with the numbers above its height is
		// 129 and its padding 12.
		iconSmallPadding = (int) ((widgetSize - col2Top - col2Bottom - widgetPadding * 2 - (
				((float) widgetSize - col2Top - col2Bottom - widgetPadding * 2) * iconScale)) / 2.0f);
		layout.findViewById(R.id.iv_action_icon_small_1).setPadding(
				0, iconSmallPadding, 0, iconSmallPadding);
		
		// In the same example slot 2 has height 100 and padding 10.
		iconSmallPadding = (int) ((widgetSize - col3Top - col3Bottom - widgetPadding * 2 - (
				((float) widgetSize - col3Top - col3Bottom - widgetPadding * 2) * iconScale)) / 2.0f);
		layout.findViewById(R.id.iv_action_icon_small_2).setPadding(
				0, iconSmallPadding, 0, iconSmallPadding);
		
		// Apply semi-transparent white overlays
		((ImageView) layout.findViewById(R.id.iv_action_icon_small_1)).setColorFilter(
				Color.argb(50, 255, 255, 255), PorterDuff.Mode.SRC_ATOP);
		((ImageView) layout.findViewById(R.id.iv_action_icon_small_2)).setColorFilter(
				Color.argb(80, 255, 255, 255), PorterDuff.Mode.SRC_ATOP);
		
		((ImageView) layout.findViewById(R.id.iv_action_icon_background_1)).setColorFilter(
				Color.argb(50, 255, 255, 255), PorterDuff.Mode.SRC_ATOP);
		((ImageView) layout.findViewById(R.id.iv_action_icon_background_2)).setColorFilter(
				Color.argb(80, 255, 255, 255), PorterDuff.Mode.SRC_ATOP);
		
		return layout;
	}

}
