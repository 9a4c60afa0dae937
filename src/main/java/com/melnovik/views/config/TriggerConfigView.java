/*
 * Base for trigger settings views. It keeps the config passed in, the listener and an inflater
 * that subclasses use to fill the layout, and tracks whether the current choice is valid.
 * Subclasses call updateSelection whenever validity changes, and may override hasSelection and
 * getInstanceState.
 */
package com.melnovik.views.config;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

public abstract class TriggerConfigView extends LinearLayout {
    protected final String[] configValues;
    protected final SelectionListener listener;
    protected final LayoutInflater inflater;
    protected boolean selected = false;

    public TriggerConfigView(final Context context, final String[] configValues, final SelectionListener listener) {
        super(context);

        this.configValues = configValues;
        this.listener = listener;
        this.inflater = LayoutInflater.from(context);
    }

    public void onIndexSelected(int index) {
    }

    public abstract String[] getTriggerConfig();

    public abstract int getHelpText();

    public abstract String getTriggerName();

    /**
     * listener must be non-null, since it is called on every update, even when the value is
     * unchanged.
     */
    public void updateSelection(boolean isValidSelection) {
        this.selected = isValidSelection;
        listener.onSelectionChanged(selected);
    }

    public void refresh() {
    }

    public boolean hasSelection() {
        return selected;
    }

    public Bundle getInstanceState() {
        return null;
    }

    public interface SelectionListener {
        void onSelectionChanged(boolean valid);
    }
}
