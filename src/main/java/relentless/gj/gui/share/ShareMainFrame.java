/*
 * Builds the application's main window. A TablePanel backed by a fresh Mp3TableModel fills the
 * center. A menu bar offers File (import, configuration, exit) and Help (about). The constructor
 * attaches no action listeners, so the package-private menu items and panel are where handlers get
 * hooked on.
 */
package relentless.gj.gui.share;

import java.awt.BorderLayout;
import java.awt.event.KeyEvent;

import javax.swing.Box;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

class ShareMainFrame extends JFrame 
{
    private static final String LABEL_WINDOW_TITLE = "Share :-)";

    public ShareMainFrame()
    {
        super(LABEL_WINDOW_TITLE);

        pnlTable = new TablePanel(new Mp3TableModel());
        getContentPane().add(pnlTable, BorderLayout.CENTER);
        
        createMenu();
    }

    private void createMenu()
    {
        mnbMainMenu = new JMenuBar();
        setJMenuBar(mnbMainMenu);

        JMenu mnuTmp = new JMenu("File");
        mnuTmp.setMnemonic(KeyEvent.VK_F);
        mnbMainMenu.add(mnuTmp);

        mniImport = new JMenuItem("Import mp3s from directory",
                                           KeyEvent.VK_I);
        mnuTmp.add(mniImport);

        mniConfiguration = new JMenuItem("Configuration...",
                                           KeyEvent.VK_C);
        mnuTmp.add(mniConfiguration);

        mniExit = new JMenuItem("Exit!", KeyEvent.VK_X);
        mnuTmp.add(mniExit);

        mnuTmp = new JMenu("Help");
        mnuTmp.setMnemonic(KeyEvent.VK_H);
        mnbMainMenu.add(mnuTmp);

        mniAbout = new JMenuItem("About", KeyEvent.VK_A);
        mnuTmp.add(mniAbout);

        // Push the Help menu to the right edge of the menu bar.
        mnbMainMenu.add(Box.createHorizontalGlue());
        // Help was already added above; adding it again after the glue moves it rather than
        // duplicating it, because Swing removes a child from its current parent before adding it.
        mnbMainMenu.add(mnuTmp);
    }
    
    // Menu items
    JMenuItem mniImport = null;
    /**
     * Set by createMenu, which the constructor calls, so they are non-null once construction
     * returns.
     */
    JMenuItem mniConfiguration = null;
    JMenuItem mniExit = null;
    JMenuItem mniAbout = null;

    TablePanel pnlTable = null;

    private JMenuBar mnbMainMenu = null;
}
