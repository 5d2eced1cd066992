/*
 * Drives the real main window and its dialogs through the labels they show, creating and changing
 * every Swing component on the event dispatch thread via onEdt. Each test gets a fresh frame from
 * setUp, and tearDown disposes every window, so no dialog or message box survives into the next
 * test. Components are found by walking the container tree and matching text from the same
 * resource bundle the program uses. Modal dialogs are opened with invokeLater, and waitFor polls
 * until they appear. The tests then check the TGraphicSearch fields that the dialogs, menus and
 * drops fill in.
 */
package jp.dradario.ostra.ggg4j;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The main window and its dialogs, built for real; runs under Xvfb. */
public class GGG4JTest
{
	/**
	 * A fresh folder is created for each test and removed after it, so files written here never
	 * meet across tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Labels are compared with strings from this same bundle, so the tests hold whatever text the
	 * bundle gives each key.
	 */
	static final ResourceBundle bundle = ResourceBundle.getBundle(GGG4J.m_bundlePath);
	GGG4J frame;

	@Before
	public void setUp() throws Exception
	{
		// The frame is built on the event dispatch thread, as Swing components should be.
		frame = onEdt(GGG4J::new);
	}

	@After
	public void tearDown() throws Exception
	{
		// Window.getWindows also returns dialogs and message boxes a test left open, so disposing
		// them all keeps the window scans in optionPane and waitFor from finding them in later
		// tests.
		onEdt(() -> {
			for (Window w : Window.getWindows())
				w.dispose();
			return null;
		});
	}

	/**
	 * Runs call synchronously on the event dispatch thread and returns its value; a checked
	 * exception is caught inside the Runnable, which cannot throw it, and rethrown here on the
	 * test thread. It must not be called from the event dispatch thread itself, where
	 * invokeAndWait throws.
	 */
	static <T> T onEdt(Callable<T> call) throws Exception
	{
		// A list and a one-element array serve as holders because a lambda may only capture
		// effectively final locals.
		List<T> result = new ArrayList<T>();
		Exception[] failure = new Exception[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.add(call.call());
			} catch (Exception e) {
				failure[0] = e;
			}
		});
		if (failure[0] != null)
			throw failure[0];
		return result.get(0);
	}

	/**
	 * Depth-first search in which a parent comes before its children, so get(0) is the first match
	 * in that order; a matching component is still searched for nested matches.
	 */
	static <T> List<T> all(Container c, Class<T> type)
	{
		List<T> found = new ArrayList<T>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Container)
				found.addAll(all((Container)child, type));
		}
		return found;
	}

	/**
	 * The first button whose text equals the bundle string wins; the AssertionError makes a
	 * missing button fail the test by key name.
	 */
	static JButton button(Container c, String key)
	{
		for (JButton b : all(c, JButton.class))
			if (b.getText().equals(bundle.getString(key)))
				return b;
		throw new AssertionError("no button " + key);
	}

	/**
	 * Only the items directly inside each top-level menu are compared, so items inside a submenu
	 * are not found.
	 */
	JMenuItem menuItem(String key)
	{
		JMenuBar bar = frame.getJMenuBar();
		for (int i = 0; i < bar.getMenuCount(); i++)
			for (Component c : bar.getMenu(i).getMenuComponents())
				if (c instanceof JMenuItem && ((JMenuItem)c).getText().equals(bundle.getString(key)))
					return (JMenuItem)c;
		throw new AssertionError("no menu item " + key);
	}

	/**
	 * Polls up to 200 times at 50 ms intervals, about ten seconds; null means not yet. The sleep
	 * happens on the test thread, which leaves the event dispatch thread free to show the awaited
	 * window.
	 */
	static <T> T waitFor(Callable<T> check) throws Exception
	{
		for (int i = 0; i < 200; i++) {
			T value = onEdt(check);
			if (value != null)
				return value;
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	/** The message box that is showing, once it shows. */
	static JOptionPane optionPane() throws Exception
	{
		// Returns the first option pane inside the first showing dialog that has one.
		return waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && w instanceof JDialog && !all(w, JOptionPane.class).isEmpty())
					return all(w, JOptionPane.class).get(0);
			return null;
		});
	}

	/** Opens a modal dialog as its caller does, without waiting for it to close. */
	static void showModal(JDialog dlg, Runnable doModal) throws Exception
	{
		// doModal blocks until the dialog closes, so running it through onEdt would hang the test;
		// invokeLater returns at once and waitFor then waits until the dialog shows.
		SwingUtilities.invokeLater(doModal);
		waitFor(() -> dlg.isShowing() ? dlg : null);
	}

	File indexFile(String name) throws Exception
	{
		// The file holds only what a new TChunkHead writes, which the dialog and drop tests below
		// take as an index file.
		File index = tmp.newFile(name);
		FileOutputStream out = new FileOutputStream(index);
		new TChunkHead().write(out);
		out.close();
		return index;
	}

	@Test
	public void mainWindowShowsSearchBarTableAndMenusFromTheBundle() throws Exception
	{
		JMenuBar bar = frame.getJMenuBar();
		String[] menus = { "menuFile", "menuCommand", "menuHelp" };
		for (int i = 0; i < menus.length; i++)
			assertEquals(bundle.getString(menus[i]), bar.getMenu(i).getText());
		JMenu file = bar.getMenu(0);
		assertEquals(bundle.getString("menuCreateIndexFile"), file.getItem(0).getText());
		assertEquals(bundle.getString("menuExit"), file.getItem(3).getText());

		JTable table = all(frame.getContentPane(), JTable.class).get(0);
		assertEquals(bundle.getString("columnMatchRate"), table.getColumnName(0));
		assertEquals(bundle.getString("columnFilePath"), table.getColumnName(1));
		// button throws when nothing matches, so this call alone asserts that the search button
		// exists.
		button(frame.getContentPane(), "btnSearch");
		assertEquals(1, all(frame.getContentPane(), JTextField.class).size());
	}

	@Test
	public void createIndexDialogStaysOpenUntilTheFolderExists() throws Exception
	{
		TGraphicSearch gs = new TGraphicSearch();
		TCreateIndexFileDlg dlg = onEdt(() -> new TCreateIndexFileDlg(frame, true));
		onEdt(() -> { dlg.setup(gs); return null; });
		showModal(dlg, () -> dlg.doModal());
		List<JTextField> fields = all(dlg.getContentPane(), JTextField.class);
		JButton start = button(dlg.getContentPane(), "btnStart");
		String index = new File(tmp.getRoot(), "index.ggi").getPath();

		onEdt(() -> {
			fields.get(0).setText(new File(tmp.getRoot(), "missing").getPath());
			fields.get(1).setText(index);
			start.doClick();
			return null;
		});
		// With a missing folder, Start leaves the dialog open and copies nothing into gs.
		assertTrue(dlg.isVisible());
		assertEquals("", gs.m_topDirPath);

		onEdt(() -> {
			fields.get(0).setText(tmp.getRoot().getPath());
			start.doClick();
			return null;
		});
		assertFalse(dlg.isVisible());
		assertTrue(dlg.m_result);
		assertEquals(tmp.getRoot().getPath(), gs.m_topDirPath);
		assertEquals(index, gs.m_indexFilePath);
	}

	@Test
	public void indexFileFilterListsFoldersAndIndexFilesOnly()
	{
		ExampleFileFilter filter = new ExampleFileFilter();
		filter.addExtension("ggi");
		// A folder passes whatever its name, and the extension check ignores case.
		assertTrue(filter.accept(tmp.getRoot()));
		assertTrue(filter.accept(new File("pictures.GGI")));
		assertFalse(filter.accept(new File("red.png")));
	}

	@Test
	public void searchDialogRejectsANonPictureAndTakesAnIndexFile() throws Exception
	{
		File notes = tmp.newFile("notes.txt");
		File picture = tmp.newFile("red.png");
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", picture);
		File index = indexFile("pictures.ggi");
		TGraphicSearch gs = new TGraphicSearch();
		TSearchDlg dlg = onEdt(() -> new TSearchDlg(frame, false));
		onEdt(() -> { dlg.setup(gs); return null; });
		showModal(dlg, () -> dlg.doModal());
		List<JTextField> fields = all(dlg.getContentPane(), JTextField.class);
		JButton start = button(dlg.getContentPane(), "btnStart");

		onEdt(() -> { fields.get(0).setText(notes.getPath()); return null; });
		// The error box is modal, so clicking through onEdt would block until it closed;
		// invokeLater lets optionPane find it while it is showing.
		SwingUtilities.invokeLater(() -> start.doClick());
		JOptionPane alert = optionPane();
		assertEquals("File load error: " + notes.getPath(), alert.getMessage());
		// Closing the message box returns control to the Start handler, which leaves the search
		// dialog open.
		onEdt(() -> { SwingUtilities.getWindowAncestor(alert).dispose(); return null; });
		assertTrue(dlg.isVisible());

		onEdt(() -> {
			fields.get(0).setText(picture.getPath());
			// The second radio button selects the index-file method, as the SEARCH_INDEXFILE
			// assertion confirms.
			all(dlg.getContentPane(), JRadioButton.class).get(1).setSelected(true);
			fields.get(2).setText(index.getPath());
			all(dlg.getContentPane(), JComboBox.class).get(1).setSelectedItem("100");
			start.doClick();
			return null;
		});
		assertFalse(dlg.isVisible());
		assertEquals(TGraphicSearch.SEARCH_INDEXFILE, gs.m_searchMethod);
		assertEquals(index.getPath(), gs.m_indexFilePath);
		assertEquals(picture.getPath(), gs.m_target.m_filePath);
		assertEquals(100, gs.m_matchRate);
	}

	@Test
	public void openGraphicFileStartsTheViewerWithTheSelectedPath() throws Exception
	{
		File viewed = new File(tmp.getRoot(), "viewed.txt");
		File viewer = tmp.newFile("viewer.sh");
		// The script appends its first argument to viewed.txt, which records the path the frame
		// passed; the space in the second path checks that it arrives as one argument.
		Files.write(viewer.toPath(), ("#!/bin/sh\necho \"$1\" >> '" + viewed.getPath() + "'\n").getBytes("UTF-8"));
		viewer.setExecutable(true);
		frame.m_setting.grephicViewer = viewer.getPath();
		frame.m_hits.add(new TFileInfo("/pictures/first.png"));
		frame.m_hits.add(new TFileInfo("/pictures/my second.png"));
		JTable table = all(frame.getContentPane(), JTable.class).get(0);
		JMenuItem open = menuItem("menuOpenGraphicFile");

		onEdt(() -> {
			open.doClick();		// No row selected: nothing happens.
			table.setRowSelectionInterval(1, 1);
			open.doClick();
			return null;
		});
		// The viewer runs as a separate process, so the test polls until it has written.
		waitFor(() -> viewed.length() > 0 ? viewed : null);
		assertEquals(Arrays.asList("/pictures/my second.png"), Files.readAllLines(viewed.toPath()));

		// A new search drops the selection along with the old hits.
		File picture = tmp.newFile("red.png");
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", picture);
		// A readable target and an empty folder let the search start and finish with nothing to
		// walk.
		frame.m_gs.m_target.m_filePath = picture.getPath();
		frame.m_gs.m_topDirPath = tmp.newFolder("empty").getPath();
		// The search dialog is modal, so the menu click goes through invokeLater.
		SwingUtilities.invokeLater(() -> menuItem("menuSearch").doClick());
		JDialog dlg = waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof TSearchDlg && w.isShowing())
					return (JDialog)w;
			return null;
		});
		onEdt(() -> { button(dlg.getContentPane(), "btnStart").doClick(); return null; });
		assertEquals(-1, (int)onEdt(() -> table.getSelectedRow()));
		// Waits for the background search to finish, so it does not outlive the test.
		frame.m_gs.join();
	}

	@Test
	public void droppedFolderIndexAndPictureLandInTheSearch() throws Exception
	{
		File folder = tmp.newFolder("pictures");
		File index = indexFile("pictures.ggi");
		File picture = tmp.newFile("red.png");
		List<File> files = Arrays.asList(folder, index, picture);
		// Offers only the file-list flavour and always returns the three files.
		Transferable dropped = new Transferable() {
			public DataFlavor[] getTransferDataFlavors() { return new DataFlavor[] { DataFlavor.javaFileListFlavor }; }
			public boolean isDataFlavorSupported(DataFlavor f) { return DataFlavor.javaFileListFlavor.equals(f); }
			public Object getTransferData(DataFlavor f) { return files; }
		};
		DropTarget target = all(frame.getContentPane(), JTable.class).get(0).getDropTarget();
		onEdt(() -> {
			// Calling drop directly with an event whose transferable is overridden stands in for a
			// real drag; each file lands by kind: folder as top folder, .ggi file as index,
			// picture as target.
			target.drop(new DropTargetDropEvent(target.getDropTargetContext(), new Point(), DnDConstants.ACTION_COPY,
				DnDConstants.ACTION_COPY) {
				public Transferable getTransferable() { return dropped; }
			});
			return null;
		});
		assertEquals(folder.getPath(), frame.m_gs.m_topDirPath);
		assertEquals(index.getPath(), frame.m_gs.m_indexFilePath);
		// The picture file is empty here, so its routing does not depend on reading it as an
		// image.
		assertEquals(picture.getPath(), frame.m_gs.m_target.m_filePath);
	}

	@Test
	public void versionShowsTheProgramName() throws Exception
	{
		// The version box is modal, so the click goes through invokeLater.
		SwingUtilities.invokeLater(() -> menuItem("menuVersion").doClick());
		assertEquals("GraphicGripGrop 1.0.1", optionPane().getMessage());
	}

	@Test
	public void settingsWrittenAtExitComeBackAtTheNextStart() throws Exception
	{
		// A relative path, so the settings file is read from and written to the working directory;
		// finally deletes it even when an assertion fails.
		File prop = new File("GGG4J.prop");
		try {
			TSetting saved = new TSetting();
			saved.locationX = 12;
			saved.locationY = 34;
			saved.windowWidth = 640;
			saved.windowHeight = 480;
			saved.topDirPath = "/pictures";
			saved.matchRate = 90;
			saved.grephicViewer = "viewer";
			// ending writes the settings and reports success; the next frame reads them while it
			// is constructed.
			assertTrue(saved.ending());
			GGG4J next = onEdt(GGG4J::new);
			assertEquals(new Rectangle(12, 34, 640, 480), next.getBounds());
			assertEquals("/pictures", next.m_gs.m_topDirPath);
			assertEquals(90, next.m_gs.m_matchRate);
			// equals compares the whole saved setting against the one the frame loaded.
			assertTrue(saved.equals(next.m_settingSaved));

			// Missing path keys keep their defaults, and the file can be written again.
			Files.write(prop.toPath(), "version=256\nlocationX=12\n".getBytes("UTF-8"));
			TSetting partial = new TSetting();
			assertTrue(partial.beginning());
			assertTrue(partial.ending());
			// Reading back the rewritten partial file confirms that its output is accepted at the
			// next start.
			assertTrue(new TSetting().beginning());

			// A file without a version is ignored.
			Files.write(prop.toPath(), "locationX=12\n".getBytes("UTF-8"));
			GGG4J third = onEdt(GGG4J::new);
			assertNull(third.m_settingSaved);
			// With the file ignored, the window keeps its default x of 100.
			assertEquals(100, third.getX());
		} finally {
			prop.delete();
		}
	}
}
