/*
 * Tests the androidx flavour of EbsApi under Robolectric, using stub verifier and store apps that
 * a test registers in the shadow package manager. The package manager has neither stub until a
 * test calls VerifierActivity.install or StoreApp.install, so where those calls fall in a test
 * decides which branch EbsApi takes. Each verification test captures the intent EbsApi starts,
 * passes it to VerifierActivity.answer, and parses the answer back with
 * EbsApi.getVerificationResult. Dialog tests click a button and then idle the main looper before
 * checking what was started.
 */
package ru.obretec.ebs.sdk.adapter.androidx;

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
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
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

import ru.obretec.ebs.sdk.adapter.VerificationRequest;
import ru.obretec.ebs.sdk.adapter.VerificationRequestMode;
import ru.obretec.ebs.sdk.adapter.VerificationResult;
import ru.obretec.ebs.sdk.adapter.VerificationState;
import ru.obretec.ebs.stubs.StoreApp;
import ru.obretec.ebs.stubs.VerifierActivity;

@RunWith(RobolectricTestRunner.class)
public class EbsApiTest {

    /**
     * Page the install path is expected to open when no app handles market links.
     */
    private static final String WEB_STORE_PAGE =
            "https://play.google.com/store/apps/details?id=ru.obretec.mobile.ebs.gosuslugi.android";

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Sets all five fields the builder requires. The stub answers SUCCESS only when the started
     * intent also carries ebs.sdk.request.id, which does not come from this builder.
     */
    private final VerificationRequest request = VerificationRequest.builder()
            .infoSystem("bank")
            .adapterUri("https://adapter.test")
            .sid("sid-1")
            .dboKoUri("https://dbo.test")
            .dboKoPublicUri("https://dbo.test/public")
            .build();

    /**
     * Records what onActivityResult receives, so the fragment test can check that the answer
     * reached the fragment with its own request code.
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
     * The AppCompat theme is set on the controller's activity before setup() runs onCreate, so
     * that any appcompat AlertDialog EbsApi shows on it can be built.
     */
    private static AppCompatActivity appCompatActivity() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat);
        return controller.setup().get();
    }

    @Test
    public void checksInstallReadsTextsAndOpensStore() {
        // Nothing is registered at first, so the check is false until the stub verifier is
        // installed.
        assertFalse(EbsApi.isInstalledApp(app));
        VerifierActivity.install(app);
        assertTrue(EbsApi.isInstalledApp(app));

        assertEquals("Госуслуги ЕБС", EbsApi.getAppName(app));
        assertEquals("Для прохождения проверки установите приложение «Госуслуги ЕБС».",
                EbsApi.getRequestInstallAppText(app));

        // With no store app the intent carries the web page; once StoreApp registers for market
        // links, the intent is pinned to its DETAILS component.
        EbsApi.requestInstallApp(app);
        assertEquals(WEB_STORE_PAGE, shadowOf(app).getNextStartedActivity().getDataString());
        StoreApp.install(app);
        EbsApi.requestInstallApp(app);
        assertEquals(StoreApp.DETAILS, shadowOf(app).getNextStartedActivity().getComponent());
    }

    @Test
    public void requestsVerificationFromActivity() {
        VerifierActivity.install(app);
        AppCompatActivity activity = appCompatActivity();

        // The verifier is installed, so AUTOMATIC mode starts the request for a result with code 7
        // and returns true.
        assertTrue(EbsApi.requestVerification(activity, request, 7, VerificationRequestMode.AUTOMATIC));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(7, started.requestCode);
        assertEquals(VerifierActivity.PACKAGE, started.intent.getPackage());
        assertEquals("sid-1", started.intent.getStringExtra("ebs.sdk.request.sid"));
        // The flavour extra is "androidx" here, while the helper test expects "support".
        assertEquals("androidx", started.intent.getStringExtra("ebs.sdk.sys.flavor"));
        // The stub answers state 0 and a secret built from sid-1 and the id extra, and the parser
        // turns that into SUCCESS with the same secret.
        VerificationResult result = EbsApi.getVerificationResult(VerifierActivity.answer(started.intent));
        assertEquals(VerificationState.SUCCESS, result.getState());
        assertEquals(VerifierActivity.secret("sid-1", started.intent.getStringExtra("ebs.sdk.request.id")),
                result.getSecret());
    }

    @Test
    public void customModeFailsWhenNothingResolvesTheRequest() {
        // Makes an intent that nothing resolves fail to start. CUSTOM mode skips the install
        // check, so the call returns false and no install dialog appears.
        shadowOf(app).checkActivities(true);
        assertFalse(EbsApi.requestVerification(appCompatActivity(), request, 7, VerificationRequestMode.CUSTOM));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void requestsVerificationFromFragment() {
        VerifierActivity.install(app);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ResultFragment fragment = new ResultFragment();
        // commitNow attaches the fragment at once, so it has an activity before
        // requestVerification is called.
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "ebs").commitNow();

        assertTrue(EbsApi.requestVerification(fragment, request, 5));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The answer goes to the host activity, which hands it to the fragment. The fragment sees
        // code 5, the code it was given.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, VerifierActivity.answer(started.intent));
        assertEquals(5, fragment.requestCode);
        assertEquals(VerificationState.SUCCESS, EbsApi.getVerificationResult(fragment.data).getState());

        try {
            // A fragment never added to an activity has none, so the call throws an exception that
            // names fragment.activity.
            EbsApi.requestVerification(new Fragment(), request, 5, VerificationRequestMode.AUTOMATIC);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("A non-null fragment.activity must be provided.", e.getMessage());
        }
    }

    @Test
    public void installDialogOffersStoreOrCancel() {
        AppCompatActivity activity = appCompatActivity();
        // With no verifier installed, the three-argument overload returns false and shows the
        // install dialog.
        assertFalse(EbsApi.requestVerification(activity, request, 7));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Госуслуги ЕБС",
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("Для прохождения проверки установите приложение «Госуслуги ЕБС».",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Установить", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The click takes effect only once the main looper is idled. With no store app, it opens
        // the web page.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WEB_STORE_PAGE, shadowOf(app).getNextStartedActivity().getDataString());

        // The dialog shown directly has a cancel button that only dismisses it and starts nothing.
        EbsApi.showInstallDialog(activity);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Отмена", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void verificationResultRules() {
        // A null intent gives FAILURE with the single code EBS-SDK-0000.
        VerificationResult none = EbsApi.getVerificationResult(null);
        assertEquals(VerificationState.FAILURE, none.getState());
        assertArrayEquals(new String[]{"EBS-SDK-0000"}, none.getErrors());

        // State 9 is outside the known 0 to 3. The result is FAILURE, with EBS-SDK-0001 placed
        // before the sent errors "A;B" split on ';'.
        VerificationResult unknown = EbsApi.getVerificationResult(new Intent()
                .putExtra("ebs.sdk.response.state", 9).putExtra("ebs.sdk.response.errors", "A;B"));
        assertEquals(VerificationState.FAILURE, unknown.getState());
        assertArrayEquals(new String[]{"EBS-SDK-0001", "A", "B"}, unknown.getErrors());

        // State 0 without a secret becomes FAILURE with only EBS-SDK-0007. The empty errors string
        // adds no entries.
        VerificationResult noSecret = EbsApi.getVerificationResult(new Intent()
                .putExtra("ebs.sdk.response.state", 0).putExtra("ebs.sdk.response.errors", ""));
        assertArrayEquals(new String[]{"EBS-SDK-0007"}, noSecret.getErrors());

        // State 3 with no errors extra leaves getErrors() null rather than an empty array.
        assertNull(EbsApi.getVerificationResult(new Intent().putExtra("ebs.sdk.response.state", 3)).getErrors());
    }
}
