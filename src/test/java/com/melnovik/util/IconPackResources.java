/*
 * A Resources subclass for icon pack tests: three names resolve to fixed ids, getXml hands out one
 * in-memory appfilter whatever id is asked, and getDrawable returns a plain ColorDrawable for any
 * id.
 */
package com.melnovik.util;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/** An icon pack app's resources: an appfilter with an icon for the mail app, its icon back and scale. */
public class IconPackResources extends Resources {
    /**
     * Assets, metrics and configuration come from base, so members not overridden behave like
     * those of the resources it wraps.
     */
    public IconPackResources(Resources base) {
        super(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration());
    }

    @Override
    public int getIdentifier(String name, String defType, String defPackage) {
        // appfilter gives 1, pack_back 2 and mail_icon 3; any other name gives 0, the not-found
        // value of Resources.
        return "appfilter".equals(name) ? 1 : "pack_back".equals(name) ? 2 : "mail_icon".equals(name) ? 3 : 0;
    }

    @Override
    public XmlResourceParser getXml(int id) {
        try {
            // A fresh parser each call, so every caller starts reading at the first tag.
            final XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader("<resources><iconback img1=\"pack_back\" /><scale factor=\"0.8\" />"
                    + "<item component=\"ComponentInfo{com.example.mail/com.example.mail.Main}\" drawable=\"mail_icon\" /></resources>"));
            // Xml.newPullParser returns an XmlPullParser, not an XmlResourceParser, so a proxy
            // presents it under that interface and forwards calls by reflection.
            return (XmlResourceParser) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{XmlResourceParser.class}, new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    // close returns null without reaching the parser; every other method is
                    // invoked on the parser with the same arguments.
                    return method.getName().equals("close") ? null : method.invoke(parser, args);
                }
            });
        } catch (Exception e) {
            // Parser setup errors are rethrown unchecked because getXml can't declare them.
            throw new RuntimeException(e);
        }
    }

    @Override
    public Drawable getDrawable(int id, Theme theme) {
        // The same kind of drawable comes back for every id, pack_back and mail_icon alike.
        return new ColorDrawable(0xff00ff00);
    }
}
