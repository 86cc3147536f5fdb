import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/* the user interface system; handles all menu screens and user input */
public final class MenuScreen implements MenuListener
{
	/* components */
	private static GameScene game;
	MenuList menu;
	private TextPager dialog;

	/* sprites */
	private Sprite[] sprites;							// level select and dialog sprites (4105)
	private Sprite[] panelSprites;
	private Sprite[] buttonSprites;
	private Sprite[] cursorSprites;
	private Sprite[] transitionFont;					// font for the transition screens
	private Sprite[] reelSprites;						// background reel animations (7170)
	private int idleTicks;								// time spent in an idle screen

	/* main menu layout */
	private int contentWidth = 0;						// cached column width for layout
	private static int labelTileCount;					// current number of label tiles shown
	private Object[] items;								// cached items of the current page
	private int[] itemTypes;							// cached item type flags
	private int visibleItems;							// max items that fit on screen
	private int visibleRows;							// rows actually rendered
	private int scrollOffset;							// first visible row index
	private int originX = 0;							// draw origin X
	private int originY = 0;							// draw origin Y
	private static int listWidth = 0;					// cached list pixel width
	private static int listHeight = 0;					// cached list pixel height
	private int scrollX = 0;							// horizontal offset of the list
	private int scrollY = 0;							// vertical offset of the list
	int pendingAction = -1;								// queued action after screen transition
	public boolean needsRedraw;							// set when the screen has to be redrawn every frame
	private int currentScreen;							// id of the screen being shown
	private int requestedScreen = -1;					// id of the last requested screen

	/* level select */
	static int lastSelected = 0;						// level chosen to be played
	int selectedIndex;									// currently highlighted level index
	private int leftArrowTicks;							// frames remaining for left nav arrow cue
	private int rightArrowTicks;						// frames remaining for right nav arrow cue
	private int itemCount = 0;							// number of levels that can be selected
	private int gems;
	private int gemTotal;
	private int starCount;
	private int clearCount;
	private int bestTime;

	/* header and background */
	private Sprite[] footerSprites;						// 4106
	private Image backgroundImage;						// 4121
	Sprite[] headerTextSprites;							// 4107

	/* texts */
	private String subtitleText;
	private static String warningText = null;
	private static String menuPropertyText = null;		// link item text (from the application properties)

	/* misc cached data */
	public static int dialogMode;
	public static int pendingFlags = 0;
	private static int flickerCounter = 0;				// blink counter of the link item

	/*** background reel animations ***/
	private int[]slotIds;								// current animation of each reel
	private int[]slotOffsets;							// offsets for each reel {x, y, ...}
	private int[]menuPositions;							// reel positions for the menu screens
	private int[]overlayPositions;						// reel positions for the level select

	/* touch clipping region */
	private int clipX, clipY;
	private int clipWidth, clipHeight;
	private int dragAnchor = 0;



	/***********************************************************************************
	 * Constructors
	 **********************************************************************************/

	public MenuScreen(GameScene game, MenuList menu)
	{
		this.menuPositions = new int[]{27, 148, 201, 119, 20, 226, 87, 272, 127, 276, 163, 277, 214, 276};
		this.overlayPositions = new int[]{24, 259, 81, 279, 129, 279, 163, 276, 216, 273, 116, 153};

		/* assign references */
		this.game = game;
		this.items = menu.getPageItems();
		this.menu = menu;

		/* this object will receive the menu's callbacks */
		this.menu.setListener(this);

		layoutItems();

		/* reset more stuff */
		currentScreen = 12;
		dialogMode = -1;
	}
	public MenuScreen(GameScene game)
	{
		this.menuPositions = new int[]{27, 148, 201, 119, 20, 226, 87, 272, 127, 276, 163, 277, 214, 276};
		this.overlayPositions = new int[]{24, 259, 81, 279, 129, 279, 163, 276, 216, 273, 116, 153};
		this.game = game;
	}


	/***********************************************************************************
	 * Main Menu Setup
	 **********************************************************************************/

	private void buildMainMenu()
	{
		this.game.prepareMenu();
		this.menu.clear();

		/* count the levels that have been reached */
		this.itemCount = 0;
		do
		{
			// Counts reached levels: each record is read in turn until one is missing, its first
			// int is zero, or all 20 are counted. The level that stops the loop is still counted,
			// so the next unplayed level is selectable and itemCount is at least 1.
			GameScene.recordData = GameScene.loadRecord(GameScene.LEVEL_RECORD_IDS[this.itemCount]);
			GameScene.recordPos = 0;
			++this.itemCount;
		}
		while (this.itemCount != 20 && GameScene.recordData != null && GameScene.readInt() != 0);

		// The demo caps selectable levels at demoLevelCount.
		if (GameScene.demoMode && this.itemCount > GameScene.demoLevelCount)
			this.itemCount = GameScene.demoLevelCount;

		/* read the stored setting flag */
		GameScene.recordData = GameScene.loadRecord(20);
		GameScene.recordPos = 0;
		if (GameScene.recordData != null)
		{
			if (GameScene.readByte() == 1)
				GameScene.hintsOn = true;
			else
				GameScene.hintsOn = false;
		}

		/* top level items */
		if (GameScene.demoMode)
		{
			this.menu.addItem(this.game.getString(93), 1, 15, 0);
			this.menu.addItem(this.game.getString(97), 1, 16, 0);
		}
		else if (this.game.saveState == 0 && this.itemCount != 20)
			this.menu.addItem(this.game.getString(41), 1, 5, 0);
		else
			this.menu.addItem(this.game.getString(40), 1, 5, 0);

		if (LocoRocoMIDlet.upsellEnabled)
		{
			// Uses the application property text when set, otherwise the string table entry; the
			// same text is later compared in drawMenuList to make the item blink.
			if ((MenuScreen.menuPropertyText = ((MIDlet) GameScene.gameMidlet).getAppProperty("Glu-Wap-Menu")) == null)
				MenuScreen.menuPropertyText = this.game.getString(7);
			this.menu.addItem(MenuScreen.menuPropertyText, 1, 13, 0);
		}
		this.menu.addValueItem(this.game.getString(9), 1, 1, 1, 3);
		this.menu.addValueItem(this.game.getString(6), 1, 2, 1, 2);
		this.menu.addItem(this.game.getString(5), 1, 3, 0);
		this.menu.addItem(this.game.getString(8), 1, 4, 0);

		/* page 3 */
		this.menu.addChoiceItem(new Object[]{this.game.getString(36), this.game.getString(37)}, 3, 7, 3, this.game.musicOn ? 0 : 1, 2);
		this.menu.addChoiceItem(this.game.getString(42), 3, 11, 0, 0, 5);
		this.menu.addChoiceItem(new Object[]{this.game.getString(70), this.game.getString(71)}, 3, 12, 3, GameScene.hintsEnabled() ? 0 : 1, 2);

		/* page 2 */
		this.menu.addItem(this.game.getString(13), 2, 8, 0);
		this.menu.addItem(this.game.getString(14), 2, 9, 0);
		this.menu.addItem(this.game.getString(15), 2, 10, 0);

		/* language selection page */
		if (GameScene.chooseLanguage)
		{
			this.menu.addValueItem(this.game.getString(0), 5, 6, 0, 0);
			this.menu.addValueItem(this.game.getString(2), 5, 6, 0, 1);
			this.menu.addValueItem(this.game.getString(3), 5, 6, 0, 2);
			this.menu.addValueItem(this.game.getString(1), 5, 6, 0, 3);
			this.menu.addValueItem(this.game.getString(4), 5, 6, 0, 4);
			this.menu.addValueItem(this.game.getString(85), 5, 6, 0, 5);
		}
		this.menu.build();
		MenuScreen.dialogMode = -1;
	}


	/***********************************************************************************
	 * Cleanup
	 **********************************************************************************/

	public final void release()
	{
		this.game.setFont(null);

		/* deallocate host pointers */
		this.menu = null;
		this.game = null;

		/* release the sprite data */
		Trig.freeSprites(this.sprites);
		Trig.freeSprites(null);
		Trig.freeSprites(null);
		Trig.freeSprites(null);
		Trig.freeSprites(this.reelSprites);
		Trig.freeSprites(this.footerSprites);
		Trig.freeSprites(this.headerTextSprites);

		this.sprites = null;
		this.panelSprites = null;
		this.buttonSprites = null;
		this.cursorSprites = null;
		this.reelSprites = null;
		this.headerTextSprites = null;
		this.backgroundImage = null;
		this.footerSprites = null;
	}


	/***********************************************************************************
	 * Functions for Other Classes
	 **********************************************************************************/

	/* get the selected level */
	public final int getSelectedIndex(){return this.selectedIndex; }

	/*** dynamic list layout ***/
	private void layoutItems()
	{
		/* the widest item determines the width of all rows */
		int contentWidth;
		contentWidth = 0;
		this.game.setFont(GameScene.menuFont);
		this.game.getFontHeight();

		/* get the strings to measure */
		Object[] menuItems = this.menu.allLabels;
		int[] types = this.menu.getAllTypes();

		/* find out how wide each one is */
		for (int i = 0; i < menuItems.length; ++i)
		{
			/* plain items */
			if (types[i] == 0 || types[i] == 1 || types[i] == 4)
			{
				// 24 pixels pad every plain label; progress bars add a further 50 for the bar.
				if (this.game.stringWidth((String)menuItems[i]) + 24 > contentWidth)
					contentWidth = this.game.stringWidth((String)menuItems[i]) + 24;
			}
			/* progress bar */
			else if (types[i] == 2)
			{
				if (this.game.stringWidth((String)menuItems[i]) + 50 + 24 > contentWidth)
					contentWidth = this.game.stringWidth((String)menuItems[i]) + 50 + 24;
			}
		}

		/* set the number of label tiles */
		MenuScreen.labelTileCount = (contentWidth - GameScene.labelLeftWidth - this.game.labelRightWidth + GameScene.labelTileWidth - 1) / GameScene.labelTileWidth;

		/* calculate the real width of each row */
		this.contentWidth = GameScene.labelLeftWidth + MenuScreen.labelTileCount * GameScene.labelTileWidth + this.game.labelRightWidth;
		// listWidth is static and only grows here, keeping the widest width seen.
		if (MenuScreen.listWidth < this.contentWidth)
			MenuScreen.listWidth = this.contentWidth;
	}

	/*** item layout updates for list display ***/
	public final void setBounds(int x, int y, int width, int height)
	{
		/* use the measured content width if there is one */
		if (0 < this.contentWidth)
			width = this.contentWidth;

		/* calculate the number of label tiles that will fit horizontally */
		MenuScreen.labelTileCount = (width - GameScene.labelLeftWidth - this.game.labelRightWidth) / GameScene.labelTileWidth;
		MenuScreen.listWidth = GameScene.labelLeftWidth + MenuScreen.labelTileCount * GameScene.labelTileWidth + this.game.labelRightWidth;

		/* calculate the number of rows that will fit vertically */
		this.visibleItems = (height - this.game.uiSprites[4].height - this.game.uiSprites[3].height - 20) / (this.game.rowHeight + GameScreen.rowSpacing);

		/* clamp to the max list length */
		this.visibleItems = Math.min(this.visibleItems, this.menu.maxVisible);
		// Uses the items cached at construction; handleInput refreshes items and visibleRows when the
		// page changes.
		this.visibleRows = Math.min(this.items.length, this.visibleItems);

		MenuScreen.listHeight = this.visibleItems * (this.game.rowHeight + GameScreen.rowSpacing) - 20;

		/* store the view offset */
		this.scrollY = 0;
		// Negative half width, so the list is centred on originX.
		this.scrollX = (0 - MenuScreen.listWidth) / 2;

		/* store the draw origin */
		this.originX = x;
		// Centres the list vertically in the given height.
		this.originY = y + (height - MenuScreen.listHeight) / 2;
	}


	/***********************************************************************************
	 * Input Methods
	 **********************************************************************************/

	public final void goToScreen(int id)
	{
		this.handleScreenChange(id, 0);
	}

	private void handleScreenChange(int id, int msgIndex)
	{
		this.requestedScreen = id;

		/* load the transition screens */
		if (id == 8)
		{
			this.game.setSoftKeys(-1, -1);
			this.game.startFade(1, 2000);
			this.idleTicks = 0;
		}
		if (id == 9)
		{
			this.game.setSoftKeys(-1, -1);
			this.game.startFade(1, 2000);
			this.idleTicks = 0;
		}

		/* rebuild the main menu */
		if (id == 18)
		{
			this.game.startFade(1, 2000);
			this.idleTicks = 0;

			this.buildMainMenu();
			this.layoutItems();
			// The list starts below the header text; headerTextSprites must be loaded (stage 1)
			// before screen 18 is entered.
			int top = this.headerTextSprites[0].y + this.headerTextSprites[0].height;
			this.setBounds(GameScreen.screenWidth / 2, top, 0,
				GameScreen.screenHeight - top - GameScene.getInstance().rowHeight);
			this.menu.openPage(1, 0);
		}
		if (id == 15)
		{
			this.game.startFade(1, 2000);
			this.idleTicks = 0;
		}

		if (id == 3)
		{
			this.game.startAnim(90, 7169, 3);
			MenuScreen.dialogMode = 0;
			this.game.setSoftKeys(-1, 24);
			int x = GameScreen.screenWidth - this.game.frameSprites[4].width;
			x >>= 1;
			int y = GameScreen.screenHeight + this.game.frameSprites[4].y + this.game.frameSprites[4].height;
			int w = this.game.frameSprites[4].width;
			int h = this.game.frameSprites[5].y - this.game.frameSprites[4].y - this.game.frameSprites[4].height;
			String version = GameScene.getMidlet().getAppProperty("MIDlet-Version");

			if (GameScene.cheatActive)
			{
				String msg = this.game.getString(101);
				GameScene.cheatActive = false;
				this.dialog = new TextPager(this.game, GameScene.textFont, msg, x, y, w, h, 3);
			}
			else

				/* include the version number in the text */
				this.dialog = new TextPager(this.game, GameScene.textFont, this.game.getString(84) + (version != null ? version : "") + "\n" + this.game.getString(12),
							x, y, w, h, 3);
		}

		if (id == 16)
		{
			this.game.startAnim(90, 7169, 3);
			MenuScreen.dialogMode = 0;
			this.game.setSoftKeys(27, 28);
			int x = GameScreen.screenWidth - this.game.frameSprites[4].width;
			x >>= 1;
			int y = GameScreen.screenHeight + this.game.frameSprites[4].y + this.game.frameSprites[4].height;
			int w = this.game.frameSprites[4].width;
			int h = this.game.frameSprites[5].y - this.game.frameSprites[4].y - this.game.frameSprites[4].height;
			this.dialog = new TextPager(this.game, GameScene.textFont, this.game.getString(44), x, y, w, h, 3);
		}
		if (id == 20)
		{
			this.game.startAnim(90, 7169, 3);
			MenuScreen.dialogMode = 0;
			this.game.setSoftKeys(98, 96);
			int x = GameScreen.screenWidth - this.game.frameSprites[4].width;
			x >>= 1;
			int y = GameScreen.screenHeight + this.game.frameSprites[4].y + this.game.frameSprites[4].height;
			int w = this.game.frameSprites[4].width;
			int h = this.game.frameSprites[5].y - this.game.frameSprites[4].y - this.game.frameSprites[4].height;
			String text = Trig.replace(this.game.getString(91), "%U", Integer.toString(GameScene.demoLevelCount));
			this.dialog = new TextPager(this.game, GameScene.textFont, text, x, y, w, h, 3);
		}

		if (id == 21)
		{
			this.game.startAnim(90, 7169, 3);
			MenuScreen.dialogMode = 0;
			this.game.setSoftKeys(100, 39);
			int x = GameScreen.screenWidth - this.game.frameSprites[4].width;
			x >>= 1;
			int y = GameScreen.screenHeight + this.game.frameSprites[4].y + this.game.frameSprites[4].height;
			int w = this.game.frameSprites[4].width;
			int h = this.game.frameSprites[5].y - this.game.frameSprites[4].y - this.game.frameSprites[4].height;
			this.dialog = new TextPager(this.game, GameScene.textFont,
						this.game.getString(94) + "! " + this.game.getString(90),
						x, y, w, h, 3);
		}

		/* confirm deleting data */
		if (id == 13)
		{
			this.game.startAnim(90, 7169, 3);
			MenuScreen.dialogMode = 0;
			this.game.setSoftKeys(27, 28);
			int x = GameScreen.screenWidth - this.game.frameSprites[4].width;
			x >>= 1;
			int y = GameScreen.screenHeight + this.game.frameSprites[4].y + this.game.frameSprites[4].height;
			int w = this.game.frameSprites[4].width;
			int h = this.game.frameSprites[5].y - this.game.frameSprites[4].y - this.game.frameSprites[4].height;
			this.dialog = new TextPager(this.game, GameScene.textFont, this.game.getString(43), x, y, w, h, 3);
		}
		if (id == 14)
		{
			this.game.startAnim(90, 7169, 3);
			MenuScreen.dialogMode = 0;
			this.game.setSoftKeys(27, 28);
			int x = GameScreen.screenWidth - this.game.frameSprites[4].width;
			x >>= 1;
			int y = GameScreen.screenHeight + this.game.frameSprites[4].y + this.game.frameSprites[4].height;
			int w = this.game.frameSprites[4].width;
			int h = this.game.frameSprites[5].y - this.game.frameSprites[4].y - this.game.frameSprites[4].height;
			this.dialog = new TextPager(this.game, GameScene.textFont, this.game.getString(45), x, y, w, h, 3);
		}

		/* language list */
		if (id == 17)
		{
			this.game.setActive(true);
			this.game.startFade(1, 2000);
			this.game.setSoftKeys(23, -1);
		}

		/* subtitle screen */
		if (id == 10)
		{
			this.game.soundAsked = false;
			this.game.setActive(false);

			this.game.startFade(1, 2000);
			this.subtitleText = this.game.getString(26);
			this.game.setSoftKeys(27, 28);
		}

		/* text page */
		if (id == 4)
		{
			this.game.startAnim(90, 7169, 3);
			MenuScreen.dialogMode = 0;
			int x = GameScreen.screenWidth - this.game.frameSprites[4].width;
			x >>= 1;
			int y = GameScreen.screenHeight + this.game.frameSprites[4].y + this.game.frameSprites[4].height;
			int w = this.game.frameSprites[4].width;
			int h = this.game.frameSprites[5].y - this.game.frameSprites[4].y - this.game.frameSprites[4].height;
			this.dialog = new TextPager(this.game, GameScene.textFont, this.game.getString(msgIndex), x, y, w, h, 3);
			this.game.setSoftKeys(-1, 24);
		}

		// requestedScreen was set to id above, so these blocks run for screen 11 and screen 2
		// respectively.
		if (this.requestedScreen == 11)
		{
			this.game.setSoftKeys(25, 24);
			this.currentScreen = id;
			// press runs with currentScreen already 11, so level stats load before the screen
			// is drawn.
			this.press(1);
			this.game.setActive(true);
		}

		/* state changes involving the main menu */
		if (this.requestedScreen == 2)
		{
			if (GameScene.demoMode && MenuScreen.warningText == null)
				MenuScreen.warningText = this.game.getString(95);
			this.game.soundAsked = false;
			if (this.menu.getPage() == 1)
				this.game.setSoftKeys(25, -1);
			else
				this.game.setSoftKeys(25, 24);

			// currentScreen still holds the previous screen here; music restarts only when
			// arriving from screen 18 or 15.
			if (this.currentScreen == 18 || this.currentScreen == 15)
			{
				this.game.startFade(1, 2000);
				this.game.setMode(0);
			}
			this.game.setActive(true);
		}

		// Must come after the checks above, which read the previous screen.
		this.currentScreen = id;
		this.updateTouchZones();
	}

	public final int currentMenu(){return this.currentScreen;}

	/*** update menu as needed ***/
	public final void updateFrame(int elapsed)
	{
		/* reset the redraw flag */
		this.needsRedraw = false;

		/* dialog is showing */
		if (MenuScreen.dialogMode == 0)
		{
			/* dialog done opening? */
			if (!this.game.updateAnim(90, elapsed))
				MenuScreen.dialogMode = 1;
		}
		else if (MenuScreen.dialogMode == 2 && !this.game.updateAnim(92, elapsed))
			MenuScreen.dialogMode = -1;

		switch (this.currentScreen)
		{
			/* main menu */
			case 2:
				/* update the soft keys */
				if(this.menu.getSelectedId() == 7 ||
				   this.menu.getSelectedId() == 12){
					this.game.setSoftKeys(38, 24);
				}else if(this.menu.getPage() == 1){
					this.game.setSoftKeys(25, 72);
				}else{
					this.game.setSoftKeys(25, 24);
				}

				if(this.game.hasPointerEvent()){
					if(this.game.getPointerEvent() == 1){
						selectTouchedRow();
					}
				}

				break;

			case 8:
				this.idleTicks += elapsed;
				/* fade out after 4 seconds */
				if (this.idleTicks > 4000)
				{
					// Starts the fade out only once the fade in has settled (state 2), so it is
					// not restarted every frame.
					if (this.game.getFadeState() == 2)
						this.game.startFade(3, 1000);
				}
				/* go on after 5 seconds */
				if (this.idleTicks > 5000)
					this.goToScreen(9);
				this.needsRedraw = true;
				break;

			case 9:
				this.idleTicks += elapsed;
				/* fade out after 4 seconds */
				if (this.idleTicks > 4000)
				{
					if (this.game.getFadeState() == 2)
						this.game.startFade(3, 1000);
				}
				/* go on after 5 seconds */
				if (this.idleTicks > 5000)
					this.goToScreen(18);
				this.needsRedraw = true;
			break;

			/* subtitle screen */
			case 10:
				if (this.game.getFadeState() == 4)
					this.goToScreen(8);
				this.needsRedraw = true;
				break;

			case 18:
				this.idleTicks += elapsed;
				/* fade out after 4 seconds */
				if (this.idleTicks > 4000)
				{
					if (this.game.getFadeState() == 2)
						this.game.startFade(3, 1000);
				}
				/* go to the main menu after 5 seconds */
				if (this.idleTicks > 5000)
					this.goToScreen(2);
				this.needsRedraw = true;
				break;

			case 15:
				this.idleTicks += elapsed;
				/* fade out after 4 seconds */
				if (this.idleTicks > 4000)
				{
					if (this.game.getFadeState() == 2)
						this.game.startFade(3, 1000);
				}
				/* go to the main menu after 5 seconds */
				if (this.idleTicks > 5000)
				{
					this.goToScreen(2);
					// Only this screen clears its timer here; the others are cleared when a screen
					// is entered.
					this.idleTicks = 0;
				}
				break;

			/* language list */
			case 17:
				if (this.game.getFadeState() == 4)
					this.goToScreen(10);
				// Once a language is chosen, further updates are skipped until the fade moves on.
				if (GameScene.languageApplied)
					return;

				if(this.game.hasPointerEvent()){
					if(this.game.getPointerEvent() == 1){
						selectTouchedRow();
					}
				}
				this.needsRedraw = true;
				break;
		}

		/* animate the background reels */
		if (this.currentScreen == 1 || this.currentScreen == 2 || this.currentScreen == 11 || this.currentScreen == 4 ||
			this.currentScreen == 3 || this.currentScreen == 14 || this.currentScreen == 13 || this.currentScreen == 16||
			this.currentScreen == 17|| this.currentScreen == 20||
			this.currentScreen == 21)
		{
			// Seven reels, each with an {x, y} pair in slotOffsets at i * 2.
			for (int i = 0; i < 7; ++i)
			{
				/* pick a new animation when the current one ends */
				if (!this.game.updateAnim(this.slotIds[i], elapsed))
					this.randomizeSlot(i);

				/*** move around ***/
				this.slotOffsets[i << 1] += this.game.deltaX;
				this.slotOffsets[(i << 1) + 1] += this.game.deltaY;
			}
		}
	}

	/*** handle navigation ***/
	public final void press(int keys)
	{
		switch (this.currentScreen)
		{
			/* main menu */
			case 2:
				if(keys == 32){
					if (this.menu.getPage() == 1)
					{
						this.handleScreenChange(14, 0);
						return;
					}
					else if (this.menu.getPage() == 2 || this.menu.getPage() == 3)
					{
						this.menu.handleKey(keys);
						int top = this.headerTextSprites[0].y + this.headerTextSprites[0].height;
						this.setBounds(GameScreen.screenWidth / 2, top, 0,
							GameScreen.screenHeight - top - GameScene.getInstance().rowHeight);
						scrollOffset = 0;
						this.handleScreenChange(2, 0);
						System.out.println("menuList.length   " + this.items.length);
					}
				}
				// Every key on the main menu restarts the fade.
				this.game.startFade(0, 0);

				// Key 64 is handed on as 16, so both act as select.
				if(keys == 64){
					this.menu.handleKey(16);
				} else {
					this.menu.handleKey(keys);
				}

				if ((keys == 16 || keys == 64)
					&& (this.menu.getPage() == 1 || this.menu.getPage() == 3 || this.menu.getPage() == 2))
				{
					this.updateTouchZones();

					if (this.dialog != null)
					{
						short arrowWidth = this.game.uiSprites[4].width;
						short arrowHeight = this.game.uiSprites[3].height;

						/* the dialog area is assumed to be 360 pixels wide */
						int sideMargin = GameScreen.screenWidth - 360 >> 1;
						int x = this.dialog.originX + this.dialog.width / 2 - sideMargin;

						this.game.addRegion(x - arrowWidth / 2 - 20, this.dialog.originY - arrowHeight - 15, arrowWidth + 40, arrowHeight + 30, (byte)18);
						this.game.addRegion(x - arrowWidth / 2 - 20, this.dialog.originY + this.dialog.height - 15, arrowWidth + 40, arrowHeight + 30, (byte)24);
					}
				}
				break;

			case 3:
				if (keys == 32)
				{
					MenuScreen.dialogMode = 2;
					this.game.startAnim(92, 7169, 5);
					this.handleScreenChange(2, 0);
					break;
				}
				this.dialog.scroll(keys);
				break;

			case 4:
				if (keys == 32)
				{
					MenuScreen.dialogMode = 2;
					this.game.startAnim(92, 7169, 5);
					this.handleScreenChange(2, 0);
					break;
				}
				this.dialog.scroll(keys);
				break;

			case 5:
				break;

			case 6:
				this.handleScreenChange(2, 0);
				break;

			case 7:
				// Advances up to 20 before going to level select, where the index is then used
				// against LEVEL_RECORD_IDS.
				if (this.selectedIndex < 20)
				{
					++this.selectedIndex;
					this.handleScreenChange(11, 0);
				}
				else
					this.handleScreenChange(2, 0);
				break;

			/* skip to the next screen */
			case 8:
				this.goToScreen(9);
				break;

			/* skip to the next screen */
			case 9:
				this.goToScreen(18);
				break;

			/* sound on or off */
			case 10:
				if (keys == 64)
				{
					if (this.game.getFadeState() == 3 || this.game.getFadeState() == 4)
						break;
					this.game.enableSound();
					this.game.startFade(3, 2000);
					this.game.soundAsked = true;
				}
				if (keys == 32)
				{
					if (this.game.getFadeState() == 3 || this.game.getFadeState() == 4)
						break;
					this.game.disableSound();
					this.game.startFade(3, 2000);
					this.game.soundAsked = true;
				}
				break;

			/*** level select ***/
			case 11:
				/* make sure the currently selected level is within range */
				if (GameScene.demoMode)
					if (this.selectedIndex > (GameScene.demoLevelCount - 1))
						this.selectedIndex = GameScene.demoLevelCount - 1;

				/* exit level select */
				if (keys == 32)
				{
					MenuScreen.dialogMode = -1;
					this.game.startAnim(92, 7169, 5);
					this.handleScreenChange(2, 0);
				}

				/*** previous level ***/
				if (keys == 4)
				{
					--this.selectedIndex;
					this.leftArrowTicks = 4;
					// Wraps: before the first level goes to the last reached one, and past the
					// last back to 0.
					this.selectedIndex = this.selectedIndex < 0 ? this.itemCount - 1 : this.selectedIndex;
				}

				/*** next level ***/
				if (keys == 8)
				{
					++this.selectedIndex;
					this.rightArrowTicks = 4;
					this.selectedIndex = this.selectedIndex > this.itemCount - 1 ? 0 : this.selectedIndex;
				}

				/*** start level ***/
				if (keys == 16 || keys == 64)
				{
					this.pendingAction = 1;
					MenuScreen.lastSelected = this.selectedIndex;
				}

				/* load the level record */
				GameScene.recordData = GameScene.loadRecord(GameScene.LEVEL_RECORD_IDS[this.selectedIndex]);
				GameScene.recordPos = 0;

				if (GameScene.recordData == null)
				{
					this.gems = 0;
					this.gemTotal = 0;
					this.starCount = 0;
					this.clearCount = 0;
					this.bestTime = 0;
					this.game.timeText = "0:00:00";
					return;
				}
				else
				{
					/*** read the data from the level record ***/
					int time = GameScene.readInt();
					this.gems = GameScene.readInt();
					this.gemTotal = GameScene.readInt();
					this.starCount = GameScene.readInt();
					this.clearCount = GameScene.readInt();
					this.bestTime = GameScene.readInt();
					this.game.timeText = GameScene.formatTime(time);
				}

				break;

			case 12:
				if (keys == 32 && this.menu.getPage() == 4)
				{
					this.game.handleInput(1, 4, 0, 0);
					this.menu.selectedItem = 0;
				}
				else
					this.menu.handleKey(keys);
				break;

			/* confirm delete data */
			case 13:
				if (keys == 32)
				{
					MenuScreen.dialogMode = 2;
					this.game.startAnim(92, 7169, 5);
					this.handleScreenChange(2, 0);
					this.menu.openPage(3, 0);
					this.menu.selectedItem = 1;
					this.updateClip();
					break;
				}
				// Deletion needs the dialog fully open (mode 1), so a key pressed while it
				// animates is ignored.
				if (keys == 64 && MenuScreen.dialogMode == 1)
				{
					for (int i = 0; i < 20; i++){
						this.game.deleteRecord(GameScene.LEVEL_RECORD_IDS[i]);
					}
					// The save state record follows the last level record.
					this.game.deleteRecord(GameScene.LEVEL_RECORD_IDS[19]+1);
					this.game.saveSettings();
					this.selectedIndex = 0;
					// Reset so the next start goes straight into the first level.
					game.saveState = 0;
					break;
				}

				this.dialog.scroll(keys);
				break;

			case 14:
				if(keys == 32){
					MenuScreen.dialogMode = 2;
					this.game.startAnim(92, 7169, 5);
					this.handleScreenChange(2, 0);
					break;
				}

				if (keys == 64 && MenuScreen.dialogMode == 1)
				{
					this.pendingAction = 3;
					break;
				}

				this.dialog.scroll(keys);
				break;

			case 15:
				this.handleScreenChange(2, 0);
				this.idleTicks = 0;
				break;

			/* confirm language changing */
			case 16:
				if(keys == 32){
					MenuScreen.dialogMode = 2;
					this.game.startAnim(92, 7169, 5);
					this.handleScreenChange(2, 0);
					break;
				}
				if (keys == 64 && MenuScreen.dialogMode == 1)
				{
					MenuScreen.dialogMode = 2;
					this.handleScreenChange(2,0);
					this.pendingAction = 4;
					break;
				}
				this.dialog.scroll(keys);
				break;

			case 17:
				/* ignore keys once the language is chosen */
				if (GameScene.languageApplied)
					return;

				if (keys != 16 && keys != 64)
				{
					this.menu.handleKey(keys);
					return;
				}

				// The choice is only applied when no fade out is running; languageApplied is set
				// either way, so later keys are ignored.
				if (this.game.getFadeState() != 3 && this.game.getFadeState() != 4)
				{
					this.game.startFade(3, 2000);

					// change language
					int language = this.menu.selectedItem;
					if(language == 0){
						GameScene.getInstance().setLanguage("en");
					}else if(language == 1){
						GameScene.getInstance().setLanguage("fr");
					}else if(language == 2){
						GameScene.getInstance().setLanguage("it");
					}else if(language == 3){
						GameScene.getInstance().setLanguage("de");
					}else if(language == 4){
						GameScene.getInstance().setLanguage("es");
					}else if(language == 5){
					    GameScene.getInstance().setLanguage("pt");
					}
				}
				GameScene.languageApplied = true;
				break;

			case 18:
				this.goToScreen(2);
				break;

			case 20:
				if (keys == 32)
				{
					MenuScreen.dialogMode = 2;
					this.game.startAnim(92, 7169, 5);
					this.handleScreenChange(2, 0);
					break;
				}
				if (keys == 64 && MenuScreen.dialogMode == 1)
				{
					MenuScreen.dialogMode = 2;
					this.handleScreenChange(11, 0);
					break;
				}
				break;

			case 21:
				if(keys == 32){
					MenuScreen.dialogMode = 2;
					this.handleScreenChange(2, 0);
				}else if(keys == 64 && MenuScreen.dialogMode == 1){
					MenuScreen.dialogMode = 2;
					this.handleScreenChange(2, 0);
					this.pendingAction = 5;
				}
				this.dialog.scroll(keys);
		}
	}

	/** draw the menu screens **/
	public final void paint(Graphics graphics)
	{
		/*** level select screen ***/
		if (this.currentScreen == 11)
		{
			graphics.drawImage(this.backgroundImage, 0, GameScreen.screenHeight - this.backgroundImage.getHeight(), 0);
		}
		else
		{
			/* draw the header and footer, if they exist */
			if (this.footerSprites != null)
			{
				this.footerSprites[0].draw(graphics, 0, GameScreen.screenHeight - this.footerSprites[0].height, 0);
				this.headerTextSprites[0].draw(graphics,
								GameScreen.screenWidth >> 1, 0, 0);
			}
		}

		// During the open or close animation only the reels and the frame are drawn; the dialog
		// appears only in mode 1.
		if (MenuScreen.dialogMode == 0)
		{
			this.drawSlots(graphics, true);
			this.game.drawSprites(graphics, this.game.frameSprites, 90,
				GameScreen.screenWidth >> 1, GameScreen.screenHeight, 0);
			return;
		}
		if (MenuScreen.dialogMode == 2)
		{
			this.drawSlots(graphics, true);
			this.game.drawSprites(graphics, this.game.frameSprites, 92,
				GameScreen.screenWidth >> 1, GameScreen.screenHeight, 0);
			return;
		}

		switch (this.currentScreen)
		{
			case 1:
				this.drawSlots(graphics, false);
				break;

			case 2:
				this.drawSlots(graphics, true);

				/* draw the warning text on the top right */
				if (GameScene.demoMode && MenuScreen.warningText != null)
				{
					this.game.setFont(GameScene.textFont);

					this.game.drawString(
						graphics, MenuScreen.warningText, GameScreen.screenWidth - 3, 1, 24);
				}

				/* draw the menu items */
				this.drawMenuList(graphics);
				break;

			case 3:
				this.drawSlots(graphics, true);

				if (MenuScreen.dialogMode == 1)
				{
					this.game.drawSprites(graphics, this.game.frameSprites, 91,
						GameScreen.screenWidth >> 1, GameScreen.screenHeight, 0);

					/* draw the dialog box */
					this.dialog.drawWithArrows(graphics, this.sprites[1], this.sprites[2]);
				}
				break;

			case 4:
				this.drawSlots(graphics, true);

				if (MenuScreen.dialogMode == 1)
				{
					this.game.drawSprites(graphics, this.game.frameSprites, 91,
						GameScreen.screenWidth >> 1, GameScreen.screenHeight, 0);

					/* draw the dialog box */
					this.dialog.drawWithArrows(graphics, this.sprites[1], this.sprites[2]);
				}
				break;

			case 5:
				graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
				this.game.setFont(GameScene.highlightFont);
				this.game.drawString(graphics, this.game.getString(77), GameScreen.screenWidth / 2,
					GameScreen.screenHeight / 2, 33);
				break;

			case 6:
				graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
				this.game.setFont(GameScene.textFont);
				this.game.drawString(graphics, this.game.getString(81), GameScreen.screenWidth / 2,
					GameScreen.screenHeight / 2, 33);
				break;

			case 8:
			case 9:
			case 18:
			case 15:
				graphics.setColor(0);
				graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
				this.game.setFont(this.transitionFont);

				if (this.currentScreen == 8)
				{
					this.game.drawString(graphics, this.game.getString(29), GameScreen.screenWidth / 2,
						GameScreen.screenHeight / 2, 33);
					this.game.drawString(graphics, this.game.getString(30), GameScreen.screenWidth / 2,
						GameScreen.screenHeight / 2, 17);
				}
				else if (this.currentScreen == 9)
				{
					// The pager is rebuilt on every paint of these screens, as they redraw each
					// frame.
					this.dialog = new TextPager(this.game, this.transitionFont,
						this.game.getString(31), 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 3);

					this.dialog.draw(graphics);
				}
				else if (this.currentScreen == 18)
				{
					this.dialog = new TextPager(this.game, this.transitionFont,
						this.game.getString(89), 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 3);

					this.dialog.draw(graphics);
				}
				else
				{
					this.dialog = new TextPager(this.game, this.transitionFont,
						this.game.getString(83), 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 3);

					this.dialog.draw(graphics);
				}
				break;

			case 10:
				graphics.setColor(0);
				graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
				this.game.setFont(this.transitionFont);
				this.game.drawString(graphics, this.subtitleText, GameScreen.screenWidth / 2,
					GameScreen.screenHeight / 2, 65);
				break;

			case 11:
				// Everything on the level select is drawn 138 pixels lower; the translate at the
				// end of this case undoes it, so no early exit may sit between the two.
				graphics.translate(0, 138);

				// Shifts the level select down on screens shorter than 458 pixels: at height 268
				// it adds 70 * 190 / 190 = 70; at 458 it adds nothing. The same term is used in
				// drawSlots and updateTouchZones and must stay in step.
				int y = GameScreen.screenHeight - this.backgroundImage.getHeight() + 70 * (458 - GameScreen.screenHeight) / 190;
				// Level artwork repeats every five levels.
				this.sprites[8 + this.selectedIndex % 5].draw(graphics, 0, y, 0);

				/* draw the frame */
				this.sprites[15].draw(graphics, 0, y, 0);
				this.sprites[17].draw(graphics, 0, y, 0);

				/* draw the arrow cues */
				if (this.leftArrowTicks > 0)
				{
					this.sprites[14].draw(graphics, 0, y, 0);
					--this.leftArrowTicks;
				}

				if (this.rightArrowTicks > 0)
				{
					this.sprites[16].draw(graphics, 0, y, 0);
					--this.rightArrowTicks;
				}

				/* set the font */
				this.game.setFont(GameScene.textFont);
				int pad = this.game.getFontHeight() >> 1;
				this.game.getFontHeight();
				int h = this.game.getFontHeight() * 3 / 2;

				this.game.drawString(graphics, this.game.getString(82) + (this.selectedIndex + 1), pad, pad, 0);

				/* draw the count out of 10 in the top right */
				this.game.drawString(graphics, "" + this.clearCount + "/" + 10,
					GameScreen.screenWidth - pad, pad, 24);
				this.sprites[4].draw(graphics, GameScreen.screenWidth - pad - this.sprites[4].width
					- this.game.stringWidth("" + this.clearCount + "/" + 10), pad + (this.sprites[4].height >> 1), 0);

				/* draw the gems */
				this.game.drawString(graphics, "" + this.gems + "/" + this.gemTotal, this.sprites[5].width + pad + (h >> 1),
					pad + h, 20);
				this.sprites[5].draw(graphics, pad + (this.sprites[5].width >> 1), pad + h + (this.sprites[5].height >> 1), 0);

				/* draw the number of stars */
				this.game.drawString(graphics, "" + this.starCount + "/" + 3, GameScreen.screenWidth - pad, pad + h, 24);
				this.sprites[6].draw(graphics, GameScreen.screenWidth - pad - this.sprites[6].width
					- this.game.stringWidth("" + this.starCount + "/" + 3), pad + h + (this.sprites[6].height >> 1), 0);

				this.sprites[7].draw(graphics, pad + (this.sprites[5].width >> 1), pad + (h << 1) + (this.sprites[7].height >> 1), 0);

				/* draw the time */
				this.game.drawString(graphics, this.game.timeText, this.sprites[5].width + pad + (h >> 1), pad + (h << 1), 20);

				this.game.drawString(graphics, this.game.getString(78) + this.bestTime, pad, pad + h * 3, 20);

				/* draw the background reels */
				this.drawSlots(graphics, true);

				graphics.translate(0, -138);
				break;

			case 13:
				this.drawSlots(graphics, true);

				if (MenuScreen.dialogMode == 1)
				{
					this.game.drawSprites(graphics, this.game.frameSprites, 91,
						GameScreen.screenWidth >> 1, GameScreen.screenHeight, 0);

					/* draw the dialog box */
					this.dialog.drawWithArrows(graphics, this.sprites[1], this.sprites[2]);
				}
				break;

			case 14:
				this.drawSlots(graphics, true);

				if (MenuScreen.dialogMode == 1)
				{
					this.game.drawSprites(graphics, this.game.frameSprites, 91,
						GameScreen.screenWidth >> 1, GameScreen.screenHeight, 0);

					/* draw the dialog box */
					this.dialog.drawWithArrows(graphics, this.sprites[1], this.sprites[2]);
				}
				break;

			case 16:
				this.drawSlots(graphics, true);

				if (MenuScreen.dialogMode == 1)
				{
					this.game.drawSprites(graphics, this.game.frameSprites, 91,
						GameScreen.screenWidth >> 1, GameScreen.screenHeight, 0);

					/* draw the dialog box */
					this.dialog.drawWithArrows(graphics, this.sprites[1], this.sprites[2]);
				}
				break;

			case 17:
				this.drawSlots(graphics, true);
				this.drawMenuList(graphics);
				break;

			case 20:
				drawSlots(graphics, true);
				/* draw the dialog if it is open */
				if (MenuScreen.dialogMode == 1)
				{
					this.game.drawSprites(graphics, this.game.frameSprites, 91,
						GameScreen.screenWidth >> 1, GameScreen.screenHeight, 0);

					/* draw the dialog box */
					this.dialog.drawWithArrows(graphics, sprites[1], sprites[2]);
				}
				break;

			case 21:
				drawSlots(graphics, true);

				/* draw the dialog if it is open */
				if (dialogMode == 1)
				{
					this.game.drawSprites(graphics, game.frameSprites, 91,
						GameScreen.screenWidth >> 1, GameScreen.screenHeight, 0);

					/* draw the dialog box */
					this.dialog.drawWithArrows(graphics, sprites[1], sprites[2]);
				}
				break;

			default:
		}
	}

	/* draws the menu items of the current page */
	public final void drawMenuList(Graphics g)
	{
		/* get the selected index of the list */
		int index = this.menu.selectedItem;

		/* scroll up to the selection if necessary */
		scrollOffset = index < scrollOffset ? index : scrollOffset;

		/* loop through the items to draw */
		for (int i = scrollOffset; i < scrollOffset + visibleRows; ++i)
		{
			/* set the color and font according to selection */
			if (index == i)
			{
				this.game.setFont(GameScene.highlightFont);
				g.setColor(0xFFFFFF);
			}
			else
			{
				this.game.setFont(GameScene.menuFont);
				g.setColor(0x5A3100);
			}

			int type = this.itemTypes[i];
			String label = null;

			if(type != 3){
				label = (String)this.items[i];

				/* the link item blinks */
				if(label.equals(menuPropertyText)){
					++flickerCounter;
					if(flickerCounter % 10 != 0){
						MenuScreen.drawItemLabel(g, (String)this.items[i], this.itemTypes[i], this.menu.getValue(i), this.menu.getMin(i), this.menu.getMax(i), this.originX + this.scrollX, this.originY + this.scrollY + (i - scrollOffset) * (this.game.rowHeight + GameScreen.rowSpacing));
					}else{
						flickerCounter = 0;
					}
				}else{
					MenuScreen.drawItemLabel(g, (String)this.items[i], this.itemTypes[i], this.menu.getValue(i), this.menu.getMin(i), this.menu.getMax(i), this.originX + this.scrollX, this.originY + this.scrollY + (i - scrollOffset) * (this.game.rowHeight + GameScreen.rowSpacing));
				}
			}else{
				/* option lists show their current choice */
				label = (String)((Object[])this.items[i])[this.menu.getValue(i)];
				MenuScreen.drawItemLabel(g, label, this.itemTypes[i], this.menu.getValue(i), this.menu.getMin(i), this.menu.getMax(i), this.originX + this.scrollX, this.originY + this.scrollY + (i - scrollOffset) * (this.game.rowHeight + GameScreen.rowSpacing));
			}
		}

		/* draw the up arrow unless the first item is selected */
		if (this.menu.selectedItem > 0)
			this.game.uiSprites[3].draw(g, this.originX + MenuScreen.listWidth / 2 + this.scrollX, this.originY + this.scrollY - this.game.uiSprites[3].height - 20, 0);

		/* draw the down arrow unless the last item is selected */
		if (this.menu.selectedItem < this.items.length - 1)
			this.game.uiSprites[4].draw(g, this.originX + MenuScreen.listWidth / 2 + this.scrollX, this.originY + this.scrollY + (this.game.rowHeight + GameScreen.rowSpacing) * this.visibleRows + 20, 0);

	}


	/***********************************************************************************
	 * Graphics Initialization
	 **********************************************************************************/

	public final void loadResources(int stage)
	{
		switch (stage)
		{
			/* font for the transition screens */
			case 0:
				this.transitionFont = SpriteLoader.loadSprites(6144, SpriteLoader.loadPalette(6146));
				break;

			/* the header and footer of the menu */
			case 1:
				this.footerSprites = SpriteLoader.loadSheet(4106);
				this.headerTextSprites = SpriteLoader.loadSheet(4107);
				break;

			/* the background image for the level select */
			case 2:
				this.backgroundImage = SpriteLoader.loadImage(4121);
				break;


			case 3:
				this.sprites = SpriteLoader.loadSheet(4105);
				break;
			case 4:
				break;

			case 5:
				break;

			case 6:
				this.game.setFont(GameScene.menuFont);
				this.menu = new MenuList(this);
				break;

			case 7:
				this.reelSprites = SpriteLoader.loadSheet(7170);
				this.game.loadAnimSet(7168);
				/* reel positions for the menu screens */
				this.menuPositions = new int[]
										{	this.reelSprites[30].x, this.reelSprites[30].y,
											this.reelSprites[31].x, this.reelSprites[31].y,
											this.reelSprites[32].x, this.reelSprites[32].y,
											this.reelSprites[33].x, this.reelSprites[33].y,
											this.reelSprites[34].x, this.reelSprites[34].y,
											this.reelSprites[35].x, this.reelSprites[35].y,
											this.reelSprites[36].x, this.reelSprites[36].y,
		 							  	 };
				/* reel positions for the level select */
				this.overlayPositions = new int[]
											{	this.reelSprites[37].x, this.reelSprites[37].y,
												this.reelSprites[38].x, this.reelSprites[38].y,
												this.reelSprites[39].x, this.reelSprites[39].y,
												this.reelSprites[40].x, this.reelSprites[40].y,
												this.reelSprites[41].x, this.reelSprites[41].y,
												this.reelSprites[42].x, this.reelSprites[42].y,
		 								  	};


				/* initialize the 7 reel animations */
				this.slotIds = new int[7];

				/* initialize the offsets for the reel animations */
				this.slotOffsets = new int[14];

				// Odd entries are y offsets, all starting at the top of the footer; x offsets
				// start at 0.
				for (int i = 1; i < this.slotOffsets.length; i += 2)
					this.slotOffsets[i] = GameScreen.screenHeight - this.footerSprites[0].height;

				// All ids are set to -1 first, so the uniqueness check in randomizeSlot sees no
				// stale ids.
				for (int i = 0; i < 7; ++i)
					this.slotIds[i] = -1;

				for (int i = 0; i < 7; ++i)
					this.randomizeSlot(i);

				break;

			case 8:
				byte[] saveData;
				// The save state record: byte 0 is the save state and byte 1 equal to 1 unlocks
				// the extra.
				if((saveData = GameScene.loadRecord(GameScene.LEVEL_RECORD_IDS[19]+1)) != null){
					this.game.saveState = saveData[0];
					if(saveData[1] == 1){
						this.game.startFromFirst = true;
					}
				}

				/* build the list of menu items */
				this.buildMainMenu();
				this.layoutItems();

				// With a language menu the language page opens first and the main page waits.
				if (GameScene.chooseLanguage)
				{
					this.menu.openPage(5, 0);
					return;
				}
				else
				{
					this.menu.openPage(1, 0);
				}

				break;
		}
	}


	/***********************************************************************************
	 * Event Handling
	 **********************************************************************************/

	public final void handleInput(int events, int page, int id, int value)
	{
		/* click sounds */
		if (this.currentScreen != 12 && id == 7 && (events & 6) != 0)
			this.game.playClickSound();

		/*** the menu listing has been updated ***/
		if ((events & 0x08) != 0)
		{
			this.items = this.menu.getPageItems();
			this.itemTypes = this.menu.getPageTypes();
			this.visibleRows = this.visibleItems;

			/* limit the number of lines drawn if the menu isn't that big */
			if (this.items.length < this.visibleItems)
				this.visibleRows = this.items.length;

			/* vertically center the list */
			this.scrollY = (MenuScreen.listHeight - (this.visibleRows * (this.game.rowHeight + GameScreen.rowSpacing) - GameScreen.rowSpacing)) / 2;

			/* main menu handling */
			if (this.currentScreen == 2)
			{
				if (page == 1)
					this.game.setSoftKeys(25, -1);
				else
					this.game.setSoftKeys(25, 24);
			}
		}
		/*** scrolling the list ***/
		if ((events & 0x20) != 0)
		{
			int listIndex = this.menu.selectedItem;

			// Keeps the selection on the last visible row when it moves past the window.
			if (this.visibleRows != 0)
				if (listIndex <= this.visibleRows - 1)
					this.scrollOffset = 0;
				else if (listIndex > this.visibleRows - 1)
					this.scrollOffset = listIndex - this.visibleRows + 1;
		}

		/*** item activated ***/
		if ((events & 0x01) != 0 && page != 4)
		{

			switch (id)
			{
				case 3:
					this.handleScreenChange(3, 0);
					break;

				case 4:
					this.handleScreenChange(14, 0);
					break;

				/* start game */
				case 5:
					// Without a save and with unplayed levels, the game starts directly; otherwise
					// the level select opens.
					if (this.game.saveState == 0 && this.itemCount != 20)
						this.pendingAction = 1;
					else
						this.handleScreenChange(11, 0);
					break;

				/* language */
				case 6:
					if(value == 0){
						GameScene.getInstance().setLanguage("en");
					}else if(value == 1){
						GameScene.getInstance().setLanguage("fr");
					}else if(value == 2){
						GameScene.getInstance().setLanguage("it");
					}else if(value == 3){
						GameScene.getInstance().setLanguage("de");
					}else if(value == 4){
						GameScene.getInstance().setLanguage("es");
					}else if(value == 5){
					    GameScene.getInstance().setLanguage("pt");
					}

					this.handleScreenChange(17, 0);
					break;

				/* text pages */
				case 8:
					if(!GameScene.bonusUnlocked){
						this.handleScreenChange(4, 19); break;
					} else {
						this.handleScreenChange(4, 19);
						break;
					}
				case 9:
					this.handleScreenChange(4, 21);
					break;
				case 10:
					this.handleScreenChange(4, 22);
					break;
				/* reset save data */
				case 11:
					this.handleScreenChange(13, 0);
					break;
				/* change language */
				case 13:
					this.handleScreenChange(16, 0);
					break;

				case 15:
					this.handleScreenChange(2, 0);
					this.pendingAction = 5;
					break;

				case 16:
					this.handleScreenChange(20, 0);
					break;
			}
		}

		/*** sound setting ***/
		if (id == 7 && page == 3)
		{
			if (value == 0){
				this.game.enableSound();
				game.setMode(0);
			} else {
				this.game.disableSound();
				GameScene.audioPlayer.stop();
			}
		}

		/*** vibration setting ***/
		if (id == 12 && page == 3)
			this.game.toggleHints();

		/* pass the event to the game */
		if (this.currentScreen == 12)
			this.game.handleInput(events, page, id, value);
	}

	/*** draw labels ***/
	private static void drawItemLabel(Graphics g, String item, int type, int value, int min, int max, int x, int y)
	{
		/* center the text along the y axis in the label */
		int textOffsetY = ((game.uiSprites[1].height - game.getFontHeight()) << 12) / 2 + (1 << 11) >> 12;

		int textOffsetX;

		int center = game.uiSprites[1].height / 2;

		/* left end of the label */
		game.uiSprites[0].draw(g, x, y, 0);

		/* center the text */
		if (type == 2)
			textOffsetX = (MenuScreen.listWidth - game.stringWidth(item) - 50) / 2;
		else
			textOffsetX = (MenuScreen.listWidth - game.stringWidth(item)) / 2 + 1;

		/* middle tiles and right end of the label */
		for (int i = 0; i < MenuScreen.labelTileCount; ++i)
			game.uiSprites[1].draw(g, x + GameScene.labelLeftWidth + i * GameScene.labelTileWidth, y, 0);

		game.uiSprites[2].draw(g, x + GameScene.labelLeftWidth + MenuScreen.labelTileCount * GameScene.labelTileWidth, y, 0);

		/* draw the text */
		game.drawString(g, item, x + textOffsetX, y + textOffsetY, 0);

		/* draw a progress bar if necessary */
		if (type == 2)
		{
			/* draw the background line and the position marker */
			g.fillRect(x + MenuScreen.listWidth - 50 - textOffsetX, y + center - 1, 50, 3);
			// The marker sits at (50 << 16) / (max - min) * value >> 16 pixels along the 50 pixel
			// bar, 16.16 fixed point; with min 1, max 3 and value 2 that is 1638400 / 2 * 2 >> 16
			// = 50, the right end. Equal min and max would divide by zero.
			g.fillRect(x + MenuScreen.listWidth - 50 - textOffsetX + ((50 << 16) / (max - min) * value >> 16) - 1,
				y + center - 3, 3, 7);
		}
	}

	/*** pick a random animation for a reel ***/
	private void randomizeSlot(int slot)
	{
		/* make sure that each reel is unique */
		boolean unique = false;
		Random rand = new Random();

		while (!unique)
		{
			// Reseeding from the clock each pass makes repeated picks in the same millisecond
			// equal, so the loop spins until the clock ticks over.
			rand.setSeed(System.currentTimeMillis());

			unique = true;

			/* generate a new number */
			this.slotIds[slot] = Math.abs(rand.nextInt() % 11) + 15;

			/* do not select an animation that is already used */
			for (int j = 0; j < 7; ++j)
			{
				if (slot != j && this.slotIds[slot] == this.slotIds[j])
					unique = false;
			}
		}

		/* set the animation going */
		this.game.startAnim(this.slotIds[slot], 7168, this.slotIds[slot] - 15);
	}

	/*** draw the background reels ***/
	private void drawSlots(Graphics graphics, boolean bubbles)
	{
		if (bubbles == false)
		{
			/* wipe the screen and draw 7 reels in a row */
			graphics.setColor(0);
			graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

			for (int i = 0; i < 7; ++i)
				this.game.drawSprites(graphics, this.reelSprites, this.slotIds[i], i * 30 + 10
								+ this.slotOffsets[i << 1], (GameScreen.screenHeight / 3 << 1)
								+ this.slotOffsets[(i << 1) + 1], 0);
		}
		else
		{
			/* pick the position table for the screen */
			int[] positions = null;

			if (this.currentScreen == 2 || this.currentScreen == 4 || this.currentScreen == 3 ||
				this.currentScreen == 14 || this.currentScreen == 13 || this.currentScreen == 16||
				this.currentScreen == 17 || this.currentScreen == 20 || this.currentScreen == 21)
				positions = this.menuPositions;
			else if (this.currentScreen == 11)
				positions = this.overlayPositions;

			// Six or seven reels, depending on the table; positions stays null on screens not
			// listed, so drawing there would fail.
			for (int i = 0; i < positions.length / 2; ++i)
			{
				this.game.drawSprites(graphics, this.reelSprites, this.slotIds[i],
					positions[i << 1] + this.slotOffsets[i << 1],
					positions[(i << 1) + 1] + this.slotOffsets[(i << 1) + 1]
					+ (this.currentScreen == 11 ? (70 * (458 - GameScreen.screenHeight) / 190) : 0), 0);
			}
		}
	}

	/* set up the touch zones for each screen */
	public final void updateTouchZones()
	{
		// Zones and keys are cleared first, so each screen adds only its own.
		this.game.clearKeyStates();
		this.game.disableKey((byte) 8);
		this.game.disableKey((byte) 2);
		this.game.disableKey((byte) 5);
		this.game.disableKey((byte) 18);
		this.game.disableKey((byte) 24);
		this.game.disableKey((byte) 20);
		this.game.disableKey((byte) 22);
		this.game.resetPointer();

		/* screens that act as one giant button */
		if (this.currentScreen == 8 || this.currentScreen == 9 || this.currentScreen == 18)
		{
			this.game.setClipEnabled(false);
			this.game.addRegion(0, 0, GameScreen.screenWidth, GameScreen.screenHeight, (byte) 8);
			return;
		}

		/* list screens get scroll buttons */
		if (this.currentScreen == 2 || this.currentScreen == 12 || this.currentScreen == 17)
		{
			int left, top, bottom;

			/* get the size of the button */
			short w = this.game.uiSprites[4].width;
			short h = this.game.uiSprites[3].height;

			/* get the center of the list */
			left = this.originX + MenuScreen.listWidth / 2 + this.scrollX - w / 2;

			/* compute the top and bottom */
			top = this.originY + this.scrollY - this.game.uiSprites[3].height - h;
			// Bottom of the last visible row; the down arrow zone sits below it.
			bottom = this.originY + this.scrollY + (this.game.rowHeight + GameScreen.rowSpacing) * this.visibleRows;

			/* the touch areas are bigger than the buttons */
			w += 40;
			h += 30;

			// Zones are 40 wide and 30 tall beyond the button, offset by 20 and 15 to centre them.
			this.game.addRegion(left - 20, top - 15 - 20, w, h, (byte) 18);
			this.game.addRegion(left - 20, bottom - 15 + 20, w, h, (byte) 24);

			/* clip the touch area to the list */
			this.updateClip();

			return;
		}

		if (this.currentScreen == 11)
		{
			this.game.disableKey((byte) 2);
			this.game.disableKey((byte) 5);
			this.game.disableKey((byte) 20);
			this.game.disableKey((byte) 22);
			this.game.disableKey((byte) 21);
			this.game.disableKey((byte) 18);
			this.game.setClipEnabled(false);

			int w = this.sprites[15].width * 3;
			int h = this.sprites[15].height * 3;
			// The zone is placed 425 pixels below the footer top, plus the same shift as the level
			// select.
			int y = 400 + 25 + (GameScreen.screenHeight - this.footerSprites[0].height
								+ 70 * (458 - GameScreen.screenHeight) / 190);

			this.game.addRegion(this.sprites[15].x - this.sprites[15].width, y, w, h, (byte) 20);
			this.game.addRegion(this.sprites[17].x - this.sprites[15].width, y, w, h, (byte) 22);
		}
	}

	public final void enableClip()
	{
		this.game.resetPointer();
		this.game.disableKey((byte) 2);
		this.game.disableKey((byte) 5);
		this.game.disableKey((byte) 20);
		this.game.disableKey((byte) 22);
		this.game.disableKey((byte) 21);
		this.game.disableKey((byte) 18);

		this.game.setClipEnabled(true);

		/* clip to the screen above the bottom bar */
		int sw = GameScreen.screenWidth;
		int sh = GameScreen.screenHeight - GameScreen.bottomBarHeight;

		// The clip is only reset when it changes.
		if (0 != this.clipX || 0 != this.clipY || sw != this.clipWidth || sh != this.clipHeight)
		{
			this.clipX = 0;
			this.clipY = 0;
			this.clipWidth = sw;
			this.clipHeight = sh;

			this.game.setClipRect(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
		}
	}

	private void updateClip()
	{
		this.game.resetPointer();

		this.game.setClipEnabled(true);

		/* set the clipping area for the list */
		int x = this.originX + this.scrollX;
		// The clip starts 5 pixels above the list.
		int y = this.originY + this.scrollY - 5;
		int width = MenuScreen.listWidth;
		int height = this.visibleRows * (this.game.rowHeight + GameScreen.rowSpacing);

		if (x != this.clipX || y != this.clipY || width != this.clipWidth || height != this.clipHeight)
		{
			this.clipX = x;
			this.clipY = y;

			this.clipWidth = width;
			this.clipHeight = height;

			this.game.setClipRect(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
		}
	}

	/*** select the touched row, or accept it if already selected ***/
	public final void selectTouchedRow()
	{
		int dragY = game.getPointerY();

		game.resetPointer();

		// Maps the touch Y to a row: rows span clipHeight evenly, so with 5 visible rows, clipY
		// 100, clipHeight 250 and dragY 175, the row is scrollOffset + 5*75/250 = scrollOffset +
		// 1. Relies on updateClip having run for this list; a clipHeight of zero would divide by
		// zero.
		int touchedRow = this.scrollOffset + (this.visibleRows * (dragY - this.clipY) / this.clipHeight);

		/* only rows of the list count */
		if (touchedRow >= 0 && touchedRow < this.menu.itemCount)
		{
			/* if the item was already selected, accept */
			if (this.menu.selectedItem == touchedRow)
			{
				// Touching the row that is already highlighted acts as a select key, so a second
				// tap activates the item.
				this.press(16);
				return;
			}

			/* highlight the touched row */
			this.menu.selectedItem = touchedRow;
		}
	}

	/*** reset the drag state ***/
	public final void resetDrag(int index)
	{
		// -1 marks no anchor; the next drag sets it.
		this.dragAnchor = -1;
	}

	/*** turn vertical drags into scroll key presses ***/
	public final void handleDrag()
	{
        int dragCurrentY = game.getPointerY();
        if (dragAnchor == -1)
        {
            dragAnchor = dragCurrentY;
        }
        int dragDeltaY = dragCurrentY - dragAnchor;
        // Every 15 pixels of drag sends one scroll key press and moves the anchor, so a long drag
        // steps through rows.
        if (dragDeltaY > 15)
        {
            game.pressKey((byte) 18);
            game.releaseKey((byte) 18);
            dragAnchor = dragCurrentY;
        }
        else
        {
            if(dragDeltaY < -15)
            {
            	game.pressKey((byte) 24);
            	game.releaseKey((byte) 24);

            	dragAnchor = dragCurrentY;
            }
        }
	}
}
