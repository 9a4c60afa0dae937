/*
 * A row of three crumb TextViews with separators, where the visible prefix follows currentStep.
 * goForward and goBack keep the step within 0..2 and re-run update. Taps never change the step
 * themselves; they only call the listener, so the step moves when the owner calls goBack or
 * goForward.
 */
package com.melnovik.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melnovik.R;

/**
 * The crumb bar of the create-trigger wizard: trigger type, its configuration, apps. The crumbs up
 * to the current step show, and tapping an earlier one goes back to it one step at a time.
 */
public class BreadCrumbNavigationView extends LinearLayout implements View.OnClickListener {
    private static final int CRUMB_COUNT = 3;

    private final TextView[] crumbs = new TextView[CRUMB_COUNT];
    /**
     * Index 0 stays null because the first crumb has no separator before it, and update checks for
     * that.
     */
    private final TextView[] separators = new TextView[CRUMB_COUNT];
    private int currentStep = 0;
    private NavigationListener listener;

    public BreadCrumbNavigationView(Context context) {
        this(context, null);
    }

    public BreadCrumbNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // 12 dp in pixels, used for the bar's side padding and each crumb's top and bottom
        // padding.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        setPadding(padding, 0, padding, 0);

        for (int i = 0; i < CRUMB_COUNT; i++) {
            if (i > 0) {
                separators[i] = new TextView(context);
                separators[i].setText(R.string.breadcrumb_separator);
                separators[i].setTextColor(Color.WHITE);
                addView(separators[i]);
            }
            crumbs[i] = new TextView(context);
            crumbs[i].setTextColor(Color.WHITE);
            crumbs[i].setSingleLine(true);
            crumbs[i].setEllipsize(TextUtils.TruncateAt.END);
            crumbs[i].setPadding(0, padding, 0, padding);
            // The index stored in the tag lets onClick tell which crumb was tapped.
            crumbs[i].setTag(i);
            crumbs[i].setOnClickListener(this);
            // Zero width with weight 1 makes the visible crumbs share the width equally, with long
            // titles ending in an ellipsis.
            addView(crumbs[i], new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
        crumbs[0].setText(R.string.breadcrumb_trigger_type);
        crumbs[1].setText(R.string.triggerconfig_heading_default);
        crumbs[2].setText(R.string.dialog_select_apps_title);
        update();
    }

    public void setListener(NavigationListener listener) {
        this.listener = listener;
    }

    /**
     * index must be 0..2.
     */
    public void setCrumbTitle(int index, String title) {
        crumbs[index].setText(title);
    }

    public void goForward() {
        if (currentStep < CRUMB_COUNT - 1) {
            currentStep++;
            update();
        }
    }

    public void goBack() {
        if (currentStep > 0) {
            currentStep--;
            update();
        }
    }

    private void update() {
        for (int i = 0; i < CRUMB_COUNT; i++) {
            int visibility = i <= currentStep ? VISIBLE : GONE;
            crumbs[i].setVisibility(visibility);
            if (separators[i] != null) {
                separators[i].setVisibility(visibility);
            }
            // Earlier crumbs dim to 70% and lose bold, so only the current step stands out.
            crumbs[i].setAlpha(i == currentStep ? 1f : 0.7f);
            crumbs[i].setTypeface(null, i == currentStep ? Typeface.BOLD : Typeface.NORMAL);
        }
    }

    @Override
    public void onClick(View v) {
        int index = (int) v.getTag();
        // Each call goes back one page, and goBack then moves the current step along.
        for (int step = currentStep; step > index && listener != null; step--) {
            listener.onNavigateBack();
        }
    }

    public interface NavigationListener {
        void onNavigateBack();
    }
}
