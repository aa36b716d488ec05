/*
 * Runs a dress-up gem-swapping game on a 240-pixel-wide MIDP canvas. One thread in run() advances
 * whichever screen the state field selects about every 100 ms, while keyPressed and pointerPressed
 * change state and paint draws it. Screen changes that need assets go through state 10, where
 * run() first frees what nextState names and then loads and enters what nextAction names. A level
 * goes from its opening text (15) to the target screen (20) and the board (30), then to the shop
 * (35) if every target is met or to game over (40) if time runs out; the shop leads to the outfit
 * text (45), which saves progress. Progress (level, money and five chosen items) is kept in the
 * "Diamond" record store.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

import unnamed.GfxUtils;
import unnamed.MessageBox;
import unnamed.SplashScreen;
import unnamed.UiUtil;

/**
 * The single game screen and loop. state selects the current screen, and changes that need loading
 * go through state 10 using nextState (what to release) and nextAction (what to load), which are
 * set before state so that the game thread never reads a stale pair.
 */
public final class GameCanvas extends Canvas implements Runnable
{

    /**
     * Owning MIDlet; exitGame asks it to destroy the app and then drops the reference.
     */
    private DiamondMid midlet;
    private Thread gameThread;
    /**
     * Height of the playfield in pixels. It starts at 320 and is read again from getHeight() each
     * time the title screen paints; everything below it, and right of x 240, is painted grey at
     * the end of paint.
     */
    public int screenHeight;
    /**
     * Set by exitGame; run() checks it once per frame, so the loop ends after the frame in
     * progress.
     */
    private boolean quitting;
    /**
     * Current screen code: 300 splash, 5 title, 10 loading, 60 main menu, 15 text before a level,
     * 20 level target, 30 board, 70 paused, 301 in-game menu, 35 shop, 45 text after a purchase,
     * 40 game over, 50 and 55 full-screen pictures, 302 exit dialog, 303 final panel.
     */
    private int state;
    /**
     * Screen being left when state 10 runs; run() frees the assets that screen held before loading
     * anything.
     */
    private int nextState;
    /**
     * Screen to load and enter from state 10. loadMusic also reads it to choose a track, so it
     * must be set before any loadMusic call.
     */
    private int nextAction;
    /**
     * Zero-based level, 0 to 4 during play. It indexes wearIndex, selects texts in levelTexts,
     * sets the per-kind target (level + 4) and is drawn as level + 1; it reaches 5 only on the way
     * to the win picture.
     */
    private int level;
    /**
     * Page of the main menu (state 60): 0 the button strip, 1 sound setting, 2 help pages, 3 the
     * info box.
     */
    private int menuSub;
    /**
     * Main menu button, 1 to 7 with wrap-around. keyPressed maps 1 new game, 2 continue, 3 store
     * link, 4 sound, 5 help, 6 info box and 7 exit.
     */
    private int menuIndex;
    private Font font;
    /**
     * Entries 0 to 4 are shown after buying the item for the level with that index, entry 5 on
     * game over, and entries 6 to 10 before levels 0 to 4 (index level + 6).
     */
    private final String levelTexts[] = {
        "老公，你看这个发型合适我么？", "这身衣服真漂亮，我还想要个搭配的鞋子哦！", "老公你可真大方！不过我出去这些还不够啊！", "太好了，我可以出去了，你可要好好想想咱们去那里啊！",
        "今天真是太高兴了，回去我给你做顿丰盛的晚餐！", "你真是没用啊，这点小小的要求也满足不了！", "老公，你来帮我选个发型吧。", "我该穿什么样的衣服出去呢？你来帮我选下吧",
        "可要帮我选个漂亮的鞋子哦。", "我看见好多饰品在打折，你可要帮我买哦。", "你还记得我最想去的地方么？"
    };
    private Image backImage;
    private Image confirmImage;
    private Image fontImage;
    private Image moreGameImage;
    private Image aboutImage;
    private Image menuImages[];
    /**
     * Three button frames cycled by menuIndex % 3, so the frame changes with each step through the
     * menu.
     */
    private Image selectImages[];
    /**
     * Index 0 marks the cursor cell and index 1 the first gem picked for a swap.
     */
    private Image targetImages[];
    /**
     * Digit strips used by drawNumber: scoreNumImage for style 0, numImage for style 1 and
     * levelNumImage for style 2, each holding digits 0 to 9 side by side.
     */
    private Image scoreNumImage;
    private Image numImage;
    private Image levelNumImage;
    private Image stateLine;
    private Image scoreLine;
    private Image xImage;
    private Image levelImage;
    /**
     * Full-screen picture for states 50 and 55, loaded in state 10 and freed when leaving.
     */
    private Image picImage;
    private Image bodyImage;
    private Image underwearImage;
    /**
     * Chosen item per slot, -1 for none: 0 hair, 1 clothes, 2 shoes, 3 accessory, 4 background,
     * going by the file names loadWearImages uses. The shop fills slot level, so level n picks
     * slot n, and the array is saved and restored with level and money.
     */
    private int wearIndex[] = {
        -1, -1, -1, -1, -1
    };
    /**
     * Shared position: on text screens it is the line of pageLines on show, and on the help page
     * it is the page of six lines.
     */
    private int pageIndex;
    /**
     * Wrapped lines of whichever text is current (help text or one dialogue entry); replaced on
     * each load and set to null when freeing.
     */
    private String pageLines[];
    /**
     * Index of the last help page, so the help view shows pageCount + 1 pages.
     */
    private int pageCount;
    /**
     * Row spacing for help text: font height plus 2 pixels.
     */
    private final int lineHeight;
    /**
     * Whether the main menu shows its save dialog; the same flag covers both the overwrite warning
     * and the no-save notice, chosen by hasSave.
     */
    private boolean showSaveDialog;
    /**
     * Whether the "Diamond" record store exists, checked each time the menu assets load.
     */
    private boolean hasSave;
    private Random random;
    /**
     * Frame counter whose meaning depends on state: blink phase on the title (0 to 60), countdown
     * for the shop message, text then GAME OVER phase in state 40 (below 40, then 40 to 70), and
     * elapsed frames in states 50 and 55.
     */
    private int timer;
    /**
     * Steps done in the current load. paint uses it modulo 4 to pick how many dots follow the
     * loading text, and run() zeroes it after each load.
     */
    private int loadProgress;
    /**
     * Remaining board time in frames of about 100 ms, so 600 is roughly a minute; drawn as a bar
     * and refilled by reduceScore.
     */
    private int timeBar;
    private int timeBarMax;
    /**
     * Money earned on the board (10 per clear) and spent in the shop; saved with progress.
     */
    private int money;
    /**
     * Gems still to clear for each of the seven kinds; the level is won once every entry is 0.
     */
    private int pieceScores[];
    /**
     * In the shop, true while an item can still be bought; a purchase sets it false and run() then
     * commits the choice.
     */
    private boolean buying;
    /**
     * True after the first gem of a swap has been picked; arrows then move selectX and selectY
     * instead of the cursor.
     */
    private boolean selecting;
    /**
     * Loaded images per wearIndex slot; an entry stays null when its slot is -1.
     */
    public Image wearImages[];
    /**
     * Gates startMusic and playSfx; toggled from both settings screens.
     */
    public boolean soundOn;
    /**
     * Board cursor cell, 0 to 7 on each axis.
     */
    public int cursorX;
    public int cursorY;
    /**
     * Second cell of a pending swap, kept in the cursor's row or column and at most one cell from
     * it.
     */
    public int selectX;
    public int selectY;
    /**
     * Board for the current level, created by initGame and disposed when state 10 leaves the
     * board.
     */
    private GameBoard board;
    /**
     * Shop for the current level, built on entering state 35 and unloaded when leaving it.
     */
    private ShopPanel shopPanel;
    /**
     * Background music player, replaced by loadMusic and closed by releaseMusic.
     */
    private Player bgmPlayer;
    /**
     * Clear sound player, replaced by loadBoomSound and closed when the board is freed.
     */
    private Player sfxPlayer;
    /**
     * Open only inside the save and load code and set to null after each use.
     */
    private RecordStore recordStore;
    private SplashScreen splash;
    /**
     * Info box shown on main menu page 3; dropped when that page closes.
     */
    private MessageBox textBox;
    /**
     * Page of the in-game menu (state 301): 0 item list, 1 sound, 2 help text, 3 return-to-menu
     * confirmation.
     */
    private int menuMode = 0;
    /**
     * Five items whose order matches the actions in keyPressed for state 301: resume, sound, help
     * text, return to main menu, exit.
     */
    private String menuItems[] = {
        "\u7ee7\u7eed\u6e38\u620f", "\u8BBE\u7F6E", "\u6E38\u620F\u5E2E\u52A9", "\u8FD4\u56DE\u4E3B\u83DC\u5355", "\u9000\u51FA\u6E38\u620F"
    };
    /**
     * Highlighted entry of menuItems, wrapping at both ends.
     */
    private int menuCursor = 0;
    private MessageBox soundPanel;
    private MessageBox storyPanel;
    private MessageBox confirmPanel;
    private MessageBox exitDialog;
    /**
     * Screen to return to when the exit dialog is cancelled; set by askExit.
     */
    private int stateBeforeExit = -1;
    /**
     * Panel shown after the exit is confirmed; its right soft key ends the app.
     */
    private MessageBox moreGamePanel;

    /**
     * Starts on the splash screen (300) with full-screen mode on; the game thread is started
     * separately by startThread.
     */
    public GameCanvas(DiamondMid midlet)
    {
        screenHeight = 320;
        quitting = false;
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        showSaveDialog = false;
        hasSave = false;
        buying = true;
        selecting = false;
        soundOn = true;
        this.midlet = midlet;
        setFullScreenMode(true);
        random = new Random();
        state = 300;
        splash = new SplashScreen(240, screenHeight, this);
        // lineHeight is final, so it is set here once the font is known.
        lineHeight = font.getHeight() + 2;
    }

    /**
     * Enters the title screen (5), clearing the loading pair and counters and loading only the
     * title image that screen draws.
     */
    public final void initMenu()
    {
        state = 5;
        nextState = 0;
        nextAction = 0;
        timer = 0;
        loadProgress = 0;
        menuImages = new Image[1];
        for(int i = 0; i < menuImages.length; i++)
            menuImages[i] = GfxUtils.loadImage("/menu" + i + ".png");

    }

    /**
     * Draws an outline by painting four copies in color, offset one pixel left, up, right and
     * down, then the text in originalColor on top; "YOU WIN", for example, gets a yellow edge
     * around red letters.
     */
    private static void drawOutlinedText(Graphics g, String text, int centerX, int y, int anchor, int color, int originalColor)
    {
        g.setColor(color);
        g.drawString(text, centerX - 1, y, anchor);
        g.drawString(text, centerX, y - 1, anchor);
        g.drawString(text, centerX + 1, y, anchor);
        g.drawString(text, centerX, y + 1, anchor);
        g.setColor(originalColor);
        g.drawString(text, centerX, y, anchor);
    }

    /**
     * Starts the frame loop in run() on a new thread.
     */
    public final void startThread()
    {
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Called when the canvas is hidden: a running board is paused (30 becomes 70) and music stops.
     * showNotify does nothing, so play resumes from the pause screen.
     */
    protected final void hideNotify()
    {
        if(state == 30)
            state = 70;
        if(soundOn)
            stopMusic();
    }

    protected final void showNotify()
    {
    }

    /**
     * Stops the frame loop and asks the MIDlet to destroy itself; a MIDletStateChangeException is
     * printed and otherwise ignored.
     */
    public final void exitGame()
    {
        quitting = true;
        gameThread = null;
        try
        {
            midlet.destroyApp(true);
            midlet = null;
        }
        catch(MIDletStateChangeException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Loads the main menu's images and help text on the game thread during state 10. Each step
     * bumps loadProgress and repaints so the loading dots move; loadMusic picks its track from
     * nextAction, which is 60 when this runs.
     */
    private void loadAssets()
    {
        loadMusic();
        timer = 0;
        menuImages = new Image[1];
        for(int i = 0; i < menuImages.length; i++)
        {
            menuImages[i] = GfxUtils.loadImage("/menu" + i + ".png");
            loadProgress++;
            repaint();
        }

        selectImages = new Image[3];
        for(int i = 0; i < selectImages.length; i++)
        {
            selectImages[i] = GfxUtils.loadImage("/select" + i + ".png");
            loadProgress++;
            repaint();
        }

        backImage = GfxUtils.loadImage("/back.png");
        loadProgress++;
        repaint();
        confirmImage = GfxUtils.loadImage("/confirm.png");
        loadProgress++;
        repaint();
        fontImage = GfxUtils.loadImage("/font.png");
        moreGameImage = UiUtil.loadImage("/glogo/words_moregame.png");
        aboutImage = UiUtil.loadImage("/glogo/words_about.png");
        loadProgress++;
        repaint();

        String fullStory = "\u80cc\u666f\u6545\u4e8b\uff1a|\u5f53\u5973\u5b69\u60f3\u8981\u51fa\u95e8\u65f6\uff0c\u4f60\u4f1a\u7ed9\u5979\u4e70\u4ec0\u4e48\u6837\u7684\u4e1c\u897f\u54c4\u5979\u5f00\u5fc3\u5462\uff1f\u8003\u9a8c\u4f60\u7684\u65f6\u5019\u5230\u4e86\uff0c\u770b\u80fd\u4e0d\u80fd\u8ba9\u81ea\u5df1\u7684\u5973\u53cb\u6f02\u4eae\u98ce\u5149\u7684\u51fa\u73b0\u5728\u4f17\u4eba\u9762\u524d\u3002\u6ce8\u610f\u8981\u662f\u4e70\u4e0d\u8d77\u4e1c\u897f\u53ef\u662f\u4f1a\u8ba9\u5973\u5b69\u751f\u6c14\u7684\u54e6\uff01|\u6e38\u620f\u89c4\u5219\uff1a|\u63a7\u5236\u5149\u6807\u5c06\u9009\u4e2d\u7684\u5b9d\u77f3\u4e0e\u5468\u56f4\u7684\u5b9d\u77f3\u4ea4\u6362\u4f4d\u7f6e\uff0c\u6a2a\u7ad6\u52173\u4e2a\u6216\u4ee5\u4e0a\u76f8\u540c\u989c\u8272\u5f62\u72b6\u5b9d\u77f3\u8fde\u63a5\u5728\u4e00\u8d77\u6d88\u9664\uff0c\u5728\u89c4\u5b9a\u65f6\u95f4\u5185\u6d88\u9664\u6307\u5b9a\u6570\u91cf\u7684\u5404\u79cd\u5b9d\u77f3\u3002|\u64cd\u4f5c\u8bf4\u660e\uff1a|2\u4e0a8\u4e0b4\u5de66\u53f3\uff0c\u6216\u8005\u5bfc\u822a\u65b9\u5411\u952e\u63a7\u5236\u5149\u6807\u79fb\u52a8\uff0c\u5bfc\u822a\u4e2d\u952e\u6216\u80055\u952e\u9009\u4e2d\u5b9d\u77f3\u3002|\u5de6\u8f6f\u952e\uff1a\u786e\u5b9a/\u4e3b\u83dc\u5355|\u53f3\u8f6f\u952e\uff1a\u8fd4\u56de/\u6682\u505c\u6e38\u620f";
        pageLines = GfxUtils.wrapText(font, fullStory, 200);
        // pageCount is the page holding the last line: 13 lines give (13 - 1) / 6 = 2, so pages 0
        // to 2, shown as 1/3 to 3/3.
        pageCount = (pageLines.length - 1) / 6;
        loadProgress++;
        repaint();
        // Checked on each menu load, so a save written during play is seen on return.
        hasSave = hasRecordStore("Diamond");
    }

    /**
     * Loads board graphics and sounds, refills the timer, resets cursor and targets, then builds
     * the board. Reached for nextAction 20 and 30, and loadMusic picks its track from that value.
     */
    private void initGame()
    {
        loadMusic();
        loadBoomSound();
        targetImages = new Image[2];
        targetImages[0] = GfxUtils.loadImage("/target0.png");
        targetImages[1] = GfxUtils.loadImage("/target1.png");
        loadProgress++;
        repaint();
        stateLine = GfxUtils.loadImage("/stateline.png");
        scoreLine = GfxUtils.loadImage("/scoreline.png");
        loadProgress++;
        repaint();
        scoreNumImage = GfxUtils.loadImage("/scorenum.png");
        numImage = GfxUtils.loadImage("/num.png");
        levelImage = GfxUtils.loadImage("/level.png");
        loadProgress++;
        repaint();
        levelNumImage = GfxUtils.loadImage("/levelnum.png");
        xImage = GfxUtils.loadImage("/X.png");
        loadProgress++;
        repaint();
        // 600 frames at about 100 ms each give roughly a minute on the bar.
        timeBar = 600;
        timeBarMax = 600;
        cursorX = 0;
        cursorY = 0;
        selectX = 0;
        selectY = 0;
        // Each of the seven kinds needs level + 4 clears: level 0 needs 4 of each, level 4 needs
        // 8.
        pieceScores = new int[7];
        for(int i = 0; i < pieceScores.length; i++)
            pieceScores[i] = level + 4;

        // Built last, after targets and cursors are reset.
        board = new GameBoard(this);
    }

    /**
     * Loads the doll images: body and underwear always, then one image per filled slot using the
     * slot's file prefix and the chosen number, so wearIndex[1] = 2 loads /wear/wear2.png.
     */
    private void loadWearImages()
    {
        bodyImage = GfxUtils.loadImage("/wear/body.png");
        underwearImage = GfxUtils.loadImage("/wear/underwear.png");
        wearImages = new Image[5];
        if(wearIndex[0] >= 0)
            wearImages[0] = GfxUtils.loadImage("/wear/hair" + wearIndex[0] + ".png");
        if(wearIndex[1] >= 0)
            wearImages[1] = GfxUtils.loadImage("/wear/wear" + wearIndex[1] + ".png");
        if(wearIndex[2] >= 0)
            wearImages[2] = GfxUtils.loadImage("/wear/shoe" + wearIndex[2] + ".png");
        if(wearIndex[3] >= 0)
            wearImages[3] = GfxUtils.loadImage("/wear/jew" + wearIndex[3] + ".png");
        if(wearIndex[4] >= 0)
            wearImages[4] = GfxUtils.loadImage("/wear/bg" + wearIndex[4] + ".png");
    }

    /**
     * Drops the doll images; loadWearImages must run again before drawDressed.
     */
    private void releaseWearImages()
    {
        bodyImage = null;
        underwearImage = null;
        wearImages = null;
    }

    public final int randomIndex(int bound)
    {
        // nextInt % 7 lies in -6 to 6, so the result is 0 to 6.
        return Math.abs(random.nextInt() % 7);
    }

    /**
     * Draws the doll centred on x with its top at y, layered body, hair, shoes, clothes or
     * underwear, then accessory; loadWearImages must have run first.
     */
    public final void drawDressed(Graphics graphics, int x, int y)
    {
        graphics.drawImage(bodyImage, x, y, Graphics.TOP | Graphics.HCENTER);
        if(wearIndex[0] >= 0)
            graphics.drawImage(wearImages[0], x, y, Graphics.TOP | Graphics.HCENTER);
        // Shoes are anchored by their bottom edge at y + 169, so shoe images of any height end on
        // the same line.
        if(wearIndex[2] >= 0)
            graphics.drawImage(wearImages[2], x, y + 169, Graphics.BOTTOM | Graphics.HCENTER);
        if(wearIndex[1] >= 0)
            graphics.drawImage(wearImages[1], x, y + 25, Graphics.TOP | Graphics.HCENTER);
        else
        if(state != 35 || level == 0)
            graphics.drawImage(underwearImage, x, y + 31, Graphics.TOP | Graphics.HCENTER);
        // Each accessory type is placed at its own offset; 3 and 4 are anchored top right.
        switch(wearIndex[3])
        {
        case 0:
            graphics.drawImage(wearImages[3], x, y + 17, Graphics.TOP | Graphics.HCENTER);
            break;

        case 1:
            graphics.drawImage(wearImages[3], x, y + 11, Graphics.TOP | Graphics.HCENTER);
            break;

        case 2:
            graphics.drawImage(wearImages[3], x, y + 13, Graphics.TOP | Graphics.HCENTER);
            break;

        case 3:
            graphics.drawImage(wearImages[3], x, y + 60, Graphics.TOP | Graphics.RIGHT);
            break;

        case 4:
            graphics.drawImage(wearImages[3], x - 5, y + 60, Graphics.TOP | Graphics.RIGHT);
            break;
        }
    }

    /**
     * Clears the 240 by screenHeight area to white, draws the current state's screen, then paints
     * everything outside that area grey.
     */
    protected final void paint(Graphics graphics)
    {
        graphics.setFont(font);
        graphics.setClip(0, 0, 240, screenHeight);
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, 240, screenHeight);
        switch(state)
        {
        case 301:
            switch(menuMode)
            {
            case 0:
                graphics.setColor(0);
                graphics.setFont(UiUtil.font);
                graphics.setClip(0, 0, 240, screenHeight);
                graphics.fillRect(0, 0, 240, screenHeight);
                // Centres the list vertically: with five items and a line height of 16, each row
                // takes 24 pixels, so startY = 160 - 60 = 100 on a 320-pixel screen.
                int startY = screenHeight / 2 - (menuItems.length * (UiUtil.lineHeight + 8)) / 2;
                for(int i = 0; i < menuItems.length; i++)
                {
                    // The highlighted item is drawn as black text on a white bar; the others are
                    // white on black.
                    if(menuCursor == i)
                    {
                        graphics.setColor(0xffffff);
                        graphics.fillRect(70, startY + 3, 100, UiUtil.lineHeight + 2);
                        graphics.setColor(0);
                        graphics.drawString(menuItems[i], 120, startY + 4, Graphics.TOP | Graphics.HCENTER);
                    } else
                    {
                        graphics.setColor(0xffffff);
                        graphics.drawString(menuItems[i], 120, startY + 4, Graphics.TOP | Graphics.HCENTER);
                    }
                    startY += UiUtil.lineHeight + 8;
                }

                break;

            case 1:
                soundPanel.paint(graphics);
                break;

            case 2:
                storyPanel.paint(graphics);
                break;

            case 3:
                confirmPanel.paint(graphics);
                break;
            }
            break;

        case 302:
            exitDialog.paint(graphics);
            break;

        case 300:
            if(splash != null)
            {
                splash.paint(graphics);
                // The splash advances once per paint, so its timing follows the repaint rate.
                splash.update();
            }
            break;

        case 303:
            moreGamePanel.paint(graphics);
            break;

        case 5:
            // The title screen reads the real height here; other screens use the last value read.
            screenHeight = getHeight();
            graphics.drawImage(menuImages[0], 120, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            // timer runs 0 to 60 in run(), so timer % 6 > 1 shows the text on 4 frames of every 6,
            // making it blink.
            if(timer % 6 > 1)
            {
                drawOutlinedText(graphics, "\u6309\u4efb\u610f\u952e\u786e\u5b9a", 120, screenHeight / 2, Graphics.BOTTOM | Graphics.HCENTER, 0xffffff, 0);
                drawOutlinedText(graphics, "\u5f00\u542f\u65e0\u9650\u4e50\u8da3", 120, screenHeight / 2, Graphics.TOP | Graphics.HCENTER, 0xffffff, 0);
            }
            break;

        case 10:
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, screenHeight);
            graphics.setColor(0xffffff);
            // loadProgress grows with each load step, so the number of dots (3 to 6) changes as
            // steps finish.
            switch(loadProgress % 4)
            {
            case 0:
                graphics.drawString("\u8BFB\u53D6\u4E2D...", 75, 80, Graphics.TOP | Graphics.LEFT);
                break;

            case 1:
                graphics.drawString("\u8BFB\u53D6\u4E2D....", 75, 80, Graphics.TOP | Graphics.LEFT);
                break;

            case 2:
                graphics.drawString("\u8BFB\u53D6\u4E2D.....", 75, 80, Graphics.TOP | Graphics.LEFT);
                break;

            case 3:
                graphics.drawString("\u8BFB\u53D6\u4E2D......", 75, 80, Graphics.TOP | Graphics.LEFT);
                break;
            }
            break;

        case 20:
            graphics.setColor(201, 226, 21);
            graphics.fillRect(0, 0, 240, screenHeight);
            graphics.drawImage(levelImage, 72, 50, Graphics.TOP | Graphics.LEFT);
            // Level shown 1-based in the large digit style.
            drawNumber(graphics, level + 1, 150, 50, 2);
            graphics.setColor(0xff0000);
            graphics.drawString("\u79FB\u52A8\u5149\u6807\uFF0C\u6309\u4E2D\u952E", 120, 90, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString("\u62165\u952E\u9009\u4E2D\u5B9D\u77F3\uFF0C", 120, 125, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString("\u6D88\u9664\u4E0B\u9762\u89C4\u5B9A\u6570\u91CF", 120, 160, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString("\u7684\u5B9D\u77F3", 120, 195, Graphics.TOP | Graphics.HCENTER);
            graphics.drawImage(board.pieceImage, 55, 230, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(xImage, 170, 235, Graphics.TOP | Graphics.LEFT);
            // Every kind starts at the same target, so the first counter stands for all of them.
            drawNumber(graphics, pieceScores[0], 180, 233, 0);
            break;

        case 30:
            graphics.setColor(201, 226, 21);
            graphics.fillRect(0, 0, 240, screenHeight);
            board.paint(graphics);
            // Markers are drawn only while the board is idle (board state 0), the same condition
            // that lets keys act on it.
            if(board.state == 0)
            {
                // board origin is at (36, 36), cells are 16 pixels wide
                graphics.translate(36, 36);
                // A cell is 16 pixels, so cell (3, 2) is drawn at (48, 32) from the board origin,
                // (84, 68) on screen.
                graphics.drawImage(targetImages[0], cursorX << 4, cursorY << 4, Graphics.TOP | Graphics.LEFT);
                if(selecting)
                    graphics.drawImage(targetImages[1], selectX << 4, selectY << 4, Graphics.TOP | Graphics.LEFT);
                graphics.translate(-36, -36);
            }
            drawHud(graphics);
            break;

        case 35:
            shopPanel.paint(graphics);
            graphics.drawImage(scoreLine, 90, 200, Graphics.BOTTOM | Graphics.RIGHT);
            // Money is drawn over the score strip; the message below shows only while timer counts
            // down after a purchase attempt.
            drawNumber(graphics, money, 75, 188, 0);
            if(timer > 0)
            {
                graphics.setColor(0xff0000);
                if(buying)
                    graphics.drawString("\u91D1\u94B1\u4E0D\u8DB3", 25, 215, Graphics.TOP | Graphics.LEFT);
                else
                    graphics.drawString("\u8D2D\u4E70\u6210\u529F", 25, 215, Graphics.TOP | Graphics.LEFT);
            }
            break;

        case 40:
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, screenHeight);
            // Below 40 the game-over text is paged; from 40 the GAME OVER caption shows until
            // run() leaves at 70.
            if(timer < 40)
            {
                graphics.setColor(201, 226, 21);
                graphics.fillRect(0, 0, 240, screenHeight);
                drawDressed(graphics, 120, 50);
                graphics.setColor(0);
                graphics.fillRect(0, screenHeight - 30, 240, 30);
                graphics.setColor(0xffffff);
                graphics.drawString(pageLines[pageIndex], 5, screenHeight - 30, Graphics.TOP | Graphics.LEFT);
            } else
            {
                graphics.setColor(0xff0000);
                graphics.drawString("GAME OVER", 120, screenHeight / 2, Graphics.BOTTOM | Graphics.HCENTER);
            }
            break;

        case 15:
            graphics.setColor(201, 226, 21);
            graphics.fillRect(0, 0, 240, screenHeight);
            drawDressed(graphics, 120, 50);
            graphics.setColor(0);
            graphics.fillRect(0, screenHeight - 30, 240, 30);
            graphics.setColor(0xffffff);
            graphics.drawString(pageLines[pageIndex], 5, screenHeight - 30, Graphics.TOP | Graphics.LEFT);
            break;

        case 45:
            // Before level 4 the plain fill is used; from level 4, where the background slot is
            // bought, the chosen background is drawn.
            if(level < 4)
            {
                graphics.setColor(201, 226, 21);
                graphics.fillRect(0, 0, 240, screenHeight);
            } else
            {
                graphics.drawImage(wearImages[4], 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            drawDressed(graphics, 120, 50);
            graphics.setColor(0);
            graphics.fillRect(0, screenHeight - 30, 240, 30);
            graphics.setColor(0xffffff);
            graphics.drawString(pageLines[pageIndex], 5, screenHeight - 30, Graphics.TOP | Graphics.LEFT);
            break;

        case 55:
            graphics.drawImage(picImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            break;

        case 50:
            graphics.drawImage(picImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            drawOutlinedText(graphics, "YOU WIN", 120, screenHeight / 2, Graphics.BOTTOM | Graphics.HCENTER, 0xffff00, 0xff0000);
            break;

        case 70:
            graphics.setColor(201, 226, 21);
            graphics.fillRect(0, 0, 240, screenHeight);
            // While paused only the board background is shown, hiding the gems.
            graphics.drawImage(board.background, 20, 20, 0);
            drawHud(graphics);
            drawOutlinedText(graphics, "\u6E38\u620F\u6682\u505C\u4E2D", 120, screenHeight / 2, Graphics.BOTTOM | Graphics.HCENTER, 0xffff00, 0xff0000);
            break;

        case 60:
            switch(menuSub)
            {
            case 0:
                graphics.drawImage(menuImages[0], 120, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                graphics.drawImage(selectImages[menuIndex % 3], 120, 250, Graphics.TOP | Graphics.HCENTER);
                // The label window is 52 by 13 pixels at (94, 256); drawing the strip at x shows
                // its column 94 - x, so 42 shows column 52, -62 column 156, -114 column 208 and
                // -205 column 299. Items 3 and 6 use their own images.
                graphics.setClip(94, 256, 52, 13);
                switch(menuIndex)
                {
                case 1:
                    graphics.drawImage(fontImage, 42, 256, Graphics.TOP | Graphics.LEFT);
                    break;

                case 2:
                    graphics.drawImage(fontImage, 94, 256, Graphics.TOP | Graphics.LEFT);
                    break;

                case 3:
                    graphics.drawImage(moreGameImage, 94, 256, Graphics.TOP | Graphics.LEFT);
                    break;

                case 4:
                    graphics.drawImage(fontImage, -62, 256, Graphics.TOP | Graphics.LEFT);
                    break;

                case 5:
                    graphics.drawImage(fontImage, -114, 256, Graphics.TOP | Graphics.LEFT);
                    break;

                case 6:
                    graphics.drawImage(aboutImage, 94, 256, Graphics.TOP | Graphics.LEFT);
                    break;

                case 7:
                    graphics.drawImage(fontImage, -205, 256, Graphics.TOP | Graphics.LEFT);
                    break;
                }
                graphics.setClip(0, 0, 240, screenHeight);
                // The dialog covers the whole menu; with a save it shows confirm and back labels,
                // without one only back.
                if(showSaveDialog)
                {
                    graphics.setColor(55, 207, 255);
                    graphics.fillRect(0, 0, 240, screenHeight);
                    graphics.setColor(0xffffff);
                    if(hasSave)
                    {
                        graphics.drawString("\u5F00\u542F\u65B0\u6E38\u620F\u4F1A", 120, 70, Graphics.TOP | Graphics.HCENTER);
                        graphics.drawString("\u5220\u9664\u539F\u6709\u5B58\u6863", 120, 100, Graphics.TOP | Graphics.HCENTER);
                        graphics.drawString("\u5F00\u542F\u65B0\u6E38\u620F\uFF1F", 120, 130, Graphics.TOP | Graphics.HCENTER);
                        graphics.drawImage(confirmImage, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                        graphics.drawImage(backImage, 240, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
                    } else
                    {
                        graphics.drawString("\u6CA1\u6709\u5B58\u6863", 120, screenHeight / 2, Graphics.BOTTOM | Graphics.HCENTER);
                        graphics.drawImage(backImage, 240, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
                    }
                }
                break;

            case 1:
                graphics.setColor(55, 207, 255);
                graphics.fillRect(0, 0, 240, screenHeight);
                graphics.setClip(94, 15, 52, 13);
                graphics.drawImage(fontImage, -62, 15, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(0, 0, 240, screenHeight);
                graphics.setColor(0xffffff);
                if(soundOn)
                    graphics.drawString("\u58F0\u97F3\u3000\u3000\u5F00", 120, 120, Graphics.TOP | Graphics.HCENTER);
                else
                    graphics.drawString("\u58F0\u97F3\u3000\u3000\u5173", 120, 120, Graphics.TOP | Graphics.HCENTER);
                graphics.drawImage(confirmImage, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                break;

            case 2:
                graphics.setColor(55, 207, 255);
                graphics.fillRect(0, 0, 240, screenHeight);
                graphics.setClip(94, 15, 52, 13);
                graphics.drawImage(fontImage, -114, 15, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(0, 0, 240, screenHeight);
                graphics.setColor(0xffffff);
                // Six lines per page, so page 1 shows pageLines[6] to [11]; the last page may be
                // shorter.
                int start = pageIndex * 6;
                for(int i = 0; i < 6 && start + i < pageLines.length; i++)
                    graphics.drawString(pageLines[start + i], 20, 50 + lineHeight * i, 0);

                // Page counter is 1-based, e.g. 2/3.
                graphics.drawString((pageIndex + 1) + "/" + (pageCount + 1), 220, 280, Graphics.BOTTOM | Graphics.RIGHT);
                graphics.drawImage(confirmImage, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawImage(backImage, 240, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
                break;

            case 3:
                if(textBox != null)
                    textBox.paint(graphics);
                break;
            }
            break;
        }
        // Resets the clip to the whole display before greying the margins right of x 240 and below
        // screenHeight.
        graphics.setClip(0, 0, getWidth(), getHeight());
        graphics.setColor(0xaaaaaa);
        graphics.fillRect(0, screenHeight, getWidth(), getHeight() - screenHeight);
        graphics.fillRect(240, 0, getWidth() - 240, screenHeight);
    }

    /**
     * Draws money, the seven remaining counts and the vertical time bar; shared by the board and
     * pause screens.
     */
    private void drawHud(Graphics graphics)
    {
        graphics.drawImage(stateLine, 195, 280, Graphics.BOTTOM | Graphics.RIGHT);
        graphics.drawImage(scoreLine, 190, 275, Graphics.BOTTOM | Graphics.RIGHT);
        drawNumber(graphics, money, 175, 263, 0);
        graphics.drawImage(board.pieceImage, 61, 232, Graphics.TOP | Graphics.LEFT);
        // Counters sit 16 pixels apart from x 65, one under each gem kind.
        for(int i = 0; i < pieceScores.length; i++)
            drawNumber(graphics, pieceScores[i], 65 + (i << 4), 248, 1);

        graphics.setColor(16, 185, 204);
        // The empty bar is timeBarMax / 5 = 120 pixels tall from y 36, so it ends at y 156.
        graphics.fillRoundRect(200, 36, 10, timeBarMax / 5, 4, 4);
        graphics.setColor(255, 228, 104);
        // When timeBar is not a multiple of 5, the fill starts one pixel lower so that its
        // rounded top lines up with the truncated height.
        if(timeBar % 5 == 0)
        {
            // With timeBar 435 the fill is 87 pixels from 36 + 165 / 5 = 69 to 156; with 437 it is
            // also 87 pixels and starts at 37 + 163 / 5 = 69, again ending level with the empty
            // bar.
            graphics.fillRoundRect(200, 36 + (timeBarMax - timeBar) / 5, 10, timeBar / 5, 4, 4);
            return;
        } else
        {
            graphics.fillRoundRect(200, 37 + (timeBarMax - timeBar) / 5, 10, timeBar / 5, 4, 4);
            return;
        }
    }

    /**
     * Draws a non-negative number right-aligned: the last digit sits at x and each earlier digit
     * one width further left. Styles 0 and 1 use 7 by 10 digits, style 2 uses 18 by 25, and any
     * other style falls back to numImage.
     */
    public final void drawNumber(Graphics graphics, int number, int x, int y, int digitStyle)
    {
        int index = 0;
        Image digitsImage = numImage;
        int digitWidth = 7;
        int digitHeight = 10;
        switch(digitStyle)
        {
        case 0:
            digitsImage = scoreNumImage;
            digitWidth = 7;
            digitHeight = 10;
            break;

        case 2:
            digitsImage = levelNumImage;
            digitWidth = 18;
            digitHeight = 25;
            break;
        }
        // Each pass clips to one digit cell and shifts the strip left by digit times the width.
        // For 120 in style 0 at x 75, 0 goes at 75, 2 at 68 and 1 at 61; the do-while makes 0
        // print a single digit.
        do
        {
            final int digit = number % 10;
            number /= 10;
            graphics.setClip(x - index * digitWidth, y, digitWidth, digitHeight);
            graphics.drawImage(digitsImage, (x - index * digitWidth) - digit * digitWidth, y, Graphics.TOP | Graphics.LEFT);
            index++;
        } while(number > 0);
        // Restores the playfield clip left narrowed to the last digit.
        graphics.setClip(0, 0, 240, screenHeight);
    }

    /**
     * Every clear gives 10 money and adds 20 frames (about 2 seconds) to the time bar, capped at
     * timeBarMax. The piece counter is clamped at zero.
     */
    public final void reduceScore(int index, int amount)
    {
        pieceScores[index] -= amount;
        // A clear larger than the count left still ends at 0: 2 left minus 3 gives 0.
        if(pieceScores[index] < 0)
            pieceScores[index] = 0;
        money += 10;
        timeBar += 20;
        if(timeBar > timeBarMax)
            timeBar = timeBarMax;
    }

    /**
     * Handles keys per state. Codes are grouped the same way throughout: -1, 1 and KEY_NUM2 up;
     * -2, 6 and KEY_NUM8 down; -3, 2 and KEY_NUM4 left; -4, 5 and KEY_NUM6 right; -5, 20 and
     * KEY_NUM5 select; -6 and 21 left soft key; -7 and 22 right soft key.
     */
    protected final void keyPressed(int keyCode)
    {
        switch(state)
        {
        // Any key on the title frees the title image and loads the main menu.
        case 5:
            nextState = 5;
            nextAction = 60;
            state = 10;
            timer = 0;
            return;

        // Keys are ignored while loading, so no second request can overwrite nextState or
        // nextAction mid-load.
        case 10:
            return;

        case 15:
            switch(keyCode)
            {
            case -6:
            case -5:
            case 20:
            case 21:
            case KEY_NUM5:
                // Each line of pageLines is one screen; after the last, the target screen is
                // loaded.
                pageIndex++;
                if(pageIndex >= pageLines.length)
                {
                    pageIndex = 0;
                    nextState = 15;
                    nextAction = 20;
                    state = 10;
                }
                return;
            }
            return;

        case 20:
            switch(keyCode)
            {
            case -7:
            case -6:
            case -5:
            case 20:
            case 21:
            case 22:
            case KEY_NUM5:
                // Board music is loaded here without passing through state 10: nextAction is set
                // to 30 first so loadMusic picks the board track. The board built for state 20 is
                // kept.
                releaseMusic();
                nextAction = 30;
                loadMusic();
                loadBoomSound();
                startMusic();
                state = 30;
                return;
            }
            return;

        case 30:
            switch(keyCode)
            {
            // Right soft key pauses; left soft key opens the in-game menu.
            case -7:
            case 22:
                stopMusic();
                state = 70;
                return;

            case -6:
            case 21:
                state = 301;
                menuMode = 0;
                menuCursor = 0;
                return;

            case -5:
            case 20:
            case KEY_NUM5:
                // Input waits while the board is busy (board.state not 0).
                if(board.state != 0)
                    return;
                if(selecting)
                {
                    // Picking the same cell again cancels; otherwise the two cells are swapped and
                    // the board runs until it returns to state 0.
                    if(cursorX == selectX && cursorY == selectY)
                    {
                        selecting = false;
                        return;
                    }
                    board.swap(cursorX, cursorY, selectX, selectY);
                    board.state = 3;
                    board.pause = 3;
                    selecting = false;
                    return;
                }
                selectX = cursorX;
                selectY = cursorY;
                selecting = true;
                return;

            case -4:
            case 5:
            case KEY_NUM6:
                if(board.state != 0)
                    return;
                if(selecting)
                {
                    if(cursorY == selectY)
                    {
                        // The partner moves only along the cursor's row and at most one cell away:
                        // from cursor (3, 3), right gives (4, 3) and a second right stays there;
                        // it is also kept within 0 to 7.
                        selectX++;
                        if(selectX > cursorX + 1)
                            selectX = cursorX + 1;
                        if(selectX > 7)
                            selectX = 7;
                    }
                } else
                {
                    // Without a pending pick the cursor itself moves, clamped to the 8 by 8 grid.
                    cursorX++;
                    if(cursorX > 7)
                        cursorX = 7;
                }
                return;

            case -3:
            case 2:
            case KEY_NUM4:
                if(board.state != 0)
                    return;
                if(selecting)
                {
                    if(cursorY == selectY)
                    {
                        selectX--;
                        if(selectX < cursorX - 1)
                            selectX = cursorX - 1;
                        if(selectX < 0)
                            selectX = 0;
                    }
                } else
                {
                    cursorX--;
                    if(cursorX < 0)
                        cursorX = 0;
                }
                return;

            case -2:
            case 6:
            case KEY_NUM8:
                if(board.state != 0)
                    return;
                if(selecting)
                {
                    // Up and down move the partner only while it is in the cursor's column, so it
                    // never ends up diagonal.
                    if(cursorX == selectX)
                    {
                        selectY++;
                        if(selectY > cursorY + 1)
                            selectY = cursorY + 1;
                        if(selectY > 7)
                            selectY = 7;
                    }
                } else
                {
                    cursorY++;
                    if(cursorY > 7)
                        cursorY = 7;
                }
                return;

            case -1:
            case 1:
            case KEY_NUM2:
                if(board.state != 0)
                    return;
                if(selecting)
                {
                    if(cursorX == selectX)
                    {
                        selectY--;
                        if(selectY < cursorY - 1)
                            selectY = cursorY - 1;
                        if(selectY < 0)
                            selectY = 0;
                    }
                } else
                {
                    cursorY--;
                    if(cursorY < 0)
                        cursorY = 0;
                }
                return;
            }
            return;

        case 35:
            // buying is false while a completed purchase is waiting to be committed, so keys
            // are ignored and a second purchase is blocked.
            if(!buying)
                return;
            switch(keyCode)
            {
            case -6:
            case -5:
            case 20:
            case 21:
            case KEY_NUM5:
                // A failed attempt leaves buying true and shows "not enough money"; a purchase
                // clears it and shows "purchase succeeded".
                if(money >= shopPanel.getPrice())
                {
                    money -= shopPanel.getPrice();
                    buying = false;
                    timer = 10;
                } else
                {
                    buying = true;
                    timer = 20;
                }
                return;

            // Navigation treats items 0 to 4 as rows of two: left and right step by one, down adds
            // 2 while below 3 and up subtracts 2 while above 1, so 0 goes down to 2 and then 4.
            case -4:
            case 5:
            case KEY_NUM6:
                shopPanel.selected++;
                if(shopPanel.selected > 4)
                    shopPanel.selected = 4;
                return;

            case -3:
            case 2:
            case KEY_NUM4:
                shopPanel.selected--;
                if(shopPanel.selected < 0)
                    shopPanel.selected = 0;
                return;

            case -2:
            case 6:
            case KEY_NUM8:
                if(shopPanel.selected < 3)
                    shopPanel.selected += 2;
                return;

            case -1:
            case 1:
            case KEY_NUM2:
                if(shopPanel.selected > 1)
                    shopPanel.selected -= 2;
                return;
            }
            return;

        case 40:
            switch(keyCode)
            {
            case -6:
            case -5:
            case 20:
            case 21:
            case KEY_NUM5:
                // During the text phase each key shows the next line; after the last, timer jumps
                // to 40 to start the GAME OVER phase, where a key jumps it to 70 so run() leaves
                // on its next frame.
                if(timer < 40)
                {
                    pageIndex++;
                    if(pageIndex >= pageLines.length)
                    {
                        pageIndex = 0;
                        timer = 40;
                    }
                } else
                {
                    timer = 70;
                }
                break;
            }
            return;

        case 45:
            switch(keyCode)
            {
            case -6:
            case -5:
            case 20:
            case 21:
            case KEY_NUM5:
                // After the last line the next level begins: finishing level 4 leads to the win
                // picture, and any earlier level is saved first.
                pageIndex++;
                if(pageIndex >= pageLines.length)
                {
                    pageIndex = 0;
                    level++;
                    if(level <= 4)
                    {
                        try
                        {
                            // The save is one record of seven ints, level, money and the five
                            // wearIndex entries (28 bytes); record 1 is created on the first save
                            // and overwritten after that.
                            recordStore = RecordStore.openRecordStore("Diamond", true);
                            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                            DataOutputStream out = new DataOutputStream(bytes);
                            if(level > 4)
                                out.writeInt(4);
                            else
                                out.writeInt(level);
                            out.writeInt(money);
                            for(int i = 0; i < wearIndex.length; i++)
                                out.writeInt(wearIndex[i]);

                            byte saveData[] = bytes.toByteArray();
                            if(recordStore.getNumRecords() == 0)
                                recordStore.addRecord(saveData, 0, saveData.length);
                            else
                                recordStore.setRecord(1, saveData, 0, saveData.length);
                            out.close();
                            recordStore.closeRecordStore();
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                        }
                        recordStore = null;
                        // The wear images and text freed for state 45 are loaded again for the
                        // next level's opening text.
                        nextState = 45;
                        nextAction = 15;
                        state = 10;
                        return;
                    }
                    nextState = 45;
                    nextAction = 50;
                    state = 10;
                }
                break;
            }
            return;

        case 50:
            switch(keyCode)
            {
            case -6:
            case -5:
            case 20:
            case 21:
            case KEY_NUM5:
                // Setting timer to 50 makes run() leave the picture on its next frame instead of
                // after about 5 seconds.
                timer = 50;
                break;
            }
            return;

        case 55:
            switch(keyCode)
            {
            case -6:
            case -5:
            case 20:
            case 21:
            case KEY_NUM5:
                // Same early exit as state 50; here run() returns to state 45.
                timer = 50;
                break;
            }
            return;

        case 60:
            switch(menuSub)
            {
            case 0:
                if(showSaveDialog)
                {
                    // With a save, confirm clears progress in memory and starts level 0; the
                    // stored record stays until the next save overwrites it.
                    if(hasSave)
                        switch(keyCode)
                        {
                        case -7:
                        case 22:
                            showSaveDialog = false;
                            return;

                        case -6:
                        case -5:
                        case 20:
                        case 21:
                        case KEY_NUM5:
                            resetSave();
                            nextState = 60;
                            nextAction = 15;
                            state = 10;
                            showSaveDialog = false;
                            return;

                        default:
                            return;
                        }
                    // Without a save the dialog can only be closed.
                    switch(keyCode)
                    {
                    case -7:
                    case 22:
                        showSaveDialog = false;
                        return;

                    default:
                        return;
                    }
                }
                switch(keyCode)
                {
                case -6:
                case -5:
                case 20:
                case 21:
                case KEY_NUM5:
                    switch(menuIndex)
                    {
                    // New game warns first when a save exists.
                    case 1:
                        if(hasSave)
                        {
                            showSaveDialog = true;
                            break;
                        }
                        resetSave();
                        nextState = 60;
                        nextAction = 15;
                        state = 10;
                        break;

                    case 2:
                        // Continue loads the save; with no save it shows the notice instead.
                        if(hasSave)
                        {
                            selecting = false;
                            loadRecord();
                            nextState = 60;
                            nextAction = 15;
                            state = 10;
                            break;
                        }
                        showSaveDialog = true;
                        break;

                    case 3:
                        UiUtil.openStoreLink();
                        break;

                    case 4:
                        menuSub = 1;
                        break;

                    case 5:
                        menuSub = 2;
                        break;

                    case 6:
                        menuSub = 3;
                        textBox = new MessageBox("\u8FD0\u8425\u5546\uFF1A|\u793A\u4F8B\u53D1\u884C|\u5F00\u53D1\u5546\uFF1A|\u793A\u4F8B\u5DE5\u4F5C\u5BA4|\u5BA2\u670D\u7535\u8BDD\uFF1A| 4000000000 | \u5BA2\u670D\u90AE\u7BB1\uFF1A|service@support.example |");
                        textBox.setLabels("", "\u8FD4\u56DE");
                        break;

                    case 7:
                        askExit();
                        break;
                    }
                    // startMusic does nothing while the track is playing, since the player is then
                    // STARTED rather than PREFETCHED.
                    startMusic();
                    return;

                case -4:
                case -2:
                case 5:
                case 6:
                case KEY_NUM6:
                case KEY_NUM8:
                    menuIndex++;
                    // Items wrap between 7 and 1; 0 is never used.
                    if(menuIndex > 7)
                        menuIndex = 1;
                    startMusic();
                    return;

                case -3:
                case -1:
                case 1:
                case 2:
                case KEY_NUM2:
                case KEY_NUM4:
                    menuIndex--;
                    if(menuIndex < 1)
                        menuIndex = 7;
                    startMusic();
                    return;

                default:
                    return;
                }

            case 1:
                switch(keyCode)
                {
                case -6:
                case -5:
                case 20:
                case 21:
                case KEY_NUM5:
                    menuSub = 0;
                    startMusic();
                    return;

                case -4:
                case -3:
                case -2:
                case -1:
                case 1:
                case 2:
                case 5:
                case 6:
                case KEY_NUM2:
                case KEY_NUM4:
                case KEY_NUM6:
                case KEY_NUM8:
                    // Stopping first means turning sound off silences the current track; turning
                    // it on starts it again.
                    stopMusic();
                    soundOn = !soundOn;
                    startMusic();
                    return;

                default:
                    return;
                }

            case 2:
                switch(keyCode)
                {
                case -7:
                case -6:
                case 21:
                case 22:
                    menuSub = 0;
                    pageIndex = 0;
                    startMusic();
                    return;

                case -4:
                case -2:
                case 5:
                case 6:
                case KEY_NUM6:
                case KEY_NUM8:
                    pageIndex++;
                    // Help pages run from 0 to pageCount and wrap in both directions; pageCount is
                    // (lines - 1) / 6, the page that holds the last line.
                    if(pageIndex > pageCount)
                        pageIndex = 0;
                    startMusic();
                    return;

                case -3:
                case -1:
                case 1:
                case 2:
                case KEY_NUM2:
                case KEY_NUM4:
                    pageIndex--;
                    if(pageIndex < 0)
                        pageIndex = pageCount;
                    startMusic();
                    return;

                default:
                    return;
                }

            case 3:
                switch(keyCode)
                {
                case -7:
                case 22:
                    menuSub = 0;
                    // Closing drops the info box so it is rebuilt the next time it opens.
                    textBox = null;
                    break;
                }
                return;
            }
            return;

        case 70:
            switch(keyCode)
            {
            case -7:
            case 22:
                // Only the right soft key leaves the pause screen.
                state = 30;
                break;
            }
            return;

        case 300:
            // The splash screen handles its own keys.
            splash.keyPressed(keyCode);
            return;

        case 301:
            switch(menuMode)
            {
            case 0:
                switch(keyCode)
                {
                case -7:
                case 22:
                    // The right soft key or the first item resumes the board.
                    state = 30;
                    break;

                case -6:
                case -5:
                case 20:
                case 21:
                case KEY_NUM5:
                    switch(menuCursor)
                    {
                    case 0:
                        state = 30;
                        break;

                    case 1:
                        menuMode = 1;
                        // Sub-panels are built each time they open and dropped on close.
                        soundPanel = new MessageBox();
                        if(soundOn)
                            soundPanel.setText("\u97F3\u4E50   \u5F00");
                        else
                            soundPanel.setText("\u97F3\u4E50   \u5173");
                        soundPanel.setLabels("", "\u8FD4\u56DE");
                        break;

                    case 2:
                        menuMode = 2;
                        storyPanel = new MessageBox();
                        storyPanel.setText("\u80cc\u666f\u6545\u4e8b\uff1a|\u5f53\u5973\u5b69\u60f3\u8981\u51fa\u95e8\u65f6\uff0c\u4f60\u4f1a\u7ed9\u5979\u4e70\u4ec0\u4e48\u6837\u7684\u4e1c\u897f\u54c4\u5979\u5f00\u5fc3\u5462\uff1f\u8003\u9a8c\u4f60\u7684\u65f6\u5019\u5230\u4e86\uff0c\u770b\u80fd\u4e0d\u80fd\u8ba9\u81ea\u5df1\u7684\u5973\u53cb\u6f02\u4eae\u98ce\u5149\u7684\u51fa\u73b0\u5728\u4f17\u4eba\u9762\u524d\u3002\u6ce8\u610f\u8981\u662f\u4e70\u4e0d\u8d77\u4e1c\u897f\u53ef\u662f\u4f1a\u8ba9\u5973\u5b69\u751f\u6c14\u7684\u54e6\uff01|\u6e38\u620f\u89c4\u5219\uff1a|\u63a7\u5236\u5149\u6807\u5c06\u9009\u4e2d\u7684\u5b9d\u77f3\u4e0e\u5468\u56f4\u7684\u5b9d\u77f3\u4ea4\u6362\u4f4d\u7f6e\uff0c\u6a2a\u7ad6\u52173\u4e2a\u6216\u4ee5\u4e0a\u76f8\u540c\u989c\u8272\u5f62\u72b6\u5b9d\u77f3\u8fde\u63a5\u5728\u4e00\u8d77\u6d88\u9664\uff0c\u5728\u89c4\u5b9a\u65f6\u95f4\u5185\u6d88\u9664\u6307\u5b9a\u6570\u91cf\u7684\u5404\u79cd\u5b9d\u77f3\u3002|\u64cd\u4f5c\u8bf4\u660e\uff1a|2\u4e0a8\u4e0b4\u5de66\u53f3\uff0c\u6216\u8005\u5bfc\u822a\u65b9\u5411\u952e\u63a7\u5236\u5149\u6807\u79fb\u52a8\uff0c\u5bfc\u822a\u4e2d\u952e\u6216\u80055\u952e\u9009\u4e2d\u5b9d\u77f3\u3002|\u5de6\u8f6f\u952e\uff1a\u786e\u5b9a/\u4e3b\u83dc\u5355|\u53f3\u8f6f\u952e\uff1a\u8fd4\u56de/\u6682\u505c\u6e38\u620f");
                        storyPanel.setLabels("", "\u8FD4\u56DE");
                        break;

                    case 3:
                        menuMode = 3;
                        confirmPanel = new MessageBox();
                        confirmPanel.setText("\u8FD4\u56DE\u4E3B\u83DC\u5355");
                        confirmPanel.setLabels("\u662F", "\u5426");
                        break;

                    case 4:
                        askExit();
                        break;
                    }
                    return;

                case -2:
                case 6:
                case KEY_NUM8:
                    menuCursor++;
                    // The cursor wraps around the five items.
                    if(menuCursor >= menuItems.length)
                        menuCursor = 0;
                    return;

                case -1:
                case 1:
                case KEY_NUM2:
                    menuCursor--;
                    if(menuCursor < 0)
                        menuCursor = menuItems.length - 1;
                    return;
                }
                return;

            case 1:
                switch(keyCode)
                {
                case -7:
                case 22:
                    menuMode = 0;
                    soundPanel = null;
                    storyPanel = null;
                    return;

                case -5:
                case -4:
                case -3:
                case 2:
                case 5:
                case 20:
                case KEY_NUM5:
                    // Select, left or right toggles sound; the label updates at once and music is
                    // stopped.
                    stopMusic();
                    soundOn = !soundOn;
                    if(soundOn)
                        soundPanel.setText("\u97F3\u4E50   \u5F00");
                    else
                        soundPanel.setText("\u97F3\u4E50   \u5173");
                    return;
                }
                return;

            case 2:
                switch(keyCode)
                {
                case -7:
                case 22:
                    menuMode = 0;
                    soundPanel = null;
                    storyPanel = null;
                    return;
                }
                return;

            case 3:
                switch(keyCode)
                {
                case -7:
                case 22:
                    menuMode = 0;
                    confirmPanel = null;
                    return;

                case -6:
                case 21:
                    // Confirming frees the board's assets and loads the main menu.
                    nextState = 30;
                    nextAction = 60;
                    state = 10;
                    return;
                }
                return;
            }
            return;

        case 302:
            switch(keyCode)
            {
            case -7:
            case 22:
                // Cancel returns to whichever screen opened the dialog.
                state = stateBeforeExit;
                return;

            case -6:
            case 21:
                System.out.println("@@@@@@@@");
                // Confirming does not exit at once: it shows a final panel, whose right soft key
                // exits and left soft key opens the store link.
                state = 303;
                moreGamePanel = new MessageBox("\u66F4\u591A\u7CBE\u5F69\u6E38\u620F|\u5C3D\u5728\u6E38\u620F\u9891\u9053| wap.moregames.example|");
                moreGamePanel.setLabels("\u786E\u5B9A", "\u9000\u51FA");
                moreGamePanel.setImage("/glogo/last.png");
                return;
            }
            return;

        case 303:
            switch(keyCode)
            {
            case -7:
            case 22:
                exitGame();
                return;

            case -6:
            case 21:
                UiUtil.openStoreLink();
                return;
            }
            return;
        }
    }

    protected final void keyReleased(int keyCode)
    {
    }

    /**
     * Resets progress in memory only; the record store is written next when a level is completed.
     */
    private void resetSave()
    {
        selecting = false;
        level = 0;
        money = 0;
        for(int i = 0; i < wearIndex.length; i++)
            wearIndex[i] = -1;

    }

    /**
     * Called once per board frame. Clearing every target is checked before any time is taken, so a
     * clear on the last frame still wins; otherwise one frame comes off the bar and the level is
     * lost when it reaches 0. Both outcomes free the board through state 10.
     */
    private void tickTimer()
    {
        boolean noneLeft = true;
        for(int i = 0; i < pieceScores.length; i++)
            if(pieceScores[i] > 0)
            {
                noneLeft = false;
                break;
            }

        if(noneLeft)
        {
            // These writes and the reads of the pair in run() are on the same game thread, so
            // their order here has no effect.
            nextState = 30;
            state = 10;
            nextAction = 35;
            return;
        }
        timeBar--;
        if(timeBar <= 0)
        {
            nextState = 30;
            state = 10;
            nextAction = 40;
        }
    }

    /**
     * Frame loop of roughly 100 ms: update the current state, repaint, then sleep for what is left
     * of the frame. A 30 ms frame sleeps 70 ms; a frame over 100 ms does not sleep.
     */
    public final void run()
    {
        while(!quitting)
        {
            long frameStart = System.currentTimeMillis();
            switch(state)
            {
            case 5:
                // Counts 0 to 60 and wraps; only the title blink in paint reads it.
                if(timer < 60)
                    timer++;
                else
                    timer = 0;
                break;

            case 10:
                // Frees first, so the old screen's images can be collected before the new ones
                // load.
                switch(nextState)
                {
                case 5:
                    menuImages = null;
                    loadProgress++;
                    repaint();
                    break;

                case 15:
                    releaseWearImages();
                    pageLines = null;
                    loadProgress++;
                    repaint();
                    break;

                case 30:
                    stopMusic();
                    releaseMusic();
                    // The clear sound is closed with the board; initGame creates a new one for the
                    // next level.
                    if(sfxPlayer != null)
                    {
                        sfxPlayer.close();
                        sfxPlayer = null;
                    }
                    targetImages = null;
                    stateLine = null;
                    scoreLine = null;
                    loadProgress++;
                    repaint();
                    numImage = null;
                    scoreNumImage = null;
                    xImage = null;
                    loadProgress++;
                    repaint();
                    levelImage = null;
                    levelNumImage = null;
                    loadProgress++;
                    repaint();
                    pieceScores = null;
                    board.dispose(false);
                    board = null;
                    break;

                case 60:
                    releaseMusic();
                    menuImages = null;
                    loadProgress++;
                    repaint();
                    backImage = null;
                    loadProgress++;
                    repaint();
                    confirmImage = null;
                    loadProgress++;
                    repaint();
                    fontImage = null;
                    moreGameImage = null;
                    aboutImage = null;
                    loadProgress++;
                    repaint();
                    pageLines = null;
                    loadProgress++;
                    repaint();
                    break;

                case 45:
                    releaseWearImages();
                    pageLines = null;
                    loadProgress++;
                    repaint();
                    break;

                case 50:
                    picImage = null;
                    break;

                case 35:
                    // Resets the shop flags for the next visit.
                    buying = true;
                    timer = 0;
                    shopPanel.unload();
                    shopPanel = null;
                    loadProgress++;
                    repaint();
                    releaseWearImages();
                    loadProgress++;
                    repaint();
                    numImage = null;
                    scoreNumImage = null;
                    scoreLine = null;
                    break;

                case 40:
                    releaseMusic();
                    pageLines = null;
                    releaseWearImages();
                    break;

                default:
                    break;
                }
                switch(nextAction)
                {
                case 60:
                    // The menu starts on page 0 with item 1 highlighted.
                    loadAssets();
                    state = 60;
                    menuSub = 0;
                    menuIndex = 1;
                    break;

                case 30:
                    initGame();
                    state = 30;
                    break;

                case 20:
                    initGame();
                    // Only the target screen starts music here; the menu track loaded by
                    // loadAssets starts on the first menu key.
                    startMusic();
                    state = 20;
                    break;

                case 15:
                    loadWearImages();
                    // Text before a level is entry level + 6.
                    pageLines = GfxUtils.wrapText(font, levelTexts[level + 6], 230);
                    state = 15;
                    break;

                case 35:
                    buying = true;
                    timer = 0;
                    // These were freed with the board and are reloaded for the shop's money
                    // display.
                    scoreLine = GfxUtils.loadImage("/scoreline.png");
                    scoreNumImage = GfxUtils.loadImage("/scorenum.png");
                    numImage = GfxUtils.loadImage("/num.png");
                    loadProgress++;
                    repaint();
                    loadWearImages();
                    shopPanel = new ShopPanel(this, level);
                    state = 35;
                    break;

                case 45:
                    loadWearImages();
                    // level has not yet been raised, so the text matches the slot just bought.
                    pageLines = GfxUtils.wrapText(font, levelTexts[level], 230);
                    state = 45;
                    break;

                case 40:
                    pageLines = GfxUtils.wrapText(font, levelTexts[5], 230);
                    loadWearImages();
                    loadMusic();
                    startMusic();
                    state = 40;
                    break;

                case 50:
                    // Picks the ending picture from the bought background: wearIndex[4] = 2 loads
                    // /pic3.png.
                    picImage = GfxUtils.loadImage("/pic" + (wearIndex[4] + 1) + ".png");
                    state = 50;
                    break;

                case 55:
                    picImage = GfxUtils.loadImage("/pic" + level + ".png");
                    state = 55;
                    break;
                }
                // Reset so the next load's dot animation starts from zero.
                loadProgress = 0;
                break;

            case 30:
                // The board advances before the time check each frame.
                board.update();
                tickTimer();
                break;

            // After a purchase attempt, timer counts down the message; buying false means a
            // purchase went through, so the shop moves on to the story screen.
            case 35:
                if(timer > 0)
                    timer--;
                else
                if(!buying)
                {
                    // The item goes into slot level, so level 0 sets hair and level 4 the
                    // background.
                    wearIndex[level] = shopPanel.selected;
                    nextState = 35;
                    state = 10;
                    nextAction = 45;
                }
                break;

            case 40:
                // timer stays below 40 until the text has been paged through; from 40 it counts 30
                // frames, about 3 seconds, before returning to the menu.
                if(timer >= 40)
                    timer++;
                if(timer >= 70)
                {
                    nextState = 40;
                    state = 10;
                    nextAction = 60;
                }
                break;

            case 50:
                timer++;
                // 50 frames, about 5 seconds.
                if(timer >= 50)
                {
                    timer = 0;
                    nextState = 50;
                    state = 10;
                    nextAction = 60;
                }
                break;

            case 55:
                timer++;
                if(timer >= 50)
                {
                    timer = 0;
                    // Returns to the outfit text without passing through state 10, so nothing is
                    // freed or reloaded.
                    state = 45;
                }
                break;

            default:
                break;
            }
            repaint();
            long duration;
            if((duration = System.currentTimeMillis() - frameStart) < 100L)
                try
                {
                    Thread.sleep(100L - duration);
                } catch(InterruptedException e)
                {
                    e.printStackTrace();
                }
        }
    }

    /**
     * Reads the save in the order the state 45 handler writes it; an empty store resets progress.
     * Any exception is printed and stops reading where it occurred.
     */
    private void loadRecord()
    {
        try
        {
            recordStore = RecordStore.openRecordStore("Diamond", false);
            if(recordStore.getNumRecords() == 0)
            {
                level = 0;
                money = 0;
                for(int i = 0; i < wearIndex.length; i++)
                    wearIndex[i] = -1;

            } else
            {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(1)));
                level = in.readInt();
                money = in.readInt();
                for(int i = 0; i < wearIndex.length; i++)
                    wearIndex[i] = in.readInt();

                in.close();
            }
            recordStore.closeRecordStore();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        recordStore = null;
    }

    /**
     * Scans the names from the end; listRecordStores returns null when the MIDlet has no stores,
     * which counts as not found.
     */
    private static boolean hasRecordStore(String recordStoreName)
    {
        boolean foundStore = false;
        String storeNames[];
        if((storeNames = RecordStore.listRecordStores()) == null)
            return false;
        int i = storeNames.length;
        do
        {
            if(--i < 0)
                break;
            if(storeNames[i].equals(recordStoreName))
            {
                foundStore = true;
                break;
            }
        } while(true);
        return foundStore;
    }

    /**
     * Plays the clear sound only while it is idle in PREFETCHED; a request while it is already
     * playing is dropped, so sounds do not overlap.
     */
    public final void playSfx()
    {
        if(!soundOn || sfxPlayer == null || sfxPlayer.getState() != Player.PREFETCHED)
            return;
        try
        {
            sfxPlayer.start();
        }
        catch(MediaException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Creates the clear sound player from /boom.wav, realized and prefetched so playSfx can start
     * it at once; failures are printed.
     */
    private void loadBoomSound()
    {
        InputStream soundStream = getClass().getResourceAsStream("/boom.wav");
        // initGame has already loaded one when the level's target screen loads the next.
        if(sfxPlayer != null)
            sfxPlayer.close();
        try
        {
            sfxPlayer = Manager.createPlayer(soundStream, "audio/x-wav");
            sfxPlayer.realize();
            sfxPlayer.prefetch();
            sfxPlayer.setLoopCount(1);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Starts the music only if sound is on and the player is loaded and idle; it plays once (loop
     * count 1).
     */
    public final void startMusic()
    {
        if(!soundOn || bgmPlayer == null || bgmPlayer.getState() != Player.PREFETCHED)
            return;
        try
        {
            bgmPlayer.start();
        }
        catch(MediaException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Stops and rewinds to the start, so the next startMusic plays from the beginning.
     */
    private void stopMusic()
    {
        if(bgmPlayer == null)
            return;
        if(bgmPlayer.getState() == Player.STARTED)
            try
            {
                bgmPlayer.stop();
                bgmPlayer.setMediaTime(0L);
            }
            catch(MediaException e)
            {
                e.printStackTrace();
            }
    }

    /**
     * Creates and prefetches the music player for the screen named by nextAction: start.mid for
     * the target screen, bg.mid for the board and menu, over.mid for game over. Failures are
     * printed.
     */
    private void loadMusic()
    {
        String musicFile = "";
        if(nextAction == 20)
            musicFile = "/start.mid";
        else
        if(nextAction == 30 || nextAction == 60)
            musicFile = "/bg.mid";
        else
        if(nextAction == 40)
            musicFile = "/over.mid";
        InputStream musicStream = getClass().getResourceAsStream(musicFile);
        try
        {
            bgmPlayer = Manager.createPlayer(musicStream, "audio/midi");
            bgmPlayer.realize();
            bgmPlayer.prefetch();
            bgmPlayer.setLoopCount(1);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when no music player is loaded.
     */
    private void releaseMusic()
    {
        if(bgmPlayer == null)
            return;
        bgmPlayer.close();
        bgmPlayer = null;
    }

    /**
     * Remembers the current screen so cancel can return to it, then shows the exit dialog.
     */
    private void askExit()
    {
        stateBeforeExit = state;
        state = 302;
        exitDialog = new MessageBox("\u662F\u5426\u9000\u51FA\u6E38\u620F");
        exitDialog.setLabels("\u662F", "\u5426");
    }

    /**
     * Turns touches into key codes and passes them to keyPressed: the 50 by 30 area at bottom left
     * acts as the left soft key (-6) and the area from x 210 at the bottom as the right soft key
     * (-7).
     */
    protected final void pointerPressed(int x, int y)
    {
        switch(state)
        {
        case 5:
            keyPressed(-5);
            break;

        case 300:
            if(splash != null)
                splash.pointerPressed(x, y);
            break;

        case 60:
            switch(menuSub)
            {
            case 0:
                if(!showSaveDialog)
                {
                    // Menu buttons: the 82 by 23 middle area selects, and the 20-pixel areas on
                    // each side step left or right.
                    if(UiUtil.contains(x, y, 79, 251, 82, 23))
                        keyPressed(-5);
                    else
                    if(UiUtil.contains(x, y, 59, 251, 20, 23))
                        keyPressed(-3);
                    else
                    if(UiUtil.contains(x, y, 161, 251, 20, 23))
                        keyPressed(-4);
                    break;
                }
                if(UiUtil.contains(x, y, 0, screenHeight - 30, 50, 30))
                    keyPressed(-6);
                else
                if(UiUtil.contains(x, y, 210, screenHeight - 30, 50, 30))
                    keyPressed(-7);
                break;
            }
            break;

        case 301:
            if(menuMode == 0)
            {
                // Same row layout as paint: touching a row highlights that item and selects it.
                int startY = screenHeight / 2 - (menuItems.length * (UiUtil.lineHeight + 8)) / 2;
                for(int i = 0; i < menuItems.length; i++)
                {
                    if(UiUtil.contains(x, y, 20, startY, 200, UiUtil.lineHeight + 8))
                    {
                        menuCursor = i;
                        keyPressed(-5);
                    }
                    startY += UiUtil.lineHeight + 8;
                }

            } else
            if(UiUtil.contains(x, y, 0, screenHeight - 30, 50, 30))
                keyPressed(-6);
            else
            if(UiUtil.contains(x, y, 210, screenHeight - 30, 50, 30))
                keyPressed(-7);
            break;

        default:
            if(UiUtil.contains(x, y, 0, screenHeight - 30, 50, 30))
                keyPressed(-6);
            else
            if(UiUtil.contains(x, y, 210, screenHeight - 30, 50, 30))
                keyPressed(-7);
            break;
        }
    }

}
