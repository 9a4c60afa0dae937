package com.melnovik.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.b.q;
import android.support.v7.view.d;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.b;
import com.afollestad.materialdialogs.f;
import com.melnovik.R;

/**
 * Dialog that shows a trigger's price and reports confirmation to the hosting context through
 * Callbacks.
 */
public class CombinedTriggerInfoDialogFragment extends q {

    private long triggerId;

    private String priceText;

    private Callbacks callbacks;

    private TextView priceView;

    /** Implemented by the hosting context to receive the confirmation of the dialog. */
    public interface Callbacks {
        void onTriggerConfirmed(long triggerId);
    }

    public static CombinedTriggerInfoDialogFragment newInstance(long triggerId, String priceText) {
        CombinedTriggerInfoDialogFragment fragment = new CombinedTriggerInfoDialogFragment();

        // Keys must match those read back in a(Bundle); priceText may be null.
        Bundle argumentBundle = new Bundle();
        argumentBundle.putLong("trigger_id", triggerId);
        argumentBundle.putString("price_text", priceText);
        fragment.g(argumentBundle);

        return fragment;
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);

        triggerId = i().getLong("trigger_id");
        priceText = i().getString("price_text");
    }

    @Override
    public void a(Context context) {
        super.a(context);

        try {
            // The attached context must implement Callbacks; otherwise attaching fails with a
            // message naming that context.
            callbacks = (Callbacks)context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement " +
                    "CombinedTriggerInfoDialogFragment.Callbacks");
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog c(Bundle savedInstanceState) {
        Context themedContext = new d(j(),
                R.style.AppTheme);

        LayoutInflater inflater = LayoutInflater.from(themedContext);

        // No parent is passed because the view is handed to the dialog builder below.
        View v = inflater.inflate(R.layout.dialog_combined_trigger_info, null);

        priceView = (TextView)v.findViewById(R.id.tv_combined_trigger_price);
        // A null price, whether passed in or absent from the arguments, shows "..." until
        // setPriceText is called.
        if (priceText != null) {
            priceView.setText(priceText);
        } else {
            priceView.setText("...");
        }

        return new f.a(new d(j(),
                R.style.AppTheme))
                .a(R.string.dialog_combined_trigger_title)
                .a(v, false)
                .a(new f.j() {
                    @Override
                    public void a(f materialDialog, b dialogAction) {
                        // Positive button confirms the trigger
                        callbacks.onTriggerConfirmed(triggerId);
                    }
                })
                .d(R.string.dialog_combined_trigger_positive)
                .f(R.string.dialog_cancel)
                .b();
    }

    /**
     * Call only after c(Bundle) has built the view; before that priceView is null.
     */
    public void setPriceText(String priceText) {
        priceView.setText(priceText);
    }
}
