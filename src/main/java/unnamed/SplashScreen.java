/*
 * Runs the opening sequence as three states: a logo, a prompt asking whether to play sound, then a
 * scripted intro animation, after which it frees its resources and calls the canvas's initMenu.
 * The owner calls update once per tick to advance timers and the script, paint to draw the current
 * state, and keyPressed or pointerPressed to answer the prompt, the only state that reacts to
 * input. The MIDI player is created along with the images at construction and is only started if
 * sound is chosen.
 */
package unnamed;

import game.GameCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen
{

    private GameCanvas gameCanvas;

    private int screenWidth;

    private int screenHeight;

    private final byte STATE_LOGO = 0;

    private final byte STATE_SOUND_ASK = 1;

    private final byte STATE_INTRO = 2;

    /**
     * Moves STATE_LOGO to STATE_SOUND_ASK from update(), then to STATE_INTRO from keyPressed or
     * pointerPressed, never backwards.
     */
    private byte state = STATE_LOGO;

    private int timer;

    /**
     * With 20, update leaves the logo once timer passes 10, on the eleventh update.
     */
    private int holdTime = 20;

    private Image logoImage;

    private Image soundAskImage;

    private Image bgImage;

    private Image icon51Image;

    private Image icon52Image;

    private Image[] logoFrames;

    /**
     * Static, like sequenceIndex, so its value is kept across instances and the constructor does
     * not reset it. It delays the intro: update counts it up to 8 before advancing, and sets it
     * back to 0 on reaching the last row for a second wait.
     */
    private static byte stepCounter;

    /**
     * Row of script being shown; paint and update both read it.
     */
    private static int sequenceIndex = 0;

    /**
     * Horizontal centres of the three columns, relative to the left edge of the 176-pixel intro
     * area.
     */
    private int columnX[] =
    { 35, 88, 140 };

    /**
     * Offsets added to the drawing height of 100 for frames other than 5.
     */
    private int yOffsets[] =
    { 16, 14, 5, 1, -3, -2, 2 };

    /**
     * For frame 5 the second entry is matched against these by value rather than used as an
     * offset.
     */
    private int variants[] =
    { 18, 15, -2, 0 };

    private static int defaultSpan = 10;

    // Each step: frame index and y offset (or, for frame 5, a variant) for three columns, then a step length
    private int script[][] =
    {
        { 2, yOffsets[6], 0, yOffsets[6], 1, yOffsets[6], 500 },
        { 2, yOffsets[2], 0, yOffsets[2], 1, yOffsets[2], defaultSpan },
        { 2, yOffsets[1], 0, yOffsets[1], 1, yOffsets[1], defaultSpan },
        { 2, yOffsets[0], 0, yOffsets[0], 1, yOffsets[0], defaultSpan, 2 },
        { -1, variants[0], -1, variants[0], -1, variants[0], defaultSpan },
        { -1, variants[0], 5, variants[0], -1, variants[0], defaultSpan },
        { -1, variants[0], 5, variants[1], -1, variants[0], defaultSpan },
        { -1, variants[0], 5, variants[2], -1, variants[0], defaultSpan },
        { -1, variants[0], 5, variants[3], -1, variants[0], defaultSpan },
        { -1, variants[0], 5, variants[0], -1, variants[0], defaultSpan },
        { -1, variants[0], 5, variants[1], 5, variants[0], defaultSpan, 1 },
        { -1, variants[0], 5, variants[2], 5, variants[1], defaultSpan },
        { 5, variants[0], 5, variants[3], 5, variants[2], defaultSpan },
        { 5, variants[1], 5, variants[0], 5, variants[3], defaultSpan },
        { 5, variants[2], 5, variants[1], 5, variants[0], defaultSpan },
        { 5, variants[3], 5, variants[2], 5, variants[1], defaultSpan },
        { 5, variants[0], 5, variants[3], 5, variants[2], defaultSpan },
        { 5, variants[1], 5, variants[0], 5, variants[3], defaultSpan },
        { 5, variants[2], 2, yOffsets[0], 5, variants[0], defaultSpan },
        { 5, variants[3], 2, yOffsets[1], 5, variants[1], defaultSpan },
        { 5, variants[0], 2, yOffsets[2], 5, variants[2], defaultSpan },
        { 5, variants[1], 2, yOffsets[3], 5, variants[3], defaultSpan },
        { 5, variants[2], 2, yOffsets[4], 5, variants[0], defaultSpan },
        { 5, variants[3], 2, yOffsets[5], 5, variants[1], defaultSpan },
        { 3, yOffsets[0], 2, yOffsets[6], 5, variants[2], defaultSpan },
        { 3, yOffsets[1], 2, yOffsets[6], 5, variants[3], defaultSpan },
        { 3, yOffsets[2], 2, yOffsets[6], 5, variants[0], defaultSpan },
        { 3, yOffsets[3], 2, yOffsets[6], 5, variants[1], defaultSpan },
        { 3, yOffsets[4], 2, yOffsets[6], 5, variants[2], defaultSpan },
        { 3, yOffsets[5], 2, yOffsets[6], 5, variants[3], defaultSpan },
        { 4, yOffsets[0], 2, yOffsets[6], 3, yOffsets[6], defaultSpan },
        { 4, yOffsets[1], 2, yOffsets[6], 3, yOffsets[6], defaultSpan },
        { 4, yOffsets[2], 2, yOffsets[6], 3, yOffsets[6], defaultSpan },
        { 4, yOffsets[6], 2, yOffsets[6], 3, yOffsets[6], 1000 } };

    /**
     * Created in the constructor through loadImages, so it exists before the prompt and is closed
     * at the end of the intro whether or not sound was chosen.
     */
    private MidiPlayer music;

    public SplashScreen(int w, int h, GameCanvas gameCanvas)
    {
        // These sizes hold until the first paint, which replaces them with the canvas's current
        // size; pointerPressed uses whichever values paint last set.
        this.screenWidth = 240;
        this.screenHeight = h;
        this.gameCanvas = gameCanvas;
        loadImages();
        state = STATE_LOGO;
    }

    public final void paint(Graphics g)
    {

        this.screenWidth = gameCanvas.getWidth();
        this.screenHeight = gameCanvas.getHeight();
        g.setColor(0);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);

        switch (state)
        {
        case STATE_LOGO:
            g.setColor(0);
            g.fillRect(0, 0, this.screenWidth, this.screenHeight);
            g.drawImage(logoImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            break;
        case STATE_SOUND_ASK:
            g.setColor(0);
            g.fillRect(0, 0, this.screenWidth, this.screenHeight);
            g.drawImage(logoImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            // The prompt's top sits 50 pixels above the logo's bottom edge; pointerPressed tests
            // the same band.
            g.drawImage(soundAskImage, screenWidth >> 1, (screenHeight >> 1) + (logoImage.getHeight() >> 1) - 50,
                Graphics.HCENTER | Graphics.TOP);
            break;
        case STATE_INTRO:
            // The intro is drawn in a 176 by 208 area centred on screen and clipped to it; on a
            // 240 by 320 screen x is 32 and y is 56.
            int imgWidth = 176;
            int imgHeight = 208;
            int x = (screenWidth - imgWidth) >> 1;
            int y = (screenHeight - imgHeight) >> 1;
            int flyX;
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setClip(x, y, imgWidth, imgHeight);
            if (bgImage != null)
                g.drawImage(bgImage, x, y, Graphics.TOP | Graphics.LEFT);
            for (int i = 0; i < 3; i++)
            {
                // i << 1 picks column i's pair; -1 as the frame index hides that column for the
                // row.
                if (script != null && script[sequenceIndex][i << 1] != -1)
                {
                    flyX = columnX[i];
                    // Frames 3 and 4 ignore their column and are drawn at column 0's and column
                    // 2's x.
                    if (script[sequenceIndex][i << 1] == 3)
                    {
                        flyX = columnX[0];
                    }
                    else
                    {
                        if (script[sequenceIndex][i << 1] == 4)
                        {
                            flyX = columnX[2];
                        }
                    }

                    flyX += x;
                    // For frame 5 the second value chooses a variant. variants[0] and variants[2] draw
                    // the two separate icons, variants[1] draws logoFrames[5], and variants[3] draws
                    // nothing.
                    if (script[sequenceIndex][i << 1] == 5)
                    {
                        // Nudges the icons of columns 1 and 2 one pixel left.
                        int[] iconTranColumnX =
                        { 0, -1, -1 };
                        if (script[sequenceIndex][(i << 1) + 1] == variants[0])
                        {
                            g
                                .drawImage(icon51Image, flyX + iconTranColumnX[i], 73 + y, Graphics.TOP
                                    | Graphics.HCENTER);
                        }
                        else
                        {
                            if (script[sequenceIndex][(i << 1) + 1] == variants[1])
                            {
                                g.drawImage(logoFrames[script[sequenceIndex][(i << 1)]], flyX, 100 + y, Graphics.HCENTER
                                    | Graphics.VCENTER);
                            }
                            else
                            {
                                if (script[sequenceIndex][(i << 1) + 1] == variants[2])
                                {
                                    g.drawImage(icon52Image, flyX + iconTranColumnX[i], 72 + y, Graphics.TOP
                                        | Graphics.HCENTER);
                                }
                            }
                        }
                    }
                    else
                    {
                        // Drawn centred at height 100 plus the offset: frame 0 in column 1 with
                        // yOffsets[6] lands at 32 + 88 = 120 across and 56 + 102 = 158 down on a
                        // 240 by 320 screen.
                        g.drawImage(logoFrames[script[sequenceIndex][(i << 1)]], flyX, 100
                            + script[sequenceIndex][(i << 1) + 1] + y, Graphics.HCENTER | Graphics.VCENTER);
                    }
                }
            }
            // Resets the clip to the full screen so later drawing on this Graphics is not limited
            // to the intro area.
            g.setClip(0, 0, screenWidth, screenHeight);
            break;
        default:
            break;
        }
    }

    public final void update()
    {
        switch (state)
        {
        case STATE_LOGO:
            timer++;
            if (timer > holdTime / 2)
            {
                state = STATE_SOUND_ASK;
            }
            break;
        case STATE_SOUND_ASK:

            break;
        case STATE_INTRO:
            // From a value of 0, the first seven updates only count; the eighth and each later one
            // advance a row.
            if (stepCounter < 8)
            {
                stepCounter++;
            }
            if (stepCounter >= 8)
            {
                if (sequenceIndex < script.length - 1)
                {
                    sequenceIndex++;
                    // On reaching the last row the counter is reset, so that row stays for eight
                    // more updates before the else branch ends the intro.
                    if (sequenceIndex >= (script.length - 1))
                    {
                        stepCounter = 0;
                    }
                }
                else
                {
                    // Drops the images and tables so they can be collected before the menu loads;
                    // paint skips the columns once script is null.
                    logoImage = null;
                    soundAskImage = null;
                    bgImage = null;
                    logoFrames = null;
                    icon51Image = null;
                    icon52Image = null;
                    columnX = null;
                    yOffsets = null;
                    variants = null;
                    script = null;
                    // loadImages creates music in the constructor, so it is set here.
                    music.close();
                    System.gc();
                    this.gameCanvas.initMenu();
                }
            }
            break;
        default:
            break;
        }
    }

    public final void keyPressed(int keyCode)
    {
        switch (state)
        {
        case STATE_LOGO:
            break;
        case STATE_SOUND_ASK:
            // left soft key codes turn sound on, right soft key codes turn it off
            if (keyCode == -6 || keyCode == 21)
            {
                playMusic();
                this.gameCanvas.soundOn = true;
                state = STATE_INTRO;
            }
            else if (keyCode == -7 || keyCode == 22)
            {
                this.gameCanvas.soundOn = false;
                state = STATE_INTRO;
            }
            break;
        case STATE_INTRO:
            break;
        default:
            break;
        }
    }

    public final void pointerPressed(int px, int py)
    {
        switch (state)
        {
        case STATE_LOGO:
            break;
        case STATE_SOUND_ASK:
            // The prompt band is split in half: a tap in the left half turns sound on, the right
            // half turns it off, anywhere else does nothing. This uses the heights of logoImage
            // and soundAskImage, so both must have loaded.
            if (UiUtil.contains(px, py, 0, (screenHeight >> 1) + (logoImage.getHeight() >> 1) - 50, screenWidth / 2,
                soundAskImage.getHeight()))
            {
                playMusic();
                this.gameCanvas.soundOn = true;
                state = STATE_INTRO;
            }
            else if (UiUtil.contains(px, py, screenWidth / 2, (screenHeight >> 1) + (logoImage.getHeight() >> 1) - 50,
                screenWidth - screenWidth / 2, soundAskImage.getHeight()))
            {
                this.gameCanvas.soundOn = false;
                state = STATE_INTRO;
            }
            break;
        case STATE_INTRO:
            break;
        default:
            break;
        }
    }

    /**
     * A single try covers all loads, so one failing image leaves it and every later field null;
     * music is loaded either way.
     */
    private void loadImages()
    {
        try
        {
            if (logoImage == null)
            {
                logoImage = Image.createImage("/glogo/gameLogo.png");
                soundAskImage = Image.createImage("/glogo/soundAsk.png");
                bgImage = Image.createImage("/glogo/bg.png");
                logoFrames = new Image[6];
                for (int i = 0; i < logoFrames.length; i++)
                {
                    // Files logo0 to logo5 fill the frame indexes 0 to 5 used in script.
                    logoFrames[i] = Image.createImage("/glogo/logo" + i + ".png");
                }
                icon51Image = Image.createImage("/glogo/logo51.png");
                icon52Image = Image.createImage("/glogo/logo52.png");
            }
        }
        catch (Exception e)
        {
            System.out.println("there is a error when init");
        }
        loadMusic();
    }

    private void loadMusic()
    {
        music = new MidiPlayer("/glogo/sound1.mid", 1);
    }

    private void playMusic()
    {
        if (music == null)
        {
            loadMusic();
        }
        // start plays only once per player, so repeated calls do not restart the music.
        music.start();
    }
}
