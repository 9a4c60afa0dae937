/*
 * Builds the pixel-style folder view: a solid background color, a ring whose stroke width scales
 * with widgetSize, and up to four icon containers in two rows. iconCount picks the size factors
 * for the app container and the icon containers and decides which containers and rows are hidden.
 * The small icon padding is derived from the app container height and the icon container padding
 * computed before it.
 */
package com.melnovik.widget.folder.layout;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.melnovik.R;

public class PixelFolderLayout {
	
	/**
	 * iconCount is the number of icons from 1 to 4. customization[0] is the solid background
	 * color and customization[1] the ring color.
	 */
	public static View createPixelLayout(Context context, int widgetSize, int[] customization, int backgroundType, int[] backgroundColors, int iconCount, float iconScale) {
		// Inflate layout
		View layout = LayoutInflater.from(context).inflate(R.layout.folder_layout_pixel, null);
		
		// Set background with solid background color
		layout.setBackgroundColor(customization[0]);
		
		// Set stroke color on Ring View
		int strokeSize = Math.round(widgetSize * 0.016f);
		
		View ringView = (View) layout.findViewById(R.id.v_ring);
		
		GradientDrawable ringDrawable = (GradientDrawable) ContextCompat.getDrawable(
				context, R.drawable.folder_now_2016_ring); 
		// With widgetSize 200 the stroke is round(3.2) = 3.
		ringDrawable.setStroke(strokeSize, customization[1]);
		
		ringView.setBackground(ringDrawable);
		
		// Default size factors, adjusted for icon counts 1 to 3
		float appViewHeightFactor = 1.07f;
		float actionIconSizeFactor = 0.03f;
		float appViewTopMarginFactor = 0.0f;
		
		// Any count other than 1, 2 or 3, including 4 and 0, keeps the defaults above.
		if(iconCount == 3) {
			actionIconSizeFactor = 0.002f;
			appViewTopMarginFactor = 0.09f;
			appViewHeightFactor = 1.25f;
		}
		else if(iconCount == 2) {
			actionIconSizeFactor = 0.25f;
			appViewHeightFactor = 1.35f;
		}
		else if(iconCount == 1) {
			actionIconSizeFactor = 0.2f;
			appViewHeightFactor = 1.07f;
		}
		
		// Size and position the app container
		FrameLayout appViewContainer = (FrameLayout) layout.findViewById(R.id.fl_app_container);
		// appViewHeightFactor scales the container's width, while its height always uses 1.07.
		// With widgetSize 200, 4 icons give 214 by 214, 3 icons 250 by 214 with a top margin of
		// 18, and 2 icons 270 by 214.
		int appViewWidth = Math.round(widgetSize * appViewHeightFactor);
		int appViewHeight = Math.round(widgetSize * 1.07f);
		int appViewTopMargin = Math.round(widgetSize * appViewTopMarginFactor);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(appViewWidth, appViewHeight, Gravity.CENTER);
		layoutParams.setMargins(0, appViewTopMargin, 0, 0);
		appViewContainer.setLayoutParams(layoutParams);
		
		// Set vertical padding on all action icon containers
		int actionIconSize = Math.round(actionIconSizeFactor * widgetSize);
		
		FrameLayout actionIconContainer1 = (FrameLayout) layout.findViewById(R.id.fl_action_icon_0);
		FrameLayout actionIconContainer2 = (FrameLayout) layout.findViewById(R.id.fl_action_icon_1);
		FrameLayout actionIconContainer3 = (FrameLayout) layout.findViewById(R.id.fl_action_icon_2);
		FrameLayout actionIconContainer4 = (FrameLayout) layout.findViewById(R.id.fl_action_icon_3);
		
		// With widgetSize 200 this vertical padding is 6 for 4 icons, 0 for 3, 50 for 2 and 40 for
		// 1.
		actionIconContainer1.setPadding(0, actionIconSize, 0, actionIconSize);
		actionIconContainer2.setPadding(0, actionIconSize, 0, actionIconSize);
		actionIconContainer3.setPadding(0, actionIconSize, 0, actionIconSize);
		actionIconContainer4.setPadding(0, actionIconSize, 0, actionIconSize);
		
		// Hide unused action icons according to the given icon count
		if(iconCount < 2)
			actionIconContainer2.setVisibility(View.GONE);
		// Count 1 hides the second and fourth containers and the second row, 2 hides the fourth
		// container and the second row, and 3 hides only the fourth container.
		if(iconCount < 4)
			actionIconContainer4.setVisibility(View.GONE);
		if(iconCount <= 2)
			layout.findViewById(R.id.ll_second_action_row).setVisibility(View.GONE);
		
		
		// Apply same icon spacing to small action icons
		ImageView appIcon1 = (ImageView) layout.findViewById(R.id.iv_action_icon_small_0);
		ImageView appIcon2 = (ImageView) layout.findViewById(R.id.iv_action_icon_small_1);
		ImageView appIcon3 = (ImageView) layout.findViewById(R.id.iv_action_icon_small_2);
		ImageView appIcon4 = (ImageView) layout.findViewById(R.id.iv_action_icon_small_3);
		
		// With more than two icons the space is split over two rows. With widgetSize 200 and
		// iconScale 0.5, 4 icons give (214 - 12) / 2 = 101 and padding round(25.25) = 25, while 2
		// icons give 214 - 100 = 114 and padding round(28.5) = 29.
		float totalIconSpace = appViewHeight - ((actionIconSize * 2.0f));
		if(iconCount > 2)
			totalIconSpace /= 2;
		int iconVerticalPadding = Math.round((totalIconSpace - (totalIconSpace * iconScale)) / 2.0f);
		
		appIcon1.setPadding(0, iconVerticalPadding, 0, iconVerticalPadding);
		appIcon2.setPadding(0, iconVerticalPadding, 0, iconVerticalPadding);
		appIcon3.setPadding(0, iconVerticalPadding, 0, iconVerticalPadding);
		appIcon4.setPadding(0, iconVerticalPadding, 0, iconVerticalPadding);
		
		return layout;
	}
	
}
