/*
 * Tests the EbsApi entry points, with request and result types taken from their subpackages. A
 * request is started from an Activity, a Fragment or an ActivityResultLauncher. Each path is
 * checked by handing the captured intent to the stub verifier and checking the parsed secret with
 * assertSucceeded. setOnlyPhoto affects only the next request, which becomes a VIEW intent to a
 * web start page built from the request's fields; the request after it uses the verification
 * action again. Results depend on where the stub install calls fall in each test and on idling the
 * main looper after dialog clicks.
 */
package ru.obretec.ebs.sdk.adapter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import ru.obretec.ebs.sdk.adapter.request.VerificationRequest;
import ru.obretec.ebs.sdk.adapter.request.VerificationRequestMode;
import ru.obretec.ebs.sdk.adapter.result.VerificationResult;
import ru.obretec.ebs.sdk.adapter.result.VerificationState;
import ru.obretec.ebs.stubs.StoreApp;
import ru.obretec.ebs.stubs.VerifierActivity;

@RunWith(RobolectricTestRunner.class)
public class EbsApiTest {

    private static final String WEB_STORE_PAGE =
            "https://play.google.com/store/apps/details?id=ru.obretec.mobile.ebs.gosuslugi.android";

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Built from the full builder without a title, so getTitle() is expected to be null.
     */
    private final VerificationRequest request = requestBuilder().build();

    private static VerificationRequest.Builder requestBuilder() {
        return VerificationRequest.builder()
                .infoSystem("bank")
                .adapterUri("https://adapter.test")
                .sid("sid-1")
                .dboKoUri("https://dbo.test")
                .dboKoPublicUri("https://dbo.test/public");
    }

    /**
     * Stores the code and data that onActivityResult receives, so the test can tell that the
     * answer reached this fragment.
     */
    public static class ResultFragment extends Fragment {
        int requestCode;
        Intent data;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            this.requestCode = requestCode;
            this.data = data;
        }
    }

    /**
     * A plain Activity is given the AppCompat theme before setup() so that the appcompat install
     * dialog can be built on it.
     */
    private static Activity appCompatThemedActivity() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class);
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat);
        return controller.setup().get();
    }

    /**
     * Works out the expected secret again from the sid and the id extra in the started intent,
     * then checks the state, the secret and isValid.
     */
    private static void assertSucceeded(String sid, Intent request, VerificationResult result) {
        assertEquals(VerificationState.SUCCESS, result.getState());
        assertEquals(VerifierActivity.secret(sid, request.getStringExtra("ebs.sdk.request.id")), result.getSecret());
        assertTrue(result.isValid());
    }

    @Test
    public void builderCarriesValuesAndNamesMissingField() {
        assertEquals("bank", request.getInfoSystem());
        assertEquals("https://adapter.test", request.getAdapterUri());
        assertEquals("sid-1", request.getSid());
        assertEquals("https://dbo.test", request.getDboKoUri());
        assertEquals("https://dbo.test/public", request.getDboKoPublicUri());
        assertNull(request.getTitle());
        try {
            // Only dboKoUri is left out, so the exception message names exactly that field.
            VerificationRequest.builder().infoSystem("bank").adapterUri("a").sid("s").dboKoPublicUri("p").build();
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("A non-null dboKoUri must be provided.", e.getMessage());
        }
    }

    @Test
    public void checksInstallReadsTextsAndOpensStore() {
        // With no stub registered the check is false, and it becomes true after install.
        assertFalse(EbsApi.isInstalledApp(app));
        VerifierActivity.install(app);
        assertTrue(EbsApi.isInstalledApp(app));

        assertEquals("Госуслуги ЕБС", EbsApi.getAppName(app));
        assertEquals("Для прохождения проверки установите приложение «Госуслуги ЕБС».",
                EbsApi.getRequestInstallAppText(app));

        // The web page is opened first. After StoreApp.install the intent is pinned to the store's
        // DETAILS component.
        EbsApi.requestInstallApp(app);
        assertEquals(WEB_STORE_PAGE, shadowOf(app).getNextStartedActivity().getDataString());
        StoreApp.install(app);
        EbsApi.requestInstallApp(app);
        assertEquals(StoreApp.DETAILS, shadowOf(app).getNextStartedActivity().getComponent());
    }

    @Test
    public void requestsVerificationFromActivity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Nothing resolves the request, so CUSTOM mode, which skips the install check, returns
        // false.
        shadowOf(app).checkActivities(true);
        assertFalse(EbsApi.requestVerification(activity, request, 7, VerificationRequestMode.CUSTOM));

        VerifierActivity.install(app);
        // After install the three-argument overload starts the request with code 7. The code is
        // also sent as the string extra "7", and the version_name extra is checked.
        assertTrue(EbsApi.requestVerification(activity, request, 7));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(7, started.requestCode);
        assertEquals(VerifierActivity.PACKAGE, started.intent.getPackage());
        assertEquals("7", started.intent.getStringExtra("ebs.sdk.request.code"));
        assertEquals("2.2.0", started.intent.getStringExtra("ebs.sdk.sys.version_name"));
        assertSucceeded("sid-1", started.intent, EbsApi.getVerificationResult(VerifierActivity.answer(started.intent)));
    }

    @Test
    public void requestsVerificationFromFragment() {
        VerifierActivity.install(app);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ResultFragment fragment = new ResultFragment();
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "ebs").commitNow();

        // Starting through the fragment gives it the answer with its own code, 5.
        assertTrue(EbsApi.requestVerification(fragment, request, 5));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, VerifierActivity.answer(started.intent));
        assertEquals(5, fragment.requestCode);
        assertSucceeded("sid-1", started.intent, EbsApi.getVerificationResult(fragment.data));

        try {
            // A fragment that was never added has no activity, so the call throws whichever mode
            // is passed.
            EbsApi.requestVerification(new Fragment(), request, 5, VerificationRequestMode.CUSTOM);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("A non-null fragment.activity must be provided.", e.getMessage());
        }
    }

    @Test
    public void requestsVerificationThroughLauncher() {
        // The launcher is registered after create() and before start(), because the androidx
        // result API needs registration before the activity is STARTED.
        ActivityController<ComponentActivity> controller = Robolectric.buildActivity(ComponentActivity.class).create();
        ComponentActivity activity = controller.get();
        List<ActivityResult> results = new ArrayList<>();
        ActivityResultLauncher<Intent> launcher = activity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), results::add);
        controller.start().resume();

        // No install check is made in CUSTOM mode, and without checkActivities the launch still
        // happens and returns true. The code extra is "0" because a launcher has no request code.
        assertTrue(EbsApi.requestVerification(activity, launcher, request, VerificationRequestMode.CUSTOM));
        assertEquals("0", shadowOf(activity).getNextStartedActivityForResult().intent
                .getStringExtra("ebs.sdk.request.code"));

        VerifierActivity.install(app);
        // With the verifier installed, the default mode goes ahead. receiveResult sends the answer
        // to the launcher's callback, which adds it to results.
        assertTrue(EbsApi.requestVerification(activity, launcher, request));
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, VerifierActivity.answer(started));
        assertSucceeded("sid-1", started, EbsApi.getVerificationResult(results.get(0).getData()));
    }

    @Test
    public void onlyPhotoSendsTheNextRequestToTheStartPage() {
        VerifierActivity.install(app);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Takes an OGRN and a collection type, and changes only the next request.
        EbsApi.setOnlyPhoto("1027700000000", "only_photo");

        // The request becomes a VIEW intent. The initiator system, OGRN, URL-encoded return and
        // adapter URIs, sid and collection type become query parameters, and the fragment is
        // "mobile".
        assertTrue(EbsApi.requestVerification(activity, request, 3));
        Intent web = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://ebs.ru/v1/verification/start?InitiatorSystem=bank&OGRN=1027700000000"
                + "&ReturnUrl=https%3A%2F%2Fdbo.test%2Fpublic&AdapterUri=https%3A%2F%2Fadapter.test&Sid=sid-1"
                + "&BioCollectionType=only_photo#mobile", web.getDataString());

        // The second request no longer sees the flag, so it uses the verification action again.
        assertTrue(EbsApi.requestVerification(activity, request, 3));
        assertEquals("ru.obretec.mobile.ebs.gosuslugi.action.VERIFICATION",
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        EbsApi.setOnlyPhoto("1027700000000", "only_photo");
        // A return URL containing '?', '&' and '#' must be encoded as one query value. It then
        // reads back unchanged, and the page fragment stays "mobile".
        String returnUrl = "https://dbo.test/back?a=1&b=2#top";
        assertTrue(EbsApi.requestVerification(activity, requestBuilder().dboKoPublicUri(returnUrl).build(), 3));
        Uri page = shadowOf(activity).getNextStartedActivityForResult().intent.getData();
        assertEquals(returnUrl, page.getQueryParameter("ReturnUrl"));
        assertEquals("sid-1", page.getQueryParameter("Sid"));
        assertEquals("mobile", page.getFragment());
    }

    @Test
    public void installDialogOffersStoreOrCancel() {
        Activity activity = appCompatThemedActivity();
        // With no verifier, the call returns false and shows the install dialog. Its confirm
        // button opens the web page once the looper is idled.
        assertFalse(EbsApi.requestVerification(activity, request, 7));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Госуслуги ЕБС",
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("Для прохождения проверки установите приложение «Госуслуги ЕБС».",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Установить", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WEB_STORE_PAGE, shadowOf(app).getNextStartedActivity().getDataString());

        // Each failed request shows a new dialog. Cancelling closes it without starting anything.
        assertFalse(EbsApi.requestVerification(activity, request, 7));
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Отмена", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void verificationResultRules() {
        // A null intent gives FAILURE with EBS-SDK-0000 only.
        VerificationResult none = EbsApi.getVerificationResult(null);
        assertEquals(VerificationState.FAILURE, none.getState());
        assertArrayEquals(new String[]{"EBS-SDK-0000"}, none.getErrors());

        // Unknown state 9 puts EBS-SDK-0001 first. Splitting "A;;B;;" gives A, an empty entry,
        // then B, and the two trailing empty entries are dropped.
        VerificationResult unknown = EbsApi.getVerificationResult(new Intent()
                .putExtra("ebs.sdk.response.state", 9).putExtra("ebs.sdk.response.errors", "A;;B;;"));
        assertEquals(VerificationState.FAILURE, unknown.getState());
        assertArrayEquals(new String[]{"EBS-SDK-0001", "A", "", "B"}, unknown.getErrors());
        assertEquals("{\"state\": \"FAILURE\",\"secret\": \"\",\"errors\": \"[EBS-SDK-0001, A, , B]\"}",
                unknown.toString());

        // State 0 with no secret and no errors extra gives only EBS-SDK-0007, and isValid is
        // false.
        VerificationResult noSecret = EbsApi.getVerificationResult(new Intent().putExtra("ebs.sdk.response.state", 0));
        assertEquals(VerificationState.FAILURE, noSecret.getState());
        assertArrayEquals(new String[]{"EBS-SDK-0007"}, noSecret.getErrors());
        assertFalse(noSecret.isValid());
    }
}
