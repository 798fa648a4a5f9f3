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
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**************************************************************************************************************
 * Simple about box.....
 */
class AboutDialog extends JDialog{
	public AboutDialog(JFrame parent){
		super(parent,LABEL_TITLE,true);
 		this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		
		JPanel pnl=new JPanel();
		pnl.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
		pnl.setLayout(new BoxLayout(pnl,BoxLayout.Y_AXIS));
		
		txaDisplay=new JTextArea();
		txaDisplay.setText(LABEL_TEXT);
		txaDisplay.setEditable(false);
		txaDisplay.setBackground(parent.getRootPane().getBackground());
		txaDisplay.setMaximumSize(txaDisplay.getPreferredSize());
		txaDisplay.setAlignmentX(Component.LEFT_ALIGNMENT);
		JComponent pne1=new JScrollPane(txaDisplay);
		pne1.setAlignmentX(Component.LEFT_ALIGNMENT);
		pne1.setBorder(null);
		
		JPanel pnl1=new JPanel();
		pnl1.setLayout(new BoxLayout(pnl1,BoxLayout.X_AXIS));
		pnl1.setAlignmentX(Component.LEFT_ALIGNMENT);
		
		JButton btnOK=new JButton(LABEL_OK);
		btnOK.setAlignmentX(Component.LEFT_ALIGNMENT);
		
		pnl1.add(Box.createHorizontalGlue());
		pnl1.add(btnOK);
		
		pnl.add(pne1);
		pnl.add(Box.createRigidArea(new Dimension(0,5)));
		pnl.add(pnl1);
		getContentPane().add(pnl);
		
		getRootPane().setDefaultButton(btnOK);
		
		btnOK.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				// hide
				setVisible(false);
			}
		});
	}
	
	public void waitUntilDone(){
		setVisible(true);
	}
	
	JTextArea txaDisplay=null;
	
	private static final String LABEL_TEXT=
		"\n"+
		"Share :-) version "+Share.VERSION+"\n"+
		"\n"+
		"by Alex Sample (alex.sample@mail.example)\n"+
		"\n"+
		"Share :-) uses the Freenet Project's Client library.\n"+
		"(http://freenet.sourceforge.net)\n"+
		"and Jordan Doe and Casey Roe's ID3 tag\n"+
		"manipulation library.\n"+
		"(http://www.id3lib.example/java/index.html)\n"+
		"\n"+
		"This code is distributed under the GNU Public Licence\n"+
		"(GPL) version 2.  See:\n"+
		"http://www.gnu.org for further details of the GPL.\n"+
		"\n"+
		"Copyright (c) 2001 Alex Sample\n";
		
	private static final String LABEL_TITLE="About Share :-) ";
	
	private static final String LABEL_OK="OK";
}
