/*
 * Holds one timesheet entry's fields, with its amount kept as text that starts at "0".
 */
package prinorio.teamwork;

public class TimeSheet {
    public int timesheet_id;
    public boolean isNew;
    public String name;
    public int project_id;
    public int task_id;
    public String date;
    public String unit_amount = "0";
}
