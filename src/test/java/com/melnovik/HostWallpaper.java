/*
 * Gives every WallpaperManager the same fixed, solid-colour wallpaper. getDrawable always returns
 * the one shared drawable, and getWallpaperInfo always reports that no live wallpaper is set.
 */
package com.melnovik;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The Robolectric host's wallpaper: a still one. It stands in for Robolectric's own WallpaperManager
 * shadow, which does not load at sdk 35 (it names android.app.wallpaper.WallpaperDescription, an sdk 36
 * class). robolectric.properties registers it for every test and for AppRunner.
 */
@Implements(WallpaperManager.class)
public class HostWallpaper {
    /**
     * A single shared instance, so tests can check by reference that a screen shows this
     * wallpaper.
     */
    static final Drawable DRAWABLE = new ColorDrawable(0xFF336699);

    @Implementation
    protected Drawable getDrawable() {
        return DRAWABLE;
    }

    @Implementation
    protected WallpaperInfo getWallpaperInfo() {
        // Null reports that no live wallpaper is set, so callers fall back to the still drawable.
        return null;
    }
}
