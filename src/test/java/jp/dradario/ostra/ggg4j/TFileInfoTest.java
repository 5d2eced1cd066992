/*
 * Checks that isEqualThumbnail accepts a thumbnail while the differing pixels do not exceed the
 * allowed number, and that it stores the rate in the compared info.
 */
package jp.dradario.ostra.ggg4j;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TFileInfoTest
{
	/** An 8 x 8 black thumbnail whose first pixels are white. */
	static TFileInfo thumbnail(int whitePixels)
	{
		// Only the count and the pixel array are set, which is all the comparison reads.
		TFileInfo info = new TFileInfo();
		info.m_thumbnailCount = 64;
		info.m_thumbnail = new short[64];
		for (int i = 0; i < whitePixels; i++)
			info.m_thumbnail[i] = 0xFFF;
		return info;
	}

	@Test
	public void thumbnailsMatchWhileMismatchesDoNotExceedTheAllowedNumber()
	{
		TFileInfo target = thumbnail(0);
		TFileInfo same = thumbnail(0);
		// A match at 100 % stores 100 in the compared info, not in target.
		assertTrue(target.isEqualThumbnail(3, 100, same));
		assertEquals(100, same.m_matchRate);

		// 70 % of 64 pixels allows 64 * 30 / 100 = 19 mismatches.
		TFileInfo allowed = thumbnail(19);
		assertTrue(target.isEqualThumbnail(3, 70, allowed));
		assertEquals(70, allowed.m_matchRate);
		// One mismatch over the allowance fails.
		assertFalse(target.isEqualThumbnail(3, 70, thumbnail(20)));
	}
}
