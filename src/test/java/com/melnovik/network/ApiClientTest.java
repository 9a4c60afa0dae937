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
        server = new LayoutServer(0).start();
        System.setProperty("caw.api.rootUrl", server.getRootUrl());
        api = new ApiClient();
        res = RuntimeEnvironment.getApplication().getResources();
    }

    @After
    public void tearDown() {
        System.clearProperty("caw.api.rootUrl");
        server.stop();
    }

    @Test
    public void uploadsComeBackAsTriggerSettingsForTheSameDevice() throws Exception {
        api.uploadLayout("Pixel", 1, 2, 3, 4, 14.5f, 4.25f, 1.5f, 2.5f, 5, 6, 7, 8, 12f, 3f, 0.5f, 0.75f, "com.launcher");
        api.uploadGridVariant("4x4", "Pixel", 13f, 2f, 1f, 0.5f, 11f, 1.25f, 0.25f, 3.5f, "com.launcher");

        TriggerSettings settings = api.fetchDeviceConfig("Pixel", res, res.getDisplayMetrics(), "com.launcher");

        assertTrue(settings.enabled);
        assertEquals(1, settings.state);
        assertEquals(2, settings.mode);
        assertEquals(3, settings.kind);
        assertEquals(4, settings.color);
        assertEquals(5, settings.shape);
        assertEquals(6, settings.width);
        assertEquals(7, settings.height);
        assertEquals(8, settings.alpha);
        assertEquals(14.5f, settings.textSize, 0f);
        assertEquals(4.25f, settings.paddingTop, 0f);
        assertEquals(1.5f, settings.marginLeft, 0f);
        assertEquals(2.5f, settings.marginRight, 0f);
        assertEquals(12f, settings.paddingBottom, 0f);
        assertEquals(3f, settings.cornerRadius, 0f);
        assertEquals(0.5f, settings.strokeWidth, 0f);
        assertEquals(0.75f, settings.elevation, 0f);
        assertEquals(1, settings.elements.size());
        TriggerSettings.ElementStyle grid = settings.elements.get(0);
        assertEquals("4x4", grid.text);
        assertEquals(13f, grid.x, 0f);
        assertEquals(2f, grid.y, 0f);
        assertEquals(1f, grid.boxWidth, 0f);
        assertEquals(0.5f, grid.boxHeight, 0f);
        assertEquals(11f, grid.rotation, 0f);
        assertEquals(1.25f, grid.scale, 0f);
        assertEquals(0.25f, grid.opacity, 0f);
        assertEquals(3.5f, grid.depth, 0f);
    }

    @Test
    public void otherDeviceOrLauncherHasNoConfig() throws Exception {
        api.uploadLayout("Pixel", 1, 2, 3, 4, 14f, 4f, 0f, 0f, 5, 6, 7, 8, 12f, 0f, 0f, 0f, "com.launcher");

        assertFalse(api.fetchDeviceConfig("Nexus", res, res.getDisplayMetrics(), "com.launcher").enabled);
        TriggerSettings otherLauncher = api.fetchDeviceConfig("Pixel", res, res.getDisplayMetrics(), "com.other");
        assertFalse(otherLauncher.enabled);
        assertEquals(0, otherLauncher.state);
        assertTrue(otherLauncher.elements.isEmpty());
    }

    @Test
    public void refusedUploadsReachTheCallerAsApiException() {
        try {
            api.uploadLayout(null, 1, 2, 3, 4, 14f, 4f, 0f, 0f, 5, 6, 7, 8, 12f, 0f, 0f, 0f, "com.launcher");
            fail("layout without a device name was accepted");
        } catch (ApiException e) {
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
        server.stop();
        try {
            api.fetchDeviceConfig("Pixel", res, res.getDisplayMetrics(), "com.launcher");
            fail("no error without a server");
        } catch (ApiException expected) {
        }
    }
}
