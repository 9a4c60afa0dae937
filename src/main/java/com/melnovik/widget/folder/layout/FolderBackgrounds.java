package com.melnovik.widget.folder.layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.content.ContextCompat;

import com.melnovik.R;
import com.melnovik.util.AndroidUtils;

/**
 * Initializes a folder's background layers
 */
public class FolderBackgrounds {
	
	/**
	 * Lists the same values, 0 to 4, that createBackground switches on.
	 */
	public static final int indices[] = {0, 1, 2, 3, 4};
	
	/**
	 * Creates the background drawable for the folder with the provided color, shapes and alpha values
	 */
	public static Drawable createBackground(Context context, int backgroundType, int[] backgroundColors, int widgetSize) {
		// backgroundColors is read as: [0] ARGB fill, [1] roundness 0 to 100, [2] border width and
		// [3] border color. Only the rounded type reads all four; the blob and circle types read
		// [0] and [1] or only [0].
		switch(backgroundType)
		{
		case 0:
			return createRoundedBackground(context, backgroundColors, widgetSize);
		case 1:
			return createBlobBackground(context, backgroundColors, widgetSize);
		case 2:
			return createGlossyBackground(context, backgroundColors, widgetSize);
		case 3:
			return createTexturedBackground(context, backgroundColors, widgetSize);
		case 4:
			return createCircleBackground(context, backgroundColors, widgetSize);
		}
		
		// Any other type gives null, so the calling view is left with no background.
		return null;
	}
	
	
	/**
	 * This method will dynamically generate a background drawable with a border. The border color
	 * and background color are taken from {@code colors} and the border width/corner radius will be proportional
	 * to {@code widgetSize}.
	 */
	private static Drawable createRoundedBackground(Context context, int[] colors, int widgetSize) {
		GradientDrawable drawable;
		// For example, widgetSize 200 with colors[2] = 10 gives a border of 5 px.
		int borderWidth = Math.round(widgetSize * (0.0025f * colors[2])); 
		
		// If the roundness is less than 100, generate a rounded rectangle, else use the round background drawable
		if (colors[1] < 100) {
			// At roundness 100 this radius would reach widgetSize / 2, which is fully round. From
			// that value on, the dedicated round drawable is used instead.
			int cornerRadius = Math.round(widgetSize * (0.005f * colors[1]));
			
			drawable = (GradientDrawable) ContextCompat.getDrawable(context, R.drawable.widget_bg);
			drawable.setColor(colors[0]);
			drawable.setStroke(borderWidth, colors[3]);
			drawable.setCornerRadius(cornerRadius);
		} else {
			drawable = (GradientDrawable) ContextCompat.getDrawable(context, R.drawable.widget_bg_round);
			drawable.setColor(colors[0]);
			drawable.setStroke(borderWidth, colors[3]);
		}
		
		return drawable;
	}
	
	/**
	 * Draws a rounded square into a new widgetSize x widgetSize bitmap on every call, so
	 * widgetSize must be above 0. The fill's alpha is not painted into the bitmap; it is applied
	 * to the drawable at the end.
	 */
	private static Drawable createBlobBackground(Context context, int[] colors, int widgetSize) {
		Paint backgroundPaint = new Paint();
		backgroundPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		backgroundPaint.setColor(AndroidUtils.stripAlpha(colors[0]));
		backgroundPaint.setAntiAlias(true);
		backgroundPaint.setFilterBitmap(true);
		
		// Calculate amount of bezier curvature
		float backgroundBlobSmoothness = (0.6f + 0.75f * ((100 - colors[1]) / 100.0f)) * (widgetSize / 2.0f);
		
		// Create bitmap
		Bitmap bitmap = Bitmap.createBitmap(widgetSize, widgetSize, Bitmap.Config.ARGB_8888);
		Canvas drawingCanvas = new Canvas(bitmap);
		
		// Draw blob
		Path shapePath = new Path();
		// The path starts at the top midpoint and runs through the right, bottom and left
		// midpoints before closing at the top. For odd sizes the integer division puts these
		// points half a pixel off center.
		shapePath.moveTo(widgetSize / 2, 0);
		shapePath.cubicTo(
				widgetSize / 2.0f + backgroundBlobSmoothness, 0,
				widgetSize, widgetSize / 2.0f - backgroundBlobSmoothness,
				widgetSize, widgetSize / 2);
		
		shapePath.cubicTo(
				widgetSize, widgetSize / 2.0f + backgroundBlobSmoothness,
				widgetSize / 2.0f + backgroundBlobSmoothness, widgetSize,
				widgetSize / 2, widgetSize);
		
		shapePath.cubicTo(
				widgetSize / 2.0f - backgroundBlobSmoothness, widgetSize,
				0, widgetSize / 2.0f + backgroundBlobSmoothness,
				0, widgetSize / 2);
		
		shapePath.cubicTo(
				0, widgetSize / 2.0f - backgroundBlobSmoothness,
				widgetSize / 2.0f - backgroundBlobSmoothness, 0,
				widgetSize / 2, 0);
		
		// Paint and create drawable
		drawingCanvas.drawPath(shapePath, backgroundPaint);
		BitmapDrawable backgroundDrawable = new BitmapDrawable(context.getResources(), bitmap);
		backgroundDrawable.setAlpha(Color.alpha(colors[0]));
		return backgroundDrawable;
	}
	
	/**
	 * Loads the glossy folder background drawable.
	 */
	private static Drawable createGlossyBackground(Context context, int[] colors, int widgetSize) {
		// Load drawable
		Drawable glossyBackground = ContextCompat.getDrawable(
				context, R.drawable.bg_folder_glossy);
		
		// colors and widgetSize are not read, so this background is never tinted or scaled here.
		return glossyBackground;
	}
	
	
	/**
	 * Loads the textured squircle folder background drawable.
	 */
	private static Drawable createTexturedBackground(Context context, int[] colors, int widgetSize) {
		// Load drawable
		Drawable texturedBackground = ContextCompat.getDrawable(context, R.drawable.bg_folder_squircle_textured);
		
		// Like the glossy type, this ignores colors and widgetSize.
		return texturedBackground;
	}
	
	
	/**
	 * Creates a circular drawable from a shadow layer, the tinted circle shape and an overlay layer.
	 */
	private static Drawable createCircleBackground(Context context, int[] colors, int widgetSize) {
		// Load drawables
		BitmapDrawable circularBackground = (BitmapDrawable) ContextCompat.getDrawable(
				context, R.drawable.bg_circle_shape
		);
		
		// Apply color filter to circular background
		circularBackground.setColorFilter(AndroidUtils.stripAlpha(colors[0]), PorterDuff.Mode.SRC_ATOP);
		
		// Load other layers
		Drawable circularBgShadow = ContextCompat.getDrawable(context, R.drawable.bg_circle_shadow);
		Drawable circularBgOverlay = ContextCompat.getDrawable(context, R.drawable.bg_circle_overlay);
		
		// The drawing order is shadow first, then the tinted shape, then the overlay on top.
		Drawable[] layers = new Drawable[3];
		layers[0] = circularBgShadow;
		layers[1] = circularBackground;
		layers[2] = circularBgOverlay;
		
		// Alpha set on the LayerDrawable fades all three layers, not just the tinted shape.
		LayerDrawable drawable = new LayerDrawable(layers);
		
		// Apply alpha to circular background
		drawable.setAlpha(Color.alpha(colors[0]));
		
		return drawable;
	}

}
