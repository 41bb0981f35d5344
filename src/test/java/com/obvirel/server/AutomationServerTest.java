/*
 * Tests the web server over real HTTP on the loopback address. setUp stores a charging battery at
 * 42%, starts TimeLineActivity so the login and limits get stored, and creates LocalService, which
 * serves on port 8080. tearDown destroys the service so the next test can bind the port again. The
 * login test runs a second server on a free port so that its session list can be inspected.
 */
package com.obvirel.server;

import static com.obvirel.TestSupport.sendBattery;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.BatteryManager;

import com.obvirel.activity.TimeLineActivity;
import com.obvirel.service.LocalService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class AutomationServerTest {

    private ServiceController<LocalService> service;
    /**
     * Status code of the last request, set by request.
     */
    private int code;

    @Before
    public void setUp() {
        sendBattery(42, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_HEALTH_GOOD);
        // The activity stores the login and the charge levels, as on the app's first start.
        Robolectric.buildActivity(TimeLineActivity.class).setup();
        service = Robolectric.buildService(LocalService.class).create();
    }

    @After
    public void tearDown() {
        service.destroy();
    }

    /**
     * Sends a GET, or a form-encoded POST when form is given, and returns the body. Error statuses
     * are read from the error stream because getInputStream throws for them.
     */
    private String request(int port, String path, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        if (form != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        code = connection.getResponseCode();
        try (InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    @Test
    public void servesPagesAndMissingFile() throws IOException {
        assertTrue(request(8080, "/", null).contains("action=\"/loginAction\""));
        assertEquals(200, code);
        assertTrue(request(8080, "/register.html", null).contains("href=\"/\""));
        assertEquals(200, code);
        assertTrue(request(8080, "/begin-password-reset.html", null).contains("href=\"/\""));
        assertEquals(200, code);
        request(8080, "/missing.html", null);
        assertEquals(404, code);
    }

    @Test
    public void loginChecksFormAndRecordsClientOnce() throws IOException {
        // Port 0 lets the system pick a free port, which getListeningPort reads back.
        AutomationServer server = new AutomationServer(0, service.get());
        server.start();
        try {
            int port = server.getListeningPort();
            // A wrong password and an empty email both get 401 and record no session.
            request(port, "/loginAction", "email=super%40admin.com&password=124");
            assertEquals(401, code);
            request(port, "/loginAction", "email=&password=123");
            assertEquals(401, code);
            assertEquals(0, server.sessions.size());

            // %40 decodes to @. A capital first letter still logs in, and the page that comes back
            // is the one that calls getAllMobileInfo.
            assertTrue(request(port, "/loginAction", "email=Super%40admin.com&password=123").contains("getAllMobileInfo"));
            assertEquals(200, code);
            // A second login from the same ip adds no session.
            request(port, "/loginAction", "email=super%40admin.com&password=123");
            assertEquals(1, server.sessions.size());
            assertEquals("127.0.0.1", server.sessions.get(0).getIp());
        } finally {
            server.stop();
        }
    }

    @Test
    public void mobileInfoAnswersBatteryAndLevels() throws Exception {
        // The limits are stored as strings, so the JSON holds them as strings.
        JSONObject info = new JSONObject(request(8080, "/getAllMobileInfo", null));
        assertEquals(42, info.getInt("level"));
        assertTrue(info.getBoolean("charging"));
        assertEquals("99", info.getString("max"));
        assertEquals("93", info.getString("min"));
    }
}
