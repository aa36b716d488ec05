/*
 * Runs an 8x8 match-three board whose cells hold gem indexes, drawn from one strip image. The
 * canvas calls update each frame as a state machine. State 0 scans for runs of three. State 2
 * plays the burst effect. State 1 drops cells one step per frame and refills the top, then returns
 * to 0. State 3 tests the pair at the canvas cursor and selection: a match goes to state 2,
 * otherwise after pause frames the pair is swapped. Cleared cells stay negative in the grid until
 * state 1 fills them.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.GfxUtils;
import unnamed.Sprite;

public final class GameBoard {

    private GameCanvas screen;

    public int state;

    /**
     * Number of update frames state 3 waits, when no match is found, before it swaps the pair and
     * returns to state 0.
     */
    public int pause = 0;

    /**存储方块宝石的值*/
    private int[][] grid;

    public Image background, pieceImage;

    private Sprite effect;


    public GameBoard(GameCanvas g) {
        this.screen = g;
        init(false);
    }

    /** * 绘制 */
    public final void paint(Graphics g) {

        g.drawImage(background, 20, 20, 0);

        // Offsets the board so each cell is a 16x16 square at (col*16, row*16).
        g.translate(36, 36);
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 8; j++) {
                // 如果该格子不是删除型的，则
                if (grid[i][j] >= 0) {
                    g.setClip(j << 4, i << 4, 16, 16);
                    // Shifting the strip left by gem*16 lines that gem's frame up with the clipped
                    // cell. For gem 3 at column 2, x is 32-48 = -16, so strip pixels 48..63 land
                    // on 32..47.
                    g.drawImage(pieceImage, (j << 4) - (grid[i][j] << 4), i << 4, 0);
                }
                else {
                    effect.draw(0, g, j << 4, i << 4);
                }

            }
        }
        g.translate(-36, -36);
        // Restores a full-screen clip, since the loop leaves it set to the last cell.
        g.setClip(0, 0, 240, screen.screenHeight);
    }

    /** * 初始化 */
    private void init(boolean isReset) {
        this.state = 0;
        grid = new int[8][8];
        // 初始化表格中宝石的值
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 8; j++) {
                // Runs already present at the start are cleared by the first update in state 0.
                grid[i][j] = screen.randomIndex(7);
            }
        }
        // 加载背景图片
        background = GfxUtils.loadImage("/scene.png");
        // 加载宝石图片
        pieceImage = GfxUtils.loadImage("/piece.png");
        effect = new Sprite("/boom.bin");
    }

    public final void dispose(boolean isEnd) {
        grid = null;
        effect = null;
        pieceImage = null;
        background = null;
    }

    /** * 移动方块宝石 */
    public final void swap(int x0, int y0, int x1, int y1) {
        int g0 = grid[y1][x1];
        grid[y1][x1] = grid[y0][x0];
        grid[y0][x0] = g0;
    }

    /** * 核心方法-检查并播放各种动画 */
    public final void update() {
        int held;
        switch (this.state) {
        case 0: // 游戏正常状态
            boolean isColumnChanged = false;
            boolean isRowChanged = false;
            // 检查行
            for (int i = 7; i >= 0; i--) {
                for (int index = 0; index < 6; index++) {
                    if (checkRow(index, i)) isRowChanged = true;
                }
            }
            // 检查列
            for (int i = 7; i >= 2; i--) {
                for (int index = 0; index < 8; index++) {
                    if (checkColumn(index, i)) {
                        isColumnChanged = true;
                    }
                }
            }
            if (isColumnChanged || isRowChanged) {// 如果行列发生了变化
                state = 2;
                screen.playSfx();
            }
            break;
        case 1: // 方块下落动画
            boolean isEffect = false;
            // 上边的方块寻找占位的方块，如果找到就下落
            for (int j = 0; j < 8; j++) {// 从左到右，找各种颜色的格子
                for (int i = 7; i >= 0; i--) {// 从下向上找各种颜色的空格子
                    if (grid[i][j] < 0) {// 格子未使用，则由上一格代替
                        for (int m = i; m > 0; m--) {
                            held = grid[m][j];
                            grid[m][j] = grid[m - 1][j];
                            grid[m - 1][j] = held;
                        }
                        // 最上一层则加入新产生的宝石
                        grid[0][j] = screen.randomIndex(7);
                        isEffect = true;
                        break;
                    }
                }
            }
            // 判断后续是否发生联动方块的动画
            if (!isEffect) this.state = 0;
            break;
        case 2:
            // Restarted every frame while in state 2, and the board falls only once animation 0
            // reports finished.
            effect.start(0, 1);
            if (effect.isFinished(0)) {
                state = 1;
            }
            break;
        case 3:
            boolean isColumnChanged1 = false;
            boolean isRowChanged1 = false;
            // 检查行
            for (int i = 7; i >= 0; i--) {
                for (int index = 0; index < 6; index++) {
                    if (checkRow(index, i)) isRowChanged1 = true;
                }
            }
            // 检查列
            for (int i = 7; i >= 2; i--) {
                for (int index = 0; index < 8; index++) {
                    if (checkColumn(index, i)) {
                        isColumnChanged1 = true;
                    }
                }
            }
            if (isColumnChanged1 || isRowChanged1) // 如果行列发生了变化
            {
                this.state = 2;
                screen.playSfx();
            }
            else // 否则不移动
            {
                if (pause > 0) {
                    pause--;
                    break;
                }
                else{
                screen.startMusic();
                // 交换两个方块宝石的值
                swap(screen.cursorX, screen.cursorY, screen.selectX, screen.selectY);
                this.state = 0;}
            }
            break;
        }
    }

    /** * 删除行 */
    private boolean checkRow(int temp_x, int temp_y){
        int temp_count = 0;
        int temp_value;
        // Cells already cleared are skipped. A cleared cell keeps its gem as -2 - gem, so a column
        // run through it is still found, and the shared cell scores only once.
        if ((temp_value = grid[temp_y][temp_x]) < 0) return false; // 本方块已经删除，就不再进行遍历
        for (int i = temp_x + 1; i < 8; i++) {
            if (grid[temp_y][i] == temp_value) temp_count++;
            else break;
        }
        if (temp_count >= 2) {// 如果满足删除条件(同行连续三个)
            for (int index = temp_x; index <= temp_x + temp_count; index++) {// 每一个可以删除的方块标志位都设置为-2-宝石值
                grid[temp_y][index] = -2 - temp_value;
            }
            screen.reduceScore(temp_value, temp_count + 1);
            return true;
        }
        return false;
    }

    /** * 删除列 */// 和行删除的方法逻辑相同（把x=y，y=x即可），行已删除的方块也算在列中
    private boolean checkColumn(int temp_x, int temp_y) {
        int newScore = 0;
        int temp_count = 0;
        int temp_value;
        if ((temp_value = grid[temp_y][temp_x]) == -1) return false;
        if (temp_value < 0) temp_value = -2 - temp_value;
        for (int i = temp_y - 1; i >= 0; i--) {
            if (grid[i][temp_x] == temp_value || grid[i][temp_x] == -2 - temp_value) temp_count++;
            else break;
        }
        if (temp_count >= 2) {
            for (int index = temp_y; index >= temp_y - temp_count; index--) {
                if (grid[index][temp_x] >= 0) newScore++;
                grid[index][temp_x] = -1;
            }
            if (newScore == 0) return false;
            screen.reduceScore(temp_value, newScore);
            return true;
        }
        return false;
    }

}
