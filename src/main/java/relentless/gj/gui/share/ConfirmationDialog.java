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
 * Read confirmation from user before final insert operation....
 */
class ConfirmationDialog extends JDialog{
	public ConfirmationDialog(JFrame parent){
		super(parent,LABEL_TITLE,true);
 		this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		
		JPanel pnl=new JPanel();
		pnl.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
		pnl.setLayout(new BoxLayout(pnl,BoxLayout.Y_AXIS));
		
		txaFiles=new JTextArea(20,60);
		txaFiles.setEditable(false);
		txaFiles.setAlignmentX(Component.LEFT_ALIGNMENT);			
		txaFiles.setBackground(parent.getRootPane().getBackground());
		JComponent pne1=new JScrollPane(txaFiles);
		pne1.setAlignmentX(Component.LEFT_ALIGNMENT);
		
		JPanel pnl1=new JPanel();
		pnl1.setLayout(new BoxLayout(pnl1,BoxLayout.X_AXIS));
		pnl1.setAlignmentX(Component.LEFT_ALIGNMENT);
		
		JButton btnOK=new JButton(LABEL_OK);
		btnOK.setAlignmentX(Component.LEFT_ALIGNMENT);	
		JButton btnCancel=new JButton(LABEL_CANCEL);
		btnCancel.setAlignmentX(Component.LEFT_ALIGNMENT);				
		
		pnl1.add(Box.createHorizontalGlue());
		pnl1.add(btnOK);
		pnl1.add(Box.createRigidArea(new Dimension(5,0)));
		pnl1.add(btnCancel);		
		
		pnl.add(Box.createRigidArea(new Dimension(0,5)));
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

		btnCancel.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				canceled=true;
				// hide
				setVisible(false);
			}
		});		
							
	}
			
	public boolean waitUntilDone(Mp3TableModel model,String collectionTitle,String keyName,boolean makePlaylist,String keyPublic,String keyPrefix){
		// fill in confirmation screen
		String confirmText="";
		if(makePlaylist)confirmText=LABEL_YES;
		else confirmText=LABEL_NO;
		
		if(keyPrefix==null)keyPrefix="";
		
		confirmText=
			LABEL_COLLECTIONTITLE+" "+collectionTitle+'\n'+
			LABEL_KEYNAME+" freenet:SSK@"+keyPublic+"/"+keyPrefix+keyName+'\n'+
			LABEL_PLAYLIST+" "+confirmText+'\n'+
			'\n';
		
		for(int i=0;i<model.rows.size();i++){
			if(model.getRow(i).getInclude()){
				// include		
				confirmText+=(model.getArtist(i)+':'+model.getAlbum(i)+':'+model.getTitle(i)+'\n');
			}
		}
		
		// ask for confirmation
		confirmText+=('\n'+MSG_ASKFORCONFIRMATION+'\n'+'\n');
		
		// show			
		txaFiles.setText(confirmText);
		
		// go
		canceled=false;
		setVisible(true);
		
		// rtn
		return !canceled;
	}
			
	JTextArea txaFiles=null;
		
	private static final String LABEL_YES="yes";
	private static final String LABEL_NO="no";
	
	private static final String LABEL_COLLECTIONTITLE="Collection Title:";
	private static final String LABEL_KEYNAME="Key Name:";
	private static final String LABEL_PLAYLIST="Make Playlist:";
	private static final String MSG_ASKFORCONFIRMATION="Click OK to start inserting or Cancel to abort.";
	
	private static final String LABEL_TITLE="Insert Confirmation";
	private static final String LABEL_OK="OK";
	private static final String LABEL_CANCEL="Cancel";
	
	private boolean canceled=false;
}
