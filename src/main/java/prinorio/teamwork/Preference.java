/*
 * Shows the settings screen: a project chooser that the owner places in comboContainer, and four
 * stage check boxes. The owner uses the getters to set and read the boxes; Save hands their four
 * states to the owner's saveSetting and then returns to the main page.
 */
package prinorio.teamwork;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class Preference {

    public String selectedProject;

    private JPanel rootPanel;
    private JPanel comboContainer;
    private JCheckBox allStatusCheckBox;
    private JCheckBox toDoCheckBox;
    private JCheckBox inProgressCheckBox;
    private JCheckBox QACheckBox;
    private JButton saveButton;

    /**
     * Set through setParent before Save is pressed; the Save listener calls it twice.
     */
    private Teamwork parent;

    public void setParent(Teamwork parent) {
        this.parent = parent;
    }

    public JPanel getRootPanel() {
        return rootPanel;
    }

    /**
     * Gives the owner the empty holder into which it puts the project combo box.
     */
    public JPanel getComboContainer() {
        return comboContainer;
    }

    public JCheckBox getAllStatusCheckBox() {
        return allStatusCheckBox;
    }

    public JCheckBox getToDoCheckBox() {
        return toDoCheckBox;
    }

    public JCheckBox getInProgressCheckBox() {
        return inProgressCheckBox;
    }

    public JCheckBox getQACheckBox() {
        return QACheckBox;
    }

    public Preference() {
        $$$setupUI$$$();

        saveButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Each box's state is passed as read, with a literal false as the fifth argument;
                // no listener here ties All to the other three boxes, so all four can be on at
                // once.
                parent.saveSetting(allStatusCheckBox.isSelected(), toDoCheckBox.isSelected(), inProgressCheckBox.isSelected(), QACheckBox.isSelected(), false);
                // Called after saveSetting, so the main page appears only once the setting call
                // has returned.
                parent.backToMainPageFromSetting();
            }
        });
    }

    private void $$$setupUI$$$() {
        rootPanel = new JPanel();
        // Five rows by two columns: project in row 0, stages in row 1, Save in row 2 and a spacer
        // in row 3 that keeps the rest at the top.
        rootPanel.setLayout(new GridLayoutManager(5, 2, new Insets(10, 10, 10, 10), -1, -1, false, false));
        final JLabel label1 = new JLabel();
        label1.setText("Project");
        rootPanel.add(label1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 0, 0, null, null, null));
        // settingClick adds the project combo box here, without constraints
        comboContainer = new JPanel(new BorderLayout());
        // BorderLayout puts a component added without constraints in its center, so the combo
        // fills this holder, whose preferred width is 300.
        rootPanel.add(comboContainer, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(300, -1), null));
        final JLabel label2 = new JLabel();
        label2.setText("Stages");
        rootPanel.add(label2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 0, 0, null, null, null));
        final JPanel panel1 = new JPanel();
        // One row of four columns, one per check box, in the order All, To Do, In Progress, QA.
        panel1.setLayout(new GridLayoutManager(1, 4, new Insets(0, 0, 0, 0), -1, -1, false, false));
        rootPanel.add(panel1, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 0, 0, null, null, null));
        allStatusCheckBox = new JCheckBox();
        allStatusCheckBox.setText("All");
        panel1.add(allStatusCheckBox, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 0, 0, null, null, null));
        toDoCheckBox = new JCheckBox();
        toDoCheckBox.setText("To Do");
        panel1.add(toDoCheckBox, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 0, 0, null, null, null));
        inProgressCheckBox = new JCheckBox();
        inProgressCheckBox.setText("In Progress");
        panel1.add(inProgressCheckBox, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 0, 0, null, null, null));
        QACheckBox = new JCheckBox();
        QACheckBox.setText("QA");
        panel1.add(QACheckBox, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 0, 0, null, null, null));
        saveButton = new JButton();
        saveButton.setText("Save");
        rootPanel.add(saveButton, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        rootPanel.add(new Spacer(), new GridConstraints(3, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        // Returns the same panel as getRootPanel.
        return rootPanel;
    }

}
