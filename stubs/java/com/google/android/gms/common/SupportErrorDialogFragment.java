// Stand-in for Google Play services' SupportErrorDialogFragment (com.google.android.gms.common): Play services need
// the Play services app on a device, which can't be had here. A DialogFragment showing the given dialog.
package com.google.android.gms.common;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class SupportErrorDialogFragment extends DialogFragment {
    private Dialog dialog;

    public static SupportErrorDialogFragment newInstance(Dialog dialog) {
        SupportErrorDialogFragment fragment = new SupportErrorDialogFragment();
        fragment.dialog = dialog;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A null dialog just shows nothing here; Play services' newInstance rejects null.
        if (dialog == null) setShowsDialog(false);
        return dialog;
    }
}
