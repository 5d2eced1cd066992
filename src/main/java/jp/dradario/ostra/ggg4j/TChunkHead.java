/*
 * Header record holding a format version and a pixel count as two big-endian ints at the start of
 * its body.
 */
package jp.dradario.ostra.ggg4j;

import java.io.OutputStream;
import java.nio.ByteBuffer;

public class TChunkHead extends TChunk
{
		public int m_version = 0;
		public int m_pixelNumber = 0;

		public TChunkHead() {
			m_ckID = CKID_HEAD;
			m_version = 0x00010000;		// Current version
		}
		
		public TChunkHead(TChunk ck) {
			m_ckID = ck.m_ckID;
			m_ckSize = ck.m_ckSize;
			m_data = ck.m_data;
			m_version = m_data.getInt();
			// A version below the one the no-argument constructor sets carries no pixel count,
			// leaving m_pixelNumber at 0.
			if (m_version >= 0x00010000) {
				m_pixelNumber = m_data.getInt();
			}
		}
		
		public int write(OutputStream stream) {
			// The body is always 256 bytes, the two ints then zeros, so write returns 264.
			m_data = ByteBuffer.allocate(256);
			m_data.putInt(m_version);
			m_data.putInt(m_pixelNumber);
			return super.write(stream);
		}

}
