package com.melnovik.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;

import com.melnovik.model.ShortcutInfo;

import java.io.File;

public class BitmapLoader {

    /**
     * A shortcut's icon, sizePx square: its saved image (in the files dir once its rule is saved,
     * in the cache dir before) or else its icon resource in another app; null when neither loads.
     */
    public static Drawable loadDrawable(ShortcutInfo shortcut, Context context, int sizePx) {
        Bitmap bitmap = null;
        if (shortcut.imageFilename != null) {
            File file = new File(context.getFilesDir(), shortcut.imageFilename);
            if (!file.exists()) {
                file = new File(context.getCacheDir(), shortcut.imageFilename);
            }
            bitmap = BitmapFactory.decodeFile(file.getPath());
        } else if (shortcut.iconPackage != null && shortcut.iconName != null) {
            try {
                Resources res = context.getPackageManager().getResourcesForApplication(shortcut.iconPackage);
                // the name is a full resource name, "package:drawable/name"
                int id = res.getIdentifier(shortcut.iconName, null, null);
                if (id == 0) {
                    id = res.getIdentifier(shortcut.iconName, "drawable", shortcut.iconPackage);
                }
                Drawable drawable = id != 0 ? ResourcesCompat.getDrawable(res, id, null) : null;
                if (drawable != null) {
                    bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
                    drawable.setBounds(0, 0, sizePx, sizePx);
                    drawable.draw(new Canvas(bitmap));
                }
            } catch (PackageManager.NameNotFoundException | Resources.NotFoundException e) {
                bitmap = null;
            }
        }
        if (bitmap == null) {
            return null;
        }
        return new BitmapDrawable(context.getResources(), Bitmap.createScaledBitmap(bitmap, sizePx, sizePx, true));
    }
}
