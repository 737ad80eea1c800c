/*
 * Public entry point of the verification adapter. Each call checks its arguments and hands the
 * work to VerificationHelper, which holds the intent building, the result parsing and the
 * configuration state. The three requestVerification overloads differ only in how they launch the
 * request intent: through an activity, a fragment or an ActivityResultLauncher. All three pass
 * through handleVerificationFlow, which either shows an install dialog or builds and launches the
 * intent. A call to setOnlyPhoto before a request sends that one request to a web page instead of
 * the app, and the intent that comes back goes to getVerificationResult.
 */
package ru.obretec.ebs.sdk.adapter

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.util.Log
import androidx.activity.result.ActivityResultLauncher
import androidx.annotation.RequiresPermission
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic
import ru.obretec.ebs.sdk.adapter.request.VerificationRequest
import ru.obretec.ebs.sdk.adapter.request.VerificationRequestMode
import ru.obretec.ebs.sdk.adapter.result.VerificationResult

object EbsApi {
    const val EBS_API_TAG = "EbsApi"

    /**
     * Требуется добавить в манифест
     */
    const val PERMISSION__VERIFICATION = VerificationHelper.PERMISSION_VERIFICATION

    /**
     * True only when the verification action resolves to an activity whose package name starts
     * with the expected package prefix.
     */
    @JvmStatic
    fun isInstalledApp(context: Context): Boolean = VerificationHelper.isInstalledApp(context)

    @JvmStatic
    fun getAppName(context: Context): String = VerificationHelper.getAppName(context)

    @JvmStatic
    fun getRequestInstallAppText(context: Context): String = VerificationHelper.getRequestInstallAppText(context)

    @JvmStatic
    fun requestInstallApp(context: Context) {
        VerificationHelper.requestInstallApp(context)
    }

    /**
     * Stores the values for the next request only, because the helper clears its flag when it
     * builds that request, so the call must be repeated before each web request.
     */
    @JvmStatic
    fun setOnlyPhoto(ogrn: String, bioCollectionType: String) {
        VerificationHelper.requireNonNull("ogrn", ogrn)
        VerificationHelper.requireNonNull("bioCollectionType", bioCollectionType)
        VerificationHelper.setOnlyPhoto(ogrn, bioCollectionType)
    }

    /**
     * @param mode если мы точно знаем, что в телефоне есть приложение, то можно не проверять
     */
    @JvmStatic
    @JvmOverloads
    @RequiresPermission(PERMISSION__VERIFICATION)
    fun requestVerification(
        activity: Activity,
        request: VerificationRequest,
        requestCode: Int,
        mode: VerificationRequestMode = VerificationRequestMode.AUTOMATIC,
    ): Boolean {
        // These checks matter for Java callers, whose arguments can arrive as null; a null fails
        // with IllegalArgumentException that names the parameter.
        VerificationHelper.requireNonNull("activity", activity)
        VerificationHelper.requireNonNull("request", request)
        VerificationHelper.requireNonNull("mode", mode)

        return handleVerificationFlow(activity, mode, request, requestCode) {
            activity.startActivityForResult(it, requestCode)
        }
    }

    /**
     * @param fragment проверяет [Fragment.getActivity] на null
     * @param mode если мы точно знаем, что в телефоне есть приложение, то можно не проверять
     */
    @JvmStatic
    @JvmOverloads
    @RequiresPermission(PERMISSION__VERIFICATION)
    fun requestVerification(
        fragment: Fragment,
        request: VerificationRequest,
        requestCode: Int,
        mode: VerificationRequestMode = VerificationRequestMode.AUTOMATIC,
    ): Boolean {
        VerificationHelper.requireNonNull("fragment", fragment)
        VerificationHelper.requireNonNull("request", request)
        VerificationHelper.requireNonNull("mode", mode)
        // A detached fragment has no activity, so the null check fails early with a clear message
        // before the non-null assertion below.
        val activity: FragmentActivity? = fragment.activity
        VerificationHelper.requireNonNull("fragment.activity", activity)
        // The activity is used only for the install check and the dialog, while the launch goes
        // through the fragment so the result returns to the fragment's onActivityResult.
        return handleVerificationFlow(activity!!, mode, request, requestCode) {
            fragment.startActivityForResult(it, requestCode)
        }
    }

    /**
     * @param mode если мы точно знаем, что в телефоне есть приложение, то можно не проверять
     */
    @JvmStatic
    @JvmOverloads
    @RequiresPermission(PERMISSION__VERIFICATION)
    fun requestVerification(
        context: Context,
        launcher: ActivityResultLauncher<Intent>,
        request: VerificationRequest,
        mode: VerificationRequestMode = VerificationRequestMode.AUTOMATIC,
    ): Boolean {
        VerificationHelper.requireNonNull("context", context)
        VerificationHelper.requireNonNull("launcher", launcher)
        VerificationHelper.requireNonNull("request", request)
        VerificationHelper.requireNonNull("mode", mode)

        // No request code is passed here, so the default of 0 ends up in the app intent as the
        // text "0".
        return handleVerificationFlow(context, mode, request) {
            launcher.launch(it)
        }
    }

    /**
     * Accepts null, which yields a FAILURE result carrying only the general error code.
     */
    @JvmStatic
    fun getVerificationResult(intent: Intent?): VerificationResult = VerificationHelper.parseResult(intent)

    /**
     * Returns true only if the intent was built and launched without throwing; crossinline lets
     * each overload's lambda run inside the try block below.
     */
    private inline fun handleVerificationFlow(
        context: Context,
        mode: VerificationRequestMode,
        request: VerificationRequest,
        requestCode: Int = 0,
        crossinline launchBlock: (Intent) -> Unit,
    ): Boolean {
        return when {
            // Only AUTOMATIC checks for the app, and any other mode skips the check and tries to
            // launch directly.
            mode == VerificationRequestMode.AUTOMATIC && !isInstalledApp(context) -> {
                showInstallDialog(context)
                false
            }
            else -> {
                try {
                    launchBlock(
                        VerificationHelper.buildRequestIntent(request, requestCode)
                    )
                    true
                } catch (ex: Exception) {
                    Log.e(EBS_API_TAG, "Error request verification", ex)
                    false
                }
            }
        }
    }

    /**
     * The dialog is cancelable, so the back button or Cancel just closes it, while Install opens
     * the store listing through requestInstallApp.
     */
    private fun showInstallDialog(context: Context) {
        val builder = AlertDialog.Builder(context)
            .setTitle(getAppName(context))
            .setMessage(getRequestInstallAppText(context))
            .setPositiveButton(R.string.ebs_sdk_adapter__action__install) { di, _ ->
                onInstallClicked(context, di)
            }
            .setNegativeButton(R.string.ebs_sdk_adapter__action__cancel) { di, _ ->
                onCancelClicked(di)
            }
            .setCancelable(true)
        builder.create().show()
    }

    private fun onInstallClicked(context: Context, di: DialogInterface) {
        requestInstallApp(context)
    }

    private fun onCancelClicked(di: DialogInterface) {
        di.cancel()
    }
}
