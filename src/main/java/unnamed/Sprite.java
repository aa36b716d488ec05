/*
 * Loads an animated sprite from a binary resource, adding ".bin" to the path when absent. The
 * stream holds, in order, an image, a table of longs, then animations made of timed frames, each
 * listing placements that point back to this sprite. Decoded images are cached in a static table
 * keyed by the file name, so every Sprite of one file shares one Image. start, draw and isFinished
 * ignore aId.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{

    private Animation animations[];

    long regions[];

    private String fileName;

    Image image;

    private static Hashtable graphics = new Hashtable();

    public Sprite(String filepath)
    {
        fileName = filepath;
        if (fileName.indexOf(".bin") == -1)
        {
            fileName = fileName + ".bin";
        }
        DataInputStream dis = null;
        try
        {
            dis = new DataInputStream(this.getClass().getResourceAsStream(fileName));
            setImage(dis);                                 
            // Counts are read as signed bytes, giving at most 127 entries.
            byte nRegions = dis.readByte();
            regions = new long[nRegions];
            for (int i = 0; i < nRegions; i++)
            {
            	regions[i] = dis.readLong();
            }
            final byte nAnimations = dis.readByte();
            animations = new Animation[nAnimations];
            for (int a = 0; a < nAnimations; a++)
            {
                animations[a] = new Animation();
                final byte nFrames = dis.readByte();
                animations[a].frames = new SpriteList[nFrames];
                for (int l = 0; l < nFrames; l++)
                {
                    animations[a].frames[l] = new SpriteList();
                    // Per frame: a short duration in milliseconds, then eight bytes that are read
                    // and discarded, then the placement count.
                    animations[a].frames[l].duration = dis.readShort();
                    dis.readLong();
                    final byte nSprites = dis.readByte();
                    animations[a].frames[l].sprites = new SpriteFrame[nSprites];
                    for (int s = 0; s < nSprites; s++)
                    {
                        animations[a].frames[l].sprites[s] = new SpriteFrame();
                        // Per placement: byte index, two short offsets, byte transform.
                        animations[a].frames[l].sprites[s].frameIndex = dis.readByte();
                        animations[a].frames[l].sprites[s].offsetX = dis.readShort();
                        animations[a].frames[l].sprites[s].offsetY = dis.readShort();
                        animations[a].frames[l].sprites[s].transform = dis.readByte();
                        animations[a].frames[l].sprites[s].owner = this;
                    }
                }
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            // A file that could not be read whole plays no animation.
            animations = new Animation[0];
        }
        finally
        {
            try
            {
                if (dis != null)
                    dis.close();
            }
            catch (Exception _ignored)
            {
            }
        }
    }

    // Only the first animation is ever played
    public final void start(int aId, int repeat)
    {
        // True only for an empty array, as left by a failed read.
        if (0 > animations.length - 1)
            return;
        // play also advances frames, so start must be called each tick while playing; once a run
        // ends, the next call starts over at frame 0.
        animations[0].play(1);
    }
    
    public final void draw(int aId, Graphics g, int x, int y)
    {
        if (0 > animations.length - 1)
            return;
        animations[0].draw(g, x, y);
    }

    public final boolean isFinished(int aId)
    {
        if (0 > animations.length - 1)
            return true;
        // Also true before the first start, since playing starts false.
        return !animations[0].playing;
    }

    private void setImage(DataInputStream dis) throws IOException
    {
		// The image bytes are always read, even when it is cached, because the stream must be past
		// them before the regions.
		final int imageLen = dis.readInt();
		final byte[] imageData = new byte[imageLen];
		dis.readFully(imageData);
		// Cache hits keep the first Image decoded for this file name.
		if (graphics.containsKey(fileName))
		{
			image = (Image) graphics.get(fileName);
		}
		else
		{
			image = Image.createImage(imageData, 0, imageData.length);
			graphics.put(fileName, image);
		}
    }
}
