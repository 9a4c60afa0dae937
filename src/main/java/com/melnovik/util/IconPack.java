package com.melnovik.util;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Xml;

import com.melnovik.model.IconHolder;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * An icon pack: another app whose appfilter (res/xml/appfilter.xml or assets/appfilter.xml)
 * maps app components to its drawables, and may name an icon-back for apps it has no icon for
 * and the scale of such apps' own icons on it.
 */
public class IconPack {

    private final PackageManager packageManager;
    private String packageName;
    private Resources resources;
    private String iconBackName;
    private float scale = 1f;
    // flattened component name -> drawable name in the pack
    private final HashMap<String, String> iconNames = new HashMap<>();

    public IconPack(PackageManager packageManager) {
        this.packageManager = packageManager;
    }

    /**
     * The loaded pack; null when none is.
     */
    public String getPackageName() {
        return packageName;
    }

    /**
     * Loads the pack of this package, replacing the one before. False (and nothing loaded) for
     * null, an app that is not installed or one without an appfilter.
     */
    public boolean load(String packageName) {
        clear();
        if (packageName == null) {
            return false;
        }
        try {
            Resources res = packageManager.getResourcesForApplication(packageName);
            XmlPullParser parser = null;
            InputStream in = null;
            int id = res.getIdentifier("appfilter", "xml", packageName);
            if (id != 0) {
                parser = res.getXml(id);
            } else {
                in = res.getAssets().open("appfilter.xml");
                parser = Xml.newPullParser();
                parser.setInput(in, null);
            }
            try {
                parseAppFilter(parser, packageName);
            } finally {
                if (in != null) {
                    in.close();
                }
            }
            this.resources = res;
            this.packageName = packageName;
            if (iconBackName != null && res.getIdentifier(iconBackName, "drawable", packageName) == 0) {
                iconBackName = null;
            }
            return true;
        } catch (PackageManager.NameNotFoundException | IOException | XmlPullParserException | RuntimeException e) {
            clear();
            return false;
        }
    }

    private void parseAppFilter(XmlPullParser parser, String packageName) throws XmlPullParserException, IOException {
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            String tag = parser.getName();
            if ("item".equals(tag)) {
                String component = parser.getAttributeValue(null, "component");
                String drawable = parser.getAttributeValue(null, "drawable");
                if (component != null && drawable != null) {
                    // "ComponentInfo{com.app/com.app.MainActivity}"
                    int open = component.indexOf('{');
                    int close = component.indexOf('}');
                    if (open >= 0 && close > open) {
                        ComponentName name = ComponentName.unflattenFromString(component.substring(open + 1, close));
                        if (name != null && !iconNames.containsKey(name.flattenToString())) {
                            iconNames.put(name.flattenToString(), drawable);
                        }
                    }
                }
            } else if ("iconback".equals(tag)) {
                if (iconBackName == null) {
                    iconBackName = parser.getAttributeValue(null, "img1");
                }
            } else if ("scale".equals(tag)) {
                String factor = parser.getAttributeValue(null, "factor");
                if (factor != null) {
                    scale = MiscUtils.parseFloatOrDefault(factor, 1f);
                }
            }
        }
    }

    public void clear() {
        packageName = null;
        resources = null;
        iconBackName = null;
        scale = 1f;
        iconNames.clear();
    }

    /**
     * Name of the pack's icon-back drawable; null when it has none.
     */
    public String getIconBackName() {
        return iconBackName;
    }

    public Drawable getIconBack() {
        return iconBackName != null ? getPackDrawable(iconBackName) : null;
    }

    /**
     * Size of an app's own icon on the icon-back, relative to the icon; 1 without one.
     */
    public float getScale() {
        return scale;
    }

    /**
     * The pack's drawable name for this app's launcher activity (else for any activity of the
     * app); null when the pack has none.
     */
    public String getIconName(String appPackage) {
        if (packageName == null || appPackage == null) {
            return null;
        }
        String name = null;
        Intent launchIntent = packageManager.getLaunchIntentForPackage(appPackage);
        if (launchIntent != null && launchIntent.getComponent() != null) {
            name = iconNames.get(launchIntent.getComponent().flattenToString());
        }
        if (name == null) {
            String prefix = appPackage + "/";
            for (HashMap.Entry<String, String> entry : iconNames.entrySet()) {
                if (entry.getKey().startsWith(prefix)) {
                    name = entry.getValue();
                    break;
                }
            }
        }
        if (name != null && resources.getIdentifier(name, "drawable", packageName) == 0) {
            name = null;
        }
        return name;
    }

    /**
     * The app's icon: the pack's (enabled) or else the app's own (not enabled); null when the app
     * is not installed.
     */
    public IconHolder loadIconResult(String appPackage) {
        Drawable appIcon;
        try {
            appIcon = packageManager.getApplicationIcon(appPackage);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        String name = getIconName(appPackage);
        Drawable packIcon = name != null ? getPackDrawable(name) : null;
        if (packIcon != null) {
            return new IconHolder(packIcon, true);
        }
        return new IconHolder(appIcon, false);
    }

    public Drawable loadIcon(String appPackage) {
        IconHolder holder = loadIconResult(appPackage);
        return holder != null ? holder.icon : null;
    }

    private Drawable getPackDrawable(String name) {
        return packDrawable(resources, packageName, name);
    }

    /**
     * The drawable of this name in a pack's resources; null without resources or such a drawable.
     */
    static Drawable packDrawable(Resources resources, String packageName, String name) {
        if (resources == null || name == null) {
            return null;
        }
        int id = resources.getIdentifier(name, "drawable", packageName);
        try {
            return id != 0 ? ResourcesCompat.getDrawable(resources, id, null) : null;
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }
}
