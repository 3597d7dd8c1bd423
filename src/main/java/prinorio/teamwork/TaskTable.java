/*
 * Shows the tasks of an Odoo client in a Swing JTable and starts or stops time tracking for the
 * selected task. A background thread started by start() calls rpcService.getTask, then switches to
 * the event thread to read getTaskCollection and append rows. syncTask replaces the cached record
 * list uList from the client. searchATask and filterTask rebuild the table from uList without a
 * network call. Each rebuild installs a six-column string model whose Action cell is drawn and
 * edited by ButtonRenderer and ButtonEditor. Those helpers get a reference back to this object.
 * startTimeTracking(int) reads the chosen row, copies the running task into both rpcService and
 * this object, submits recorded time and restarts the TimesheetCount.
 */
package prinorio.teamwork;

import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.apache.xmlrpc.XmlRpcException;

/**
 * Implements Runnable so start() can run the blocking task fetch on its own thread, while run()
 * hands all model changes back to the event thread.
 */
public class TaskTable implements Runnable{
    private OdooClient rpcService;
    private Thread t;
    private taskPage myTaskPage;

    public taskPage getMyTaskPage() {
        return myTaskPage;
    }

    /**
     * Cached task records, each a HashMap with "name", "id", "project_id" and "code" keys;
     * searchATask, filterTask and searchATask2 rebuild rows only from this list.
     */
    private List uList = new ArrayList();
    public Vector currentTaskVector;
    public JButton selectedButton;
    /**
     * Compared with each row's ID in searchATask to label that row "Stop"; startTimeTracking sets
     * it together with rpcService.activeTaskId.
     */
    public int activeTaskId;
    public int activeProjectId;
    /**
     * Row handed to editCellAt by stopTimeTracking and the no-argument startTimeTracking.
     */
    public int selectedRowId;
    public boolean isRunningStatus;
    private int uid;
    private String password;
    public TimesheetCount timesheetCount;
    /**
     * Set to true just before editCellAt runs with the "stopTime" event; nothing in this class
     * sets it back to false.
     */
    public boolean isStopTimeTracking;
    /**
     * Set to true just before editCellAt runs with the "startTime" event; nothing here clears it.
     */
    public boolean centerStartTimeTrackingClicked;

    public String runningTaskCode;
    public String runningStatus;



    public int getUid() {
        return uid;
    }

    public String getPassword() {
        return password;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    JTable jTable;
    /**
     * Registers this object with the page before anything else. The table must already sit in a
     * container, because getParent() is dereferenced at once to attach the resize listener.
     */
    public TaskTable(OdooClient rpcService, JTable table,taskPage mytaskPage, TimesheetCount timesheetCount) {
        this.rpcService = rpcService;
        this.jTable = table;
        this.myTaskPage=mytaskPage;
        this.timesheetCount =timesheetCount;
        mytaskPage.setModel(this);
        table.getParent().addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                    // When the table's preferred width is narrower than its parent, columns
                    // stretch to fill it; otherwise auto-resize is off, so the columns keep their
                    // widths. For example, preferred 500 in a parent 800 wide gives
                    // AUTO_RESIZE_ALL_COLUMNS.
                    if(jTable.getPreferredSize().width < jTable.getParent().getWidth()) {
                        jTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
                    } else {
                        jTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
                    }

            }
        });

    }

    public int getActiveTaskId() {
        return activeTaskId;
    }

    public void setActiveTaskId(int id) {
      activeTaskId=id;
    }

    /**
     * An empty keyword matches every name, because contains("") is true, so every cached task with
     * a project is shown again.
     */
    public void resetSearch(){
        this.searchATask("");
    }

    /**
     * Reuses the installed model instead of building a new one. The three-value rows are padded
     * with nulls to the model's column count by DefaultTableModel. Matching is case-sensitive
     * only, and tasks without a project are not skipped.
     */
    public void searchATask2(String keyword) {
        DefaultTableModel tableModel = (DefaultTableModel) jTable.getModel();
        int j = tableModel.getRowCount() -1;
        // Removing from the last row down keeps the indexes of the rows still to be removed
        // unchanged.
        for(int i = j;i >= 0;i--){
            try {
                tableModel.removeRow(i);

            } catch (ArrayIndexOutOfBoundsException e){
                // A failed removal is only printed, and the loop goes on with the next lower
                // index.
                System.out.println("i" + i);
                System.out.println("j" + j);
            }
        }

        for (int i = 0;i < uList.size();i++) {
            String[] data = new String[3];
            data[0] = "Start";
            HashMap obj = (HashMap) uList.get(i);
            String taskName = (String) obj.get("name");
            String taskId = Integer.toString((Integer) obj.get("id"));
            data[1] = taskName;

            data[2] = taskId;
            if (taskName.contains(keyword)) {
                tableModel.addRow(data);
            }

        }
        jTable.setModel(tableModel);
        tableModel.fireTableDataChanged();
    }

    /**
     * Filters by project name rather than task name: first an exact-case match, then a lower-case
     * one. For example, "web" matches project "Website". Unlike searchATask, no row is labelled
     * "Stop", and a task with no project matches only an empty keyword.
     */
    public void filterTask(String keyword) {
        DefaultTableModel dm = new DefaultTableModel() {
            // Only the Action column is editable, so ButtonEditor can receive clicks while the
            // other cells stay read-only.
            public boolean isCellEditable(int row, int column) {
                if(column == 0)     return true;
                else return false;
            }
        };

        // Column order matters: startTimeTracking reads indexes 1 to 5 of each row vector by
        // position.
        dm.setDataVector(new Object[][]{}, new Object[]{"Action", "Task", "ID", "Project", "Project Id", "Code"});


        for (int i = 0;i < uList.size();i++) {
            String[]  data = new String[6];
            data[0] = "Start";
            HashMap obj = (HashMap) uList.get(i);
            String taskName = (String) obj.get("name");
            String taskId = Integer.toString((Integer) obj.get("id"));
            data[1] = taskName;

            data[2] = taskId;
            String projectName = "";
            String projectId = "";
            String code = null;
            try {
                // project_id is expected as a two-element array [id, name]. A non-array value
                // throws ClassCastException, leaving both project strings empty.
                Object[] projectObj = (Object[]) obj.get("project_id");
                int projId = (int) projectObj[0];
                projectName = (String) projectObj[1];

                projectId = Integer.toString(projId);
            } catch (ClassCastException e) {

            }
            data[3] = projectName;
            data[4] = projectId;
            code = (String) obj.get("code");
            // A missing code becomes "", so a later description is built as ":text" rather than
            // "null:text".
            if (code == null) {
                code = "";
            }
            data[5] = code;

                if (projectName.contains(keyword)) {
                    dm.addRow(data);
                } else {
                    String projectNameLC = projectName.toLowerCase();
                    String keyworkLC = keyword.toLowerCase();
                    if (projectNameLC.contains(keyworkLC)) {
                        dm.addRow(data);
                    }
                }
        }
        // setModel rebuilds the table's columns from the new model, so the Action renderer and
        // editor must be attached again after every model swap.
        jTable.setModel(dm);
        ButtonRenderer buttonRenderer = new ButtonRenderer();
        buttonRenderer.xmodel = this;
        jTable.getColumn("Action").setCellRenderer(buttonRenderer);
        ButtonEditor buttonEditor = new ButtonEditor(new JCheckBox());
        buttonEditor.xmodel= this;
        jTable.getColumn("Action").setCellEditor(buttonEditor);
        // Sizes the scroll viewport to the table's current preferred size, which now reflects the
        // new rows.
        jTable.setPreferredScrollableViewportSize(jTable.getPreferredSize());
        // Keeps the button column near 80 pixels and never wider than 90.
        jTable.getColumnModel().getColumn(0).setPreferredWidth(80);
        jTable.getColumnModel().getColumn(0).setMaxWidth(90);
        dm.fireTableDataChanged();
    }


    /**
     * Matches the task name exactly first, then in lower case. For example, keyword "bug" matches
     * "Fix Bug" through the second branch. The row whose ID equals activeTaskId shows "Stop"
     * instead of "Start".
     */
    public void searchATask(String keyword) {
        DefaultTableModel dm = new DefaultTableModel() {
            public boolean isCellEditable(int row, int column) {
                if(column == 0)     return true;
                else return false;
            }
        };

        dm.setDataVector(new Object[][]{}, new Object[]{"Action", "Task", "ID", "Project", "Project Id", "Code"});


        for (int i = 0;i < uList.size();i++) {
            String[]  data = new String[6];
            data[0] = "Start";
            HashMap obj = (HashMap) uList.get(i);
            String taskName = (String) obj.get("name");
            String taskId = Integer.toString((Integer) obj.get("id"));
            data[1] = taskName;
            data[2] = taskId;
            String projectName = "";
            String projectId = "";
            String code = null;
            try {
                Object[] projectObj = (Object[]) obj.get("project_id");
                int projId = (int) projectObj[0];
                projectName = (String) projectObj[1];

                projectId = Integer.toString(projId);
            } catch (ClassCastException e) {

            }
            data[3] = projectName;
            data[4] = projectId;
            code = (String) obj.get("code");
            if (code == null) {
                code = "";
            }
            data[5] = code;
            // Tasks without a project id are left out, the same rule syncTask and run apply.
            if(projectId.length() > 0) {
                if (taskName.contains(keyword)) {
                    // The ID cell was built from an Integer just above, so parsing it back cannot
                    // fail.
                    int dataInt = Integer.parseInt(data[2]);
                    if(activeTaskId == dataInt) {
                        data[0] = "Stop";
                    }
                    dm.addRow(data);
                } else {
                    String taskNameLC = taskName.toLowerCase();
                    String keyworkLC = keyword.toLowerCase();
                    if (taskNameLC.contains(keyworkLC)) {
                        int dataInt = Integer.parseInt(data[2]);
                        if(activeTaskId == dataInt) {
                            data[0] = "Stop";
                        }
                        dm.addRow(data);
                    }
                }
            }
        }
        jTable.setModel(dm);
        ButtonRenderer buttonRenderer = new ButtonRenderer();
        buttonRenderer.xmodel = this;
        jTable.getColumn("Action").setCellRenderer(buttonRenderer);
        ButtonEditor buttonEditor = new ButtonEditor(new JCheckBox());
        buttonEditor.xmodel= this;
        jTable.getColumn("Action").setCellEditor(buttonEditor);
        jTable.setPreferredScrollableViewportSize(jTable.getPreferredSize());
        jTable.getColumnModel().getColumn(0).setPreferredWidth(80);
        jTable.getColumnModel().getColumn(0).setMaxWidth(90);
        dm.fireTableDataChanged();
    }

    /**
     * Introspects the object's class, calls each readable property's getter, and keeps only
     * non-null results, sorted by property name in the TreeMap. The class's own "class" property
     * is included, because getClass is a read method. Getter failures and introspection failures
     * are silently dropped, giving a partial or empty map.
     */
    public Map<String, Object> getNonNullProperties(Object thingy) {
        Map<String, Object> nonNullProperties = new TreeMap<String, Object>();
        try {
            BeanInfo beanInfo = Introspector.getBeanInfo(thingy.getClass());
            for (PropertyDescriptor descriptor : beanInfo.getPropertyDescriptors()) {
                if (descriptor.getReadMethod() == null) continue;
                try {
                    Object propertyValue = descriptor.getReadMethod().invoke(thingy);
                    if (propertyValue != null) {
                        nonNullProperties.put(descriptor.getName(), propertyValue);
                    }
                } catch (IllegalArgumentException ignored) {
                } catch (IllegalAccessException ignored) {
                } catch (InvocationTargetException ignored) {
                }
            }
        } catch (IntrospectionException ignored) {
        }
        return nonNullProperties;
    }
    /**
     * Convert an array to an array of objects.
     * Arrays of primitives are boxed element by element; arrays of
     * non-primitives are cast.
     */
    static Object[] convertToObjectArray(final Object array) {
        // For a primitive component type each element is boxed through Array.get; for example,
        // int[]{1, 2} becomes Object[]{1, 2} holding Integers. Reference arrays such as String[]
        // are returned as the same array, cast through array covariance.
        Class ofArray = array.getClass().getComponentType();
        if (ofArray.isPrimitive()) {
            List ar = new ArrayList();
            int length = Array.getLength(array);
            for (int i = 0; i < length; i++) {
                ar.add(Array.get(array, i));
            }
            return ar.toArray();

        }
        else return (Object[]) array;
    }

    /**
     * Replaces uList with rpcService's task collection and rebuilds from scratch. Every Action cell
     * shows "Start".
     */
    public void syncTask() {
        DefaultTableModel dm = new DefaultTableModel() {
            public boolean isCellEditable(int row, int column) {
                if(column == 0)     return true;
                else return false;
            }
        };
        dm.setDataVector(new Object[][]{}, new Object[]{"Action", "Task", "ID", "Project", "Project Id", "Code"});

        // uList now refers to the list the client returns, so later additions in run() go into
        // that same list object.
        uList = rpcService.getTaskCollection();

        for (int i = 0;i < uList.size();i++) {

            String[]  data = new String[6];
            data[0] = "Start";
            HashMap obj = (HashMap) uList.get(i);
            String taskName = (String) obj.get("name");

            String taskId = Integer.toString((Integer) obj.get("id"));

            data[1] = taskName;
            data[2] = taskId;
            String projectName = "";
            String projectId = "";
            String code = null;
            try {
                 Object[] projectObj = (Object[]) obj.get("project_id");
                int projId = (int) projectObj[0];
                projectName = (String) projectObj[1];

                projectId = Integer.toString(projId);
            } catch (ClassCastException e) {

            }
            data[3] = projectName;
            data[4] = projectId;
            code = (String) obj.get("code");
            if(code==null) {
                code = "";
            }
            data[5] = code;

            // Only tasks that carry a project id become rows.
            if (projectId.length() >0){
                dm.addRow(data);
            }
        }

        jTable.setModel(dm);
        ButtonRenderer buttonRenderer = new ButtonRenderer();
        buttonRenderer.xmodel = this;
        jTable.getColumn("Action").setCellRenderer(buttonRenderer);
        ButtonEditor buttonEditor = new ButtonEditor(new JCheckBox());
        buttonEditor.xmodel= this;
        jTable.getColumn("Action").setCellEditor(buttonEditor);
        jTable.setPreferredScrollableViewportSize(jTable.getPreferredSize());
        jTable.getColumnModel().getColumn(0).setPreferredWidth(80);
        jTable.getColumnModel().getColumn(0).setMaxWidth(90);
        dm.fireTableDataChanged();
    }

    /**
     * Runs once on the "Fetching task" thread; the fetched rows are added on the event thread.
     * Rows are appended to the model already installed, not to a fresh one. uList is seeded only
     * while it is empty.
     */
    @Override
    public void run() {
        try {
                // Blocking network call, kept off the event thread.
                rpcService.getTask(uid, password);
                // invokeAndWait makes the thread wait until the rows are in the model, so the
                // sleep below starts only after the table is updated. Any exception inside the
                // lambda arrives wrapped as InvocationTargetException.
                SwingUtilities.invokeAndWait(() -> {
                DefaultTableModel tableModel = (DefaultTableModel) jTable.getModel();
                List list = rpcService.getTaskCollection();

                // An empty cache takes the fetched list itself; the contains check below then
                // finds every record already present.
                if (uList.size() == 0){
                    uList = list;
                }
                int rowCount = list.size();
                // Iterates the freshly fetched list, not uList.
                for (int i = 0;i < rowCount;i++) {
                    String[]  data = new String[6];
                    data[0] = "Start";
                    HashMap obj = (HashMap) list.get(i);
                    String taskName = (String) obj.get("name");

                    String taskId = Integer.toString((Integer) obj.get("id"));
                    data[1] = taskName;
                    data[2] = taskId;
                    String projectName = "";
                    String projectId = "";
                    String code = null;
                    try {
                        Object[] projectObj = (Object[]) obj.get("project_id");
                        int projId = (int) projectObj[0];
                        projectName = (String) projectObj[1];

                         projectId = Integer.toString(projId);
                    } catch (ClassCastException e) {

                    }
                    data[3] = projectName;
                        data[4] = projectId;


                    code = (String) obj.get("code");
                    if(code==null) {
                        code = "";
                    }
                    data[5] = code;
                    // HashMap equality compares contents, so a record equal to one already cached
                    // is not added twice.
                    if (!uList.contains(obj)){
                        uList.add(obj);
                    }
                    if (projectId.length() >0){
                        tableModel.addRow(data);
                    }
                }
                // The same model is set again, so the column renderer and editor set up by
                // initDataForTable stay in place only if that model is still installed.
                jTable.setModel(tableModel);
                tableModel.fireTableDataChanged();
                });
                // Interruption during this pause ends run() silently.
                Thread.sleep(500);
        } catch (InterruptedException e) {

        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (XmlRpcException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    public void start() {
        // The thread is created only on the first call and t is never cleared, so each instance
        // fetches at most once through start().
        if (t == null) {
            t = new Thread(this, "Fetching task");
            t.start();
        }
    }

    public void searchTask(String taskName) {

        for (int i = 0;i < uList.size();i++) {

            HashMap obj = (HashMap) uList.get(i);
            String name = (String) obj.get("name");

            if (name.contains(taskName)) {
            }

        }
    }

    /**
     * Installs an empty six-column model on the given table, which need not be jTable. Row height
     * 40 gives the Action buttons room. The time tracker is initialised only after the table is
     * ready.
     */
    public void initDataForTable(JTable table) {
        DefaultTableModel dm = new DefaultTableModel() {
            public boolean isCellEditable(int row, int column) {
                if(column == 0)     return true;
                else return false;
            }
        };
        dm.setDataVector(new Object[][]{}, new Object[]{"Action", "Task", "ID", "Project", "Project Id", "Code"});
        table.setModel(dm);
        ButtonRenderer buttonRenderer = new ButtonRenderer();
        buttonRenderer.xmodel = this;
        table.getColumn("Action").setCellRenderer(buttonRenderer);
        ButtonEditor buttonEditor = new ButtonEditor(new JCheckBox());
        buttonEditor.xmodel= this;
        table.getColumn("Action").setCellEditor(buttonEditor);
        table.setPreferredScrollableViewportSize(table.getPreferredSize());
        table.getColumnModel().getColumn(0).setPreferredWidth(80);
        table.getColumnModel().getColumn(0).setMaxWidth(90);
        table.setRowHeight(40);

        this.initTimeTracker();
    }

    private void initTimeTracker() {
        // The label is handed over before init() so the counter has somewhere to display from the
        // start.
        timesheetCount.setLabel(myTaskPage.getRecoredTimeLabel());
        timesheetCount.init();
    }

    public void stopTimeTracking() {
        // Flags are changed before editCellAt, so the editor already sees isRunningStatus false
        // and isStopTimeTracking true when the "stopTime" event reaches it.
        myTaskPage.pausingWorking();
        isRunningStatus = false;
        ActionEvent actionEvent = new ActionEvent(jTable,1000,"stopTime");
        isStopTimeTracking = true;
        jTable.editCellAt(selectedRowId,0,actionEvent);
        // Clears the client flag that startTimeTracking(int) checks before allowing a new start.
        myTaskPage.getParent().getRpcService().isRunningStatus=false;
    }

    /**
     * Refuses to start while the Odoo client reports a running task. A cancelled dialog (null)
     * returns without resuming the counter. An empty description still proceeds.
     */
    public void startTimeTracking(int selectedRow) {
        if (myTaskPage.getParent().getRpcService().isRunningStatus) {
            JOptionPane.showMessageDialog(myTaskPage.getParent(), "you must stop your current working task before start new one ");
        } else {
            // The dialog opens with no preset text, and a cancelled dialog returns null.
            String description = JOptionPane.showInputDialog(myTaskPage.getParent(), "Write the description", null);
            if (description  != null ) {
                // selectedRow indexes the model's data vector directly, so it must be a model row
                // index. A negative row skips the start, and the counter is not resumed.
                if (selectedRow > 0 || selectedRow == 0) {
                    // Cells are read by position: 1 task name, 2 task id, 3 project name, 4
                    // project id, 5 code.
                    DefaultTableModel tableModel = (DefaultTableModel) jTable.getModel();
                    Vector vector= tableModel.getDataVector();
                    Vector object = (Vector) vector.get(selectedRow);
                    String taskId =(String) object.get(2);
                    String projectIdStr = (String) object.get(4);
                    String taskCodeStr = (String) object.get(5);
                    String activeProjectName = (String) object.get(3);
                    String activeTaskName = (String) object.get(1);
                    myTaskPage.getSelectedTaskNameLabel().setText(activeTaskName);
                    myTaskPage.getSelectedProjectNameLabel().setText("project: "+ activeProjectName);
                    myTaskPage.getStopBtn().setLabel("Stop");

                    // Both ids must be numeric strings; rows built by syncTask, run and
                    // searchATask always include a project id.
                    int taskInt = Integer.parseInt(taskId);
                    int projectIdInt = Integer.parseInt(projectIdStr);
                    String newDescription = taskCodeStr +":"+ description;

                    // A task id of zero or less skips the employee check and starts nothing.
                    if (taskInt >0){
                        int employeeId= this.myTaskPage.getParent().getStoredEmployeeId();
                        // An employee id of zero only shows the message; the counter is not
                        // resumed.
                        if(employeeId == 0) {
                            JOptionPane.showMessageDialog(this.myTaskPage.getParent(),"Your employee id is zero. Contact Odoo team plz");

                        } else {
                        if (taskInt > 0) {
                            // The running task is recorded both on rpcService and on this table,
                            // and both copies are set together.
                            rpcService.activeTaskId = taskInt;
                            rpcService.activeProjectId = projectIdInt;
                            rpcService.runningProjectId = String.valueOf(projectIdInt);
                            rpcService.isRunningStatus = true;
                            rpcService.runningTaskName = activeTaskName;
                            rpcService.runningProjectName = activeProjectName;
                            rpcService.runningTaskCode = taskCodeStr;
                            // For example, code "T12" with description "fix login" gives "T12:fix
                            // login"; an empty code gives ":fix login".
                            rpcService.runningTaskDescription = taskCodeStr+":" + description;
                            activeProjectId = projectIdInt;
                            activeTaskId = taskInt;
                            isRunningStatus = true;
                            runningTaskCode = taskCodeStr;
                            myTaskPage.currentTimesheetDescription = taskCodeStr +":"+ description;
                                this.myTaskPage.currentTimeSheet = null;
                                // Submission runs before resetClock and resume, so the counter
                                // still holds its earlier value while submitRecordedTime runs.
                                this.myTaskPage.submitRecordedTime();
                            this.resetClock();
                            this.timesheetCount.resume();
                            myTaskPage.currentDescription.setText(taskCodeStr +":"+ description);

                                myTaskPage.timesheetDes.setText(taskCodeStr+":"+description);

                        }
                        }

                    }
                }
            }
        }
    }

    private void resetClock() {
        this.timesheetCount.resetTime();
    }

    /**
     * Resumes the counter and sends "startTime" to the Action cell of selectedRowId. Unlike the
     * overload above, it neither checks rpcService.isRunningStatus nor asks for a description.
     */
    public void startTimeTracking() {
        this.timesheetCount.resume();

        centerStartTimeTrackingClicked = true;
         ActionEvent actionEvent = new ActionEvent(jTable,1000,"startTime");
        jTable.editCellAt(selectedRowId,0,actionEvent);
        isRunningStatus = true;
        this.myTaskPage.getStopBtn().setLabel("Stop");
    }


    /**
     * Makes the same getTask call that run() makes, but on the caller's thread, and leaves the
     * table untouched.
     */
    public void fetchDataForTask(int uid,String password,int taskId) throws XmlRpcException, MalformedURLException {

        rpcService.getTask(uid,password);


    }
}
