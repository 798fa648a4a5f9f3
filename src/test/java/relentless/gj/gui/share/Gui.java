package relentless.gj.gui.share;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** Finds the program's windows and works them as a user does. */
class Gui {

    static final long TIMEOUT_MS = 30000;

    /** Runs call on the event thread and returns its result. */
    static <T> T edt(final Callable<T> call) throws Exception {
        final Object[] result = new Object[2];
        SwingUtilities.invokeAndWait(() -> {
            try {
                result[0] = call.call();
            } catch (Exception e) {
                result[1] = e;
            }
        });
        if (result[1] != null) {
            throw (Exception) result[1];
        }
        return (T) result[0];
    }

    /** Waits for a showing window with this title. */
    static Window window(final String title) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            Window found = edt(() -> {
                for (Window w : Window.getWindows()) {
                    if (w.isShowing() && title.equals(titleOf(w))) {
                        return w;
                    }
                }
                return null;
            });
            if (found != null) {
                return found;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("No window \"" + title + "\"; showing: " + showing());
            }
            Thread.sleep(50);
        }
    }

    /** The titles of the showing windows. */
    static List<String> showing() throws Exception {
        return edt(() -> {
            List<String> titles = new ArrayList<>();
            for (Window w : Window.getWindows()) {
                if (w.isShowing()) {
                    titles.add(titleOf(w));
                }
            }
            return titles;
        });
    }

    static void waitHidden(Window w) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (edt(() -> w.isShowing())) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Still showing: " + titleOf(w));
            }
            Thread.sleep(50);
        }
    }

    static String titleOf(Window w) {
        return w instanceof Dialog ? ((Dialog) w).getTitle() : w instanceof Frame ? ((Frame) w).getTitle() : null;
    }

    static <T extends Component> List<T> find(Container c, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                found.addAll(find((Container) child, type));
            }
        }
        return found;
    }

    /** Clicks the button later on the event thread, since it may open a modal dialog. */
    static void click(AbstractButton button) {
        SwingUtilities.invokeLater(button::doClick);
    }

    static void click(Window w, String text) {
        for (AbstractButton b : find(w, AbstractButton.class)) {
            if (text.equals(b.getText())) {
                click(b);
                return;
            }
        }
        throw new AssertionError("No button \"" + text + "\" in " + titleOf(w));
    }

    /** The message of the option pane in w. */
    static String message(Window w) {
        return String.valueOf(find(w, JOptionPane.class).get(0).getMessage());
    }

    /** Answers the option pane in w, as its OK button does, and waits for it to close. */
    static void answer(Window w, int option) throws Exception {
        final JOptionPane pane = find(w, JOptionPane.class).get(0);
        edt(() -> {
            pane.setValue(option);
            return null;
        });
        waitHidden(w);
    }

    static void answer(Window w) throws Exception {
        answer(w, JOptionPane.OK_OPTION);
    }

    /** The message of the option pane titled title, which is then answered OK. */
    static String answer(String title) throws Exception {
        Window w = window(title);
        String message = message(w);
        answer(w);
        return message;
    }

    /** Selects file in the file chooser titled title, and approves it. */
    static void choose(String title, final File file) throws Exception {
        final JFileChooser chooser = find(window(title), JFileChooser.class).get(0);
        edt(() -> {
            if (file != null) {
                chooser.setSelectedFile(file);
            }
            chooser.approveSelection();
            return null;
        });
    }

    /** Waits until check, run on the event thread, is true. */
    static void waitFor(Callable<Boolean> check) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!edt(check)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out; showing: " + showing());
            }
            Thread.sleep(50);
        }
    }
}
