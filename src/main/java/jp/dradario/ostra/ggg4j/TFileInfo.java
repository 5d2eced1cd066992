/*
 * Shrinks an image file to a small square grid of 12-bit colour values and compares two such grids
 * with a tolerance. makeThumbnail fills m_thumbnail and m_thumbnailCount, and isEqualThumbnail
 * reads both fields on both objects, so both must be built at the same grid size before comparing.
 * A successful comparison writes the percentage of near-matching cells into the other object's
 * m_matchRate.
 */
package jp.dradario.ostra.ggg4j;

import java.awt.Color;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

public class TFileInfo
{
	public TFileInfo() { }
	public TFileInfo(String filePath) { m_filePath = filePath; };

	public String m_filePath = "";		//ファイルパス
	public short[] m_thumbnail = null;	//pixelNumber x pixelNumber のサムネイル (RGB各4bit)
	public int m_thumbnailCount = 0;
	public int m_matchRate = 0;			//一致率

	static int calcPardon(int thumbnailSize, int pardon)
	{
		return thumbnailSize * pardon / 100;
	}

//	縮小して縮小した画像の配列にする
	public boolean makeThumbnail(int pixelNumber)	// pixelNumber x pixelNumber のピクセル数で計算
	{
		if(m_filePath == null || m_filePath.length() == 0)
			return false;

		BufferedImage simg = null;
		try {
			// Read failures are swallowed; an exception and a null result (no reader for the
			// format) both end in false.
			simg = ImageIO.read( new File(m_filePath));
		} catch(Exception e) {
		}
		if(simg == null)
			return false;

		int height = pixelNumber;
		int width = pixelNumber;

		Image iimg = simg.getScaledInstance(width, height, Image.SCALE_AREA_AVERAGING);
		// Drawing the area-averaged scaled Image into this buffer turns it into pixels that getRGB
		// can read.
		BufferedImage rimg = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);			// 24bit+α 画像
		rimg.getGraphics().drawImage(iimg, 0, 0, null);

		m_thumbnailCount = height * width;
		m_thumbnail = new short[m_thumbnailCount];
		for(int y=0; y < height; y++) {
			for(int x=0; x < width; x++) {
				Color c = new Color(rimg.getRGB(x, y));
				// Keeps the top four bits of each channel, e.g. red 200 becomes 12.
				int r = c.getRed() >> 4;
				int g = c.getGreen() >> 4;
				int b = c.getBlue() >> 4;
				// Red goes to bits 8-11, green to 4-7 and blue to 0-3, stored row by row, so each
				// value stays below 4096.
				m_thumbnail[y * width + x] = (short) ((r << 8) + (g << 4) + b);
			}
		}

		return true;
	}

	public boolean isEqualThumbnail(int bits, int matchRate, TFileInfo info)
	{
		// Grids of different sizes never match.
		if(m_thumbnailCount != info.m_thumbnailCount)
			return false;

		// Allowed mismatches, e.g. 64 pixels at a 70% rate: 64*30/100 = 19. The comparison fails
		// once a 20th is counted, wherever it lies.
		int pardonNumber = calcPardon( m_thumbnailCount, 100 - matchRate );
		int bad = 0;
		for(int i=0; i < m_thumbnailCount; i++) {
			int r = (m_thumbnail[i]>>8) & 0xf;
			int g = (m_thumbnail[i]>>4) & 0xf;
			int b = m_thumbnail[i] & 0xf;
			int ir = (info.m_thumbnail[i]>>8) & 0xf;
			int ig = (info.m_thumbnail[i]>>4) & 0xf;
			int ib = (info.m_thumbnail[i] & 0xf);
			// With bits 3 the shift is 1, so each 0-15 channel drops to 0-7; values one step apart
			// still count as equal, e.g. 5 and 6.
			int shift = 4 - bits;
			r >>= shift;
			g >>= shift;
			b >>= shift;
			ir >>= shift;
			ig >>= shift;
			ib >>= shift;
			if(!(r == ir || r+1 == ir || r-1 == ir) ||
				!(g == ig || g+1 == ig || g-1 == ig) ||
				!(b == ib || b+1 == ib || b-1 == ib) )
			{
				bad++;
				if(bad > pardonNumber)
					return false;
			}
		}

		// Reached only when mismatches stay within the allowance, e.g. 64 cells with 5 bad gives
		// 5900/64 = 92.
		info.m_matchRate = (m_thumbnailCount - bad) * 100 / m_thumbnailCount;
		return true;
	}


	public static boolean checkGraphicFile(String filePath)
	{
		TFileInfo info = new TFileInfo(filePath);
		// Only tests whether the file decodes as an image; the thumbnail is thrown away.
		return info.makeThumbnail(8); // とりあえず８で
	}
}
