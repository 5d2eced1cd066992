/*
 * Runs TGraphicSearch on a temporary folder holding four 32 x 32 PNGs and a text file: a red
 * picture, a red copy and a three-quarters red picture in a subfolder, and a blue picture.
 * Searches run on a background thread and report through Recorder, so each test starts a search,
 * waits for the end callback, then joins the thread before reading what was recorded. Index-file
 * tests first build an index with makeIndex and then search it, which reuses the same Recorder.
 * Other tests cover the folder search, a target that is not a picture, and stopping from a
 * progress callback.
 */
package jp.dradario.ostra.ggg4j;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TGraphicSearchTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * JUnit creates a new instance for every test method, so each test gets its own search and
	 * recorder.
	 */
	TGraphicSearch gs = new TGraphicSearch();
	Recorder rec = new Recorder();
	File red, copy, redish, blue, notes;

	/** Records what the search reports, as the main window's callback receives it. */
	class Recorder implements TGraphicSearch.Callback
	{
		List<String> progress = new ArrayList<String>();
		Map<String, Integer> hits = new HashMap<String, Integer>();
		/**
		 * Counted down by searchEndCallback; await replaces it so a second search in the same
		 * test, as after makeIndex, waits afresh.
		 */
		CountDownLatch end = new CountDownLatch(1);
		boolean stopOnProgress = false;

		public void searchEndCallback() { end.countDown(); }
		public void progressCallback(TFileInfo info)
		{
			progress.add(info.m_filePath);
			if (stopOnProgress)
				gs.stop();
		}
		public void hitItemCallback(TFileInfo info) { hits.put(info.m_filePath, info.m_matchRate); }

		void await() throws Exception
		{
			// The join after the latch makes sure the worker thread has finished writing the maps
			// before the test reads them.
			assertTrue(end.await(20, TimeUnit.SECONDS));
			gs.join();
			end = new CountDownLatch(1);
		}
	}

	/** A 32 x 32 picture in one colour whose last eight columns may have another. */
	static File picture(File f, Color main, Color edge) throws Exception
	{
		BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 32; y++)
			for (int x = 0; x < 32; x++)
				img.setRGB(x, y, (x < 24 ? main : edge).getRGB());
		ImageIO.write(img, "png", f);
		return f;
	}

	@Before
	public void setUp() throws Exception
	{
		File dir = tmp.newFolder("pictures");
		File sub = new File(dir, "sub");
		sub.mkdir();
		red = picture(new File(dir, "red.png"), Color.RED, Color.RED);
		copy = picture(new File(sub, "red.png"), Color.RED, Color.RED);
		redish = picture(new File(sub, "redish.png"), Color.RED, Color.BLUE);
		blue = picture(new File(dir, "blue.png"), Color.BLUE, Color.BLUE);
		notes = tmp.newFile("pictures/notes.txt");
		gs.m_context = rec;
		gs.m_topDirPath = dir.getPath();
		gs.m_target.m_filePath = red.getPath();
	}

	File makeIndex() throws Exception
	{
		// The index lies outside the searched folder, so it is not walked itself.
		File index = new File(tmp.getRoot(), "pictures.ggi");
		gs.m_indexFilePath = index.getPath();
		assertTrue(gs.makeIndexFile());
		rec.await();
		return index;
	}

	@Test
	public void createIndexFileWritesEveryPictureUnderTheFolder() throws Exception
	{
		File index = makeIndex();
		assertTrue(gs.checkIndexFile(index.getPath()));

		FileInputStream in = new FileInputStream(index);
		TChunk ck = new TChunk();
		// The first chunk read returns 264 for the header; the loop then reads chunks until read
		// returns zero or less.
		assertEquals(264, ck.read(in));
		List<String> paths = new ArrayList<String>();
		int thumbnails = 0;
		while (ck.read(in) > 0) {
			if (ck.m_ckID.equals(TChunk.CKID_PATH))
				paths.add(new TChunkPath(ck).m_path);
			else if (ck.m_ckID.equals(TChunk.CKID_THUMB) && new TChunkThumb(ck).m_thumbnail.length == 64)
				thumbnails++;
		}
		in.close();
		// Only the four pictures get entries, not notes.txt.
		assertEquals(4, paths.size());
		assertEquals(new HashSet<String>(Arrays.asList(red.getPath(), copy.getPath(), redish.getPath(), blue.getPath())),
			new HashSet<String>(paths));
		assertEquals(4, thumbnails);
	}

	@Test
	public void searchFolderReportsSimilarPicturesWithTheirRate() throws Exception
	{
		assertTrue(gs.beginSearch());
		rec.await();
		Map<String, Integer> expected = new HashMap<String, Integer>();
		expected.put(red.getPath(), 100);
		expected.put(copy.getPath(), 100);
		expected.put(redish.getPath(), 75);
		// Blue is not reported; every one of the five files, text file included, is reported as
		// progress.
		assertEquals(expected, rec.hits);
		assertEquals(5, rec.progress.size());
	}

	@Test
	public void searchIndexFileReportsHitsFromItsThumbnails() throws Exception
	{
		makeIndex();
		// With the pictures gone, the hits can come only from the index.
		copy.delete();
		redish.delete();
		gs.m_searchMethod = TGraphicSearch.SEARCH_INDEXFILE;
		gs.m_matchRate = 100;
		assertTrue(gs.beginSearch());
		rec.await();
		Map<String, Integer> expected = new HashMap<String, Integer>();
		expected.put(red.getPath(), 100);
		expected.put(copy.getPath(), 100);
		assertEquals(expected, rec.hits);
	}

	@Test
	public void targetThatIsNoPictureEndsWithoutSearch()
	{
		gs.m_target.m_filePath = notes.getPath();
		// A target that is not a picture makes beginSearch return false, yet the end callback
		// still fires and no worker is left running.
		assertFalse(gs.beginSearch());
		assertEquals(0, rec.end.getCount());
		assertFalse(gs.isWorking());
	}

	@Test
	public void stopEndsTheWalkBeforeTheRemainingFiles() throws Exception
	{
		rec.stopOnProgress = true;
		assertTrue(gs.beginSearch());
		rec.await();
		// Only the first file is reported, because stop was called from its progress report.
		assertEquals(1, rec.progress.size());
	}
}
