/*
 * Opens a folder panel near the point where the folder was tapped and animates it open over a
 * full-screen root. onCreate reads dimensions and padding preferences, applies colors and calls
 * refreshFolder. It then posts onDataPrepared, which runs once the container has been through a
 * layout pass. refreshFolder must run first, since onDataPrepared positions the panel from the
 * folderWidth, folderHeight and maxContentWidth that refreshFolder computes. onDataPrepared clamps
 * the panel inside the padded screen and runs a circular reveal or a scale animation. That
 * animation starts the folder-loading task when it starts and resumes icon loading when it ends.
 * closeFolder fades and shrinks the panel, then finishes the activity.
 */
package com.melnovik.widget.folder;

import android.animation.Animator;
import android.animation.TimeInterpolator;
import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melnovik.R;
import com.melnovik.config.WidgetConfig;
import com.melnovik.util.AndroidUtils;
import com.melnovik.views.ScrollableViewPager;

public class OnSiteFolderActivity extends BaseFolderActivity {

    // animation style
    public static int ANIMATION_CIRCULAR = 0;
    /**
     * onDataPrepared compares only against ANIMATION_CIRCULAR; any other stored value, this one
     * included, takes the scale branch.
     */
    public static int ANIMATION_SCALE = 1;

    // base duration of the expand animation
    public static int EXPAND_DURATION = 380;
    public static int FOLDER_DEFAULT_HEIGHT = 250;
    // animation duration
    public static int CLOSE_ANIM_DURATION = 120;
    /**
     * Length in ms of the slide that moves the panel back inside its bounds; unlike the open
     * animation it is not scaled by animationSpeedFactor.
     */
    public static int OFFSET_ANIM_DURATION = 200;

    /**
     * Passed to createInterpolator, where 2 selects LinearOutSlowInInterpolator.
     */
    public static int DEFAULT_INTERPOLATOR = 2;
    /**
     * Used when the preference is absent; 0 equals ANIMATION_CIRCULAR.
     */
    public static int DEFAULT_ANIMATION_TYPE = 0;

    // view
    private FrameLayout rootLayout;
    private LinearLayout contentLayout;
    /**
     * Margins place this container, translation nudges it, and it is the view that is revealed,
     * scaled and faded.
     */
    private FrameLayout folderContainer;

    // size
    private int folderWidth, folderHeight;
    /**
     * Inner padding on each side of the grid, in px; it counts twice in both folder dimensions.
     */
    private int contentPadding;
    private int infoBarHeight;
    /**
     * All four are in px, converted from dp integer preferences that depend on orientation.
     */
    private int paddingLeft, paddingRight, paddingTop, paddingBottom;
    /**
     * Extra gap kept between the panel and the padded screen edge; the panel first snaps to the
     * padding and then slides by this gap.
     */
    private int edgeSpacing;
    /**
     * Holds AndroidUtils.getStatusBarHeight; it is subtracted from the usable height and from the
     * bottom bound.
     */
    private int navBarHeight;
    /**
     * Set by refreshFolder; onDataPrepared centers the panel horizontally once the grid reaches
     * 90% of it.
     */
    private int maxContentWidth;

    // animation type
    private int animationType;
    /**
     * Multiplies EXPAND_DURATION; a factor of 1.0 gives 380 ms.
     */
    private float animationSpeedFactor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A recreated instance, for example after a configuration change, closes at once instead
        // of rebuilding the panel.
        if (savedInstanceState != null) {
            finish();
            return;
        }

        // prepare
        setContentView(R.layout.activity_folder_onsite);

        titleView = (TextView) findViewById(R.id.tv_trigger_name);
        viewPager = (ScrollableViewPager) findViewById(R.id.vp_pager);
        folderContainer = (FrameLayout) findViewById(R.id.fl_folder_container);
        contentLayout = (LinearLayout) findViewById(R.id.ll_folder_content);
        rootLayout = (FrameLayout) findViewById(R.id.fl_root);

        Resources resources = getResources();

        // get size
        contentPadding = (int) resources.getDimension(R.dimen.caw_folder_overlay_content_padding);
        infoBarHeight = (int) resources.getDimension(R.dimen.caw_folder_overlay_info_bar_height);

        // Kept separate from paddingBottom so both clamps in onDataPrepared can subtract it.
        navBarHeight = AndroidUtils.getStatusBarHeight(resources);

        // on-site folder icon
        iconSize = (int) getResources().getDimension(R.dimen.caw_folder_overlay_trigger_icon_size_onsite);

        // set padding
        boolean landscape = (settings.getBooleanPref("homescreen_rotation_enabled", false) && (resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE));

        // Portrait uses one side-padding default for left and right, and folderPreviewSize as the
        // bottom default.
        if (landscape) {
            paddingLeft = AndroidUtils.dpToPx(resources, settings.getIntPref("folderwidget_homescreen_padding_left_landscape", WidgetConfig.homescreenPaddingLeftLandscape));
            paddingRight = AndroidUtils.dpToPx(resources, settings.getIntPref("folderwidget_homescreen_padding_right_landscape", WidgetConfig.homescreenPaddingRightLandscape));
            paddingTop = AndroidUtils.dpToPx(resources, settings.getIntPref("folderwidget_homescreen_padding_top_landscape", WidgetConfig.homescreenPaddingTopLandscape));
            paddingBottom = AndroidUtils.dpToPx(resources, settings.getIntPref("folderwidget_homescreen_padding_bottom_landscape", WidgetConfig.homescreenPaddingBottomLandscape));
        } else {
            paddingLeft = AndroidUtils.dpToPx(resources, settings.getIntPref("folderwidget_homescreen_padding_left", WidgetConfig.homescreenPaddingSide));
            paddingRight = AndroidUtils.dpToPx(resources, settings.getIntPref("folderwidget_homescreen_padding_right", WidgetConfig.homescreenPaddingSide));
            paddingTop = AndroidUtils.dpToPx(resources, settings.getIntPref("folderwidget_homescreen_padding_top", WidgetConfig.homescreenPaddingTop));
            paddingBottom = AndroidUtils.dpToPx(resources, settings.getIntPref("folderwidget_homescreen_padding_bottom", WidgetConfig.folderPreviewSize));
        }
        // Fixed, not read from preferences.
        edgeSpacing = AndroidUtils.dpToPx(resources, WidgetConfig.homescreenMargin);

        // get preference
        animationType = settings.getIntPref("folder_expand_animation", DEFAULT_ANIMATION_TYPE);
        // The preference is an index into expandAnimationSpeedFactors (default 1). The factor scales every
        // open-animation duration.
        animationSpeedFactor = WidgetConfig.expandAnimationSpeedFactors[settings.getIntPref("folder_expand_animation_speed_factor", 1)];

        // update
        applyColors();

        // prepare adapter
        refreshFolder();

        // start animation and preparing data
        folderContainer.post(new Runnable() {
            // Posting runs onDataPrepared after the current layout pass, so the container has
            // sizes and may be attached; if it is still detached, onDataPrepared does nothing and
            // no animation starts.
            @Override
            public void run() {
                onDataPrepared();
            }
        });

        // listener
        rootLayout.setOnTouchListener(this);
        // Both listeners are this activity; their handling lives in the base class.
        titleView.setOnClickListener(this);
    }

    /**
     * Passes expandBackgroundColor, as a ColorStateList, with folderContainer to ViewCompat.setBackgroundTintList, and sets
     * the title color.
     */
    private void applyColors() {
        ViewCompat.setBackgroundTintList(folderContainer, ColorStateList.valueOf(expandBackgroundColor));
        titleView.setTextColor(expandTextColor);
    }

    /**
     * Columns are 2 below 5 triggers, 3 for 5–9 and 4 from 10. Rows are ceil(count / columns),
     * clamped to 1..4. For example, 7 triggers give 3×3, 20 give 4 columns × 4 rows (5 clamped),
     * and 0 give 2×1. The returned pair holds columns in first and rows in second.
     */
    @Override
    protected Pair<Integer, Integer> getGridSpan(int triggerCount) {
        // get column
        int colCount = 2;
        int rowCount;

        if (triggerCount >= 10) {
            colCount = 4;
        } else if (triggerCount >= 5) {
            colCount = 3;
        }

        // get row
        rowCount = (int) Math.ceil((float) triggerCount / (float) colCount);

        return new Pair<>(colCount, Math.max(Math.min(rowCount, 4), 1));
    }

    /**
     * gridWidth and gridHeight hold the content width and height here. For example, itemWidth
     * 200 with 3 columns gives 600, cut to maxContentWidth if that is smaller. The folder adds
     * contentPadding on each side, plus the info bar in height.
     */
    @Override
    protected void refreshFolder() {
        // resize
        rootLayout.setLayoutParams(new FrameLayout.LayoutParams(screenSize.x, screenSize.y));

        // re-calculate
        gridWidth = itemWidth * gridSpan.first;
        gridHeight = itemHeight * gridSpan.second;
        // Example: a width of 1080 with no left or right padding, edgeSpacing 16 and
        // contentPadding 24 gives 1080 − 32 − 48 = 1000 px for the grid.
        maxContentWidth = screenSize.x - paddingLeft - paddingRight - edgeSpacing * 2 - contentPadding * 2;
        if (gridWidth > maxContentWidth) {
            gridWidth = maxContentWidth;
        }
        // The height budget also removes the info bar and the status-bar height, so a tall grid is
        // cut rather than drawn under them.
        int height = (screenSize.y - paddingTop - paddingBottom - edgeSpacing * 2 - infoBarHeight - navBarHeight - contentPadding * 2);
        if (gridHeight > height) {
            gridHeight = height;
        }

        folderWidth = gridWidth + contentPadding * 2;
        folderHeight = gridHeight + infoBarHeight + contentPadding * 2;

        // The pager gets the clamped grid size, so a cut grid must scroll or page instead of
        // growing.
        viewPager.setLayoutParams(new LinearLayout.LayoutParams(gridWidth, gridHeight));
    }

    @Override
    @SuppressLint("NewApi")
    protected void onDataPrepared() {
        if (ViewCompat.isAttachedToWindow(folderContainer)) {
            // At factor 1.0: duration 380 ms, durationHalf 190 ms for the content fade, and delay
            // 95 ms before the fade starts.
            int duration = (int) (EXPAND_DURATION * animationSpeedFactor);
            int durationHalf = duration / 2;
            int delay = duration / 4;
            // calculate position for folder
            float expectedX = this.centerX - folderWidth / 2.0f;
            // The panel is first centered on the tap point (centerX, centerY) and then clamped.
            float expectedY = centerY - folderHeight / 2.0f;

            // resize folder to fit screen
            float dx = 0f;
            float dy = 0f;

            // Two steps per edge: expectedX snaps hard to the padding, and dx keeps the extra
            // edgeSpacing to be slid in later. With paddingLeft 0, edgeSpacing 16 and expectedX
            // −50, expectedX becomes 0 and dx becomes 16.
            if (expectedX < paddingLeft) {
                expectedX = paddingLeft;
            }
            if (expectedX < paddingLeft + edgeSpacing) {
                dx = paddingLeft + edgeSpacing - expectedX;
            }
            // The right-edge checks run after the left ones, so when both fire their values
            // replace the left-side ones; dx is negative here.
            if (folderWidth + expectedX > screenSize.x - paddingRight) {
                expectedX = screenSize.x - folderWidth - paddingRight;
            }
            if (folderWidth + expectedX > screenSize.x - paddingRight - edgeSpacing) {
                dx = screenSize.x - paddingRight - edgeSpacing - (folderWidth + expectedX);
            }
            // center folder stuff
            if (gridWidth >= maxContentWidth * 0.9f) {
                dx = ((screenSize.x - folderWidth) / 2.0f) - expectedX;
            }

            // Same scheme vertically; the bottom bound also removes navBarHeight.
            if (expectedY < paddingTop) {
                expectedY = paddingTop;
            }
            if (expectedY < paddingTop + edgeSpacing) {
                dy = paddingTop + edgeSpacing - expectedY;
            }
            if (folderHeight + expectedY > screenSize.y - paddingBottom - navBarHeight) {
                expectedY = screenSize.y - paddingBottom - folderHeight - navBarHeight;
            }
            if (folderHeight + expectedY > screenSize.y - paddingBottom - edgeSpacing - navBarHeight) {
                dy = screenSize.y - paddingBottom - edgeSpacing - navBarHeight - (folderHeight + expectedY);
            }

            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) folderContainer.getLayoutParams();
            // Margins use the snapped position; the edge gap is applied afterwards as a
            // translation, not as margin.
            params.setMargins((int) expectedX, (int) expectedY, 0, 0);

            folderContainer.setLayoutParams(params);

            // content is invisible
            contentLayout.setAlpha(0f);

            // calculate pivot point
            int pivotX = (int) Math.min(Math.max(this.centerX - expectedX, 0 * 2f), folderContainer.getWidth() - 0 * 2f);
            // The pivot is the tap point relative to the panel, clamped to 0..width and 0..height
            // of its last laid-out size, since 0 * 2f is 0.
            int pivotY = (int) Math.min(Math.max(centerY - expectedY, 0 * 2f), folderContainer.getHeight() - 0 * 2f);

            // Circular reveal needs API 21; older devices fall back to scaling even when the
            // circular type is chosen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && animationType == ANIMATION_CIRCULAR) {
                // circular ripple animation
                float radiusX = Math.abs(pivotX - folderContainer.getWidth() / 2.0f);
                float radiusY = Math.abs(pivotY - folderContainer.getHeight() / 2.0f);
                // The larger folder dimension is added to the distance from the pivot to the
                // container center. With a container of folderWidth by folderHeight, this radius
                // reaches past every corner, so the reveal ends fully uncovered.
                float finalRadius = (float) Math.sqrt(radiusX * radiusX + radiusY * radiusY) + Math.max(folderWidth, folderHeight);
                Animator anim = ViewAnimationUtils.createCircularReveal(folderContainer, pivotX, pivotY, 0, finalRadius);
                anim.setDuration(duration);
                // Only 2 is passed in, which gives LinearOutSlowInInterpolator.
                anim.setInterpolator(createInterpolator(DEFAULT_INTERPOLATOR));

                anim.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        // Loading starts with the animation, and THREAD_POOL_EXECUTOR lets it run
                        // in parallel with other AsyncTasks instead of queueing serially.
                        new LoadFolderTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, folderId);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Icons start loading only after the reveal finishes.
                        resumeIconLoading();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });

                anim.start();

            } else {
                // use original scale instead
                Animation anim = new ScaleAnimation(0, 1, 0, 1, pivotX, pivotY);
                // The scale runs half as long as the reveal, 190 ms at factor 1.0, from size 0 to
                // full around the pivot.
                anim.setDuration(duration / 2);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        new LoadFolderTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, folderId);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        resumeIconLoading();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });

                folderContainer.startAnimation(anim);
            }

            // The slide is relative and runs alongside the open animation for 200 ms. The content
            // fades in from the alpha 0 set earlier, and the container is made visible right after
            // both animations are started.
            if (dx != 0f || dy != 0f) {
                // move back
                folderContainer.animate().translationXBy(dx).translationYBy(dy).setDuration(OFFSET_ANIM_DURATION).start();
            }

            // display folder contents
            contentLayout.animate().alpha(1f).setStartDelay(delay).setDuration(durationHalf).start();
            // make folder container visible
            folderContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * closing turns repeated calls into no-ops. The activity finishes only after the 120 ms fade and
     * shrink to 80% ends.
     */
    @Override
    protected void closeFolder() {
        if (!closing) {
            closing = true;

            folderContainer.animate()
                    .alpha(0f)
                    .scaleY(0.8f)
                    .scaleX(0.8f)
                    .setDuration(CLOSE_ANIM_DURATION)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // The activity finishes when the close animation ends.
                            finish();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    }).start();
        }
    }

    /**
     * Types 0, 1 and 2 map to three support-library interpolators; any other value returns null.
     */
    private TimeInterpolator createInterpolator(int type) {
        TimeInterpolator result = null;
        switch (type) {
            case 0: {
                result = new android.support.v4.view.animation.FastOutLinearInInterpolator();
                break;
            }
            case 1: {
                result = new android.support.v4.view.animation.FastOutSlowInInterpolator();
                break;
            }
            case 2: {
                result = new android.support.v4.view.animation.LinearOutSlowInInterpolator();
                break;
            }
        }

        return result;
    }
}
