/*
 * Static drawing helpers: wrapText breaks text into lines that fit a pixel width, loadImage loads
 * an image resource, and drawClippedRegion draws part of an image with a transform inside a
 * temporary clip.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GfxUtils
{

	private static int sineTable[] =
	{ 0, 265, 511, 724, 886, 989, 1024, 989, 886, 724, 511, 265, 0, -265, -512,
			-724, -886, -989, -1024, -989, -886, -724, -512, -265 };

	private static int cosineTable[] =
	{ 1024, 989, 886, 724, 512, 265, 0, -265, -511, -724, -886, -989, -1024,
			-989, -886, -724, -512, -265, 0, 265, 512, 724, 886, 989 };

	private static Random randomizer = new Random();

	/**
	 * Greedy, character by character: a character joins the line while the line stays within w,
	 * else the line is stored and a new one starts; '|' forces a break and is dropped. If a line
	 * fits three characters, "abcd|e" gives "abc", "d", "e"; empty text gives one empty line.
	 */
	public static String[] wrapText(Font font, String text, int w)
	{
		Vector list = new Vector();
		StringBuffer currentLine = new StringBuffer();
		for (int i = 0; i < text.length(); i++)
		{
			if (font.stringWidth(currentLine.toString() + text.charAt(i)) <= w
					&& text.charAt(i) != '|')
			{
				currentLine.append(text.charAt(i));
			}
			else
			{
				list.addElement(currentLine.toString());
				currentLine.delete(0, currentLine.toString().length());
				if (text.charAt(i) != '|')
				{
					currentLine.append(text.charAt(i));
				}
			}
		}
		list.addElement(currentLine.toString());
		String[] lines = new String[list.size()];
		list.copyInto(lines);
		return lines;
	}

	public static Image loadImage(String name)
	{
		try
		{
			// A name without ".png" anywhere gets it appended; any failure returns null instead of
			// throwing.
			if (name.indexOf(".png") == -1)
			{
				name = name + ".png";
			}
			return Image.createImage(name);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public static void drawClippedRegion(final Graphics g, final Image img,
			final int tx, final int ty, final int sx, final int sy,
			final int w, final int h, final int transform)
	{
		final int localTransform;
		if (transform > 7)
		{
			localTransform = 0;
		}
		else
		{
			localTransform = transform;
		}
		final int gx = g.getClipX();
		final int gy = g.getClipY();
		final int gw = g.getClipWidth();
		final int gh = g.getClipHeight();
		// Transforms 4 to 7 turn the region by 90 or 270 degrees, so the clip takes w and h
		// swapped; the caller's clip is restored afterwards.
		if (localTransform < 4)
		{
			g.setClip(tx, ty, w, h);
		}
		else
		{
			g.setClip(tx, ty, h, w);
		}
		g.drawRegion(img, sx, sy, w, h, localTransform, tx, ty,
				Graphics.LEFT | Graphics.TOP);
		g.setClip(gx, gy, gw, gh);
	}

}
