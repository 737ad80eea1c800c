package ru.obretec.ebs.sdk.adapter.androidx;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EbsApiTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void readsAppNameAndInstallTextFromStrings() {
        assertEquals("Госуслуги ЕБС", EbsApi.getAppName(app));
        assertEquals("Для прохождения проверки установите приложение «Госуслуги ЕБС».",
                EbsApi.getRequestInstallAppText(app));
    }
}
