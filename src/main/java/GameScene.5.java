import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runs the whole game on one thread. Each frame updates the current phase, then draws it. Phases
 * are: 1 menu, 2 play, 3 and 4 cutscenes 0 and 1, 5 menu loading, 6 level loading, 7 and 8
 * one-frame relays, 9 results, 10 end text, 11 text page.
 */
public final class GameScene extends GameScreen implements KeyListener, Runnable {
    private Image logoImage;
    private int logoWidth;
    private int logoHeight;
    private int logoOffsetY = 20;
    private static byte keyLeft;
    private static byte keyRight;
    private Sprite[] menuBackground;
    private boolean inputReady;
    private int lastWidth;
    private int lastHeight;
    private byte[] keyBytes;
    private short[] keyDurations;
    private byte pointerAction;
    private int[] keyCodes;
    private boolean[] keysDown;
    private boolean[] keysWereDown;
    private short keyFlags;
    public static boolean trialMode = false;
    private static String moreGamesUrl = null;
    public static int trialLevels = 2;
    private boolean keyLatch = false;
    public static boolean hintsActive = true;
    public static boolean altControls = false;
    public static MenuPanel audioPlayer;
    protected static GameScene instance;
    public MenuScreen hudPanel;
    private Sprite[] spritesA;
    static Sprite[] fontAlt;
    static Sprite[] fontDialog;
    static Sprite[] fontSmall;
    private Sprite[] resultSprites;
    private Sprite[] resultFontSmall;
    private Sprite[] resultFontLarge;
    private Sprite[] endFont;
    static Sprite[] riderSprites;
    static Sprite[] effectSprites;
    static Sprite[] extraSprites;
    private Sprite[] propSprites;
    private Sprite[] tileSprites;
    private int backgroundColor;
    private Sprite[] objectSprites;
    static Sprite[] fruitSprites;
    static Sprite[] creatureSprites;
    private int musicTrack;
    private int fadeMode;
    private int fadeTime;
    private int fadeAlpha = 0;
    private int loadStep;
    private int fadeDuration = 0;
    public boolean menuLocked = false;
    public Sprite[] uiSprites;
    static int uiCornerWidth;
    static int uiBarWidth;
    int uiBarHeight;
    int uiEndWidth;
    private StatusTracker pauseMenu;
    private boolean menuOpen = false;
    private boolean textOpen = false;
    private boolean confirmOpen = false;
    String timeText;
    private TextPager dialog;
    /**
     * Indexed by level number (0 to 19). Entry 0 is also the one level where hints can stay
     * active, and entry 19 plus 1 holds the unlock progress.
     */
    public static final int[] LEVEL_RECORD_IDS = {18432, 14336, 26624, 22528, 10240, 19456, 15360, 27648, 23552, 11264, 20480,
            16384, 28672, 24576, 12288, 21504, 17408, 29696, 25600, 13312};
    private String[] softKeyLabels = new String[2];
    private boolean softKeyBar = false;
    private int[] groupTimers = new int[4];
    private int[][] groupPositions = new int[4][2];
    private int[][] groupTargets = new int[4][2];
    private int[] groupActive = new int[4];
    private int[] groupAnims = new int[4];
    private Burst[] particles;
    public int unlockedLevel = 0;
    boolean startFromFirst = false;
    static int comboTimer;
    private long drawTimeMillis;
    private long updateTimeMillis;
    private int scatterVelX;
    private int scatterVelY;
    private static boolean pointerPending = false;
    private static byte lastPointerAction = -1;
    private int jumpCharge = 0;
    private boolean loadPending = false;
    private int levelId;
    private int worldIndex;
    private int barHeight = 10;
    public boolean soundOn = false;
    private int jumpCooldown;
    private static boolean showMenuNext = false;
    private Sprite[] loadingSprites;
    private int resultFruit;
    private int resultFruitTotal;
    private int resultFriends;
    private int resultRiders;
    private int resultScore;
    private int resultTime;
    private boolean newFruitRecord;
    private boolean newFriendRecord;
    private boolean newRiderRecord;
    private boolean newScoreRecord;
    private boolean newTimeRecord;
    private Image resultTitle;
    private Popup popup;
    private Vector riders = new Vector<>();
    public static int cameraAngle;
    private static int tiltHoldTime;
    private static int tiltAngle;
    int cameraX = -1212;
    private int cameraY = -840;
    private int frameCounter;
    public static boolean scattering = false;
    public static int scatterTimer;
    private Level level;
    private int recordId;
    private int fruitCount = 0;
    private int friendCount = 0;
    private int bonusCount = 0;
    private static int medalCount = 0;
    private long levelStartMillis = 0L;
    public static long playTimeMillis = 0L;
    private int holdTime;
    public static boolean singing = false;
    private Hint hint;
    private int hintStage;
    public Sprite[] hudLayers;
    private TextPager hintPager;
    private int goalStage;
    private int goalTime;
    private Sprite[] goalSprites;
    private boolean goalReached;
    private Cutscene cutscene;
    private int phase = -1;
    private int nextState = -1;
    private int levelNumber = 0;
    private boolean advanceLevel = false;
    private boolean backToMap = false;
    private boolean firstLaunch = true;
    public static boolean chooseLanguage = false;
    private static String languageCode = "";
    private int riderCount;
    private int fruitTotal;
    public static boolean hintsOn = true;
    private static int exitDirection;
    private static boolean allowQuit = false;
    private char[][] textLines;
    private boolean anyKeyReleased;
    private boolean anyKeyPressed;
    public volatile boolean stopRequested;
    public static byte[] recordData;
    private static byte[] saveBuffer;
    public static int readOffset;
    private static int writeOffset;
    private int frameDeltaMillis;
    private int minFrameMillis;
    private int maxFrameMillis;
    protected volatile int threadState;
    private int suspendState;
    protected volatile long lastTickMillis;
    public volatile boolean fullRepaint;
    private volatile boolean clearBorders;
    static Thread gameThread;
    protected volatile boolean started;
    private int frameWidth;
    private int frameHeight;
    private int frameLeft;
    private int frameTop;
    public boolean resetTiming;
    MenuPanel musicPlayer;
    private long lastFrameMillis;
    private static int cheatCode;
    public static boolean cheatActive = false;
    private static Image bufferImage = null;
    private static Graphics offscreenGraphics = null;
    private static Graphics screenGraphics = null;
    private static int slowFrameMillis = LocoRocoMIDlet.idleThreshold;
    private int splashId = -1;
    private Image splashImage;
    private boolean splashMode;

    public final void run() {
        // The buffer is sized to the screen as it is when the thread starts.
        if (LocoRocoMIDlet.useDoubleBuffer) {
            bufferImage = Image.createImage(screenWidth, screenHeight);
            offscreenGraphics = bufferImage.getGraphics();
        }
        lastWidth = screenWidth;
        lastHeight = screenHeight;

        // wait until the starting thread hands over
        if (threadState != -1 && !stopRequested) {
            // This waits until the starting thread sets threadState to 2, then takes it as -1
            // under the gameThread lock and pauses 100 ms before the first command.
            while (true) {
                synchronized (gameThread) {
                    if (threadState != 2) {
                        continue;
                    }
                    threadState = -1;
                }
                try {
                    Thread.sleep(100L);
                    break;
                } catch (Throwable throwable) {
                    break;
                }
            }
        }

        started = true;
        handleCommand(0);

        while (!stopRequested) {
            while (threadState != -1) {
                // handleCommand(1) runs once per suspension, and suspendState records that it did.
                if (suspendState != 1) {
                    handleCommand(1);
                    suspendState = 1;
                }
                if (threadState == 1) {
                    threadState = -1;
                }
                while (threadState == 2 && isShown()) {
                    int hiddenMillis = (int) (System.currentTimeMillis() - lastTickMillis);
                    // While threadState is 2, handleCommand(2) and (5) wait until 750 ms have
                    // passed since lastTickMillis. The music is stopped first.
                    if (hiddenMillis < 750) {
                        try {
                            Thread.sleep(250L);
                            Thread.yield();
                            continue;
                        } catch (Exception e) {
                            continue;
                        }
                    }
                    if (threadState == 2) {
                        threadState = -1;
                        if (musicPlayer != null) {
                            musicPlayer.stop();
                        }
                        handleCommand(2);
                        suspendState = 2;
                        handleCommand(5);
                    }
                }
            }

            if (isShown() && suspendState != 1) {
                long now = System.currentTimeMillis();
                // resetTiming is set after an off-screen wait. The first frame back then uses
                // minFrameMillis instead of the whole time spent hidden.
                if (resetTiming) {
                    resetTiming = false;
                    frameDeltaMillis = minFrameMillis;
                } else {
                    int dt = (int) (now - lastFrameMillis);
                    // A negative gap means the clock stepped back. Both that and any gap over
                    // maxFrameMillis become maxFrameMillis, so one stall never advances the game
                    // by more than that in one step.
                    if (dt > maxFrameMillis || dt < 0) {
                        dt = maxFrameMillis;
                    }
                    frameDeltaMillis = dt;
                    // A frame that comes too early is padded to exactly minFrameMillis. The sleep
                    // is at least 10 ms even when the shortfall is smaller: with minFrameMillis 40
                    // and a 35 ms gap it sleeps 10 ms but still reports 40.
                    if (frameDeltaMillis < minFrameMillis) {
                        int sleepMs = minFrameMillis - frameDeltaMillis;
                        if (sleepMs < 10) {
                            sleepMs = 10;
                        }
                        int shortfall = minFrameMillis - frameDeltaMillis;
                        frameDeltaMillis += shortfall;
                        // now moves forward by the shortfall, so the next gap is measured from the
                        // padded frame start and the sleep itself is not counted again.
                        now += (long) shortfall;
                        try {
                            Thread.sleep(sleepMs);
                        } catch (Exception e) {
                        }
                    }
                }
                lastFrameMillis = now;

                update:
                {
                    if (!splashMode) {
                        boolean cheatEntered;
                        // Only the low 28 bits of cheatCode are compared. Setting it to -1 after a
                        // match makes those bits all ones, so it cannot match again until the code
                        // is rebuilt; cheatActive stays set.
                        if ((cheatCode & 0xfffffff) == 178354490) {
                            cheatCode = -1;
                            cheatEntered = true;
                        } else {
                            cheatEntered = false;
                        }
                        if (cheatEntered) {
                            cheatActive = true;
                        }
                        updateTimeMillis = System.currentTimeMillis();
                        int dt = frameDeltaMillis;

                        if (nextState != -1) {
                            // release what the old phase held
                            switch (phase) {
                                case 1:
                                    hudPanel.release();
                                    hudPanel = null;
                                    advanceLevel = false;
                                    backToMap = false;
                                    break;
                                case 2:
                                    hint = null;
                                    hintPager = null;
                                    level.release();
                                    level = null;
                                    Utils.freeSprites(riderSprites);
                                    riderSprites = null;
                                    Utils.freeSprites(objectSprites);
                                    objectSprites = null;
                                    Utils.freeSprites(propSprites);
                                    propSprites = null;
                                    Utils.freeSprites(fruitSprites);
                                    fruitSprites = null;
                                    Utils.freeSprites(creatureSprites);
                                    creatureSprites = null;
                                    Utils.freeSprites(effectSprites);
                                    effectSprites = null;
                                    Utils.freeSprites(spritesA);
                                    spritesA = null;
                                    Utils.freeSprites(tileSprites);
                                    tileSprites = null;
                                    Utils.freeSprites(Burst.sprites);
                                    Burst.sprites = null;
                                    Utils.freeSprites(goalSprites);
                                    goalSprites = null;
                                    break;
                                case 3:
                                    cutscene.release();
                                    cutscene = null;
                                    break;
                                case 4:
                                    cutscene.release();
                                    cutscene = null;
                                    break;
                                case 9:
                                    resultTitle = null;
                                    Utils.freeSprites(resultFontSmall);
                                    Utils.freeSprites(resultFontLarge);
                                    Utils.freeSprites(resultSprites);
                                    resultFontSmall = null;
                                    resultFontLarge = null;
                                    resultSprites = null;
                                    hudPanel.release();
                                    pauseMenu = null;
                                    hudPanel = null;
                                    break;
                                case 10:
                                    Utils.freeSprites(endFont);
                                    endFont = null;
                                    break;
                                default:
                                    break;
                            }

                            // set up the new phase
                            switch (nextState) {
                                // hudPanel must already exist here. Every nextState = 1 shown is
                                // set from phase 5, whose setup builds a new MenuScreen, and the
                                // release switch has no case for phase 5.
                                case 1: {
                                    hudPanel.selectedLevel = unlockedLevel;
                                    if (startFromFirst) {
                                        hudPanel.selectedLevel = 0;
                                    }
                                    if (chooseLanguage) {
                                        int menuTop = hudPanel.frameSprites[0].offsetY + hudPanel.frameSprites[0].height;
                                        hudPanel.setBounds(screenWidth / 2, menuTop, 0, screenHeight - menuTop - uiBarHeight);
                                        hudPanel.open(17);
                                        chooseLanguage = false;
                                        firstLaunch = false;
                                        break;
                                    }
                                    if (firstLaunch) {
                                        hudPanel.open(10);
                                        firstLaunch = false;
                                    } else if (advanceLevel) {
                                        if (trialMode) {
                                            // With trialLevels 2, this branch is taken once one
                                            // level has been played.
                                            if (MenuScreen.levelsPlayed >= trialLevels - 1) {
                                                hudPanel.open(21);
                                            } else {
                                                hudPanel.selectedLevel = levelNumber;
                                                hudPanel.open(11);
                                            }
                                        } else if (levelNumber < 19) {
                                            hudPanel.selectedLevel = levelNumber + 1;
                                            hudPanel.open(11);
                                        } else {
                                            // There is no level after index 19. This value is
                                            // picked up by the assignment after the switch, so the
                                            // scene goes straight to phase 8 on this frame instead
                                            // of staying in phase 1.
                                            nextState = 8;
                                        }
                                    } else if (backToMap) {
                                        hudPanel.open(2);
                                    } else {
                                        int menuTop = hudPanel.frameSprites[0].offsetY + hudPanel.frameSprites[0].height;
                                        hudPanel.setBounds(screenWidth / 2, menuTop, 0, screenHeight - menuTop - uiBarHeight);
                                        hudPanel.open(2);
                                    }
                                    setMusic(0);
                                    // The bounds are set again on every entry, whatever branch
                                    // opened a menu above.
                                    int menuTop = hudPanel.frameSprites[0].offsetY + hudPanel.frameSprites[0].height;
                                    hudPanel.setBounds(screenWidth / 2, menuTop, 0, screenHeight - menuTop - uiBarHeight);
                                    // Coming back from play or from cutscene 1 always opens menu
                                    // 2, replacing any menu opened above.
                                    if (phase == 2 || phase == 4) {
                                        hudPanel.open(2);
                                    }
                                    // showMenuNext opens menu 21 unless menu 2 ended up current,
                                    // and is cleared either way.
                                    if (showMenuNext) {
                                        if (hudPanel.currentMenu() != 2) {
                                            hudPanel.open(21);
                                        }
                                        showMenuNext = false;
                                    }
                                    break;
                                }
                                case 2:
                                    logoImage = null;
                                    loadingSprites = null;
                                    softKeyBar = false;
                                    setSoftKeys(102, 39);
                                    setMusic(musicTrack);
                                    break;
                                case 3:
                                    cutscene = new Cutscene(this);
                                    cutscene.start(0);
                                    setSoftKeys(-1, 32);
                                    break;
                                case 4:
                                    cutscene = new Cutscene(this);
                                    cutscene.start(1);
                                    setSoftKeys(-1, 32);
                                    break;
                                case 5:
                                    loadStep = 0;
                                    hudPanel = new MenuScreen(this);
                                    // splashId picks the loading sprites, and any id outside 1046
                                    // to 1051 falls back to sheet 1030. In phase 6 an unmatched id
                                    // leaves loadingSprites unchanged.
                                    if (splashId == 1046) {
                                        loadingSprites = Resources.loadSprites(1024, null);
                                    } else if (splashId == 1047) {
                                        loadingSprites = Resources.loadSprites(1025, null);
                                    } else if (splashId == 1048) {
                                        loadingSprites = Resources.loadSprites(1026, null);
                                    } else if (splashId == 1049) {
                                        loadingSprites = Resources.loadSprites(1027, null);
                                    } else if (splashId == 1050) {
                                        loadingSprites = Resources.loadSprites(1028, null);
                                    } else if (splashId == 1051) {
                                        loadingSprites = Resources.loadSprites(1029, null);
                                    } else {
                                        loadingSprites = Resources.loadSprites(1030, null);
                                    }
                                    try {
                                        if (logoImage == null) {
                                            logoImage = Image.createImage("/loco.png");
                                        }
                                    } catch (Exception e) {
                                    }
                                    setSoftKeys(-1, -1);
                                    break;
                                case 6:
                                    loadStep = 0;
                                    // Loading frames are capped at 100 ms of game time.
                                    maxFrameMillis = 100;
                                    if (splashId == 1046) {
                                        loadingSprites = Resources.loadSprites(1024, Resources.loadPalette(1040));
                                    } else if (splashId == 1047) {
                                        loadingSprites = Resources.loadSprites(1025, Resources.loadPalette(1041));
                                    } else if (splashId == 1048) {
                                        loadingSprites = Resources.loadSprites(1026, Resources.loadPalette(1042));
                                    } else if (splashId == 1049) {
                                        loadingSprites = Resources.loadSprites(1027, Resources.loadPalette(1043));
                                    } else if (splashId == 1050) {
                                        loadingSprites = Resources.loadSprites(1028, Resources.loadPalette(1044));
                                    } else if (splashId == 1051) {
                                        loadingSprites = Resources.loadSprites(1029, Resources.loadPalette(1045));
                                    }
                                    try {
                                        if (logoImage == null) {
                                            logoImage = Image.createImage("/loco.png");
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    setSoftKeys(-1, -1);
                                    break;
                                case 9: {
                                    resultSprites = Resources.loadSheet(4105);
                                    // Only these six language codes load a title image; any other
                                    // code leaves resultTitle as it was.
                                    if (languageCode.equalsIgnoreCase("en")) {
                                        resultTitle = Resources.loadImage(4111);
                                    } else if (languageCode.equalsIgnoreCase("fr")) {
                                        resultTitle = Resources.loadImage(4113);
                                    } else if (languageCode.equalsIgnoreCase("it")) {
                                        resultTitle = Resources.loadImage(4115);
                                    } else if (languageCode.equalsIgnoreCase("de")) {
                                        resultTitle = Resources.loadImage(4114);
                                    } else if (languageCode.equalsIgnoreCase("es")) {
                                        resultTitle = Resources.loadImage(4116);
                                    } else if (languageCode.equalsIgnoreCase("pt")) {
                                        resultTitle = Resources.loadImage(4117);
                                    }
                                    resultFontSmall = Resources.loadSheet(4097);
                                    resultFontLarge = Resources.loadSheet(4096);
                                    // Loose riders are left out, and a rider counts its size
                                    // rather than 1. The count must be taken before the
                                    // removeAllElements below empties the list.
                                    riderCount = 0;
                                    for (int i = 0; i < riders.size(); i++) {
                                        if (((Rider) riders.elementAt(i)).kind != Rider.KIND_LOOSE) {
                                            riderCount += ((Rider) riders.elementAt(i)).size;
                                        }
                                    }
                                    riders.removeAllElements();
                                    int time = (int) playTimeMillis;
                                    int fruit = fruitCount;
                                    int fruitAll = fruitTotal;
                                    int friends = friendCount;
                                    int ridersSaved = riderCount;
                                    int bonus = bonusCount;
                                    int medals = medalCount;
                                    setSoftKeys(-1, -1);
                                    timeText = formatTime(time);
                                    resultTime = time;
                                    resultFruit = fruit;
                                    resultFruitTotal = fruitAll;
                                    resultFriends = friends;
                                    resultRiders = ridersSaved;
                                    // There is no floor on the time term. Example: 90 s, 10
                                    // riders, 20 fruit, 2 medals and 1 bonus give 510 + 3000 + 200
                                    // + 200 + 300 = 4210. Past 600 s the time term goes negative.
                                    int score = resultScore = 600 - time / 1000 + resultRiders * 300 + resultFruit * 10
                                            + medals * 100 + bonus * 300;
                                    int bestTime = resultTime;
                                    int bestFruit = resultFruit;
                                    int bestFruitTotal = resultFruitTotal;
                                    int bestFriends = resultFriends;
                                    int bestRiders = resultRiders;
                                    int bestScore = resultScore;
                                    // The stored record holds six values in the order written
                                    // below: time, fruit, fruit total, friends, riders, score.
                                    // They are read back in the same order, starting from offset
                                    // 0.
                                    recordData = loadRecord(recordId);
                                    readOffset = 0;
                                    if (recordData != null) {
                                        int savedTime;
                                        // A saved time of 0 means no time yet. Lower times win, so
                                        // a 0 taken as a real time would beat every run; the
                                        // seeded record for a newly unlocked level writes exactly
                                        // this 0.
                                        if ((savedTime = readSavedInt()) == 0) {
                                            bestTime = time;
                                        } else {
                                            bestTime = Math.min(time, savedTime);
                                        }
                                        bestFruit = Math.max(resultFruit, readSavedInt());
                                        bestFruitTotal = Math.max(resultFruitTotal, readSavedInt());
                                        bestFriends = Math.max(resultFriends, readSavedInt());
                                        bestRiders = Math.max(resultRiders, readSavedInt());
                                        bestScore = Math.max(resultScore, readSavedInt());
                                    }
                                    // 24 bytes is room for the six values below at four bytes
                                    // each. The best-of values are always written back, even when
                                    // nothing improved.
                                    saveBuffer = new byte[24];
                                    writeOffset = 0;
                                    writeSavedInt(bestTime);
                                    writeSavedInt(bestFruit);
                                    writeSavedInt(bestFruitTotal);
                                    writeSavedInt(bestFriends);
                                    writeSavedInt(bestRiders);
                                    writeSavedInt(bestScore);
                                    saveRecord(recordId, saveBuffer);
                                    // unlock the next level and seed its record
                                    if (levelNumber + 1 > unlockedLevel) {
                                        byte[] progress = new byte[2];
                                        progress[0] = (byte) (levelNumber + 1);
                                        // The progress byte never goes past 19. Clearing index 19
                                        // keeps it at 19 and sets the second byte to 1 instead.
                                        if (levelNumber + 1 == 20) {
                                            progress[0] = 19;
                                            progress[1] = 1;
                                        }
                                        saveRecord(LEVEL_RECORD_IDS[19] + 1, progress);
                                        // This seeds the next level's record with zeros except for
                                        // its fruit total. That total is the first short read from
                                        // that level's id through Utils.openRecord.
                                        if (levelNumber + 1 != 20) {
                                            saveBuffer = new byte[24];
                                            writeOffset = 0;
                                            writeSavedInt(0);
                                            writeSavedInt(0);
                                            Utils.openRecord(LEVEL_RECORD_IDS[levelNumber + 1]);
                                            short nextFruitTotal = Utils.readShort();
                                            Utils.closeRecord();
                                            writeSavedInt(nextFruitTotal);
                                            writeSavedInt(0);
                                            writeSavedInt(0);
                                            writeSavedInt(0);
                                            saveRecord(LEVEL_RECORD_IDS[levelNumber + 1], saveBuffer);
                                        }
                                    }
                                    // These compare against this run, so a tie with the stored
                                    // best, and a first clear with no stored record, both count as
                                    // new records.
                                    newTimeRecord = bestTime == time;
                                    newFruitRecord = bestFruit == fruit;
                                    newFriendRecord = bestFriends == friends;
                                    newRiderRecord = bestRiders == ridersSaved;
                                    newScoreRecord = bestScore == score;
                                    setSoftKeys(40, 39);
                                    softKeyBar = true;
                                    break;
                                }
                                default:
                                    break;
                            }
                            // The phase changes only here, after the old phase was torn down and
                            // the new one built. If a setup case set nextState itself, that value
                            // is entered instead, and nextState is then cleared so both switches
                            // run once per change.
                            phase = nextState;
                            nextState = -1;
                        }

                        switch (phase) {
                            case 1:
                                MenuScreen.tickCount++;
                                if (!menuLocked) {
                                    swapKeyStates();
                                    // Only the first matching test in this chain fires, so the
                                    // menu gets at most one press per frame.
                                    if (isKeyHeld((byte) 6, (byte) 63) || isKeyHeld((byte) 24, (byte) 63)) {
                                        hudPanel.press(2);
                                    } else if (isKeyHeld((byte) 1, (byte) 63) || isKeyHeld((byte) 18, (byte) 63)) {
                                        hudPanel.press(1);
                                    } else if (isKeyHeld((byte) 2, (byte) 63) || isKeyHeld((byte) 20, (byte) 63)
                                            || isKeyHeld(keyLeft, (byte) 63)) {
                                        hudPanel.press(4);
                                    } else if (isKeyHeld((byte) 5, (byte) 63) || isKeyHeld((byte) 22, (byte) 63)
                                            || isKeyHeld(keyRight, (byte) 63)) {
                                        hudPanel.press(8);
                                    } else if (isKeyHeld((byte) 8, (byte) 63) || isKeyHeld((byte) 21, (byte) 63)) {
                                        hudPanel.press(16);
                                    } else if (isKeyHeld((byte) 29, (byte) 63)) {
                                        // swapSoftKeys exchanges which soft key means 32 and which
                                        // means 64.
                                        if (LocoRocoMIDlet.swapSoftKeys) {
                                            hudPanel.press(64);
                                        } else {
                                            hudPanel.press(32);
                                        }
                                    } else if (isKeyHeld((byte) 27, (byte) 63)) {
                                        if (LocoRocoMIDlet.swapSoftKeys) {
                                            hudPanel.press(32);
                                        } else {
                                            hudPanel.press(64);
                                        }
                                    } else if (isKeyHeld((byte) 21, (byte) 63)) {
                                        hudPanel.press(64);
                                    }
                                    // Key states are cleared after any press or release so a
                                    // single press is not read again on the next frame.
                                    if (anyKeyPressed || anyKeyReleased) {
                                        clearKeyStates();
                                    }
                                } else {
                                    // While the menu is locked, any key press counts as press 64.
                                    swapKeyStates();
                                    if (anyKeyPressed) {
                                        hudPanel.press(64);
                                    }
                                }
                                hudPanel.update(dt);
                                // result is set back to -1 at the end of this case, so each menu
                                // result is acted on only once.
                                int result = hudPanel.result;
                                if (result == 3) {
                                    postEvent(3);
                                }
                                if (result == 4) {
                                    openUrl(LocoRocoMIDlet.upsellUrl);
                                    postEvent(3);
                                }
                                if (result == 5) {
                                    openUrl(moreGamesUrl);
                                    postEvent(3);
                                }
                                // Index 0 goes through phase 7 to cutscene 0 and then loads. Any
                                // other index loads straight away through phase 6.
                                if (result == 1) {
                                    int selected;
                                    if ((selected = hudPanel.selectedIndex()) == 0) {
                                        levelNumber = 0;
                                        nextState = 7;
                                    } else {
                                        levelNumber = selected;
                                        nextState = 6;
                                    }
                                }
                                hudPanel.result = -1;
                                break;

                            case 2: {
                                boolean lockActions = false;
                                boolean lockTilt = false;
                                if (riders.size() == 0) {
                                    setFont(endFont);
                                    finishLevel(false);
                                    setSoftKeys(73, 39);
                                    softKeyBar = false;
                                    break;
                                }
                                Rider leader = (Rider) riders.elementAt(0);
                                // The first rider is spawned with radius 40960. Once the rider at
                                // index 0 is smaller than that, the level ends as failed.
                                if (leader.radius < 40960) {
                                    finishLevel(false);
                                    setSoftKeys(73, 39);
                                    softKeyBar = false;
                                    break;
                                }
                                swapKeyStates();
                                if (menuOpen) {
                                    if (MenuScreen.promptStage == 2 && !updateAnim(92, dt)) {
                                        MenuScreen.promptStage = -1;
                                    }
                                    // Unlike the main menu, these tests are separate ifs, so
                                    // several presses can reach the menu in one frame.
                                    if (isKeyHeld((byte) 6, (byte) 63) || isKeyHeld((byte) 24, (byte) 63)) {
                                        hudPanel.press(2);
                                    }
                                    if (isKeyHeld((byte) 1, (byte) 63) || isKeyHeld((byte) 18, (byte) 63)) {
                                        hudPanel.press(1);
                                    }
                                    if (isKeyHeld((byte) 2, (byte) 63) || isKeyHeld(keyLeft, (byte) 63)) {
                                        hudPanel.press(4);
                                    }
                                    if (isKeyHeld((byte) 5, (byte) 63) || isKeyHeld(keyRight, (byte) 63)) {
                                        hudPanel.press(8);
                                    }
                                    if (isKeyHeld((byte) 8, (byte) 63) || isKeyHeld((byte) 21, (byte) 63)
                                            || isKeyHeld((byte) 27, (byte) 63)) {
                                        hudPanel.press(16);
                                        // keyLatch stops the press that confirmed a menu item from
                                        // also counting as a hold on the next play frames. It is
                                        // cleared further down once key 21 or 27 passes its
                                        // release test.
                                        keyLatch = true;
                                    }
                                    if (isKeyHeld((byte) 29, (byte) 63)) {
                                        hudPanel.press(32);
                                    }
                                    if (isKeyHeld((byte) 27, (byte) 63)) {
                                        hudPanel.press(64);
                                    }
                                    if (menuOpen) {
                                        // Ids 4 and 7 are the ids passed to the two addOption rows
                                        // in loading step 1. Those rows show different soft keys
                                        // from the plain items.
                                        if (pauseMenu.selectedId() != 4 && pauseMenu.selectedId() != 7) {
                                            softKeyBar = true;
                                            setSoftKeys(25, 34);
                                            break;
                                        }
                                        setSoftKeys(38, 34);
                                    }
                                    break;
                                }
                                if (textOpen) {
                                    if (MenuScreen.promptStage == 0) {
                                        if (!updateAnim(90, dt)) {
                                            MenuScreen.promptStage = 1;
                                        }
                                    } else if (MenuScreen.promptStage == 1) {
                                        updateAnim(91, dt);
                                    }
                                    if (isKeyHeld((byte) 29, (byte) 63)) {
                                        menuOpen = true;
                                        hudPanel.openPauseMenu();
                                        textOpen = false;
                                        dialog = null;
                                        audioPlayer.stop();
                                        MenuScreen.promptStage = 2;
                                        startAnim(92, 7169, 5);
                                        // levelStartMillis restarts here, so time spent on the
                                        // text screen is not counted when play time is next added.
                                        levelStartMillis = System.currentTimeMillis();
                                        break;
                                    }
                                    if (isKeyHeld((byte) 6, (byte) 63) || isKeyHeld((byte) 24, (byte) 63)) {
                                        dialog.scroll(2);
                                    } else if (isKeyHeld((byte) 1, (byte) 63) || isKeyHeld((byte) 18, (byte) 63)) {
                                        dialog.scroll(1);
                                    }
                                    break;
                                }
                                if (confirmOpen) {
                                    if (MenuScreen.promptStage == 0) {
                                        if (!updateAnim(90, dt)) {
                                            MenuScreen.promptStage = 1;
                                        }
                                    } else if (MenuScreen.promptStage == 1) {
                                        updateAnim(91, dt);
                                    }
                                    if (isKeyHeld((byte) 29, (byte) 63)) {
                                        menuOpen = true;
                                        hudPanel.openPauseMenu();
                                        MenuScreen.promptStage = 2;
                                        startAnim(92, 7169, 5);
                                        confirmOpen = false;
                                    } else {
                                        if (!isKeyHeld((byte) 27, (byte) 63)) {
                                            break;
                                        }
                                        menuOpen = false;
                                        resetInput();
                                        confirmOpen = false;
                                        singing = false;
                                        // Id 5 leaves through phase 5 to the menu, and in trial
                                        // mode also asks the menu to open its next screen. Id 3
                                        // reloads the level through phase 6.
                                        if (pauseMenu.selectedId() == 5) {
                                            if (trialMode) {
                                                showMenuNext = true;
                                                advanceLevel = true;
                                                nextState = 5;
                                            } else {
                                                hintStage = 0;
                                                nextState = 5;
                                            }
                                        } else if (pauseMenu.selectedId() == 3) {
                                            nextState = 6;
                                        }
                                    }
                                    dialog = null;
                                    break;
                                }
                                if (isKeyHeld((byte) 29, (byte) 63)) {
                                    menuOpen = true;
                                    hudPanel.openPauseMenu();
                                    audioPlayer.stop();
                                    // Play time since levelStartMillis is added here, so the pause
                                    // screen shows the total so far.
                                    playTimeMillis += System.currentTimeMillis() - levelStartMillis;
                                    timeText = formatTime((int) playTimeMillis);
                                    setSoftKeys(25, -1);
                                    softKeyBar = true;
                                    break;
                                }
                                // singing is cleared once no rider is in state 2.
                                int splitting = 0;
                                for (int i = 0; i < riders.size(); i++) {
                                    Rider rider;
                                    if ((rider = (Rider) riders.elementAt(i)).state() == 2) {
                                        splitting++;
                                    }
                                }
                                if (splitting == 0) {
                                    singing = false;
                                }
                                if (isKeyHeld((byte) 27, (byte) 63)) {
                                    if (allowQuit) {
                                        finishLevel(true);
                                    }
                                    break;
                                }
                                // hintsActive stays true only on the level with id
                                // LEVEL_RECORD_IDS[0], and only while hintsOn is set. Nothing here
                                // sets it back to true.
                                if (level.levelId() != 18432) {
                                    hintsActive = false;
                                } else if (!hintsOn) {
                                    hintsActive = false;
                                }
                                // Gravity follows the camera tilt. The sideways part is the sine
                                // over 500 and the downward part the cosine over 600, so tilting
                                // turns the pull rather than adding to it.
                                int cosValue = Utils.cosWide(-cameraAngle);
                                int sinValue;
                                int gravityX = -(sinValue = Utils.sinWide(-cameraAngle)) / 500;
                                int gravityY = cosValue / 600;
                                // Adding 2048 before the shift rounds to the nearest whole unit:
                                // posX 10240 (2.5) gives 3.
                                cameraX = leader.posX + 2048 >> 12;
                                cameraY = leader.posY + 2048 >> 12;
                                Rider.setAngle(cameraAngle);
                                level.setCamera(cameraX, cameraY);
                                for (int i = 0; i < riders.size(); i++) {
                                    Rider rider;
                                    (rider = (Rider) riders.elementAt(i)).update(gravityX, gravityY, dt);
                                }
                                if (comboTimer > 0) {
                                    comboTimer--;
                                }
                                level.animate(frameCounter);
                                int firstCol = level.firstCol;
                                int lastCol = level.lastCol;
                                int firstRow = level.firstRow;
                                int lastRow = level.lastRow;
                                int left = firstCol * 240 + level.originX;
                                int right = lastCol * 240 + level.originX + 240;
                                int top = firstRow * 240 + level.originY;
                                int bottom = lastRow * 240 + level.originY + 240;
                                // riders leaving the loaded area are parked
                                for (int i = 0; i < riders.size(); i++) {
                                    Rider rider;
                                    int riderX = (rider = (Rider) riders.elementAt(i)).posX >> 12;
                                    int riderY = rider.posY >> 12;
                                    // Bounds are in whole units, with each tile 240 wide: firstCol
                                    // 2 and lastCol 4 at originX 0 give 480 to 1200. A side at the
                                    // map edge (first column or row, or last row) does not park
                                    // riders that cross it.
                                    if (riderX < left && firstCol != 0 || riderX > right && lastRow != level.rows - 1
                                            || riderY < top && firstRow != 0 || riderY > bottom && lastRow != level.rows - 1) {
                                        if (rider.state() != 4 && rider.state() != 5) {
                                            rider.setState(8);
                                            // exitDirection counts clockwise from straight up: 0
                                            // up, 1 up-right, 2 right, 3 down-right, 4 down, 5
                                            // down-left, 6 left, 7 up-left.
                                            if (riderX < left) {
                                                if (riderY < top) {
                                                    exitDirection = 7;
                                                } else if (riderY > bottom) {
                                                    exitDirection = 5;
                                                } else {
                                                    exitDirection = 6;
                                                }
                                            } else if (riderX > right) {
                                                if (riderY < top) {
                                                    exitDirection = 1;
                                                } else if (riderY > bottom) {
                                                    exitDirection = 3;
                                                } else {
                                                    exitDirection = 2;
                                                }
                                            } else if (riderY < top) {
                                                exitDirection = 0;
                                            } else if (riderY > bottom) {
                                                exitDirection = 4;
                                            }
                                        }
                                    } else if (rider.state() == 1) {
                                        // A state-1 rider inside the loaded area is also parked,
                                        // so it waits for the on-screen test below before moving
                                        // again.
                                        rider.setState(8);
                                    }
                                }
                                // parked riders come back once they are on screen again
                                for (int i = 0; i < riders.size(); i++) {
                                    Rider rider;
                                    if ((rider = (Rider) riders.elementAt(i)).state() == 8) {
                                        int dx = (rider.posX >> 12) - (rider.anchorX >> 12);
                                        int dy = (rider.posY >> 12) - (rider.anchorY >> 12);
                                        int radius = rider.radius >> 12;
                                        int sin = Utils.sin(cameraAngle);
                                        int cos = Utils.cos(cameraAngle);
                                        // The offset from the anchor is rotated by the camera
                                        // angle into screen space, with 12 fractional bits dropped
                                        // after the multiply. The rider returns to state 0 once
                                        // that point is within one radius of the screen.
                                        int screenX = (dx * cos - dy * sin >> 12) + viewWidth / 2;
                                        int screenY = (dx * sin + dy * cos >> 12) + viewHeight / 2;
                                        if (screenX >= -radius && screenX <= screenWidth + radius && screenY >= -radius
                                                && screenY <= screenHeight + radius) {
                                            rider.setState(0);
                                        }
                                    }
                                }
                                // An active group builds time. Once it is over 20000 ms its
                                // members in state 1 or 8 are dropped, and its animation slot
                                // switches to 45 plus the group number; slot 44 is used otherwise.
                                for (int group = 0; group < groupTimers.length; group++) {
                                    if (groupActive[group] != 0) {
                                        groupTimers[group] += dt;
                                        groupAnims[group] = 44;
                                    }
                                    if (groupTimers[group] > 20000) {
                                        for (int i = 0; i < riders.size(); i++) {
                                            if (((Rider) riders.elementAt(i)).group == group
                                                    && (((Rider) riders.elementAt(i)).state() == 1
                                                    || ((Rider) riders.elementAt(i)).state() == 8)) {
                                                riders.removeElementAt(i);
                                            }
                                        }
                                        groupAnims[group] = group + 45;
                                    }
                                    // When a group's animation ends it is restarted and the slot
                                    // drops back to 44.
                                    if (!updateAnim(groupAnims[group], dt)) {
                                        instance.startAnim(group + 45, 2052, 9);
                                        groupAnims[group] = 44;
                                    }
                                }
                                // The order here matters: the level updates, riders move or follow
                                // their carrier, collisions resolve, and only then are merges
                                // tested. Collision can remove every rider, which is checked
                                // before settling.
                                level.update(dt);
                                for (int i = 0; i < riders.size(); i++) {
                                    Rider rider;
                                    if (!(rider = (Rider) riders.elementAt(i)).isCarried()) {
                                        rider.move(cameraAngle);
                                    } else {
                                        rider.stickToCarrier();
                                    }
                                }
                                level.collide();
                                if (riders.size() == 0) {
                                    finishLevel(false);
                                    setSoftKeys(73, 39);
                                    softKeyBar = false;
                                    break;
                                }
                                level.settle();
                                // main riders absorb loose ones they touch
                                for (int i = 0; i < riders.size(); i++) {
                                    Rider rider;
                                    if ((rider = (Rider) riders.elementAt(i)).kind == Rider.KIND_MAIN) {
                                        int riderX = rider.posX >> 12;
                                        int riderY = rider.posY >> 12;
                                        int radius = rider.radius >> 12;
                                        // j starts at 1, so the rider at index 0 is never
                                        // absorbed. The break is needed because removeElementAt
                                        // shifts later riders down, which leaves j pointing at a
                                        // different rider.
                                        for (int j = 1; j < riders.size(); j++) {
                                            if (j != i) {
                                                Rider other;
                                                int otherX = (other = (Rider) riders.elementAt(j)).posX >> 12;
                                                int otherY = other.posY >> 12;
                                                int otherRadius = other.radius >> 12;
                                                // Only free riders (no carrier on either side), in
                                                // neither state 4 nor 5, whose circles overlap can
                                                // merge. Loose ones must also be older than 200
                                                // unless scattering is on, which lets any kind
                                                // merge.
                                                if (other.carrier == null && rider.carrier == null && other.state() != 4
                                                        && other.state() != 5 && (riderX - otherX) * (riderX - otherX)
                                                        + (riderY - otherY) * (riderY - otherY)
                                                        < (radius + otherRadius) * (radius + otherRadius)
                                                        && (other.kind == Rider.KIND_LOOSE && other.age > 200 || scattering)) {
                                                    // The other rider's members and size pass to this
                                                    // one before it is removed from the list.
                                                    rider.absorb(other.members());
                                                    rider.grow(other.size);
                                                    rider.bouncing = false;
                                                    rider.grounded = false;
                                                    riders.removeElementAt(j);
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                                if (riders.size() != 0) {
                                    // 86016 is 21 whole units. At the rate above, a full tilt from
                                    // level takes about a third of a second (86016 / 258048).
                                    int maxTilt = 86016;
                                    // While a hint is showing or the goal is reached, all tilting
                                    // and actions are locked. The tilt then swings back to level
                                    // by itself.
                                    if (hint != null || goalReached) {
                                        lockActions = true;
                                        lockTilt = true;
                                    }
                                    if (hintStage == 1) {
                                        lockTilt = true;
                                        lockActions = true;
                                    }
                                    if (goalReached) {
                                        scattering = false;
                                        scatterTimer = 0;
                                    }
                                    if (!lockTilt) {
                                        if (isKeyHeld(keyRight, (byte) 64)) {
                                            // tiltAngle uses 12 fractional bits and moves 258048
                                            // per second, which is 63 whole units. At 40 ms per
                                            // frame that is 10321 per frame.
                                            tiltAngle += dt * 258048 / 1000;
                                        }
                                        if (isKeyHeld(keyLeft, (byte) 64)) {
                                            tiltAngle -= dt * 258048 / 1000;
                                        }
                                    }
                                    // Zeroing happens when one tilt key passes the -128 test while
                                    // the other does not pass the 64 test. That restarts the delay
                                    // before the swing back.
                                    if (isKeyHeld(keyRight, (byte) -128) && !isKeyHeld(keyLeft, (byte) 64)) {
                                        tiltHoldTime = 0;
                                    } else if (isKeyHeld(keyLeft, (byte) -128) && !isKeyHeld(keyRight, (byte) 64)) {
                                        tiltHoldTime = 0;
                                    }
                                    tiltHoldTime += dt;
                                    if (tiltAngle > maxTilt) {
                                        tiltAngle = maxTilt;
                                    }
                                    if (tiltAngle < -maxTilt) {
                                        tiltAngle = -maxTilt;
                                    }
                                    // the world swings back once the tilt keys are let go
                                    if (altControls) {
                                        // tiltHoldTime counts milliseconds since it was last
                                        // zeroed. The swing back starts after 700 ms with these
                                        // controls and 350 ms with the default ones, and always
                                        // while lockTilt is set. Each step stops at 0 rather than
                                        // overshooting.
                                        if (tiltHoldTime > 700 && !isKeyHeld(keyRight, (byte) 64)
                                                && !isKeyHeld(keyLeft, (byte) 64) || lockTilt) {
                                            if (tiltAngle > 0) {
                                                if ((tiltAngle -= dt * 258048 / 1000) < 0) {
                                                    tiltAngle = 0;
                                                }
                                            } else if (tiltAngle < 0 && (tiltAngle += dt * 258048 / 1000) > 0) {
                                                tiltAngle = 0;
                                            }
                                        }
                                    } else {
                                        if (tiltHoldTime > 350 && !isKeyHeld(keyRight, (byte) 64)
                                                && !isKeyHeld(keyLeft, (byte) 64) || lockTilt) {
                                            if (tiltAngle > 0) {
                                                if ((tiltAngle -= dt * 258048 / 1000) < 0) {
                                                    tiltAngle = 0;
                                                }
                                            } else if (tiltAngle < 0 && (tiltAngle += dt * 258048 / 1000) > 0) {
                                                tiltAngle = 0;
                                            }
                                        }
                                    }
                                    // Only the whole part reaches cameraAngle. The fraction keeps
                                    // building up in tiltAngle, so slow frames still turn at the
                                    // same rate.
                                    cameraAngle = tiltAngle >> 12;
                                    jumpCooldown -= dt;
                                    if (!lockActions) {
                                        if (altControls) {
                                            if (isKeyHeld((byte) 18, (byte) -128)) {
                                                for (int i = 0; i < riders.size(); i++) {
                                                    Rider rider = (Rider) riders.elementAt(i);
                                                    // solo is cleared on every rider whenever more than
                                                    // one rider exists at the moment of the jump.
                                                    if (riders.size() != 1) {
                                                        rider.solo = false;
                                                    }
                                                    // Non-loose riders jump only when touching something
                                                    // or grounded. Riders in state 6 or 7 jump whatever
                                                    // their kind or contact.
                                                    if (rider.kind != Rider.KIND_LOOSE && (rider.touching || rider.grounded)
                                                            || rider.state() == 7 || rider.state() == 6) {
                                                        rider.jump(jumpCharge);
                                                    }
                                                    if (rider.state() == 6 && optionValue(0) > 0) {
                                                        startAnim(12, 2050, 0);
                                                        startAnim(13, 2050, 1);
                                                        startAnim(14, 2050, 2);
                                                        rider.voiceTimer = 0;
                                                    }
                                                }
                                                // The charge is used up by this release even if no
                                                // rider was able to jump, and the cooldown restarts.
                                                jumpCharge = 0;
                                                jumpCooldown = 500;
                                            }
                                            if (isKeyHeld((byte) 18, (byte) 64) && jumpCooldown < 0) {
                                                // The charge grows 16 per millisecond and is capped
                                                // at 8704, reached after 544 ms of holding. It only
                                                // grows once the 500 ms cooldown after a jump has
                                                // run out.
                                                jumpCharge += dt << 4;
                                                if (jumpCharge > 8704) {
                                                    jumpCharge = 8704;
                                                }
                                                tiltHoldTime = 0;
                                            }
                                        } else {
                                            // releasing both tilt keys together makes the riders jump
                                            if (isKeyHeld(keyRight, (byte) -128) && isKeyHeld(keyLeft, (byte) 64)
                                                    || isKeyHeld(keyLeft, (byte) -128) && isKeyHeld(keyRight, (byte) 64)
                                                    || isKeyHeld(keyLeft, (byte) -128) && isKeyHeld(keyRight, (byte) -128)) {
                                                for (int i = 0; i < riders.size(); i++) {
                                                    Rider rider = (Rider) riders.elementAt(i);
                                                    if (riders.size() != 1) {
                                                        rider.solo = false;
                                                    }
                                                    if (rider.kind != Rider.KIND_LOOSE && (rider.touching || rider.grounded)
                                                            || rider.state() == 7 || rider.state() == 6) {
                                                        rider.jump(jumpCharge);
                                                    }
                                                    if (rider.state() == 6 && optionValue(0) > 0) {
                                                        startAnim(12, 2050, 0);
                                                        startAnim(13, 2050, 1);
                                                        startAnim(14, 2050, 2);
                                                        rider.voiceTimer = 0;
                                                    }
                                                }
                                                jumpCharge = 0;
                                                jumpCooldown = 500;
                                            }
                                            if (isKeyHeld(keyLeft, (byte) 64) && isKeyHeld(keyRight, (byte) 64)
                                                    && jumpCooldown < 0) {
                                                jumpCharge += dt << 4;
                                                if (jumpCharge > 8704) {
                                                    jumpCharge = 8704;
                                                }
                                            }
                                        }
                                        // A hold longer than 500 ms scatters. A shorter hold, once
                                        // key 21 no longer passes the 64 test, starts state 2 on
                                        // every state-0 rider bigger than 1. Both need keyLatch
                                        // clear and hintsActive off.
                                        if (holdTime > 500 && !keyLatch && !hintsActive) {
                                            if (riders.size() > 1) {
                                                scattering = true;
                                                // The kick lands only while scatterTimer / 100 is a
                                                // multiple of 5, which is the first 100 ms of each
                                                // 500 ms. For example, 0-99 and 500-599 kick, while
                                                // 100-499 do not.
                                                if ((scatterTimer += dt) / 100 % 5 == 0) {
                                                    int leaderX = leader.posX;
                                                    leader.bouncing = false;
                                                    for (int i = 0; i < riders.size(); i++) {
                                                        Rider rider;
                                                        (rider = (Rider) riders.elementAt(i)).bouncing = false;
                                                        rider.scattered = true;
                                                        if (rider.state() != 4 && rider.state() != 5
                                                                && rider.kind == Rider.KIND_MAIN && rider.grounded) {
                                                            // Grounded main riders to the right of the leader
                                                            // are pushed left and upward, and those to the left
                                                            // are pushed right and upward. A rider at exactly
                                                            // the leader's x is not pushed.
                                                            if (rider.posX > leaderX) {
                                                                rider.velX = -scatterVelX;
                                                                rider.velY = -scatterVelY;
                                                            } else if (rider.posX < leaderX) {
                                                                rider.velX = scatterVelX;
                                                                rider.velY = -scatterVelY;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        } else if (holdTime > 0) {
                                            if (!isKeyHeld((byte) 21, (byte) 64) && !keyLatch && !hintsActive) {
                                                for (int i = 0; i < riders.size(); i++) {
                                                    Rider rider;
                                                    if ((rider = (Rider) riders.elementAt(i)).state() == 0) {
                                                        if (rider.state() == 0 && rider.size > 1) {
                                                            rider.setState(2);
                                                            singing = true;
                                                        }
                                                    }
                                                }
                                            } else {
                                                scattering = false;
                                            }
                                        } else {
                                            scattering = false;
                                        }
                                        if (isKeyHeld((byte) 21, (byte) -128) || isKeyHeld((byte) 27, (byte) 64)) {
                                            holdTime += dt;
                                        } else {
                                            holdTime = 0;
                                        }
                                    }
                                    if (singing) {
                                        if (!updateAnim(12, dt)) {
                                            startAnim(12, 2050, 0);
                                        }
                                        if (!updateAnim(13, dt)) {
                                            startAnim(13, 2050, 1);
                                        }
                                        if (!updateAnim(14, dt)) {
                                            startAnim(14, 2050, 2);
                                        }
                                    }
                                    if (hint != null && riders.size() != 0) {
                                        Rider first = (Rider) riders.elementAt(0);
                                        switch (hintStage) {
                                            case 1:
                                                // The hint panel waits until the camera is level and
                                                // the first rider is slow (under 150) or resting.
                                                if (cameraAngle == 0 && (Utils.length(first.velX, first.velY) < 150 || first.resting)) {
                                                    hintStage = 2;
                                                    startAnim(6, 7169, 0);
                                                }
                                                break;
                                            case 2:
                                                if (!updateAnim(6, dt)) {
                                                    hintStage = 3;
                                                    setFont(fontDialog);
                                                    int pagerX = screenWidth + hudLayers[8].offsetX;
                                                    short pagerWidth = hudLayers[8].width;
                                                    int pagerY = screenHeight + hudLayers[8].offsetY + hudLayers[8].height;
                                                    int pagerHeight = hudLayers[9].offsetY - hudLayers[8].offsetY
                                                            - hudLayers[8].height;
                                                    hintPager = new TextPager(this, fontDialog, hint.message(), pagerX,
                                                            pagerY, pagerWidth, pagerHeight, 3);
                                                    // Scroll touch zones are added only when the text
                                                    // has more lines than fit. They reuse codes 18 and
                                                    // 24, the same ones the scroll keys test, and any
                                                    // earlier zones with those codes are removed first.
                                                    if (hintPager.firstLine + hintPager.visibleLines < hintPager.lines.length) {
                                                        int arrowWidth = uiSprites[4].width + 20;
                                                        int arrowHeight = uiSprites[3].height + 20;
                                                        int arrowX = hintPager.x + hintPager.width / 2
                                                                - (screenWidth - 360 >> 1);
                                                        removeTouchZone((byte) 18);
                                                        removeTouchZone((byte) 24);
                                                        addTouchZone(arrowX - arrowWidth / 2 - 20, hintPager.y - arrowHeight - 15,
                                                                arrowWidth + 40, arrowHeight + 30, (byte) 18);
                                                        addTouchZone(arrowX - arrowWidth / 2 - 20,
                                                                hintPager.y + hintPager.height - 15, arrowWidth + 40,
                                                                arrowHeight + 30, (byte) 24);
                                                    }
                                                    // Showing a kind-5 hint switches hintsActive off for
                                                    // the rest of play.
                                                    if (hint.kind() == 5) {
                                                        hintsActive = false;
                                                    }
                                                }
                                                break;
                                            case 3:
                                                updateAnim(6, dt);
                                                if (isKeyHeld((byte) 18, (byte) 63) || isKeyHeld((byte) 1, (byte) 63)) {
                                                    hintPager.scroll(1);
                                                } else if (isKeyHeld((byte) 24, (byte) 63) || isKeyHeld((byte) 6, (byte) 63)) {
                                                    hintPager.scroll(2);
                                                } else if (anyKeyPressed) {
                                                    // Any key other than the scroll keys closes the
                                                    // panel. The input is reset so that press does not
                                                    // also act in play.
                                                    hintStage = 4;
                                                    startAnim(6, 7169, 2);
                                                    resetInput();
                                                }
                                                break;
                                            case 4:
                                                if (!updateAnim(6, dt)) {
                                                    hint.dismiss();
                                                    hint = null;
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    if (goalReached && riders.size() != 0) {
                                        Rider first = (Rider) riders.elementAt(0);
                                        switch (goalStage) {
                                            case 1:
                                                // The celebration waits for a grounded, nearly still
                                                // rider (speed under 150) and a level camera.
                                                // singing is held off every frame until then.
                                                if (first.grounded && Utils.length(first.velX, first.velY) < 150
                                                        && cameraAngle == 0) {
                                                    startAnim(35, 2051, 0);
                                                    goalStage = 2;
                                                    goalTime = 0;
                                                }
                                                singing = false;
                                                break;
                                            case 2: {
                                                updateAnim(35, dt);
                                                goalTime += dt;
                                                // goalTime runs on from stage 2 into stage 3. The
                                                // bursts start 2275 ms after the goal animation and
                                                // results follow at 11375 ms total, about 9.1 s of
                                                // bursts.
                                                if (goalTime > 2275) {
                                                    goalStage = 3;
                                                    int seed = (int) System.currentTimeMillis();
                                                    // (int) of the clock can be negative and Java's %
                                                    // keeps the sign, so the first argument lands
                                                    // between 701 and 1699.
                                                    particles = new Burst[5];
                                                    for (int i = 0; i < 5; i++) {
                                                        particles[i] = new Burst(this);
                                                        particles[i].reset(seed * (i + 3) % 500 + 1200, screenWidth / 2,
                                                                screenHeight / 4, screenWidth, screenHeight / 3 << 1);
                                                    }
                                                }
                                                for (int i = 0; i < riders.size(); i++) {
                                                    Rider rider;
                                                    if ((rider = (Rider) riders.elementAt(i)).grounded) {
                                                        rider.setState(9);
                                                        rider.velX = 0;
                                                        rider.velY = 0;
                                                        // Grounded riders are frozen in state 9, and their
                                                        // spin loses a fifth each frame rather than stopping
                                                        // at once.
                                                        if (rider.spin != 0) {
                                                            rider.spin -= rider.spin / 5;
                                                        }
                                                    }
                                                }
                                                break;
                                            }
                                            case 3: {
                                                int seed = (int) System.currentTimeMillis();
                                                for (int i = 0; i < 5; i++) {
                                                    if (particles[i].update(dt)) {
                                                        particles[i].reset(seed * (i + 3) % 500 + 1200, screenWidth / 2,
                                                                screenHeight / 4, screenWidth, screenHeight / 3 << 1);
                                                    }
                                                }
                                                goalTime += dt;
                                                if (goalTime > 11375) {
                                                    nextState = 9;
                                                }
                                                break;
                                            }
                                            default:
                                                break;
                                        }
                                    }
                                    if (isKeyHeld((byte) 21, (byte) -128) || isKeyHeld((byte) 27, (byte) 64)) {
                                        keyLatch = false;
                                    }
                                    if (goalReached) {
                                        // Once the goal is reached, key 27 on its -128 test skips
                                        // the remaining celebration and goes to results.
                                        if (isKeyHeld((byte) 27, (byte) -128)) {
                                            nextState = 9;
                                        }
                                    }
                                    // The camera is set again after all movement, so drawing this
                                    // frame uses the final positions.
                                    cameraX = leader.posX + 2048 >> 12;
                                    cameraY = leader.posY + 2048 >> 12;
                                    Rider.setAngle(cameraAngle);
                                    level.setCamera(cameraX, cameraY);
                                }
                                break;
                            }
                            case 3:
                                swapKeyStates();
                                if (!menuOpen) {
                                    cutscene.update(dt);
                                    if (cutscene.isFinished()) {
                                        nextState = 6;
                                    }
                                }
                                break;
                            case 4:
                                swapKeyStates();
                                if (!menuOpen) {
                                    cutscene.update(dt);
                                    if (cutscene.isFinished()) {
                                        advanceLevel = false;
                                        nextState = 5;
                                    }
                                }
                                break;
                            case 5:
                                swapKeyStates();
                                loadPending = true;
                                if (loadPending) {
                                    loadPending = false;
                                    switch (loadStep) {
                                        case 0: {
                                            uiSprites = Resources.loadSheet(1031);
                                            if (chooseLanguage) {
                                                selectLanguage(1046);
                                            } else {
                                                setLanguage(languageCode);
                                            }
                                            uiCornerWidth = uiSprites[0].width;
                                            uiBarWidth = uiSprites[1].width;
                                            uiBarHeight = uiSprites[1].height;
                                            uiEndWidth = uiSprites[2].width;
                                            // The fonts are static and are loaded only when null,
                                            // so later passes through loading reuse them.
                                            if (fontDialog == null) {
                                                fontDialog = Resources.loadSprites(6144, Resources.loadPalette(6149));
                                            }
                                            if (fontSmall == null) {
                                                fontSmall = Resources.loadSprites(6144, Resources.loadPalette(6147));
                                            }
                                            if (fontAlt == null) {
                                                fontAlt = Resources.loadSprites(6144, Resources.loadPalette(6148));
                                            }
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                    if (loadStep > 0 && loadStep < 10) {
                                        hudPanel.preload(loadStep - 1);
                                    }
                                    // loadStep stops at 9, so this final block repeats each frame
                                    // until nextState is set. Steps 1 to 9 preload menu parts 0 to
                                    // 8, one per frame, and the bar fills at loadStep / 9.
                                    if (loadStep < 9) {
                                        if (loadStep < 38) {
                                            loadStep++;
                                        }
                                        break;
                                    }
                                    hudLayers = Resources.loadSheet(7171);
                                    loadAnimSet(7169);
                                    startAnim(91, 7169, 4);
                                    // The menu is entered only once record 20 exists or could be
                                    // created with 480 bytes. Otherwise this step is tried again
                                    // on the next frame.
                                    if (loadRecord(20) == null) {
                                        if (saveRecord(20, new byte[480])) {
                                            saveRecord(20, null);
                                            nextState = 1;
                                        }
                                    } else {
                                        nextState = 1;
                                    }
                                }
                                // break update leaves the labelled block at once. During phase 5
                                // the fade step and the pointer polling below it are therefore
                                // skipped on every frame.
                                break update;
                            case 6:
                                swapKeyStates();
                                // One step runs per frame so the loading screen keeps drawing. The
                                // Level built in step 15 must exist before the loadNext calls that
                                // start at step 16.
                                switch (loadStep) {
                                    case 1:
                                        synchronized (this) {
                                            // Screens shorter than 350 pass -1 instead of the
                                            // sheet id.
                                            menuBackground = Resources.loadSheet(screenHeight >= 350 ? 30721 : -1);
                                            pauseMenu = new StatusTracker();
                                            pauseMenu.reset();
                                            pauseMenu.addItem(getString(34), 4, 0, 0);
                                            pauseMenu.addItem(getString(13), 4, 2, 0);
                                            pauseMenu.addItem(getString(35), 4, 3, 0);
                                            pauseMenu.addOption(new Object[]{getString(36), getString(37)}, 4, 4, 3,
                                                    soundOn ? 0 : 1, 2);
                                            pauseMenu.addOption(new Object[]{getString(70), getString(71)}, 4, 7, 3,
                                                    hintsOn ? 0 : 1, 2);
                                            pauseMenu.addItem(getString(33), 4, 5, 0);
                                            pauseMenu.layout();
                                            break;
                                        }
                                    case 2:
                                        hudPanel = new MenuScreen(this, pauseMenu);
                                        hudPanel.tracker.select(4, 0);
                                        hudPanel.setBounds(screenWidth / 2, 0, 0, screenHeight);
                                        break;
                                    case 3:
                                        spritesA = Resources.loadSheet(4099);
                                        tileSprites = Resources.loadSheet(2057);
                                        break;
                                    case 4:
                                        propSprites = Resources.loadSheet(2059);
                                        loadAnimSet(2050);
                                        startAnim(12, 2050, 0);
                                        startAnim(13, 2050, 1);
                                        startAnim(14, 2050, 2);
                                        break;
                                    case 5:
                                        loadAnimSet(2052);
                                        startAnim(44, 2052, 8);
                                        startAnim(45, 2052, 9);
                                        startAnim(46, 2052, 9);
                                        startAnim(47, 2052, 9);
                                        startAnim(48, 2052, 9);
                                        startAnim(36, 2052, 0);
                                        break;
                                    case 6:
                                        startAnim(37, 2052, 1);
                                        startAnim(38, 2052, 2);
                                        startAnim(39, 2052, 3);
                                        startAnim(40, 2052, 4);
                                        break;
                                    case 7:
                                        startAnim(41, 2052, 5);
                                        startAnim(42, 2052, 6);
                                        startAnim(43, 2052, 7);
                                        break;
                                    case 8:
                                        objectSprites = Resources.loadSheet(2063);
                                        fruitSprites = Resources.loadSheet(2061);
                                        creatureSprites = Resources.loadSheet(2062);
                                        Burst.init(this);
                                        break;
                                    case 9:
                                        // The record id and the level id are the same value from
                                        // LEVEL_RECORD_IDS.
                                        recordId = LEVEL_RECORD_IDS[levelNumber];
                                        levelId = recordId;
                                        // Worlds repeat every five levels: indices 0, 5, 10 and 15
                                        // share world 0.
                                        worldIndex = levelNumber % 5;
                                        break;
                                    case 10:
                                        fruitCount = 0;
                                        friendCount = 0;
                                        bonusCount = 0;
                                        medalCount = 0;
                                        // Counters, group state, the tilt and the rider list are
                                        // reset before step 11 hands riders to World and step 15
                                        // builds the level.
                                        groupAnims = new int[4];
                                        groupTimers = new int[4];
                                        groupPositions = new int[4][2];
                                        groupTargets = new int[4][2];
                                        groupActive = new int[4];
                                        cameraAngle = 0;
                                        tiltAngle = 0;
                                        riders.removeAllElements();
                                        break;
                                    case 11:
                                        World.scene = this;
                                        World.riders = riders;
                                        riderSprites = Resources.loadSheet(2054);
                                        loadAnimSet(2048);
                                        startAnim(7, 2048, 0);
                                        startAnim(8, 2048, 1);
                                        startAnim(9, 2048, 1);
                                        startAnim(10, 2048, 1);
                                        break;
                                    case 12:
                                        hint = null;
                                        break;
                                    case 13:
                                        goalSprites = Resources.loadSheet(2060);
                                        loadAnimSet(2051);
                                        startAnim(35, 2051, 0);
                                        goalReached = false;
                                        break;
                                    case 15:
                                        level = new Level(this, levelId, riders, worldIndex);
                                        break;
                                    default:
                                        break;
                                }
                                // Steps 16 to 40 each load one more part of the level.
                                if (loadStep > 15 && loadStep <= 40) {
                                    level.loadNext();
                                }
                                // The first rider is spawned with radius 40960, the size below
                                // which the leader ends the level. Colour and music follow
                                // worldIndex.
                                if (loadStep == 39) {
                                    spawnRider(level.startX, level.startY, 40960);
                                    cameraX = level.startX >> 12;
                                    cameraY = level.startY >> 12;
                                    RiderLinks.init(riders);
                                    RiderHooks.init(riders);
                                    levelStartMillis = System.currentTimeMillis();
                                    switch (worldIndex) {
                                        case 0:
                                            backgroundColor = 15919604;
                                            musicTrack = 1;
                                            break;
                                        case 1:
                                            backgroundColor = 15201279;
                                            musicTrack = 1;
                                            break;
                                        case 2:
                                            backgroundColor = 14414063;
                                            musicTrack = 3;
                                            break;
                                        case 3:
                                            backgroundColor = 6530815;
                                            musicTrack = 1;
                                            break;
                                        case 4:
                                            backgroundColor = 8073282;
                                            musicTrack = 3;
                                            break;
                                        default:
                                            break;
                                    }
                                } else if (loadStep > 39) {
                                    // Steps 40 to 49 only collect garbage and sleep 10 ms before
                                    // play starts at step 50.
                                    System.gc();
                                    try {
                                        Thread.sleep(10L);
                                    } catch (InterruptedException e) {
                                    }
                                }
                                if (loadStep == 50) {
                                    nextState = 2;
                                    resetInput();
                                }
                                if (loadStep < 50) {
                                    loadStep++;
                                }
                                swapKeyStates();
                                break;
                            case 7:
                                // Phases 7 and 8 last one frame. They exist so the release and
                                // setup switches run before cutscene 0 or 1 starts.
                                nextState = 3;
                                break;
                            case 8:
                                nextState = 4;
                                break;
                            case 9:
                                swapKeyStates();
                                if (!menuOpen && !textOpen && !confirmOpen) {
                                    // From the results, key 27 returns to the menu with
                                    // advanceLevel set, so the menu offers the next level.
                                    if (isKeyHeld((byte) 27, (byte) 63)) {
                                        nextState = 5;
                                        advanceLevel = true;
                                        break;
                                    }
                                    if (isKeyHeld((byte) 29, (byte) 63)) {
                                        menuOpen = true;
                                        hudPanel.openPauseMenu();
                                        audioPlayer.stop();
                                    }
                                    break;
                                }
                                updateMenus(dt);
                                break;
                            case 10:
                                swapKeyStates();
                                if (!menuOpen && !textOpen && !confirmOpen) {
                                    if (isKeyHeld((byte) 29, (byte) 63)) {
                                        menuOpen = true;
                                        hudPanel.openPauseMenu();
                                        audioPlayer.stop();
                                        nextState = 5;
                                        advanceLevel = false;
                                        break;
                                    }
                                    if (isKeyHeld((byte) 27, (byte) 63)) {
                                        // Key 27 replays the level through phase 6 after clearing
                                        // the goal, menu and prompt state. Key 29 goes back
                                        // through phase 5 to the menu.
                                        prepareRestart(1, 4, 3, 0);
                                        backToMap = false;
                                        goalReached = false;
                                        goalStage = 0;
                                        menuOpen = false;
                                        resetInput();
                                        confirmOpen = false;
                                        textOpen = false;
                                        nextState = 6;
                                        singing = false;
                                    }
                                    break;
                                }
                                updateMenus(dt);
                                break;
                            case 11:
                                updateAnim(91, dt);
                                swapKeyStates();
                                // On the text page, key 29 or 4 hands over to handleCommand(3),
                                // and the others scroll.
                                if (isKeyHeld((byte) 29, (byte) 63) || isKeyHeld((byte) 4, (byte) 63)) {
                                    handleCommand(3);
                                } else if (isKeyHeld((byte) 6, (byte) 63) || isKeyHeld((byte) 24, (byte) 63)) {
                                    hintPager.scroll(2);
                                } else if (isKeyHeld((byte) 1, (byte) 63) || isKeyHeld((byte) 18, (byte) 63)) {
                                    hintPager.scroll(1);
                                }
                                setSoftKeys(-1, 23);
                                break;
                            default:
                                break;
                        }

                        // With a zero duration the >= test fires first, so the divisions below are
                        // never reached. Example: a 500 ms fade at 200 ms gives alpha 153 fading
                        // in and 102 fading out.
                        if (fadeMode != 0) {
                            fadeTime += dt;
                            // A finished fade-in becomes mode 2, which draws nothing. A finished
                            // fade-out becomes mode 4, which keeps a full black overlay.
                            if (fadeTime >= fadeDuration) {
                                if (fadeMode == 1) {
                                    fadeMode = 2;
                                    maxFrameMillis = 100;
                                } else if (fadeMode == 3) {
                                    fadeMode = 4;
                                    maxFrameMillis = 100;
                                }
                            } else if (fadeMode == 1) {
                                fadeAlpha = 255 - 255 * fadeTime / fadeDuration;
                            } else if (fadeMode == 3) {
                                fadeAlpha = 255 * fadeTime / fadeDuration;
                            }
                        }

                        // Action 2 dismisses an open prompt or text page. Action 1 confirms in the
                        // pause menu only when no prompt or text is open. Any other action clears
                        // the menu highlight.
                        if (pointerPending = pollPointer()) {
                            if ((lastPointerAction = pointerAction) == 3 && hudPanel != null) {
                                hudPanel.highlight(-1);
                            }
                            if (lastPointerAction == 2 && (MenuScreen.promptStage == 1 || textOpen || phase == 11)) {
                                if (hudPanel != null) {
                                    hudPanel.clearPrompt();
                                }
                                dismissPrompt();
                            } else if (lastPointerAction == 1 && menuOpen && !confirmOpen && !textOpen) {
                                if (hudPanel != null) {
                                    hudPanel.activate();
                                }
                            } else if (hudPanel != null) {
                                hudPanel.highlight(-1);
                            }
                        }
                        System.currentTimeMillis();
                    }
                }

                if (stopRequested) {
                    return;
                }
                if (musicPlayer != null) {
                    musicPlayer.run();
                }
                if (stopRequested) {
                    return;
                }

                if (isShown() && suspendState != 1) {
                    // A full repaint asked for since the last frame is used once, to clear the
                    // border bars. If no Graphics is available it is asked for again.
                    clearBorders = fullRepaint;
                    fullRepaint = false;
                    Graphics graphics = getGraphics();
                    if (graphics == null) {
                        fullRepaint = true;
                    } else {
                        int width = screenWidth;
                        int height = screenHeight;
                        // Only when the screen and frame sizes differ are the bars painted black
                        // and drawing moved to the frame's corner. padY and padX round up: a
                        // 365-high screen with a 360 frame gives 3.
                        if (width != frameWidth || height != frameHeight) {
                            if (clearBorders) {
                                int padY = height - frameHeight + 1 >>> 1;
                                graphics.setColor(-16777216);
                                if (padY > 0) {
                                    if (frameTop > 0) {
                                        graphics.fillRect(0, 0, width, frameTop);
                                    }
                                    graphics.fillRect(0, height - padY, width, padY);
                                }
                                int padX;
                                if ((padX = width - frameWidth + 1 >>> 1) > 0) {
                                    if (frameLeft > 0) {
                                        graphics.fillRect(0, frameTop, frameLeft, frameHeight);
                                    }
                                    graphics.fillRect(width - padX, frameTop, padX, frameHeight);
                                }
                            }
                            graphics.translate(frameLeft, frameTop);
                        }
                        if (splashMode) {
                            graphics.setColor(16777215);
                            graphics.setClip(0, 0, 640, 360);
                            graphics.fillRect(0, 0, 640, 360);
                            graphics.drawImage(splashImage, 320, 180, 3);
                        } else {
                            graphics.setClip(0, 0, frameWidth, frameHeight);
                            Graphics target = graphics;
                            if (splashMode) {
                                target.setColor(16777215);
                                target.setClip(0, 0, 640, 360);
                                target.fillRect(0, 0, 640, 360);
                                target.drawImage(splashImage, 320, 180, 3);
                            } else {
                                // screenGraphics must be taken before target is switched, because
                                // the finished buffer is copied onto it at the end of the frame.
                                if (LocoRocoMIDlet.useDoubleBuffer) {
                                    screenGraphics = target;
                                    target = offscreenGraphics;
                                }
                                drawTimeMillis = System.currentTimeMillis();
                                switch (phase) {
                                    case 1:
                                        hudPanel.paint(target);
                                        frameCounter++;
                                        break;
                                    case 2:
                                        paintGame(target);
                                        break;
                                    case 3:
                                        cutscene.paint(target);
                                        break;
                                    case 4:
                                        cutscene.paint(target);
                                        break;
                                    case 5:
                                        target.setColor(0);
                                        target.fillRect(0, 0, screenWidth, screenHeight);
                                        logoWidth = logoImage.getWidth();
                                        logoHeight = logoImage.getHeight();
                                        // The logo block is moved up by logoOffsetY and moved back
                                        // after the bar. The bar fills at loadStep / 9 in phase 5
                                        // and loadStep / 50 in phase 6.
                                        target.translate(0, -logoOffsetY);
                                        loadingSprites[0].draw(target, (screenWidth - loadingSprites[0].width) / 2,
                                                (screenHeight - logoHeight) / 2, 0);
                                        target.drawImage(logoImage, (screenWidth - logoWidth) / 2, screenHeight / 2, 0);
                                        target.setColor(6645093);
                                        target.fillRect((screenWidth - logoWidth) / 2, screenHeight / 2
                                                + loadingSprites[0].offsetY + loadingSprites[0].height + 5 + logoHeight,
                                                logoWidth, barHeight);
                                        target.setColor(15132390);
                                        target.fillRect((screenWidth - logoWidth) / 2 + 1, screenHeight / 2
                                                + loadingSprites[0].offsetY + loadingSprites[0].height + 5 + 1 + logoHeight,
                                                logoWidth - 2, barHeight - 2);
                                        target.setColor(16235037);
                                        target.fillRect((screenWidth - logoWidth) / 2 + 1, screenHeight / 2
                                                + loadingSprites[0].offsetY + loadingSprites[0].height + 5 + 1 + logoHeight,
                                                (logoWidth - 2) * loadStep / 9, barHeight - 2);
                                        target.translate(0, logoOffsetY);
                                        break;
                                    case 6:
                                        target.setColor(16777215);
                                        target.fillRect(0, 0, screenWidth, screenHeight);
                                        logoWidth = logoImage.getWidth();
                                        logoHeight = logoImage.getHeight();
                                        target.translate(0, -logoOffsetY);
                                        loadingSprites[0].draw(target, (screenWidth - loadingSprites[0].width) / 2,
                                                (screenHeight - logoHeight) / 2, 0);
                                        target.drawImage(logoImage, (screenWidth - logoWidth) / 2, screenHeight / 2, 0);
                                        target.setColor(6645093);
                                        target.fillRect((screenWidth - logoWidth) / 2, screenHeight / 2
                                                + loadingSprites[0].offsetY + loadingSprites[0].height + 5 + logoHeight,
                                                logoWidth, barHeight);
                                        target.setColor(15132390);
                                        target.fillRect((screenWidth - logoWidth) / 2 + 1, screenHeight / 2
                                                + loadingSprites[0].offsetY + loadingSprites[0].height + 5 + 1 + logoHeight,
                                                logoWidth - 2, barHeight - 2);
                                        target.setColor(16235037);
                                        target.fillRect((screenWidth - logoWidth) / 2 + 1, screenHeight / 2
                                                + loadingSprites[0].offsetY + loadingSprites[0].height + 5 + 1 + logoHeight,
                                                (logoWidth - 2) * loadStep / 50, barHeight - 2);
                                        target.translate(0, logoOffsetY);
                                        break;
                                    case 9:
                                        target.setColor(16777215);
                                        target.fillRect(0, 0, screenWidth, screenHeight);
                                        target.drawImage(resultTitle, screenWidth / 2, 10, 17);
                                        if (!menuOpen && !textOpen && !confirmOpen) {
                                            // The badge sprite depends on the language. Spanish
                                            // and Portuguese labels are longer, so the badge and
                                            // label are shifted further left. Rows are 40 apart,
                                            // with each badge 9 above its row.
                                            int badge = 0;
                                            int badgeShift = 25;
                                            int labelShift = 0;
                                            if (languageCode.equals("en")) {
                                                badge = 18;
                                            } else if (languageCode.equals("fr")) {
                                                badge = 20;
                                            } else if (!languageCode.equals("it") && !languageCode.equals("de")) {
                                                if (languageCode.equals("es")) {
                                                    badgeShift = 35;
                                                    labelShift = 10;
                                                    badge = 21;
                                                } else if (languageCode.equals("pt")) {
                                                    badgeShift = 30;
                                                    labelShift = 5;
                                                    badge = 22;
                                                }
                                            } else {
                                                badge = 19;
                                            }
                                            // Everything in the stats block is shifted 8 right and
                                            // shifted back at the end.
                                            target.translate(8, 0);
                                            setFont(resultFontLarge);
                                            drawText(target, new StringBuffer().append("").append(resultRiders).toString(),
                                                    116, 72, 40);
                                            resultSprites[3].draw(target, 120, 72, 0);
                                            setFont(resultFontSmall);
                                            drawText(target, "10", 124, 72, 20);
                                            resultSprites[4].draw(target, 48, 72, 0);
                                            if (newRiderRecord) {
                                                resultSprites[13].draw(target, 192 - badgeShift, 63, 0);
                                                resultSprites[badge].draw(target, 192 - labelShift, 72, 0);
                                            }
                                            setFont(resultFontLarge);
                                            drawText(target, new StringBuffer().append("").append(resultFruit).toString(),
                                                    116, 112, 40);
                                            resultSprites[3].draw(target, 120, 112, 0);
                                            setFont(resultFontSmall);
                                            drawText(target, new StringBuffer().append("").append(resultFruitTotal)
                                                    .toString(), 124, 112, 20);
                                            resultSprites[5].draw(target, 48, 112, 0);
                                            if (newFruitRecord) {
                                                resultSprites[13].draw(target, 192 - badgeShift, 103, 0);
                                                resultSprites[badge].draw(target, 192 - labelShift, 112, 0);
                                            }
                                            setFont(resultFontLarge);
                                            drawText(target, new StringBuffer().append("").append(resultFriends).toString(),
                                                    116, 152, 40);
                                            resultSprites[3].draw(target, 120, 152, 0);
                                            setFont(resultFontSmall);
                                            drawText(target, "3", 124, 152, 20);
                                            resultSprites[6].draw(target, 48, 152, 0);
                                            if (newFriendRecord) {
                                                resultSprites[13].draw(target, 192 - badgeShift, 143, 0);
                                                resultSprites[badge].draw(target, 192 - labelShift, 152, 0);
                                            }
                                            setFont(resultFontLarge);
                                            resultSprites[7].draw(target, 48, 192, 0);
                                            drawText(target, timeText, 120, 192 - fontHeight() / 2, 17);
                                            if (newTimeRecord) {
                                                resultSprites[13].draw(target, 192 - badgeShift, 183, 0);
                                                resultSprites[badge].draw(target, 192 - labelShift, 192, 0);
                                            }
                                            drawText(target, getString(78), 58, 232 - fontHeight() / 2, 17);
                                            drawText(target, new StringBuffer().append("").append(resultScore).toString(),
                                                    137, 232 - fontHeight() / 2, 17);
                                            if (newScoreRecord) {
                                                resultSprites[13].draw(target, 192 - badgeShift, 223, 0);
                                                resultSprites[badge].draw(target, 192 - labelShift, 232, 0);
                                            }
                                            target.translate(-8, 0);
                                        }
                                        if (menuOpen) {
                                            if (MenuScreen.promptStage == 2) {
                                                drawAnim(target, hudLayers, 92, viewWidth >> 1, screenHeight, 0);
                                            } else {
                                                hudPanel.paintOverlay(target);
                                            }
                                        }
                                        if (!textOpen && !confirmOpen) {
                                            break;
                                        }
                                        if (MenuScreen.promptStage == 0) {
                                            drawAnim(target, hudLayers, 90, viewWidth >> 1, screenHeight, 0);
                                            break;
                                        }
                                        if (MenuScreen.promptStage == 1) {
                                            drawAnim(target, hudLayers, 91, viewWidth >> 1, screenHeight, 0);
                                            dialog.drawArrows(target, uiSprites[3], uiSprites[4]);
                                        }
                                        break;
                                    case 10:
                                        target.setColor(0);
                                        target.fillRect(0, 0, screenWidth, screenHeight);
                                        setFont(endFont);
                                        drawText(target, getString(77), screenWidth / 2, screenHeight / 2, 33);
                                        if (menuOpen) {
                                            hudPanel.paintOverlay(target);
                                        }
                                        if (!textOpen && !confirmOpen) {
                                            break;
                                        }
                                        if (MenuScreen.promptStage == 0) {
                                            drawAnim(target, hudLayers, 90, screenWidth >> 1, screenHeight, 0);
                                            break;
                                        }
                                        if (MenuScreen.promptStage == 1) {
                                            drawAnim(target, hudLayers, 91, screenWidth >> 1, screenHeight, 0);
                                            dialog.drawArrows(target, uiSprites[3], uiSprites[4]);
                                        }
                                        break;
                                    case 11:
                                        target.setColor(0);
                                        target.fillRect(0, 0, screenWidth, screenHeight);
                                        drawAnim(target, hudLayers, 91, screenWidth >> 1, viewHeight, 0);
                                        hintPager.paint(target);
                                        hintPager.drawArrows(target, uiSprites[3], uiSprites[4]);
                                        break;
                                    default:
                                        break;
                                }
                                if (phase != -1) {
                                    if (hudPanel != null && hudPanel.currentMenu() != 10) {
                                        setFont(fontSmall);
                                    } else if (hudPanel == null) {
                                        setFont(fontSmall);
                                    }
                                    // soft key labels, drawn over a bar when one is wanted
                                    if (softKeyLabels[0] != null && MenuScreen.promptStage != 0
                                            && MenuScreen.promptStage != 2) {
                                        if (softKeyBar) {
                                            // The left bar may have no middle segments when the
                                            // label is short; for example, a 50-wide label on
                                            // 16-wide pieces gets 3. The right bar always has at
                                            // least one and grows leftward from the screen edge.
                                            int segments = (textWidth(softKeyLabels[0]) + 5) / uiBarWidth;
                                            int barX = 0;
                                            for (int i = 0; i < segments; i++) {
                                                uiSprites[1].draw(target, barX, 2 + screenHeight - uiSprites[1].height, 0);
                                                barX += uiSprites[1].width;
                                            }
                                            uiSprites[2].draw(target, barX, 2 + screenHeight - uiSprites[1].height, 0);
                                        }
                                        drawText(target, softKeyLabels[0], 5, screenHeight, 36);
                                    }
                                    if (softKeyLabels[1] != null && MenuScreen.promptStage != 0
                                            && MenuScreen.promptStage != 2) {
                                        if (softKeyBar) {
                                            int segments = Math.max(1, (textWidth(softKeyLabels[1]) + 5) / uiBarWidth);
                                            int barX = screenWidth;
                                            for (int i = 0; i < segments; i++) {
                                                barX -= uiSprites[1].width;
                                                uiSprites[1].draw(target, barX, 2 + screenHeight - uiSprites[1].height, 0);
                                            }
                                            int capX = barX - uiSprites[0].width;
                                            uiSprites[0].draw(target, capX, 2 + screenHeight - uiSprites[1].height, 0);
                                        }
                                        drawText(target, softKeyLabels[1], screenWidth - 5, screenHeight, 40);
                                    }
                                    target.setColor(0);
                                    int alpha;
                                    // A negative alpha is drawn as 0, and only the low 8 bits are
                                    // used.
                                    if ((alpha = fadeAlpha) < 0) {
                                        alpha = 0;
                                    }
                                    int fadeLevel = alpha & 0xff;
                                    // Mode 4 keeps fadeAlpha at 255 on every frame, so the screen
                                    // stays covered until the mode changes.
                                    if (fadeMode != 1 && fadeMode != 3) {
                                        if (fadeMode == 4) {
                                            fadeAlpha = 255;
                                            fillAlpha(target, 0, 0, 0, screenHeight << 1, screenWidth << 1, 0, fadeLevel);
                                        }
                                    } else {
                                        fillAlpha(target, 0, 0, 0, screenHeight << 1, screenWidth << 1, 0, fadeLevel);
                                    }
                                }
                                System.currentTimeMillis();
                                if (LocoRocoMIDlet.useDoubleBuffer) {
                                    screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                                    screenGraphics.drawImage(bufferImage, 0, 0, 20);
                                }
                            }
                        }
                    }
                    flushGraphics();
                }
                int frameMillis;
                // now was moved past any padding sleep, so only the update and draw time is
                // compared. A threshold of 0 turns the check off.
                if ((frameMillis = (int) (System.currentTimeMillis() - now)) > slowFrameMillis && slowFrameMillis != 0) {
                    postEvent(2);
                }
            } else {
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {
                }
                // While hidden or suspended the loop only sleeps. It resets timing so the gap is
                // not played out as one long step.
                resetTiming = true;
            }
            Thread.yield();
        }
    }
}
