/*
 * Runs ApiClient against a local LayoutServer and checks that uploaded layouts and grid variants
 * come back from fetchDeviceConfig as TriggerSettings for the same device and launcher. Before
 * each test a server is started and its root URL is put into the caw.api.rootUrl system property
 * before the client is built. After each test the property is cleared and the server stopped. The
 * failing cases check that refusals and an unreachable server both reach the caller as
 * ApiException.
 */
package com.melnovik.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.res.Resources;

import com.dalletra.server.LayoutServer;
import com.melnovik.model.TriggerSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    private LayoutServer server;
    private ApiClient api;
    private Resources res;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; start returns the server, so the URL read on
        // the next line is the bound one.
        server = new LayoutServer(0).start();
        // The property is in place before the ApiClient is constructed, so it holds whenever the
        // client reads it.
        System.setProperty("caw.api.rootUrl", server.getRootUrl());
        api = new ApiClient();
        res = RuntimeEnvironment.getApplication().getResources();
    }

    @After
    public void tearDown() {
        // Clearing the property keeps it from leaking into tests that run later in the same JVM.
        System.clearProperty("caw.api.rootUrl");
        server.stop();
    }

    @Test
    public void uploadsComeBackAsTriggerSettingsForTheSameDevice() throws Exception {
        // The arguments run as follows: portrait paddings 1 to 4, then text size 14.5, spacing
        // 4.25 and widget paddings 1.5 and 2.5, then landscape paddings 5 to 8, then the four
        // landscape floats 12, 3, 0.5 and 0.75, then the launcher package. The assertions below
        // map each one to its field.
        api.uploadLayout("Pixel", 1, 2, 3, 4, 14.5f, 4.25f, 1.5f, 2.5f, 5, 6, 7, 8, 12f, 3f, 0.5f, 0.75f, "com.launcher");
        // The grid variant carries the same eight widget floats, portrait first and then
        // landscape, under the name 4x4.
        api.uploadGridVariant("4x4", "Pixel", 13f, 2f, 1f, 0.5f, 11f, 1.25f, 0.25f, 3.5f, "com.launcher");

        TriggerSettings settings = api.fetchDeviceConfig("Pixel", res, res.getDisplayMetrics(), "com.launcher");

        assertTrue(settings.enabled);
        assertEquals(1, settings.paddingLeft);
        assertEquals(2, settings.paddingRight);
        assertEquals(3, settings.paddingTop);
        assertEquals(4, settings.paddingBottom);
        assertEquals(5, settings.paddingLeftLandscape);
        assertEquals(6, settings.paddingRightLandscape);
        assertEquals(7, settings.paddingTopLandscape);
        assertEquals(8, settings.paddingBottomLandscape);
        assertEquals(14.5f, settings.widgetLabelTextSize, 0f);
        assertEquals(4.25f, settings.widgetFolderLabelSpacing, 0f);
        assertEquals(1.5f, settings.widgetPaddingTop, 0f);
        assertEquals(2.5f, settings.widgetPaddingBottom, 0f);
        assertEquals(12f, settings.widgetLabelTextSizeLandscape, 0f);
        assertEquals(3f, settings.widgetFolderLabelSpacingLandscape, 0f);
        assertEquals(0.5f, settings.widgetPaddingTopLandscape, 0f);
        assertEquals(0.75f, settings.widgetPaddingBottomLandscape, 0f);
        // One uploaded grid variant gives exactly one element.
        assertEquals(1, settings.elements.size());
        TriggerSettings.ElementStyle grid = settings.elements.get(0);
        assertEquals("4x4", grid.name);
        assertEquals(13f, grid.widgetLabelTextSize, 0f);
        assertEquals(2f, grid.widgetFolderLabelSpacing, 0f);
        assertEquals(1f, grid.widgetPaddingTop, 0f);
        assertEquals(0.5f, grid.widgetPaddingBottom, 0f);
        assertEquals(11f, grid.widgetLabelTextSizeLandscape, 0f);
        assertEquals(1.25f, grid.widgetFolderLabelSpacingLandscape, 0f);
        assertEquals(0.25f, grid.widgetPaddingTopLandscape, 0f);
        assertEquals(3.5f, grid.widgetPaddingBottomLandscape, 0f);
    }

    @Test
    public void otherDeviceOrLauncherHasNoConfig() throws Exception {
        api.uploadLayout("Pixel", 1, 2, 3, 4, 14f, 4f, 0f, 0f, 5, 6, 7, 8, 12f, 0f, 0f, 0f, "com.launcher");

        // The lookup is keyed by device name, so Nexus finds nothing even with the same launcher.
        assertFalse(api.fetchDeviceConfig("Nexus", res, res.getDisplayMetrics(), "com.launcher").enabled);
        TriggerSettings otherLauncher = api.fetchDeviceConfig("Pixel", res, res.getDisplayMetrics(), "com.other");
        assertFalse(otherLauncher.enabled);
        // A missing config comes back as disabled settings with zero paddings and an empty element
        // list, not as null.
        assertEquals(0, otherLauncher.paddingLeft);
        assertTrue(otherLauncher.elements.isEmpty());
    }

    @Test
    public void refusedUploadsReachTheCallerAsApiException() {
        try {
            api.uploadLayout(null, 1, 2, 3, 4, 14f, 4f, 0f, 0f, 5, 6, 7, 8, 12f, 0f, 0f, 0f, "com.launcher");
            fail("layout without a device name was accepted");
        } catch (ApiException e) {
            // The message is the server's refusal text, passed through unchanged.
            assertEquals("deviceName is required", e.getMessage());
        }
        try {
            api.uploadGridVariant("4x4", null, 13f, 2f, 1f, 0.5f, 11f, 1.25f, 0.25f, 3.5f, "com.launcher");
            fail("grid variant without a device name was accepted");
        } catch (ApiException e) {
            assertEquals("deviceName is required", e.getMessage());
        }
    }

    @Test
    public void unreachableServerIsAnApiException() throws Exception {
        // Stopping the server first makes the fetch fail at connection time.
        server.stop();
        try {
            api.fetchDeviceConfig("Pixel", res, res.getDisplayMetrics(), "com.launcher");
            fail("no error without a server");
        } catch (ApiException expected) {
        }
    }
}
