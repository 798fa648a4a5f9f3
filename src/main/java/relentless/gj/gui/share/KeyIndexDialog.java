/*
 * Shows a modal "please be patient" dialog while a key is posted to a key server, with Cancel as
 * its only control. waitUntilDone blocks until the dialog is hidden and reports whether Cancel did
 * it. If other code hides the dialog when posting completes, the call returns false, because the
 * flag is reset at the start of each call.
 */
package relentless.gj.gui.share;

import java.awt.Component;
import java.awt.Dimension;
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

class KeyIndexDialog extends JDialog {

    // constants=================================================================
    private static final String LABEL_WRITINGTOINDEX =
        "Posting";
    private static final String LABEL_CANCEL =
        "Cancel";
    private static final String LABEL_WRITING =
        "Posting to key server. Please be patient...";

    // data======================================================================
    public KeyIndexDialog(JFrame frame) {

        super(frame, LABEL_WRITINGTOINDEX, true);
        // With the close box disabled, the dialog closes only through Cancel or through other code
        // hiding it.
        this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        JPanel contentPane = new JPanel();
        contentPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));

        JComponent lblWriting = new JLabel(LABEL_WRITING);
        // Capping the label at its preferred size keeps the vertical BoxLayout from stretching it.
        lblWriting.setMaximumSize(lblWriting.getPreferredSize());

        JPanel buttonPane = new JPanel();
        buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.X_AXIS));
        buttonPane.setAlignmentX(Component.LEFT_ALIGNMENT);
        btnCancel = new JButton(LABEL_CANCEL);
        btnCancel.setAlignmentX(Component.LEFT_ALIGNMENT);
        buttonPane.add(Box.createHorizontalGlue());
        buttonPane.add(btnCancel);

        contentPane.add(lblWriting);
        contentPane.add(Box.createRigidArea(new Dimension(0, 5)));
        contentPane.add(buttonPane);

        this.getContentPane().add(contentPane);
        this.getRootPane().setDefaultButton(btnCancel);

        btnCancel.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // The flag is set before hiding, so the blocked waitUntilDone sees true once
                    // the modal show returns.
                    canceled = true;
                    KeyIndexDialog.this.setVisible(false);
                }
            }
        );
    }

    /**
     * Clears canceled, then blocks in the modal setVisible(true) until something hides the dialog;
     * returns true only if Cancel was pressed during this showing.
     */
    public boolean waitUntilDone() {

        canceled = false;
        setVisible(true);
        return canceled;
    }

    // attributes================================================================
    private JButton btnCancel = null;
    private boolean canceled = false;
}
