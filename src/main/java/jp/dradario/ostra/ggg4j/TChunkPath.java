/*
 * Path record whose body is a file path in UTF-8, with no terminator or length of its own.
 */
package jp.dradario.ostra.ggg4j;

import java.io.OutputStream;
import java.nio.ByteBuffer;

public class TChunkPath extends TChunk
{
		public String m_path;
		
		public TChunkPath() {
			m_ckID = CKID_PATH;
		}

		public TChunkPath(TChunk ck) {
			m_ckID = ck.m_ckID;
			m_ckSize = ck.m_ckSize;
			m_data = ck.m_data;
			try {
				// A decoding failure leaves m_path null.
				m_path = new String(m_data.array(), "UTF-8");
			} catch (Exception e) {}
		}

		public int write(OutputStream stream) {
			try {
				// A null m_path is caught here, so write returns 0 without writing anything.
				m_data = ByteBuffer.wrap(m_path.getBytes("UTF-8"));
			} catch (Exception e) {
				return 0;
			}
			return super.write(stream);
		}
}
