package relentless.gj.gui.share;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

class ConfigurationDialog extends JDialog{
    
    // ui
    private static final String LABEL_CONFIGURATION="Configuration";
    private static final String LABEL_PORT="Local Node Port:";
    private static final String LABEL_HTL="Htl:";
    private static final String LABEL_RETRIES="Retries:";
    private static final String LABEL_SIMREQUESTS="Concurrent Tasks:";
    private static final String LABEL_PRIVATEKEYFILE="Private Key File";
    private static final String LABEL_KEYSERVER="Key Server:";
    private static final String LABEL_KEYSERVERPREFIX="Key Server Prefix:";
    private static final String LABEL_KEYSERVERPORT="Key Server Port:";
    private static final String LABEL_CHOOSE="Choose...";
    private static final String LABEL_GENERATE="Generate...";
    private static final String LABEL_CANCEL="Cancel";
    private static final String LABEL_DONE="Done";
    private static final String LABEL_DEFAULTS="Restore Defaults";
    private static final String LABEL_ILLEGAL_VALUE="Illegal value";
    
    // chooser
    private static final String LABEL_SELECTKEYFILE="Select Private Key File";
    private static final String LABEL_SELECT="Select";
    private static final String LABEL_GENERATEKEY="Generate";
    private static final String LABEL_GENERATEKEYFILE="Generate Private Key File";
    
    // errors
    private static final String MSG_PORT="The port value must be greater than or equal to 0.";
    private static final String MSG_HTL="The htl value must be between 1 and 100.";
    private static final String MSG_RETRIES="Retries must be between 0 and 10.";
    private static final String MSG_SIMREQUESTS="Concurrent tasks must be between 0 and 50.";
    private static final String MSG_KEYSERVERPORT="The Key Server Port must be greater than or equal to 0.";
    private static final String MSG_KEY="Can't read the private key file!";
    
    // default key file name
    private static final String FILE_KEYFILE="defaultkey.txt";
    
    // for overwriting key file
    private static final String MSG_OVERWRITEFILE="Do you want to overwrite it?";
    private static final String LABEL_OVERWRITEFILE="File already exists";
    private static final String MSG_GENERATEFAILED="Couldn't generate Key file:\n\n";
    private static final String LABEL_GENERATEFAILED="Key generation failed";
    
    public ConfigurationDialog(JFrame parent,JFileChooser chooser){
        super(parent,LABEL_CONFIGURATION,true);
        this.parent=parent;
        fchChooser=chooser;
        this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        
        JPanel pnl=new JPanel();
        pnl.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
        pnl.setLayout(new BoxLayout(pnl,BoxLayout.Y_AXIS));
        
        txfPort=new JTextField(10);
        txfHtl=new JTextField(10);
        txfRetries=new JTextField(10);
        txfSimRequests=new JTextField(10);
        txfKeyServer=new JTextField(20);
        txfKeyServerPrefix=new JTextField(20);
        txfKeyServerPort=new JTextField(20);
        txfKeyFile=new JTextField(30);
        txfKeyFile.setAlignmentX(Component.LEFT_ALIGNMENT);
        
        JButton btnChoose=new JButton(LABEL_CHOOSE);
        JButton btnGenerate=new JButton(LABEL_GENERATE);
        JButton btnCancel=new JButton(LABEL_CANCEL);
        JButton btnDone=new JButton(LABEL_DONE);
        JButton btnDefaults=new JButton(LABEL_DEFAULTS);
        
        // layout
        pnl.add(makeHorizontalPair(new JLabel(LABEL_PORT),txfPort));
        pnl.add(Box.createRigidArea(new Dimension(0,5)));
        pnl.add(makeHorizontalPair(new JLabel(LABEL_HTL),txfHtl));
        pnl.add(Box.createRigidArea(new Dimension(0,5)));        
        pnl.add(makeHorizontalPair(new JLabel(LABEL_RETRIES),txfRetries));
        pnl.add(Box.createRigidArea(new Dimension(0,5)));        
        pnl.add(makeHorizontalPair(new JLabel(LABEL_SIMREQUESTS),txfSimRequests));
        pnl.add(Box.createRigidArea(new Dimension(0,5)));        
        pnl.add(makeHorizontalPair(new JLabel(LABEL_KEYSERVER),txfKeyServer));
        pnl.add(Box.createRigidArea(new Dimension(0,5)));
        pnl.add(makeHorizontalPair(new JLabel(LABEL_KEYSERVERPREFIX),txfKeyServerPrefix));
        pnl.add(Box.createRigidArea(new Dimension(0,5)));            
        pnl.add(makeHorizontalPair(new JLabel(LABEL_KEYSERVERPORT),txfKeyServerPort));
        pnl.add(Box.createRigidArea(new Dimension(0,5)));
        
        JPanel pnlKeyFile=new JPanel();
        pnlKeyFile.setAlignmentX(Component.LEFT_ALIGNMENT);
        pnlKeyFile.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(LABEL_PRIVATEKEYFILE),BorderFactory.createEmptyBorder(5,5,5,5)));
        pnlKeyFile.setLayout(new BoxLayout(pnlKeyFile,BoxLayout.Y_AXIS));
        
        JPanel pnlKeyFileBtns=new JPanel();
        pnlKeyFileBtns.setLayout(new BoxLayout(pnlKeyFileBtns,BoxLayout.X_AXIS));
        pnlKeyFileBtns.setAlignmentX(Component.LEFT_ALIGNMENT);        
        pnlKeyFileBtns.add(Box.createHorizontalGlue());
        pnlKeyFileBtns.add(btnChoose);
        pnlKeyFileBtns.add(Box.createRigidArea(new Dimension(5,0)));
        pnlKeyFileBtns.add(btnGenerate);
        
        pnlKeyFile.add(txfKeyFile);            
        pnlKeyFile.add(Box.createRigidArea(new Dimension(0,10)));
        pnlKeyFile.add(pnlKeyFileBtns);
        pnl.add(pnlKeyFile);
        
        pnl.add(Box.createRigidArea(new Dimension(0,10)));
        
        JPanel pnlBtns=new JPanel();
        pnlBtns.setLayout(new BoxLayout(pnlBtns,BoxLayout.X_AXIS));
        pnlBtns.setAlignmentX(Component.LEFT_ALIGNMENT);        
        pnlBtns.add(Box.createHorizontalGlue());
        pnlBtns.add(btnDone);
        pnlBtns.add(Box.createRigidArea(new Dimension(5,0)));
        pnlBtns.add(btnDefaults);
        pnlBtns.add(Box.createRigidArea(new Dimension(5,0)));
        pnlBtns.add(btnCancel);
        pnl.add(pnlBtns);
        getContentPane().add(pnl);    
        getRootPane().setDefaultButton(btnDone);
        
        // handlers
        btnDefaults.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
                // set cfg to defaults
                setConfiguration(new ShareConfiguration());
            }
        });
        btnCancel.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
                onCancel();
            }
        });         
        btnDone.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
                onDone();
            }
        });         
        btnChoose.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
                onChoose();
            }
        });
        btnGenerate.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
                onGenerate();
            }
        });                
    }
    
    ShareConfiguration waitUntilDone(ShareConfiguration cfg){
        // do config
        configuration=null;
        setConfiguration(cfg);
        
        // go
        setVisible(true);                
        return configuration;
    }
    
    private final void onCancel(){
        // hide
        setVisible(false);        
    }
    
    private final void onDone(){
        try{
            // read values
            configuration=readConfiguration();
        }
        catch(RuntimeException e){
            JOptionPane.showMessageDialog(this,e.getMessage(),LABEL_ILLEGAL_VALUE,JOptionPane.WARNING_MESSAGE);
            return;        
        }
        // go
        setVisible(false);        
    }
        
    private final void onChoose(){
        fchChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fchChooser.setDialogTitle(LABEL_SELECTKEYFILE);
        if(fchChooser.showDialog(ConfigurationDialog.this,LABEL_SELECT)==JFileChooser.APPROVE_OPTION){
            if(fchChooser.getSelectedFile()!=null){
                txfKeyFile.setText(fchChooser.getSelectedFile().getAbsolutePath());
            }
        }                
    }
    
    private final void onGenerate(){
        // set up chooser
        fchChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fchChooser.setDialogTitle(LABEL_GENERATEKEYFILE);
        fchChooser.setSelectedFile(new File(System.getProperty("user.home"),FILE_KEYFILE));
        
        // choose key file name
        if(fchChooser.showDialog(ConfigurationDialog.this,LABEL_GENERATEKEY)==JFileChooser.APPROVE_OPTION){                    
            if(fchChooser.getSelectedFile()!=null){
                // overwrite?
                if(fchChooser.getSelectedFile().exists()){
                    if(JOptionPane.showConfirmDialog(parent,MSG_OVERWRITEFILE,LABEL_OVERWRITEFILE,JOptionPane.OK_CANCEL_OPTION)!=JOptionPane.OK_OPTION)return;
                }
                // generate                
                if(Share.generateKeyFile(fchChooser.getSelectedFile())){
                    // set
                    txfKeyFile.setText(fchChooser.getSelectedFile().getAbsolutePath());
                }
                else{
                    JOptionPane.showMessageDialog(ConfigurationDialog.this,MSG_GENERATEFAILED+fchChooser.getSelectedFile().getAbsolutePath(),LABEL_GENERATEFAILED,JOptionPane.WARNING_MESSAGE);                        
                }                    
            }
        }        
    }
    
    private ShareConfiguration readConfiguration(){
        ShareConfiguration cfg=new ShareConfiguration();
        File f=new File(txfKeyFile.getText());
        if(f.exists()&&f.canRead()&&f.isFile()){
            cfg.keyFile=txfKeyFile.getText();
        }
        else{
            throw new RuntimeException(MSG_KEY);
        }                    
        
        // checked values
        cfg.port=readIntValue(txfPort.getText(),MSG_PORT,0,Integer.MAX_VALUE);
        cfg.htl=readIntValue(txfHtl.getText(),MSG_HTL,1,100);
        cfg.retries=readIntValue(txfRetries.getText(),MSG_RETRIES,0,10);
        cfg.nTasks=readIntValue(txfSimRequests.getText(),MSG_SIMREQUESTS,0,50);
        
        // key server values
        cfg.keyServer=txfKeyServer.getText();
        cfg.keyServerPrefix=txfKeyServerPrefix.getText();
        cfg.keyServerPort=readIntValue(txfKeyServerPort.getText(),MSG_KEYSERVERPORT,0,Integer.MAX_VALUE);
            
        // set value we retain
        cfg.tmpDir=tmpDir;
        
        // rtn
        return cfg;
    }
    
    private void setConfiguration(ShareConfiguration cfg){
        // set ui values
        txfPort.setText(Integer.toString(cfg.port));
        txfHtl.setText(Integer.toString(cfg.htl));
        txfRetries.setText(Integer.toString(cfg.retries));
        txfSimRequests.setText(Integer.toString(cfg.nTasks));
        txfKeyFile.setText(cfg.keyFile);
        txfKeyServer.setText(cfg.keyServer);
        txfKeyServerPrefix.setText(cfg.keyServerPrefix);
        txfKeyServerPort.setText(Integer.toString(cfg.keyServerPort));

        // tmp dir from cfg to dialog
        tmpDir=cfg.tmpDir;
    }
    
    static final JPanel makeHorizontalPair(JComponent left,JComponent right){
        // make box
        JPanel pnl=new JPanel();
        pnl.setLayout(new BoxLayout(pnl,BoxLayout.X_AXIS));
        pnl.setAlignmentX(Component.LEFT_ALIGNMENT);
        
        // set sizes
        left.setMaximumSize(left.getPreferredSize());
        right.setMaximumSize(right.getPreferredSize());
        
        pnl.add(left);
        pnl.add(Box.createRigidArea(new Dimension(5,0)));
        pnl.add(Box.createHorizontalGlue());
        pnl.add(right);        
        
        return pnl;
    }
    
    static int readIntValue(String value,String error,int min,int max){
        try{
            // parse
            int val=Integer.parseInt(value);
            
            // check
            if(val>max||val<min)throw new RuntimeException(error);
            
            // rtn
            return val;            
        }
        catch(NumberFormatException e){
            throw new RuntimeException(error);
        }
    }
    
    private ShareConfiguration configuration=null;
    
    // ui controls
    private JTextField txfPort=null;
    private JTextField txfHtl=null;
    private JTextField txfRetries=null;
    private JTextField txfKeyFile=null;
    private JTextField txfSimRequests=null;
    private JTextField txfKeyServer=null;
    private JTextField txfKeyServerPrefix=null;
    private JTextField txfKeyServerPort=null;
    
    // chooser
    private JFileChooser fchChooser=null;
    private JFrame parent=null;
    
    // retain tmp dir
    private String tmpDir="";       
}
