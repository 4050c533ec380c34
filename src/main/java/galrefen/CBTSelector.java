/*
 * A non-modal dialog that lists the Bluetooth devices held by the CBluetoothSubsystem singleton
 * and lets the user connect, disconnect, rescan or close. The table model reads bt_list from the
 * singleton on every call, and a custom label draws the info column as two lines split at '|'. The
 * button handlers do not call the subsystem; they set request fields on it (adresse_request,
 * connection_restart, bt_trigger_rescan). A 500 ms Swing timer polls bt_changeflag to refresh the
 * table and the button states. jbInit starts the timer and dispose stops it.
 */
package galrefen;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.DefaultListSelectionModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.Timer;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

public class CBTSelector extends JDialog {
  private JPanel jPanel1 = new JPanel();
  private CardLayout cardLayout1 = new CardLayout();
  private JPanel PanelSelect = new JPanel();
  private BorderLayout borderLayout1 = new BorderLayout();
  private JPanel jPanel3 = new JPanel();
  private JButton ButtonConnect = new JButton();
  private JButton ButtonRescan = new JButton();
  private JScrollPane jScrollPane1 = new JScrollPane();
  private JTable TableList = new JTable();
  /**
   * Keeps no rows of its own; every row and cell value is read from the subsystem singleton.
   */
  private CBTSelectorModel model = new CBTSelectorModel(this);
  private JPanel PanelStatus = new JPanel();
  private JButton ButtonUnConnect = new JButton();
  private GridLayout gridLayout1 = new GridLayout();
  private Border border1 = BorderFactory.createEmptyBorder(3,3,3,3);
  private JButton ButtonClose = new JButton();
  /**
   * The timer that polls the subsystem for changes; dispose stops it so the polling does not go on
   * after the dialog closes.
   */
  Timer t;
    
  public CBTSelector(Frame frame) {
    // The false argument makes the dialog non-modal. If jbInit throws, the trace is printed and
    // the dialog is left partly built.
    super(frame, false);
    try {
      jbInit();
    }
    catch(Exception e) {
      e.printStackTrace();
    }
  }

  private void jbInit() throws Exception {
    
    jPanel1.setLayout(cardLayout1);
    PanelSelect.setLayout(borderLayout1);
    // Connect starts disabled; the selection listener enables it only for a suitable device.
    ButtonConnect.setEnabled(false);
    ButtonConnect.setIcon(new ImageIcon(galrefen.CBTSelector.class.getResource("connect_icon.png")));
    ButtonConnect.setText("Connect");
    ButtonConnect.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        ButtonConnect_actionPerformed(e);
      }
    });
    // Rescan starts disabled; the timer enables it once no discovery is running.
    ButtonRescan.setEnabled(false);
    ButtonRescan.setIcon(new ImageIcon(galrefen.CBTSelector.class.getResource("refresh_icon.gif")));
    ButtonRescan.setSelected(false);
    ButtonRescan.setText("Rescan");
    ButtonRescan.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        ButtonRescan_actionPerformed(e);
      }
    });
    TableList.setGridColor(new Color(245,245,245));
    TableList.addMouseListener(new MouseAdapter() {
      @Override
	public void mouseClicked(MouseEvent e) {
        TableList_mouseClicked(e);
      }
    });
    this.setTitle("Bluetooth Status");
    jPanel1.setPreferredSize(new Dimension(250, 300));
    ButtonUnConnect.setIcon(new ImageIcon(galrefen.CBTSelector.class.getResource("ERROR.gif")));
    ButtonUnConnect.setText("Disconnect");
    ButtonUnConnect.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        ButtonUnConnect_actionPerformed(e);
      }
    });
    jPanel3.setLayout(gridLayout1);
    gridLayout1.setColumns(2);
    gridLayout1.setHgap(6);
    gridLayout1.setRows(2);
    gridLayout1.setVgap(6);
    jPanel3.setBorder(border1);
    ButtonClose.setText("Close");
    ButtonClose.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        ButtonClose_actionPerformed(e);
      }
    });
    this.getContentPane().add(jPanel1,  BorderLayout.CENTER);
    // CardLayout shows the first card added, so this selection panel is what appears; nothing in
    // this class switches to the status card.
    jPanel1.add(PanelSelect,  "jPanel2");
    PanelSelect.add(jPanel3, BorderLayout.SOUTH);
    jPanel3.add(ButtonConnect, null);
    jPanel3.add(ButtonRescan, null);
    jPanel3.add(ButtonUnConnect, null);
    jPanel3.add(ButtonClose, null);
    PanelSelect.add(jScrollPane1, BorderLayout.CENTER);
    jPanel1.add(PanelStatus,  "jPanel4");
    jScrollPane1.getViewport().add(TableList, null);
    TableList.setModel(model);
    // A height of 34 fits the two text lines that RenderLabel draws at baselines 14 and 28.
    TableList.setRowHeight(34);
    // The first two columns are pinned to 32 px, which fits the 32x32 icons from the model.
    TableList.getColumnModel().getColumn(0).setPreferredWidth(32);
    TableList.getColumnModel().getColumn(0).setMaxWidth(32);
    TableList.getColumnModel().getColumn(0).setMinWidth(32);
    TableList.getColumnModel().getColumn(1).setPreferredWidth(32);
    TableList.getColumnModel().getColumn(1).setMaxWidth(32);
    TableList.getColumnModel().getColumn(1).setMinWidth(32);
    TableList.getColumnModel().getColumn(2).setPreferredWidth(200);
    // Only column 2 reports Object.class, so this renderer draws only the info column; the icon
    // columns use JTable's built-in Icon renderer.
    TableList.setDefaultRenderer(Object.class, new CBTViewRenderer(this));
    TableList.setSelectionMode(DefaultListSelectionModel.SINGLE_SELECTION);
    TableList.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e) {
        // getSelectedRow is -1 when the selection is cleared, for example after
        // fireTableDataChanged, and that index must not reach bt_list.get.
        if (TableList.getSelectedRow() >= 0) {
          System.out.println("List selection changed "+TableList.getSelectedRow());
          CBluetoothSubsystem.BtEntry entry = CBluetoothSubsystem.getInstance().bt_list.get(TableList.getSelectedRow());
          // Connect is allowed only for a device whose name starts with "vbar" and that is not the
          // live connection. Example: the selected entry matches the subsystem adresse and
          // connection_aktiv is true, so the button stays disabled.
          if (entry.sName.toLowerCase().startsWith("vbar")
              && (!entry.adresse.equals(CBluetoothSubsystem.getInstance().adresse) || !CBluetoothSubsystem.getInstance().connection_aktiv)) {
            ButtonConnect.setEnabled(true);
          } else {
            ButtonConnect.setEnabled(false);
          }
        }
      }
    });
    t = new Timer(500, new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        if (CBluetoothSubsystem.getInstance().bt_changeflag) {
          // A data change clears the table selection, so Connect is disabled until the user
          // selects a row again.
          ButtonConnect.setEnabled(false);
          model.fireTableDataChanged();
          // The flag is cleared after the refresh, so each change set by the subsystem causes one
          // refresh.
          CBluetoothSubsystem.getInstance().bt_changeflag = false;
          TableList.revalidate();
          if (CBluetoothSubsystem.getInstance().discover_running) {
            ButtonRescan.setEnabled(false);
          } else {
            ButtonRescan.setEnabled(true);
          }
          if (CBluetoothSubsystem.getInstance().connection_aktiv) {
            ButtonUnConnect.setEnabled(true);
          } else {
            ButtonUnConnect.setEnabled(false);
          }
        }
      }
    });
    t.start();
    // Raising the flag makes the first timer tick fill the table and set the button states.
    CBluetoothSubsystem.getInstance().bt_changeflag = true;
  }
    
  public void dispose() {
    // Stops the timer before the window is released.
    t.stop();
    super.dispose();
  }
  
  void TableList_mouseClicked(MouseEvent e) {
    if (e.getClickCount() == 2) {
      if (TableList.getSelectedRow() >= 0) {
        // A double-click on a selected row runs the Connect handler directly, whatever the
        // button's enabled state; the handler's name check is the only filter.
        ButtonConnect_actionPerformed(new ActionEvent(this,0,""));
      }
    }
  }
    
  /**
   * Reuses one RenderLabel for every cell. It copies the colours and text that the default
   * renderer computes, so selection colours follow the table's look.
   */
  public static class CBTViewRenderer extends DefaultTableCellRenderer {
      RenderLabel render_label;
      private final CBTSelector selector;

      public CBTViewRenderer(CBTSelector selector) {
        this.selector = selector;
        render_label = new RenderLabel(this.selector);
      }

      public Component getTableCellRendererComponent(
			JTable aTable, Object element,
			boolean aIsSelected, boolean aHasFocus,
			int aRow, int aColumn) 
      {
        JLabel orig = (JLabel) super.getTableCellRendererComponent(aTable, element, aIsSelected, aHasFocus, aRow, aColumn);
        render_label.setForeground(orig.getForeground());
        render_label.setBackground(orig.getBackground());
        render_label.setSelected(aIsSelected);
        render_label.setText(orig.getText());
        return render_label;
      }
    }

  public void ButtonRescan_actionPerformed(ActionEvent e) {
    // Only raises a request flag; nothing here waits for the scan.
    CBluetoothSubsystem.getInstance().bt_trigger_rescan = true;
  }

  public void ButtonConnect_actionPerformed(ActionEvent e) {
    // Needs a selected row, since the index goes straight into bt_list; the enabled button and the
    // double-click guard both ensure one.
    CBluetoothSubsystem.BtEntry entry = CBluetoothSubsystem.getInstance().bt_list.get(TableList.getSelectedRow());
    if (entry.sName.toLowerCase().startsWith("vbar")) {
      CBluetoothSubsystem.getInstance().adresse_request = entry.adresse;
      CBluetoothSubsystem.getInstance().connection_restart = true;
      // Marks the connection active right away and repaints, so the status column reflects the
      // request before the subsystem reports back.
      CBluetoothSubsystem.getInstance().connection_aktiv = true;
      model.fireTableDataChanged();
      System.out.println("Connect!!!");
    }
  }

  public void ButtonUnConnect_actionPerformed(ActionEvent e) {
    // An empty address together with connection_restart asks the subsystem to drop the link
    // instead of switching to another device.
    CBluetoothSubsystem.getInstance().adresse_request = "";
    CBluetoothSubsystem.getInstance().connection_restart = true;
    CBluetoothSubsystem.getInstance().connection_aktiv = false;
    model.fireTableDataChanged();
    System.out.println("DisConnect!!!");
    // Removes bt.adr, a path relative to the process working directory; the boolean result of
    // delete is ignored, so a missing file makes no difference.
    new File("bt.adr").delete();
  }

  /**
   * Draws its own text and ignores JLabel's painting. The text must contain '|'; the model's info
   * column always supplies "name|address".
   */
  public static class RenderLabel extends JLabel {
    boolean is_selected;
    private final CBTSelector selector;
      
    public RenderLabel(CBTSelector selector) {
      this.selector = selector;
      is_selected = false;
    }
    public void setSelected(boolean selected) { is_selected=selected; }
      
    public void paint(Graphics g) {
      String s = getText();
      g.setColor(getBackground());
      // The oversized rectangle covers the whole cell whatever its size; the graphics clip keeps
      // it inside the cell.
      g.fillRect(0, 0, 100000, 100000);
      g.setColor(Color.BLUE.darker());
      if (is_selected) g.setColor(Color.white); else   g.setColor(getForeground());
      // Draws the part before '|' (the name) on the first line and the part after it (the address)
      // on the second. A selected row uses white and then bright blue.
      g.drawString(s.substring(0,s.indexOf('|')),8,14);
      if (is_selected) g.setColor(Color.blue.brighter()); else  g.setColor(Color.blue.darker());
      g.drawString(s.substring(s.indexOf('|')+1),8,28);
    }
      
  }
  
  public static class CBTSelectorModel extends AbstractTableModel {
    private final CBTSelector selector;

    public CBTSelectorModel(CBTSelector selector) {
      this.selector = selector;
    }

    public int getRowCount() {
      // The row count is read from bt_list each time, so a refresh shows the list as it currently
      // stands.
      return CBluetoothSubsystem.getInstance().bt_list.size();
    }

    public int getColumnCount() {
      return 3;
    }
      
    public String getColumnName(int iColumn) {
      switch(iColumn) {
      case 0 :
	return ".";
      case 1 :
	return "Auto";
      case 2 :
	return "Info";
      }
      return "";
    }
      
    public Object getValueAt(int iRow, int iColumn) {
      CBluetoothSubsystem.BtEntry entry = CBluetoothSubsystem.getInstance().bt_list.get(iRow);
      switch(iColumn) {
      case 0 :
	// Column 0 shows the logo icon for names starting with "vbar" and a generic Bluetooth icon for
	// any other name.
	if (entry.sName.toLowerCase().startsWith("vbar")) {
	  return new ImageIcon(CMainFrame.class.getResource("logo32x32.png"));
	} else {
	  return new ImageIcon(CMainFrame.class.getResource("bt.png"));
	}
      case 1 :
	if (entry.sName.toLowerCase().startsWith("vbar")) {
	  // Only the vbar device whose address matches the subsystem adresse gets a live status.
	  // life_status 0, 1, 3 and 10 map to their icons, and any other value falls back to the
	  // connected icon; for example, 3 shows status_disconnect.
	  if (CBluetoothSubsystem.getInstance().adresse.equals(entry.adresse)) {
	    switch(CBluetoothSubsystem.getInstance().life_status) {
	    case 0 :
	      return new ImageIcon(CMainFrame.class.getResource("status_connected.png"));
	    case 1 :
	      return new ImageIcon(CMainFrame.class.getResource("status_connect.png"));
	    case 3 :
	      return new ImageIcon(CMainFrame.class.getResource("status_disconnect.png"));
	    case 10 :
	      return new ImageIcon(CMainFrame.class.getResource("status_warning.png"));
	    default :
	      return new ImageIcon(CMainFrame.class.getResource("status_connected.png"));
	    }
	  } else {
	    return new ImageIcon(CMainFrame.class.getResource("status_blank.png"));
	  }
	} else {
	  return new ImageIcon(CMainFrame.class.getResource("status_none.png"));
	}
      default :
	// Column 2 and any higher index give "name|address", which RenderLabel splits back into two
	// lines.
	return entry.sName+"|"+entry.adresse;
      }
    }

    public Class getColumnClass(int columnIndex) {
      switch(columnIndex) {
      case 0 :
	// Declaring Icon for the first two columns makes JTable draw the ImageIcon values as images,
	// not as text.
	return Icon.class;
      case 1 :
	return Icon.class;
      default :
	return Object.class;
      }
    }

  }

  public void ButtonClose_actionPerformed(ActionEvent e) {
    // Closing goes through dispose so the polling timer is stopped as well.
    dispose();   
  }

}
