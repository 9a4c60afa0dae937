package com.melnovik.widget.folder.layout;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.melnovik.R;
import com.melnovik.util.AndroidUtils;
import com.melnovik.util.CountryUtils;

import java.util.ArrayList;

/**
 * Renders the trigger folder layout where a dynamic icon
 * (based on the first trigger in the trigger list) is shown on a generic background.
 *
 */
public class TriggerIconLayout {
	
	/**
	 * customization[0] is the ARGB icon color and customization[1] the icon size as a percentage.
	 * An empty triggers list leaves only the background.
	 */
	public static View createTriggerIconLayout(Context context, int size, ArrayList<Integer> triggers, int[] customization, int backgroundType, int[] backgroundColors) {
		// Inflate layout
		View layout = LayoutInflater.from(context).inflate(R.layout.folder_layout_trigger_icon, null);
		
		// Apply background type
		layout.setBackground(FolderBackgrounds.createBackground(context, backgroundType, backgroundColors, size));
		
		// Set icon size
		int iconPadding = Math.round((size / 100.0f) * (100 - customization[1]) / 2);
		// For example, size 200 with customization[1] = 60 gives 40 px on each side, leaving a 120
		// px icon.
		layout.findViewById(R.id.fl_trigger_icon_container).setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
		
		// Set trigger icon and color
		if(triggers.size() > 0) {
			ImageView trigger = ((ImageView) layout.findViewById(R.id.iv_trigger_0));
			trigger.setImageResource(AndroidUtils.getDrawableResId(context, 
					"trigger_" + triggers.get(0) + "_regular_36"));
			// The tint takes only the RGB part of the color, and its alpha is applied separately
			// as the image alpha.
			trigger.setColorFilter(AndroidUtils.stripAlpha(customization[0]));
			CountryUtils.setImageAlpha(trigger, Color.alpha(customization[0]));
		}
		
		return layout;
	}

}
