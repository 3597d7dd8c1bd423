/*
 * Starts the Python server from stubs/ on a free local port, points the odoo.url system property
 * at it, and gives tests ways to read server data and drive the program's Swing windows. Clicks,
 * field edits and table reads run on the event dispatch thread through onEdt, and the waiting
 * helpers poll every 50 ms for up to 200 rounds. start must run before open or login, and stop
 * disposes the windows and ends the server.
 */
package prinorio.teamwork;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

/**
 * Test helper: runs the Odoo stand-in from stubs/ on a free port, points odoo.url at it, and drives
 * the program's windows as a user would.
 */
class StandIn {

    /**
     * Credentials of the server's demo user; CODE is typed into the two-factor field.
     */
    static final String LOGIN = "demo@northwind.example";
    static final String PASSWORD = "demo";
    static final String CODE = "123456";

    static Process server;
    private static String url;
    private static int port;

    static void start() throws Exception {
        // Port 0 asks the system for a free port; the socket is closed so the server can bind that
        // port itself.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        launch();
        url = "http://127.0.0.1:" + port;
        System.setProperty("odoo.url", url);
    }

    /** Starts the stand-in on the port, with its sample data afresh. */
    static void launch() throws Exception {
        // Needs python3 on the path and runs the script relative to the working directory; stderr
        // is merged into the output read below.
        server = new ProcessBuilder("python3", "stubs/odoo_server.py", "--port", String.valueOf(port))
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        String line;
        // Blocks until the server prints a line containing "listening"; if the process ends first,
        // readLine returns null and the loop ends without an error.
        while ((line = out.readLine()) != null && !line.contains("listening")) {
        }
        // Keeps reading and dropping the rest of the output so the server does not stall on a full
        // pipe.
        new Thread(() -> out.lines().forEach(l -> { })).start();
    }

    static void stop() {
        for (Window window : Window.getWindows()) {
            window.dispose();
        }
        server.destroy();
    }

    /** Calls a model's method on the server as the demo user. */
    static Object call(String model, String method, Object... args) throws Exception {
        XmlRpcClient client = new XmlRpcClient();
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        config.setServerURL(new URL(url + "/xmlrpc/2/object"));
        client.setConfig(config);
        // Sends uid 7 with the demo password; the method's arguments travel as one positional
        // list.
        return client.execute("execute_kw", Arrays.asList("odoomagenest13", 7, PASSWORD, model, method, Arrays.asList(args)));
    }

    /** The records of a model on the server that match every [field, "=", value] clause. */
    static List<HashMap> read(String model, List... domain) throws Exception {
        List<HashMap> list = new ArrayList<>();
        for (Object record : (Object[]) call(model, "search_read", Arrays.asList(domain))) {
            list.add((HashMap) record);
        }
        return list;
    }

    static Teamwork open() throws Exception {
        // A one-slot array lets the lambda hand the window back; invokeAndWait has returned before
        // it is read.
        Teamwork[] app = new Teamwork[1];
        onEdt(() -> {
            app[0] = new Teamwork();
            app[0].setVisible(true);
        });
        return app[0];
    }

    /** Opens the program and logs in; waits until the task list is fetched. */
    static Teamwork login() throws Exception {
        // Clearing the package's preferences makes the login form start empty, with no stored
        // login from an earlier test.
        Preferences.userNodeForPackage(Teamwork.class).clear();
        Teamwork app = open();
        fillLogin(app, LOGIN, PASSWORD, CODE);
        waitFor(() -> rows(app).size() > 0);
        return app;
    }

    /**
     * JPasswordField extends JTextField, so fields holds the user, password and code fields in
     * that order; the first gets the user name and the last the code.
     */
    static void fillLogin(Teamwork app, String user, String password, String code) throws Exception {
        onEdt(() -> {
            List<JTextField> fields = all(app.getContentPane(), JTextField.class);
            fields.get(0).setText(user);
            all(app.getContentPane(), JPasswordField.class).get(0).setText(password);
            fields.get(fields.size() - 1).setText(code);
        });
        click(app, "Login");
    }

    static void click(Container root, String text) throws Exception {
        // An AssertionError thrown inside reaches the caller wrapped in an
        // InvocationTargetException from invokeAndWait; only visible buttons count, and the first
        // match in depth-first order is pressed.
        onEdt(() -> {
            for (AbstractButton button : all(root, AbstractButton.class)) {
                if (button.getText().equals(text) && button.isShowing()) {
                    button.doClick();
                    return;
                }
            }
            throw new AssertionError("no button " + text);
        });
    }

    /** Clicks the Action button of the table's row that shows the task. */
    static void clickRow(Teamwork app, String task) throws Exception {
        onEdt(() -> {
            JTable table = app.getTaskP().getTable1();
            for (int row = 0; row < table.getRowCount(); row++) {
                if (table.getValueAt(row, 1).equals(task)) {
                    // Starting the edit on column 0 installs the row's cell editor, whose
                    // component is the button clicked next; rows are matched by the task name in
                    // column 1.
                    table.editCellAt(row, 0);
                    ((AbstractButton) table.getEditorComponent()).doClick();
                    return;
                }
            }
            throw new AssertionError("no row " + task);
        });
    }

    /** Each row of the task table as "Action Task". */
    static List<String> rows(Teamwork app) throws Exception {
        List<String> rows = new ArrayList<>();
        onEdt(() -> {
            JTable table = app.getTaskP().getTable1();
            for (int row = 0; row < table.getRowCount(); row++) {
                rows.add(table.getValueAt(row, 0) + " " + table.getValueAt(row, 1));
            }
        });
        return rows;
    }

    /**
     * Waits for the next dialog, types the text into it when it asks for one, presses OK and gives
     * its message.
     */
    static Future<String> answer(String text) {
        return CompletableFuture.supplyAsync(() -> {
            // Up to 200 rounds of 50 ms, about ten seconds; the future holds null if no dialog
            // shows in that time.
            for (int i = 0; i < 200; i++) {
                for (Window window : Window.getWindows()) {
                    if (window instanceof JDialog && window.isShowing()) {
                        String[] message = new String[1];
                        try {
                            onEdt(() -> {
                                JOptionPane pane = all((JDialog) window, JOptionPane.class).get(0);
                                message[0] = String.valueOf(pane.getMessage());
                                if (text != null) {
                                    all((JDialog) window, JTextField.class).get(0).setText(text);
                                }
                            });
                            // Runs on the pool thread, so invokeAndWait can reach the event thread
                            // while the modal dialog's own event loop runs.
                            click((JDialog) window, "OK");
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                        return message[0];
                    }
                }
                sleep();
            }
            return null;
        });
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 200 checks 50 ms apart, then one last check that fails the test if the condition
        // is still false.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            sleep();
        }
        if (!condition.call()) {
            throw new AssertionError("timed out");
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static void onEdt(Runnable runnable) throws InterruptedException, InvocationTargetException {
        // invokeAndWait cannot be called from the event thread itself, so callers already on it
        // run the task directly.
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
        } else {
            SwingUtilities.invokeAndWait(runnable);
        }
    }

    static <T extends Component> List<T> showing(Teamwork app, Class<T> type) {
        List<T> found = all(app.getContentPane(), type);
        found.removeIf(component -> !component.isShowing());
        return found;
    }

    /**
     * Walks the tree depth first, so matches come in the order components were added, nested ones
     * right after their container.
     */
    static <T> List<T> all(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component child : root.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                found.addAll(all((Container) child, type));
            }
        }
        return found;
    }
}
