/*
 * Shows a Material dialog that displays a price for one trigger and, when the positive button is
 * pressed, hands the trigger id back to the hosting context. newInstance stores the id and price
 * in the fragment arguments, and onCreate copies them into fields. onAttach casts the context to
 * Callbacks, and onCreateDialog inflates the layout, fills in the price and builds the dialog.
 * setPriceText can later replace the shown price.
 */
package com.melnovik.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.melnovik.R;

public class CombinedTriggerInfoDialogFragment extends DialogFragment {

    /**
     * Read from the arguments in onCreate and passed unchanged to onTriggerConfirmed when the
     * positive button is clicked.
     */
    private long triggerId;

    /**
     * Null means no price is known yet, and the view then shows the "..." placeholder.
     */
    private String priceText;

    private Callbacks callbacks;

    /**
     * Assigned in onCreateDialog and written again by setPriceText.
     */
    private TextView priceView;

    /** Implemented by the hosting context to receive the confirmation of the dialog. */
    public interface Callbacks {
        void onTriggerConfirmed(long triggerId);
    }

    public static CombinedTriggerInfoDialogFragment newInstance(long triggerId, String priceText) {
        CombinedTriggerInfoDialogFragment fragment = new CombinedTriggerInfoDialogFragment();

        // Keys must match those read back in onCreate(Bundle); priceText may be null.
        Bundle argumentBundle = new Bundle();
        argumentBundle.putLong("trigger_id", triggerId);
        argumentBundle.putString("price_text", priceText);
        fragment.setArguments(argumentBundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        triggerId = getArguments().getLong("trigger_id");
        priceText = getArguments().getString("price_text");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A context that does not implement Callbacks makes attach fail at once, with a message
        // naming both the context and the interface it needs.
        try {
            callbacks = (Callbacks)context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement " +
                    "CombinedTriggerInfoDialogFragment.Callbacks");
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context themedContext = new ContextThemeWrapper(getContext(),
                R.style.AppTheme);

        LayoutInflater inflater = LayoutInflater.from(themedContext);

        // Inflated with no parent, so the InflateParams lint warning is suppressed; the builder
        // below attaches the view as the dialog's custom view.
        View v = inflater.inflate(R.layout.dialog_combined_trigger_info, null);

        priceView = (TextView)v.findViewById(R.id.tv_combined_trigger_price);
        // For example, newInstance(5, null) shows "..." until setPriceText supplies a value.
        if (priceText != null) {
            priceView.setText(priceText);
        } else {
            priceView.setText("...");
        }

        // The second customView argument is false, so the layout is not wrapped in a scroll view.
        return new MaterialDialog.Builder(new ContextThemeWrapper(getContext(),
                R.style.AppTheme))
                .title(R.string.dialog_combined_trigger_title)
                .customView(v, false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        // Positive button confirms the trigger
                        callbacks.onTriggerConfirmed(triggerId);
                    }
                })
                .positiveText(R.string.dialog_combined_trigger_positive)
                .negativeText(R.string.dialog_cancel)
                .build();
    }

    /**
     * Call only after onCreateDialog(Bundle) has built the view; before that priceView is null.
     * The price is kept in the arguments, so a dialog rebuilt after a configuration change shows
     * it too.
     */
    public void setPriceText(String priceText) {
        priceView.setText(priceText);
        getArguments().putString("price_text", priceText);
    }
}
