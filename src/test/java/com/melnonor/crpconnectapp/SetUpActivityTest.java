package com.melnonor.crpconnectapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SetUpActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private ActivityController<SetUpActivity> launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage("com.melnonor.crpconnectapp");
        assertEquals(SetUpActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SetUpActivity.class, intent).setup();
    }

    @Test
    public void startsFromTheLauncherAndRegistersItsReceiver() {
        SetUpActivity activity = launch().get();
        assertEquals(activity.getString(R.string.app_name), activity.getTitle().toString());
        assertEquals(1, shadowOf(app).getRegisteredReceivers().size());
    }
}
