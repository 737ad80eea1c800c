/*
 * Stand-in for the verifying app (package ru.obretec.mobile.ebs.gosuslugi.android), used only under
 * Robolectric. install() registers it for the verification action; it answers each request with a
 * result intent computed from the request's extras.
 */
package ru.obretec.ebs.stubs;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPackageManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class VerifierActivity extends Activity {

    public static final String PACKAGE = "ru.obretec.mobile.ebs.gosuslugi.android";

    public static final String ACTION = "ru.obretec.mobile.ebs.gosuslugi.action.VERIFICATION";

    private static final String[] REQUIRED_EXTRAS = {
            "info_system", "adapter_uri", "sid", "dbo_ko_uri", "dbo_ko_public_uri", "id"};

    /**
     * Installs this activity as the verifying app's handler of the verification action.
     */
    public static void install(Context context) {
        ShadowPackageManager packageManager = Shadows.shadowOf(context.getPackageManager());
        ComponentName component = new ComponentName(PACKAGE, VerifierActivity.class.getName());
        packageManager.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(ACTION);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        packageManager.addIntentFilterForActivity(component, filter);
    }

    /**
     * Runs a request intent through this activity and returns the result intent it set.
     */
    public static Intent answer(Intent request) {
        Activity activity = Robolectric.buildActivity(VerifierActivity.class, new Intent(request)).setup().get();
        return Shadows.shadowOf(activity).getResultIntent();
    }

    /**
     * The secret of a successful verification: derived from the request's sid and id.
     */
    public static String secret(String sid, String id) {
        return UUID.nameUUIDFromBytes((sid + ":" + id).getBytes(StandardCharsets.UTF_8)).toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        List<String> missing = new ArrayList<>();
        for (String name : REQUIRED_EXTRAS) {
            if (request.getStringExtra("ebs.sdk.request." + name) == null) {
                missing.add("ebs.sdk.request." + name);
            }
        }
        Intent data = new Intent();
        if (missing.isEmpty()) {
            data.putExtra("ebs.sdk.response.state", 0);
            data.putExtra("ebs.sdk.response.secret", secret(
                    request.getStringExtra("ebs.sdk.request.sid"),
                    request.getStringExtra("ebs.sdk.request.id")));
        } else {
            data.putExtra("ebs.sdk.response.state", 1);
            data.putExtra("ebs.sdk.response.errors", TextUtils.join(";", missing));
        }
        setResult(RESULT_OK, data);
        finish();
    }
}
