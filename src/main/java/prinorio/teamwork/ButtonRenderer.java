package prinorio.teamwork;

import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Draws the "Action" column's cells as buttons showing "Start" or "Stop".
 */
public class ButtonRenderer extends JButton implements TableCellRenderer {

    public TaskTable xmodel;

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        setText(String.valueOf(value));
        return this;
    }
}
