/*
 * Shared base for the app's screens: it sets up the trigger manager, preferences, analytics and a
 * location client, and handles shortcut creation, icon pack loading, runtime permission requests
 * and the one in-app purchase. The location client connects in onStart and disconnects in onStop,
 * and onConnected caches the last known location when either location permission is granted.
 * Shortcut picking runs from onAddShortcutRequested through the picker dialog, a system
 * create-shortcut activity and onActivityResult to onShortcutReady, which subclasses override.
 * Purchasing runs through purchaseCombinedTrigger, the billing callbacks and the info dialog, and
 * ends in unlockCombinedTrigger, with pendingRequestId carrying the caller's request id across
 * those steps.
 */
package com.melnovik.base;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.melnovik.R;
import com.melnovik.dialog.CombinedTriggerInfoDialogFragment;
import com.melnovik.dialog.ShortcutSelectDialog;
import com.melnovik.model.ShortcutInfo;
import com.melnovik.prefs.PreferencesStore;
import com.melnovik.trigger.TriggerManager;
import com.melnovik.util.IconPack;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.SupportErrorDialogFragment;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.analytics.FirebaseAnalytics;

import lombok.Getter;

public abstract class BaseActivity extends AppCompatActivity implements BillingProcessor.IBillingHandler,
        CombinedTriggerInfoDialogFragment.Callbacks,
        ShortcutSelectDialog.ShortcutSelectCallbacks,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {
    /**
     * The same request code goes both to the Play services resolution activity and to the error
     * dialog.
     */
    private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
    private static final int REQUEST_CREATE_SHORT_CUT = 2;
    /**
     * These codes are mapped back to trigger codes in onRequestPermissionsResult; they must stay
     * above 0, because requestPermission only asks when the code is positive.
     */
    private static final int PERMISSION_LOCATION = 100;
    private static final int PERMISSION_PHONE = 101;

    protected TriggerManager triggerManager;
    protected PreferencesStore settingsStore;

    private BillingProcessor billingProcessor;
    /**
     * Set by onTriggerConfirmed and passed on to unlockCombinedTrigger; reset to -1 after a
     * purchase callback or a billing error.
     */
    private long pendingRequestId;
    private IconPack iconPackManager;

    @Getter
    protected Location lastLocation;

    /**
     * Price text of the product, cached after the first successful listing query; while it is
     * null, each info dialog shown starts a new query.
     */
    private String triggerInfo = null;

    // Used to send Firebase Analytics
    protected FirebaseAnalytics analytics;

    // Used to get the user's last location
    protected GoogleApiClient apiClient;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        triggerManager = TriggerManager.getInstance(this);
        settingsStore = triggerManager.getPrefs();
        analytics = FirebaseAnalytics.getInstance(this);

        // Built once per activity instance but connected only between onStart and onStop.
        apiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) this)
                .addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) this)
                .build();
    }

    @Override
    protected void onStart() {
        super.onStart();
        apiClient.connect();
    }

    @Override
    protected void onStop() {
        apiClient.disconnect();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Null unless a purchase was started in this activity, since the processor is created
        // lazily in purchaseCombinedTrigger.
        if (billingProcessor != null) {
            billingProcessor.release();
        }

        super.onDestroy();
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Either permission is enough; without one, lastLocation keeps its previous value, which
        // is null if it was never set.
        boolean permOk = (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED);

        if (permOk) {
            lastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {}

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Play services may offer a resolution activity; otherwise the code falls back to its
        // standard error dialog.
        if (result.hasResolution()) {
            try {
                result.startResolutionForResult(this, CONNECTION_FAILURE_RESOLUTION_REQUEST);
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        } else {
            showErrorDialog(result.getErrorCode());
        }
    }

    private void showErrorDialog(int errorCode) {
        Dialog errorDialog = GoogleApiAvailability.getInstance().getErrorDialog(this,
                errorCode, CONNECTION_FAILURE_RESOLUTION_REQUEST);
        // getErrorDialog can return null for codes that have no dialog, and then nothing is shown.
        if (errorDialog != null) {
            SupportErrorDialogFragment errorFragment = SupportErrorDialogFragment.newInstance(errorDialog);
            errorFragment.show(getSupportFragmentManager(), "Location Updates");
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Stops further updates after the first fix; the fix itself is not stored in lastLocation.
        LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
    }


    public void openUrl(int resource) {
        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
        // The resource must hold a full URI string; ACTION_VIEW lets the system pick the handler,
        // and startActivity throws if no app can handle it.
        viewIntent.setData(Uri.parse(getString(resource)));
        startActivity(viewIntent);
    }


    public void onAddShortcutRequested() {
        ShortcutSelectDialog dialogFragment = new ShortcutSelectDialog();
        dialogFragment.show(getSupportFragmentManager(), "select_shortcut_type");
    }

    @Override
    public void onShortcutSelected(String packageName, String activityName) {
        Intent shortcutIntent = new Intent(Intent.ACTION_CREATE_SHORTCUT);

        // Targets the exact activity chosen in the dialog; its result comes back through
        // onActivityResult under REQUEST_CREATE_SHORT_CUT.
        shortcutIntent.setClassName(packageName, activityName);

        startActivityForResult(shortcutIntent, REQUEST_CREATE_SHORT_CUT);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing processor sees every result first, and only results it does not consume
        // reach the shortcut or superclass branches. A cancelled or empty shortcut result is
        // dropped.
        if (billingProcessor != null && billingProcessor.handleActivityResult(requestCode, resultCode, data)) {
            // Handled
        } else if (requestCode == REQUEST_CREATE_SHORT_CUT) {
            if (resultCode == RESULT_OK && data != null) handleShortcutResult(data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void handleShortcutResult(Intent data) {
        // Any of these extras may be null; createShortcut takes the icon from the bitmap first and
        // from the icon resource second.
        Intent intent = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        String name = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
        Bitmap bitmap = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
        Intent.ShortcutIconResource iconResource =
                data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);

        ShortcutInfo shortcut = createShortcut(name, intent, bitmap, iconResource);

        onShortcutReady(shortcut);
    }

    protected void onShortcutReady(ShortcutInfo shortcut) {
        // Overridden in subclasses
    }

    public ShortcutInfo createShortcut(String name, Intent intent, Bitmap bitmap,
                                       Intent.ShortcutIconResource iconResource) {
        ShortcutInfo shortcut = new ShortcutInfo();
        shortcut.name = name;
        shortcut.intent = intent;

        // A bitmap wins over an icon resource, and with neither the shortcut carries no icon
        // fields. The saved file name is the prefix plus the current time in milliseconds.
        if (bitmap != null) {
            String imageFilename = "shortcut_" + System.currentTimeMillis();
            triggerManager.saveBitmap(this, bitmap, imageFilename);
            shortcut.imageFilename = imageFilename;
        } else if (iconResource != null) {
            shortcut.iconPackage = iconResource.packageName;
            shortcut.iconName = iconResource.resourceName;
        }

        return shortcut;
    }

    protected void loadIconPack() {
        // Reloads only when the manager already exists; before the first getIconPackManager call
        // this does nothing.
        if (iconPackManager != null) {
            String iconPackPackage = triggerManager.getIconPack();
            iconPackManager.load(iconPackPackage);
        }
    }

    public IconPack getIconPackManager() {
        if (iconPackManager != null) {
            return iconPackManager;
        } else {
            // Created lazily on the first request and then reused for the activity's lifetime.
            iconPackManager = new IconPack(getPackageManager());

            String iconPackPackage = triggerManager.getIconPack();
            if (iconPackPackage != null) {
                boolean loaded = iconPackManager.load(iconPackPackage);
                // If the load fails, the user is told and the stored icon pack setting is reset
                // with null values, while this manager is still returned.
                if (!loaded) {
                    Toast.makeText(this, R.string.error_loading_icon_pack, Toast.LENGTH_SHORT).show();
                    triggerManager.setIconPack(this, null, null, 1f);
                }
            }

            return iconPackManager;
        }
    }


    public void requestPermission(String permission) {
        // Only fine location and phone state are mapped; any other permission leaves -1, and no
        // request is made.
        int requestCode = -1;

        if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
            requestCode = PERMISSION_LOCATION;
        } else if (permission.equals(Manifest.permission.READ_PHONE_STATE)) {
            requestCode = PERMISSION_PHONE;
        }

        if (requestCode > 0) {
            ActivityCompat.requestPermissions(this,
                    new String[]{permission},
                    requestCode);
        }
    }

    public void openAppSettings() {
        Intent appSettingsIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package: URI opens this app's own details page in system settings.
        appSettingsIntent.setData(Uri.parse("package:" + getPackageName()));

        startActivity(appSettingsIntent);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An interrupted request delivers an empty result array
        boolean permitted = (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED);

        // Each request code maps to a fixed trigger code for subclasses; other request codes are
        // ignored.
        if (requestCode == PERMISSION_LOCATION) {
            onPermissionResult(5, permitted);
        } else if (requestCode == PERMISSION_PHONE) {
            onPermissionResult(6, permitted);
        }
    }

    /**
     * Empty hook; subclasses override it to react to the result.
     */
    protected void onPermissionResult(int trigger, boolean permitted) {
    }


    public void purchaseCombinedTrigger() {
        // Each call advances at most one step. With no billing service it only warns. With no
        // ready processor it creates one, and the flow goes on in onBillingInitialized. If the
        // product is already owned it unlocks at once. Otherwise it shows the info dialog.
        if (!BillingProcessor.isIabServiceAvailable(this)) {
            Toast.makeText(this, R.string.error_iab_not_available, Toast.LENGTH_SHORT).show();
        } else if (billingProcessor == null || !billingProcessor.isInitialized()) {
            billingProcessor = new BillingProcessor(this, "YOUR_PLAY_LICENSE_KEY", this);
        } else if (billingProcessor.loadOwnedPurchasesFromGoogle() && billingProcessor.isPurchased("combined_trigger")) {
            // Purchase already completed
            unlockCombinedTrigger(pendingRequestId);
        } else {
            // The dialog shows the cached price, or none while triggerInfo is null, in which case
            // a background query fills it in later.
            CombinedTriggerInfoDialogFragment dialog = CombinedTriggerInfoDialogFragment.newInstance(-1, triggerInfo);
            dialog.show(getSupportFragmentManager(), "combined_trigger_info");

            if (triggerInfo == null) {
                CombinedTriggerQueryTask queryTask = new CombinedTriggerQueryTask();
                queryTask.execute();
            }

            analytics.logEvent("iap_combined_dialog_shown", null);
        }
    }

    @Override
    public void onTriggerConfirmed(long requestId) {
        // Stored first because the outcome arrives later in onProductPurchased or onBillingError;
        // billingProcessor must already exist when this callback fires.
        pendingRequestId = requestId;
        billingProcessor.purchase(this, "combined_trigger");

        analytics.logEvent("iap_combined_dialog_confirmed", null);
    }


    protected void unlockCombinedTrigger(long requestId) {
        // Persists the unlock flag; requestId is unused here, and subclasses use it to continue
        // the request.
        settingsStore.setBooleanPref("combined_trigger_unlocked", true);

        analytics.setUserProperty("combined_unlocked", "1");
        Toast.makeText(this, R.string.toast_combined_trigger_unlocked, Toast.LENGTH_SHORT).show();
    }


    @Override
    public void onBillingInitialized() {
        // Runs the same checks as the last branches of purchaseCombinedTrigger, but does not
        // reload owned purchases first.
        if (billingProcessor.isPurchased("combined_trigger")) {
            // Purchase already completed
            unlockCombinedTrigger(pendingRequestId);
        } else {
            CombinedTriggerInfoDialogFragment dialog = CombinedTriggerInfoDialogFragment.newInstance(-1, triggerInfo);
            dialog.show(getSupportFragmentManager(), "combined_trigger_info");

            if (triggerInfo == null) {
                CombinedTriggerQueryTask queryTask = new CombinedTriggerQueryTask();
                queryTask.execute();
            }

            analytics.logEvent("iap_combined_dialog_shown", null);
        }
    }

    /**
     * Fetches the product listing off the main thread and applies its price on the main thread; a
     * null result leaves the cache and the dialog unchanged.
     */
    public class CombinedTriggerQueryTask extends AsyncTask<String, Void, SkuDetails> {
        @Override
        protected SkuDetails doInBackground(String... params) {
            return queryPurchase(params);
        }

        @Override
        protected void onPostExecute(SkuDetails details) {
            onPurchaseQueried(details);
        }

        protected SkuDetails queryPurchase(String... params) {
            return billingProcessor.getPurchaseListingDetails("combined_trigger");
        }

        protected void onPurchaseQueried(SkuDetails details) {
            if (details != null) {
                triggerInfo = details.priceText;

                // The dialog is looked up by tag because it may have been dismissed or recreated
                // while the query ran.
                CombinedTriggerInfoDialogFragment dialog = (CombinedTriggerInfoDialogFragment)
                        getSupportFragmentManager().findFragmentByTag("combined_trigger_info");
                if (dialog != null) dialog.setPriceText(triggerInfo);
            }
        }
    }

    // Callbacks from BillingProcessor

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        // Only this product unlocks, but the pending id is cleared for any product.
        if ("combined_trigger".equals(productId)) {
            unlockCombinedTrigger(pendingRequestId);
        }

        pendingRequestId = -1;
    }

    @Override
    public void onPurchaseHistoryRestored() {
        // Nothing to do here
    }

    @Override
    public void onBillingError(int responseCode, Throwable error) {

        // For code 110 the owned purchases are reloaded, and an already owned product is unlocked
        // instead of reported. Codes 1, 6 and 2 end silently. Any other code shows a toast with
        // the code appended, for example the error text followed by (5).
        if (responseCode == 110 &&
                billingProcessor.loadOwnedPurchasesFromGoogle() &&
                billingProcessor.isPurchased("combined_trigger")) {
            // Purchase already completed
            unlockCombinedTrigger(pendingRequestId);
        } else if (responseCode == 1
                || responseCode == 6
                || responseCode == 2) {
            // Do nothing
        } else {
            Toast.makeText(this, getString(R.string.error_iab_purchase) + " ("
                    + responseCode + ")", Toast.LENGTH_SHORT).show();
        }

        pendingRequestId = -1;
    }
}
