/*
 * Builds verification request intents, checks for and installs the verifying app, and turns the
 * returned intent into a VerificationResult. State is shared across calls: setOnlyPhoto sets
 * configured, ogrn and bioCollectionType. The next buildRequestIntent then produces a browser
 * intent and clears configured, so later requests go back to the app intent with extras.
 * isInstalledApp and buildAppIntent both rely on the action intent from buildActionIntent. Parsing
 * never throws, and every failure ends in a FAILURE result with error codes.
 */
package ru.obretec.ebs.sdk.adapter

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import java.util.UUID
import ru.obretec.ebs.sdk.adapter.request.VerificationRequest
import ru.obretec.ebs.sdk.adapter.result.VerificationResult
import ru.obretec.ebs.sdk.adapter.result.VerificationState

internal object VerificationHelper {
    private const val PACKAGE_NAME = "ru.obretec.mobile.ebs.gosuslugi"
    const val SCHEME = "https"
    const val HOST = "ebs.ru"
    const val START_PATH = "/v1/verification/start"
    const val MOBILE_FRAGMENT = "mobile"
    const val PERMISSION_VERIFICATION = "ru.obretec.mobile.ebs.gosuslugi.permission.VERIFICATION"
    private const val SDK_PREFIX = "ebs.sdk"
    private const val SYS_PREFIX = "$SDK_PREFIX.sys"
    private const val REQUEST_PREFIX = "$SDK_PREFIX.request"
    private const val RESPONSE_PREFIX = "$SDK_PREFIX.response"
    private const val ERROR_GENERAL = "EBS-SDK-0000"
    private const val ERROR_NO_STATE = "EBS-SDK-0001"
    private const val ERROR_BAD_ERRORS = "EBS-SDK-0002"
    private const val ERROR_NO_SECRET = "EBS-SDK-0007"

    /**
     * Object-level state set by setOnlyPhoto and read by buildWebIntent; only configured is reset,
     * so ogrn and bioCollectionType keep their last values between requests.
     */
    private var configured = false
    private var ogrn: String? = null
    private var bioCollectionType = "only_photo"


    /**
     * Wraps requireNotNull so that a null fails with IllegalArgumentException carrying the
     * parameter name.
     */
    fun requireNonNull(name: String, value: Any?) {
        requireNotNull(value) {
            "A non-null $name must be provided."
        }
    }

    fun isInstalledApp(context: Context): Boolean {
        requireNonNull("context", context)
        val intent = buildActionIntent()
        val componentName = intent.resolveActivity(context.packageManager)
        // The action intent is pinned to the package that requestInstallApp opens in the store, so
        // only that app can pass the check.
        return componentName != null && componentName.packageName.startsWith(PACKAGE_NAME)
    }

    fun getAppName(context: Context): String {
        requireNonNull("context", context)
        return context.getString(R.string.ebs_sdk_adapter__app_name)
    }

    fun getRequestInstallAppText(context: Context): String {
        requireNonNull("context", context)
        return context.getString(R.string.ebs_sdk_adapter__install_app_text)
    }

    fun requestInstallApp(context: Context) {
        requireNonNull("context", context)
        openStore(context, PACKAGE_NAME + ".android")
    }

    fun setOnlyPhoto(ogrn: String, bioCollectionType: String) {
        this.configured = true
        this.ogrn = ogrn
        this.bioCollectionType = bioCollectionType
    }

    /**
     * The web intent is chosen only after setOnlyPhoto, and requestCode is used only by the app
     * intent.
     */
    fun buildRequestIntent(request: VerificationRequest, requestCode: Int): Intent {
        return if (configured) {
            buildWebIntent(request)
        } else {
            buildAppIntent(request, requestCode)
        }
    }

    fun parseResult(intent: Intent?): VerificationResult = intent.parseResult()

    private fun buildWebIntent(request: VerificationRequest): Intent {
        // Resetting the flag here makes setOnlyPhoto apply to exactly one request.
        configured = false
        val uri = buildString {
            append("$SCHEME://")
            append(HOST)
            append(START_PATH)
            append("?")
            append("InitiatorSystem=${Uri.encode(request.infoSystem)}&")
            append("OGRN=${Uri.encode(ogrn)}&")
            append("ReturnUrl=${Uri.encode(request.dboKoPublicUri)}&")
            append("AdapterUri=${Uri.encode(request.adapterUri)}&")
            append("Sid=${Uri.encode(request.sid)}&")
            append("BioCollectionType=${Uri.encode(bioCollectionType)}")
            // The fragment follows the query, so with the default type the text ends in
            // "&BioCollectionType=only_photo#mobile".
            append("#")
            append(MOBILE_FRAGMENT)
        }
        return Intent(Intent.ACTION_VIEW, Uri.parse(uri))
    }

    /**
     * Carries the request as string extras under the request prefix, plus fixed adapter metadata
     * under the sys prefix; even the request code travels as text, so 5 becomes "5".
     */
    private fun buildAppIntent(request: VerificationRequest, requestCode: Int): Intent = buildActionIntent().apply {
        putExtra("$SYS_PREFIX.application_id", BuildConfig.APPLICATION_ID)
        putExtra("$SYS_PREFIX.version_name", BuildConfig.VERSION_NAME)
        putExtra("$SYS_PREFIX.version_code", BuildConfig.VERSION_CODE.toString())
        putExtra("$SYS_PREFIX.flavor", BuildConfig.FLAVOR)
        putExtra("$SYS_PREFIX.build_type", BuildConfig.BUILD_TYPE)

        putExtra("$REQUEST_PREFIX.mode", "ver.adapter.v1")
        // A new random id is made for every intent, so two intents built from the same request
        // never share an id.
        putExtra("$REQUEST_PREFIX.id", UUID.randomUUID().toString())
        putExtra("$REQUEST_PREFIX.code", requestCode.toString())
        putExtra("$REQUEST_PREFIX.info_system", request.infoSystem)
        putExtra("$REQUEST_PREFIX.adapter_uri", request.adapterUri)
        putExtra("$REQUEST_PREFIX.sid", request.sid)
        putExtra("$REQUEST_PREFIX.dbo_ko_uri", request.dboKoUri)
        putExtra("$REQUEST_PREFIX.dbo_ko_public_uri", request.dboKoPublicUri)
        putExtra("$REQUEST_PREFIX.title", request.title)
    }

    /**
     * Looks up the state by its numeric code. When no entry matches, it adds ERROR_NO_STATE to the
     * caller's list and returns FAILURE. A missing extra, read as -1, ends the same way unless
     * some entry uses -1.
     */
    private fun findState(value: Int, errors: MutableList<String>) = VerificationState.entries.find {
        it.code == value
    } ?: run {
        errors.add(ERROR_NO_STATE)
        VerificationState.FAILURE
    }

    private fun buildActionIntent(): Intent {
        // CATEGORY_DEFAULT is needed for the intent to resolve against activities, both for
        // isInstalledApp and for the actual launch. The package pin keeps other apps that declare
        // the action from getting the request.
        return Intent()
            .setAction("$PACKAGE_NAME.action.VERIFICATION")
            .addCategory(Intent.CATEGORY_DEFAULT)
            .setPackage("$PACKAGE_NAME.android")
    }

    /**
     * Tries a store app first and falls back to the store web page; both launches swallow
     * exceptions, so a device with neither gives no feedback.
     */
    private fun openStore(context: Context, packageName: String) {
        var success = false
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
        try {
            val packageManager = context.packageManager
            val list = packageManager.queryIntentActivities(intent, 0)
            for (resolveInfo in list) {
                // This local shadows the parameter only inside the loop, so the fallback below
                // still uses the requested package name.
                val packageName = resolveInfo.activityInfo.applicationInfo.packageName
                if (packageName != null) {
                    // The first resolve entry from one of the listed store packages wins and is
                    // set as an explicit component, so no chooser appears.
                    if (packageName == "com.android.vending" || packageName == "com.google.market" ||
                        packageName == "com.google.vending"
                    ) {
                        val activityInfo = resolveInfo.activityInfo
                        val componentName = ComponentName(
                            activityInfo.applicationInfo.packageName,
                            activityInfo.name
                        )
                        intent.setComponent(componentName)
                        success = true
                        break
                    }
                }
            }
        } catch (e: Exception) {
            success = false
        }

        if (success) {
            try {
                // NEW_TASK lets a context that is not an activity start the store.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                context.startActivity(intent)
            } catch (e: Exception) {
                // Игнорировать любое исключение.
                return
            }
        } else {
            try {
                val playIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName"))
                // The same flag is needed here; this path runs when no listed store app matched or
                // the query threw.
                playIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(playIntent)
            } catch (ex: Exception) {
                // Игнорировать любое исключение.
            }
        }
    }

    /**
     * A null intent yields FAILURE, no secret and only ERROR_GENERAL.
     */
    @JvmName("parseIntentResult")
    private fun Intent?.parseResult(): VerificationResult {
        var state = VerificationState.FAILURE
        var secret: String? = null
        // Codes collect in a fixed order: the state lookup error first, then the codes from the
        // errors extra, then ERROR_NO_SECRET.
        val errorCodes = this?.let {
            val errors = ArrayList<String>()
            var exception: Exception? = null
            var errorsText: String? = null
            try {
                state = findState(it.getIntExtra("$RESPONSE_PREFIX.state", -1), errors)
                errorsText = it.getStringExtra("$RESPONSE_PREFIX.errors")
            } catch (ex: Exception) {
                exception = ex
            }
            if (exception == null && errorsText != null) {
                try {
                    // Splits on ";" and drops only the trailing empty items: "A;;B;;" gives A, an
                    // empty item and B, while ";;" gives nothing.
                    if (errorsText.isNotEmpty()) {
                        val list = errorsText.split(";")
                        val lastNonEmpty = list.indexOfLast { it.isNotEmpty() }
                        val result = if (lastNonEmpty < 0) emptyList<String>() else list.take(lastNonEmpty + 1)
                        errors.addAll(result)
                    }
                } catch (ex: Exception) {
                    try {
                        errors.add(ERROR_BAD_ERRORS)
                    } catch (ex: Exception) {
                        exception = ex
                    }
                }
            }
            val errorCodes = if (exception != null) {
                null
            } else {
                try {
                    secret = it.getStringExtra("$RESPONSE_PREFIX.secret")
                    // A SUCCESS without a secret is demoted to FAILURE, but the null or empty
                    // secret is still passed on to the result.
                    if (state == VerificationState.SUCCESS && secret.isNullOrEmpty()) {
                        state = VerificationState.FAILURE
                        errors.add(ERROR_NO_SECRET)
                    }
                    errors.toTypedArray()
                } catch (ex: Exception) {
                    exception = ex
                    null
                }
            }
            // Any exception along the way discards the collected codes and forces FAILURE, leaving
            // ERROR_GENERAL as the only code.
            errorCodes ?: run {
                Log.e(SDK_PREFIX, "Failed get verification result", exception)
                state = VerificationState.FAILURE
                arrayOf(ERROR_GENERAL)
            }
        } ?: arrayOf(ERROR_GENERAL)
        return VerificationResult.builder()
            .state(state)
            .secret(secret)
            .errors(errorCodes)
            .build()
    }
}
