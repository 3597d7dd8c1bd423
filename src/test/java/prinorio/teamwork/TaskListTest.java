/*
 * Drives the Teamwork Swing client end to end against a server that is started once for the whole
 * class. Each test logs in, changes widgets on the event dispatch thread, and clicks buttons by
 * their label. It then checks the task table rows, the records read back from the server, or the
 * stored user preferences. The tests cover search, refresh, adding a task, refusing an empty
 * title, and the project and stage filter.
 */
package prinorio.teamwork;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static prinorio.teamwork.StandIn.*;

import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TaskListTest {

    /**
     * The start and stop calls bracket every test in the class, so all the tests talk to one
     * server process.
     */
    @BeforeAll
    static void startServer() throws Exception {
        start();
    }

    @AfterAll
    static void stopServer() {
        stop();
    }

    @Test
    void searchListsTheTasksWhoseNameContainsTheTextInAnyCase() throws Exception {
        Teamwork app = login();
        // The first text field of the center panel is used as the search box. "HEADER" matching
        // "Header navigation" shows that case is ignored, and "Contact form validation" is left
        // out.
        onEdt(() -> all(app.getTaskP().getCenterPanel(), JTextField.class).get(0).setText("HEADER"));
        click(app, "Search");
        // Each row reads as its action button label followed by the task name.
        assertEquals(List.of("Start Header navigation"), rows(app));
    }

    @Test
    void refreshFetchesTheTasksAddedOnTheServer() throws Exception {
        Teamwork app = login();
        // The task is created straight over the server call, so only Refresh can bring it into the
        // list; it belongs to project 1, alongside the two tasks already shown.
        call("project.task", "create", Map.of("name", "Server side task", "project_id", 1, "user_id", 7, "stage_id", 2));
        click(app, "Refresh");
        assertEquals(List.of("Start Contact form validation", "Start Header navigation", "Start Server side task"), rows(app));
    }

    @Test
    void addTaskCreatesItUnderTheChosenProjectAndReturnsToTheList() throws Exception {
        Teamwork app = login();
        // The label has two spaces between Add and Task, and the lookup has to match it exactly.
        click(app, "Add  Task");
        onEdt(() -> {
            // Visible fields are taken by position: title, deadline, then a second date; the first
            // text area is the description and the first combo box is the project.
            List<JTextField> fields = showing(app, JTextField.class);
            fields.get(0).setText("Write release notes");
            fields.get(1).setText("2027-01-15");
            fields.get(2).setText("2027-01-10");
            showing(app, JTextArea.class).get(0).setText("for 2.0");
            showing(app, JComboBox.class).get(0).setSelectedItem("Internal Tools");
        });
        click(app, "Save");
        // Many-to-one fields such as project_id come back as arrays whose first element is the id,
        // so "Internal Tools" must be project 3.
        HashMap task = read("project.task", Arrays.asList("name", "=", "Write release notes")).get(0);
        assertEquals(3, ((Object[]) task.get("project_id"))[0]);
        // The form has no user field, yet user_id 7 is expected, so the client supplies the user
        // itself.
        assertEquals(7, ((Object[]) task.get("user_id"))[0]);
        assertEquals("2027-01-15", task.get("date_deadline"));
        assertEquals("for 2.0", task.get("description"));
        assertTrue(app.getTaskP().getRootPanel().isShowing());
    }

    @Test
    void anEmptyTitleIsRefusedAndTheFormKeepsItsText() throws Exception {
        Teamwork app = login();
        click(app, "Add  Task");
        onEdt(() -> showing(app, JTextArea.class).get(0).setText("no title"));
        // The reply is armed before Save so the dialog raised by that click is caught; its Future
        // yields the dialog's message.
        Future<String> dialog = answer(null);
        click(app, "Save");
        assertEquals("The task was not saved", dialog.get(15, SECONDS));
        assertEquals(List.of(), read("project.task", Arrays.asList("description", "=", "no title")));
        assertEquals("no title", showing(app, JTextArea.class).get(0).getText());
        // The form stays up with its text, and the list's root panel is not showing.
        assertTrue(!app.getTaskP().getRootPanel().isShowing());
    }

    @Test
    void theFilterListsTheChosenProjectInTheChosenStagesAndIsKept() throws Exception {
        Teamwork app = login();
        click(app, "Filter");
        JComboBox projects = showing(app, FilterComboBox.class).get(0);
        onEdt(() -> {
            JTextField editor = (JTextField) projects.getEditor().getEditorComponent();
            editor.setText("app");
            // The key release is what the test relies on to narrow the items to the one project
            // matching "app"; setText alone sends no key event.
            editor.dispatchEvent(new KeyEvent(editor, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_P, 'p'));
            assertEquals(1, projects.getItemCount());
            projects.setSelectedItem(projects.getItemAt(0));
            showing(app, JCheckBox.class).get(1).setSelected(true);
        });
        click(app, "Save");
        // The list only reflects the saved filter after Refresh.
        click(app, "Refresh");
        assertEquals(List.of("Start Login screen", "Start Push notifications"), rows(app));
        // The filter is stored as strings in the preferences node for the Teamwork class's
        // package, with the chosen project id as "2".
        Preferences prefs = Preferences.userNodeForPackage(Teamwork.class);
        assertEquals("2", prefs.get("active_proj_id", ""));
        assertEquals("true", prefs.get("status_todo", ""));
        assertEquals("false", prefs.get("status_qa", ""));

        click(app, "Filter");
        // The earlier project and second stage are still in effect, so ticking the first box adds
        // two more tasks after the first two.
        onEdt(() -> showing(app, JCheckBox.class).get(0).setSelected(true));
        click(app, "Save");
        click(app, "Refresh");
        assertEquals(List.of("Start Login screen", "Start Push notifications", "Start Offline sync", "Start App store listing"), rows(app));
    }
}
