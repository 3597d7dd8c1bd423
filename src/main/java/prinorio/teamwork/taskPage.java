/*
 * Builds a Swing page that lists tasks in a table and tracks time against one active task, sending
 * that time to a remote server as timesheet records through the parent window's RPC service. The
 * constructor lays out the components and then wires each button to the table model, the parent
 * window or the timesheet methods. Timesheet data flows from taskTable's active task and
 * timesheetCount's elapsed milliseconds into retrieveRecordedTime, which builds or refreshes
 * currentTimeSheet; submitRecordedTime then creates or updates the server record. Ids of created
 * records are kept in user preferences under "taskid" plus the task id. setParent, setModel and
 * the public taskTable and timesheetCount fields must be set before the buttons or timesheet
 * methods are used, because they are dereferenced without checks.
 */
package prinorio.teamwork;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.MalformedURLException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;

import org.apache.xmlrpc.XmlRpcException;

public class taskPage {

    public double nextTick = 9.0;
    /**
     * Set true by Start and false by Stop in the toggle handler; the shared running flag that the
     * handlers actually test lives on the parent's RPC service, not here.
     */
    private boolean isRunningState;
    /**
     * Copied from taskTable.activeTaskId at the start of pausingWorking and submitRecordedTime;
     * zero or less means no task is active, and those methods then do nothing.
     */
    public int activeTaskId;
    /**
     * Null until retrieveRecordedTime first builds a record, and set back to null by Update Desc
     * so the next submit starts a fresh record.
     */
    public TimeSheet currentTimeSheet;
    /**
     * Used as the name of every record built or refreshed by retrieveRecordedTime; its starting
     * text matches the starting text of the currentDescription label.
     */
    public String currentTimesheetDescription = "Description";

    /**
     * Holds the elapsed milliseconds in recordedTime and the label showing them; read by
     * retrieveRecordedTime and reset by Update Desc.
     */
    public TimesheetCount timesheetCount;

    /**
     * Separate from model: Refresh and the timesheet methods read this field, while Search and
     * Start/Stop go through getModel(), so both must be assigned.
     */
    public TaskTable taskTable;
    public String[] projects;

    /**
     * Per-user node for this package; it maps "taskid" plus a task id to the id of the server
     * record created for that task.
     */
    Preferences prefs;

    private JButton addTaskButton;
    private JTextField textField1;
    private JButton searchButton;
    private TaskTable model;
    private JPanel centerPanel;
    private JPanel topPanel;
    private JPanel rootPanel;
    private JTable table1;
    private JButton resetButton;
    private JButton logoutButton;
    public JButton stopBtn;
    private JLabel selectedProjectNameLabel;
    private JLabel selectedTaskNameLabel;
    private JLabel recoredTimeLabel;
    private JLabel timeMillisLabel;
    private JLabel username;
    private JButton pullBtn;
    private JButton filterButton;
    public JComboBox projectComboFilter;
    private JButton updateDescButton;
    public JTextField timesheetDes;


    public JLabel currentDescription;

    private JButton settingButton;

    public TaskTable getModel() {
        return model;
    }

    public void setModel(TaskTable model) {
        this.model = model;
    }

    public JPanel getRootPanel() {
        return rootPanel;
    }

    public void setRootPanel(JPanel rootPanel) {
        this.rootPanel = rootPanel;
    }

    public JTable getTable1() {
        return table1;
    }

    public void setTable1(JTable table1) {
        this.table1 = table1;
    }

    public JButton getStopBtn() {
        return stopBtn;
    }

    public JLabel getSelectedProjectNameLabel() {
        return selectedProjectNameLabel;
    }

    public JLabel getSelectedTaskNameLabel() {
        return selectedTaskNameLabel;
    }

    public void setSelectedTaskNameLabel(JLabel selectedTaskNameLabel) {
        this.selectedTaskNameLabel = selectedTaskNameLabel;
    }

    public JLabel getRecoredTimeLabel() {
        return recoredTimeLabel;
    }

    public void setRecoredTimeLabel(JLabel recoredTimeLabel) {
        this.recoredTimeLabel = recoredTimeLabel;
    }

    public JLabel getUsername() {
        return username;
    }

    private Teamwork parent;

    public Teamwork getParent() {
        return parent;
    }

    public void setParent(Teamwork parent) {
        this.parent = parent;
    }

    public JPanel getCenterPanel() {
        return centerPanel;
    }

    public void setCenterPanel(JPanel centerPanel) {
        this.centerPanel = centerPanel;
    }

    /**
     * Overridden in this class; called by some handlers through getParent() and by others through
     * the parent field directly.
     */
    public taskPage() {

        // Must run first: every listener below is attached to a component this call creates, and a
        // component that is still null would throw here.
        $$$setupUI$$$();
        prefs = Preferences.userNodeForPackage(taskPage.class);

        //open new page:
        if(addTaskButton!=null ){
            addTaskButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    parent.addTask();
                }
            });
        }



        // Passes the raw field text, empty or not, to the model's search.
        searchButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                String searchKey=textField1.getText();
                getModel().searchATask(searchKey);
            }
        });

        stopBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The button text is the toggle state: "Stop" means tracking, "Start" means idle,
                // so renaming the labels changes the behaviour. Stopping is allowed only while the
                // Odoo client reports running, starting only while it does not, and starting
                // marks it running before tracking begins.
                if(stopBtn.getText().equals("Stop")){
                    if(getParent().getRpcService().isRunningStatus){
                        //working
                        //stop, pause
                        isRunningState = false;
                        stopBtn.setText("Start");
                        getModel().stopTimeTracking();


                    }else{
                        JOptionPane.showMessageDialog(getParent(), "Do not click Stop on table. Click Stop on bottom of app");
                    }
                }else{
                    // The button starts as "Start", so the first click lands here; setting the
                    // shared running flag before tracking starts is what later lets Stop and
                    // Update Desc proceed.
                    if(!getParent().getRpcService().isRunningStatus){
                        isRunningState = true;
                        stopBtn.setText("Stop");
                        getParent().getRpcService().isRunningStatus = true;
                        getModel().startTimeTracking();
                    }else{
                        JOptionPane.showMessageDialog(getParent(), "You dont have running task. Click a task on table");
                    }

                }
            }
        });
        logoutButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                getParent().logoutAction();
            }
        });


        // Fetches tasks for the stored user and then tells taskTable to resync; a server or URL
        // error is printed and the sync is skipped, because the exception leaves the try block
        // before syncTask.
        pullBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    getParent().getRpcService().getTask(getParent().getUserId(), getParent().getPassword());
                    taskTable.syncTask();
                } catch (XmlRpcException e1) {
                    e1.printStackTrace();
                } catch (MalformedURLException e1) {
                    e1.printStackTrace();
                }

            }
        });
        updateDescButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Only acts while the shared running flag is set, and only when the typed text
                // differs from the current description; entering the same text again does nothing.
                if(parent.getRpcService().isRunningStatus){
                    String desc = timesheetDes.getText();

                    if(!desc.equals(currentTimesheetDescription)){
                        //submit this current timesheet, then start new time record
                       hotSubmitTime();

                        //reset this timesheet and timecount
                        currentTimeSheet = null;
                        // Order matters: the counter is zeroed and the new description stored
                        // before submitRecordedTime, so retrieveRecordedTime, finding no current
                        // record, builds a new one named with the new text and with 0 ms, which
                        // formats as "0" hours, and the create branch sends it.
                        timesheetCount.recordedTime = 0;
                        timesheetCount.label.setText("0:0:0");
                        currentDescription.setText(desc);
                        currentTimesheetDescription = desc;
                        submitRecordedTime();


                    }

                }else{
                    JOptionPane.showMessageDialog(parent, "you dont have working task in order to update description");
                }


            }
        });
        timeMillisLabel.setVisible(false);
        // The button created for this listener is labelled "Filter" in the layout step.
        settingButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                parent.settingClick();

            }
        });
    }

    /**
     * Pauses the local counter first and then tells the server to pause currentTimeSheet; both
     * happen only when taskTable reports an active task id above zero, and server or URL errors
     * are only printed, so the counter stays paused even if the server call fails.
     */
    public void pausingWorking(){
        activeTaskId = taskTable.activeTaskId;
        if(activeTaskId >0) {
            try {
                timesheetCount.pause();
                parent.getRpcService().pauseTimesheet(parent.getUserId(), parent.getPassword(), currentTimeSheet);
            } catch (XmlRpcException e) {
                e.printStackTrace();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends currentTimeSheet as it was last filled in, without recomputing hours from the counter,
     * unlike submitRecordedTime; errors are printed and not passed to the caller.
     */
    public void hotSubmitTime() {

        try {
            parent.getRpcService().updateTimesheet(parent.getUserId(), parent.getPassword(), currentTimeSheet);
        } catch (XmlRpcException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Refreshes currentTimeSheet from the counter, then creates the server record when it is new
     * or updates it otherwise; nothing happens when no task is active, and every server error is
     * printed and swallowed.
     */
    public void submitRecordedTime(){

        activeTaskId = taskTable.activeTaskId;
        if(activeTaskId > 0){

            retrieveRecordedTime();
            TimeSheet model = currentTimeSheet;
            // The stored employee id is only needed by the create call; updates identify the
            // record by the model itself.
            int employeeId = parent.getStoredEmployeeId();

            if(model.isNew){
                try {
                    // The returned id is kept on the model and in preferences under "taskid" plus
                    // the task id. The next submit for the same task goes through
                    // updateCurrentTimeSheetModel, which clears isNew once the record has an id, so
                    // it takes the update branch; after a failed create it creates again.
                    int timesheetId = parent.getRpcService().createTimeSheet(parent.getUserId(), parent.getPassword(), employeeId, currentTimeSheet);
                    //store this {taskId, timesheetId}
                    String key = "taskid"+activeTaskId;
                    String timesheetIdStr = String.valueOf(timesheetId);
                    currentTimeSheet.timesheet_id = timesheetId;
                    prefs.put(key, timesheetIdStr);

                } catch (XmlRpcException e) {
                    e.printStackTrace();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }else{
                //update this timesheet
                try {
                    // The update call returns a flag; when it is true the user is shown an input
                    // dialog asking for a comment before pausing.
                    boolean showDiaglog = parent.getRpcService().updateTimesheet(parent.getUserId(), parent.getPassword(), currentTimeSheet);
                    if(showDiaglog){
                        //show a prompt
                        JOptionPane.showInputDialog(parent, "Pause the time sheet and write free comment", null);
                    }
                } catch (XmlRpcException e) {
                    e.printStackTrace();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }


        }
    }

    /**
     * Builds a record marked new for the active task and project, dated today and carrying the
     * given hours and name, and replaces currentTimeSheet with it; any earlier record object is
     * dropped.
     */
    private void initTimeSheetModel(String todayStr, String formattedHour, boolean isNew, String name) {
        TimeSheet timeSheetModel = new TimeSheet();
        timeSheetModel.isNew = isNew;
        timeSheetModel.name = name;
        timeSheetModel.task_id = activeTaskId;
        timeSheetModel.project_id = taskTable.activeProjectId;
        timeSheetModel.date = todayStr;
        timeSheetModel.unit_amount = formattedHour;

        currentTimeSheet = timeSheetModel;
    }

    /**
     * Marks the record as existing, once the server gave it an id, so the next submit updates it,
     * and replaces its name with the current description.
     */
    private void updateCurrentTimeSheetModel(String formattedHour, String description) {
        currentTimeSheet.unit_amount = formattedHour;
        // A timesheet_id of 0 means the create call has not yet returned an id, so the record
        // stays new and the next submit tries creating again.
        currentTimeSheet.isNew = currentTimeSheet.timesheet_id == 0;
        currentTimeSheet.name = description;
    }

    /**
     * Converts the counter's milliseconds to hours and either starts a new record or refreshes the
     * current one; a new record is needed when there is none yet or when it belongs to a different
     * task than the active one, e.g. switching from task 5 to task 7 replaces the task-5 record.
     */
    public void retrieveRecordedTime(){
        if(activeTaskId >0){
            String key = "taskid"+activeTaskId;
            String timesheetId = prefs.get(key, "0");
            int timesheetIdInt = Integer.parseInt(timesheetId);

            DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd");
            LocalDate localDate = LocalDate.now();
            // The date goes out as year, month and day joined by dashes, taken from the system
            // clock's local date.
            String todayStr = dtf.format(localDate);


            long recordedTimeMillis = timesheetCount.recordedTime;

            // The division runs on long before the result widens to float, so partial minutes are
            // dropped: 150000 ms gives 2 minutes, 2/60 = 0.0333 hours, formatted as "0.03";
            // anything under 60000 ms reports "0".
            float minutes = recordedTimeMillis / (60*1000);
            float minsToHour = minutes/60;
            // "##.##" keeps at most two fraction digits and drops trailing zeros: 90 minutes gives
            // 1.5 hours, formatted as "1.5".
            String formattedHour = new DecimalFormat("##.##").format(minsToHour);

            boolean isNeedToCreateNewRecord = false;
            if(currentTimeSheet == null){
                isNeedToCreateNewRecord = true;
            }else{
                int currentTaskId = currentTimeSheet.task_id;
                if(currentTaskId != activeTaskId){
                    isNeedToCreateNewRecord = true;
                }

            }
            if(isNeedToCreateNewRecord){
                //first, create a new timesheet model
                initTimeSheetModel(todayStr, formattedHour, true, currentTimesheetDescription);
            }else{
                //if this current timesheet belongs to activeTaskId
                updateCurrentTimeSheetModel(formattedHour, currentTimesheetDescription);

            }

        }

    }

    /**
     * Lays out a 3-by-2 grid: the left column holds the empty top panel and a spacer, and the
     * right column holds the toolbar in row 0, the search field and task table in row 1 and the
     * time-tracking panel in row 2.
     */
    private void $$$setupUI$$$() {
        rootPanel = new JPanel();
        rootPanel.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
        topPanel = new JPanel();
        topPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        rootPanel.add(topPanel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        final Spacer spacer1 = new Spacer();
        rootPanel.add(spacer1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, new Dimension(11, 309), null));
        final JToolBar toolBar1 = new JToolBar();
        rootPanel.add(toolBar1, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(-1, 20), null));
        toolBar1.add(new Spacer());
        toolBar1.add(new Spacer());
        username = new JLabel();
        username.setText("");
        toolBar1.add(username);
        toolBar1.add(new Spacer());
        toolBar1.add(new Spacer());
        toolBar1.add(new Spacer());
        toolBar1.add(new Spacer());
        toolBar1.add(new Spacer());
        toolBar1.add(new Spacer());
        toolBar1.add(new Spacer());
        toolBar1.add(new Spacer());
        toolBar1.add(new Spacer());
        toolBar1.add(new Spacer());
        pullBtn = new JButton();
        pullBtn.setText("Refresh");
        toolBar1.add(pullBtn);
        addTaskButton = new JButton();
        addTaskButton.setText("Add  Task");
        toolBar1.add(addTaskButton);
        logoutButton = new JButton();
        logoutButton.setText("Logout");
        toolBar1.add(logoutButton);
        settingButton = new JButton();
        settingButton.setText("Filter");
        toolBar1.add(settingButton);
        centerPanel = new JPanel();
        // Row 0 carries the search field and its button; row 1 is the scrolling task table
        // spanning all six columns.
        centerPanel.setLayout(new GridLayoutManager(2, 6, new Insets(0, 0, 0, 0), -1, -1, false, false));
        rootPanel.add(centerPanel, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, new Dimension(457, 309), null));
        textField1 = new JTextField();
        centerPanel.add(textField1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
        searchButton = new JButton();
        searchButton.setText("Search");
        centerPanel.add(searchButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, 0, null, null, null));
        final JScrollPane scrollPane1 = new JScrollPane();
        centerPanel.add(scrollPane1, new GridConstraints(1, 0, 1, 6, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
        table1 = new JTable();
        scrollPane1.setViewportView(table1);
        // Bottom panel with the Start/Stop toggle, the description field and its Update Desc
        // button, and the project and task name labels.
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(3, 5, new Insets(0, 0, 0, 0), -1, -1, false, false));
        panel1.setBackground(new Color(-4473925));
        panel1.setEnabled(false);
        rootPanel.add(panel1, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 3));
        stopBtn = new JButton();
        stopBtn.setHorizontalAlignment(2);
        // This starting text is what the toggle handler compares against, so it decides which
        // branch the first click takes.
        stopBtn.setText("Start");
        panel1.add(stopBtn, new GridConstraints(0, 0, 1, 2, GridConstraints.ANCHOR_WEST, 0, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, 0, null, null, null));
        selectedProjectNameLabel = new JLabel();
        selectedProjectNameLabel.setText("Project name");
        panel1.add(selectedProjectNameLabel, new GridConstraints(0, 4, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 0, 0, null, null, null));
        selectedTaskNameLabel = new JLabel();
        selectedTaskNameLabel.setText("Task name");
        panel1.add(selectedTaskNameLabel, new GridConstraints(1, 4, 2, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 0, 0, null, null, null));
        recoredTimeLabel = new JLabel();
        recoredTimeLabel.setText("00:00");
        // The recorded-time label is hidden here; the visible running time is whatever label
        // timesheetCount updates.
        recoredTimeLabel.setVisible(false);
        panel1.add(recoredTimeLabel, new GridConstraints(1, 0, 2, 1, GridConstraints.ANCHOR_WEST, 0, 0, 0, null, null, null));
        timeMillisLabel = new JLabel();
        timeMillisLabel.setText("Label");
        timeMillisLabel.setVisible(false);
        panel1.add(timeMillisLabel, new GridConstraints(1, 1, 2, 2, GridConstraints.ANCHOR_WEST, 0, 0, 0, null, null, null));
        updateDescButton = new JButton();
        updateDescButton.setText("Update Desc");
        panel1.add(updateDescButton, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, 0, null, null, null));
        timesheetDes = new JTextField();
        panel1.add(timesheetDes, new GridConstraints(0, 3, 2, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
        currentDescription = new JLabel();
        currentDescription.setText("Description");
        panel1.add(currentDescription, new GridConstraints(2, 3, 1, 1, GridConstraints.ANCHOR_WEST, 0, 0, 0, null, null, null));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return rootPanel;
    }

}
