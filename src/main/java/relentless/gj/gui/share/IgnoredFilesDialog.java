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
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**************************************************************************************************************
 * Show list of files that were ignored when reading ID3 tags....
 */
class IgnoredFilesDialog extends JDialog{
    public IgnoredFilesDialog(JFrame parent){
        super(parent,LABEL_TITLE,true);
    	this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);        
        
        // layout
        JPanel pnl=new JPanel();
        pnl.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
        pnl.setLayout(new BoxLayout(pnl,BoxLayout.Y_AXIS));
        
        // explainer
        JComponent label=new JLabel(LABEL_EXPLANATION);
        label.setAlignmentX(Component.LEFT_ALIGNMENT);
        
        // display
        txaFiles=new JTextArea(20,60);
        txaFiles.setEditable(false);
        txaFiles.setAlignmentX(Component.LEFT_ALIGNMENT);            
        txaFiles.setBackground(parent.getRootPane().getBackground());
        JComponent pne1=new JScrollPane(txaFiles);
        pne1.setAlignmentX(Component.LEFT_ALIGNMENT);
        
        // buttons
        JPanel pnl1=new JPanel();
        pnl1.setLayout(new BoxLayout(pnl1,BoxLayout.X_AXIS));
        pnl1.setAlignmentX(Component.LEFT_ALIGNMENT);
        
        JButton btnDone=new JButton(LABEL_DONE);
        btnDone.setAlignmentX(Component.LEFT_ALIGNMENT);    
        
        pnl1.add(Box.createHorizontalGlue());
        pnl1.add(btnDone);
        
        // assemble
        pnl.add(label);
        pnl.add(Box.createRigidArea(new Dimension(0,5)));        
        pnl.add(pne1);
        pnl.add(Box.createRigidArea(new Dimension(0,5)));
        pnl.add(pnl1);
        getContentPane().add(pnl);
        
        // behaviour
        getRootPane().setDefaultButton(btnDone);
                        
        btnDone.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
                // hide                
                setVisible(false);
            }
        });        
    }
            
    public void waitUntilDone(){
        // show            
        setVisible(true);
    }
            
    JTextArea txaFiles=null;
        
    // ui    
    private static final String LABEL_TITLE="Skipped Files";
    private static final String LABEL_EXPLANATION="Valid ID3 tags couldn't be read from these files:";
    private static final String LABEL_DONE="Done";
}
