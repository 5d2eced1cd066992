/*
 * Runs image similarity searches and index building on one worker thread, reporting through
 * Callback. beginSearch and makeIndexFile check the state, then start either a recursive directory
 * walk or a read of a chunked index file; each worker clears m_work as its last step, so isWorking
 * turns false and another job may start. m_continue is the shared stop flag: stop clears it and
 * the walkers check it before each entry. An index file holds a header chunk with the grid size,
 * then a path chunk followed by a thumbnail chunk for each image.
 */
package jp.dradario.ostra.ggg4j;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

import javax.swing.JFrame;

public class TGraphicSearch
{
	public interface Callback
	{
		void searchEndCallback();
		void progressCallback(TFileInfo info);
		void hitItemCallback(TFileInfo info);
	};
	/**
	 * Called from the worker thread during a job, and from the calling thread when beginSearch or
	 * makeIndexFile refuses to start.
	 */
	public Callback m_context = null;


	public JFrame m_parentWindow = null;
	public TFileInfo m_target = new TFileInfo("");
	public String m_topDirPath = "";
	public String m_indexFilePath = "";
	/**
	 * isEqualThumbnail shifts each channel by 4 minus this, so 3 compares channels at eight
	 * levels.
	 */
	public int m_bits = 3;
	public int m_matchRate = 70;
	public int m_pixelNumber = 8;
	public static final int SEARCH_DIRECTORY = 0;
	public static final int SEARCH_INDEXFILE = 1;
	public int m_searchMethod = SEARCH_DIRECTORY;

	/**
	 * Non-null while a job runs; the worker sets it back to null after its end callback.
	 */
	Thread m_work = null;
	volatile boolean m_continue = false;

	public void loadSetting(TSetting setting)
	{
		m_target.m_filePath = setting.targetFilePath;
		m_topDirPath = setting.topDirPath;
		m_indexFilePath = setting.indexFilePath;
		m_bits = setting.bits;
		m_matchRate = setting.matchRate;
		m_pixelNumber = setting.pixelNumber;
		m_searchMethod = setting.searchMethod;
	}
	public void saveSetting(TSetting setting)
	{
		setting.targetFilePath = m_target.m_filePath;
		setting.topDirPath = m_topDirPath;
		setting.indexFilePath = m_indexFilePath;
		setting.bits = m_bits;
		setting.matchRate = m_matchRate;
		setting.searchMethod = m_searchMethod;
	}

	public boolean isWorking()
	{
		return m_work != null;
	}

	public void stop()
	{
		synchronized(this) {
			m_continue = false;
		}
	}
	/**
	 * Asks the worker to stop and waits until it finishes; returns at once when no job is running.
	 */
	public void join()
	{
		if(!isWorking())
			return;

		stop();

		try {
			m_work.join();
		} catch( Exception e ) {
		}
	}

	/**
	 * Any failed check reports search end and returns false without starting a thread.
	 */
	public boolean beginSearch()
	{
		boolean good = true;
		if(m_work != null)
			good = false;

		if(good && m_target == null)
			good = false;

		if(good && m_topDirPath == null && m_indexFilePath == null)
			good = false;

		// checkIndexFile also sets m_pixelNumber from the header, so the target thumbnail built
		// next uses the index's grid size.
		if(good && m_searchMethod == SEARCH_INDEXFILE) {
			good = checkIndexFile(m_indexFilePath);
		}

		if(good && m_target.makeThumbnail(m_pixelNumber) == false)
			good = false;

		if(!good) {
			if(m_context != null) {
				m_context.searchEndCallback();
			}
			return false;
		}

		m_continue = true;
		if(m_searchMethod == SEARCH_DIRECTORY) {
			searchDirectoryThread();
		} else
			if(m_searchMethod == SEARCH_INDEXFILE) {
			searchIndexFileThread();
		}

		return true;
	}

	void searchDirectoryThread()
	{
		m_work = new Thread() {
			public void run()
			{
				// Rebuilds the target thumbnail on the worker at the size beginSearch already
				// used.
				m_target.makeThumbnail(m_pixelNumber);
				searchDirectorySub( m_topDirPath );

				if(m_context != null)
				m_context.searchEndCallback();
				m_work = null;
			}
			boolean searchDirectorySub(String dirPath)
			{
				File dir = new File(dirPath);
				File[] files = dir.listFiles();
				// 読めないディレクトリは飛ばす
				if(files == null)
					return true;
				for(int i=0; i < files.length; i++) {
					// The stop flag is checked before every file and subdirectory, and a false
					// return unwinds the whole recursion.
					yield();
					if(!m_continue)
						return false;

					if(files[i].isFile()) {
						TFileInfo current = new TFileInfo( files[i].getPath() );

						// Progress is reported for every file, including ones that then fail to
						// decode.
						if(m_context != null)
							m_context.progressCallback(current);

						if(current.makeThumbnail(m_pixelNumber) == false)
							continue;
						if(m_target.isEqualThumbnail( m_bits, m_matchRate, current ) == false)
							continue;

						// matchした
						if(m_context != null)
							m_context.hitItemCallback(current);
					} else if(files[i].isDirectory()) {
						if(searchDirectorySub(files[i].getPath()) == false)
							return false;
					}
				}
				return true;
			}
		};
		m_work.start();
	}

	void searchIndexFileThread()
	{
		m_work = new Thread() {
			public void run()
			{
				FileInputStream stream = null;
				try {
					File f = new File( m_indexFilePath );
					stream = new FileInputStream(f);
					if(stream != null) {
						TChunk ck = new TChunk();
						ck.read(stream);
						TChunkHead ckhd = new TChunkHead(ck);
						// The header's pixel count overrides the setting, so the target uses the
						// same grid as the stored thumbnails; the thumbnail count below relies on it.
						m_pixelNumber = ckhd.m_pixelNumber;
						m_target.makeThumbnail( m_pixelNumber );

						FileChannel channel = stream.getChannel();
						String filePath = "";
						// Reading from the stream advances the channel position, so this measures
						// the bytes left; a tail shorter than 8 bytes is ignored.
						while(!(channel.size() - channel.position() < 8) && m_continue) {
							ck = new TChunk();
							ck.read(stream);
							if(ck.m_ckID.equals(TChunk.CKID_PATH)) {
								// Path
								TChunkPath ckpt = new TChunkPath(ck);
								// A path stays current until the next path chunk; a thumbnail
								// chunk seen before any path is skipped.
								filePath = ckpt.m_path;
							} else if(ck.m_ckID.equals(TChunk.CKID_THUMB)) {
								// thumb
								TChunkThumb cktb = new TChunkThumb(ck);
								if(filePath == null || filePath.length() <= 0)
									continue;
								TFileInfo current = new TFileInfo();
								current.m_filePath = filePath;
								current.m_thumbnail = cktb.m_thumbnail;
								// The count comes from the header, not the stored array, so it
								// relies on each stored thumbnail holding pixelNumber squared
								// values.
								current.m_thumbnailCount = m_pixelNumber	* m_pixelNumber;
								if(m_target.isEqualThumbnail( m_bits, m_matchRate, current ) == false)
									continue;

								// matchした
								if(m_context != null)
									m_context.hitItemCallback(current);
							}
						}

						stream.close();
					}
				} catch( Exception e ) {
					try {
						if(stream != null)
							stream.close();
					} catch( Exception e2 ) {
					}
					// Any open or parse error ends the search with a dialog; hits already reported
					// stay reported and the end callback still runs.
					javax.swing.JOptionPane.showMessageDialog(m_parentWindow, "File load error: " + m_indexFilePath);
				}

				if(m_context != null)
					m_context.searchEndCallback();
				m_work = null;
			}
		};
		m_work.start();
	}

	/**
	 * Returns true only when the file opens and starts with a header chunk, and in that case sets
	 * m_pixelNumber from it.
	 */
	public boolean checkIndexFile(String path)
	{
		boolean result = false;
		FileInputStream stream = null;
		try {
			File f = new File( path );
			stream = new FileInputStream(f);
			if(stream != null) {
				FileChannel channel = stream.getChannel();
				byte[] buff = new byte[4];
				// Only the first four bytes are checked as the chunk ID before the whole header
				// chunk is read.
				if(stream.read(buff) == 4) {
					String ckID = new String(buff, 0, 4, "UTF-8");
					if(ckID.equals(TChunk.CKID_HEAD)) {
						// Moving the channel back to 0 also rewinds the stream, since they share
						// one file position.
						channel.position(0);
						TChunk ck = new TChunk();
						ck.read(stream);
						TChunkHead ckhd = new TChunkHead(ck);
						m_pixelNumber = ckhd.m_pixelNumber;
						result = true;
					}
				}
				stream.close();
			}
		} catch( Exception e ) {
			try {
				if(stream != null)
					stream.close();
			} catch( Exception e2 ) {
			}
		}
		return result;
	}


	public boolean makeIndexFile()
	{
		boolean good = true;
		if(m_work != null)
			good = false;

		// Unlike beginSearch, a non-empty top directory is required; the index path is not
		// checked, so a bad one fails later in the worker with a dialog.
		if(good && (m_topDirPath == null || m_topDirPath.length() == 0) )
			good = false;

		if(!good) {
			if(m_context != null) {
				m_context.searchEndCallback();
			}
			return false;
		}

		m_continue = true;
		makeIndexFileThread();

		return true;
	}

	void makeIndexFileThread()
	{
		m_work = new Thread() {
			public void run()
			{
				FileOutputStream stream = null;
				try {
					stream = new FileOutputStream( new File(m_indexFilePath) );
					if(stream != null) {
						// The header goes first so that a reader knows the grid size before any
						// thumbnail.
						TChunkHead ckhd = new TChunkHead();
						ckhd.m_pixelNumber = m_pixelNumber;
						ckhd.write(stream);
						makeIndexFileSub( m_topDirPath, stream );
						stream.close();
					}
				} catch( Exception e ) {
					javax.swing.JOptionPane.showMessageDialog(m_parentWindow, "File write error: " + m_indexFilePath);
				}

				if(m_context != null)
					m_context.searchEndCallback();
				m_work = null;
			}
			boolean makeIndexFileSub(String dirPath, OutputStream stream)
			{
				File dir = new File(dirPath);
				File[] files = dir.listFiles();
				// 読めないディレクトリは飛ばす
				if(files == null)
					return true;
				for(int i=0; i < files.length; i++) {
					yield();
					if(!m_continue)
						return false;

					if(files[i].isFile()) {
						TFileInfo current = new TFileInfo( files[i].getPath() );

						if(m_context != null)
							m_context.progressCallback(current);

						// Files that do not decode write no chunks, so each path chunk is followed
						// by its own thumbnail chunk.
						if(current.makeThumbnail(m_pixelNumber) == false)
							continue;

						// FilePath
						TChunkPath ckpt = new TChunkPath();
						ckpt.m_path = current.m_filePath;
						ckpt.write(stream);

						// PixelThumbnail
						TChunkThumb cktb = new TChunkThumb();
						cktb.m_thumbnail = current.m_thumbnail;
						cktb.write(stream);

					} else if(files[i].isDirectory()) {
						if(makeIndexFileSub(files[i].getPath(), stream) == false)
							return false;
					}
				}
				return true;
			}
		};
		m_work.start();
	}
}
