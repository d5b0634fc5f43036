package com.spark.halo.sleepsure.ui.connect_step;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;

import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.ui.get_start.GetStartedActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.spark.halo.sleepsure.ui.connect_step.SetupHost.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** J20: before setup the phone gives location and Bluetooth, then notifications, and the wizard opens. */
@RunWith(RobolectricTestRunner.class)
public class GetStartedTest {

    @Test
    public void refusedLocationIsExplainedAndGrantedPermissionsLeadToTheWizard() {
        GetStartedActivity start = Robolectric.buildActivity(GetStartedActivity.class).setup().get();
        start.findViewById(R.id.button).performClick();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(start).getLastRequestedPermission().requestedPermissions[0]);
        start.onRequestPermissionsResult(34, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Location Permission Required", shadowOf(refused).getTitle().toString());

        phoneReady();
        start.findViewById(R.id.button).performClick();
        PushNotiActivity notifications = next(start, PushNotiActivity.class);
        notifications.findViewById(R.id.next_bt).performClick();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(notifications).getLastRequestedPermission().requestedPermissions[0]);
        next(notifications, ConnectStepActivity.class);
    }
}
