/*
 * Backs a sticky-header grid with two sections: first every ShortcutInfo followed by one
 * add-shortcut tile, then every LabeledItem app. Each cell gets a key, "sc:" plus the id for
 * shortcuts and the item value for apps, that drives both selection and icon lookup. Selection is
 * an ordered list of keys capped at maxSelected, changed by toggleSelection and read back with
 * getSelectedKeys. Icons come from a synchronized cache; on a miss getView starts an IconLoadTask
 * that loads a shortcut bitmap or asks the IconPack, stores the result while the cache holds under
 * 100 entries, and draws it only if the cell still shows that key. Results whose enabled flag is
 * false are inset and drawn over the pack's background image.
 */
package com.melnovik.adapter2;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melnovik.R;
import com.melnovik.model.IconHolder;
import com.melnovik.model.LabeledItem;
import com.melnovik.model.ShortcutInfo;
import com.melnovik.util.BitmapLoader;
import com.melnovik.util.IconPack;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AppGridAdapter extends BaseAdapter implements StickyGridHeadersBaseAdapter {

    private final Context context;
    private final LayoutInflater inflater;
    private final IconPack iconProvider;

    private final boolean showCreateTrigger;

    /**
     * Keys in the order they were selected; getSelectedKeys keeps that order.
     */
    private final ArrayList<String> selectedKeys;
    private final ArrayList<LabeledItem> apps;
    private final ArrayList<ShortcutInfo> shortcuts;
    /**
     * toggleSelection refuses new keys once this many are selected; addSelected does not check it.
     */
    private final int maxSelected;

    private final int primaryColor;
    private final int selectedColor;

    private final Drawable iconBackground;
    private final int iconSize;
    /**
     * Not final because it is computed only when the pack supplies a background; otherwise it
     * stays 0.
     */
    private int iconPadding;

    private final Map<String, IconHolder> iconCache;

    public AppGridAdapter(Context context, LayoutInflater inflater, ArrayList<LabeledItem> apps, String[] selected, ArrayList<ShortcutInfo> shortcuts, int maxSelected,
                          IconPack iconProvider, boolean showCreateTrigger) {

        // Icon load tasks fill the cache in the background while cells read it on the UI thread.
        iconCache = Collections.synchronizedMap(new HashMap<String, IconHolder>());
        selectedKeys = new ArrayList<>();

        this.context = context;
        this.inflater = inflater;
        this.maxSelected = maxSelected;
        this.apps = apps;
        this.shortcuts = shortcuts;
        this.iconProvider = iconProvider;
        this.showCreateTrigger = showCreateTrigger;

        iconBackground = iconProvider.getIconBack();

        // A null array leaves the selection empty.
        if (selected != null) {

            Collections.addAll(selectedKeys, selected);
        }

        primaryColor = ContextCompat.getColor(context, R.color.caw_colorPrimary);
        selectedColor = ContextCompat.getColor(context, R.color.caw_listitem_selected);

        // getDimension returns pixels, truncated here to int.
        iconSize = (int)context.getResources().getDimension(R.dimen.app_grid_icon_size);

        if (iconBackground != null) {

            // Centers the scaled icon inside the full cell: with iconSize 96 and scale 0.75,
            // padding is (96 - 72) / 2 = 12 on each side.
            iconPadding = (int)((iconSize - iconSize * iconProvider.getScale()) / 2f);
        }
    }

    @Override
    public int getCount() {

        // The extra one is the add tile. Example: 2 shortcuts and 3 apps give 6 cells, shortcuts
        // at 0 and 1, the add tile at 2, apps at 3 to 5.
        return shortcuts.size() + 1 + apps.size();
    }

    @Override
    public Object getItem(int position) {

        // Positions map as in getView; the add tile has no item.
        if (position < shortcuts.size()) {

            return shortcuts.get(position);
        }

        // The app index is position minus the shortcut count minus one for the add tile, so
        // position 4 in the example above maps to apps.get(1).
        return position == shortcuts.size() ? null : apps.get(position - shortcuts.size() - 1);
    }

    @Override
    public long getItemId(int position) {

        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        AppHolder holder = null;

        if (view == null) {

            view = inflater.inflate(R.layout.gridviewitem_app, parent, false);

            holder = new AppHolder();

            holder.icon = (ImageView) view.findViewById(R.id.iv_app_icon);
            holder.background = (ImageView) view.findViewById(R.id.iv_app_icon_background);

            holder.label = (TextView) view.findViewById(R.id.tv_app_name);

            view.setTag(holder);
        }

        if (holder == null) {

            holder = (AppHolder) view.getTag();
        }

        // Resets the inset and background first because a recycled cell may still carry a previous
        // item's padded icon.
        holder.icon.setPadding(0, 0, 0, 0);
        holder.background.setImageDrawable(null);

        if (position < shortcuts.size()) {

            ShortcutInfo shortcut = shortcuts.get(position);

            // Shortcut keys are "sc:" followed by the shortcut id
            holder.tag = "sc:" + shortcut.id;
            holder.label.setText(shortcut.name);
            holder.icon.setColorFilter(null);

            // A cached icon is shown at once; this class never removes entries, so the get after
            // containsKey finds one.
            if (iconCache.containsKey(holder.tag)) {

                IconHolder ih = iconCache.get(holder.tag);

                holder.icon.setImageDrawable(ih.icon);

                if (iconBackground != null && !ih.enabled) {

                    holder.icon.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
                    holder.background.setImageDrawable(iconBackground);
                }
            } else {

                // On a miss the task shows a placeholder now and fills in the icon later.
                new IconLoadTask(holder).execute(holder.tag);
            }
        }
        else if (position == shortcuts.size()) {

            // The add tile has no key, so it is never highlighted and any late icon task for the
            // recycled cell skips it.
            holder.tag = null;
            holder.label.setText(R.string.dialog_select_apps_add_shortcut);

            holder.icon.setImageResource(R.drawable.ico_add_shortcut);
            // Only the add tile is tinted; the other branches clear this filter when a cell is
            // recycled.
            holder.icon.setColorFilter(primaryColor);

        } else {

            LabeledItem app = apps.get(position - shortcuts.size() - 1);

            holder.tag = app.value;
            holder.label.setText(app.name);
            holder.icon.setColorFilter(null);

            if (iconCache.containsKey(app.value)) {

                IconHolder ih = iconCache.get(app.value);

                holder.icon.setImageDrawable(ih.icon);

                if (iconBackground != null && !ih.enabled) {

                    holder.icon.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
                    holder.background.setImageDrawable(iconBackground);
                }
            } else {

                new IconLoadTask(holder).execute(app.value);
            }
        }

        // The highlight follows selection by key, so it survives scrolling and recycling.
        if (selectedKeys.contains(holder.tag)) {

            view.setBackgroundColor(selectedColor);

        } else {

            // Unselected cells get the theme's default touch feedback background back.
            view.setBackground(context.obtainStyledAttributes(new int[] {R.attr.selectableItemBackground}).getDrawable(0));
        }

        return view;
    }

    /**
     * Flips selection for the cell at position and repaints the given view at once, without
     * notifying the adapter. Shortcut positions give "sc:" plus the id; later positions index apps
     * past the add tile. A new key beyond maxSelected is refused with a toast and the selection is
     * left as it was. Returns the count after the change.
     */
    public int toggleSelection(View view, int position) {

        String key;

        if (position < shortcuts.size()) {

            key = "sc:" + shortcuts.get(position).id;
        } else {

            key = apps.get(position - shortcuts.size() - 1).value;
        }

        if (selectedKeys.contains(key)) {

            view.setBackground(context.obtainStyledAttributes(new int[] {R.attr.selectableItemBackground}).getDrawable(0));
            selectedKeys.remove(key);

        } else {

            if (selectedKeys.size() < maxSelected) {

                view.setBackgroundColor(selectedColor);
                selectedKeys.add(key);

            } else {

                Toast.makeText(context, R.string.dialog_select_apps_limit_reached, Toast.LENGTH_SHORT).show();
            }
        }

        return selectedKeys.size();
    }

    /**
     * Copies the selection into a new array in selection order.
     */
    public String[] getSelectedKeys() {

        int i = 0;
        String[] keys = new String[selectedKeys.size()];

        for (String key : selectedKeys) {

            keys[i] = key;
            ++i;
        }

        return keys;
    }

    /**
     * Appends without checking the cap or duplicates; the caller must notify the adapter for cells
     * to repaint.
     */
    public void addSelected(String key) {

        selectedKeys.add(key);
    }

    public void clearSelection() {

        selectedKeys.clear();
    }

    @Override
    public int getCountForHeader(int position) {

        // Header 0 spans all shortcuts plus the add tile and header 1 spans the apps, so together
        // they cover getCount().
        return position == 0 ? shortcuts.size() + 1 : apps.size();
    }

    @Override
    public int getNumHeaders() {

        return 2;
    }

    @Override
    public View getHeaderView(int position, View view, ViewGroup parent) {

        HeaderHolder holder = null;

        if (view == null) {

            // The construction-time flag picks the header layout.
            view = inflater.inflate(showCreateTrigger ? R.layout.appgrid_header_create_trigger : R.layout.appgrid_header, parent, false);

            holder = new HeaderHolder();

            holder.label = (TextView) view.findViewById(R.id.tv_header_text);

            view.setTag(holder);
        }

        if (holder == null) {

            holder = (HeaderHolder) view.getTag();
        }

        if (position == 0) {

            holder.label.setText(R.string.dialog_select_apps_heading_shortcuts);
        } else {

            holder.label.setText(R.string.dialog_select_apps_heading_apps);
        }

        return view;
    }

    static class AppHolder {

        ImageView icon;
        ImageView background;

        TextView label;

        String tag;
    }

    public class HeaderHolder {

        public TextView label;
    }

    public class IconLoadTask extends AsyncTask<String, Void, IconHolder> {

        private final AppHolder holder;
        private String key;

        public IconLoadTask(AppHolder holder) {

            this.holder = holder;
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            // Runs on the UI thread before loading, so a recycled cell does not show the previous
            // item's icon meanwhile.
            holder.icon.setImageResource(R.drawable.ico_placeholder);
        }

        @Override
        protected IconHolder doInBackground(String... tag) {

            IconHolder result = null;

            key = tag[0];

            // Another task may have cached this key after getView checked.
            if (iconCache.containsKey(key)) {

                result = iconCache.get(key);

            } else {

                if (key.indexOf("sc:") == 0) {

                    long id = Long.valueOf(key.substring(3));
                    ShortcutInfo shortcut = null;

                    for (ShortcutInfo item : shortcuts) {

                        if (item.id == id) {

                            shortcut = item;

                            break;
                        }
                    }

                    Drawable icon;

                    // A missing shortcut or a failed bitmap load leaves result null, which
                    // showIcon turns into the error icon.
                    if (shortcut != null && (icon = BitmapLoader.loadDrawable(shortcut, context, iconSize)) != null) {

                        // Shortcut bitmaps are marked enabled, so they never get the pack
                        // background.
                        result = new IconHolder(icon, true);
                    }

                } else {

                    result = iconProvider.loadIconResult(key);
                }

                // Once 100 entries are cached, new results are still returned but no longer
                // stored, and nothing is evicted.
                if (result != null && iconCache.size() < 100) {

                    iconCache.put(key, result);
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(IconHolder icon) {

            showIcon(icon);
        }

        protected void showIcon(IconHolder ih) {

            // The holder may have been recycled for another item meanwhile
            if (holder != null && holder.tag != null && holder.tag.equals(key)) {

                // Clears any inset before drawing, as getView does, since the cell may have shown
                // another item.
                holder.icon.setPadding(0, 0, 0, 0);
                holder.background.setImageDrawable(null);

                if (ih != null) {

                    holder.icon.setImageDrawable(ih.icon);

                    if (iconBackground != null && !ih.enabled) {

                        holder.icon.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
                        holder.background.setImageDrawable(iconBackground);
                    }
                } else {

                    // For app keys a null result leaves the placeholder; only shortcut keys get
                    // the tinted error icon.
                    if(holder.tag.contains("sc:")) {

                        holder.icon.setImageResource(R.drawable.ico_add_shortcut_error);
                        holder.icon.setColorFilter(ContextCompat.getColor(context, R.color.shortcut_error));
                    }
                }
            }
        }
    }
}
