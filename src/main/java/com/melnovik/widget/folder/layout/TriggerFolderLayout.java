/*
 * Builds a folder-shaped view that shows up to three trigger icons. customization[0] sets the
 * folder's width inside the widget, customization[1] its vertical placement as a percentage, and
 * customization[2] selects the drawable set by name suffix. The first trigger uses its active icon
 * and the next two their regular icons; triggers past the third are ignored, and a list of one or
 * none hides the secondary container.
 */
package com.melnovik.widget.folder.layout;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.melnovik.R;
import com.melnovik.util.AndroidUtils;

import java.util.ArrayList;

public class TriggerFolderLayout {
	
	public static View createTriggerFolderLayout(Context context, int widgetSize, ArrayList<Integer> triggers, int[] customization) {
		// Inflate layout
		View layout = LayoutInflater.from(context).inflate(R.layout.folder_layout_trigger_folder, null);
		
		// Set sizes
		int paddingLeft = Math.round(widgetSize * (0.001f * (100.0f - customization[0])));
		int tempWidgetSize = Math.round(widgetSize - paddingLeft * 2);
		int folderSize = Math.round(tempWidgetSize * 0.85f);
		
		// customization[1] splits the height the folder leaves between top and bottom, so 0 puts
		// the folder at the top and 100 at the bottom. With widgetSize 200 and customization
		// values 80 and 25: paddingLeft 4, inner size 192, folderSize 163, paddingTop round(9.25)
		// = 9 and paddingBottom round(27.75) = 28.
		int paddingTop = Math.round((widgetSize - folderSize) * (0.01f * customization[1]));
		int paddingBottom = Math.round((widgetSize - folderSize) * (0.01f * (100.0f - customization[1])));
		
		layout.findViewById(R.id.ll_root).setPadding(paddingLeft, paddingTop, paddingLeft, paddingBottom);
		
		// Apply tab and folder sizes
		LinearLayout tab = (LinearLayout) layout.findViewById(R.id.ll_folder_content);
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) tab.getLayoutParams();
		// The casts truncate: with folderSize 163 this top margin is 22, and the bottom and right
		// margins below are 97 and 89.
		layoutParams.topMargin = (int) (folderSize * 0.13999999f);
		tab.setLayoutParams(layoutParams);
		
		LinearLayout content = (LinearLayout) layout.findViewById(R.id.ll_folder_tab);
		layoutParams = (FrameLayout.LayoutParams) content.getLayoutParams();
		layoutParams.bottomMargin = (int) (folderSize * 0.6f);
		layoutParams.rightMargin = (int) (folderSize * 0.55f);
		content.setLayoutParams(layoutParams);
		
		int cornerPadding = Math.round(tempWidgetSize * 0.05f);
		int cornerRightPadding = Math.round(tempWidgetSize * 0.03f);
		// With inner size 192 and folderSize 163 these are 10, 6 and 20.
		int innerFolderPadding = Math.round(folderSize * 0.12f);
		
		// Set folder background
		ImageView cornerView = (ImageView) layout.findViewById(R.id.iv_trigger_folder_corner);
		ImageView angleView = (ImageView) layout.findViewById(R.id.iv_trigger_folder_angle);
		
		cornerView.setBackgroundResource(AndroidUtils.getDrawableResId(context, 
				"trigger_folder_corner_edge_" + customization[2]));
		angleView.setImageResource(AndroidUtils.getDrawableResId(context, 
				"trigger_folder_angle_" + customization[2]));
			
		// Set folder content background
		tab.setBackgroundResource(AndroidUtils.getDrawableResId(context, 
				"trigger_folder_content_bg_" + customization[2]));
		
		// Load trigger views
		ImageView trigger0 = (ImageView) layout.findViewById(R.id.iv_trigger_0);
		ImageView trigger1 = (ImageView) layout.findViewById(R.id.iv_trigger_1);
		ImageView trigger2 = (ImageView) layout.findViewById(R.id.iv_trigger_2);
		
		// If no secondary trigger is given, hide secondary trigger container and apply smaller padding
		// to the folder content
		if(triggers.size() <= 1) {
			// An empty list also takes this branch, and trigger0 is then hidden further down.
			layout.findViewById(R.id.ll_secondary_trigger).setVisibility(View.GONE);
			tab.setPadding(0, innerFolderPadding, 0, innerFolderPadding);
		} else {
			tab.setPadding(cornerPadding, innerFolderPadding, cornerRightPadding, innerFolderPadding);
		}
		
		// Show an icon for each of the first three triggers and hide the unused views
		if(triggers.size() > 0)
			trigger0.setImageResource(AndroidUtils.getDrawableResId(context,
					"trigger_" + triggers.get(0) + "_active_36"));
		else
			trigger0.setVisibility(View.GONE);
		
		if(triggers.size() > 1)
			trigger1.setImageResource(AndroidUtils.getDrawableResId(context,
					"trigger_" + triggers.get(1) + "_regular_36"));
		else
			trigger1.setVisibility(View.GONE);
		
		if(triggers.size() > 2)
			trigger2.setImageResource(AndroidUtils.getDrawableResId(context,
					"trigger_" + triggers.get(2) + "_regular_36"));
		else
			trigger2.setVisibility(View.GONE);
		
		return layout;
	}

}
