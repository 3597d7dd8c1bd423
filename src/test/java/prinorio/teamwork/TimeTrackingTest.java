/*
 * Checks time tracking in the Teamwork client against a server started once per class. Starting a
 * task row asks for a description in a dialog, creates a timesheet line named from the task key
 * and that text, and marks the task as being worked on. Stop, resume, Update Desc, an offline
 * start and the periodic send are each verified. They are verified through lines read back from
 * the server and through the client's recordedTime counter.
 */
package prinorio.teamwork;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static prinorio.teamwork.StandIn.*;

import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Future;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TimeTrackingTest {

    @BeforeAll
    static void startServer() throws Exception {
        start();
    }

    @AfterAll
    static void stopServer() {
        stop();
    }

    /** Logs in and starts tracking on the task with the description. */
    private static Teamwork startOn(String task, String description) throws Exception {
        // The reply is armed before the row click, and the dialog that click raises must prompt
        // with "Write the description".
        Teamwork app = login();
        Future<String> dialog = answer(description);
        clickRow(app, task);
        assertEquals("Write the description", dialog.get(15, SECONDS));
        return app;
    }

    /**
     * Lines are matched by exact name, e.g. "WEB-2:fix copy" for task 2 with the description "fix
     * copy".
     */
    private static List<HashMap> lines(String name) throws Exception {
        return read("account.analytic.line", Arrays.asList("name", "=", name));
    }

    /**
     * get(0) throws if no task has the id.
     */
    private static Object working(int task) throws Exception {
        return read("project.task", Arrays.asList("id", "=", task)).get(0).get("is_user_working");
    }

    @Test
    void startingLeavesATimesheetLineAndMarksTheTaskWorking() throws Exception {
        Teamwork app = startOn("Contact form validation", "fix copy");
        HashMap line = lines("WEB-2:fix copy").get(0);
        assertEquals(2, ((Object[]) line.get("task_id"))[0]);
        assertEquals(1, ((Object[]) line.get("project_id"))[0]);
        assertEquals(3, ((Object[]) line.get("employee_id"))[0]);
        assertEquals(true, working(2));
        // Only the tracked row switches to Stop, while the other keeps Start.
        assertEquals(List.of("Stop Contact form validation", "Start Header navigation"), rows(app));
        assertEquals("Stop", app.getTaskP().stopBtn.getText());
        assertEquals("Contact form validation", app.getTaskP().getSelectedTaskNameLabel().getText());
        assertEquals("project: Website", app.getTaskP().getSelectedProjectNameLabel().getText());
    }

    @Test
    void clicksOnTheTableWhileTrackingChangeNothing() throws Exception {
        Teamwork app = startOn("Header navigation", "table clicks");
        // Clicking the tracked row only warns, and clicking another row refuses a second start;
        // the expected second message ends with a space that must match.
        Future<String> dialog = answer(null);
        clickRow(app, "Header navigation");
        assertEquals("Do not click Stop on table. Click Stop on bottom of app", dialog.get(15, SECONDS));
        dialog = answer(null);
        clickRow(app, "Contact form validation");
        assertEquals("you must stop your current working task before start new one ", dialog.get(15, SECONDS));
        assertEquals(List.of("Start Contact form validation", "Stop Header navigation"), rows(app));
        // A single line still exists, so neither click created another one.
        assertEquals(1, lines("WEB-3:table clicks").size());
        onEdt(() -> app.getTaskP().stopBtn.doClick());
        assertEquals(List.of("Start Contact form validation", "Start Header navigation"), rows(app));
    }

    @Test
    void aStartThatCouldNotReachTheServerCreatesItsLineAtTheNextSend() throws Exception {
        Teamwork app = login();
        // Killing the server process and waiting for it to exit makes the start click fail to
        // reach it; launch then brings a server back.
        server.destroy();
        server.waitFor();
        Future<String> dialog = answer("offline work");
        clickRow(app, "Contact form validation");
        dialog.get(15, SECONDS);
        launch();
        // The counter is set 200 ms short of a full block, so the next send falls due almost at
        // once; with a 15-minute block that is 15*60*1000-200 = 899800.
        app.timesheetCount.recordedTime = Teamwork.blockOfTime * 60 * 1000L - 200;
        waitFor(() -> lines("WEB-2:offline work").size() == 1);
        assertEquals(true, working(2));
    }

    @Test
    void stoppingSendsTheLineAndTheTaskIsNoLongerWorking() throws Exception {
        Teamwork app = startOn("Header navigation", "stop me");
        onEdt(() -> app.getTaskP().stopBtn.doClick());
        // The stop finishes asynchronously, so the test waits for the row to change before
        // querying the server.
        waitFor(() -> rows(app).contains("Start Header navigation"));
        assertEquals(false, working(3));
        assertTrue((Double) lines("WEB-3:stop me").get(0).get("unit_amount") > 0);
        assertEquals("Start", app.getTaskP().stopBtn.getText());
    }

    @Test
    void resumingCountsAgainAndTheRowShowsStop() throws Exception {
        Teamwork app = startOn("Header navigation", "resume me");
        onEdt(() -> app.getTaskP().stopBtn.doClick());
        waitFor(() -> rows(app).contains("Start Header navigation"));
        // The bottom button now resumes the same task.
        onEdt(() -> app.getTaskP().stopBtn.doClick());
        waitFor(() -> rows(app).contains("Stop Header navigation"));
        assertTrue(app.getRpcService().isRunningStatus);
        // The value is copied to a local because the lambda needs an effectively final value, and
        // a later increase proves counting restarted.
        long counted = app.timesheetCount.recordedTime;
        waitFor(() -> app.timesheetCount.recordedTime > counted);
    }

    @Test
    void updateDescSendsTheOldLineAndStartsANewOneWithTheNewText() throws Exception {
        Teamwork app = startOn("Contact form validation", "first text");
        onEdt(() -> app.getTaskP().timesheetDes.setText("second text"));
        click(app, "Update Desc");
        assertTrue((Double) lines("WEB-2:first text").get(0).get("unit_amount") > 0);
        // The new line's name is the bare text with no task key prefix, and its amount starts at
        // 0.0.
        HashMap second = lines("second text").get(0);
        assertEquals(2, ((Object[]) second.get("task_id"))[0]);
        assertEquals(0.0, second.get("unit_amount"));
    }

    @Test
    void everyBlockOfCountedTimeSendsTheRunningLineAgain() throws Exception {
        // The clock is read in UTC, and the skipped span runs a minute wider on each side, from
        // 05:29 to 05:47.
        LocalTime now = LocalTime.now(ZoneOffset.UTC);
        // inside the server's 05:30-05:46 window the send also asks for a pause comment
        assumeFalse(now.isAfter(LocalTime.of(5, 29)) && now.isBefore(LocalTime.of(5, 47)));
        Teamwork app = startOn("Contact form validation", "long work");
        assertEquals(0.0, lines("WEB-2:long work").get(0).get("unit_amount"));
        // Pushing the counter near a full block makes the next send update the same line, so its
        // amount rises above zero.
        app.timesheetCount.recordedTime = Teamwork.blockOfTime * 60 * 1000L - 200;
        waitFor(() -> (Double) lines("WEB-2:long work").get(0).get("unit_amount") > 0);
    }
}
