/*
 * Maps a folder layout id to the builder that inflates it and answers fixed per-id questions about
 * that layout. Ids 0 to 4 are icon layouts built by createLayout and ids 5 to 7 are trigger
 * layouts built by createTriggerLayout; each builder returns null for an id outside its range. The
 * icon limit and scale factor lookups return 0 for ids they don't list.
 */
package com.melnovik.widget.folder.layout;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;

public class FolderLayouts {

	public static Integer[] typeIds = { 0, 1, 2, 3, 4, 5, 6, 7 };
	/**
	 * One entry per id in typeIds, in the same order; ids 2, 3 and 4 share code 2.
	 */
	public static final int sizeCodes[] = { 0, 1, 2, 2, 2, 3, 4, 5 };

	public static View createLayout(Context context, int iconSize, int iconCount, int folderLayout, int customization[], int backgroundType, int[] backgroundColors, float iconScale) {
		switch (folderLayout) {
		case 0:
			return NowFolderLayout.createNowLayout(context, iconSize, customization, backgroundType, backgroundColors, iconScale);
		case 1:
			// The Pixel layout receives iconCount, which decides how many icon
			// slots stay visible.
			return PixelFolderLayout.createPixelLayout(context, iconSize, customization, backgroundType, backgroundColors, iconCount, iconScale);
		case 2:
			return GridFolderLayouts.createGrid2x2(context, iconSize, customization, backgroundType, backgroundColors, iconScale);
		case 3:
			return GridFolderLayouts.createGrid3x3(context, iconSize, customization, backgroundType, backgroundColors, iconScale);
		// Layout 4 picks its grid from the icon count: up to 4 icons get the 2x2 grid and 5 or
		// more the 3x3 grid, the same threshold getScaleFactor uses for this id.
		case 4:
			if (iconCount <= 4) {
				return GridFolderLayouts.createGrid2x2(context, iconSize, customization, backgroundType, backgroundColors, iconScale);
			} else {
				return GridFolderLayouts.createGrid3x3(context, iconSize, customization, backgroundType, backgroundColors, iconScale);
			}

		}

		return null;
	}

	public static View createTriggerLayout(Context context, int layoutId, int iconSize, ArrayList<Integer> triggerTypes, int[] customization,
			int backgroundType, int[] backgroundColors) {
		switch (layoutId) {
		case 5:
			return TriggerFolderLayout.createTriggerFolderLayout(context, iconSize, triggerTypes, customization);
		case 6:
			return TriggerIconLayout.createTriggerIconLayout(context, iconSize, triggerTypes, customization, backgroundType, backgroundColors);
		case 7:
			return ColoredIconFolder.createColoredIcon(context, iconSize, triggerTypes, customization, backgroundType, backgroundColors);
		}

		return null;
	}

	/**
	 * Accepts exactly the ids that createTriggerLayout handles.
	 */
	public static boolean isTriggerLayout(int layoutType) {
		return layoutType == 5 || layoutType == 6 || layoutType == 7;
	}

	/**
	 * Returns false for the trigger folder (5) and colored icon (7) layouts
	 * and true for all other layouts.
	 */
	public static boolean isIconLayout(int layoutType) {
		return layoutType != 5 && layoutType != 7;
	}

	public static Boolean isPixelStyle(int layoutType) {
		return layoutType == 1;
	}

	/**
	 * Returns how many icon cells each layout offers, and 0 for trigger layouts and unknown ids.
	 */
	public static int getIconLimit(int layoutType) {
		switch (layoutType) {
		case 0:
			return 3;
		case 1:
		case 2:
			return 4;
		case 3:
		case 4:
			return 9;
		}

		return 0;
	}

	public static float getScaleFactor(int layoutType, int iconCount) {
		switch (layoutType) {
		case 0:
			return 0.8f;
		case 1:
		case 2:
			return 0.5f;
		case 3:
			return 0.33f;
		case 4:
			// For example, 4 icons give 0.5 for the 2x2 grid and 5 icons give 0.33 for the 3x3
			// grid.
			return iconCount > 4 ? 0.33f : 0.5f;
		}

		return 0;
	}
}
