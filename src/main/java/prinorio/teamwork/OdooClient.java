/*
 * Wraps XML-RPC calls to a remote server's common and object endpoints: logging an employee in,
 * listing projects and tasks, creating tasks, and starting, pausing and updating timesheet lines.
 * Apart from login, each method that calls out builds its own Apache XML-RPC client from the url
 * field and sends the db name, numeric uid and password with every execute_kw call. odooLogin must
 * therefore run first to obtain the uid the other methods take as an argument. getAllProject fills
 * projects, projectList and a default activeProjectId, which getTask then uses as its project
 * filter along with the status flags. createTimeSheet and pauseTimesheet flip isRunningStatus,
 * which establishArrayTask reads with activeTaskId and the running* fields to list the running
 * task ahead of the fetched ones.
 */
package prinorio.teamwork;

import static java.util.Arrays.asList;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

public class OdooClient {




    /**
     * The server base address is read from a system property when the instance is created, with a
     * fixed fallback, and each endpoint path is appended to it.
     */
    private String url                                  = System.getProperty("odoo.url", "https://odoo.example");

    /**
     * Fixed database name sent as the first argument of every authenticate and execute_kw call
     * made through the fields.
     */
    private String db                                   = "odoomagenest13";
    private String[] projects;
    private List projectList;

    /**
     * Holds the fetched task records as maps; establishArrayTask replaces it after every getTask,
     * possibly with the running task prepended.
     */
    private List<HashMap> taskCollection ;

    /**
     * Record of the logged-in employee from the last odooLogin, or a map holding only id 0 when no
     * employee matched.
     */
    public HashMap employInfo;

    /**
     * Project filter for getTask; getAllProject sets it to the first returned project's id only
     * while it is zero or negative.
     */
    public int activeProjectId ;
    public int filteredProjectName;
    /**
     * When set, getTask ignores the other status flags and fetches all active tasks of the project
     * through plain search_read.
     */
    public boolean statusAll;
    public boolean statusQa;
    public boolean statusInprogress;
    public boolean statusDone;
    public boolean statusTodo;

    /**
     * Id of the running task; establishArrayTask only prepends the running entry when this is
     * positive and isRunningStatus is set.
     */
    public int activeTaskId ;

    public String[] getProjects() {
        return projects;
    }

    public void setProjects(String[] projects) {
        this.projects = projects;
    }

    public List getProjectList() {
        return projectList;
    }

    public void setProjectList(List projectList) {
        this.projectList = projectList;
    }

    public List getTaskCollection() {
        return taskCollection;
    }

    public void setTaskCollection(List taskCollection) {
        this.taskCollection = taskCollection;
    }

    private int employeeId;
    private String employeeName ;
    private boolean employeeIsAssess;
    public String runningTaskDescription;
    public int selectedRowId;


    /**
     * Set by createTimeSheet and cleared by pauseTimesheet after their remote calls succeed.
     */
    public boolean isRunningStatus;
    public String runningProjectId;
    public String runningTaskName;
    public String runningProjectName;
    public String runningTaskCode;
    public String runningStatus;

    public int getEmployeeId() {
        return employeeId;
    }

    public void setEmployeeId(int employeeId) {
        this.employeeId = employeeId;
    }

    public String getEmployeeName() {
        return employeeName;
    }

    public void setEmployeeName(String employeeName) {
        this.employeeName = employeeName;
    }

    public boolean isEmployeeIsAssess() {
        return employeeIsAssess;
    }

    public void setEmployeeIsAssess(boolean employeeIsAssess) {
        this.employeeIsAssess = employeeIsAssess;
    }

    /**
     * Authenticates against the common endpoint with the mfa code passed in the context map, then
     * reads at most one employee whose user_id equals the returned uid. The reply is cast to int,
     * so a non-integer reply raises ClassCastException. BooleanUtils.toBoolean treats any non-zero
     * uid as success, so the method returns the uid, or 0 when it was 0.
     */
    public int odooLogin(String username,String password, String mfa) throws XmlRpcException, MalformedURLException, ClassCastException {
        XmlRpcClient client = new XmlRpcClient();
        final XmlRpcClientConfigImpl common_config = new XmlRpcClientConfigImpl();
        common_config.setServerURL(new URL(String.format("%s/xmlrpc/2/common", url)));
        int uid = (int) client.execute(common_config, "authenticate",
                asList(db, username, password, new HashMap<String, Object>() {{
                    put("tfa_code", mfa);
                }}));
        boolean success = BooleanUtils.toBoolean(uid);

        final XmlRpcClient models = new XmlRpcClient() {{
            setConfig(new XmlRpcClientConfigImpl() {{
                setServerURL(new URL(String.format("%s/xmlrpc/2/object",
                        url)));
            }});
        }};

        List employees =   Arrays.asList((Object[])
                models.execute("execute_kw" , Arrays.asList(db, uid,  password,"hr.employee", "search_read", Arrays.asList(Arrays.asList(Arrays.asList (
                        "user_id", "=", uid
                ))) ,
                        new HashMap() {{ put("fields", Arrays.asList(new String[] {"name" , "create_date","active", "job_title","job_id","id","department_id"})); put("limit" , 1); }} ))) ;
        // The employee lookup runs before the success check. A user with no linked employee gets
        // an empty result and employee id 0.
        employInfo = employees.isEmpty() ? new HashMap() {{ put("id", 0); }} : (HashMap) employees.get(0);
        // The cast fails if the employee record carries no integer id; on the empty-result
        // fallback the id is 0 and the name becomes null.
        setEmployeeId((int) employInfo.get("id"));
        setEmployeeName((String) employInfo.get("name"));
        if (success) {
            return uid;
        } else {
            return 0;

        }
    }
    /**
     * Authenticates without a context and casts the reply to boolean, so it returns normally only
     * when the server replies with a Boolean; an integer uid raises ClassCastException.
     */
    public boolean odooLoginForIncorrectUID(String username,String password) throws XmlRpcException, MalformedURLException, ClassCastException {
        XmlRpcClient client = new XmlRpcClient();
        final XmlRpcClientConfigImpl common_config = new XmlRpcClientConfigImpl();
        common_config.setServerURL(new URL(String.format("%s/xmlrpc/2/common", url)));
        boolean uid = (boolean) client.execute(common_config, "authenticate",
                asList(db, username, password, Collections.emptyMap()));
        return uid;

    }

    /**
     * Fetches up to 500 active tasks of the current user in activeProjectId and passes them to
     * establishArrayTask. activeProjectId should be set first, normally by getAllProject.
     */
    public void getTask(int uid, String password) throws XmlRpcException, MalformedURLException {

        final XmlRpcClient models = new XmlRpcClient() {{
            setConfig(new XmlRpcClientConfigImpl() {{
                setServerURL(new URL(String.format("%s/xmlrpc/2/object",
                        url)));
            }});
        }};
        List statusList = new ArrayList();
        statusList.add(asList("stage_type", "=", "inprogress"));
        if(statusTodo){
            statusList.add(asList("stage_type", "=", "todo"));
        }
        if(statusQa){
            statusList.add(asList("stage_type", "=", "qa"));

        }

        if(statusAll){
            Object taskTimeSheet =  models.execute("execute_kw" , Arrays.asList(db, uid,  password,"project.task", "search_read", Arrays.asList(Arrays.asList(
                    Arrays.asList (
                            "active", "=",true), Arrays.asList (
                            "user_id", "=",uid), Arrays.asList (
                            "project_id", "=",activeProjectId))) ,
                    new HashMap() {{ put("fields", Arrays.asList(new String[] {"name","project_id","code","create_date","date_end","priority","stage_id" })); put("limit" , 500); }} ));
            List tasks = asList((Object[]) taskTimeSheet);
            setTaskCollection(tasks);
            establishArrayTask(tasks);
        }else{
            // Three fixed conditions plus one per status. Example: with statusTodo set and
            // statusQa clear, statusList holds 2 entries and the domain holds 5.
            int length = statusList.size()+3;
            List[] domain = new List[length];
            domain[0] = Arrays.asList("active", "=",true);
            domain[1] = Arrays.asList("user_id", "=",uid);
            domain[2] = Arrays.asList("project_id", "=",activeProjectId);

            for (int i = 0; i <statusList.size();i++){
                // Arrays.asList on a single List wraps it, so each status condition is nested one
                // level deeper than the three fixed ones.
                domain[i+3]  =  Arrays.asList((List) statusList.get(i));
            }
            // Uses the custom timesheet_app_search_read method rather than search_read, so the
            // server must provide it on project.task.
            Object taskTimeSheet =  models.execute("execute_kw" , Arrays.asList(db, uid,  password,"project.task", "timesheet_app_search_read", Arrays.asList(Arrays.asList(domain)) ,
                    new HashMap() {{ put("fields", Arrays.asList(new String[] {"name","project_id","code","create_date","date_end","priority","stage_id" })); put("limit" , 500); }} ));

            List tasks = asList((Object[]) taskTimeSheet);
            // The collection set here is replaced right away inside establishArrayTask.
            setTaskCollection(tasks);
            establishArrayTask(tasks);
        }
    }

    /**
     * Copies the records into an array, stores the array-backed list as taskCollection and returns
     * the array. A record for the running task is not removed from the list, so it can appear
     * twice.
     */
    public HashMap[] establishArrayTask(List list) {
        if(isRunningStatus && activeTaskId > 0){
            // One extra slot for the running entry. Example: 3 fetched tasks give an array of 4,
            // with fetched task j at index j+1.
            HashMap[] arrayTask = new HashMap[list.size()+1];

            // the running task is always put first
            HashMap activeHashMapTask = new HashMap();
            activeHashMapTask.put("name", runningTaskName);
            activeHashMapTask.put("id", activeTaskId);
            // Mirrors the [id, name] pair the server returns for project_id. The first slot holds
            // the String runningProjectId when set and the Integer 0 otherwise.
            Object[] projectObj = new Object[2];
            if(runningProjectId ==null){
                projectObj[0]=0;
            }
            else{
                projectObj[0]=runningProjectId;
            }
            projectObj[1]=runningProjectName;
            activeHashMapTask.put("project_id",projectObj);

            arrayTask[0] = activeHashMapTask;



            for (int j = 0; j < list.size(); j++) {
                HashMap element = (HashMap) list.get(j);
                arrayTask[j+1] = element;
            }
            taskCollection = Arrays.asList(arrayTask);


            return arrayTask;

        }

        else {
            HashMap[] arrayTask = new HashMap[list.size()];
            for (int j = 0; j < list.size(); j++) {
                HashMap element = (HashMap) list.get(j);
                arrayTask[j] = element;
            }
            taskCollection = Arrays.asList(arrayTask);
            return arrayTask;
        }
    }


    /**
     * Reads up to 500 active projects, keeps the raw records in projectList and builds projects as
     * their names in the same order, so index i of one matches index i of the other. An empty
     * result leaves activeProjectId unchanged.
     */
    public void getAllProject(int uid, String password) throws XmlRpcException, MalformedURLException {

        final XmlRpcClient models = new XmlRpcClient() {{
            setConfig(new XmlRpcClientConfigImpl() {{
                setServerURL(new URL(String.format("%s/xmlrpc/2/object",
                        url)));
        }});
        }};
        List projectRecords =   Arrays.asList((Object[])
                models.execute("execute_kw" , Arrays.asList(db, uid,  password,"project.project", "search_read", Arrays.asList(Arrays.asList(Arrays.asList (
                        "active", "=", true
                ))) ,
                        new HashMap() {{ put("fields", Arrays.asList(new String[] {"name" , "id"})); put("limit" , 500); }} ))) ;


        setProjectList(projectRecords);

        List<String> projectNames = new ArrayList<>();

        for (int i= 0;i<projectRecords.size();i++) {
            HashMap obj = (HashMap) projectRecords.get(i);
            String projName = (String) obj.get("name");
            // Only the first record can take this branch, since the assignment makes
            // activeProjectId positive when the id is positive; a positive existing selection is
            // kept.
            if(activeProjectId <=0){
                activeProjectId  = (int) obj.get("id");
            }
            projectNames.add ( projName);


        }
        String [] simpleArray = new String[projectNames.size()];

        projectNames.toArray(simpleArray);
        setProjects(simpleArray);

    }

    /**
     * Creates a task and returns the new record id from the reply. The date strings are sent
     * exactly as given, so callers must already use the server's date format.
     */
    public Integer createTask(int uid, String password, String title, String description, String dueDate,String startDate, int project_id, int user_id) throws XmlRpcException, MalformedURLException, ClassCastException {
        final XmlRpcClient models = new XmlRpcClient() {{
            setConfig(new XmlRpcClientConfigImpl() {{
                setServerURL(new URL(String.format("%s/xmlrpc/2/object",
                        url)));
        }});
    }};

    Integer id =  (Integer) models.execute("execute_kw" , asList(db, uid,  password,"project.task", "create",
            Arrays.asList((new HashMap(){{ put("name" , title);put("description", description);put("date_deadline", dueDate);put("predict_date_start", startDate);put("project_id", project_id);put("user_id", user_id); }}))));

        return id;


}

    /**
     * Does nothing unless model is non-null with a positive task_id. If the first call throws, the
     * task is not marked as stopped and isRunningStatus stays set.
     */
    public void pauseTimesheet(int uid,String password,TimeSheet model) throws XmlRpcException, MalformedURLException {
        final XmlRpcClient models = new XmlRpcClient() {{
            setConfig(new XmlRpcClientConfigImpl() {{
                setServerURL(new URL(String.format("%s/xmlrpc/2/object",
                        url)));
        }});
        }};
        if (model != null  &&  model.task_id> 0){
            // Sends the timesheet name as the description through the custom
            // update_timesheet_from_other_app method before the task is marked as not being worked
            // on.
            models.execute("execute_kw", asList(db, uid, password,
                    "account.analytic.line", "update_timesheet_from_other_app", asList(
                            asList(model.timesheet_id),
                            new HashMap() {{
                                put("description", model.name);

                            }})));
            models.execute("execute_kw", asList(db, uid, password,
                    "project.task", "write", asList(
                            asList(model.task_id),
                            new HashMap() {{
                                put("is_user_working", false);
                            }})));

            isRunningStatus = false;
        }

    }


    /**
     * Creates a timesheet line with zero duration for the given employee and marks its task as
     * being worked on, then sets isRunningStatus. model must be non-null because its fields are
     * read while the create arguments are built.
     */
    public Integer createTimeSheet(int uid, String password, int employeeId, TimeSheet model) throws XmlRpcException, MalformedURLException, ClassCastException {
                final XmlRpcClient models = new XmlRpcClient() {{
                    setConfig(new XmlRpcClientConfigImpl() {{
                        setServerURL(new URL(String.format("%s/xmlrpc/2/object",
                                url)));
                }});
            }};

            Integer id = (Integer) models.execute("execute_kw", asList(db, uid, password,
                    "account.analytic.line", "create", Arrays.asList((new HashMap() {{
                        put("name", model.name);
                        put("date", model.date );
                        put("project_id", model.project_id);
                        put("task_id", model.task_id );
                        // The zero duration is sent as the string "0", not as a number.
                        put("unit_amount", "0");
                        put("user_id", uid);
                        put("employee_id", employeeId);
            }}))));
            models.execute("execute_kw", asList(db, uid, password,
                    "project.task", "write", asList(
                            asList(model.task_id),
                             new HashMap() {{ put("is_user_working", true); }})));

            isRunningStatus = true;

            return id;

    }


    public boolean updateTimesheet(int uid, String password, TimeSheet model) throws XmlRpcException, MalformedURLException, ClassCastException, ParseException {
                final XmlRpcClient models = new XmlRpcClient() {{
                    setConfig(new XmlRpcClientConfigImpl() {{
                        setServerURL(new URL(String.format("%s/xmlrpc/2/object",
                                url)));
                }});
            }};


            // The reply is cast to String, so a reply of any other type raises ClassCastException.
            String sdatetime =(String) models.execute("execute_kw", asList(db, uid, password,
                    "account.analytic.line", "update_timesheet_from_other_app", asList(
                            asList(model.timesheet_id),
                            new HashMap() {{ put ("description", model.name );

            }})));
        // true only when the returned time lies strictly between 05:30 and 05:46 of that day
        if(sdatetime.length()>16){
            // The first 10 characters are taken as the day and the first 16 as "yyyy-MM-dd HH:mm";
            // a prefix that does not match raises ParseException. A reply of 16 characters or
            // fewer returns false.
            String daySt = sdatetime.substring(0,10);
            String refineStr = sdatetime.substring(0,16);
            String minLunch = daySt + " 05:30";
            String maxLunch = daySt + " 05:46";
            SimpleDateFormat formatter1=new SimpleDateFormat("yyyy-MM-dd HH:mm");
            // Seconds are dropped before comparing. A reply at 05:45:59 becomes 05:45 and returns
            // true, while 05:46:10 becomes 05:46 and returns false. All three values are parsed in
            // the same default time zone, so the comparison does not depend on it.
            Date date1=formatter1.parse(refineStr);
            Date minLunchDate =formatter1.parse(minLunch);
            Date maxLunchDate =formatter1.parse(maxLunch);

            if(  date1.compareTo(minLunchDate)> 0){
                if ( maxLunchDate.compareTo(date1)> 0){
                    return  true;
                }
                else  return false;
            }
            else{
                return  false;

            }


        }

        return  false;

    }

    /**
     * Authenticates with fixed local credentials and database, then checks read access on partners
     * without raising, searches partners that are both companies and customers, and searches up to
     * 500 active tasks of that user.
     */
    public void login() throws XmlRpcException, MalformedURLException {
        XmlRpcClient client = new XmlRpcClient();
        String url = "http://127.0.0.1:8069";
        String db = "demo";
        String username = "admin";
        String password = "admin";
        final XmlRpcClientConfigImpl common_config = new XmlRpcClientConfigImpl();
        common_config.setServerURL(new URL(String.format("%s/xmlrpc/2/common", url)));
        int uid = (int) client.execute(common_config, "authenticate",
                asList(db, username, password, Collections.emptyMap()));
        final XmlRpcClient models = new XmlRpcClient() {{
            setConfig(new XmlRpcClientConfigImpl() {{
                setServerURL(new URL(String.format("%s/xmlrpc/2/object",
                        url)));
        }});
        }};
        models.execute("execute_kw", asList(db, uid, password,
                "res.partner", "check_access_rights", asList("read"),
                new HashMap() {{
                    put("raise_exception", false);
                }}));

        List list =  asList((Object[])
                models.execute("execute_kw" , asList(db, uid,  password,"res.partner", "search_read", Arrays.asList(Arrays.asList(Arrays.asList(
                        "is_company", "=", true), Arrays.asList
                        ("customer", "=", true
                        )))) ));


        List list2 =  asList((Object[])
                models.execute("execute_kw" , asList(db, uid,  password,"project.task", "search_read", Arrays.asList(Arrays.asList(Arrays.asList (
                        "active", "=", true), Arrays.asList (
                        "user_id", "=",uid))) ,
                        new HashMap() {{ put("fields", asList(new String[] {"name","project_id" })); put("limit" , 500); }} ))) ;

    }


    /**
     * Assigns fixed connection values to locals only; no field changes and no remote call is made.
     */
    public void getInfo() {

        String url = "http://127.0.0.1:8069";
        String db = "demo";
        String username = "admin";
        String password = "admin";
    }

}
