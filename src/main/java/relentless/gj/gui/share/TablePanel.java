/*
 * Lays out the share form: a scrolling JTable over the given model on top, and below it an Options
 * box (collection title, key name, yes/no play-list choice) beside an Insert button pushed to the
 * right. The getters read the current field and radio state each time they are called, trimming
 * text. No listeners are attached here; the package-private button, table and text fields are
 * exposed to other code in the package.
 */
package relentless.gj.gui.share;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;

class TablePanel extends JPanel
{
    public String getCollectionTitle()
    {
        // Trims leading and trailing whitespace, so "  Live  " yields "Live" and a blank field
        // yields an empty string rather than null.
        return txfTitle.getText().trim();
    }

    public String getKeyName()
    {
        return txfKeyName.getText().trim();
    }

    public boolean getMakePlayList()
    {
        // True while "yes" is chosen, which is the state the constructor sets; the group holds at
        // most one selection.
        return grpMakeList.isSelected(rbnYes.getModel());
    }

    public TablePanel(Mp3TableModel m_mtmData)
    {
        super();

        setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        
        tblMp3s = new JTable(m_mtmData);
        tblMp3s.setPreferredScrollableViewportSize(new Dimension(500, 100));
        // Column dragging is off, so view column 0 stays the model's first column, which is the
        // one the width below applies to.
        tblMp3s.getTableHeader().setReorderingAllowed(false);
        // Make sure the first column RenderComponent is
        // sized right.
        String strCol = tblMp3s.getModel().getColumnName(0);
        // Sizes column 0 to the label width of its header text and caps it there, so widening the
        // table gives that column no extra room; the model must have at least one column.
        JLabel lblCol = new JLabel(strCol);
        int iCol0Width = lblCol.getPreferredSize().width;
        tblMp3s.getColumnModel().getColumn(0).setPreferredWidth(iCol0Width);
        tblMp3s.getColumnModel().getColumn(0).setMaxWidth(iCol0Width);

        JComponent cmpScroller = new JScrollPane(tblMp3s);
        // Each child of a vertical BoxLayout here uses LEFT_ALIGNMENT so they share a left edge;
        // mixed alignments would offset them.
        cmpScroller.setAlignmentX(Component.LEFT_ALIGNMENT);
        cmpScroller.setBorder(BorderFactory.createTitledBorder(
                                  "Tracks to include:"));

        JPanel pnlTop = new JPanel();
        pnlTop.setLayout(new BoxLayout(pnlTop, BoxLayout.Y_AXIS));
        pnlTop.setBorder(BorderFactory.createTitledBorder("Options"));
        pnlTop.setAlignmentX(Component.LEFT_ALIGNMENT);

        JPanel pnlTopTop = new JPanel();
        pnlTopTop.setLayout(new BoxLayout(pnlTopTop, BoxLayout.X_AXIS));
        pnlTopTop.setAlignmentX(Component.LEFT_ALIGNMENT);
        
        JComponent cmpTemp = new JLabel("Collection Title:");
        // Capping at preferred size stops BoxLayout from stretching the label.
        cmpTemp.setMaximumSize(cmpTemp.getPreferredSize());

        // Label and text field layout.
        txfTitle = new JTextField(30);
        txfTitle.setMaximumSize(txfTitle.getPreferredSize());
        // Lets the row grow in width but never taller than the shorter of label and field, so the
        // options box does not spread it vertically.
        pnlTopTop.setMaximumSize(getMinHeightMaxWidth(
                                    cmpTemp.getPreferredSize(),
                                    txfTitle.getPreferredSize()));
        pnlTopTop.add(cmpTemp);
        pnlTopTop.add(Box.createRigidArea(new Dimension(5, 0)));
        // Glue takes any extra row width, keeping the label at the left and the field at the right
        // end.
        pnlTopTop.add(Box.createHorizontalGlue());
        pnlTopTop.add(txfTitle);

        // Key Name Panel layout
        JPanel pnlKeyName = new JPanel();
        pnlKeyName.setLayout(new BoxLayout(pnlKeyName, BoxLayout.X_AXIS));
        pnlKeyName.setAlignmentX(Component.LEFT_ALIGNMENT);
        cmpTemp = new JLabel("Key Name:");
        cmpTemp.setMaximumSize(cmpTemp.getPreferredSize());

        // Label and text field layout.
        txfKeyName = new JTextField(30);
        txfKeyName.setMaximumSize(txfKeyName.getPreferredSize());
        pnlKeyName.setMaximumSize(getMinHeightMaxWidth(
                                    cmpTemp.getPreferredSize(),
                                    txfKeyName.getPreferredSize()));
        pnlKeyName.add(cmpTemp);
        pnlKeyName.add(Box.createRigidArea(new Dimension(5, 0)));
        pnlKeyName.add(Box.createHorizontalGlue());
        pnlKeyName.add(txfKeyName);

        // make play list layout
        rbnYes = new JRadioButton("yes");
        JRadioButton rbnNo = new JRadioButton("no");
        grpMakeList = new ButtonGroup();
        grpMakeList.add(rbnYes);
        grpMakeList.add(rbnNo);
        grpMakeList.setSelected(rbnYes.getModel(), true);
        
        JPanel pnlMakeList = new JPanel();
        pnlMakeList.setLayout(new BoxLayout(pnlMakeList, BoxLayout.X_AXIS));
        pnlMakeList.setAlignmentX(Component.LEFT_ALIGNMENT);
        JComponent cmpMakePlayList = new JLabel("Make Play List:");
        cmpMakePlayList.setAlignmentX(Component.LEFT_ALIGNMENT);
        cmpMakePlayList.setMaximumSize(cmpMakePlayList.getPreferredSize());
        pnlMakeList.add(cmpMakePlayList);
        pnlMakeList.add(Box.createRigidArea(new Dimension(5, 0)));
        pnlMakeList.add(rbnYes);
        pnlMakeList.add(rbnNo);

        pnlTop.add(pnlTopTop);

        pnlTop.add(pnlKeyName);

        pnlTop.add(pnlMakeList);

        // Fixed at preferred size so the horizontal glue in the bottom row, not this box, absorbs
        // spare width, which pushes the Insert button right.
        pnlTop.setMaximumSize(pnlTop.getPreferredSize());

        btnInsert = new JButton("Insert!");
 
        JPanel pnlBottom = new JPanel();
        pnlBottom.setAlignmentX(Component.LEFT_ALIGNMENT);
        pnlBottom.setLayout(new BoxLayout(pnlBottom, BoxLayout.X_AXIS));
        pnlBottom.add(pnlTop);
        pnlBottom.add(Box.createHorizontalGlue());
        pnlBottom.add(Box.createRigidArea(new Dimension(10,0)));
        pnlBottom.add(btnInsert);
        
        // Stacks the table, a 15-pixel gap and the bottom row from top to bottom.
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        add(cmpScroller);
        add(Box.createRigidArea(new Dimension(0, 15)));
        add(pnlBottom);
    }

    /**
     * Returns unlimited width with the smaller of the two heights; for example, (80,16) and
     * (330,20) give (Integer.MAX_VALUE,16).
     */
    private static final Dimension getMinHeightMaxWidth
        (Dimension dimMin, Dimension dimMax)
    {
        int iMinHeight = dimMin.height;
        int iMaxWidth = dimMax.width;
        if(iMinHeight > dimMax.height)
        {
            iMinHeight = dimMax.height;
        }
        if(iMaxWidth < dimMax.width)
        {
            iMaxWidth = dimMax.width;
        }
        return new Dimension(Integer.MAX_VALUE, iMinHeight);
    }
    
    JButton btnInsert = null;
    JTable tblMp3s = null;
    JTextField txfTitle = null;
    JTextField txfKeyName = null;

    // Play list stuff.
    private ButtonGroup grpMakeList = null;
    /**
     * Kept as a field because getMakePlayList tests the group against its model; the "no" button
     * is held only by the group.
     */
    private JRadioButton rbnYes = null;
}
