/*
 * Builds the 2x2 and 3x3 grid folder views: each inflates its layout, sets the background from
 * FolderBackgrounds at the full widget size and derives all padding from widgetSize.
 * customization[0] times 0.2 percent of widgetSize sets the outer padding, and customization[1]
 * times 0.05 percent sets the padding of each icon cell. The small icon padding then shrinks each
 * small icon to iconScale of the height its row leaves. The two methods differ only in the layout,
 * the number of cells and the divisor for the small icon padding.
 */
package com.melnovik.widget.folder.layout;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.melnovik.R;

public class GridFolderLayouts {
	
	public static View createGrid2x2(Context context, int widgetSize, int[] customization, int backgroundType, int[] backgroundColors, float iconScale) {
		// Inflate layout
		View layout = LayoutInflater.from(context).inflate(R.layout.folder_layout_2x2, null);
		
		// Generate background drawable
		int padding = Math.round(widgetSize * (0.002f * customization[0]));
		// createBackground returns null for background types other than 0 to 4, and the view then
		// gets no background.
		layout.setBackground(FolderBackgrounds.createBackground(context, backgroundType, backgroundColors, widgetSize));
		layout.setPadding(padding, padding, padding, padding);
		
		// Set icon padding
		int iconPadding = Math.round(widgetSize * (0.0005f * customization[1]));
		// With widgetSize 200 and customization values 10 and 20, padding is round(4.0) = 4 and
		// iconPadding is round(2.0) = 2.
		layout.findViewById(R.id.fl_action_icon_0).setPadding(
				iconPadding, iconPadding, iconPadding, iconPadding);
		layout.findViewById(R.id.fl_action_icon_1).setPadding(
				iconPadding, iconPadding, iconPadding, iconPadding);
		layout.findViewById(R.id.fl_action_icon_2).setPadding(
				iconPadding, iconPadding, iconPadding, iconPadding);
		layout.findViewById(R.id.fl_action_icon_3).setPadding(
				iconPadding, iconPadding, iconPadding, iconPadding);
		
		// The inner height left after outer and cell padding is shared by two rows, each with top
		// and bottom padding, hence the division by 4. With widgetSize 200, padding 4, iconPadding
		// 2 and iconScale 0.5: inner 188, scaled 94, leftover 94, and 94 / 4 = 23.5 rounds to 24.
		int iconSmallPadding = Math.round(((widgetSize - padding * 2 - iconPadding * 2) - (
				((float) widgetSize - padding * 2 - iconPadding * 2) * iconScale)) / 4.0f);
		
		layout.findViewById(R.id.iv_action_icon_small_0).setPadding(
				0, iconSmallPadding, 0, iconSmallPadding);
		layout.findViewById(R.id.iv_action_icon_small_1).setPadding(
				0, iconSmallPadding, 0, iconSmallPadding);
		layout.findViewById(R.id.iv_action_icon_small_2).setPadding(
				0, iconSmallPadding, 0, iconSmallPadding);
		layout.findViewById(R.id.iv_action_icon_small_3).setPadding(
				0, iconSmallPadding, 0, iconSmallPadding);

		return layout;
	}
	
	public static View createGrid3x3(Context context, int widgetSize, int[] customization, int backgroundType, int[] backgroundColors, float iconScale) {
		// Inflate layout
		View layout = LayoutInflater.from(context).inflate(R.layout.folder_layout_3x3, null);
		
		// Generate background drawable
		int padding = Math.round(widgetSize * (0.002f * customization[0]));
		layout.setBackground(FolderBackgrounds.createBackground(context, backgroundType, backgroundColors, widgetSize));
		layout.setPadding(padding, padding, padding, padding);
		
		// Set icon padding
		int iconPadding = Math.round(widgetSize * (0.0005f * customization[1]));
		layout.findViewById(R.id.fl_action_icon_0).setPadding(
				iconPadding, iconPadding, iconPadding, iconPadding);
		layout.findViewById(R.id.fl_action_icon_1).setPadding(
				iconPadding, iconPadding, iconPadding, iconPadding);
		layout.findViewById(R.id.fl_action_icon_2).setPadding(
				iconPadding, iconPadding, iconPadding, iconPadding);
		layout.findViewById(R.id.fl_action_icon_3).setPadding(
				iconPadding, iconPadding, iconPadding, iconPadding);
		layout.findViewById(R.id.fl_action_icon_4).setPadding(
				iconPadding, iconPadding, iconPadding, iconPadding);
		layout.findViewById(R.id.fl_action_icon_5).setPadding(
				iconPadding, iconPadding, iconPadding, iconPadding);
		layout.findViewById(R.id.fl_action_icon_6).setPadding(
				iconPadding, iconPadding, iconPadding, iconPadding);
		layout.findViewById(R.id.fl_action_icon_7).setPadding(
				iconPadding, iconPadding, iconPadding, iconPadding);
		layout.findViewById(R.id.fl_action_icon_8).setPadding(
				iconPadding, iconPadding, iconPadding, iconPadding);
		
		// Split the space not taken by the scaled icons into top and bottom padding for each of the three rows
		int iconSmallPadding = Math.round(((widgetSize - padding * 2 - iconPadding * 2) - (
				((float) widgetSize - padding * 2 - iconPadding * 2) * iconScale)) / 6.0f);
		
		// With widgetSize 200, padding 4, iconPadding 2 and iconScale 0.33: inner 188, scaled
		// 62.04, leftover 125.96, and dividing by 6 gives about 20.99, which rounds to 21.
		layout.findViewById(R.id.iv_action_icon_small_0).setPadding(
				0, iconSmallPadding, 0, iconSmallPadding);
		layout.findViewById(R.id.iv_action_icon_small_1).setPadding(
				0, iconSmallPadding, 0, iconSmallPadding);
		layout.findViewById(R.id.iv_action_icon_small_2).setPadding(
				0, iconSmallPadding, 0, iconSmallPadding);
		layout.findViewById(R.id.iv_action_icon_small_3).setPadding(
				0, iconSmallPadding, 0, iconSmallPadding);
		layout.findViewById(R.id.iv_action_icon_small_4).setPadding(
				0, iconSmallPadding, 0, iconSmallPadding);
		layout.findViewById(R.id.iv_action_icon_small_5).setPadding(
				0, iconSmallPadding, 0, iconSmallPadding);
		layout.findViewById(R.id.iv_action_icon_small_6).setPadding(
				0, iconSmallPadding, 0, iconSmallPadding);
		layout.findViewById(R.id.iv_action_icon_small_7).setPadding(
				0, iconSmallPadding, 0, iconSmallPadding);
		layout.findViewById(R.id.iv_action_icon_small_8).setPadding(
				0, iconSmallPadding, 0, iconSmallPadding);
		
		return layout;
	}

}
