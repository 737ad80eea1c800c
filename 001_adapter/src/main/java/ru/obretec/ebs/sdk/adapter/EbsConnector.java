/*
 * Builds the intent that asks a separate verifying app, package TARGET_PACKAGE + ".android", to
 * run a verification, and turns the intent it sends back into a VerificationResult. Extras are
 * grouped under SDK_PREFIX: SYS_PREFIX keys describe this library build, REQUEST_PREFIX keys carry
 * the request, and RESPONSE_PREFIX keys are read from the reply. createVerificationIntent is the
 * single place that targets the app, so the installed check and the launch resolve the same
 * intent. When the app is absent, requestInstallApp opens its store listing through openStorePage.
 */
package ru.obretec.ebs.sdk.adapter;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public final class EbsConnector {

  /**
   * Base package. The intent targets it with ".android" appended, and isTargetAppInstalled accepts
   * any resolved package that starts with it.
   */
  @NonNull
  public static final String TARGET_PACKAGE = "ru.obretec.mobile.ebs.gosuslugi";

  /**
   * Same string that EbsApi.PERMISSION__VERIFICATION spells out as a literal.
   */
  @NonNull
  public static final String PERMISSION_VERIFICATION = TARGET_PACKAGE + ".permission.VERIFICATION";

  private static final @NonNull String ACTION_VERIFICATION = TARGET_PACKAGE + ".action.VERIFICATION";
  public static final @NonNull String SDK_PREFIX = "ebs.sdk";
  public static final @NonNull String SYS_PREFIX = SDK_PREFIX + ".sys";
  public static final @NonNull String REQUEST_PREFIX = SDK_PREFIX + ".request";
  public static final @NonNull String RESPONSE_PREFIX = SDK_PREFIX + ".response";

  /**
   * These are the SDK's own codes, listed next to any codes the verifying app reports. This class
   * produces 0000, 0001, 0002 and 0007.
   */
  public static final @NonNull String ERROR_CODE_0000 = "EBS-SDK-0000"; // Некорректная обработка метода
  public static final @NonNull String ERROR_CODE_0001 = "EBS-SDK-0001"; // Непредусмотренный результат верификации
  public static final @NonNull String ERROR_CODE_0002 = "EBS-SDK-0002"; // Ошибка обработки ошибок
  public static final @NonNull String ERROR_CODE_0003 = "EBS-SDK-0003";
  public static final @NonNull String ERROR_CODE_0004 = "EBS-SDK-0004";
  public static final @NonNull String ERROR_CODE_0005 = "EBS-SDK-0005";
  public static final @NonNull String ERROR_CODE_0006 = "EBS-SDK-0006";
  public static final @NonNull String ERROR_CODE_0007 = "EBS-SDK-0007"; // Не переданны секретные данные

  /**
   * Throws IllegalArgumentException rather than NullPointerException, with the argument name in
   * the message. The String overload behaves the same and is chosen for String arguments.
   */
  public static void checkNotNull(String name, Object value) {
    if (value == null) {
      throw new IllegalArgumentException("A non-null " + name + " must be provided.");
    }
  }

  public static void checkNotNull(String name, String value) {
    if (value == null) {
      throw new IllegalArgumentException("A non-null " + name + " must be provided.");
    }
  }

  /**
   * Only TARGET_PACKAGE + ".android", the app that requestInstallApp offers, can resolve the intent.
   * This resolves the same intent that buildRequestIntent sends, so a true result means the launch
   * can find a handler.
   */
  public static boolean isTargetAppInstalled(@NonNull Context context) {
    checkNotNull("context", context);
    Intent intent = createVerificationIntent();
    // resolveActivity returns null when no installed activity matches the action, category and
    // package.
    ComponentName componentName = intent.resolveActivity(context.getPackageManager());
    return componentName != null && componentName.getPackageName().startsWith(TARGET_PACKAGE);
  }

  public static String getAppName(@NonNull Context context) {
    checkNotNull("context", context);
    return context.getString(R.string.ebs_sdk_adapter__app_name);
  }

  public static String getInstallAppText(@NonNull Context context) {
    checkNotNull("context", context);
    return context.getString(R.string.ebs_sdk_adapter__install_app_text);
  }

  public static void requestInstallApp(@NonNull Context context) {
    checkNotNull("context", context);
    openStorePage(context, TARGET_PACKAGE + ".android");
  }

  /**
   * Writes each request field into a REQUEST_PREFIX extra, beside the SYS_PREFIX library
   * identifiers. Numbers are sent as strings, so requestCode 7 travels as "7". Every call gets a
   * fresh random UUID as its id. The caller passes the same requestCode to startActivityForResult
   * so the reply can be matched.
   */
  public static @NonNull Intent buildRequestIntent(@NonNull VerificationRequest request, int requestCode) {
    Intent intent = createVerificationIntent();
    intent
        .putExtra(SYS_PREFIX + ".application_id", BuildConfig.APPLICATION_ID)
        .putExtra(SYS_PREFIX + ".version_name", BuildConfig.VERSION_NAME)
        .putExtra(SYS_PREFIX + ".version_code", String.valueOf(BuildConfig.VERSION_CODE))
        .putExtra(SYS_PREFIX + ".flavor", BuildConfig.FLAVOR)
        .putExtra(SYS_PREFIX + ".build_type", BuildConfig.BUILD_TYPE)
        .putExtra(REQUEST_PREFIX + ".mode", "ver.adapter.v1")
        .putExtra(REQUEST_PREFIX + ".id", UUID.randomUUID().toString())
        .putExtra(REQUEST_PREFIX + ".code", String.valueOf(requestCode))
        .putExtra(REQUEST_PREFIX + ".info_system", request.getInfoSystem())
        .putExtra(REQUEST_PREFIX + ".adapter_uri", request.getAdapterUri())
        .putExtra(REQUEST_PREFIX + ".sid", request.getSid())
        .putExtra(REQUEST_PREFIX + ".dbo_ko_uri", request.getDboKoUri())
        .putExtra(REQUEST_PREFIX + ".dbo_ko_public_uri", request.getDboKoPublicUri());

    intent.putExtra(REQUEST_PREFIX + ".title", request.getTitle());

    return intent;
  }

  public static @NonNull VerificationResult parseVerificationResult(@Nullable Intent data) {
    // Starts as FAILURE with no secret, so any path that skips the reply still reports a failure.
    // A null data gives FAILURE with EBS-SDK-0000.
    VerificationState state = VerificationState.FAILURE;
    String secret = null;
    String[] errors;
    try {
      if (data == null) {
        errors = new String[]{ERROR_CODE_0000};
      } else {
        List<String> errorList = new ArrayList<>();

        // A missing state extra reads as -1. toVerificationState maps it to FAILURE and records
        // EBS-SDK-0001.
        state = toVerificationState(data.getIntExtra(RESPONSE_PREFIX + ".state", -1), errorList);

        // Reported codes arrive as one semicolon-separated string. "A;B" appends A and B after any
        // code already recorded, and an empty string appends nothing. Any exception while
        // splitting records EBS-SDK-0002 instead.
        String errorsText = data.getStringExtra(RESPONSE_PREFIX + ".errors");
        if (errorsText != null) {
          try {
            if (!errorsText.isEmpty()) {
              errorList.addAll(Arrays.asList(errorsText.split(";")));
            }
          } catch (Exception e) {
            errorList.add(ERROR_CODE_0002);
          }
        }

        // The secret is read whatever the state, so it is passed into the result even when the
        // state is not SUCCESS.
        secret = data.getStringExtra(RESPONSE_PREFIX + ".secret");

        // SUCCESS needs a non-empty secret. For example, state 0 with secret "" becomes FAILURE
        // plus EBS-SDK-0007.
        if (state == VerificationState.SUCCESS && (secret == null || secret.isEmpty())) {
          state = VerificationState.FAILURE;
          errorList.add(ERROR_CODE_0007);
        }

        // An empty list becomes null, so a success with no reported codes carries null errors, not
        // an empty array.
        errors = toStringArray(errorList);
      }
    } catch (Exception exception) {
      Log.e(SDK_PREFIX, "Failed get verification result", exception);
      state = VerificationState.FAILURE;
      errors = new String[]{ERROR_CODE_0000};
    }

    return VerificationResult.builder()
        .state(state)
        .secret(secret)
        .errors(errors)
        .build();
  }

  /**
   * Maps 0 to SUCCESS, 1 to FAILURE, 2 to CANCEL and 3 to REPEAT. Any other value, such as -1,
   * adds EBS-SDK-0001 to the caller's list and yields FAILURE.
   */
  public static @NonNull VerificationState toVerificationState(int state, @NonNull List<String> errorList) {
    switch (state) {
      case 0:
        return VerificationState.SUCCESS;
      case 1:
        return VerificationState.FAILURE;
      case 2:
        return VerificationState.CANCEL;
      case 3:
        return VerificationState.REPEAT;
      default:
        errorList.add(ERROR_CODE_0001);
        return VerificationState.FAILURE;
    }
  }

  public static @Nullable String[] toStringArray(@Nullable List<String> list) {
    // Null or empty gives null. Otherwise the elements are copied in list order.
    if (list == null || list.size() == 0) return null;
    String[] array = new String[list.size()];
    for (int i = 0; i < list.size(); i++) {
      array[i] = list.get(i);
    }
    return array;
  }

  /**
   * Intent pinned to the verifying app's package, so no other app that declares the action gets it.
   * Activities only receive it if their filter declares CATEGORY_DEFAULT, so the handler must list it.
   */
  public static @NonNull Intent createVerificationIntent() {
    return new Intent()
        .setAction(ACTION_VERIFICATION)
        .addCategory(Intent.CATEGORY_DEFAULT)
        .setPackage(TARGET_PACKAGE + ".android");
  }

  @SuppressWarnings("ConstantConditions")
  public static void openStorePage(@NonNull Context context, @NonNull String pkg) {
    Uri uri = Uri.parse("market://details?id=" + pkg);
    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    boolean isPlayStoreInstalled = false;

    try {
      for (ResolveInfo resolveInfo : context.getPackageManager().queryIntentActivities(intent, 0)) {
        ActivityInfo activityInfo = resolveInfo.activityInfo;
        String packageName = activityInfo.applicationInfo.packageName;
        if (packageName.equals("com.google.market")
            || packageName.equals("com.google.vending")
            || packageName.equals("com.android.vending")) {
          isPlayStoreInstalled = true;
          ComponentName componentName = new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name);
          // Pinning the first matching store's component makes the intent explicit, so no other
          // market: handler is offered.
          intent.setComponent(componentName);
          break;
        }
      }
    } catch (Exception ignored) {
      isPlayStoreInstalled = false;
    }

    try {
      if (isPlayStoreInstalled) {
        // NEW_TASK lets the store start even when the context passed in is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      } else {
        uri = Uri.parse("https://play.google.com/store/apps/details?id=" + pkg);
        intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      }
      // A failed start is swallowed, so the caller gets no sign that nothing opened.
      context.startActivity(intent);
    } catch (Exception ignored) {

    }
  }

}
