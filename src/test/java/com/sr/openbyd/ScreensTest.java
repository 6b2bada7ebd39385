/*
 * Robolectric tests of the activation screen and of MainActivity's HUD settings. The activation
 * screen shows the device id, rejects bad codes, opens the bot link and forwards activated devices
 * to MainActivity. Views are found by walking the content view tree for a type or an exact text
 * rather than by id. Activation and permissions are set on the shared application before an
 * activity is built, because the activation screen decides on creation whether to forward. Toasts,
 * started activities and permission requests are read back from Robolectric's shadows.
 */
package com.sr.openbyd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import com.sr.openbyd.services.strategies.AlternativeUi7Strategy;
import com.sr.openbyd.services.strategies.SomeIpHudHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void notActivatedShowsDeviceIdAndRejectsWrongAndEmptyCodes() {
        // setup() runs create, start and resume, so a device that is not activated has already
        // asked for storage permission when the asserts run.
        ActivationActivity activity = Robolectric.buildActivity(ActivationActivity.class).setup().get();
        String deviceId = DeviceUtils.getDeviceId(activity);
        // The device id must be 16 characters long and appear verbatim as a label.
        assertEquals(16, deviceId.length());
        assertNotNull(withText(activity, deviceId));
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        EditText code = (EditText) find(root(activity), v -> v instanceof EditText);
        // A wrong code and an empty one must each toast "Invalid Code", two toasts in all, and the
        // activity must stay open.
        code.setText("1234-5678");
        withText(activity, "Activate").performClick();
        code.setText("");
        withText(activity, "Activate").performClick();
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("Invalid Code", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // The storage permission request is still the last screen started: MainActivity was not
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void activatedGoesStraightToMain() {
        // Activation is stored before the activity is built, and storage permission is granted, so
        // the only thing started is MainActivity and no permission request is made.
        DeviceUtils.setActivated(app);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivationActivity activity = Robolectric.buildActivity(ActivationActivity.class).setup().get();
        // The forward names MainActivity explicitly, and the activation screen finishes itself.
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void telegramButtonOpensTheBot() {
        ActivationActivity activity = Robolectric.buildActivity(ActivationActivity.class).setup().get();
        withText(activity, "Open Telegram Bot").performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://t.me/example_activation_bot", opened.getDataString());
    }

    @Test
    public void telegramButtonToastsWhenNothingOpensTheBot() {
        ActivationActivity activity = Robolectric.buildActivity(ActivationActivity.class).setup().get();
        // With checkActivities(true), startActivity throws ActivityNotFoundException when nothing
        // resolves the intent, which drives TelegramListener's toast path.
        shadowOf(app).checkActivities(true);
        withText(activity, "Open Telegram Bot").performClick();
        assertEquals("No app can open Telegram", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mainSavesHudVersionAndTransliteration() {
        DeviceUtils.setActivated(app);
        ActivationActivity activation = Robolectric.buildActivity(ActivationActivity.class).setup().get();
        // MainActivity is built from the exact intent the activation screen started.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(activation).getNextStartedActivity()).setup().get();
        // Location is not granted here, so MainActivity's request lists fine location first.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // Nothing is saved yet, so the default LAUNCHER_MAP_CN button is the checked one.
        assertTrue(((RadioButton) withText(main, "LAUNCHER_MAP_CN")).isChecked());

        // A click, not just a check, is what stores the choice.
        withText(main, "ALTERNATIVE_UI7").performClick();
        SharedPreferences prefs = app.getSharedPreferences("AppPrefs", 0);
        assertEquals("ALTERNATIVE_UI7", prefs.getString("someip_hud_version", null));
        // A fresh helper reads the stored name, which shows that the preference reaches strategy
        // choice.
        assertTrue(new SomeIpHudHelper().getStrategy(app) instanceof AlternativeUi7Strategy);

        Switch transliterator = (Switch) find(root(main), v -> v instanceof Switch);
        assertTrue(transliterator.isChecked());
        // performClick toggles the switch, and its change listener writes false.
        transliterator.performClick();
        assertFalse(prefs.getBoolean("hud_transliterator_enabled", true));
    }

    private static View root(Activity activity) {
        // android.R.id.content is the frame that holds whatever setContentView was given.
        return activity.findViewById(android.R.id.content);
    }

    private static View withText(Activity activity, String text) {
        // Only the whole text matches, and the first match in depth-first order wins.
        return find(root(activity), v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
    }

    /**
     * A depth-first, pre-order search: a matching group is returned before its children are looked
     * at, and null comes back when nothing matches.
     */
    private static View find(View view, Predicate<View> test) {
        if (test.test(view)) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), test);
                if (found != null) return found;
            }
        }
        return null;
    }
}
