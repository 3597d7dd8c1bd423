package prinorio.teamwork;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.Timer;

/**
 * Counts the time tracked on the running task, in milliseconds, and sends the running timesheet
 * again every Teamwork.blockOfTime minutes of counted time.
 */
public class TimesheetCount {

    public taskPage taskPage;
    public long recordedTime;
    public JLabel label;

    private Timer timer;
    private long lastTick;

    public void setLabel(JLabel label) {
        this.label = label;
    }

    /**
     * Prepares the one-second timer, stopped. A later call (a login after a logout) keeps it.
     */
    public void init() {
        if (timer == null) {
            timer = new Timer(1000, new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    tick();
                }
            });
        }
    }

    public void resume() {
        lastTick = System.currentTimeMillis();
        timer.start();
    }

    public void pause() {
        timer.stop();
    }

    public void resetTime() {
        recordedTime = 0;
        label.setText("0:0:0");
    }

    private void tick() {
        long now = System.currentTimeMillis();
        long before = recordedTime;
        recordedTime += now - lastTick;
        lastTick = now;
        long seconds = recordedTime / 1000;
        label.setText(seconds / 3600 + ":" + seconds / 60 % 60 + ":" + seconds % 60);
        long block = Teamwork.blockOfTime * 60 * 1000L;
        if (before / block < recordedTime / block) {
            taskPage.submitRecordedTime();
        }
    }
}
