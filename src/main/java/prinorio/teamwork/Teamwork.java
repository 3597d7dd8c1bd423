/*
 * Runs the main window, which starts on a login panel and, once showTaskTable is called, swaps it
 * for the task page; the add-task and settings panels are then shown and hidden over that page.
 * The frame keeps the user id and password in fields and holds the XML-RPC client, which it
 * configures through status flags and activeProjectId and queries for projects and tasks. A
 * Preferences node keeps the saved password, user id, user name, status filters and active project
 * id between runs. showTaskTable must run first, because addTask, settingClick and logoutAction
 * rely on taskP.projects, the project cache and taskTable that it fills.
 */
package prinorio.teamwork;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.MalformedURLException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.apache.xmlrpc.XmlRpcException;

public class Teamwork extends JFrame implements PropertyChangeListener{


    private static final String home = System.getProperty("java.io.tmpdir");
    private static final String localFileFullName = home + '/' + "keys.text";
    private static final Path file = Paths.get(localFileFullName);
    static final int blockOfTime = 10;
    /**
     * The settings combo and saveSetting read and write rpcService.activeProjectId, not this
     * field.
     */
    private int activeProjectId;
    /**
     * Read from preferences by initUserPass, and passed as the uid to every RPC call and to
     * TaskTable.
     */
    private int userId;
    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }



    public int getActiveProjectId() {
        return activeProjectId;
    }

    public void setActiveProjectId(int activeProjectId) {
        this.activeProjectId = activeProjectId;
    }


    private TaskTable taskTable;
    private LoginPage loginPage;
    /**
     * Created once in showTaskTable and shared by this frame, taskP and the TaskTable, so all
     * three see the same counter; resetTimer clears it on logout.
     */
    public TimesheetCount timesheetCount;
    public HashMap employInfo;
    public int employeeId;
    public String employeeName;
    public boolean employeeIsAssess;

    public TaskTable getTaskTable() {
        return taskTable;
    }
    private int runningTaskId;

    public void setTaskTable(TaskTable taskTable) {
        this.taskTable = taskTable;
    }

    private Capture capture;

    public Capture getCapture(){
        return capture;
    }
    public void setCapture(Capture c){
        this.capture = c;
    }


    private String username;

    /**
     * Its value is handed to the Capture built at the end of showTaskTable.
     */
    public String getRefineusername() {
        return refineusername;
    }

    public void setRefineusername(String refineusername) {
        this.refineusername = refineusername;
    }


    private String refineusername;
    private String password;
    private String mfa;



    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setMfa(String mfa) {
        this.mfa = mfa;
    }



    public String getPassword() {
        return password;
    }
    public OdooClient getRpcService() {
        return rpcService;
    }
    /**
     * Copies all five flags to the client for this session, but writes only four of them to
     * preferences; done is not stored, so settingClick has nothing to restore for it.
     */
    public void saveSetting(boolean all, boolean todo, boolean inprogress, boolean qa, boolean done){
        rpcService.statusAll = all;
        rpcService.statusTodo = todo;
        rpcService.statusInprogress = inprogress;
        rpcService.statusQa = qa;
        rpcService.statusDone = done;
        prefs.put("status_all", String.valueOf(all));
        prefs.put("status_todo", String.valueOf(todo));
        prefs.put("status_inprogress", String.valueOf(inprogress));
        prefs.put("status_qa", String.valueOf(qa));
        // Stores whatever id the settings combo listener last set on the client; the constructor
        // and settingClick read this key back.
        prefs.put("active_proj_id" , String.valueOf(rpcService.activeProjectId));


    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Serial.
     */
    private static final long serialVersionUID = 1L;

    private JLabel labelUsername = new JLabel("Username:");
    private JLabel labelPassword = new JLabel("Password:");
    private JTextField fieldUsername = new JTextField(30);
    private JPasswordField fieldPassword = new JPasswordField(30);

    String text = "Enter memo";


    private JTextArea task = new JTextArea(text,15,40);
    private JButton changeMemo = new JButton("Change Memo");

    private JButton buttonUpload= new JButton("Sign in");

    /**
     * Odoo XML-RPC client.
     */
    private OdooClient rpcService;

    /**
     * Login panel.
     */
    private JPanel loginPanel;

    private JScrollPane taskPanel ;

    private taskPage taskP;
    private AddNewTast addNewTast;
    private JPanel addTaskPanel;
    private Preference preferencePage;
    private JPanel settingPanel;
    public String selectedProject;

    public void setRpcService(OdooClient rpcService){
        this.rpcService = rpcService;
    }

    public taskPage getTaskP() {
        return taskP;
    }
    /**
     * The node is chosen by the package of LoginPage.class, so any class in prinorio.teamwork that
     * asks for its package node shares this store.
     */
    Preferences prefs = Preferences.userNodeForPackage(LoginPage.class);
    /**
     * PREF_NAME holds the saved password that the constructor loads, and PREF_USER holds the user
     * id as text, which initUserPass parses.
     */
    String PREF_NAME = "mn_ps";
    String PREF_USER = "mn_user";
    String PREF_JOB_ID = "mn_jobid";
    String PREF_EMPLOYEE_ID = "mn_employeeid";
    String PREF_EMPLOYEE_NAME= "mn_employeename";


    private static void init(){


    }
    /**
     * Constructor.
     */
    public Teamwork() {
        super("Northwind Team Work");
        // Each child page gets this frame as its parent so it can reach the frame's methods.
        taskP = new taskPage();
        taskP.setParent(this);
        rpcService = new OdooClient();
        addNewTast = new AddNewTast();
        addNewTast.setParent(this);
        preferencePage = new Preference();
        preferencePage.setParent(this);
        setLayout(new GridBagLayout());

        buttonUpload.addActionListener (new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                buttonUploadActionPerformed(event);
            }
        });

        task.setVisible(false);
        changeMemo.setVisible(false);

        // The login page is kept in a field so logoutAction can clear it, and its panel is the
        // first content shown.
        LoginPage loginPage = new LoginPage();
        loginPage.setParent(this);
        this.loginPage = loginPage;
        loginPanel = loginPage.getter();


        // set up main frame
        this.getContentPane().setPreferredSize(new Dimension(1000,800));

        // An empty value means no project was saved; a value that is not numeric would throw
        // NumberFormatException out of the constructor.
        String active_proj_id = prefs.get("active_proj_id", "");
        if(!active_proj_id.equals("")){
            rpcService.activeProjectId = Integer.parseInt(active_proj_id);
        }

        // Prefills the login fields from the stored password and the "timesheet_user_name" key;
        // logoutAction clears the password key only, so the name stays prefilled.
        String password = prefs.get(PREF_NAME, "");
        String userName = prefs.get("timesheet_user_name", "");

        this.getContentPane().add(loginPage.getter());
        loginPage.getTextField1().setText(userName);
        loginPage.getPasswordField1().setText(password);

        // pack must come before setLocationRelativeTo(null), because centering uses the packed
        // size.
        pack();
        setLocationRelativeTo(null);
        setDefaultCloseOperation(EXIT_ON_CLOSE);
    }
    /**
     * A missing key falls back to "0"; after logout the key holds "", whose parse throws, and the
     * catch prints it and leaves userId unchanged.
     */
    private void initUserPass(){
        String userIdStr;
        try{
            userIdStr= prefs.get(PREF_USER, "0");
            int useId = Integer.parseInt(userIdStr);
            this.setUserId(useId);
        }

        catch (NumberFormatException exp){
            System.out.println(exp.toString());
        }
    }



    public String getStoredUserName(){
        return this.getRpcService().getEmployeeName();
    }

    /**
     * Returns 0 both when the client has no id and after showing the warning dialog, so callers
     * must treat 0 as no id.
     */
    public int getStoredEmployeeId(){
        if(rpcService.getEmployeeId() != 0 ){
            return rpcService.getEmployeeId();
        }else{
            JOptionPane.showMessageDialog(this, "Your employee id is zero. Contact Odoo team plz");
        }
        return 0;
    }

    /**
     * Event handler for button Upload.
     */
    private void buttonUploadActionPerformed(ActionEvent event) {
        try {
           this.rpcService.login();
        } catch (XmlRpcException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

    }



    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if ("progress" == evt.getPropertyName()) {
            int progress = (Integer) evt.getNewValue();
        }
    }

    /**
     * Create a Teamwork object and show it.
     *
     * @param args
     *            Default command-line arguments.
     */
    public static void main(String[] args) {
        // If setting the system look and feel fails, the exception is dropped and the default look
        // is kept; the frame is then built on the event dispatch thread.
        try {
            init();
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {

        }
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                Teamwork app = new Teamwork();
                app.setVisible(true);
            }
        });


    }
    /**
     * Removes the login panel, then builds a new TaskTable and cross-links it with the shared
     * counter and taskP before loading projects and starting the table.
     */
    public void showTaskTable(){
        if (this.loginPanel != null){
            this.getContentPane().remove(loginPanel);
        }
        taskP.getRootPanel().setPreferredSize(new Dimension(1000,800));
        System.out.println("===> width , height");
        System.out.println(this.getContentPane().getWidth());
        System.out.println(this.getContentPane().getHeight());
        JTable mytaskTable = taskP.getTable1();
        // Reused on later logins, so the counter's state survives until resetTimer clears it.
        if(this.timesheetCount == null){
            this.timesheetCount = new TimesheetCount();

        }
        TaskTable taskTable = new TaskTable(rpcService, mytaskTable, taskP, this.timesheetCount);
        this.setTaskTable(taskTable);
        this.timesheetCount.taskPage = taskP;
        taskP.timesheetCount = this.timesheetCount;
        taskP.taskTable = taskTable;

        // get user name for displaying in user name page
        String userName = getStoredUserName();

        taskP.getUsername().setText(userName);
        taskTable.setPassword(this.getPassword());
        taskTable.setUid(this.getUserId());
        try {
            // getAllProject fills the client's project cache, which getProjects reads right after;
            // on failure the error is printed and taskP.projects keeps its old value.
            this.rpcService.getAllProject(this.getUserId(), this.getPassword());

            taskP.projects = this.rpcService.getProjects();
        } catch (XmlRpcException e1) {
            e1.printStackTrace();
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
        }

        taskTable.initDataForTable(mytaskTable);
        taskTable.start();
        this.getContentPane().add(taskP.getRootPanel());
        this.setCapture(new Capture(this.getRefineusername()));


        repaint();
        pack();
        // show() is the older equivalent of setVisible(true).
        show();


    }

    /**
     * The panel is built and its projects are loaded from the client cache only on the first call;
     * later calls just reveal it, so the project list is not refreshed.
     */
    public void addTask(){
        taskP.getRootPanel().setVisible(false);
        if(this.addTaskPanel == null){
            JPanel rootP = addNewTast.getRootPanel();
            rootP.setPreferredSize(new Dimension(1000,800));
            System.out.println("===> width , height");
            System.out.println(this.getContentPane().getWidth());
            System.out.println(this.getContentPane().getHeight());
            this.getContentPane().setLayout(new GridBagLayout());
            GridBagConstraints c =  new GridBagConstraints();
            c.fill = GridBagConstraints.VERTICAL;
            c.gridx = 1;
            c.gridy = 1;

            this.getContentPane().add(rootP, c);
            this.addTaskPanel = rootP;
            addNewTast.setProjects(this.rpcService.getProjects());
            addNewTast.setProjectList(this.rpcService.getProjectList());
            addNewTast.setDataForProjectCombo();

        }else{
            this.addTaskPanel.setVisible(true);
        }

        repaint();
        pack();
        show();
    }

    /**
     * Builds the settings panel once from taskP.projects, so showTaskTable must have loaded
     * projects; later calls only reveal the panel.
     */
    public void settingClick(){
        taskP.getRootPanel().setVisible(false);
        if(settingPanel == null){
            JPanel rootP = preferencePage.getRootPanel();
            List<String> projectNames = new ArrayList<>();
            for (int i = 0 ; i < this.getTaskP().projects.length ; i++){
                projectNames.add(this.getTaskP().projects[i]);
            }
            FilterComboBox acb = new FilterComboBox(projectNames);
            int selectedIndex = 0;
            String active_proj_id = prefs.get("active_proj_id", "0");
            // Default "0" means no saved project and leaves index 0 selected.
            int active_proj_idInt = Integer.parseInt(active_proj_id);
            if (!active_proj_id.equals("0")){
                List projectList =  rpcService.getProjectList();
                // The index found in getProjectList is applied to a combo filled from
                // taskP.projects, so both lists must be in the same order; for example, a stored
                // "7" with ids [3, 7, 9] selects index 1, and the last match wins.
                for (int i = 0; i < projectList.size() ; i++){
                    HashMap project = (HashMap) projectList.get(i);
                    int id = (Integer) project.get("id");
                    if(id == active_proj_idInt){
                        selectedIndex = i;
                    }

                }
            }
            acb.setSelectedIndex(selectedIndex);
            preferencePage.getComboContainer().add(acb);

            // set for status checkbox
            String s_all = prefs.get("status_all", "");
            // A checkbox is only ever ticked here and never cleared, so a stored "false" leaves
            // its current state.
            if (s_all.equals("true")){
                preferencePage.getAllStatusCheckBox().setSelected(true);
            }
            String status_todo = prefs.get("status_todo", "");
            if (status_todo.equals("true")){
                preferencePage.getToDoCheckBox().setSelected(true);
            }
            String status_inprogress = prefs.get("status_inprogress", "");
            if (status_inprogress.equals("true")){
                preferencePage.getInProgressCheckBox().setSelected(true);
            }

            String status_qa = prefs.get("status_qa", "");
            if (status_qa.equals("true")){
                preferencePage.getQACheckBox().setSelected(true);
            }


            // On each new selection this stores the name under mn_prjname and maps it to an id by
            // name, the last match winning; active_proj_id is persisted only when saveSetting
            // runs.
            acb.addItemListener(new ItemListener(){
                public void itemStateChanged(ItemEvent e){
                    if ( e.getStateChange() == ItemEvent.SELECTED )
                    {
                        String selectedName = acb.getSelectedItem().toString();
                        String PREF_PROJECT = "mn_prjname";
                        prefs.put(PREF_PROJECT, selectedName );
                        Teamwork.this.preferencePage.selectedProject = selectedName;


                        for(int i = 0; i< rpcService.getProjectList().size(); i++){
                            HashMap obj = (HashMap) rpcService.getProjectList().get(i);
                            String projName = (String) obj.get("name");
                            int projectId = (Integer) obj.get("id");
                            if(projName.equals(selectedName)){
                                rpcService.activeProjectId= projectId;
                            }
                        }

                    }
                }

            });
            this.getContentPane().add(rootP);

            settingPanel = rootP;
            settingPanel.setVisible(true);
        }else{
            settingPanel.setVisible(true);
        }

        repaint();
        pack();
        show();
    }

    /**
     * A project_id of 0 means use the first cached project; if the list is empty or its id is not
     * an Integer, projId stays 0 and the form is reset with an error. For example, 0 with a first
     * project whose id is 5 creates the task in 5, and -3 goes straight to the error path.
     */
    public void callSaveTask(String title, String des, String dueDate, String startDate, int project_id){
        try {
            if (project_id == 0){
                int projId = 0;

                List arrayList = this.rpcService.getProjectList();
                try{
                    HashMap firstProj = (HashMap) arrayList.get(0);
                    // Casting the map value to int unboxes it as an Integer, so another type
                    // throws ClassCastException.
                    projId = (int) firstProj.get("id");
                } catch(ClassCastException | IndexOutOfBoundsException exep){

                }

                project_id = projId;
            }
            if(project_id <=0){
                addNewTast.resetAfterError();
            } else{
                // The user id is passed both as the login uid and as the final argument; on
                // success the table restarts and the form returns to the main page.
                this.rpcService.createTask(this.getUserId(), this.getPassword(), title, des , dueDate, startDate , project_id, this.getUserId());
                getTaskTable().start();
                backToMainPage();
                this.resetSaveTaskPage();
            }

        } catch (XmlRpcException e1) {
            addNewTast.resetAfterError();
            e1.printStackTrace();
        } catch (MalformedURLException e1) {
            addNewTast.resetAfterError();
            e1.printStackTrace();
        }
        catch (ClassCastException e2){
            addNewTast.resetAfterError();
            e2.printStackTrace();
        }


    }
    public void resetSaveTaskPage(){
        addNewTast.resetAfterSavingSuccessfully();
    }
    public void searchTask(){

    }
    /**
     * Refetches tasks before syncTask updates the table, and expects addTask to have created
     * addTaskPanel, since it hides that panel without a null check.
     */
    public void backToMainPage(){
        taskP.getRootPanel().setVisible(true);

        try {
            this.rpcService.getTask(this.getUserId(), this.getPassword());
        } catch (XmlRpcException e1) {
            e1.printStackTrace();
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
        }

        taskP.taskTable.syncTask();
        this.addTaskPanel.setVisible(false);
        taskP.getRootPanel().setPreferredSize(new Dimension(1200, 1200));
        repaint();
        pack();
        show();
    }

    /**
     * Expects settingClick to have created settingPanel.
     */
    public void backToMainPageFromSetting(){
        taskP.getRootPanel().setVisible(true);
        settingPanel.setVisible(false);

        repaint();
        pack();
        show();
    }

    /**
     * Clears the user id and password in memory, on the login page and in preferences, then swaps
     * the task page out for the login panel.
     */
    public void logoutAction(){
        this.setUserId(0);
        this.setPassword(null);
        loginPage.setPassword(null);
        loginPage.setUserId(0);
        prefs.put(PREF_NAME, "");
        prefs.put(PREF_USER, "");
        this.getContentPane().add(loginPanel);
        this.loginPanel.setPreferredSize(new Dimension(1000,1000));
        this.getContentPane().remove(taskP.getRootPanel());

        repaint();
        pack();
        show();

        // reset timer

        resetTimer();



    }

    /**
     * Needs the taskTable built by showTaskTable; it zeroes the shared counter and puts the button
     * and labels back to their idle state.
     */
    private void resetTimer(){

        taskTable.timesheetCount.resetTime();
        taskP.stopBtn.setText("Start");
        taskP.getSelectedProjectNameLabel().setText("");
        taskP.getSelectedTaskNameLabel().setText("");
        taskP.getRecoredTimeLabel().setText("");

    }



}
