/*
 * Backs a ListView of ordered action keys, labeling each row with a shortcut name or an app name.
 * Keys starting with "sc:" carry a numeric shortcut id matched against the shortcut list; any
 * other key is looked up in the app map, and keys that match nothing show a placeholder label.
 * Item ids come from a key-to-index map built once in the constructor, and stable ids are reported
 * only on SDK versions below 20.
 */
package com.melnovik.adapter2;

import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melnovik.R;
import com.melnovik.model.LabeledItem;
import com.melnovik.model.ShortcutInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ActionSortAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final List<String> keys;
    private final HashMap<String, LabeledItem> appsByKey;
    private final ArrayList<ShortcutInfo> shortcuts;

    final int unsetId = -1;

    /**
     * Filled once from the initial key order and not updated when the keys list changes, so ids
     * follow each key's starting index.
     */
    HashMap<String, Integer> positions = new HashMap<>();

    public ActionSortAdapter(LayoutInflater inflater, List<String> keys, HashMap<String, LabeledItem> appsByKey, ArrayList<ShortcutInfo> shortcuts) {

        this.inflater = inflater;
        this.keys = keys;
        this.appsByKey = appsByKey;
        this.shortcuts = shortcuts;

        for (int i = 0; i < keys.size(); ++i) {

            // With duplicate keys the later index overwrites the earlier one, so the map can hold
            // fewer entries than the list.
            positions.put(keys.get(i), i);
        }
    }

    @Override
    public int getCount() {

        return keys.size();
    }

    @Override
    public Object getItem(int position) {

        return keys.get(position);
    }

    @Override
    public long getItemId(int position) {

        // Returns the key's starting index: if [a, b, c] is later reordered to [c, a, b], position
        // 0 yields id 2. A position outside 0 to map size minus one yields -1.
        int id = (position >=0 && position < positions.size()) ? positions.get(keys.get(position)) : unsetId;

        return id;
    }

    @Override
    public boolean hasStableIds() {

        return Build.VERSION.SDK_INT < 20;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        ItemHolder holder = null;

        if (view == null) {

            view = inflater.inflate(R.layout.listitem_sortable_app, viewGroup, false);

            holder = new ItemHolder();

            holder.label = (TextView) view.findViewById(R.id.tv_app_name);

            view.setTag(holder);
        }

        // A new row got its holder just above; a recycled row still has null here and reads the
        // holder from its tag.
        if (holder == null) {

            holder = (ItemHolder) view.getTag();
        }

        String key = keys.get(i);

        // "sc:" keys are resolved by a linear search over shortcuts. If no id matches, the
        // placeholder label is shown, as for an unknown app.
        if (key.indexOf("sc:") == 0) {

            // Everything after the three-character prefix must parse as a long, or Long.valueOf
            // throws NumberFormatException.
            long id = Long.valueOf(key.substring(3));
            ShortcutInfo shortcut = null;

            for (ShortcutInfo item : shortcuts) {

                if (item.id == id) {

                    shortcut = item;

                    break;
                }
            }

            if (shortcut != null) {

                holder.label.setText(shortcut.name);
            }
            else {

                holder.label.setText(R.string.dialog_reorder_actions_unknown_app);
            }

        } else {

            LabeledItem app = appsByKey.get(key);

            if (app != null) {

                holder.label.setText(app.name);
            }
            else {

                holder.label.setText(R.string.dialog_reorder_actions_unknown_app);
            }
        }

        return view;
    }

    static class ItemHolder {

        TextView label;
    }
}
