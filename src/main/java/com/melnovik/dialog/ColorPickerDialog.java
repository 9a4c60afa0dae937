package com.melnovik.dialog;

import android.support.annotation.ColorInt;
import android.support.annotation.StringRes;
import android.support.v4.app.FragmentActivity;

import com.afollestad.materialdialogs.color.ColorChooserDialog;

/**
 * ARGB colour picker with a preset page and a custom page: material-dialogs' ColorChooserDialog.
 * The colour chosen with the positive button goes to the host activity, which implements
 * OnColorPickedListener.
 */
public class ColorPickerDialog extends ColorChooserDialog {

    /**
     * Hands the chosen colour to the host; ColorSwatchDialog hands it to its own listener.
     */
    void deliver(ColorHost host, int color) {
        ((OnColorPickedListener) host).onColorPicked(this, color);
    }

    /**
     * The library reports to the activity that shows the dialog; this passes the result on to the
     * dialog class that was shown.
     */
    public interface ColorHost extends ColorChooserDialog.ColorCallback {
        @Override
        default void onColorSelection(ColorChooserDialog dialog, @ColorInt int selectedColor) {
            ((ColorPickerDialog) dialog).deliver(this, selectedColor);
        }

        @Override
        default void onColorChooserDismissed(ColorChooserDialog dialog) {
        }
    }

    public interface OnColorPickedListener extends ColorHost {
        void onColorPicked(ColorPickerDialog dialog, @ColorInt int color);
    }

    public static class ColorPickerBuilder {
        private final FragmentActivity activity;
        private final ColorChooserDialog.Builder builder;

        public ColorPickerBuilder(FragmentActivity activity, @StringRes int title) {
            this.activity = activity;
            // Buttons keep the theme colour: tinted with a picked white they could not be read.
            this.builder = new ColorChooserDialog.Builder(activity, title).dynamicButtonColor(false);
        }

        /**
         * Offers the custom page, with hex input and ARGB sliders.
         */
        public ColorPickerBuilder setShowCustom(boolean showCustom) {
            builder.allowUserColorInput(showCustom);
            return this;
        }

        public ColorPickerBuilder setInitialColor(@ColorInt int color) {
            builder.preselect(color);
            return this;
        }

        public ColorPickerBuilder setPositiveText(@StringRes int text) {
            builder.doneButton(text);
            return this;
        }

        public ColorPickerBuilder setNegativeText(@StringRes int text) {
            builder.cancelButton(text);
            return this;
        }

        public ColorPickerBuilder setCustomTabText(@StringRes int text) {
            builder.customButton(text);
            return this;
        }

        public ColorPickerBuilder setPresetTabText(@StringRes int text) {
            builder.presetsButton(text);
            return this;
        }

        /**
         * The preset page: one circle per colour, each opening its row of shades.
         */
        public ColorPickerBuilder setColors(int[] colors, int[][] shades) {
            builder.customColors(colors, shades);
            return this;
        }

        /**
         * Whether the library's own accent palette is the preset; colours given to setColors
         * take its place in either case.
         */
        public ColorPickerBuilder setShowPresets(boolean showPresets) {
            builder.accentMode(showPresets);
            return this;
        }

        public ColorPickerDialog show() {
            ColorPickerDialog dialog = new ColorPickerDialog();
            dialog.setArguments(builder.build().getArguments());
            dialog.show(activity);
            return dialog;
        }
    }
}
