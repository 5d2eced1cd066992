/*
 * Thumbnail record whose body is a sequence of big-endian 16-bit values, two bytes each.
 */
package jp.dradario.ostra.ggg4j;

import java.io.OutputStream;
import java.nio.ByteBuffer;

public class TChunkThumb extends TChunk
{
		public short m_thumbnail[] = null;
				
		public TChunkThumb() {
			m_ckID = CKID_THUMB;
		}

		public TChunkThumb(TChunk ck) {
			m_ckID = ck.m_ckID;
			m_ckSize = ck.m_ckSize;
			m_data = ck.m_data;
			// An odd trailing byte is dropped: a 7-byte body yields 3 values.
			int count = (m_data.array()).length / 2;
			m_thumbnail = new short[count];
			for (int i=0; i<count; i++) {
				m_thumbnail[i] = m_data.getShort();
			}
		}

		public int write(OutputStream stream) {
			// The body is exactly twice the array length, so 100 values write 200 bytes plus the
			// 8-byte header.
			m_data = ByteBuffer.allocate(m_thumbnail.length * 2);
			for (int i=0; i<m_thumbnail.length; i++) {
				m_data.putShort(m_thumbnail[i]);
			}
			return super.write(stream);
		}
}
