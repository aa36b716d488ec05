/*
 * Static UI helpers share one small system font. They wrap text into pixel-width lines, draw
 * soft-key labels along the bottom, and load images, returning null on failure. They also make a
 * platform request followed by game exit, and test whether a point is inside a rectangle.
 */
package unnamed;

import game.DiamondMid;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public  final class UiUtil {

    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Two pixels of spacing are added below each font line.
     */
    public static int lineHeight = font.getHeight() + 2;

    public static String[] wrapText(String s,int lineWidth) {
        Font font = UiUtil.font;
        int w = 0;// 控制每一行的宽度
        // Lines break at this fixed 220-pixel width.
        int width = 220;
        String info = s;
        String[] re = null;
        Vector result = new Vector();
        char c;
        int len = 0;
        String str = "";
        // A trailing '|' makes sure the last partial line is flushed into the result.
        if(!info.endsWith("|"))
        info+="|";
        while (len < info.length()) {
            // 对每一个字符进行处理
            c = info.charAt(len);
            if(c =='\n' || c =='\r'){
            	len++;
            	continue;
            }
            w += (font.charWidth((c)));
            // A character that overflows is not consumed: w resets and it is read again as the
            // first character of the next line. A '|' is consumed and forces a break, so "||"
            // gives an empty line.
            if (w < width && c!='|') {// 如果该行的宽度没有超过
                str = str + c;
                len++;
            } else {
            	if(c =='|')
            		len++;
                w = 0;
                result.addElement(str);
                str = "";
            }
        }
        re = new String[result.size()];
        for (int i = 0; i < re.length; i++) {
            re[i] = (String) result.elementAt(i);
        }
        System.gc();
        return re;
    }

   
    public static void drawFooter(Graphics g, String left, String right)
    {
        g.setColor(0xFFFFFF);
        g.setFont(font);
        if (left != null && left.equals("") == false)
        {
            // Labels sit one line height above y = 318, with the right label ending 2 pixels
            // before x = 240.
            g.drawString(left, 2, 318 - lineHeight, 0);
        }

        if (right != null && right.equals("") == false)
        {
            g.drawString(right, 238 - font.stringWidth(right), 318 - lineHeight, 0);
        }
    }

    /**
     * Returns null if the image can't be read, so callers must handle null.
     */
    public static Image loadImage(String path) {
        Image image = null;
        try {
            image = Image.createImage(path);
        } catch (IOException e) {
            System.out.println("Image load error:" + path);
            e.printStackTrace();
        }
        return image;
    }

    public static void openStoreLink()
    {
         try {
		 DiamondMid.instance.platformRequest("http://games.example/gamecms/go/jpgd");
		// The game exits whether or not the platform accepted the request.
		DiamondMid.instance.screen.exitGame();
		
	    } catch (ConnectionNotFoundException e) {
		e.printStackTrace();
		DiamondMid.instance.screen.exitGame();
	    }
    }

    public static boolean contains(int x, int y, int x2, int y2, int w2,
            int h2) {
        // Edges are inclusive: with x2 = 0 and w2 = 10, x = 10 counts as inside.
        if (x >= x2 && x <= x2 + w2 && y >= y2 && y <= y2 + h2)
            return true;
        else
            return false;
    }

}
