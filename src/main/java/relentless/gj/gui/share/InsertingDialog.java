/*
 * Builds a modal progress dialog for inserting files into Freenet, with a count row showing
 * done/total, a free-text status row and a Cancel button. The two update overloads rewrite those
 * labels. Cancel has no listener in this class, and nothing here hides the dialog; btnCancel and
 * the labels are package-visible for the owning code in the package. Since the dialog is modal,
 * showing it blocks the caller, so updates must come from code running while it is shown.
 */
package relentless.gj.gui.share;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

class InsertingDialog extends JDialog {

    // constants=================================================================
    private static final String LABEL_INSERTING =
        "Inserting Files into Freenet";

    private static final String LABEL_CANCEL =
        "Cancel";

    private static final String LABEL_INSERTED =
        "Inserted: ";

    private static final String LABEL_STATUS =
        "Status: ";

    // data======================================================================
    public InsertingDialog(JFrame frame) {

        super(frame, LABEL_INSERTING, true);
        // With the close box disabled, leaving the dialog depends on whatever the owning code
        // attaches to Cancel.
        this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        JPanel contentPane = new JPanel();
        contentPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));

        JPanel panInserted = new JPanel();
        panInserted.setLayout(new BoxLayout(panInserted, BoxLayout.X_AXIS));
        panInserted.setAlignmentX(Component.LEFT_ALIGNMENT);
        JComponent lblInsertedLabel = new JLabel(LABEL_INSERTED);
        lblInsertedLabel.setMaximumSize(lblInsertedLabel.getPreferredSize());
        lblInserted = new JLabel("????");
        lblInserted.setMaximumSize(lblInserted.getPreferredSize());
        panInserted.add(lblInsertedLabel);
        panInserted.add(Box.createRigidArea(new Dimension(5, 0)));
        // Adds a fixed gap as wide and tall as a label holding the title text, so this row, and
        // with it the dialog, is at least that wide.
        panInserted.add(lblInserted);
        panInserted.add(
          Box.createRigidArea(
            new JLabel(LABEL_INSERTING).getPreferredSize()));

        JPanel panStatus = new JPanel();
        panStatus.setLayout(new BoxLayout(panStatus, BoxLayout.X_AXIS));
        panStatus.setAlignmentX(Component.LEFT_ALIGNMENT);
        JComponent lblStatusLabel = new JLabel(LABEL_STATUS);
        lblStatusLabel.setMaximumSize(lblStatusLabel.getPreferredSize());
        // Unlike the count label, the status label gets no maximum size, so BoxLayout may widen it
        // for longer status messages.
        lblStatus = new JLabel("????");
        panStatus.add(lblStatusLabel);
        panStatus.add(Box.createRigidArea(new Dimension(5, 0)));
        panStatus.add(lblStatus);

        JPanel buttonPane = new JPanel();
        buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.X_AXIS));
        buttonPane.setAlignmentX(Component.LEFT_ALIGNMENT);
        btnCancel = new JButton(LABEL_CANCEL);
        btnCancel.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Glue before the button pushes Cancel to the right edge.
        buttonPane.add(Box.createHorizontalGlue());
        buttonPane.add(btnCancel);

        contentPane.add(panInserted);
        contentPane.add(Box.createRigidArea(new Dimension(0, 5)));
        contentPane.add(panStatus);
        contentPane.add(Box.createRigidArea(new Dimension(0, 5)));
        contentPane.add(buttonPane);

        this.getContentPane().add(contentPane);
        // Pressing Enter triggers Cancel.
        this.getRootPane().setDefaultButton(btnCancel);
    }

    /**
     * Shows progress as done/total; for example update(3, 10) sets the count label to "3/10".
     * Neither value is checked against the other.
     */
    public void update(int nDone, int nTotal) {

        String insertedTxt = new StringBuffer(Integer.toString(nDone))
          .append('/')
          .append(Integer.toString(nTotal))
          .toString();

          lblInserted.setText(insertedTxt);
    }

    /**
     * Replaces the whole status text; earlier messages are not kept.
     */
    public void update(String status) {
        lblStatus.setText(status);
    }

    // attributes================================================================
    JLabel lblInserted = null;
    JLabel lblStatus = null;
    JButton btnCancel = null;
}
