/*
 * Tests the login flow end to end against the server that StandIn starts once for the class and
 * stops after it. Each test opens its own window, while the preferences node and the server's data
 * carry over from test to test.
 */
package prinorio.teamwork;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static prinorio.teamwork.StandIn.*;

import java.util.List;
import java.util.concurrent.Future;
import java.util.prefs.Preferences;

import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LoginTest {

    /**
     * userNodeForPackage picks the node by package, so this is the same node StandIn.login clears
     * through Teamwork.class.
     */
    private final Preferences prefs = Preferences.userNodeForPackage(LoginPage.class);

    @BeforeAll
    static void startServer() throws Exception {
        start();
    }

    @AfterAll
    static void stopServer() {
        stop();
    }

    @Test
    void opensTheLoginScreenFilledFromTheLastLogin() throws Exception {
        // Stored before open() so the new window can show them in its login fields.
        prefs.put("timesheet_user_name", "last@northwind.example");
        prefs.put("mn_ps", "last-password");
        Teamwork app = open();
        assertEquals("Northwind Team Work", app.getTitle());
        assertEquals("last@northwind.example", all(app.getContentPane(), JTextField.class).get(0).getText());
        assertEquals("last-password", new String(all(app.getContentPane(), JPasswordField.class).get(0).getPassword()));
    }

    @Test
    void loginShowsTheEmployeeAndTheInProgressTasksOfTheActiveProject() throws Exception {
        Teamwork app = login();
        assertEquals("Dana Demo", app.getTaskP().getUsername().getText());
        assertEquals(List.of("Start Contact form validation", "Start Header navigation"), rows(app));
        // The demo user's uid on the server is 7, the same uid StandIn.call sends.
        assertEquals("7", prefs.get("mn_user", ""));
        assertEquals(PASSWORD, prefs.get("mn_ps", ""));
        assertEquals(LOGIN, prefs.get("timesheet_user_name", ""));
    }

    @Test
    void aWrongPasswordIsToldAndTheLoginScreenStays() throws Exception {
        Teamwork app = open();
        // Started before the click: the message dialog is modal, so fillLogin does not return
        // until answer presses its OK.
        Future<String> dialog = answer(null);
        fillLogin(app, LOGIN, "wrong", CODE);
        assertEquals("Your user name or password is wrong", dialog.get(15, SECONDS));
        assertTrue(all(app.getContentPane(), JPasswordField.class).get(0).isShowing());
        assertTrue(!app.getTaskP().getRootPanel().isShowing());
    }

    @Test
    void aUserWithoutEmployeeGetsInWithEmployeeIdZero() throws Exception {
        Teamwork app = open();
        fillLogin(app, "nobody@northwind.example", "nobody", "");
        waitFor(() -> app.getTaskP().getRootPanel().isShowing());
        assertEquals(0, app.getRpcService().getEmployeeId());
    }

    @Test
    void logoutGoesBackToTheLoginScreenAndClearsTheStoredLoginAndTheCounter() throws Exception {
        Teamwork app = login();
        // Set directly so the test can see logout put the counter back to 0.
        app.timesheetCount.recordedTime = 5000;
        click(app, "Logout");
        assertTrue(all(app.getContentPane(), JPasswordField.class).get(0).isShowing());
        assertTrue(!app.getTaskP().getRootPanel().isShowing());
        // The "unset" default tells a removed key apart from one stored as an empty string; logout
        // leaves empty strings.
        assertEquals("", prefs.get("mn_ps", "unset"));
        assertEquals("", prefs.get("mn_user", "unset"));
        assertEquals(0, app.timesheetCount.recordedTime);
    }
}
