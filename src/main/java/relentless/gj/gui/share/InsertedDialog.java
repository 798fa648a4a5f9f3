/*
 * Shows a modal dialog that displays a newly inserted URI in a read-only field and lets the user
 * copy it to the system clipboard, add it to the key index, or finish. A caller passes the URI to
 * waitUntilDone, which blocks while the modal dialog is shown and then reports which button closed
 * it. The two closing buttons hide the dialog rather than dispose of it, so one instance can be
 * reused for later inserts. The window close box does nothing, which leaves those buttons as the
 * only way out.
 */
package relentless.gj.gui.share;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

class InsertedDialog extends JDialog {

    // constants=================================================================
    private static final String LABEL_INSERTEDKEY =
        "Inserted Key";
    private static final String LABEL_FINISH =
        "Finish";
    private static final String LABEL_COPYTOCLIPBOARD =
        "Copy to Clipboard";
    private static final String LABEL_ADDTOKEYINDEX =
        "Add to Key Index (NOT ANONYMOUS!)";

    private static final String LABEL_NEWURI =
        "URI for Collection:";

    // data======================================================================
    public InsertedDialog(JFrame frame) {

        // The third argument makes the dialog modal, which is what lets setVisible(true) in
        // waitUntilDone block until a button hides the dialog.
        super(frame, LABEL_INSERTEDKEY, true);
        // With the close box disabled, the dialog can only be left through Finish or Add to Key
        // Index, so addToIndex always reflects a button choice.
        this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        JPanel contentPane = new JPanel();
        contentPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));

        txfURI = new JTextField(60);
        // Capping the maximum size at the preferred size of 60 columns keeps the vertical
        // BoxLayout from stretching the field to fill the dialog.
        txfURI.setMaximumSize(txfURI.getPreferredSize());
        txfURI.setAlignmentX(Component.LEFT_ALIGNMENT);
        // The URI is output for the user to read or copy, so the field is read-only.
        txfURI.setEditable(false);

        JButton btnFinish = new JButton(LABEL_FINISH);
        JButton btnCopy = new JButton(LABEL_COPYTOCLIPBOARD);
        JButton btnAddToKeyIndex = new JButton(LABEL_ADDTOKEYINDEX);

        JComponent lblNewURI = new JLabel(LABEL_NEWURI);
        lblNewURI.setAlignmentX(Component.LEFT_ALIGNMENT);

        contentPane.add(lblNewURI);
        contentPane.add(txfURI);

        JPanel buttonPane = new JPanel();
        buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.X_AXIS));
        buttonPane.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Leading glue pushes the three buttons to the right edge of the row.
        buttonPane.add(Box.createHorizontalGlue());
        buttonPane.add(btnAddToKeyIndex);
        buttonPane.add(Box.createRigidArea(new Dimension(5, 0)));
        buttonPane.add(btnCopy);
        buttonPane.add(Box.createRigidArea(new Dimension(5, 0)));
        buttonPane.add(btnFinish);

        contentPane.add(Box.createRigidArea(new Dimension(0, 20)));
        contentPane.add(buttonPane);

        this.getContentPane().add(contentPane);
        // Pressing Enter triggers Finish, so the default answer is not to add the key to the
        // index.
        this.getRootPane().setDefaultButton(btnFinish);

        btnFinish.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    InsertedDialog.this.setVisible(false);
                }
            }
        );

        btnCopy.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {

                    Clipboard clipboard =
                        Toolkit.getDefaultToolkit().getSystemClipboard();
                    String text = txfURI.getText();
                    StringSelection selection = new StringSelection(text);
                    // A null owner means nothing is told when another program later replaces the
                    // clipboard contents; the dialog stays open after copying.
                    clipboard.setContents(selection, null);
                }
            }
        );

        btnAddToKeyIndex.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // The flag is set before hiding because hiding ends the blocking
                    // setVisible(true) in waitUntilDone, which then reads it.
                    addToIndex = true;
                    InsertedDialog.this.setVisible(false);
                }
            }
        );
    }

    /**
     * Fills in the URI and resets the flag so an earlier Add choice cannot carry over, then shows
     * the modal dialog; returns true only if Add to Key Index closed it, and false for Finish.
     */
    boolean waitUntilDone(String newURI) {

        txfURI.setText(newURI);
        addToIndex = false;
        this.setVisible(true);

        return addToIndex;
    }

    // attributes================================================================
    private JTextField txfURI = null;
    /**
     * Set to true only by the Add listener and reset to false at the start of each waitUntilDone
     * call.
     */
    private boolean addToIndex = false;
}
