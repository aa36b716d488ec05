/*
 * Paints a full black 240 by 320 screen with an optional image, wrapped text centred line by line,
 * and a footer with two labels. Text short enough to fit is centred vertically once in setText;
 * longer text scrolls up 10 pixels every sixth paint and restarts from near the bottom once it has
 * scrolled off.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MessageBox
{

    private int scrollTick;

    private int scrollY = 0;

    private String[] lines;

    private Image image;

    private String leftLabel = "";

    private String rightLabel = "";

    public final void setImage(String filename)
    {
        image = UiUtil.loadImage(filename);
    }

    public MessageBox()
    {
        super();
    }

    public MessageBox(String message)
    {
        setText(message);
    }

    public final void setText(String text)
    {
        scrollTick = 0;
        scrollY = 230 - UiUtil.lineHeight - UiUtil.lineHeight;
        lines = UiUtil.wrapText(text, 220);
        // The shift binds after the subtraction, so the whole gap is halved: with lineHeight 20
        // and five lines, (282 - 100) >> 1 gives 91.
        if (lines.length * UiUtil.lineHeight <= 302 - UiUtil.lineHeight)
        {
            scrollY = 302 - UiUtil.lineHeight - lines.length * UiUtil.lineHeight >> 1;
        }
    }

    public final void setLabels(String left, String right)
    {
        leftLabel = left;
        rightLabel = right;
    }

    public final void paint(Graphics g)
    {
        scrollTick++;
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);

        if (image != null)
        {
            g.drawImage(image, 240 - image.getWidth() >> 1, (320 - image.getHeight()) / 3, 0);
        }

        if (lines != null)
        {
            // scrollTick counts paints, so this runs on every sixth paint, and only when the text
            // is taller than 302 minus one line height.
            if (scrollTick > 5 && lines.length * UiUtil.lineHeight > 302 - UiUtil.lineHeight)
            {
                scrollTick = 0;
                scrollY -= 10;
                if (scrollY + lines.length * UiUtil.lineHeight < 10)
                {
                    scrollY = 302 - UiUtil.lineHeight - UiUtil.lineHeight;
                }
            }
        }

        g.setColor(0xFFFFFF);
        if (lines != null)
        {
            for (int i = 0; i < lines.length; i++)
            {
                int y = scrollY + UiUtil.lineHeight * i;
                if (y + UiUtil.lineHeight < 0)
                {
                    continue;
                }
                if (y > 302 - UiUtil.lineHeight)
                {
                    break;
                }
                g.drawString(lines[i], 240 - g.getFont().stringWidth(lines[i]) >> 1, y, 0);
            }
        }

        UiUtil.drawFooter(g, leftLabel, rightLabel);
    }
}
