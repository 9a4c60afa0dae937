/*
 * Base for trigger previews: it holds the config parameters, and setParams swaps them and calls
 * refresh so each subclass redraws from the new values.
 */
package com.melnovik.views.preview;

import android.content.Context;
import android.widget.LinearLayout;

public abstract class TriggerPreview extends LinearLayout {
    protected String[] configParams;

    public TriggerPreview(Context context, String[] configParams) {
        super(context);
        this.configParams = configParams;
    }

    public void setParams(String[] configParams) {
        this.configParams = configParams;
        refresh();
    }

    protected abstract void refresh();
}
