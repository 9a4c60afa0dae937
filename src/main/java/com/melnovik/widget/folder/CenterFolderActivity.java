/*
 * Shows a folder as a popup that starts at the point centerX, centerY and animates to the middle
 * of the screen. onCreate reads sizes and settings, places the container through refreshFolder,
 * and posts onDataPrepared so the animation runs after layout. With the circular type on Lollipop
 * and later, a circular reveal plays while the container slides to the center. Otherwise a scale
 * animation pivoting near the start point is combined with a fade and a slide. Both paths call
 * loadFolder when the animation starts and resumeIconLoading when it ends, and closeFolder fades
 * and shrinks the container before finishing.
 */
package com.melnovik.widget.folder;

import android.animation.Animator;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melnovik.R;
import com.melnovik.config.WidgetConfig;
import com.melnovik.util.AndroidUtils;
import com.melnovik.util.MathUtils;
import com.melnovik.views.ScrollableViewPager;

public class CenterFolderActivity extends BaseFolderActivity
{
    /**
     * These are values stored under the folder_expand_animation preference. TYPE_CIRCULAR takes
     * effect only on Lollipop and later; every other case uses the scale path.
     */
    public static int TYPE_CIRCULAR = 0;
    public static int TYPE_SCALE = 1;

    /**
     * Used by computeTranslationDuration as duration = distance share × DELAY_FACTOR + DELAY_BASE,
     * giving 100 to 260 ms.
     */
    public static int DELAY_FACTOR = 160;
    public static int DELAY_BASE = 100;

    /**
     * Durations are in milliseconds. REVEAL_DURATION and SCALE_DURATION are multiplied by
     * speedFactor, and TRANSLATE_DURATION is added to computedDelay in the scale path.
     */
    public static int TRANSLATE_DURATION = 100;
    public static int REVEAL_DURATION = 400;
    public static int SCALE_DURATION = 300;
    public static int ALPHA_DURATION = 200;
    public static int CLOSE_DURATION = 120;

    private int contentPadding;
    private int gridPadding;
    private int infoBarHeight;

    private int animationType;
    private float speedFactor;

    private LinearLayout contentLayout;
    private FrameLayout rootLayout;
    private FrameLayout container;
    private View divider;

    /**
     * This is the container position that centers it on centerX, centerY before any clamping. The
     * scale path uses it to shift the pivot.
     */
    private int unclampedLeft;
    private int unclampedTop;

    private int marginLeft;
    private int marginTop;

    private int folderWidth;
    private int folderHeight;

    private long computedDelay;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_folder_center);

        viewPager = (ScrollableViewPager) findViewById(R.id.vp_pager);
        titleView = (TextView) findViewById(R.id.tv_trigger_name);

        container = (FrameLayout) findViewById(R.id.fl_folder_container);
        contentLayout = (LinearLayout) findViewById(R.id.ll_folder_content);
        rootLayout = (FrameLayout) findViewById(R.id.fl_root);
        divider = findViewById(R.id.v_divider);

        contentPadding = (int) resources.getDimension(R.dimen.caw_folder_overlay_content_padding);
        gridPadding = (int) resources.getDimension(R.dimen.caw_folder_overlay_grid_padding);
        infoBarHeight = (int) resources.getDimension(R.dimen.caw_folder_overlay_info_bar_height);
        iconSize = (int) getResources().getDimension(R.dimen.caw_folder_overlay_trigger_icon_size_center);

        animationType = settings.getIntPref("folder_expand_animation", OnSiteFolderActivity.DEFAULT_ANIMATION_TYPE);
        // The stored preference is an index into WidgetConfig.expandAnimationSpeedFactors,
        // defaulting to index 1.
        speedFactor = WidgetConfig.expandAnimationSpeedFactors[settings.getIntPref("folder_expand_animation_speed_factor", 1)];
        computedDelay = computeTranslationDuration();

        rootLayout.setLayoutParams(new FrameLayout.LayoutParams(screenSize.x, screenSize.y));

        applyBackgroundTint();

        // refreshFolder must run before the posted onDataPrepared, because the animation reads
        // marginLeft, marginTop, folderWidth and folderHeight, which are set there.
        refreshFolder();
        applyColors();

        rootLayout.setOnTouchListener(this);
        titleView.setOnClickListener(this);

        // Posting defers the animation until the container has been laid out with its new layout
        // params.
        container.post(new Runnable()
        {
            @Override
            public void run()
            {
                onDataPrepared();
            }
        });
    }

    private void applyColors()
    {
        ViewCompat.setBackgroundTintList(container, ColorStateList.valueOf(expandBackgroundColor));
        titleView.setTextColor(expandTextColor);
        divider.setBackgroundColor(expandTextColor);
    }

    private void applyBackgroundTint()
    {
        ViewCompat.setBackgroundTintList(container, ColorStateList.valueOf(expandBackgroundColor));
    }

    private long computeTranslationDuration()
    {
        // compute the animation time of the folder expand process
        // larger distance from display center has longer translation steps

        float maxDistance = (float) Math.hypot(screenSize.x / 2f, screenSize.y / 2f);
        float distance = (float) Math.hypot(Math.abs(centerX - screenSize.x / 2f), Math.abs(centerY - screenSize.y / 2f));
        // Example on a 1080×1920 screen: maxDistance = hypot(540, 960) ≈ 1101. A center at (270,
        // 480) is ≈ 551 away, so the result is 0.5 × 160 + 100 = 180 ms. The exact middle gives
        // 100 ms and a corner gives 260 ms.
        return (long) (1f / maxDistance * distance * DELAY_FACTOR + DELAY_BASE);
    }


    /*
     * ----------------------------------------------------------------------------------------- *
     *                                  Folder Layout Control                                    *
     * ----------------------------------------------------------------------------------------- *
     */


    @Override
    protected Pair<Integer, Integer> getGridSpan(int size)
    {
        // The grid is always 4 columns wide, with gridSpan.first read as the column count in
        // refreshFolder. Up to 8 items use 2 rows and 9 or more use 3; for example, size 9 gives
        // (4, 3).
        int rowCount = 2;

        if (size > 8)
        {
            rowCount = 3;
        }

        return new Pair<>(4, rowCount);
    }

    @Override
    protected void refreshFolder()
    {
        // measure the grid items
        gridWidth = itemWidth * gridSpan.first;
        // Example with itemWidth 200, itemHeight 220, span (4, 2), contentPadding 16,
        // infoBarHeight 48 and gridPadding 8: gridWidth 800, gridHeight 472, folderWidth 832,
        // folderHeight 528.
        gridHeight = itemHeight * gridSpan.second + 2 * contentPadding;
        folderWidth = gridWidth + 2 * contentPadding;
        folderHeight = gridHeight + infoBarHeight + gridPadding;

        if (folderWidth > screenSize.x)
        {
            folderWidth = screenSize.x;
        }

        unclampedLeft = (int) (centerX - folderWidth / 2f);
        unclampedTop = (int) (centerY - folderHeight / 2f);

        // make sure the folder container will not beyond the bound of display

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && animationType == TYPE_CIRCULAR)
        {
            // The circular reveal starts from the container's middle, so keeping the unclamped
            // margins puts the reveal origin exactly on centerX, centerY, even when the container
            // starts partly off screen.
            marginLeft = unclampedLeft;
            marginTop = unclampedTop;
        }

        else
        {
            // For the scale path, the container is held inside the screen with a 50 px inset,
            // using MathUtils.clamp with bounds of 50 and screen size minus folder size minus 50.
            marginLeft = MathUtils.clamp(unclampedLeft, 50, screenSize.x - folderWidth - 50);
            marginTop = MathUtils.clamp(unclampedTop, 50, screenSize.y - folderHeight - 50);
        }

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) container.getLayoutParams();

        params.setMargins(marginLeft, marginTop, 0, 0);
        params.width = folderWidth;
        params.height = folderHeight;

        container.setLayoutParams(params);
        // The pager gets the grid size, which leaves out the info bar and grid padding that make
        // up the rest of folderHeight.
        viewPager.setLayoutParams(new LinearLayout.LayoutParams(gridWidth, gridHeight));
    }

    @Override
    protected void onDataPrepared()
    {
        // refresh folder should have been called previously
        // start the animation on the view

        if(!ViewCompat.isAttachedToWindow(container))
        {
            // Skips the animation when the container is not attached by the time the posted call
            // runs.
            return;
        }

        // fixedLeft and fixedTop are the margins that would center the folder, with the status bar
        // height taken off the top. Each translation is the difference from the current margin.
        int fixedTop = (int) ((screenSize.y - folderHeight) / 2f) - AndroidUtils.getStatusBarHeight(getResources());
        int fixedLeft = (int) ((screenSize.x - folderWidth) / 2f);

        // Example: a screen width of 1080 and folderWidth 832 give fixedLeft 124. With marginLeft
        // 500, the container slides by translationX = -376.
        int translationX = fixedLeft - marginLeft;
        int translationY = fixedTop - marginTop;

        contentLayout.setAlpha(0f);

        boolean scaleAnimation = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || !(animationType == TYPE_CIRCULAR);

        if (!scaleAnimation)
        {
            // circular reveal animation is playing at the background
            // translate the folder container towards the center

            float endRadius = (float) Math.hypot(folderWidth, folderHeight);
            // The reveal grows from radius 80 at the container's middle to the full diagonal,
            // which is more than the half diagonal needed to reach every corner.
            Animator anim = ViewAnimationUtils.createCircularReveal(container, (int) (folderWidth / 2f), (int) (folderHeight / 2f), 80, endRadius);
            anim.setInterpolator(new android.support.v4.view.animation.FastOutLinearInInterpolator());
            anim.setDuration((int) (REVEAL_DURATION * speedFactor));

            anim.addListener(new Animator.AnimatorListener()
            {
                @Override
                public void onAnimationStart(Animator animation)
                {
                    // In both animation paths, folder items load as soon as the expansion starts,
                    // and icon loading resumes only when it ends.
                    loadFolder();
                }

                @Override
                public void onAnimationCancel(Animator animation)
                {
                    // do nothing
                }

                @Override
                public void onAnimationRepeat(Animator animation)
                {
                    // do nothing
                }

                @Override
                public void onAnimationEnd(Animator animation)
                {
                    resumeIconLoading();
                }
            });

            anim.start();

            // The slide uses computedDelay alone and is not scaled by speedFactor, unlike the
            // reveal.
            container.animate()
                    .translationXBy(translationX)
                    .translationYBy(translationY)
                    .setInterpolator(new android.support.v4.view.animation.FastOutLinearInInterpolator())
                    .setDuration(computedDelay)
                    .start();

            contentLayout.animate()
                    .alpha(1f)
                    .setStartDelay(300)
                    .setDuration(200)
                    .start();
        }

        else
        {
            float scaleFromX = 0f;
            float scaleFromY = 0f;
            float scaleToX = 1f;
            float scaleToY = 1f;

            // The pivot is measured from the left edge of the centered position, since that is
            // where the container ends up. The two folderWidth / 2 terms cancel and leave centerX
            // - fixedLeft.
            int unclampedPivotX = centerX - (fixedLeft + folderWidth / 2) + folderWidth / 2;
            // When the unclamped container would start off screen, the pivot is pushed further
            // outward by that overflow, capped at 100 px. Example: centerX 100, fixedLeft 124 and
            // folderWidth 832 give unclampedLeft -316 and a pivot of -24 - 100 = -124, which the
            // clamp below turns into 0.
            if (unclampedLeft < 0)
            {
                unclampedPivotX += Math.max(-100, unclampedLeft);
            }

            else if (unclampedLeft > screenSize.x - folderWidth)
            {
                unclampedPivotX += Math.min(100, unclampedLeft - (screenSize.x - folderWidth));
            }

            // Both pivots are clamped to the container's own bounds, so the scale grows from a
            // point on or inside its edge.
            int pivotX = MathUtils.clamp(unclampedPivotX, 0, folderWidth);
            int pivotY = MathUtils.clamp(centerY - (fixedTop + folderHeight / 2) + folderHeight / 2, 0, folderHeight);

            ScaleAnimation scaleAnim = new ScaleAnimation(scaleFromX, scaleToX, scaleFromY, scaleToY, pivotX, pivotY);
            scaleAnim.setDuration((long) (SCALE_DURATION * speedFactor));

            scaleAnim.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation)
                {
                    loadFolder();
                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    resumeIconLoading();
                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {
                    // do nothing
                }
            });

            container.startAnimation(scaleAnim);

            // Starting from transparent lets the property animator fade the container in while it
            // slides. Meanwhile the view-based scale animation runs on the same container.
            container.setAlpha(0f);
            container.animate()
                    .alpha(1f)
                    .setDuration(ALPHA_DURATION);

            container.animate()
                    .translationXBy(translationX)
                    .translationYBy(translationY)
                    .setInterpolator(new AccelerateInterpolator())
                    .setDuration(TRANSLATE_DURATION + computedDelay).start();

            // The content fades in from 100 ms to 400 ms after the start, earlier than in the
            // circular path.
            contentLayout.animate()
                    .alpha(1f)
                    .setStartDelay(100)
                    .setDuration(300)
                    .start();
        }

    }

    @Override
    protected void closeFolder()
    {
        // closing makes the close animation start only once, even when it is triggered repeatedly.
        if(closing)
        {
            return;
        }

        // The flag stays set here. finish() is called only from the animation's end callback, so
        // the activity stays visible while the container fades and shrinks to 80 percent.
        closing = true;

        container.animate()
                .alpha(0f)
                .scaleY(0.8f)
                .scaleX(0.8f)
                .setDuration(CLOSE_DURATION)
                .setListener(new Animator.AnimatorListener()
                {
                    @Override
                    public void onAnimationStart(Animator animation)
                    {
                        // do nothing
                    }

                    @Override
                    public void onAnimationCancel(Animator animation)
                    {
                        // do nothing
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation)
                    {
                        // do nothing
                    }

                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        finish();
                    }
                })
                .start();
    }
}
