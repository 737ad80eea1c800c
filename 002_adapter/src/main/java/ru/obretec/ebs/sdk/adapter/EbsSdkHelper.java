package ru.obretec.ebs.sdk.adapter;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Implements internal protocol arguments and actions for SDK-application to communicate via intent.
 */
public final class EbsSdkHelper {

    /**
     * Verification permission of the Gosuslugi application.
     */
    public static final String VERIFICATION_PERMISSION =
            "ru.obretec.mobile.ebs.gosuslugi.permission.VERIFICATION";

    /**
     * Gosuslugi application package.
     */
    public static final String GOSUSLUGI_PACKAGE =
            "ru.obretec.mobile.ebs.gosuslugi";

    /**
     * SDK log tag.
     */
    public static final String SDK_TAG = "ebs.sdk";

    /**
     * Extra prefix for information about the system from which the request was sent.
     */
    public static final String SYS_EXTRA_PREFIX = "ebs.sdk.sys";

    /**
     * Request extra prefix, such as `ebs.sdk.request.title`.
     */
    public static final String REQUEST_EXTRA_PREFIX = "ebs.sdk.request";

    /**
     * Response extra prefix, such as `ebs.sdk.response.errors`.
     */
    public static final String RESPONSE_EXTRA_PREFIX = "ebs.sdk.response";

    /**
     * Generic error: there is no result intent or it could not be read.
     */
    public static final String ERROR_GENERIC = "EBS-SDK-0000";

    /**
     * State is missing or unknown in the received result with information about the verification.
     */
    public static final String ERROR_UNKNOWN_STATE = "EBS-SDK-0001";

    /**
     * Could not parse the verification result error line.
     */
    public static final String ERROR_PARSE_ERRORS = "EBS-SDK-0002";

    public static final String ERROR_CODE_3 = "EBS-SDK-0003";

    public static final String ERROR_CODE_4 = "EBS-SDK-0004";

    public static final String ERROR_CODE_5 = "EBS-SDK-0005";

    public static final String ERROR_CODE_6 = "EBS-SDK-0006";

    /**
     * Secret is absent in a successful verification result.
     */
    public static final String ERROR_SECRET_MISSING = "EBS-SDK-0007";

    /**
     * Ensures the given value is not a null reference.
     * @throws IllegalArgumentException if given entity is null
     */
    public static void requireNonNull(@NonNull String name, @Nullable Object object) {
        if (object == null) {
            throw new IllegalArgumentException(
                    "A non-null " + name + " must be provided.");
        }
    }

    /**
     * Ensures the given value is not a null reference.
     * @throws IllegalArgumentException if given entity is null
     */
    public static void requireNonNull(@NonNull String name, @Nullable String string) {
        if (string == null) {
            throw new IllegalArgumentException(
                    "A non-null " + name + " must be provided.");
        }
    }

    /**
     * Check that a suitable Gosuslugi application that implements the contract is installed.
     * @param context context used to get the information about whether package is installed
     * @return `true` if suitable application is installed
     * @throws IllegalArgumentException if context parameter is null
     */
    public static boolean isVerifierInstalled(@NonNull Context context) {
        requireNonNull("context", context);
        // resolveActivity gives null when no activity handles the action. The intent is pinned to
        // the ".android" package that openStorePage targets, so only that app can pass the check.
        final ComponentName resolvedActivity = createBaseIntent()
                .resolveActivity(context.getPackageManager());
        return resolvedActivity != null
                && resolvedActivity.getPackageName()
                .startsWith(EbsSdkHelper.GOSUSLUGI_PACKAGE);
    }

    /**
     * Retrieve the app name of Gosuslugi application from string resources.
     * @return app name
     */
    @SuppressWarnings("unused")
    @NonNull
    public static String getAppName(@NonNull Context context) {
        requireNonNull("context", context);
        return context.getString(R.string.ebs_sdk_adapter__app_name);
    }

    /**
     * Retrieve string resource to help the user install Gosuslugi application.
     * @return install app text
     */
    @SuppressWarnings("unused")
    @NonNull
    public static String getInstallAppText(@NonNull Context context) {
        requireNonNull("context", context);
        return context.getString(R.string.ebs_sdk_adapter__install_app_text);
    }

    /**
     * Start app store with proper application to install Gosuslugi application.
     */
    @SuppressWarnings("unused")
    public static void openStorePage(@NonNull Context context) {
        requireNonNull("context", context);
        openAppStore(context, GOSUSLUGI_PACKAGE + ".android");
    }

    /**
     * Construct a request intent to the application that implements the contract.
     * @param request Verification request to call the SDK app
     * @param requestCode Intent request code
     * @return Request intent
     */
    @NonNull
    public static Intent buildRequestIntent(@NonNull VerificationRequest request,
                                            int requestCode) {
        final Intent intent = createBaseIntent();

        // System extras describe this SDK build, not the calling app. The version code is sent as
        // a String, so a receiver must read it with getStringExtra.
        intent.putExtra(SYS_EXTRA_PREFIX + ".application_id", BuildInfo.APPLICATION_ID);
        intent.putExtra(SYS_EXTRA_PREFIX + ".version_name", BuildInfo.VERSION_NAME);
        intent.putExtra(SYS_EXTRA_PREFIX + ".version_code", String.valueOf(BuildInfo.VERSION_CODE));
        intent.putExtra(SYS_EXTRA_PREFIX + ".flavor", BuildInfo.FLAVOR);
        intent.putExtra(SYS_EXTRA_PREFIX + ".build_type", BuildInfo.BUILD_TYPE);

        // Fixed protocol mode string sent with every request.
        intent.putExtra(REQUEST_EXTRA_PREFIX + ".mode", "ver.adapter.v1");
        // A new random id on each call, so two intents built from the same request differ in this
        // extra.
        intent.putExtra(REQUEST_EXTRA_PREFIX + ".id", UUID.randomUUID().toString());
        // The request code is sent as decimal text, e.g. 42 becomes "42".
        intent.putExtra(REQUEST_EXTRA_PREFIX + ".code", String.valueOf(requestCode));

        intent.putExtra(REQUEST_EXTRA_PREFIX + ".info_system", request.getInfoSystem());
        intent.putExtra(REQUEST_EXTRA_PREFIX + ".adapter_uri", request.getAdapterUri());
        intent.putExtra(REQUEST_EXTRA_PREFIX + ".sid", request.getSid());
        intent.putExtra(REQUEST_EXTRA_PREFIX + ".dbo_ko_uri", request.getDboKoUri());
        intent.putExtra(REQUEST_EXTRA_PREFIX + ".dbo_ko_public_uri", request.getDboKoPublicUri());
        // Title may be null; the extra is then present with a null value.
        intent.putExtra(REQUEST_EXTRA_PREFIX + ".title", request.getTitle());

        return intent;
    }

    /**
     * Parse intent result from the application that implements the contract.
     * @param intent Result intent
     * @return Parsed result
     */
    @NonNull
    public static VerificationResult parseResult(@Nullable Intent intent) {
        // Defaults kept when the intent is null: FAILURE and no secret.
        VerificationState state = VerificationState.FAILURE;
        String secret = null;
        String[] errors = null;

        /* In case `intent` is null there will be no results. */
        if (intent != null) {
            try {
                // The order of steps sets the order of errors: unknown-state code first, then
                // reported errors, then the missing-secret code. Example: no state extra and
                // errors "E1;E2" gives FAILURE with [EBS-SDK-0001, E1, E2].
                final List<String> errorsList = new ArrayList<>();

                // May be there is no value in this extra. If it not set, we get -1
                state = toVerificationState(intent.getIntExtra(RESPONSE_EXTRA_PREFIX + ".state", -1), errorsList);

                // Errors are optional and separated by ';'.
                String errorsString = intent.getStringExtra(RESPONSE_EXTRA_PREFIX + ".errors");
                if (errorsString != null && !errorsString.isEmpty()) {
                    try {
                        // split drops trailing empty parts but keeps inner ones: "A;;B;" gives [A,
                        // , B].
                        errorsList.addAll(Arrays.asList(errorsString.split(";")));
                    } catch (Exception e) {
                        errorsList.add(ERROR_PARSE_ERRORS);
                    }
                }

                // A successful result must carry a non-empty secret.
                secret = intent.getStringExtra(RESPONSE_EXTRA_PREFIX + ".secret");
                // Example: state 0 with no secret extra ends as FAILURE with EBS-SDK-0007
                // appended. The secret is returned as read, so an empty string stays empty rather
                // than null.
                if (state == VerificationState.SUCCESS
                        && (secret == null || secret.isEmpty())) {
                    state = VerificationState.FAILURE;
                    errorsList.add(ERROR_SECRET_MISSING);
                }

                // A known state with no reported errors yields null here, not an empty array.
                errors = toStringArray(errorsList);
            } catch (Exception e) {
                // Any exception discards the errors gathered so far and leaves only EBS-SDK-0000.
                Log.e(SDK_TAG, "Failed get verification result", e);
                state = VerificationState.FAILURE;
                errors = new String[]{ERROR_GENERIC};
            }
        } else {
            errors = new String[]{ERROR_GENERIC};
        }

        return VerificationResult.builder()
                .state(state)
                .secret(secret)
                .errors(errors)
                .build();
    }

    /**
     * Convert the response state code into a verification state.
     *
     * @param code response state code
     * @param errors errors collected so far; an unknown code adds an error
     */
    public static VerificationState toVerificationState(int code, List<String> errors) {
        // Only codes 0 to 3 are known, and 1 maps to FAILURE without adding an error. Any other
        // code, including the -1 used for a missing extra, adds EBS-SDK-0001, so the list must be
        // non-null then.
        switch (code) {
            case 0:
                return VerificationState.SUCCESS;
            case 1:
                return VerificationState.FAILURE;
            case 2:
                return VerificationState.CANCEL;
            case 3:
                return VerificationState.REPEAT;
        }
        errors.add(ERROR_UNKNOWN_STATE);
        return VerificationState.FAILURE;
    }

    /**
     * Transform list of string into array.
     */
    @Nullable
    public static String[] toStringArray(@Nullable List<String> list) {
        // Null and empty lists both return null, so "no errors" is always null, never an empty
        // array.
        if (list == null || list.size() == 0) {
            return null;
        }
        final String[] array = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            array[i] = list.get(i);
        }
        return array;
    }

    /**
     * Create basic intent for the contract actions.
     * @return Base intent
     */
    public static Intent createBaseIntent() {
        // The same intent is used to start the verifier and, in isVerifierInstalled, to check that
        // one is installed. It is pinned to the verifier's package, so no other app that declares
        // the action gets it. The default category lets it match activities that declare
        // CATEGORY_DEFAULT.
        return new Intent()
                .setAction("ru.obretec.mobile.ebs.gosuslugi.action.VERIFICATION")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .setPackage(GOSUSLUGI_PACKAGE + ".android");
    }

    /**
     * Opens the store page for appPackageName in a store app when one is found, otherwise over
     * https. All failures are swallowed, so the call may show nothing.
     */
    public static void openAppStore(final Context context, final String appPackageName)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + appPackageName));

        boolean marketOpened = false;
        try {
            final List<ResolveInfo> resolveInfoList =
                    context.getPackageManager().queryIntentActivities(intent, 0);

            for (ResolveInfo resolveInfo : resolveInfoList) {
                String packageName = resolveInfo.activityInfo.applicationInfo.packageName;

                // Pinning the component to the first listed store package keeps the chooser from
                // appearing when other apps also handle market links.
                if (packageName.equals("com.google.market")
                        || packageName.equals("com.google.vending")
                        || packageName.equals("com.android.vending")) {
                    intent.setComponent(new ComponentName(resolveInfo.activityInfo.applicationInfo.packageName,
                            resolveInfo.activityInfo.name));
                    marketOpened = true;
                    break;
                }
            }
        } catch (Exception ignored) {
        }

        try {
            if (marketOpened) {
                // NEW_TASK lets this start from a non-Activity context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            } else {
                // Reached when no listed store app matched or the query threw.
                intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            // start the store activity
            context.startActivity(intent);
        } catch (Exception ignored) {
        }
    }
}
