/*
 * Gives an AndroidX host the calls it needs to verify through the separate app: check or offer
 * installation, start a request, and read the reply. Each call hands the check, the request intent
 * and the parsing to EbsConnector. In AUTOMATIC mode, a request first checks for the app and, when
 * it is missing, shows an install dialog instead of launching. Other modes launch at once. The
 * reply reaches the host's onActivityResult under the same requestCode, and getVerificationResult
 * turns its data into a VerificationResult.
 */
package ru.obretec.ebs.sdk.adapter.androidx;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresPermission;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import ru.obretec.ebs.sdk.adapter.EbsConnector;
import ru.obretec.ebs.sdk.adapter.R;
import ru.obretec.ebs.sdk.adapter.VerificationRequest;
import ru.obretec.ebs.sdk.adapter.VerificationRequestMode;
import ru.obretec.ebs.sdk.adapter.VerificationResult;

public final class EbsApi {

  public static final @NonNull String PERMISSION__VERIFICATION = "ru.obretec.mobile.ebs.gosuslugi.permission.VERIFICATION";

  public static boolean isInstalledApp(@NonNull final Context context) {
    return EbsConnector.isTargetAppInstalled(context);
  }

  public static String getAppName(@NonNull final Context context) {
    return EbsConnector.getAppName(context);
  }

  public static String getRequestInstallAppText(@NonNull final Context context) {
    return EbsConnector.getInstallAppText(context);
  }

  public static void requestInstallApp(@NonNull final Context context) {
    EbsConnector.requestInstallApp(context);
  }

  @RequiresPermission(PERMISSION__VERIFICATION)
  public static boolean requestVerification(@NonNull final AppCompatActivity activity,
                                            @NonNull final VerificationRequest request,
                                            final int requestCode,
                                            @NonNull final VerificationRequestMode mode) {
    EbsConnector.checkNotNull("activity", activity);
    EbsConnector.checkNotNull("request", request);
    EbsConnector.checkNotNull("mode", mode);

    boolean result = false;
    if (mode == VerificationRequestMode.AUTOMATIC) {
      if (isInstalledApp(activity)) {
        result = startVerificationActivity(activity, request, requestCode);
      } else {
        showInstallDialog(activity);
      }
    } else {
      result = startVerificationActivity(activity, request, requestCode);
    }
    return result;
  }

  @RequiresPermission(PERMISSION__VERIFICATION)
  public static boolean requestVerification(@NonNull final AppCompatActivity activity,
                                            @NonNull final VerificationRequest request,
                                            final int requestCode) {
    return requestVerification(activity, request, requestCode, VerificationRequestMode.AUTOMATIC);
  }

  @RequiresPermission(PERMISSION__VERIFICATION)
  public static boolean requestVerification(@NonNull final Fragment fragment,
                                            @NonNull final VerificationRequest request,
                                            final int requestCode,
                                            @NonNull final VerificationRequestMode mode) {
    EbsConnector.checkNotNull("fragment", fragment);
    EbsConnector.checkNotNull("request", request);
    EbsConnector.checkNotNull("mode", mode);

    boolean result = false;
    if (mode == VerificationRequestMode.AUTOMATIC) {
      FragmentActivity activity = fragment.getActivity();
      EbsConnector.checkNotNull("fragment.activity", activity);
      if (isInstalledApp(activity)) {
        result = startVerificationFragment(fragment, request, requestCode);
      } else {
        showInstallDialog(activity);
      }
    } else {
      result = startVerificationFragment(fragment, request, requestCode);
    }
    return result;
  }

  @RequiresPermission(PERMISSION__VERIFICATION)
  public static boolean requestVerification(@NonNull final Fragment fragment,
                                            @NonNull final VerificationRequest request,
                                            final int requestCode) {
    return requestVerification(fragment, request, requestCode, VerificationRequestMode.AUTOMATIC);
  }

  /**
   * Meant for the data intent of the matching onActivityResult call. Null data yields FAILURE with
   * EBS-SDK-0000.
   */
  public static @NonNull VerificationResult getVerificationResult(@Nullable Intent data) {
    return EbsConnector.parseVerificationResult(data);
  }

  /**
   * Any exception is logged and returned as false, for example when no activity handles the
   * intent. Outside AUTOMATIC mode, that false is the only sign that the app is missing.
   */
  public static boolean startVerificationActivity(@NonNull final AppCompatActivity activity,
                                                  @NonNull final VerificationRequest request,
                                                  final int requestCode) {
    boolean status = false;
    try {
      Intent intent = EbsConnector.buildRequestIntent(request, requestCode);
      activity.startActivityForResult(intent, requestCode);
      status = true;
    } catch (Exception exception) {
      Log.e("EbsApi", "Error request verification", exception);
    }
    return status;
  }

  /**
   * Launching through the fragment sends the reply to the fragment's own onActivityResult rather
   * than the activity's.
   */
  public static boolean startVerificationFragment(@NonNull final Fragment fragment,
                                                  @NonNull final VerificationRequest request,
                                                  final int requestCode) {
    boolean status = false;
    try {
      Intent intent = EbsConnector.buildRequestIntent(request, requestCode);
      fragment.startActivityForResult(intent, requestCode);
      status = true;
    } catch (Exception exception) {
      Log.e("EbsApi", "Error request verification", exception);
    }
    return status;
  }

  /**
   * Install opens the store listing, and cancel only closes the dialog. Neither choice reports
   * back, so the host must request verification again after installing.
   */
  public static void showInstallDialog(final Context context) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder
        .setTitle(getAppName(context))
        .setMessage(getRequestInstallAppText(context))
        .setPositiveButton(R.string.ebs_sdk_adapter__action__install, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            requestInstallApp(context);
          }
        })
        .setNegativeButton(R.string.ebs_sdk_adapter__action__cancel, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
          }
        })
        .setCancelable(true);
    builder.create().show();
  }

}
