/*
 * Runs the account screens end to end under Robolectric against the local server: register,
 * profile and logout, a refused and then an accepted login, and the avatar on Home. Each step
 * types into the real fields and clicks the real buttons. A route is put in place just before the
 * click that needs it, and idleUntil waits for the session or a toast to change. The test then
 * checks the session, the JSON body that was sent and which screen was started next. The second
 * test starts with no login made by the test.
 */
package com.evraria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.evraria.app.helper.SessionManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTestBase {
    /**
     * Answer body for register and login; its fields match User's id, username and email, so the
     * profile and Home screens can show them.
     */
    private static final String ANN = "{\"id\":4,\"username\":\"Ann\",\"email\":\"ann@x.io\"}";

    private static void type(Activity a, int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }

    /**
     * getNextStartedActivity takes the intents in the order they were started, so each call reads
     * the next one and never reads the same intent twice.
     */
    private static String nextScreen(Activity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void registerLogoutAndLogInAgainShowsTheNameOnHome() {
        SessionManager session = new SessionManager(app);
        RegisterActivity r = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(r, R.id.et_username, "Ann");
        type(r, R.id.et_email, "ann@x.io");
        // With the password still empty the click must stop at the toast; no route exists yet, so
        // a request here would only get a 404.
        r.findViewById(R.id.btn_register).performClick();
        assertEquals("Please fill in all fields", ShadowToast.getTextOfLatestToast());
        type(r, R.id.et_password, "pw1");
        route("/api/users/register", 200, ANN);
        r.findViewById(R.id.btn_register).performClick();
        idleUntil(session::isLoggedIn);
        // Index 0 holds the register call because setUpHost empties REQUESTS and the refused click
        // sent nothing.
        assertTrue(REQUESTS.get(0).getBody().readUtf8().contains("\"username\":\"Ann\""));
        assertEquals(MainActivity.class.getName(), nextScreen(r));

        ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        assertEquals("ann@x.io", text(p, R.id.tv_profile_email));
        p.findViewById(R.id.btn_logout).performClick();
        // The logout only happens after the dialog's positive button is pressed.
        confirmDialog();
        assertFalse(session.isLoggedIn());
        assertEquals(LoginActivity.class.getName(), nextScreen(p));

        LoginActivity l = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(l, R.id.et_email, "ann@x.io");
        l.findViewById(R.id.btn_login).performClick();
        assertEquals("Please enter email and password", ShadowToast.getTextOfLatestToast());
        type(l, R.id.et_password, "wrong");
        // This replaces nothing yet, but the later 200 route for the same path does replace it.
        route("/api/users/login", 401, "{\"error\":\"Invalid email or password\"}");
        l.findViewById(R.id.btn_login).performClick();
        idleUntil(() -> ShadowToast.getTextOfLatestToast().startsWith("Login failed"));
        assertFalse(session.isLoggedIn());

        type(l, R.id.et_password, "pw1");
        route("/api/users/login", 200, ANN);
        l.findViewById(R.id.btn_login).performClick();
        idleUntil(session::isLoggedIn);
        // The last request is taken because the list also holds the register call and the refused
        // login.
        assertTrue(REQUESTS.get(REQUESTS.size() - 1).getBody().readUtf8().contains("\"password\":\"pw1\""));
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Ann", text(home, R.id.tv_display_name));
        home.findViewById(R.id.img_user_avatar).performClick();
        assertEquals(ProfileActivity.class.getName(), nextScreen(home));
    }

    @Test
    public void loggedOutAvatarOpensLoginWhoseLinkOpensRegister() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.img_user_avatar).performClick();
        assertEquals(LoginActivity.class.getName(), nextScreen(home));
        LoginActivity l = Robolectric.buildActivity(LoginActivity.class).setup().get();
        l.findViewById(R.id.tv_register_link).performClick();
        assertEquals(RegisterActivity.class.getName(), nextScreen(l));
    }
}
