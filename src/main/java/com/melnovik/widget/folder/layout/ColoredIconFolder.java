package com.melnovik.widget.folder.layout;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.melnovik.R;
import com.melnovik.config.WidgetConfig;
import com.melnovik.model.TriggerUtils;
import com.melnovik.prefs.PreferencesStore;
import com.melnovik.util.AndroidUtils;

import java.util.ArrayList;

/**
 * Renders the colored folder icon layout: shadow, shape, overlay and dots layers are loaded
 * from resources and the shape layer is tinted with the color of the first trigger.
 */
public class ColoredIconFolder {

	/**
	 * Builds the colored icon layout. The triggers list must not be empty, because the first entry
	 * is read without a size check. customization[0] picks the shape drawables, customization[1]
	 * the dots drawable and customization[2] the icon size as a percentage of size.
	 */
	public static View createColoredIcon(Context context, int size, ArrayList<Integer> triggers, int[] customization, int backgroundType, int[] backgroundColors) {
		// Inflate layout
		View layout = LayoutInflater.from(context).inflate(R.layout.folder_layout_colored_icon, null);
		
		// Get resources
		FrameLayout coloredIconContainer = (FrameLayout) layout.findViewById(R.id.fl_icon_container);
		ImageView iconLayer0 = (ImageView) layout.findViewById(R.id.iv_icon_layer_0);
		ImageView iconLayer1 = (ImageView) layout.findViewById(R.id.iv_icon_layer_1);
		ImageView iconLayer2 = (ImageView) layout.findViewById(R.id.iv_icon_layer_2);
		ImageView iconLayer3 = (ImageView) layout.findViewById(R.id.iv_icon_layer_3);
		
		// Set icon padding
		int iconPadding = Math.round((size / 100f) * (100 - customization[2]) / 2);
		// Half of the unused percentage goes on each side. For example, size 200 with
		// customization[2] = 80 gives a padding of 20 px, so the icon fills 160 px.
		coloredIconContainer.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
		
		// Load icon layers from customization
		iconLayer0.setImageResource(AndroidUtils.getDrawableResId(context, 
				"colored_folder_shape_" + customization[0] + "_shadow"));
		// This shape layer is the only layer tinted below. The shadow, overlay and dots layers
		// keep their own colors.
		iconLayer1.setImageResource(AndroidUtils.getDrawableResId(context, 
				"colored_folder_shape_" + customization[0]));
		iconLayer2.setImageResource(AndroidUtils.getDrawableResId(context, 
				"colored_folder_shape_" + customization[0] + "_overlay"));
		iconLayer3.setImageResource(AndroidUtils.getDrawableResId(context, 
				"colored_folder_dots_" + customization[1]));

		// Use the first trigger of the list
		int triggerType = triggers.get(0);

		// Try to read the trigger's color from the preferences
		int iconColor = PreferencesStore.getInstance(context).getIntPref(
				"trigger_color_" + triggerType,
				WidgetConfig.noValueSentinel);

		// If no preference value was found, read the default color value
		if (iconColor == WidgetConfig.noValueSentinel)
			iconColor = TriggerUtils.getTriggerColor(context, triggerType);

		// Set icon tint
		iconLayer1.setColorFilter(AndroidUtils.stripAlpha(iconColor));
		// The tint is made opaque and the color's alpha is put on the container instead, so all
		// four layers fade together. For example, alpha 128 gives 0.5.
		coloredIconContainer.setAlpha(Color.alpha(iconColor) / 255.0f);
		
		return layout;
	}
	
}
