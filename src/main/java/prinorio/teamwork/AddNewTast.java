/*
 * Builds the form for a new task and hands the typed values to the owning Teamwork window. The
 * owner must call setParent before any click, and setProjects then setProjectList before
 * setDataForProjectCombo, so the combo shows names whose records sit at the same indexes in
 * projectList. Save turns the chosen combo index into a project id and passes it with the four
 * texts to callSaveTask; the owner then calls resetAfterSavingSuccessfully or resetAfterError.
 * Back returns to the main page and clears nothing.
 */
package prinorio.teamwork;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class AddNewTast {

    private JPanel rootPanel;
    private JPanel addTaskPanel;
    private JTextField titleField;
    private JTextArea descriptionArea;
    private JTextField dueDateField;
    private JTextField startDateField;
    private JComboBox projectCombo;
    private JButton saveButton;
    private JButton backButton;

    /**
     * Names shown in the combo; entry i must describe the same project as entry i of projectList.
     */
    private String[] projects;
    /**
     * Project records, each a HashMap whose "id" entry is read as an Integer on Save.
     */
    private List projectList;
    private Teamwork parent;

    public void setParent(Teamwork parent) {
        this.parent = parent;
    }

    public JPanel getRootPanel() {
        return rootPanel;
    }

    public void setProjects(String[] projects) {
        this.projects = projects;
    }

    public void setProjectList(List projectList) {
        this.projectList = projectList;
    }

    public void setDataForProjectCombo() {
        projectCombo.setModel(new DefaultComboBoxModel(projects));
    }

    /**
     * The components are built first because the listeners below attach to buttons that
     * $$$setupUI$$$ creates.
     */
    public AddNewTast() {
        $$$setupUI$$$();

        saveButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // projects and projectList share the server's order, so the combo's index picks the record
                int projectId = 0;
                // With nothing selected the index is -1 and the id sent stays 0; choosing the
                // second name (index 1) reads the "id" of projectList.get(1).
                int index = projectCombo.getSelectedIndex();
                if (index >= 0) {
                    projectId = (Integer) ((HashMap) projectList.get(index)).get("id");
                }
                // The date texts are passed as typed; nothing here checks the yyyy-MM-dd format
                // the labels ask for.
                parent.callSaveTask(titleField.getText(), descriptionArea.getText(), dueDateField.getText(), startDateField.getText(), projectId);
            }
        });
        backButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                parent.backToMainPage();
            }
        });
    }

    /**
     * Clears the four text inputs; the project choice stays as it was.
     */
    public void resetAfterSavingSuccessfully() {
        titleField.setText("");
        descriptionArea.setText("");
        dueDateField.setText("");
        startDateField.setText("");
    }

    /**
     * Only shows a message; the typed values stay in the fields.
     */
    public void resetAfterError() {
        JOptionPane.showMessageDialog(parent, "The task was not saved");
    }

    private void $$$setupUI$$$() {
        rootPanel = new JPanel();
        // Two rows in one column: the form in row 0, and in row 1 a spacer that takes the spare
        // height and keeps the form at the top.
        rootPanel.setLayout(new GridLayoutManager(2, 1, new Insets(10, 10, 10, 10), -1, -1, false, false));
        addTaskPanel = new JPanel();
        // Six rows by three columns: labels in column 0 for rows 0–4, inputs from column 1, and
        // both buttons in row 5.
        addTaskPanel.setLayout(new GridLayoutManager(6, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
        rootPanel.add(addTaskPanel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        String[] names = {"Title", "Description", "Due date (yyyy-MM-dd)", "Start date (yyyy-MM-dd)", "Project"};
        for (int i = 0; i < names.length; i++) {
            addTaskPanel.add(new JLabel(names[i]), new GridConstraints(i, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, 0, 0, null, null, null));
        }
        titleField = new JTextField();
        // Spans columns 1–2; the -1 height in the preferred size leaves the height to the field
        // while the width asks for 400.
        addTaskPanel.add(titleField, new GridConstraints(0, 1, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(400, -1), null));
        // Six rows by forty columns, wrapping long lines at the edge instead of widening.
        descriptionArea = new JTextArea(6, 40);
        descriptionArea.setLineWrap(true);
        addTaskPanel.add(descriptionArea, new GridConstraints(1, 1, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, new Dimension(400, 100), null));
        dueDateField = new JTextField();
        // The date fields take column 1 only, with a 150-pixel preferred width.
        addTaskPanel.add(dueDateField, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
        startDateField = new JTextField();
        addTaskPanel.add(startDateField, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
        projectCombo = new JComboBox();
        addTaskPanel.add(projectCombo, new GridConstraints(4, 1, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        saveButton = new JButton();
        saveButton.setText("Save");
        // Save anchored west in column 1 and Back anchored east in column 2 place the buttons at
        // opposite ends of row 5.
        addTaskPanel.add(saveButton, new GridConstraints(5, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        backButton = new JButton();
        backButton.setText("Back");
        addTaskPanel.add(backButton, new GridConstraints(5, 2, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        rootPanel.add(new Spacer(), new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return rootPanel;
    }

}
