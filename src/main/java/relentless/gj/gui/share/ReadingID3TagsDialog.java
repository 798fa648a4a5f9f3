/*
 * Shows a modal progress dialog while an ID3TagReaderThread reads tags, with labels for MP3s found
 * and files ignored and a Cancel button. waitUntilDone starts the worker and then blocks in the
 * modal show. The dialog is closed either by done, which reports a normal finish, or by cancel,
 * which also interrupts the worker. The call therefore returns true only after a cancel. The count
 * labels and the worker field are package-visible, open to the other classes of the package.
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

class ReadingID3TagsDialog extends JDialog {

    // constants=================================================================
    private static final String LABEL_READINGID3INFO =
        "Reading ID3 tag info...";

    private static final String LABEL_CANCEL =
        "Cancel";

    private static final String LABEL_FOUND =
        "mp3's found: ";

    private static final String LABEL_IGNORED =
        "files ignored: ";

    // data======================================================================
    public ReadingID3TagsDialog(JFrame frame) {

        super(frame, LABEL_READINGID3INFO, true);
        // With the close box disabled, only Cancel, done or cancel can close the dialog, so
        // canceled is always set by one of them.
        this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        JPanel contentPane = new JPanel();
        contentPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));

        JPanel panFound = new JPanel();
        panFound.setLayout(new BoxLayout(panFound, BoxLayout.X_AXIS));
        panFound.setAlignmentX(Component.LEFT_ALIGNMENT);
        JComponent lblFoundLabel = new JLabel(LABEL_FOUND);
        lblFoundLabel.setMaximumSize(lblFoundLabel.getPreferredSize());
        lblFound = new JLabel("????");
        lblFound.setMaximumSize(lblFound.getPreferredSize());
        panFound.add(lblFoundLabel);
        panFound.add(Box.createRigidArea(new Dimension(5, 0)));
        panFound.add(lblFound);
        // Adds a fixed gap as wide and tall as a label holding the title text, so this row, and
        // with it the dialog, is at least that wide.
        panFound.add(
          Box.createRigidArea(
            new JLabel(LABEL_READINGID3INFO).getPreferredSize()));

        JPanel panIgnored = new JPanel();
        panIgnored.setLayout(new BoxLayout(panIgnored, BoxLayout.X_AXIS));
        panIgnored.setAlignmentX(Component.LEFT_ALIGNMENT);
        JComponent lblIgnoredLabel = new JLabel(LABEL_IGNORED);
        lblIgnoredLabel.setMaximumSize(lblIgnoredLabel.getPreferredSize());
        lblIgnored = new JLabel("????");
        lblIgnored.setMaximumSize(lblIgnored.getPreferredSize());
        panIgnored.add(lblIgnoredLabel);
        panIgnored.add(Box.createRigidArea(new Dimension(5, 0)));
        panIgnored.add(lblIgnored);

        JPanel buttonPane = new JPanel();
        buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.X_AXIS));
        buttonPane.setAlignmentX(Component.LEFT_ALIGNMENT);
        btnCancel = new JButton(LABEL_CANCEL);
        btnCancel.setAlignmentX(Component.LEFT_ALIGNMENT);
        buttonPane.add(Box.createHorizontalGlue());
        buttonPane.add(btnCancel);

        contentPane.add(panFound);
        contentPane.add(Box.createRigidArea(new Dimension(0, 5)));
        contentPane.add(panIgnored);
        contentPane.add(Box.createRigidArea(new Dimension(0, 5)));
        contentPane.add(buttonPane);

        this.getContentPane().add(contentPane);
        this.getRootPane().setDefaultButton(btnCancel);

        btnCancel.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                  // Routes the button through cancel so it is handled the same way as a cancel
                  // from code.
                  cancel();
                }
            }
        );
    }

    /**
     * Resets the labels and the flag, then starts the worker before the modal setVisible(true),
     * because that call blocks until done or cancel hides the dialog; the result is read only
     * after that.
     */
    public synchronized boolean waitUntilDone(ID3TagReaderThread worker) {
    
      // Found starts at "0", while ignored shows "???" until something updates it.
      lblFound.setText("0");
      lblIgnored.setText("???");
      canceled = false;
      this.worker = worker;
      worker.start();
      this.setVisible(true);
      return canceled;
    }

    public synchronized void done() {

      // Clearing the flag makes the waiting call return false for a normal finish.
      canceled = false;
      this.setVisible(false);
    }
    
    public void cancel() { 
    
      // The flag is set before hiding so waitUntilDone returns true; interrupt only sets the
      // worker's interrupt status, so whether it stops depends on the worker checking it.
      canceled = true;
      // worker is still null until the first waitUntilDone call.
      if(worker != null) {
        worker.interrupt();
      }
      this.setVisible(false);
    }
    
    // attributes================================================================
    JLabel lblFound = null;
    JLabel lblIgnored = null;
    JButton btnCancel = null;
    private boolean canceled = false;
    ID3TagReaderThread worker = null;
}
