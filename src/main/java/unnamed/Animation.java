/*
 * Plays timed frames: repeated calls to play first start a run, then advance one frame each time
 * the current frame's duration passes; draw paints the current frame.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Animation
{
	protected SpriteList frames[];

	private int currentFrame;

	public boolean playing = false;

	private int repeat = 0;

	private long frameStart;

	protected final synchronized void play(int nRepeats)
	{
		if (!playing)
		{
			if (nRepeats == 0)
				return;
			repeat = nRepeats;
			playing = true;
			currentFrame = 0;
			frameStart = System.currentTimeMillis();
		}
		else
		{
			if (System.currentTimeMillis() - frameStart >= frames[currentFrame].duration)
			{
				frameStart = System.currentTimeMillis();

				// With three frames, index 2 becomes 3 here, then wraps to 0 or steps back to 2,
				// leaving the last frame shown.
				if (currentFrame++ >= frames.length - 1)
				{
					repeat--;
					if (repeat != 0)
						currentFrame = 0;
					else
					{
						currentFrame--;
						playing = false;
					}
				}
			}
		}
	}

	protected final void draw(Graphics g, int x, int y)
	{
		frames[currentFrame].drawAll(g, x, y);
	}

}
