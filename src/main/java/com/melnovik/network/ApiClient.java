/*
 * Wraps the generated CawClient endpoint client for three calls: fetching a device's trigger
 * settings and uploading two kinds of layout suggestions. Each method builds a model object from
 * Build.MANUFACTURER, the given device name and launcher package plus its own values, sends it
 * with a blocking execute(), and turns any IOException into an ApiException with the same message.
 * All instances share one static service, which each constructor call rebuilds, so the constructor
 * must run before any method is used.
 */
package com.melnovik.network;

import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;

import com.dalletra.api.CawClient;
import com.dalletra.api.model.DeviceConfigResponse;
import com.dalletra.api.model.DeviceInfo;
import com.dalletra.api.model.DeviceLauncherConfigSuggestion;
import com.dalletra.api.model.GridVariantWidgetLayout;
import com.dalletra.api.model.StatusResponse;
import com.melnovik.model.TriggerSettings;
import com.melnovik.util.AndroidUtils;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.extensions.android.json.AndroidJsonFactory;

import java.io.IOException;

public class ApiClient
{
	/**
	 * Shared by every instance; the most recently constructed ApiClient decides its transport and
	 * root URL.
	 */
	static CawClient service;
	
	public ApiClient()
	{
		// The third argument is the request initializer; null means requests go out with no extra
		// per-request setup such as credentials.
		CawClient.Builder builder = new CawClient.Builder(AndroidHttp.newCompatibleTransport(), new AndroidJsonFactory(), null);
		// The root URL can be overridden with the caw.api.rootUrl system property; otherwise the
		// built-in default is used.
		builder.setRootUrl(System.getProperty("caw.api.rootUrl", "https://backend.example/_ah/api/"));
		builder.setApplicationName("CAF Android");
		
		service = builder.build();
	}
	
	/**
	 * Returns the server's TriggerSettings for this device and launcher. The call blocks on the
	 * network, so it has to run off the main thread.
	 */
	public TriggerSettings fetchDeviceConfig(String deviceName, Resources res, DisplayMetrics metrics, String
			selectedLauncherPackage) throws ApiException
	{
		try
		{
			DeviceInfo di = new DeviceInfo();
			di.setManufacturer(Build.MANUFACTURER);
			di.setDeviceName(deviceName);
			di.setAndroidVersion(Build.VERSION.SDK_INT);
			di.setLauncherPackageName(selectedLauncherPackage);
			// Width and height are sent after pxToDp conversion, while density goes out as the raw
			// metrics.density factor.
			di.setDisplayWidth(AndroidUtils.pxToDp(res, metrics.widthPixels));
			di.setDisplayHeight(AndroidUtils.pxToDp(res, metrics.heightPixels));
			di.setDensity(metrics.density);

			DeviceConfigResponse response = service.getDeviceConfig(di).execute();
			TriggerSettings triggerSettings = null;
			
			// A null reply yields null rather than an empty TriggerSettings, so callers must check
			// for it.
			if (response != null)
				triggerSettings = new TriggerSettings(response);
			
			return triggerSettings;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			// The stack trace is printed and only the message reaches the caller; the IOException
			// itself is not chained as a cause.
			throw new ApiException(e.getMessage());
		}
	}
	
	/**
	 * Uploads one suggestion holding both portrait and landscape values. The device and launcher
	 * fields must match those sent by fetchDeviceConfig for the server to link the suggestion to that
	 * device.
	 */
	public void uploadLayout(String deviceName, int paddingLeft, int paddingRight, int paddingTop,
			int paddingBottom,
			float labelTextSizeDp, float folderLabelSpacingDp, float widgetPaddingTopDp, float widgetPaddingBottomDp,
			int paddingLeftLandscape, int paddingRightLandscape, int
					paddingTopLandscape,
			int paddingBottomLandscape,
			float labelTextSizeDpLandscape, float folderLabelSpacingDpLandscape, float
					widgetPaddingTopDpLandscape,
			float widgetPaddingBottomDpLandscape, String selectedLauncherPackage) throws
			ApiException
	{
		try
		{
			// Portrait values are set first, then their landscape counterparts, each passed
			// through unchanged.
			DeviceLauncherConfigSuggestion suggestion = new DeviceLauncherConfigSuggestion();
			suggestion.setManufacturer(Build.MANUFACTURER);
			suggestion.setDeviceName(deviceName);
			suggestion.setLauncherPackageName(selectedLauncherPackage);
			suggestion.setPaddingLeft(paddingLeft);
			suggestion.setPaddingRight(paddingRight);
			suggestion.setPaddingTop(paddingTop);
			suggestion.setPaddingBottom(paddingBottom);
			suggestion.setWidgetLabelTextSize(labelTextSizeDp);
			suggestion.setWidgetFolderLabelSpacing(folderLabelSpacingDp);
			suggestion.setWidgetPaddingTop(widgetPaddingTopDp);
			suggestion.setWidgetPaddingBottom(widgetPaddingBottomDp);
			suggestion.setPaddingLeftLandscape(paddingLeftLandscape);
			suggestion.setPaddingRightLandscape(paddingRightLandscape);
			suggestion.setPaddingTopLandscape(paddingTopLandscape);
			suggestion.setPaddingBottomLandscape(paddingBottomLandscape);
			suggestion.setWidgetLabelTextSizeLandscape(labelTextSizeDpLandscape);
			suggestion.setWidgetFolderLabelSpacingLandscape(folderLabelSpacingDpLandscape);
			suggestion.setWidgetPaddingTopLandscape(widgetPaddingTopDpLandscape);
			suggestion.setWidgetPaddingBottomLandscape(widgetPaddingBottomDpLandscape);
			
			// Blocks until the server answers; transport errors surface as IOException and are
			// converted below.
			StatusResponse response = service.addDeviceLauncherConfigSuggestion(suggestion).execute();
			// A reply that reports failure is turned into an ApiException carrying the reply's
			// message.
			if (!response.getSuccess())
				throw new ApiException(response.getMsg());
		}
		catch (IOException e)
		{
			e.printStackTrace();
			throw new ApiException(e.getMessage());
		}
	}
	
	/**
	 * Like uploadLayout, but keyed by the selected grid name and carrying only the widget label
	 * and padding values for both orientations, with no screen padding.
	 */
	public void uploadGridVariant(String selectedGridName, String deviceName, float labelTextSizeDp, float
			folderLabelSpacingDp,
			float widgetPaddingTopDp, float widgetPaddingBottomDp, float labelTextSizeDpLandscape, float
			folderLabelSpacingDpLandscape, float widgetPaddingTopDpLandscape,
			float widgetPaddingBottomDpLandscape, String selectedLauncherPackage) throws ApiException
	{
		try
		{
			GridVariantWidgetLayout gridVariantWidgetLayout = new GridVariantWidgetLayout();
			
			gridVariantWidgetLayout.setGridName(selectedGridName);
			gridVariantWidgetLayout.setManufacturer(Build.MANUFACTURER);
			gridVariantWidgetLayout.setDeviceName(deviceName);
			gridVariantWidgetLayout.setLauncherPackageName(selectedLauncherPackage);
			gridVariantWidgetLayout.setWidgetLabelTextSize(labelTextSizeDp);
			gridVariantWidgetLayout.setWidgetFolderLabelSpacing(folderLabelSpacingDp);
			gridVariantWidgetLayout.setWidgetPaddingTop(widgetPaddingTopDp);
			gridVariantWidgetLayout.setWidgetPaddingBottom(widgetPaddingBottomDp);
			
			gridVariantWidgetLayout.setWidgetLabelTextSizeLandscape(labelTextSizeDpLandscape);
			gridVariantWidgetLayout.setWidgetFolderLabelSpacingLandscape(folderLabelSpacingDpLandscape);
			gridVariantWidgetLayout.setWidgetPaddingTopLandscape(widgetPaddingTopDpLandscape);
			gridVariantWidgetLayout.setWidgetPaddingBottomLandscape(widgetPaddingBottomDpLandscape);
			
			
			StatusResponse response = service.addGridVariantWidgetLayout(gridVariantWidgetLayout).execute();

			// As in uploadLayout, the failure carries the reply's message.
			if (!response.getSuccess())
				throw new ApiException(response.getMsg());
		}
		catch (IOException e)
		{
			e.printStackTrace();
			throw new ApiException(e.getMessage());
		}
	}
}
