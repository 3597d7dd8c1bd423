package prinorio.teamwork;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JTextField;

/**
 * An editable combo box whose drop-down keeps only the names that contain the typed text, ignoring
 * case.
 */
public class FilterComboBox extends JComboBox<String> {

    private List<String> names;

    public FilterComboBox(List<String> names) {
        super(names.toArray(new String[0]));
        this.names = names;
        setEditable(true);
        final JTextField editor = (JTextField) getEditor().getEditorComponent();
        editor.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                // arrows and Enter move or take the selection; only typed keys change the text
                if (e.getKeyChar() == KeyEvent.CHAR_UNDEFINED || e.getKeyCode() == KeyEvent.VK_ENTER) {
                    return;
                }
                String text = editor.getText();
                DefaultComboBoxModel<String> model = new DefaultComboBoxModel<>();
                for (String name : FilterComboBox.this.names) {
                    if (name.toLowerCase().contains(text.toLowerCase())) {
                        model.addElement(name);
                    }
                }
                // the typed text stays in the editor until a name is chosen
                model.setSelectedItem(text);
                setModel(model);
                hidePopup();
                showPopup();
            }
        });
    }
}
