package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * List of SpriteFrames
 */
public final class SpriteList
{
    int duration;
    /// Array of SpriteFrames.
    SpriteFrame []sprites;

    /**
     * Draw all sprites in this list at (x,y).
     *
     * @param g - Graphics to render to.
     * @param x - X position to render at.
     * @param y - Y position to render at.
     */
    protected final void drawAll(Graphics g, int x, int y)
    {
        for (int i = 0; i < sprites.length; i++)
        {
        	SpriteFrame f = sprites[i];
        	// Each long in regions packs four 16-bit fields for a frame: source x, y, width and
        	// height from high bits to low.
        	short x1 =(short) ((f.owner.regions[f.frameIndex] &0xffff000000000000L) >> 48);
        	short y1 =(short) ((f.owner.regions[f.frameIndex] &0x0000ffff00000000L) >> 32);
        	short w = (short)((f.owner.regions[f.frameIndex] &0x00000000ffff0000L) >> 16);
        	short h = (short)(f.owner.regions[f.frameIndex] &0x000000000000ffffL);
        	
        	
        	// The frame's own offset and transform are applied, so each part of the list draws at
        	// its set place.
        	GfxUtils.drawClippedRegion(g, f.owner.image, x + f.offsetX, y + f.offsetY, x1, y1, w, h, f.transform);
        }
    }
}
