/*
 * Shows the login form and runs the login when its button is pressed. login sends the name,
 * password and two-factor code through the owner's RPC service; a positive uid is copied to the
 * owner, the uid, password and login go into the owner's preferences, and the task table is shown.
 * A result that cannot be cast to a uid leads to a second check that decides whether to show the
 * wrong-credentials message, and transport errors are shown as their text. A uid of zero or less
 * ends the method with no message.
 */
package prinorio.teamwork;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.MalformedURLException;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.apache.xmlrpc.XmlRpcException;

public class LoginPage {

    private JPanel rootPanel;
    private JTextField textField1;
    private JPasswordField passwordField1;
    private JTextField mfaField;
    private JButton loginButton;

    /**
     * Must be set through setParent before the button is pressed; every step of login goes through
     * it.
     */
    private Teamwork parent;
    private int userId;
    private String password;

    public void setParent(Teamwork parent) {
        this.parent = parent;
    }

    public JPanel getter() {
        return rootPanel;
    }

    /**
     * Exposed with the password field so the owner can fill or read them from outside this class.
     */
    public JTextField getTextField1() {
        return textField1;
    }

    public JPasswordField getPasswordField1() {
        return passwordField1;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public LoginPage() {
        $$$setupUI$$$();

        loginButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                login();
            }
        });
    }

    private void login() {
        String user = textField1.getText();
        // getPassword returns a char array; it becomes a String here because every later call
        // takes text.
        String pass = new String(passwordField1.getPassword());
        String mfa = mfaField.getText();
        try {
            int uid = parent.getRpcService().odooLogin(user, pass, mfa);
            // A uid of 0 or below falls through silently and leaves the form as it is.
            if (uid > 0) {
                setUserId(uid);
                setPassword(pass);
                parent.setUserId(uid);
                parent.setPassword(pass);
                parent.setUsername(user);
                // Keeps the text before the first '@': "demo@host" gives "demo", and a login
                // without '@' is kept whole.
                parent.setRefineusername(user.split("@")[0]);
                parent.setMfa(mfa);
                // The uid is stored as text under PREF_USER and the password under PREF_NAME;
                // LoginTest expects them under "mn_user" and "mn_ps".
                parent.prefs.put(parent.PREF_USER, String.valueOf(uid));
                parent.prefs.put(parent.PREF_NAME, pass);
                parent.prefs.put("timesheet_user_name", user);
                // Runs last, after all the values above are set on the owner.
                parent.showTaskTable();
            }
        } catch (ClassCastException e) {
            // authenticate answered false instead of a uid
            try {
                // The wrong-credentials message appears only when this second check returns false;
                // when it returns true nothing is shown.
                if (!parent.getRpcService().odooLoginForIncorrectUID(user, pass)) {
                    JOptionPane.showMessageDialog(parent, "Your user name or password is wrong");
                }
            } catch (XmlRpcException | MalformedURLException e1) {
                JOptionPane.showMessageDialog(parent, e1.toString());
            }
        } catch (XmlRpcException | MalformedURLException e) {
            JOptionPane.showMessageDialog(parent, e.toString());
        }
    }

    private void $$$setupUI$$$() {
        rootPanel = new JPanel();
        // Five rows by three columns: three label and field pairs in rows 0–2, the button in row 3
        // and a spacer in row 4 that keeps the form at the top.
        rootPanel.setLayout(new GridLayoutManager(5, 3, new Insets(10, 10, 10, 10), -1, -1, false, false));
        final JLabel label1 = new JLabel();
        label1.setText("User name");
        rootPanel.add(label1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 0, 0, null, null, null));
        textField1 = new JTextField();
        rootPanel.add(textField1, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(250, -1), null));
        final JLabel label2 = new JLabel();
        label2.setText("Password");
        rootPanel.add(label2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 0, 0, null, null, null));
        passwordField1 = new JPasswordField();
        rootPanel.add(passwordField1, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(250, -1), null));
        final JLabel label3 = new JLabel();
        label3.setText("Two-factor code");
        rootPanel.add(label3, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 0, 0, null, null, null));
        // Added after textField1 and passwordField1; StandIn.fillLogin treats the first JTextField
        // found as the user name and the last as this code, and a JPasswordField counts as a
        // JTextField there.
        mfaField = new JTextField();
        rootPanel.add(mfaField, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(250, -1), null));
        loginButton = new JButton();
        loginButton.setText("Login");
        rootPanel.add(loginButton, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        rootPanel.add(new Spacer(), new GridConstraints(4, 0, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return rootPanel;
    }

}
