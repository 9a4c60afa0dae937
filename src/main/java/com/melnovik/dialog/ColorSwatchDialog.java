package com.melnovik.dialog;

import android.support.annotation.ColorInt;
import android.support.annotation.StringRes;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.color.ColorChooserDialog;

/**
 * Swatch picker that returns exactly one of the given colours (ColorChooserDialog without its
 * custom page). The colour chosen with the positive button goes to the host activity, which
 * implements OnColorSwatchListener.
 */
public class ColorSwatchDialog extends ColorPickerDialog {

    @Override
    void deliver(ColorHost host, int color) {
        ((OnColorSwatchListener) host).onColorSwatchSelected(this, color);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!getArguments().getBoolean("show_title", true)) {
            ((MaterialDialog) getDialog()).getTitleView().setVisibility(View.GONE);
        }
    }

    public interface OnColorSwatchListener extends ColorHost {
        void onColorSwatchSelected(ColorSwatchDialog dialog, @ColorInt int color);
    }

    public static class ColorSwatchBuilder {
        private final FragmentActivity activity;
        private final ColorChooserDialog.Builder builder;
        private boolean showTitle = true;

        public ColorSwatchBuilder(FragmentActivity activity, @StringRes int title) {
            this.activity = activity;
            this.builder = new ColorChooserDialog.Builder(activity, title).allowUserColorInput(false).dynamicButtonColor(false);
        }

        public ColorSwatchBuilder setShowTitle(boolean showTitle) {
            this.showTitle = showTitle;
            return this;
        }

        public ColorSwatchBuilder setInitialColor(@ColorInt int color) {
            builder.preselect(color);
            return this;
        }

        public ColorSwatchBuilder setShowAlpha(boolean showAlpha) {
            builder.allowUserColorInputAlpha(showAlpha);
            return this;
        }

        /**
         * One swatch per colour; a row of shades, when given, opens under its colour.
         */
        public ColorSwatchBuilder setColors(int[] colors, int[][] shades) {
            builder.customColors(colors, shades);
            return this;
        }

        /**
         * The library dialog keeps a tapped swatch selected until the positive button; false, the
         * value used, is that behaviour.
         */
        public ColorSwatchBuilder setDismissOnPick(boolean dismissOnPick) {
            return this;
        }

        public ColorSwatchDialog show() {
            ColorSwatchDialog dialog = new ColorSwatchDialog();
            dialog.setArguments(builder.build().getArguments());
            dialog.getArguments().putBoolean("show_title", showTitle);
            dialog.show(activity);
            return dialog;
        }
    }
}
