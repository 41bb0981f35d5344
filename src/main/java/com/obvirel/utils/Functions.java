/*
 * Builds the web server's responses: asset pages streamed to the browser, a check of the posted
 * login form that records the client's ip, and the battery level, charging state and stored charge
 * limits as JSON. batteryLevel and isCharging read a battery-changed intent and also serve
 * LocalService.
 */
package com.obvirel.utils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.obvirel.server.Session;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;
import fi.iki.elonen.NanoHTTPD.Response.Status;

// What the web server answers: the pages in the app's assets, the login and the phone's state.
public class Functions {

    private static final String MOBILE_INFO_PAGE = "mobile-info.html";

    public static Response readFile(Context context, String fileName, String mimeType) {
        try {
            // The asset stream is sent in chunks. An asset that cannot be opened gives a
            // plain-text 404 that names it.
            return NanoHTTPD.newChunkedResponse(Status.OK, mimeType, context.getAssets().open(fileName));
        } catch (IOException e) {
            return NanoHTTPD.newFixedLengthResponse(Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "404 Not Found: " + fileName);
        }
    }

    // Checks the posted login form against the stored username and password. A client that logs
    // in is recorded once by its ip and gets the phone-state page.
    public static Response logIn(Context context, ArrayList<Session> sessions, IHTTPSession session, String ip) {
        try {
            // Reads the posted body so that the form fields appear in getParms. A body that cannot
            // be parsed gives 400.
            session.parseBody(new HashMap<String, String>());
        } catch (IOException | NanoHTTPD.ResponseException e) {
            return NanoHTTPD.newFixedLengthResponse(Status.BAD_REQUEST, NanoHTTPD.MIME_PLAINTEXT, "Bad request");
        }
        Map<String, String> form = session.getParms();
        String email = form.get("email");
        String password = form.get("password");
        // A missing field or setting fails the check with 401. The email matches in any letter
        // case, the password only exactly.
        if (email == null || password == null || !email.equalsIgnoreCase(SharedPref.read("username", null))
                || !password.equals(SharedPref.read("password", null))) {
            return NanoHTTPD.newFixedLengthResponse(Status.UNAUTHORIZED, NanoHTTPD.MIME_HTML,
                    "<p>Wrong email or password.</p><p><a href=\"/\">Back to login</a></p>");
        }
        // Requests can run on several threads, so the search and the add share one lock and an ip
        // is added once.
        synchronized (sessions) {
            boolean known = false;
            for (Session s : sessions) {
                known |= s.getIp().equals(ip);
            }
            if (!known) {
                sessions.add(new Session(ip));
            }
        }
        return readFile(context, MOBILE_INFO_PAGE, NanoHTTPD.MIME_HTML);
    }

    public static Response getAllMobileInfo(Context context, IHTTPSession session, String ip) {
        // With a null receiver this only returns the current sticky battery intent, which can be
        // null. In that case the helpers below give -1 and false.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        JSONObject info = new JSONObject();
        try {
            info.put("level", batteryLevel(battery));
            info.put("charging", isCharging(battery));
            // A limit not stored yet is null, and org.json then drops the key instead of writing
            // it.
            info.put("max", SharedPref.read("max", null));
            info.put("min", SharedPref.read("min", null));
        } catch (JSONException e) {
            return NanoHTTPD.newFixedLengthResponse(Status.INTERNAL_ERROR, NanoHTTPD.MIME_PLAINTEXT, e.getMessage());
        }
        return NanoHTTPD.newFixedLengthResponse(Status.OK, "application/json", info.toString());
    }

    // The battery level in percent, or -1 when the intent does not tell it.
    public static int batteryLevel(Intent battery) {
        int level = battery != null ? battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1;
        int scale = battery != null ? battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : -1;
        // For example, level 57 on scale 200 gives round(28.5) = 29. A missing level or a scale of
        // zero gives -1.
        return level >= 0 && scale > 0 ? Math.round(level * 100f / scale) : -1;
    }

    public static boolean isCharging(Intent battery) {
        // Only the charging status counts; full or discharging gives false.
        return battery != null
                && battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1) == BatteryManager.BATTERY_STATUS_CHARGING;
    }
}
