/*
 * Shows one shop page for a clothing category. The constructor loads five goods icons and five
 * wear previews for that category. paint draws the dressed character with the selected item
 * overlaid, the five priced slots, and a highlight on selected. getPrice uses the same price
 * lookup as paint.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.GfxUtils;

public final class ShopPanel {
	private GameCanvas game;

	private Image[] goods;

	private Image[] wear;

	private int category;

	public int selected;

	private Image buyIcon, bodyBg;

	/**
	 * Top-left corners of the five 25x25 slots; the index matches selected and goods.
	 */
	private final int[][] slots = { { 20, 60 }, { 60, 60 }, { 20, 100 },
			{ 60, 100 }, { 20, 140 } };

	/**
	 * Two price rows of five: categories below 4 use indexes 0..4, and higher ones use 5..9.
	 */
	private final int[] prices = { 120, 180, 240, 300, 360, 180, 270, 360,
			450, 540 };

	public ShopPanel(GameCanvas g, int index) {
		this.game = g;
		this.category = index;
		this.selected = 0;
		loadImages();
	}

	public final void paint(Graphics g) {
		g.setColor(201, 226, 21);
		g.fillRect(0, 0, 240, game.screenHeight);
		g.drawImage(bodyBg, 120, 50, Graphics.TOP | Graphics.LEFT);
		game.drawDressed(g, 75 + 90, 55);

		switch (category) {
		case 0:// hair
			g.drawImage(wear[selected], 75 + 90, 55, Graphics.TOP
					| Graphics.HCENTER);
			break;
		case 1:// wear
			g.drawImage(wear[selected], 75 + 90, 80, Graphics.TOP
					| Graphics.HCENTER);
			break;
		case 2:// shoe
			g.drawImage(wear[selected], 75 + 90, 224, Graphics.BOTTOM
					| Graphics.HCENTER);
			break;
		case 3:// jew
			// Each jewellery item has its own anchor; items 3 and 4 are right-aligned instead of
			// centred.
			switch (selected) {
			case 0:
				g.drawImage(wear[selected], 75 + 90, 72, Graphics.TOP
						| Graphics.HCENTER);
				break;
			case 1:
				g.drawImage(wear[selected], 75 + 90, 66, Graphics.TOP
						| Graphics.HCENTER);
				break;
			case 2:
				g.drawImage(wear[selected], 75 + 90, 68, Graphics.TOP
						| Graphics.HCENTER);
				break;
			case 3:
				g.drawImage(wear[selected], 75 + 90, 115, Graphics.TOP
						| Graphics.RIGHT);
				break;
			case 4:
				g.drawImage(wear[selected], 70 + 90, 115, Graphics.TOP
						| Graphics.RIGHT);
				break;
			}
			break;
		}

		// For shoes, the canvas's wearImages[1] is drawn at the clothing position after the shoe
		// preview, so it sits on top of it.
		if (category == 2) {
			g.drawImage(game.wearImages[1], 75 + 90, 80,
					Graphics.TOP | Graphics.HCENTER);
		}

		g.setColor(119, 118, 13);
		for (int i = 0; i < slots.length; i++) {
			g.fillRect(slots[i][0], slots[i][1], 25, 25);
			g.drawImage(goods[i], slots[i][0], slots[i][1], 0);

			if (category < 4)
				game.drawNumber(g, prices[i], slots[i][0] + 15,
						slots[i][1] + 28, 1);
			else
				game.drawNumber(g, prices[i + 5], slots[i][0] + 15,
						slots[i][1] + 28, 1);
		}

		g.setColor(0xff0000);
		// The highlight is one pixel outside the 25-pixel slot on each side, so it is 26 wide.
		g.drawRect(slots[selected][0] - 1, slots[selected][1] - 1, 26, 26);
		g.drawImage(buyIcon, 0, game.screenHeight, Graphics.BOTTOM
				| Graphics.LEFT);
	}

	private void loadImages() {
		goods = new Image[5];
		for (int i = 0; i < goods.length; i++) {
			// The category and index are joined as digits, so category 2 item 3 loads
			// "/goods/goods23.png".
			goods[i] = GfxUtils.loadImage("/goods/goods" + category + i + ".png");
		}

		wear = new Image[5];
		switch (category) {
		case 0:// hair
			for (int i = 0; i < wear.length; i++) {
				wear[i] = GfxUtils.loadImage("/wear/hair" + i + ".png");
			}
			break;
		case 1:// wear
			for (int i = 0; i < wear.length; i++) {
				wear[i] = GfxUtils.loadImage("/wear/wear" + i + ".png");
			}
			break;
		case 2:// shoe
			for (int i = 0; i < wear.length; i++) {
				wear[i] = GfxUtils.loadImage("/wear/shoe" + i + ".png");
			}
			break;
		case 3:// jew
			for (int i = 0; i < wear.length; i++) {
				wear[i] = GfxUtils.loadImage("/wear/jew" + i + ".png");
			}
			break;

		}

		buyIcon = GfxUtils.loadImage("/buy.png");
		bodyBg = GfxUtils.loadImage("/bodybg.png");
	}

	/**
	 * buyIcon and bodyBg are kept.
	 */
	public final void unload() {
		goods = null;
		wear = null;
	}

	/**
	 * For category 1 with selected 2, the result is 240.
	 */
	public final int getPrice() {
		if(category<4)
			return prices[selected];
		else
		return prices[selected + 5];
	}
}
