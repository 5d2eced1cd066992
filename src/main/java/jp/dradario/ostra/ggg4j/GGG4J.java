/*
 * Main Swing window of a search tool that lists files with a match rate: it builds the menus, a
 * search button beside a read-only progress field, and a two-column result table, then wires them
 * to a TGraphicSearch object that does the work. Settings are loaded into a TSetting at startup
 * and handed to the search object. On close they are written back only when they differ from the
 * startup copy. Results arrive through a callback object that appends TFileInfo entries to m_hits,
 * which the table model reads directly by row. Files dropped on the window, table or button set
 * the search's directory, index file or target file.
 */
package jp.dradario.ostra.ggg4j;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

public class GGG4J extends javax.swing.JFrame {             // Main window
	final static String m_versionString = "GraphicGripGrop 1.0.1";
	TGraphicSearch m_gs = null;                       // The seacrh entity.
	/**
	 * Holds TFileInfo objects in the order the hit callback delivers them; table row r is element
	 * r, so clearing it must be followed by a table data-changed event.
	 */
	ArrayList m_hits = new ArrayList();               // List of the maching informations
	TSetting m_setting = null;                        // Current setting informations.
	/**
	 * Stays null when TSetting.beginning() returns false, which makes onClosing always write the
	 * settings.
	 */
	TSetting m_settingSaved = null;                   // Setting informations as loaded at startup time.
	public final static String m_bundlePath = "jp/maccreators/ostra/ggg4j/Resource";
	private javax.swing.JButton btnSearch;
	private javax.swing.JPanel jPanel1;
	private javax.swing.JPanel jPanel2;
	private javax.swing.JPanel jPanel3;
	private javax.swing.JPanel jPanel4;
	private javax.swing.JPanel jPanel5;
	private javax.swing.JPanel jPanel6;
	private javax.swing.JScrollPane jScrollPane1;
	private javax.swing.JSeparator jSeparator1;
	private javax.swing.JMenuBar menuBarMain;
	private javax.swing.JMenu menuCommand;
	private javax.swing.JMenuItem menuCreateIndexFile;
	private javax.swing.JMenuItem menuExit;
	private javax.swing.JMenu menuFile;
	private javax.swing.JMenu menuHelp;
	private javax.swing.JMenuItem menuOpenGraphicFile;
	private javax.swing.JMenuItem menuSearch;
	private javax.swing.JMenuItem menuStop;
	private javax.swing.JMenuItem menuVersion;
	private javax.swing.JTextField msgCurrentFilePath;
	private javax.swing.JTable tblResult;
	
	// Constructor
	public GGG4J() {
		super();
		
		initComponents();
		
		// Set the model of the JTable 'tblResult' 
		TableModel dataModel = new AbstractTableModel()
		{
		    public int getColumnCount() { return 2; }
		    public int getRowCount() { return m_hits.size(); }
		    public String getColumnName( int c )
		    {
		    	if ( c == 0 ) {
		            return (java.util.ResourceBundle.getBundle(m_bundlePath)).getString("columnMatchRate");
		    	} else if ( c == 1 ) {
		        	return (java.util.ResourceBundle.getBundle(m_bundlePath)).getString("columnFilePath");
		    	}
		    	return "";
		    }
		    public Object getValueAt( int r, int c ) {
		    	// Guards against a repaint asking for a row that m_hits no longer holds, such as
		    	// right after m_hits.clear(); a null entry also yields an empty cell.
		    	if ( r >= m_hits.size() )
		    		return null;
		    	TFileInfo info = (TFileInfo)m_hits.get(r);
		    	if ( info == null )
		    		return null;
		    	if ( c == 0 ) {
		    		return new Long(info.m_matchRate);
		      	} else if ( c == 1 ) {
		    		return info.m_filePath;
		    	}
		    	return null;
		    }
		};
		tblResult.setModel(dataModel); 
		// Only the last column absorbs width changes, so the 50 and 500 pixel preferences keep the
		// match rate narrow and give the path the rest.
		tblResult.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
		tblResult.getColumnModel().getColumn(0).setPreferredWidth(50);
		tblResult.getColumnModel().getColumn(1).setPreferredWidth(500);
		
		// Create Drop target.
		DropTargetListener dtl = new DropTargetAdapter() {
		    // Each dropped item is routed by kind: a directory becomes the search root, a file
		    // that checkIndexFile accepts becomes the index file, and any other file becomes the
		    // target; with several items of one kind the last one wins. Any exception, including a
		    // drop without a file list, is ignored and the drop is still reported complete.
		    public void drop(DropTargetDropEvent dtde) {
		        dtde.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
		        List list = null;
		        try {
		        	Transferable t = dtde.getTransferable();
	                list = (List)t.getTransferData(DataFlavor.javaFileListFlavor);
	                for (int i=0; list != null && i < list.size(); i++) {
	                	File f = (File)list.get(i);	
	                	if (f.isDirectory()) {
	                		m_gs.m_topDirPath = f.getPath();
	                	} else if (f.isFile()) {
	                		if (m_gs.checkIndexFile(f.getPath()) == true) {
	                			m_gs.m_indexFilePath = f.getPath();
	                		} else {
	                			m_gs.m_target.m_filePath = f.getPath();
	                		}
	                	}
	                }
		        } catch (Exception e) 
		        {}
		        dtde.dropComplete(true);
		    }
		  };        

		  // Set the drop target to the window, the JTable and the search button.
		  setDropTarget(new DropTarget(this, dtl));
		  tblResult.setDropTarget(new DropTarget(tblResult, dtl));
		  btnSearch.setDropTarget(new DropTarget(btnSearch, dtl));

		// beginning() fills m_setting before loadSetting copies it into m_gs; the clone taken here
		// is the baseline onClosing compares against.
		m_setting = new TSetting();
		if (m_setting.beginning() == true) {
			m_settingSaved = m_setting.getClone();
		}
		
		m_gs = new TGraphicSearch();
		m_gs.loadSetting(m_setting);
		
		m_gs.m_parentWindow = this;
		// The search object reports back only through m_context, and these callbacks touch Swing
		// components directly.
		m_gs.m_context = new TGraphicSearch.Callback() {
			// The callback function what will be called when a item matching to the searching condition is found.
			public void hitItemCallback(TFileInfo info) {
				// getRowCount reads m_hits.size(), so the new entry becomes the last row without
				// any copy.
				m_hits.add(info);
				tblResult.revalidate();
			}

			// The callback functiono what will called a lot of during searching.
			public void progressCallback(TFileInfo info) {
				msgCurrentFilePath.setText(info.m_filePath);
				msgCurrentFilePath.revalidate();
			}
			
			// The callback function what will be called when a searching is ended (or stoped).
			public void searchEndCallback() {
				msgCurrentFilePath.setText("");
				msgCurrentFilePath.revalidate();
				// Restores the label that starting a search or index creation switched to the stop
				// text.
				btnSearch.setText((java.util.ResourceBundle.getBundle(m_bundlePath)).getString("btnSearch"));
			}
		};
		
		// Runs after pack() in initComponents, so the saved position and size override the packed
		// size.
		this.setLocation(m_setting.locationX, m_setting.locationY);
		this.setSize(m_setting.windowWidth, m_setting.windowHeight);
	}
		
	private void initComponents() {

		jPanel1 = new JPanel();
		jPanel2 = new JPanel();
		jPanel4 = new JPanel();
		jPanel5 = new JPanel();
		jPanel6 = new JPanel();
		btnSearch = new JButton();
		msgCurrentFilePath = new JTextField();
		jPanel3 = new JPanel();
		jScrollPane1 = new JScrollPane();
		tblResult = new JTable();
		menuBarMain = new JMenuBar();
		menuFile = new JMenu();
		menuCreateIndexFile = new JMenuItem();
		menuOpenGraphicFile = new JMenuItem();
		jSeparator1 = new JSeparator();
		menuExit = new JMenuItem();
		menuCommand = new JMenu();
		menuSearch = new JMenuItem();
		menuStop = new JMenuItem();
		menuHelp = new JMenu();
		menuVersion = new JMenuItem();

		// Closing first runs the windowClosing listener below, and onClosing ends the process
		// itself after saving settings.
		setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		setTitle("GraphicGripGrop");
		addWindowListener(new java.awt.event.WindowAdapter() {
			public void windowClosing(java.awt.event.WindowEvent evt) {
				onClosing(evt);
			}
		});

		// jPanel1 puts the top strip jPanel2 above the scrolled table; jPanel2 surrounds jPanel6
		// with 5-pixel spacer panels on the west, east and north, and jPanel6 holds the fixed 80
		// by 23 button left of the stretching path field.
		jPanel1.setLayout(new java.awt.BorderLayout(0, 5));

		jPanel2.setLayout(new java.awt.BorderLayout());

		jPanel2.setPreferredSize(new java.awt.Dimension(10, 31));
		jPanel4.setPreferredSize(new java.awt.Dimension(5, 10));
		jPanel2.add(jPanel4, java.awt.BorderLayout.WEST);

		jPanel5.setPreferredSize(new java.awt.Dimension(5, 10));
		jPanel2.add(jPanel5, java.awt.BorderLayout.EAST);

		jPanel6.setLayout(new java.awt.BorderLayout(5, 0));

		jPanel6.setPreferredSize(new java.awt.Dimension(10, 26));
		btnSearch.setText((java.util.ResourceBundle.getBundle(m_bundlePath)).getString("btnSearch"));
		
		btnSearch.setMaximumSize(new java.awt.Dimension(80, 23));
		btnSearch.setMinimumSize(new java.awt.Dimension(80, 23));
		btnSearch.setPreferredSize(new java.awt.Dimension(80, 23));
		btnSearch.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				btnSearchActionPerformed(evt);
			}
		});

		jPanel6.add(btnSearch,java.awt.BorderLayout.WEST);

		// Read-only, since it only echoes the file path passed to the progress callback.
		msgCurrentFilePath.setEditable(false);
		jPanel6.add(msgCurrentFilePath, java.awt.BorderLayout.CENTER);

		jPanel2.add(jPanel6, java.awt.BorderLayout.CENTER);

		jPanel3.setPreferredSize(new java.awt.Dimension(10, 5));
		jPanel2.add(jPanel3, java.awt.BorderLayout.NORTH);

		jPanel1.add(jPanel2, java.awt.BorderLayout.NORTH);

		jScrollPane1.setPreferredSize(new java.awt.Dimension(400, 200));
		// Placeholder model; the constructor replaces it with the model backed by m_hits.
		tblResult.setModel(new DefaultTableModel(new Object[][] {
		}, new String[] { "Match Rate", "File Path" }) );
		tblResult.addMouseListener(new java.awt.event.MouseAdapter() {
			public void mouseClicked(java.awt.event.MouseEvent evt) {
				onTblResultMouseClicked(evt);
			}
		});

		jScrollPane1.setViewportView(tblResult);

		jPanel1.add(jScrollPane1, java.awt.BorderLayout.CENTER);

		getContentPane().add(jPanel1, java.awt.BorderLayout.CENTER);


		// Labels are looked up in the resource bundle on each call, so a missing key throws
		// MissingResourceException during construction.
		menuFile.setText((java.util.ResourceBundle.getBundle(m_bundlePath)).getString("menuFile"));
		menuCreateIndexFile.setText((java.util.ResourceBundle.getBundle(m_bundlePath)).getString("menuCreateIndexFile"));
		menuCreateIndexFile.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				menuCreateIndexFileActionPerformed(evt);
			}
		});

		menuFile.add(menuCreateIndexFile);

		menuOpenGraphicFile.setText((java.util.ResourceBundle.getBundle(m_bundlePath)).getString("menuOpenGraphicFile"));
		menuOpenGraphicFile.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				menuOpenGraphicFileActionPerformed(evt);
			}
		});

		menuFile.add(menuOpenGraphicFile);

		menuFile.add(jSeparator1);

		menuExit.setText((java.util.ResourceBundle.getBundle(m_bundlePath)).getString("menuExit"));
		menuExit.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				menuExitActionPerformed(evt);
			}
		});

		menuFile.add(menuExit);

		menuBarMain.add(menuFile);

		menuCommand.setText((java.util.ResourceBundle.getBundle(m_bundlePath)).getString("menuCommand"));
		menuSearch.setText( (java.util.ResourceBundle.getBundle(m_bundlePath)).getString("menuSearch"));
		menuSearch.setActionCommand( (java.util.ResourceBundle.getBundle(m_bundlePath)).getString("menuSearch"));
		menuSearch.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				menuSearchActionPerformed(evt);
			}
		});

		menuCommand.add(menuSearch);

		menuStop.setText((java.util.ResourceBundle.getBundle(m_bundlePath)).getString("menuStop"));
		menuStop.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				menuStopActionPerformed(evt);
			}
		});

		menuCommand.add(menuStop);

		menuBarMain.add(menuCommand);

		menuHelp.setText((java.util.ResourceBundle.getBundle(m_bundlePath)).getString("menuHelp"));
		menuVersion.setText((java.util.ResourceBundle.getBundle(m_bundlePath)).getString("menuVersion"));
		menuVersion.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				menuVersionActionPerformed(evt);
			}
		});

		menuHelp.add(menuVersion);

		menuBarMain.add(menuHelp);

		setJMenuBar(menuBarMain);

		pack();
	}

	private void menuVersionActionPerformed(ActionEvent evt) {
		JOptionPane.showMessageDialog(this, GGG4J.m_versionString);
	}

	private void onTblResultMouseClicked(java.awt.event.MouseEvent evt) {
		// A double click opens the selected row exactly as the Open menu item does; that handler
		// never reads the null event.
		if (evt.getClickCount() == 2) {	
			menuOpenGraphicFileActionPerformed(null);
		}
	}

	private void menuOpenGraphicFileActionPerformed(ActionEvent evt) {
		// The view row is used as an index into m_hits; no row sorter is installed, so row n is
		// element n. With nothing selected getSelectedRow returns -1 and nothing happens.
		int n = tblResult.getSelectedRow();
		if (n < 0)
			return;
		TFileInfo info = (TFileInfo)m_hits.get(n);
		try {
			// Viewer and file path are passed as separate arguments, so spaces in the path do not
			// split it. A failure to start the viewer is shown in a message box.
			Runtime.getRuntime().exec(new String[]{m_setting.grephicViewer, info.m_filePath});
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this, e.getMessage());
		}
	}

	// Processes that is required when the main window are being closed.
	private void onClosing(java.awt.event.WindowEvent evt) {
		// saveSetting copies the search object's state into m_setting first, then the window
		// geometry is added, so both take part in the change check below.
		m_gs.saveSetting(m_setting);

		Point p = getLocation();
		m_setting.locationX = p.x;
		m_setting.locationY = p.y;
		Dimension d = getSize();
		m_setting.windowHeight = (int)d.getHeight();
		m_setting.windowWidth = (int)d.getWidth();
		
		// Save the setting informations when it was changed only.
		if (m_settingSaved == null || m_settingSaved.equals(m_setting) == false) {
			m_setting.ending();
		}
		
		// System.exit ends the process, so this method never returns; menuExit reaches here with a
		// null event.
		m_gs.join();
		System.exit(0);
	}

	private void btnSearchActionPerformed(java.awt.event.ActionEvent evt) {
		// One button serves both actions: while m_gs reports working it stops, otherwise it opens
		// the search dialog.
		if (m_gs.isWorking()) {
			menuStopActionPerformed(null);
		} else {
			menuSearchActionPerformed(null);
		}
	}

	private void menuStopActionPerformed(ActionEvent evt) {		
		m_gs.stop();
	}

	private void menuSearchActionPerformed(java.awt.event.ActionEvent evt) {
		if (m_gs.isWorking()) {		// Unable to search when this app is working.   		
			return;
		}
		TSearchDlg dlg = new TSearchDlg(this, false);
		dlg.setup(m_gs);
		if (dlg.doModal()) {
			// Old hits are cleared and the table told before beginSearch, so no hit of the new
			// search is wiped.
			m_hits.clear();
			((AbstractTableModel)tblResult.getModel()).fireTableDataChanged();
			// searchEndCallback resets this label when the search ends or is stopped.
			btnSearch.setText((java.util.ResourceBundle.getBundle(m_bundlePath)).getString("btnStop"));
			m_gs.beginSearch();
		}
	}

	private void menuCreateIndexFileActionPerformed(ActionEvent evt) {
		if (m_gs.isWorking()) {		// Unable to create an index file when this app is working.   		
			return;
		}
		TCreateIndexFileDlg dlg = new TCreateIndexFileDlg(this, true);
		dlg.setup(m_gs);
		if (dlg.doModal()) {
			// The stop label signals that btnSearch will call stop while m_gs reports working.
			btnSearch.setText((java.util.ResourceBundle.getBundle(m_bundlePath)).getString("btnStop"));
			m_gs.makeIndexFile();
		}
	}

	private void menuExitActionPerformed(java.awt.event.ActionEvent evt) {
		onClosing(null);
	}
	
	// The entry point of this class.
	public static void main(String args[]) {
		// The window is built on the event dispatch thread, as Swing requires.
		java.awt.EventQueue.invokeLater(new Runnable() 
		{
			public void run(){
				JFrame w = new GGG4J();
				w.setVisible(true);
			};
		});
	}
	
}
