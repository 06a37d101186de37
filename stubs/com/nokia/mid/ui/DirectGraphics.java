/*
 * Stand-in for the phone maker's DirectGraphics, which no package registry serves. It draws
 * through plain MIDP 2.0: an image manipulation becomes the matching Sprite transform of
 * Graphics.drawRegion (the maker's rotations are counter-clockwise, applied before the flip),
 * and an ARGB polygon is filled into a translucent RGB image drawn with alpha.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics
{
	public static final int FLIP_HORIZONTAL = 8192;
	public static final int FLIP_VERTICAL = 16384;

	private Graphics g;

	public DirectGraphics(Graphics g)
	{
		this.g = g;
	}

	public void drawImage(Image img, int x, int y, int anchor, int manipulation)
	{
		int transform;
		switch (manipulation)
		{
			case 90: transform = Sprite.TRANS_ROT270; break;
			case 180: transform = Sprite.TRANS_ROT180; break;
			case 270: transform = Sprite.TRANS_ROT90; break;
			case FLIP_HORIZONTAL: transform = Sprite.TRANS_MIRROR; break;
			case FLIP_VERTICAL: transform = Sprite.TRANS_MIRROR_ROT180; break;
			case FLIP_VERTICAL | 90: transform = Sprite.TRANS_MIRROR_ROT270; break;
			case FLIP_HORIZONTAL | 90: transform = Sprite.TRANS_MIRROR_ROT90; break;
			default: transform = Sprite.TRANS_NONE; break;
		}
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
	}

	// Fills the polygon where it meets the clip, a pixel wherever its centre lies inside (even-odd
	// rule).
	public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argb)
	{
		int left = g.getClipX(), top = g.getClipY();
		int right = left + g.getClipWidth(), bottom = top + g.getClipHeight();
		int minX = right, minY = bottom, maxX = left, maxY = top;
		for (int i = 0; i < nPoints; i++)
		{
			minX = Math.min(minX, xPoints[xOffset + i]);
			maxX = Math.max(maxX, xPoints[xOffset + i]);
			minY = Math.min(minY, yPoints[yOffset + i]);
			maxY = Math.max(maxY, yPoints[yOffset + i]);
		}
		left = Math.max(left, minX);
		top = Math.max(top, minY);
		int w = Math.min(right, maxX) - left, h = Math.min(bottom, maxY) - top;
		if (w <= 0 || h <= 0)
		{
			return;
		}
		int[] pixels = new int[w * h];
		for (int y = 0; y < h; y++)
		{
			int cy2 = 2 * (top + y) + 1;
			for (int x = 0; x < w; x++)
			{
				int cx2 = 2 * (left + x) + 1;
				boolean inside = false;
				for (int i = 0, j = nPoints - 1; i < nPoints; j = i++)
				{
					int xi = 2 * xPoints[xOffset + i], yi = 2 * yPoints[yOffset + i];
					int xj = 2 * xPoints[xOffset + j], yj = 2 * yPoints[yOffset + j];
					if ((yi > cy2) != (yj > cy2)
							&& (long) (cx2 - xi) * (yj - yi) < (long) (xj - xi) * (cy2 - yi) == (yj > yi))
					{
						inside = !inside;
					}
				}
				if (inside)
				{
					pixels[y * w + x] = argb;
				}
			}
		}
		g.drawImage(Image.createRGBImage(pixels, w, h, true), left, top, Graphics.TOP | Graphics.LEFT);
	}
}
