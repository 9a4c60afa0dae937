/*
 * Static lookup tables keyed by an integer trigger type. They give a type's category and timing
 * traits, the broadcast actions and runtime permission it needs, and its match mask. They also
 * give the names, descriptions, icons and colors shown for it. Most lookups are plain switches, so
 * a type absent from a switch gets the default branch, such as category 1, no actions or
 * Color.WHITE. Names, descriptions and icons are found by resource name built from the type
 * number, with a generic fallback when no resource exists. TriggerRule.match reads getMatchMask.
 */
package com.melnovik.model;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;

import com.melnovik.R;
import com.melnovik.config.ColorPalette;
import com.melnovik.util.AndroidUtils;

public class TriggerUtils {

  public static int getCategory(int type) {
    switch (type) {
      case 1:
      case 6:
      case 10:
      case 13:
      {
        return 2;
      }

      case 9:
      case 11:
      {
        return 0;
      }

      default: {
        return 1;
      }
    }
  }

  /**
   * The same types, plus 11, are the ones isPeriodic reports false for.
   */
  public static boolean isSingleShot(int type) {
    switch (type) {
      case 1:
      case 2:
      case 6:
        return true;
      default:
        return false;
    }
  }

  public static int[] getAvailableTriggers(PackageManager packageManager) {
    // Type 6 is offered only when the device reports telephony. Types 9 and 11 appear in neither
    // list, and the array order is the order callers receive.
    return packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
            ? new int[]{1, 5, 4, 3, 13, 2, 6, 7, 10, 8}
            : new int[]{1, 5, 4, 3, 13, 2, 7, 10, 8};
  }

  /**
   * Type 10 and any unknown type get an empty array. Types 5 and 7 use plain custom action names.
   */
  public static String[] getActions(Context context, int type) {
    String[] actions;
    switch (type) {
      case 1:
        actions = new String[]{
                Intent.ACTION_HEADSET_PLUG
        };
        break;
      case 2:
        actions = new String[]{
                Intent.ACTION_POWER_CONNECTED,
                Intent.ACTION_POWER_DISCONNECTED
        };
        break;
      case 3:
        actions = new String[]{
                BluetoothDevice.ACTION_ACL_CONNECTED,
                BluetoothDevice.ACTION_ACL_DISCONNECTED,
                BluetoothAdapter.ACTION_STATE_CHANGED
        };
        break;
      case 4:
        actions = new String[]{
                WifiManager.NETWORK_STATE_CHANGED_ACTION,
                WifiManager.WIFI_STATE_CHANGED_ACTION
        };
        break;
      case 5:
        actions = new String[]{
                "geo_fence",
                LocationManager.PROVIDERS_CHANGED_ACTION
        };
        break;
      case 6:
        actions = new String[]{
                TelephonyManager.ACTION_PHONE_STATE_CHANGED
        };
        break;
      case 7:
        actions = new String[]{
                "alarm_trigger_activate",
                "alarm_trigger_deactivate",
        };
        break;
      case 8:
        // context is used only for type 8, whose two actions come from string resources at call
        // time.
        actions = new String[]{
                context.getResources().getString(R.string.config_intent_trigger_action_activate),
                context.getResources().getString(R.string.config_intent_trigger_action_deactivate)
        };
        break;
      case 10:
      default:
        actions = new String[0];
    }
    return actions;
  }

  /**
   * The results line up with getPermission's cases. E.g. type 5 gives 0, which getPermission maps
   * to ACCESS_FINE_LOCATION, and type 6 gives 1, which maps to READ_PHONE_STATE. Every other type
   * gives -1.
   */
  public static int getSubtype(int type) {
    switch (type) {
      case 5:
        return 0;
      case 6:
        return 1;
      default:
        return -1;
    }
  }

  /**
   * Returns null for any id other than 0 or 1, including the -1 that getSubtype returns.
   */
  public static String getPermission(int requestId) {
    String permission = null;

    switch (requestId) {
      case 0:
        permission = Manifest.permission.ACCESS_FINE_LOCATION;
        break;
      case 1:
        permission = Manifest.permission.READ_PHONE_STATE;
        break;
    }

    return permission;
  }

  public static String getPermissionLabel(Context context, int permission) {
    // E.g. permission 1 reads the string resource named permission_1.
    int permissionLabelRes = AndroidUtils.getStringResId(context, "permission_" + permission);
    return context.getString(permissionLabelRes);
  }

  public static String getTypeName(int type) {
    // Unknown types keep this fallback, e.g. type 9 gives "Trigger 9".
    String triggerType = "Trigger " + type;
    switch (type) {
      case 1:
        triggerType = "HEADSET_PLUG";
        break;
      case 2:
        triggerType = "POWER_PLUG";
        break;
      case 3:
        triggerType = "BLUETOOTH_DEVICE_CONNECT";
        break;
      case 4:
        triggerType = "WIFI_CONNECT";
        break;
      case 5:
        triggerType = "GEO_FENCE";
        break;
      case 6:
        triggerType = "TELEPHONE_OFFHOOK";
        break;
      case 7:
        triggerType = "TIMED";
        break;
      case 8:
        triggerType = "DIRECT_INTENT";
        break;
      case 10:
        triggerType = "NOTIFICATION";
        break;
      case 11:
        triggerType = "DEFAULT";
        break;
      case 13:
        triggerType = "COMBINED";
        break;
    }
    return triggerType;
  }

  /**
   * False for 1, 2, 6 and 11, and true for every other type, unknown ones included.
   */
  public static boolean isPeriodic(int type) {
    switch (type) {
      case 1:
      case 2:
      case 6:
      case 11:
        return false;
      default:
        return true;
    }
  }

  public static boolean isNonPeriodic(int type) {
    switch (type) {
      case 1:
      case 2:
      case 6:
      case 11:
        return false;
      default:
        return true;
    }
  }

  public static boolean isLocationBased(int type) {
    switch (type) {
      case 5:
      case 7:
      case 8:
      case 13:
        return true;
      default:
        return false;
    }
  }

  /**
   * Types whose current state the service reads when it starts or reloads, rather than waiting
   * for their next broadcast.
   */
  public static boolean isStateBased(int type) {
    switch (type) {
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
        return true;
      default:
        return false;
    }
  }

  /**
   * Types 4 and 5 are state-based but not listed here, while type 11 is listed here but not
   * state-based.
   */
  public static boolean needsReceiver(int type) {
    switch (type) {
      case 2:
      case 3:
      case 6:
      case 7:
      case 8:
      case 10:
      case 11:
        return true;
      default:
        return false;
    }
  }

  public static String getTriggerName(Context context, int type) {
    String triggerName = "Trigger " + type;

    // getIdentifier returns 0 when no string named e.g. trigger_name_4 exists, which keeps the
    // "Trigger 4" fallback.
    int resourceId = context.getResources().getIdentifier("trigger_name_" + type, "string", context.getPackageName());

    if (resourceId != 0) {
      triggerName = context.getResources().getString(resourceId);
    }

    return triggerName;
  }

  public static String getTriggerDescription(Context context, int type) {
    String triggerDescription = "Description " + type;

    // Same lookup as getTriggerName with the trigger_desc_ prefix and a "Description <type>"
    // fallback.
    int resourceId = context.getResources().getIdentifier("trigger_desc_" + type, "string", context.getPackageName());

    if (resourceId != 0) {
      triggerDescription = context.getResources().getString(resourceId);
    }

    return triggerDescription;
  }

  public static String getDefaultTriggerName(Context context, int type) {

    int resourceId = context.getResources().getIdentifier("trigger_default_name_" + type, "string", context.getPackageName());

    if (resourceId != 0) {
      return context.getResources().getString(resourceId);
    }

    // With no per-type resource, every type shares this single default name.
    return context.getResources().getString(R.string.trigger_default_name);
  }

  public static int getIconRes36(int type, Context context) {
    // Returns 0 when no drawable named e.g. trigger_7_regular_36 exists, so callers must handle a
    // zero id.
    return context.getResources().getIdentifier("trigger_" + type + "_regular_36", "drawable", context.getPackageName());
  }

  public static int getIconRes18(int type, Context context) {
    // Same as getIconRes36 with the _regular_18 suffix, and also 0 when the drawable is absent.
    return context.getResources().getIdentifier("trigger_" + type + "_regular_18", "drawable", context.getPackageName());
  }

  /**
   * For each parameter index, true means the param is also checked when a request deactivates. A
   * null mask means params are checked only on activation.
   */
  public static boolean[] getMatchMask(int type) {
    switch (type) {
      case 3:
      case 10:
        return new boolean[]{true};
      case 5:
        // For type 5 only index 0 is checked on deactivation, and indexes 1 to 3 are ignored.
        return new boolean[]{true, false, false, false};
    }
    return null;
  }

  public static int getTriggerColor(Context context, int type) {
    // Each case builds a new ColorPalette and picks a fixed index. Type 11 uses the app's primary
    // color resource, and any unlisted type falls through to white.
    switch (type) {
      case 1:
        return new ColorPalette().colors[2];
      case 7:
        return new ColorPalette().colors[13];
      case 5:
        return new ColorPalette().colors[11];
      case 6:
        return new ColorPalette().colors[4];
      case 4:
        return new ColorPalette().colors[5];
      case 3:
        return new ColorPalette().colors[7];
      case 11:
        return ContextCompat.getColor(context, R.color.caw_colorPrimary);
      case 2:
        return new ColorPalette().colors[14];
      case 13:
        return new ColorPalette().colors[12];
      case 10:
        return new ColorPalette().colors[10];
      case 8:
        return new ColorPalette().colors[9];
    }
    return Color.WHITE;
  }
}
