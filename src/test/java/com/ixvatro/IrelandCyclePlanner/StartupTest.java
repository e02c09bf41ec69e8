package com.ixvatro.IrelandCyclePlanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ixvatro.common.util.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    @Test
    public void startupInstallsIrelandConfigAndOpensMainScreen() {
        StartupScreen startup = Robolectric.buildActivity(StartupScreen.class).setup().get();
        assertTrue(AppConfig.getInstance() instanceof IrelandCyclePlannerConfig);
        Intent next = shadowOf(startup).getNextStartedActivity();
        assertEquals(IrelandCyclePlannerActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(startup.isFinishing());
    }
}
