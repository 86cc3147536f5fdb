import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameScene extends GameScreen implements KeyListener, Runnable {
    private Image backgroundImage;
    private int frameCounter;
    private int scrollOffset;
    private int scrollStep = 20;
    private static byte keyCodeA;
    private static byte keyCodeB;
    private int selectedItem = -1;
    private int selectedSub = -1;
    private Sprite[] footerSprites;
    private boolean dirty;
    private int clipX;
    private int clipY;
    private int clipWidth2;
    private int clipHeight2;
    private int mapWidth;
    private int mapHeight;
    private byte[] cellData;
    private short[] cellIndexes;
    private boolean dirty2;
    private int gridX;
    private int gridY;
    private int gridW;
    private int gridH;
    private byte keyCache;
    private int[] counters;
    private int cellSize;
    private boolean[] blocked2;
    private boolean[] blocked3;
    private boolean[] blocked;
    private short minIndex;
    private short maxIndex;
    public static boolean demoMode = false;
    private static String demoUrl = null;
    public static int demoGameLimit = 2;
    private int menuIndex;
    private boolean loaded = false;
    public static boolean firstRun = true;
    public static boolean boostEnabled = false;
    public static MenuPanel audioPlayer;
    protected static GameScene instance;
    public HudPanel hudPanel;
    private Sprite[] hudSprites;
    static Sprite[] menuSprites;
    static Sprite[] textGlyphs;
    static Sprite[] iconSprites;
    private Sprite[] titleSprites;
    private Sprite[] buttonSprites;
    private Sprite[] arrowSprites;
    private Sprite[] panelSprites;
    static Sprite[] levelSprites;
    static Sprite[] itemSprites;
    static Sprite[] effectSprites;
    private Sprite[] frameSprites;
    private Sprite[] backgroundSprites;
    private int spriteCount;
    static int loadedSet;
    private Sprite[] cursorSprites;
    static Sprite[] numberSprites;
    static Sprite[] starSprites;
    private int lastMode;
    private int targetX;
    private int targetY;
    int cameraX = 0;
    private int cameraY = 0;
    private int cameraZoom;
    private int shakeTimer = 0;
    public boolean levelComplete = false;
    public Sprite[] playerSprites;
    static int worldWidth;
    static int worldHeight;
    int viewX;
    int viewY;
    private Hud hud;
    private boolean gameOver = false;
    private boolean confirmVisible = false;
    private boolean isMenuOpen = false;
    String timeText;
    private TextPager infoPager;
    public static final int[] SLOT_OFFSETS = {18432, 14336, 26624, 22528, 10240, 19456, 15360, 27648, 23552, 11264, 20480,
            16384, 28672, 24576, 12288, 21504, 17408, 29696, 25600, 13312};
    private String[] menuLabels = new String[2];
    private boolean forceRedraw = false;
    private int[] slotValues = new int[4];
    private int[][] slotPositions = new int[4][2];
    private int[][] slotTargets = new int[4][2];
    private int[] slotTimers = new int[4];
    private int[] slotStates = new int[4];
    private Effect[] effects;
    public int bonusCount = 0;
    boolean scoreChanged = false;
    static int selectedLevel;
    private long lastFrameTime;
    private long frameStartTime;
    private int recoilX;
    private int recoilY;
    private static boolean resourcesLoaded = false;
    private static byte currentLanguage = -1;
    public static LocoRocoMIDlet gameMidlet;
    private int tutorialStep = 0;
    private boolean tutorialShown = false;
    private int messageX;
    private int messageY;
    private int messageSpeed = 10;
    public boolean musicOn = false;
    private int messageTimer;
    private static boolean assetsReady = false;
    private Sprite[] popupSprites;
    private int popupX;
    private int popupY;
    private int popupWidth;
    private int popupHeight;
    private int popupState;
    private int popupTimer;
    private boolean leftPressed;
    private boolean rightPressed;
    private boolean upPressed;
    private boolean downPressed;
    private boolean firePressed;
    private Image titleImage;
    private GameView gameView;
    private Vector actions = new Vector();
    public static int totalScore;
    private static int bestScore;
    private static int lastScore;
    int offsetX = -1212;
    private int offsetY = -840;
    private int tiltAngle;
    public static boolean levelUnlocked = false;
    public static int currentLevel;
    private Input input;
    private int coinTotal;
    private int coinsA = 0;
    private int coinsB = 0;
    private int coinsC = 0;
    private static int sessionCount = 0;
    private long pauseStartMillis = 0L;
    public static long playTimeMillis = 0L;
    private int resultIndex;
    public static boolean newRecord = false;
    private Popup popup;
    private int popupIndex;
    public Sprite[] dialogSprites;
    private TextPager confirmDialog;
    private int dialogX;
    private int dialogY;
    private Sprite[] resultSprites;
    private boolean resultShown;
    private Notice notice;
    private int phase = -1;
    private int nextState = -1;
    private int phaseTimer = 0;
    private boolean exitRequested = false;
    private boolean restartRequested = false;
    private boolean firstFrame = true;
    public static boolean multiLocale = false;
    public static boolean localeChosen = false;
    private static String languageCode = "";
    private int textX;
    private int textY;
    public static boolean soundEnabled = true;
    private static int languageIndex;
    private static boolean cheatMode = false;
    private Sprite[] languageSprites;
    private char[] textChars;
    private Font font;
    private short[] textOffsets;
    private int[][] lineBreaks;
    private byte[][] textData;
    private int[][] lineWidths;
    private char[][] textLines;
    private int[][] textPositionsX;
    private int[][] textPositionsY;
    private int[][] textColors;
    private char[][] titleLines;
    private char[][] bodyLines;
    private DataInputStream textStream;
    private short[] animStates;
    private int textLength;
    private byte[] dataBuffer;
    private byte[] loadBuffer;
    private boolean textLoaded;
    private boolean textDirty;
    public volatile boolean running;
    public static byte[] recordData;
    private static byte[] recordBuffer;
    public static int recordSize;
    private static int recordOffset;
    private int hitX;
    private int hitY;
    private int frameDeltaMillis;
    private int dialogTime;
    private int maxFrameMillis;
    protected volatile int pendingLevel;
    private int playerCount;
    protected volatile long lastTick;
    public int pointerX;
    public int pointerY;
    private final Object lock = new Object();
    public volatile boolean notShown;
    private volatile boolean paintPending;
    static Thread gameThread;
    protected volatile boolean threadRunning;
    private int centerX;
    private int centerY;
    private int halfWidth;
    private int halfHeight;
    public boolean quitRequested;
    boolean repaintNeeded;
    private boolean sizeChanged;
    MenuPanel effectPlayer;
    private byte[] stringData;
    private char[] stringChars;
    private long loadStartTime;
    private static int[] lookupTable;
    private static int lookupSize;
    public static boolean debugDraw = false;
    private static Image bufferImage = null;
    private static Graphics bufferGraphics = null;
    private static Graphics screenGraphics = null;
    private static int startSetting = LocoRocoMIDlet.initialSetting;
    private int lastKey = -1;
    private Image dualImage;
    private boolean dualMode;

    /**
     * Publishes this instance and hands it to Rider2 and Car before any field below is set, so
     * anything they read from it during those calls still holds default values.
     */
    public GameScene(MIDlet midlet) {
        instance = this;
        gameMidlet = (LocoRocoMIDlet) midlet;
        Rider2.setScene(this);
        Car.setWorld(this);
        // Slots 27 and 29 are the soft-key codes that setSelection registers touch regions under,
        // so the left and right keys must be mapped here first.
        keyCodeMap[27] = LocoRocoMIDlet.leftKeyCode;
        keyCodeMap[29] = LocoRocoMIDlet.rightKeyCode;
        // On devices with reversed soft keys the two codes are swapped here, and setSelection
        // swaps its indices too, so each label stays on the side its key is on.
        if (LocoRocoMIDlet.softkeyReversed) {
            byte swap = keyCodeMap[27];
            keyCodeMap[27] = keyCodeMap[29];
            keyCodeMap[29] = swap;
        }
        this.recoilX = 850;
        this.recoilY = 2850;
        this.font = Font.getFont(0, 0, 0);
        this.dataBuffer = new byte[128];
        this.loadBuffer = new byte[128];
        this.hitX = -1;
        this.hitY = -1;
        this.frameDeltaMillis = 10;
        this.dialogTime = 10;
        this.maxFrameMillis = 100;
        this.pendingLevel = -1;
        this.playerCount = 2;
        System.currentTimeMillis();
        this.blocked = new boolean[128];
        this.blocked2 = new boolean[128];
        this.blocked3 = new boolean[128];
        notShown = true;
        int width = gameWidth;
        int height = gameHeight;
        int left = width;
        int top = height;
        this.centerX = left;
        this.centerY = top;
        this.halfWidth = width - left;
        this.halfHeight = height - top;
        // Adding one to a negative difference makes the shift below round toward zero: -3 becomes
        // -2, then -1, where -3 >> 1 alone would give -2.
        if (this.halfWidth < 0) {
            ++this.halfWidth;
        }

        if (this.halfHeight < 0) {
            ++this.halfHeight;
        }

        this.halfWidth >>= 1;
        this.halfHeight >>= 1;
        // dualMode turns on for any width other than 360, even when loading the image fails and
        // dualImage stays null.
        if (this.getWidth() != 360) {
            try {
                this.dualImage = Image.createImage("/dual.png");
            } catch (Exception ignored) {
            }

            this.dualMode = true;
        }

    }

    /**
     * index1 labels the left soft key and index2 the right; -1 removes that key's label and touch
     * region. Only the side whose index changed is rebuilt.
     */
    public final void setSelection(int index1, int index2) {
        if (LocoRocoMIDlet.softkeyReversed) {
            int swap = index1;
            index1 = index2;
            index2 = swap;
        }

        if (this.selectedItem != index1 || this.selectedSub != index2) {
            if (this.selectedItem != index1) {
                this.selectedItem = index1;
                if (this.selectedItem != -1) {
                    this.menuLabels[0] = this.getString(index1);
                    this.addRegion(0, playHeight, gridLeft, bottomBarHeight, (byte)27);
                } else {
                    this.menuLabels[0] = null;
                    this.removeRegion((byte)27);
                }
            }

            if (this.selectedSub != index2) {
                this.selectedSub = index2;
                if (this.selectedSub != -1) {
                    this.menuLabels[1] = this.getString(index2);
                    this.addRegion(gridRight, playHeight, gridLeft, bottomBarHeight, (byte)29);
                } else {
                    this.menuLabels[1] = null;
                    this.removeRegion((byte)29);
                }
            }
        }
    }

    public final void setForceRedraw(boolean forceRedraw) {
        this.forceRedraw = forceRedraw;
    }

    public final void handleCommand(int paramInt) {
        if (paramInt == 0) {
            keyCodeA = 20;
            keyCodeB = 22;
            this.animStates = growShortArray(this.animStates, 752);
            Rider.init(this.actions);
            Trig.init();
            Pickups.init(this.actions);
            Springs.init(this.actions);
            Layers.init(this.actions);
            this.gameView = new GameView();
            this.dialogTime = 35;
            this.nextState = 5;
            String s;
            // Any value other than "true", or no property, leaves boostEnabled as it was.
            if ((s = gameMidlet.getAppProperty("LocoRoco-Control")) != null && s.equalsIgnoreCase("true")) {
                boostEnabled = true;
            }
            boostEnabled = true;
            String s1;
            if ((s1 = gameMidlet.getAppProperty("Glu-Locale")) != null) {
                // "multi" turns on language choice; any other value is kept verbatim as the
                // language code.
                if (s1.equalsIgnoreCase("multi")) {
                    multiLocale = true;
                } else {
                    languageCode = s1;
                }
            }
            String s2;
            if ((s2 = gameMidlet.getAppProperty("Glu-Cheats-Enable")) != null && s2.equalsIgnoreCase("true")) {
                cheatMode = true;
            }

            // A missing or non-numeric Glu-Wap-Type leaves 0, which never enables demo mode.
            int wapType = 0;
            try {
                wapType = Integer.parseInt(gameMidlet.getAppProperty("Glu-Wap-Type"));
            } catch (Exception ignored) {
            }

            String s3;
            if (wapType == 2) {
                // Demo mode needs the type to be 2, Glu-Demo-Enabled "true" and a non-empty
                // Glu-Demo-URL, all three together.
                if ((s3 = gameMidlet.getAppProperty("Glu-Demo-Enabled")) != null && s3.equalsIgnoreCase("true") && (demoUrl = gameMidlet.getAppProperty("Glu-Demo-URL")) != null && !demoUrl.equals("")) {
                    demoMode = true;
                    String s4;
                    if ((s4 = gameMidlet.getAppProperty("Glu-Demo-Game-Limit")) != null && !s4.equals("")) {
                        try {
                            int limit;
                            // Only a positive limit replaces the default of 2; zero, negatives and
                            // parse errors keep it.
                            if ((limit = Integer.parseInt(s4)) > 0) {
                                demoGameLimit = limit;
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }
            }

            audioPlayer = new MenuPanel(this, 5);
            audioPlayer.setActive(true);
        } else if (paramInt == 1) {
            if (this.musicOn) {
                this.musicOn = false;
                if (this.phase == 1 && this.hudPanel != null) {
                    this.hudPanel.menu.refreshItem(7);
                }

                if (this.phase > 1 && this.hud != null) {
                    this.hud.refreshItem(4);
                }
            }

            // Add the time spent since play resumed to the running total
            if (!this.gameOver && this.phase == 2 && HudPanel.pendingEvent == -1) {
                playTimeMillis += System.currentTimeMillis() - this.pauseStartMillis;
                this.timeText = formatTime((int)playTimeMillis);
            }

            // The current dialogTime is kept in frameDeltaMillis before being reset to 35. Setting
            // gameOver also stops command 5 from restarting music until play resumes.
            if (this.phase == 2 || this.phase == 9 || this.phase == 10) {
                this.frameDeltaMillis = this.dialogTime;
                this.quitRequested = true;
                this.dialogTime = 35;
                this.maxFrameMillis = 100;
                this.gameOver = true;
                this.hudPanel.suspend();
                this.confirmVisible = false;
                this.isMenuOpen = false;
                HudPanel.pendingEvent = -1;
            }

            silenceAudio();
        } else if (paramInt == 5) {
            // Music is restarted only when no menu, confirmation or busy HUD panel covers the
            // game.
            if (!this.gameOver && !this.isMenuOpen && !this.confirmVisible && (this.hudPanel == null || !this.hudPanel.busy)) {
                this.setMode(this.lastMode);
            }
        }

        // Runs for every command, after this class has handled it.
        super.handleCommand(paramInt);
    }

    public static boolean isSoundEnabled() {
        return soundEnabled;
    }

    // Writes a record; when that fails, shows an error dialog and returns false
    private boolean saveRecord(int recordId, byte[] data) {
        if (!writeRecord(recordId, data)) {
            // Dialog sprites are loaded once, on the first failed save, and reused afterwards.
            if (dialogSprites == null) {
                dialogSprites = SpriteLoader.load(7171);
                this.preloadSprites(7169);
            }

            this.startAnimation(91, 7169, 4);
            this.setGlyphs(textGlyphs);
            // The box starts gameHeight below sprite 4's bottom edge; its height is the gap
            // between sprite 4's bottom and sprite 5's top, its width is sprite 4's width.
            int i1 = gameHeight + dialogSprites[4].y + dialogSprites[4].height;
            int i2 = dialogSprites[4].x;
            int i3 = dialogSprites[5].y - dialogSprites[4].y - dialogSprites[4].height;
            int i4 = dialogSprites[4].width;
            this.confirmDialog = null;
            this.confirmDialog = new TextPager(this, textGlyphs, this.getString(76), i2, i1, i4, i3, 3);
            // Only the right soft key is offered, to dismiss the error.
            this.setSelection(-1, 23);
            this.phase = 11;
            return false;
        } else {
            return true;
        }
    }

    /**
     * The flag flips even if the save fails; the setting is stored as one byte, 1 for on and 0 for
     * off, under record 20.
     */
    public final void toggleSound() {
        soundEnabled = !soundEnabled;
        recordBuffer = new byte[1];
        recordOffset = 0;
        byte[] data = new byte[1];
        if (soundEnabled) {
            data[0] = 1;
        } else {
            data[0] = 0;
        }
        saveRecord(20, data);
    }

    public final void enableMusic() {
        musicOn = true;
    }

    public final void disableMusic() {
        musicOn = false;
    }

    public final void toggleMusic() {
        if (musicOn) {
            musicOn = false;
            return;
        }
        musicOn = true;
    }

    public final void setMode(int mode) {
        lastMode = mode;
        // Everything loaded is dropped first, so at most one mode's track is held at a time. Modes
        // outside 0 to 3 load nothing, but play is still called when music is on.
        audioPlayer.unload(-1);
        switch (mode) {
            case 0:
                audioPlayer.load(0, 9219, -1, 0);
                break;
            case 1:
                audioPlayer.load(1, 9218, -1, 0);
                break;
            case 2:
                audioPlayer.load(2, 9216, 1, 0);
                break;
            case 3:
                audioPlayer.load(3, 9217, -1, 0);
                break;
            default:
                break;
        }
        if (musicOn) {
            audioPlayer.play(mode);
        }
    }

    private static void silenceAudio() {
        audioPlayer.stop();
    }

    // Formats milliseconds as m:ss:hh
    public static String formatTime(int millis) {
        String second = null;
        // Example: 75430 ms gives hundredths 43, seconds 15, minutes 1, so "1:15:43". Hundredths
        // and seconds are padded to two digits; minutes are not.
        int mills = millis % 1000 / 10;
        int seconds = millis / 1000 % 60;
        int minutes = millis / 1000 / 60;
        String string1 = String.valueOf(mills);
        if (mills < 10) {
            string1 = new StringBuffer().append("0").append(string1).toString();
        }

        String secondsText = new StringBuffer().append(String.valueOf(seconds)).append(":").append(string1).toString();
        if (seconds < 10) {
            secondsText = new StringBuffer().append("0").append(secondsText).toString();
        }

        second = new StringBuffer().append(String.valueOf(minutes)).append(":").append(secondsText).toString();
        return second;
    }

    private void drawScore(Graphics g, int type, int nextY) {
        int score = 0;

        // Every element of actions must be a Rider, or the cast throws; riders whose kind equals
        // Rider.excludedKind add no weight.
        for (int i3 = 0; i3 < this.actions.size(); ++i3) {
            if (((Rider)this.actions.elementAt(i3)).kind != Rider.excludedKind) {
                score += ((Rider)this.actions.elementAt(i3)).weight;
            }
        }

        this.setGlyphs(hudSprites);
        // The number sits 8 pixels right of background sprite 0 and is centred on it vertically,
        // using the first HUD glyph's height.
        this.drawString(g, Integer.toString(score), this.backgroundSprites[0].x + this.backgroundSprites[0].width + 8, this.backgroundSprites[0].y + (this.backgroundSprites[0].height >> 1) - (hudSprites[0].height >> 1), 0);
        this.backgroundSprites[0].draw(g, 0, 0, 0);
    }

    /**
     * The rider is registered in actions before it is returned, so it is already counted by
     * drawScore.
     */
    public final Rider addEntity(int index, int x, int y) {
        Rider actor = new Rider(index, x, y, this);
        this.actions.addElement(actor);
        return actor;
    }

    public final Rider addEntity(int index, int x, int y, int col, int[] counts, int cols, int rows) {
        Rider actor = new Rider(index, x, y, col, counts, cols, rows, this);
        this.actions.addElement(actor);
        return actor;
    }

    public static GameScene getInstance() {
        return instance;
    }

    public final void incrementTapCount() {
        ++this.coinsA;
    }

    public final void incrementShakeCount() {
        ++this.coinsC;
    }

    public final boolean isKeyHeld(int index, int x, int scale) {
        return this.input.checkKey(index, scale);
    }

    public final boolean isKeyPressed(int bodyId) {
        return this.input.checkKey(bodyId);
    }

    // Rotates the rectangle's corners about the origin (12-bit fixed point) and tests them against the screen
    public final boolean isInView(int left, int top, int right, int bottom, int originX, int originY, int angle) {
        int screenCenterX = clipWidth / 2;
        int screenCenterY = clipHeight / 2;
        int cos = Trig.cos(angle);
        int sin = Trig.sin(angle);
        int x1 = left - originX;
        int y1 = top - originY;
        int x2 = right - originX;
        int y2 = bottom - originY;
        int topLeftX = (x1 * cos - y1 * sin + 2048 >> 12) + screenCenterX;
        int topLeftY = (x1 * sin + y1 * cos + 2048 >> 12) + screenCenterY;
        int bottomRightX = (x2 * cos - y2 * sin + 2048 >> 12) + screenCenterX;
        int bottomRightY = (x2 * sin + y2 * cos + 2048 >> 12) + screenCenterY;
        int topRightX = (x2 * cos - y1 * sin + 2048 >> 12) + screenCenterX;
        int topRightY = (x2 * sin + y1 * cos + 2048 >> 12) + screenCenterY;
        int bottomLeftX = (x1 * cos - y2 * sin + 2048 >> 12) + screenCenterX;
        int bottomLeftY = (x1 * sin + y2 * cos + 2048 >> 12) + screenCenterY;
        // The sign of the angle chooses which corner is tested against each screen edge. The
        // method returns false only when a tested corner lies wholly beyond an edge, so true means
        // the rectangle was not ruled out.
        if (angle < 0) {
            if (topLeftX > clipWidth) {
                return false;
            }

            if (bottomRightX < 0) {
                return false;
            }

            if (topRightY > clipHeight) {
                return false;
            }

            if (bottomLeftY < 0) {
                return false;
            }
        } else if (angle > 0) {
            if (bottomLeftX > clipWidth) {
                return false;
            }

            if (topRightX < 0) {
                return false;
            }

            if (topLeftY > clipHeight) {
                return false;
            }

            if (bottomRightY < 0) {
                return false;
            }
        } else {
            if (x1 * 100 / 100 + screenCenterX > clipWidth) {
                return false;
            }

            if (x2 * 100 / 100 + screenCenterX < 0) {
                return false;
            }

            if (y1 * 100 / 100 + screenCenterY > clipHeight) {
                return false;
            }

            if (y2 * 100 / 100 + screenCenterY < 0) {
                return false;
            }
        }

        return true;
    }

    /**
     * The rider and the input both get the same layers object.
     */
    public final void bindSprite(Rider rider, Layers layers) {
        rider.bind(layers);
        this.input.bind(layers);
    }

}
