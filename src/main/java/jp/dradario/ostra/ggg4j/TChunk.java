/*
 * Reads and writes one tagged record: a four-character ID, a four-byte big-endian length and that
 * many body bytes. Subclasses fill m_data before calling write and parse the body in constructors
 * that take a chunk returned by read.
 */
package jp.dradario.ostra.ggg4j;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class TChunk
{
		public final static String	CKID_HEAD	=	"GGHD";
		public final static String	CKID_PATH	=	"GGPT";
		public final static String	CKID_THUMB	=	"GGTM";
		
		public String		m_ckID = "----";
		public int			m_ckSize = 0;
		public ByteBuffer	m_data = null;
				
		/**
		 * Returns 8 plus the body length, or 0 when the stream is null, the header is short, the
		 * size is negative, the body ends early or an exception occurs.
		 */
		int read(InputStream stream) {
			if (stream == null) {
				return 0;
			}
			byte buff[] = new byte[4];
			try {
				if (stream.read(buff) != 4) {
					return 0;
				}
				m_ckID = new String(buff, 0, 4, "UTF-8");
				if (stream.read(buff) != 4) {
					return 0;
				}
				ByteBuffer bb = ByteBuffer.wrap(buff);
				m_ckSize = bb.getInt();
				if (m_ckSize < 0) {
					return 0;
				}
				// Read the body piece by piece so that memory grows only with the data actually present.
				ByteArrayOutputStream body = new ByteArrayOutputStream(Math.min(m_ckSize, 8192));
				byte piece[] = new byte[8192];
				int remaining = m_ckSize;
				// A size of 20000 is requested as 8192, 8192 and 3616 bytes, in more steps if the
				// stream returns less.
				while (remaining > 0) {
					int n = stream.read(piece, 0, Math.min(remaining, piece.length));
					if (n <= 0) {
						return 0;
					}
					body.write(piece, 0, n);
					remaining -= n;
				}
				m_data = ByteBuffer.wrap(body.toByteArray());
			} catch(Exception e) {
				return 0;
			}
			return 8 + m_ckSize;
		}
		
		/**
		 * The size written is the length of m_data's whole backing array, regardless of its
		 * position; only the first four ID bytes are used.
		 */
		int write(OutputStream stream) {
			if (stream == null) {
				return 0;
			}
			byte d[] = null;
			try {
				ByteBuffer bb = ByteBuffer.allocate(8);
				d = m_ckID.getBytes("UTF-8");
				if (d == null || d.length < 4)
					return 0;
				bb.put(d, 0, 4);
				m_ckSize = (m_data.array()).length;
				bb.putInt(m_ckSize);
				stream.write(bb.array(), 0, 8);		// Write the header

				stream.write(m_data.array());
			} catch(Exception e) {
				return 0;
			}
			return 8 + m_ckSize;
		}
}
