/*
 * Turns a click on a task row's button into a start of time tracking through the shared TaskTable,
 * and lets TaskTable force the button's text through two flags read on the next edit. One button
 * and one set of row and label fields serve every row, refreshed each time editing starts.
 */
package prinorio.teamwork;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

/**
 * Handles a click on the "Action" column: Start begins tracking time on that row's task. Also takes
 * the edits by which TaskTable.stopTimeTracking and startTimeTracking() set the selected row's
 * button.
 */
public class ButtonEditor extends DefaultCellEditor {

    public TaskTable xmodel;

    private JButton button = new JButton();
    private JTable table;
    private String label;
    private int row;

    public ButtonEditor(JCheckBox checkBox) {
        super(checkBox);
        button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                clicked();
            }
        });
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        this.table = table;
        // Kept as a model index so the getValueAt(row, 2) check in clicked reads the right record
        // even when the view is sorted or filtered.
        this.row = table.convertRowIndexToModel(row);
        label = String.valueOf(value);
        // When a flag is up the cell's own value is ignored; both flags are cleared so later edits
        // show the cell value again.
        if (xmodel.isStopTimeTracking || xmodel.centerStartTimeTrackingClicked) {
            label = xmodel.isStopTimeTracking ? "Start" : "Stop";
            xmodel.isStopTimeTracking = false;
            xmodel.centerStartTimeTrackingClicked = false;
            // the table installs this editor after this call returns, so commit afterwards
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    stopCellEditing();
                }
            });
        }
        button.setText(label);
        return button;
    }

    private void clicked() {
        if (label.equals("Start")) {
            xmodel.startTimeTracking(row);
            // Tracking counts as started on this row only when the active task id, as text, equals
            // column 2, for example activeTaskId 42 and a cell holding "42"; otherwise the label
            // stays Start.
            if (xmodel.isRunningStatus && String.valueOf(xmodel.activeTaskId).equals(table.getModel().getValueAt(row, 2))) {
                xmodel.selectedRowId = row;
                label = "Stop";
            }
        } else {
            JOptionPane.showMessageDialog(xmodel.getMyTaskPage().getParent(), "Do not click Stop on table. Click Stop on bottom of app");
        }
        // Ends the edit so the table stores the current label, from getCellEditorValue, into the
        // cell.
        fireEditingStopped();
    }

    @Override
    public Object getCellEditorValue() {
        return label;
    }
}
