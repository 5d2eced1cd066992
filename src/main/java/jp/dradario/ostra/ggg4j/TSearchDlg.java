/*
 * Modal Swing dialog that collects a target file, a search source (a directory or an index file),
 * a bit count and a match rate, and writes them into a TGraphicSearch. A caller passes the search
 * object to setup, which copies its current values into the controls. It then calls doModal, which
 * blocks until OK or Cancel hides the dialog and returns whether the input was accepted. The three
 * Select buttons only fill text fields. Nothing reaches the search object until the OK handler has
 * checked the target file and the chosen directory or index file.
 */
package jp.dradario.ostra.ggg4j;

import java.io.File;

import javax.swing.JFileChooser;

public class TSearchDlg extends javax.swing.JDialog
{
	/**
	 * Outcome read by doModal. Only the OK handler sets it to true, after all checks pass; setup
	 * and Cancel reset it to false, and closing the window leaves it false.
	 */
	boolean m_result = false;
	/**
	 * Search object supplied by setup; it must be set before OK is pressed, because the OK handler
	 * both reads and writes it.
	 */
	TGraphicSearch m_gs;

    /** Creates new form TSearchDlg */
    public TSearchDlg( java.awt.Frame parent, boolean modal )
    {
        super( parent, modal );
        initComponents();
        // Combo items are strings, so setup selects them through String.valueOf and OK parses them
        // back with toInteger. These combos are not editable, so a value missing from the list,
        // such as a match rate of 75, leaves the selection unchanged.
        cbxBits.addItem( "1" );
        cbxBits.addItem( "2" );
        cbxBits.addItem( "3" );
        cbxBits.addItem( "4" );
        cbxMatchRate.addItem( "10" );
        cbxMatchRate.addItem( "20" );
        cbxMatchRate.addItem( "30" );
        cbxMatchRate.addItem( "40" );
        cbxMatchRate.addItem( "50" );
        cbxMatchRate.addItem( "60" );
        cbxMatchRate.addItem( "70" );
        cbxMatchRate.addItem( "80" );
        cbxMatchRate.addItem( "90" );
        cbxMatchRate.addItem( "100" );
        // Grouping makes the two search sources mutually exclusive; neither is selected until
        // setup picks one.
        grpSelectSearch.add( rbSelectSearchDirectory );
        grpSelectSearch.add( rbSelectSearchIndexFile );
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
	private void initComponents()//GEN-BEGIN:initComponents
	{
		grpSelectSearch = new javax.swing.ButtonGroup();
		btnOK = new javax.swing.JButton();
		btnCancel = new javax.swing.JButton();
		jLabel1 = new javax.swing.JLabel();
		tfTargetFilePath = new javax.swing.JTextField();
		btnSelectTargetFilePath = new javax.swing.JButton();
		rbSelectSearchDirectory = new javax.swing.JRadioButton();
		rbSelectSearchIndexFile = new javax.swing.JRadioButton();
		jLabel2 = new javax.swing.JLabel();
		tfTopDirPath = new javax.swing.JTextField();
		btnSelectTopDirPath = new javax.swing.JButton();
		jLabel3 = new javax.swing.JLabel();
		tfIndexFilePath = new javax.swing.JTextField();
		btnSelectIndexFilePath = new javax.swing.JButton();
		jLabel4 = new javax.swing.JLabel();
		cbxBits = new javax.swing.JComboBox();
		jLabel5 = new javax.swing.JLabel();
		jLabel6 = new javax.swing.JLabel();
		cbxMatchRate = new javax.swing.JComboBox();
		jLabel7 = new javax.swing.JLabel();

		// With a null layout every component is placed by the absolute setBounds calls below, so
		// moving or resizing one means editing its coordinates by hand.
		getContentPane().setLayout( null );

		// Closing the window disposes the dialog without touching m_result, so doModal then
		// reports false.
		setDefaultCloseOperation( javax.swing.WindowConstants.DISPOSE_ON_CLOSE );
		// All visible texts come from one resource bundle by key; a missing key makes getString
		// throw while the dialog is being built.
		setTitle( java.util.ResourceBundle.getBundle( "jp/maccreators/ostra/ggg4j/Resource" ).getString( "titleSearch" ) );
		setResizable( false );
		btnOK.setText( java.util.ResourceBundle.getBundle( "jp/maccreators/ostra/ggg4j/Resource" ).getString( "btnStart" ) );
		btnOK.addActionListener( new java.awt.event.ActionListener()
			{
			public void actionPerformed( java.awt.event.ActionEvent evt )
			{
				btnOKActionPerformed( evt );
			}
		}
		);

		getContentPane().add( btnOK );
		btnOK.setBounds( 240, 330, 80, 26 );

		btnCancel.setText( java.util.ResourceBundle.getBundle( "jp/maccreators/ostra/ggg4j/Resource" ).getString( "btnCancel" ) );
		btnCancel.addActionListener( new java.awt.event.ActionListener()
			{
			public void actionPerformed( java.awt.event.ActionEvent evt )
			{
				btnCancelActionPerformed( evt );
			}
		}
		);

		getContentPane().add( btnCancel );
		btnCancel.setBounds( 330, 330, 80, 26 );

		jLabel1.setText( java.util.ResourceBundle.getBundle( "jp/maccreators/ostra/ggg4j/Resource" ).getString( "labelTargetFilePath" ) );
		getContentPane().add( jLabel1 );
		jLabel1.setBounds( 20, 20, 300, 20 );

		getContentPane().add( tfTargetFilePath );
		tfTargetFilePath.setBounds( 20, 40, 300, 22 );

		btnSelectTargetFilePath.setText( java.util.ResourceBundle.getBundle( "jp/maccreators/ostra/ggg4j/Resource" ).getString( "btnSelect" ) );
		btnSelectTargetFilePath.addActionListener( new java.awt.event.ActionListener()
			{
			public void actionPerformed( java.awt.event.ActionEvent evt )
			{
				btnSelectTargetFilePathActionPerformed( evt );
			}
		}
		);

		getContentPane().add( btnSelectTargetFilePath );
		btnSelectTargetFilePath.setBounds( 330, 40, 80, 26 );

		rbSelectSearchDirectory.setText( java.util.ResourceBundle.getBundle( "jp/maccreators/ostra/ggg4j/Resource" ).getString( "rbtSearchDirectory" ) );
		getContentPane().add( rbSelectSearchDirectory );
		rbSelectSearchDirectory.setBounds( 20, 70, 300, 20 );

		rbSelectSearchIndexFile.setText( java.util.ResourceBundle.getBundle( "jp/maccreators/ostra/ggg4j/Resource" ).getString( "rbtSearchIndexFile" ) );
		getContentPane().add( rbSelectSearchIndexFile );
		rbSelectSearchIndexFile.setBounds( 20, 140, 300, 20 );

		jLabel2.setText( java.util.ResourceBundle.getBundle( "jp/maccreators/ostra/ggg4j/Resource" ).getString( "labelTopDirPath" ) );
		getContentPane().add( jLabel2 );
		jLabel2.setBounds( 30, 90, 290, 20 );
		jLabel2.getAccessibleContext().setAccessibleName( "Search source directory:" );

		getContentPane().add( tfTopDirPath );
		tfTopDirPath.setBounds( 30, 110, 290, 22 );

		btnSelectTopDirPath.setText( java.util.ResourceBundle.getBundle( "jp/maccreators/ostra/ggg4j/Resource" ).getString( "btnSelect" ) );
		btnSelectTopDirPath.addActionListener( new java.awt.event.ActionListener()
			{
			public void actionPerformed( java.awt.event.ActionEvent evt )
			{
				btnSelectTopDirPathActionPerformed( evt );
			}
		}
		);

		getContentPane().add( btnSelectTopDirPath );
		btnSelectTopDirPath.setBounds( 330, 110, 80, 26 );

		jLabel3.setText( java.util.ResourceBundle.getBundle( "jp/maccreators/ostra/ggg4j/Resource" ).getString( "labelIndexFilePath" ) );
		getContentPane().add( jLabel3 );
		jLabel3.setBounds( 30, 160, 290, 20 );

		getContentPane().add( tfIndexFilePath );
		tfIndexFilePath.setBounds( 30, 180, 290, 22 );

		btnSelectIndexFilePath.setText( java.util.ResourceBundle.getBundle( "jp/maccreators/ostra/ggg4j/Resource" ).getString( "btnSelect" ) );
		btnSelectIndexFilePath.addActionListener( new java.awt.event.ActionListener()
			{
			public void actionPerformed( java.awt.event.ActionEvent evt )
			{
				btnSelectIndexFilePathActionPerformed( evt );
			}
		}
		);

		getContentPane().add( btnSelectIndexFilePath );
		btnSelectIndexFilePath.setBounds( 330, 180, 80, 26 );

		jLabel4.setText( java.util.ResourceBundle.getBundle( "jp/maccreators/ostra/ggg4j/Resource" ).getString( "labelBits" ) );
		getContentPane().add( jLabel4 );
		jLabel4.setBounds( 20, 210, 200, 20 );

		getContentPane().add( cbxBits );
		cbxBits.setBounds( 20, 240, 70, 22 );

		jLabel5.setText( java.util.ResourceBundle.getBundle( "jp/maccreators/ostra/ggg4j/Resource" ).getString( "labelAfterBits" ) );
		getContentPane().add( jLabel5 );
		jLabel5.setBounds( 100, 240, 100, 20 );

		jLabel6.setText( java.util.ResourceBundle.getBundle( "jp/maccreators/ostra/ggg4j/Resource" ).getString( "labelMatchRate" ) );
		getContentPane().add( jLabel6 );
		jLabel6.setBounds( 20, 270, 200, 20 );

		cbxMatchRate.setMaximumRowCount( 10 );
		getContentPane().add( cbxMatchRate );
		cbxMatchRate.setBounds( 20, 300, 70, 22 );

		jLabel7.setText( java.util.ResourceBundle.getBundle( "jp/maccreators/ostra/ggg4j/Resource" ).getString( "labelAfterMatchRate" ) );
		getContentPane().add( jLabel7 );
		jLabel7.setBounds( 100, 300, 100, 20 );

		java.awt.Dimension screenSize = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
		// Centres the fixed 442 by 406 window: on a 1920 by 1080 screen the origin is
		// ((1920-442)/2, (1080-406)/2) = (739, 337).
		setBounds( ( screenSize.width - 442 ) / 2, ( screenSize.height - 406 ) / 2, 442, 406 );
	}
	//GEN-END:initComponents

	private void btnSelectIndexFilePathActionPerformed( java.awt.event.ActionEvent evt )//GEN-FIRST:event_btnSelectIndexFilePathActionPerformed
		{//GEN-HEADEREND:event_btnSelectIndexFilePathActionPerformed
			// A save dialog lets the user type the name of an index file that does not exist yet.
			// If the field is empty the chooser suggests index.ggi in its default directory;
			// otherwise it opens in the parent of the current path with that file preselected.
			JFileChooser dlg = new JFileChooser();
			String path = tfIndexFilePath.getText();
			if( path != null && path.length() != 0 )
			{
				dlg.setCurrentDirectory( new File( path ).getParentFile() );
				dlg.setSelectedFile( new File( path ) );
			}
			else
			{
				dlg.setSelectedFile( new File( "index.ggi" ) );
			}
			// Files only, with a filter for the ggi extension set up through ExampleFileFilter.
			dlg.setFileSelectionMode( JFileChooser.FILES_ONLY );
			ExampleFileFilter filter = new ExampleFileFilter();
			filter.addExtension( "ggi" );
			filter.setDescription( "GGG index file" );
			dlg.setFileFilter( filter );
			// Only an approved choice overwrites the field; cancelling leaves the text as it was.
			if( dlg.showSaveDialog( this ) == JFileChooser.APPROVE_OPTION )
			{
				File d = dlg.getSelectedFile();
				tfIndexFilePath.setText( d.getPath() );
			}
		}
		//GEN-LAST:event_btnSelectIndexFilePathActionPerformed

	private void btnSelectTopDirPathActionPerformed( java.awt.event.ActionEvent evt )//GEN-FIRST:event_btnSelectTopDirPathActionPerformed
		{//GEN-HEADEREND:event_btnSelectTopDirPathActionPerformed
			JFileChooser dlg = new JFileChooser();
			// The field text is used as the start directory as it stands, even when it is empty.
			dlg.setCurrentDirectory( new File( tfTopDirPath.getText() ) );
			dlg.setFileSelectionMode( JFileChooser.DIRECTORIES_ONLY );
			if( dlg.showOpenDialog( this ) == JFileChooser.APPROVE_OPTION )
			{
				File d = dlg.getSelectedFile();
				tfTopDirPath.setText( d.getPath() );
			}
		}
		//GEN-LAST:event_btnSelectTopDirPathActionPerformed

	private void btnSelectTargetFilePathActionPerformed( java.awt.event.ActionEvent evt )//GEN-FIRST:event_btnSelectTargetFilePathActionPerformed
		{//GEN-HEADEREND:event_btnSelectTargetFilePathActionPerformed
			JFileChooser dlg = new JFileChooser();
			String path = tfTargetFilePath.getText();
			if( path != null && path.length() > 0 )
			{
				// For a bare file name getParentFile returns null, which JFileChooser treats as
				// its default directory.
				dlg.setCurrentDirectory( new File( path ).getParentFile() );
				dlg.setSelectedFile( new File( path ) );
			}
			dlg.setFileSelectionMode( JFileChooser.FILES_ONLY );
			if( dlg.showOpenDialog( this ) == JFileChooser.APPROVE_OPTION )
			{
				File d = dlg.getSelectedFile();
				tfTargetFilePath.setText( d.getPath() );
			}
		}
		//GEN-LAST:event_btnSelectTargetFilePathActionPerformed

	private void btnCancelActionPerformed( java.awt.event.ActionEvent evt )//GEN-FIRST:event_btnCancelActionPerformed
		{//GEN-HEADEREND:event_btnCancelActionPerformed
			// Reset before hiding, so doModal, which is blocked in setVisible(true), returns false
			// once the dialog is hidden.
			m_result = false;
			setVisible( false );
		}
		//GEN-LAST:event_btnCancelActionPerformed

	private void btnOKActionPerformed( java.awt.event.ActionEvent evt )//GEN-FIRST:event_btnOKActionPerformed
		{//GEN-HEADEREND:event_btnOKActionPerformed
			//入力チェック
			if( ! new File( tfTargetFilePath.getText() ).isFile() )
			{
				// A missing or non-regular target returns without a message; the dialog stays open
				// and m_gs is unchanged.
				return;
			}
			// Runs after the existence check, so the alert appears only for a file that exists but
			// fails TFileInfo.checkGraphicFile.
			if( ! TFileInfo.checkGraphicFile( tfTargetFilePath.getText() ) )
			{
				fileLoadErrorAlert( tfTargetFilePath.getText() );
				return;
			}
			// Only the selected source is checked; with neither radio button selected, no source
			// path is checked.
			if( rbSelectSearchDirectory.isSelected() )
			{
				if( ! new File( tfTopDirPath.getText() ).isDirectory() )
				{
					return;
				}
			}
			else if( rbSelectSearchIndexFile.isSelected() )
			{
				// The index file must already exist here and must pass m_gs.checkIndexFile, even
				// though its chooser is a save dialog.
				if( ! new File( tfIndexFilePath.getText() ).isFile() )
				{
					return;
				}
				if( ! m_gs.checkIndexFile( tfIndexFilePath.getText() ) )
				{
					fileLoadErrorAlert( tfIndexFilePath.getText() );
					return;
				}
			}
			// Fields are written only after every check has passed, so a rejected click never
			// half-updates m_gs. Both paths are stored whichever method is chosen.
			m_gs.m_topDirPath = tfTopDirPath.getText();
			m_gs.m_indexFilePath = tfIndexFilePath.getText();
			m_gs.m_target.m_filePath = tfTargetFilePath.getText();
			// The test looks only at the directory button, so with neither selected the method
			// becomes SEARCH_INDEXFILE.
			m_gs.m_searchMethod =
				rbSelectSearchDirectory.isSelected() ?
				TGraphicSearch.SEARCH_DIRECTORY :
				TGraphicSearch.SEARCH_INDEXFILE;
			// The current value is the fallback, so a null selection or an item that does not
			// parse keeps it.
			m_gs.m_bits = toInteger( ( String ) cbxBits.getSelectedItem(), m_gs.m_bits );
			m_gs.m_matchRate = toInteger( ( String ) cbxMatchRate.getSelectedItem(), m_gs.m_matchRate );
			m_result = true;
			setVisible( false );

		}
		//GEN-LAST:event_btnOKActionPerformed
		
	public void setup( TGraphicSearch gs )
	{
		// Call before doModal: binds the search object and loads its values into the controls.
		m_gs = gs;
		m_result = false;
		// Modal makes setVisible(true) in doModal block until OK or Cancel hides the dialog.
		setModal( true );
		tfTargetFilePath.setText( m_gs.m_target.m_filePath );
		tfTopDirPath.setText( m_gs.m_topDirPath );
		tfIndexFilePath.setText( m_gs.m_indexFilePath );
		cbxBits.setSelectedItem( String.valueOf( m_gs.m_bits ) );
		cbxMatchRate.setSelectedItem( String.valueOf( m_gs.m_matchRate ) );
		// Any other value leaves both radio buttons as they were.
		if( m_gs.m_searchMethod == TGraphicSearch.SEARCH_DIRECTORY )
		{
			// Setting the group's selection deselects the other button.
			grpSelectSearch.setSelected( rbSelectSearchDirectory.getModel(), true );
		}
		else if( m_gs.m_searchMethod == TGraphicSearch.SEARCH_INDEXFILE )
		{
			grpSelectSearch.setSelected( rbSelectSearchIndexFile.getModel(), true );
		}
	}

	/**
	 * Returns true only if OK accepted the input. OK and Cancel only hide the dialog, so it can be
	 * set up and shown again.
	 */
	public boolean doModal()
	{
		setVisible( true );
		return m_result;
	}

	/**
	 * Parses s as a decimal int and returns defaultValue for null or input that does not parse:
	 * toInteger("70", 3) is 70, and toInteger(null, 3) is 3.
	 */
	int toInteger( String s, int defaultValue )
	{
		int n = defaultValue;
		try
		{
			n = Integer.parseInt( s );
		}
		catch( Exception e )
		{
		}
		return n;
	}

	/**
	 * Shows a plain message box naming the path; the OK handler returns right after it, so the
	 * dialog stays open.
	 */
	void fileLoadErrorAlert( String path )
	{
		javax.swing.JOptionPane.showMessageDialog( this, "File load error: " + path );
	}
	// Variables declaration//GEN-BEGIN:variables
	private javax.swing.JButton btnCancel;
	private javax.swing.JButton btnOK;
	private javax.swing.JButton btnSelectIndexFilePath;
	private javax.swing.JButton btnSelectTargetFilePath;
	private javax.swing.JButton btnSelectTopDirPath;
	/**
	 * cbxBits and cbxMatchRate hold String items that the constructor fills.
	 */
	private javax.swing.JComboBox cbxBits;
	private javax.swing.JComboBox cbxMatchRate;
	private javax.swing.ButtonGroup grpSelectSearch;
	private javax.swing.JLabel jLabel1;
	private javax.swing.JLabel jLabel2;
	private javax.swing.JLabel jLabel3;
	private javax.swing.JLabel jLabel4;
	private javax.swing.JLabel jLabel5;
	private javax.swing.JLabel jLabel6;
	private javax.swing.JLabel jLabel7;
	private javax.swing.JRadioButton rbSelectSearchDirectory;
	private javax.swing.JRadioButton rbSelectSearchIndexFile;
	private javax.swing.JTextField tfIndexFilePath;
	private javax.swing.JTextField tfTargetFilePath;
	private javax.swing.JTextField tfTopDirPath;
	// End of variables declaration//GEN-END:variables
}
