/*
 * Drives TimeLineActivity under Robolectric through its drawer: the home screen with the stored
 * defaults and the prompt that edits the charge limits, the battery screen, the web server screen,
 * the product link, logout and the back key. Helpers find the visible fragment and read its text
 * views. Every action is followed by idling the main looper, so fragment changes and dialogs take
 * effect before the checks.
 */
package com.obvirel.activity;

import static com.obvirel.TestSupport.idle;
import static com.obvirel.TestSupport.sendBattery;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.BatteryManager;
import android.text.style.URLSpan;
import android.text.Spanned;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.obvirel.R;
import com.obvirel.fragment.BuyFragment;
import com.obvirel.fragment.HomeFragment;
import com.obvirel.fragment.MobileInfoFragment;
import com.obvirel.utils.SharedPref;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TimeLineActivityTest {

    /**
     * Each test gets its own controller; start runs it through create, start and resume.
     */
    private final ActivityController<TimeLineActivity> controller = Robolectric.buildActivity(TimeLineActivity.class);

    private TimeLineActivity start() {
        return controller.setup().get();
    }

    /**
     * Runs the drawer item's action as a tap would, then idles so the fragment change completes.
     */
    private static void select(TimeLineActivity activity, int item) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(item, 0);
        idle();
    }

    /**
     * The first visible fragment the manager holds, or null when none shows.
     */
    private static Fragment visible(TimeLineActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment.isVisible()) {
                return fragment;
            }
        }
        return null;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void startShowsHomeAndStoresDefaultsOnce() {
        // With Bluetooth off, the activity asks to turn it on at start.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        TimeLineActivity activity = start();
        assertEquals(activity.getString(R.string.alert_dialog_turn_on_bt),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(visible(activity) instanceof HomeFragment);
        // A first start stores the web login and the limits 99 and 93, which the home screen
        // shows.
        assertEquals("super@admin.com", SharedPref.read("username", null));
        assertEquals("123", SharedPref.read("password", null));
        assertEquals("99", text(activity, R.id.max_et));
        assertEquals("93", text(activity, R.id.min_et));

        SharedPref.write("password", "secret");
        SharedPref.write("max", "80");
        // A second start must keep the values changed in between instead of writing the defaults
        // again.
        TimeLineActivity again = Robolectric.buildActivity(TimeLineActivity.class).setup().get();
        assertEquals("secret", SharedPref.read("password", null));
        assertEquals("80", text(again, R.id.max_et));
    }

    private static String text(TimeLineActivity activity, int id) {
        return text(visible(activity).getView(), id);
    }

    /**
     * The home screen's floating button opens the prompt for new limits.
     */
    private static AlertDialog openPrompt(TimeLineActivity activity) {
        visible(activity).getView().findViewById(R.id.fab).performClick();
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void submit(AlertDialog prompt, String min, String max) {
        ((EditText) prompt.findViewById(R.id.add_min_et)).setText(min);
        ((EditText) prompt.findViewById(R.id.add_max_et)).setText(max);
        // Idling after the click lets the dialog close or stay open before the test checks it.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void homePromptSavesValidLevels() {
        TimeLineActivity activity = start();
        AlertDialog prompt = openPrompt(activity);
        submit(prompt, "20", "80");
        // A valid pair closes the prompt, and both the settings and the home screen show the new
        // limits.
        assertFalse(prompt.isShowing());
        assertEquals("80", SharedPref.read("max", null));
        assertEquals("20", SharedPref.read("min", null));
        assertEquals("80", text(activity, R.id.max_et));
        assertEquals("20", text(activity, R.id.min_et));
    }

    @Test
    public void homePromptRejectsInvalidLevels() {
        TimeLineActivity activity = start();
        AlertDialog prompt = openPrompt(activity);
        // Each pair is min then max: an empty min, a max only 5 above min, min above max, a min of
        // 0 and a max of 100. The prompt must refuse all of them.
        String[][] invalid = {{"", "80"}, {"50", "55"}, {"60", "40"}, {"0", "80"}, {"20", "100"}};
        for (String[] values : invalid) {
            submit(prompt, values[0], values[1]);
            // A refused pair leaves the prompt open; the assertion message names the pair that
            // failed.
            assertTrue(values[0] + "-" + values[1], prompt.isShowing());
        }
        // Nothing refused was stored, so the defaults remain.
        assertEquals("99", SharedPref.read("max", null));
        assertEquals("93", SharedPref.read("min", null));
    }

    // Robolectric hands a sticky intent to a receiver while it registers, before the fragment has
    // its views, so the screens open on an unknown state that the fragment's receiver passes over.
    @Test
    public void mobileInfoShowsBatteryAndItsChanges() {
        sendBattery(57, BatteryManager.BATTERY_STATUS_UNKNOWN, BatteryManager.BATTERY_HEALTH_GOOD);
        TimeLineActivity activity = start();
        select(activity, R.id.nav_mobile_info);
        assertTrue(visible(activity) instanceof MobileInfoFragment);
        View view = visible(activity).getView();
        // Sent before start with status unknown, the level shows alone, without a charging word.
        assertEquals("57", text(view, R.id.textView2));

        sendBattery(60, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_HEALTH_GOOD);
        // A charging status adds the word and the charging icon to the same view without reopening
        // the screen.
        assertEquals("60% Charging", text(view, R.id.textView2));
        assertEquals(R.mipmap.ic_battery_charging,
                shadowOf(view.findViewById(R.id.imageView2).getBackground()).getCreatedFromResId());

        sendBattery(61, BatteryManager.BATTERY_STATUS_DISCHARGING, BatteryManager.BATTERY_HEALTH_GOOD);
        // A discharging status shows Charged with the charged icon.
        assertEquals("61% Charged", text(view, R.id.textView2));
        assertEquals(R.mipmap.ic_battery_charged,
                shadowOf(view.findViewById(R.id.imageView2).getBackground()).getCreatedFromResId());
    }

    @Test
    public void webServerScreenShowsAddressAndLogin() {
        TimeLineActivity activity = start();
        select(activity, R.id.nav_we_server);
        View view = visible(activity).getView();
        // Any IPv4 address is accepted, but the port must be 8080, the one LocalService serves.
        assertTrue(text(view, R.id.ip_tv).matches("http://\\d+\\.\\d+\\.\\d+\\.\\d+:8080"));
        // The email is shown with a capital first letter; the server's login check ignores letter
        // case.
        assertEquals("Email: Super@admin.com", text(view, R.id.email));
        assertEquals("Password: 123", text(view, R.id.password));
    }

    @Test
    public void buyShowsProductLink() {
        TimeLineActivity activity = start();
        select(activity, R.id.nav_buy);
        assertTrue(visible(activity) instanceof BuyFragment);
        // The fragment's root view is the TextView itself, and the link is the first URL span in
        // its text.
        TextView link = (TextView) visible(activity).getView();
        URLSpan[] spans = ((Spanned) link.getText()).getSpans(0, link.length(), URLSpan.class);
        assertEquals("http://store.example/wireless-charger/", spans[0].getURL());
    }

    @Test
    public void howItWorksOpensProductPage() {
        TimeLineActivity activity = start();
        select(activity, R.id.nav_works);
        // This item opens the product page in a browser activity instead of showing a fragment.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("http://store.example/wireless-charger/"), view.getData());
    }

    @Test
    public void logoutYesLeaves() {
        TimeLineActivity activity = start();
        select(activity, R.id.nav_logiut);
        Dialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backReturnsHomeThenLeaves() {
        // A battery intent is posted before start, so the battery screen has a level to show.
        sendBattery(50, BatteryManager.BATTERY_STATUS_UNKNOWN, BatteryManager.BATTERY_HEALTH_GOOD);
        TimeLineActivity activity = start();
        // From each of three screens, back returns to home without leaving.
        for (int item : new int[] {R.id.nav_mobile_info, R.id.nav_we_server, R.id.nav_buy}) {
            select(activity, item);
            assertFalse(visible(activity) instanceof HomeFragment);
            activity.onBackPressed();
            idle();
            assertTrue(visible(activity) instanceof HomeFragment);
            assertFalse(activity.isFinishing());
        }
        // Back on the home screen finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
