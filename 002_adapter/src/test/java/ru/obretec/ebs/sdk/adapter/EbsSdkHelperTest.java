/*
 * Tests EbsSdkHelper's static helpers on their own. They cover request building with a check for
 * missing fields, finding the verifier through the shadow package manager, reading texts from
 * string resources, choosing between the store app and the web page, and both directions of the
 * intent exchange. The round-trip test builds the request intent, starts it from a plain Activity,
 * and has the stub verifier answer it. The parser test then fixes how the state and error extras
 * combine into a VerificationResult.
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
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.obretec.ebs.stubs.StoreApp;
import ru.obretec.ebs.stubs.VerifierActivity;

@RunWith(RobolectricTestRunner.class)
public class EbsSdkHelperTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Sets the five fields that build() checks. The title is optional and is added only where a
     * test needs it.
     */
    private static VerificationRequest.Builder requestBuilder() {
        return VerificationRequest.builder()
                .infoSystem("bank")
                .adapterUri("https://adapter.test")
                .sid("sid-1")
                .dboKoUri("https://dbo.test")
                .dboKoPublicUri("https://dbo.test/public");
    }

    @Test
    public void buildsRequestAndNamesMissingField() {
        VerificationRequest request = requestBuilder().title("Вход").build();
        assertEquals("bank", request.getInfoSystem());
        assertEquals("https://adapter.test", request.getAdapterUri());
        assertEquals("sid-1", request.getSid());
        assertEquals("https://dbo.test", request.getDboKoUri());
        assertEquals("https://dbo.test/public", request.getDboKoPublicUri());
        assertEquals("Вход", request.getTitle());
        try {
            // Setting the sid back to null makes build() throw, with a message that names the
            // field.
            requestBuilder().sid(null).build();
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("A non-null sid must be provided.", e.getMessage());
        }
    }

    @Test
    public void verifierIsInstalledOnlyWithTheStandIn() {
        // Returns false until the stub registers a handler for the verification action.
        assertFalse(EbsSdkHelper.isVerifierInstalled(app));
        VerifierActivity.install(app);
        assertTrue(EbsSdkHelper.isVerifierInstalled(app));
    }

    @Test
    public void readsAppNameAndInstallTextFromStrings() {
        assertEquals("Госуслуги ЕБС", EbsSdkHelper.getAppName(app));
        assertEquals("Для прохождения проверки установите приложение «Госуслуги ЕБС».",
                EbsSdkHelper.getInstallAppText(app));
    }

    @Test
    public void opensStoreAppWhenPresentElseWebPage() {
        // With no store app the web intent has no component. Its only flag is
        // FLAG_ACTIVITY_NEW_TASK, which Android requires when an activity is started from an
        // Application context.
        EbsSdkHelper.openStorePage(app);
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=ru.obretec.mobile.ebs.gosuslugi.android",
                web.getDataString());
        assertNull(web.getComponent());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, web.getFlags());

        StoreApp.install(app);
        EbsSdkHelper.openStorePage(app);
        Intent market = shadowOf(app).getNextStartedActivity();
        assertEquals("market://details?id=ru.obretec.mobile.ebs.gosuslugi.android", market.getDataString());
        assertEquals(StoreApp.DETAILS, market.getComponent());
    }

    @Test
    public void requestIntentRoundTripsThroughVerifier() {
        VerifierActivity.install(app);
        // With this on, starting the built intent would fail unless it resolves to the installed
        // stub.
        shadowOf(app).checkActivities(true);
        // Request code 42 travels as the string extra "42". This build tags its flavour extra
        // "support".
        Intent intent = EbsSdkHelper.buildRequestIntent(requestBuilder().build(), 42);
        assertEquals(VerifierActivity.PACKAGE, intent.getPackage());
        assertEquals("42", intent.getStringExtra("ebs.sdk.request.code"));
        assertEquals("support", intent.getStringExtra("ebs.sdk.sys.flavor"));
        assertEquals("bank", intent.getStringExtra("ebs.sdk.request.info_system"));
        assertEquals("https://dbo.test/public", intent.getStringExtra("ebs.sdk.request.dbo_ko_public_uri"));

        // The intent is started from a real activity so that its shadow records it, and the
        // recorded intent is what the stub answers.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        caller.startActivityForResult(intent, 42);
        Intent data = VerifierActivity.answer(shadowOf(caller).getNextStartedActivityForResult().intent);
        VerificationResult result = EbsSdkHelper.parseResult(data);

        assertEquals(VerificationState.SUCCESS, result.getState());
        assertEquals(VerifierActivity.secret("sid-1", intent.getStringExtra("ebs.sdk.request.id")),
                result.getSecret());
        // A success that carries a secret counts as valid.
        assertTrue(result.isValid());
    }

    @Test
    public void parseResultRules() {
        // A null intent gives FAILURE with EBS-SDK-0000 only.
        VerificationResult none = EbsSdkHelper.parseResult(null);
        assertEquals(VerificationState.FAILURE, none.getState());
        assertArrayEquals(new String[]{"EBS-SDK-0000"}, none.getErrors());

        // A missing state is treated like an unknown one: EBS-SDK-0001 goes first, then the split
        // errors. toString prints an empty secret and the errors in array form.
        VerificationResult noState = EbsSdkHelper.parseResult(
                new Intent().putExtra("ebs.sdk.response.errors", "A;B"));
        assertArrayEquals(new String[]{"EBS-SDK-0001", "A", "B"}, noState.getErrors());
        assertEquals("{\"state\": \"FAILURE\",\"secret\": \"\",\"errors\": \"[EBS-SDK-0001, A, B]\"}",
                noState.toString());

        // State 0 without a secret becomes FAILURE. Here EBS-SDK-0007 is appended after the sent
        // error "A", while EBS-SDK-0001 is put before the sent errors.
        VerificationResult noSecret = EbsSdkHelper.parseResult(new Intent()
                .putExtra("ebs.sdk.response.state", 0).putExtra("ebs.sdk.response.errors", "A"));
        assertEquals(VerificationState.FAILURE, noSecret.getState());
        assertArrayEquals(new String[]{"A", "EBS-SDK-0007"}, noSecret.getErrors());
        assertFalse(noSecret.isValid());

        // State 2 maps to CANCEL. With no errors extra, getErrors() is null.
        VerificationResult cancel = EbsSdkHelper.parseResult(new Intent().putExtra("ebs.sdk.response.state", 2));
        assertEquals(VerificationState.CANCEL, cancel.getState());
        assertNull(cancel.getErrors());
    }
}
