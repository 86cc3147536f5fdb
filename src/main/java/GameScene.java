/*
 * Runs a MIDP game screen on its own thread: run() paces frames, advances a phase state machine
 * (startup loading, main menu, level loading, play, cutscenes, results, failure and save error)
 * and then paints the current phase, optionally through an off-screen buffer. Key events and touch
 * regions both feed per-slot key-state bytes that swapKeyStates publishes once per update, and
 * isKeyHeld tests them with masks for presses, holds and releases. A phase change is requested by
 * writing nextState; the next update releases what the old phase loaded, sets up the new one and
 * only then copies nextState into phase. Animations come from compact binary sets that loadAnimSet
 * must read before startAnim, updateAnim and drawSprites use their slots, and text comes from a
 * UTF-8 string table drawn with sprite glyph fonts or the device font. Best results, level
 * progress and the hints setting are kept in RecordStore stores named by numeric ids.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameScene extends GameScreen implements MenuListener, Runnable {
    /**
     * Key slots used as tilt keys in play and as left and right in the menus; they stay 0 until
     * handleCommand(0) sets them to 20 and 22, the same slots layoutPanels gives to the
     * bottom-left and bottom-right touch buttons.
     */
    private static byte keyLeft;
    private static byte keyRight;
    /**
     * String ids now shown on the left and right soft keys, after any reversed-key swap; -1 means
     * that side has no label. setSoftKeys compares against them so an unchanged side keeps its
     * text and touch region.
     */
    private int leftLabelId = -1;
    private int rightLabelId = -1;
    /**
     * Trial mode, switched on in handleCommand(0) only when the wap type is 2, the demo flag is
     * true and a non-empty demo URL is given; with it on, the menu can open demoUrl and finished
     * levels lead to screen 21 once the level limit is reached.
     */
    public static boolean demoMode = false;
    private static String demoUrl = null;
    /**
     * Default limit of 2; handleCommand(0) replaces it only with a positive value parsed from the
     * limit property.
     */
    public static int demoLevelCount = 2;
    /**
     * When true, jumps charge while key slot 18 is held and fire on its release, the tilt swings
     * back only after 700 ms without tilt keys, and the footer draws an extra pair of pieces;
     * otherwise a jump needs both tilt keys together.
     */
    public static boolean boostEnabled = false;
    /**
     * Shared music player created at the end of handleCommand(0); setMode, silenceAudio and the
     * pause paths all call it, so none of them may run before that command.
     */
    public static MusicPlayer audioPlayer;
    /**
     * Set first thing in the constructor; getInstance, drawRGB and the group-animation restart in
     * play reach the scene through it.
     */
    protected static GameScene instance;
    public MenuScreen hudPanel;
    /**
     * Play HUD sheets: hudSprites doubles as the glyph font for the score and time labels, and
     * tileSprites[0] is the icon the score is drawn beside. Both are loaded at level-loading step
     * 3 and freed when play ends.
     */
    private Sprite[] hudSprites;
    /**
     * Glyph font for dialogs, hint text and the save-error message, loaded once at startup step 0
     * and never freed by the phase releases.
     */
    static Sprite[] textFont;
    private Sprite[] tileSprites;
    /**
     * Track mode last chosen; setMode records it, level-loading step 39 sets it from the world,
     * and resuming play or command 5 pass it back to setMode.
     */
    private int musicTrack;
    /**
     * Pause list built at level-loading step 1; its selected id decides what the confirm dialog's
     * accept does, and ids 4 and 7 are the music and hints choice rows.
     */
    private MenuList pauseMenu;
    /**
     * Open-screen flags: menuOpen for the pause list, textOpen for the help text, confirmOpen for
     * the yes/no question. Play, results and failure route keys to whichever is set, and
     * renderFrame and paint draw it over the scene; handleCommand(1) clears the two dialog flags
     * when it opens the menu.
     */
    private boolean menuOpen = false;
    private boolean confirmOpen = false;
    private boolean textOpen = false;
    /**
     * Play time formatted by formatTime, refreshed whenever the time is added up (pause, suspend,
     * results) and shown in the pause menu corner and on the results sheet.
     */
    String timeText;
    public static final int[] SLOT_OFFSETS = {18432, 14336, 26624, 22528, 10240, 19456, 15360, 27648, 23552, 11264, 20480,
            16384, 28672, 24576, 12288, 21504, 17408, 29696, 25600, 13312};
    /**
     * Label text for the left [0] and right [1] soft keys; null hides that label, and paint also
     * hides both while dialogMode is 0 or 2.
     */
    private String[] softKeyLabels = new String[2];
    /**
     * When true, paint puts a bar of uiSprites tiles behind each soft-key label, sized to the
     * label's width.
     */
    private boolean softKeyBar = false;
    /**
     * Speed given to grounded main riders when scattering pushes them away from the leader: the
     * horizontal part points away from it and the vertical part is always applied negated.
     */
    private int scatterVelX;
    private int scatterVelY;
    /**
     * The midlet cast once in the constructor; app properties, platformRequest and the Display
     * used for click sounds all come from it.
     */
    public static LocoRocoMIDlet gameMidlet;
    /**
     * Sound switch: setMode only starts a track and playClickSound only clicks while it is true;
     * command 1 turns it off.
     */
    public boolean musicOn = false;
    /**
     * Draws the level's models; renderFrame gives it graphics, camera origin and angle before each
     * use and takes the graphics back afterwards.
     */
    private WireframeRenderer gameView;
    /**
     * All riders of the current level. Index 0 is the leader: the camera follows it, edge markers
     * are placed relative to it and absorption never removes it. Every element is cast to Rider.
     */
    private Vector riders = new Vector();
    private Level level;
    /**
     * Counters for the results score, zeroed at level-loading step 10: each fruit adds 10 points
     * and each bonus 300.
     */
    private int fruitCount = 0;
    private int bonusCount = 0;
    /**
     * Wall-clock time at which the current stretch of counted play began; each stop (pause,
     * suspend, goal) adds the time since then to playTimeMillis, and resuming sets it again.
     */
    private long pauseStartMillis = 0L;
    /**
     * Total counted play time of the level in milliseconds, zeroed at level-loading step 10; the
     * results phase uses it for the time row, the score and the best-time record.
     */
    public static long playTimeMillis = 0L;
    public Sprite[] frameSprites;
    /**
     * Pager for the current hint text in play, or for the save-error message in phase 11.
     */
    private TextPager hintPager;
    /**
     * Current phase, -1 until the first switch; update and paint both switch on it: 1 menu, 2
     * play, 3 and 4 cutscenes, 5 startup loading, 6 level loading, 7 and 8 pass straight to 3 and
     * 4, 9 results, 10 the screen after a failed level, 11 the save-error message.
     */
    private int phase = -1;
    /**
     * Phase requested for the next update, -1 when none; run does the switch at the start of an
     * update so releases and set-up never happen in the middle of a frame.
     */
    private int nextState = -1;
    /**
     * Asks the first menu to open the language screen; set from the locale property and cleared
     * once that screen has been opened.
     */
    public static boolean chooseLanguage = false;
    public static boolean languageApplied = false;
    /**
     * Two-letter code from setLanguage or the locale property; it picks the results title image
     * and badge, and an empty value makes setLanguage load the English table.
     */
    private static String languageCode = "";
    /**
     * Hints setting, saved as the single byte of record 20; when false, attachController ignores
     * new hints and hintsActive is cleared in play, lifting the hold on scatter and sing.
     */
    public static boolean hintsOn = true;
    /** Layout flags that the hint labels and the help page test; nothing sets them. */
    public static boolean compact = false;
    public static boolean bonusUnlocked = false;
    /**
     * Set from the cheats property; allows a press of slot 27 in play to finish the level as if
     * the goal were reached.
     */
    private static boolean allowQuit = false;
    /**
     * Device font used for measuring and drawing whenever no glyph sprites are set.
     */
    private Font font;
    /**
     * Animation slot states, eight shorts per slot; handleCommand(0) presizes it to 752 shorts,
     * enough for slots 0 to 93, and startAnim grows it for higher slots.
     */
    private short[] animStates;
    /**
     * Key bytes per slot: low six bits count presses, 0x40 is held, 0x80 released. Events write
     * pendingKeyStates; swapKeyStates turns it into lastButtonStates, the finished frame that
     * isKeyHeld reads.
     */
    private byte[] lastButtonStates;
    private byte[] pendingKeyStates;
    /**
     * Output buffer and write position for writeSavedInt; every caller makes a fresh buffer sized
     * at 4 bytes per int and resets the position before writing.
     */
    private static byte[] saveBuffer;
    private static int saveOffset;
    /**
     * Step length of this update; run measures it, limits it to maxFrameMillis and pads it to
     * minFrameMillis. startFade raises maxFrameMillis to 1000 for a fade and run lowers it to 100
     * when the fade ends.
     */
    private int frameDeltaMillis;
    private int minFrameMillis;
    private int maxFrameMillis;
    /**
     * Suspend request read by run: -1 runs normally; any other value holds the thread in the
     * suspend loop, where 1 is released at once and 2 is released, while shown, once
     * lastTickMillis is at least 750 ms old.
     */
    protected volatile int threadState;
    /**
     * 1 once run has sent the suspend command, 2 after it resumed; run skips updating and painting
     * while it is 1.
     */
    private int suspendState;
    /**
     * When set, the next paint clears the margins around the frame; paint and refreshOverlay set
     * it, and run copies it to clearBorders and clears it.
     */
    public volatile boolean fullRepaint;
    /**
     * Size and top-left of the area the game draws in; the constructor makes them the whole screen
     * at offset 0.
     */
    private int frameWidth;
    private int frameHeight;
    private int frameLeft;
    private int frameTop;
    /**
     * Tells run to use minFrameMillis as the next step instead of the measured gap, so time spent
     * paused or hidden does not arrive as one long step.
     */
    public boolean resetTiming;
    /**
     * In dual mode every paint shows dual.png centered on a white 640 by 360 area and no update
     * runs.
     */
    private Image dualImage;
    private boolean dualMode;

    /**
     * Publishes this instance and hands it to Platform and Car before any field below is set, so
     * anything they read from it during those calls still holds default values.
     */
    public GameScene(MIDlet midlet) {
        instance = this;
        gameMidlet = (LocoRocoMIDlet) midlet;
        Platform.setScene(this);
        Car.setScene(this);
        // Slots 27 and 29 are the soft-key codes that setSoftKeys registers touch regions under,
        // so the left and right keys must be mapped here first.
        keyCodeMap[27] = LocoRocoMIDlet.leftKeyCode;
        keyCodeMap[29] = LocoRocoMIDlet.rightKeyCode;
        // On devices with reversed soft keys the two codes are swapped here, and setSoftKeys
        // swaps its indices too, so each label stays on the side its key is on.
        if (LocoRocoMIDlet.softkeyReversed) {
            byte swap = keyCodeMap[27];
            keyCodeMap[27] = keyCodeMap[29];
            keyCodeMap[29] = swap;
        }
        // Scatter push per axis; the vertical value is applied negated in play.
        this.scatterVelX = 850;
        this.scatterVelY = 2850;
        // Font.getFont(0, 0, 0) asks for the system face, plain style, medium size.
        this.font = Font.getFont(0, 0, 0);
        // 128 slots cover every value keySlot can return: 1 to 63 for positive keys and 64 to 127
        // for -1 to -64.
        this.lastButtonStates = new byte[128];
        this.pendingKeyStates = new byte[128];
        // -1 means no direction region is under the pointer, so the first touch on one only
        // records a position and sends no pulses.
        this.hitX = -1;
        this.hitY = -1;
        // 10 ms is the floor and first step until handleCommand(0) raises the floor to 35; 100 ms
        // is the longest step one update may take.
        this.frameDeltaMillis = 10;
        this.minFrameMillis = 10;
        this.maxFrameMillis = 100;
        // Start running with no suspend pending; suspendState 2 lets the first frames update and
        // paint.
        this.threadState = -1;
        this.suspendState = 2;
        System.currentTimeMillis();
        // Touch bookkeeping for updateRegions, indexed by key slot like the key-state arrays.
        this.keysHeld = new boolean[128];
        this.keysToPress = new boolean[128];
        this.keysToRelease = new boolean[128];
        // The first paint clears the margins around the frame.
        fullRepaint = true;
        int width = screenWidth;
        int height = screenHeight;
        int fitWidth = width;
        int fitHeight = height;
        this.frameWidth = fitWidth;
        this.frameHeight = fitHeight;
        // The fit size equals the screen size, so both margins come out 0. The increment on a
        // negative margin makes the shift round toward zero rather than down: -3 becomes -2 and
        // halves to -1 instead of -2.
        this.frameLeft = width - fitWidth;
        this.frameTop = height - fitHeight;
        if (this.frameLeft < 0) {
            ++this.frameLeft;
        }

        if (this.frameTop < 0) {
            ++this.frameTop;
        }

        this.frameLeft >>= 1;
        this.frameTop >>= 1;
        // A width other than 360 starts in dual mode; the flag is set even when dual.png fails to
        // load.
        if (this.getWidth() != 360) {
            try {
                this.dualImage = Image.createImage("/dual.png");
            } catch (Exception ignored) {
            }

            this.dualMode = true;
        }

    }

    /**
     * leftId labels the left soft key and rightId the right; -1 removes that key's label and touch
     * region. Only the side whose index changed is rebuilt.
     */
    public final void setSoftKeys(int leftId, int rightId) {
        if (LocoRocoMIDlet.softkeyReversed) {
            int swap = leftId;
            leftId = rightId;
            rightId = swap;
        }

        // Nothing is rebuilt when both ids match the current ones, so processKeys, play and phase
        // 11 can call this every update without churning the touch regions.
        if (this.leftLabelId != leftId || this.rightLabelId != rightId) {
            if (this.leftLabelId != leftId) {
                this.leftLabelId = leftId;
                if (this.leftLabelId != -1) {
                    this.softKeyLabels[0] = this.getString(leftId);
                    // The left region starts at x 0 and the right at gridRight, both on the bar
                    // below playHeight, gridLeft wide and bottomBarHeight tall; touching them
                    // presses slots 27 and 29, the same slots the physical soft keys map to.
                    this.addRegion(0, playHeight, gridLeft, bottomBarHeight, (byte)27);
                } else {
                    this.softKeyLabels[0] = null;
                    // disableKey drops every region on slot 27, including any added elsewhere for
                    // that slot.
                    this.disableKey((byte)27);
                }
            }

            if (this.rightLabelId != rightId) {
                this.rightLabelId = rightId;
                if (this.rightLabelId != -1) {
                    this.softKeyLabels[1] = this.getString(rightId);
                    this.addRegion(gridRight, playHeight, gridLeft, bottomBarHeight, (byte)29);
                } else {
                    this.softKeyLabels[1] = null;
                    this.disableKey((byte)29);
                }
            }
        }
    }

    /**
     * Shows or hides the bar drawn behind the soft-key labels.
     */
    public final void setActive(boolean softKeyBar) {
        this.softKeyBar = softKeyBar;
    }

    /**
     * Commands from the platform side and from run: 0 sets the game up once at thread start, 1
     * suspends (adds play time, opens the pause menu in play, results or failure, stops audio),
     * and 5 restarts the current track unless a menu or dialog is showing; every command also
     * reaches GameScreen.handleCommand.
     */
    public final void handleCommand(int command) {
        if (command == 0) {
            // Slots 20 and 22 become tilt left and tilt right.
            keyLeft = 20;
            keyRight = 22;
            // Presizing to 752 shorts keeps startAnim from reallocating for the slots the game
            // starts later.
            this.animStates = growShortArray(this.animStates, 752);
            // The simulation helpers are set up before the renderer and before anything is loaded;
            // each one that takes it is handed the same riders vector.
            Rider.init(this.riders);
            Trig.init();
            Platform.setRiders(this.riders);
            Car.setRiders(this.riders);
            Layers.init(this.riders);
            this.gameView = new WireframeRenderer();
            // A 35 ms floor limits the loop to about 28 updates per second; nextState 5 makes the
            // first update open startup loading.
            this.minFrameMillis = 35;
            this.nextState = 5;
            String control;
            // App properties are compared case-insensitively and a missing one keeps the default.
            if ((control = gameMidlet.getAppProperty("LocoRoco-Control")) != null && control.equalsIgnoreCase("true")) {
                boostEnabled = true;
            }
            String locale;
            // The value multi asks for the language screen on first start; any other value becomes
            // languageCode, which startup step 0 passes to setLanguage.
            if ((locale = gameMidlet.getAppProperty("Glu-Locale")) != null) {
                if (locale.equalsIgnoreCase("multi")) {
                    chooseLanguage = true;
                } else {
                    languageCode = locale;
                }
            }
            String cheats;
            if ((cheats = gameMidlet.getAppProperty("Glu-Cheats-Enable")) != null && cheats.equalsIgnoreCase("true")) {
                allowQuit = true;
            }

            int wapType = 0;
            // A missing or non-numeric value leaves wapType at 0, since Integer.parseInt throws
            // for null or bad text.
            try {
                wapType = Integer.parseInt(gameMidlet.getAppProperty("Glu-Wap-Type"));
            } catch (Exception ignored) {
            }

            String s3;
            if (wapType == 2) {
                // The checks short-circuit in order, and demoUrl is assigned inside the condition,
                // so it keeps the property's value even when that value is empty and trial mode
                // stays off.
                if ((s3 = gameMidlet.getAppProperty("Glu-Demo-Enabled")) != null && s3.equalsIgnoreCase("true") && (demoUrl = gameMidlet.getAppProperty("Glu-Demo-URL")) != null && !demoUrl.equals("")) {
                    demoMode = true;
                    String s4;
                    if ((s4 = gameMidlet.getAppProperty("Glu-Demo-Game-Limit")) != null && !s4.equals("")) {
                        try {
                            int limit;
                            // Only a positive limit replaces the default 2; a bad number is
                            // ignored.
                            if ((limit = Integer.parseInt(s4)) > 0) {
                                demoLevelCount = limit;
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }
            }

            // The player is created last; setMode, called by later phase changes, needs it.
            audioPlayer = new MusicPlayer(this, 5);
            audioPlayer.setActive(true);
        } else if (command == 1) {
            // Suspending turns the sound off and refreshes the row that shows it: item 7 of the
            // main menu in phase 1, item 4 of the pause list in later phases. musicOn stays off
            // afterwards, so command 5 reloads the track without playing it until the sound is
            // switched back on.
            if (this.musicOn) {
                this.musicOn = false;
                if (this.phase == 1 && this.hudPanel != null) {
                    this.hudPanel.menu.refreshItem(7);
                }

                if (this.phase > 1 && this.pauseMenu != null) {
                    this.pauseMenu.refreshItem(4);
                }
            }

            // Add the time spent since play resumed to the running total
            if (!this.menuOpen && this.phase == 2 && MenuScreen.dialogMode == -1) {
                playTimeMillis += System.currentTimeMillis() - this.pauseStartMillis;
                this.timeText = formatTime((int)playTimeMillis);
            }

            // The current minFrameMillis is kept in frameDeltaMillis before being reset to 35. Setting
            // menuOpen also stops command 5 from restarting music until play resumes.
            if (this.phase == 2 || this.phase == 9 || this.phase == 10) {
                this.frameDeltaMillis = this.minFrameMillis;
                this.resetTiming = true;
                this.minFrameMillis = 35;
                this.maxFrameMillis = 100;
                this.menuOpen = true;
                this.hudPanel.updateTouchZones();
                this.confirmOpen = false;
                this.textOpen = false;
                MenuScreen.dialogMode = -1;
            }

            // Audio stops on every suspend, whatever the phase.
            silenceAudio();
        } else if (command == 5) {
            // Music restarts only on the bare game screen: no pause menu, no dialog and no panel
            // redraw pending.
            if (!this.menuOpen && !this.textOpen && !this.confirmOpen && (this.hudPanel == null || !this.hudPanel.needsRedraw)) {
                this.setMode(this.musicTrack);
            }
        }

        // Every command, including ones not handled above, is passed on to GameScreen.
        super.handleCommand(command);
    }

    public static boolean hintsEnabled() {
        return hintsOn;
    }

    // Writes a record; when that fails, shows an error dialog and returns false
    private boolean saveRecord(int recordId, byte[] data) {
        if (!saveRecordStore(recordId, data)) {
            // The panel sheet and set 7169 are loaded here only if no earlier phase did so;
            // loadAnimSet also ignores a set it already has.
            if (frameSprites == null) {
                frameSprites = SpriteLoader.loadSheet(7171);
                this.loadAnimSet(7169);
            }

            // Slot 91 shows the open panel (sequence 4) that phase 11 keeps animating behind the
            // message.
            this.startAnim(91, 7169, 4);
            this.setFont(textFont);
            // The box starts screenHeight below sprite 4's bottom edge; its height is the gap
            // between sprite 4's bottom and sprite 5's top, its width is sprite 4's width.
            int boxY = screenHeight + frameSprites[4].y + frameSprites[4].height;
            int boxX = frameSprites[4].x;
            int boxHeight = frameSprites[5].y - frameSprites[4].y - frameSprites[4].height;
            int boxWidth = frameSprites[4].width;
            this.hintPager = null;
            // String 76 becomes the message; phase 11 scrolls it with the up and down keys and
            // leaves through command 3 on slot 29 or 4.
            this.hintPager = new TextPager(this, textFont, this.getString(76), boxX, boxY, boxWidth, boxHeight, 3);
            this.setSoftKeys(-1, 23);
            // Setting phase directly rather than nextState skips the release and set-up of the
            // current phase, so the very next update already runs phase 11.
            this.phase = 11;
            return false;
        } else {
            return true;
        }
    }

    public final void toggleHints() {
        // Flips hintsOn and writes it as record 20's single byte, 1 for on; a failed write opens
        // the save-error screen.
        hintsOn = !hintsOn;
        saveBuffer = new byte[1];
        saveOffset = 0;
        byte[] data = new byte[1];
        if (hintsOn) {
            data[0] = 1;
        } else {
            data[0] = 0;
        }
        saveRecord(20, data);
    }

    public final void enableSound() {
        musicOn = true;
    }

    public final void disableSound() {
        musicOn = false;
    }

    public final void toggleMusic() {
        // Only the flag changes here; setMode and playClickSound read the new value when they are
        // next called.
        if (musicOn) {
            musicOn = false;
            return;
        }
        musicOn = true;
    }

    /** Stores the 70/71 setting in record 20 as toggleHints does, 1 for on and 0 for off. */
    public final void saveSettings() {
        saveRecord(20, new byte[]{(byte) (hintsOn ? 1 : 0)});
    }

    /** Clicks when a menu option changes, while the sound is on. */
    public final void playClickSound() {
        if (musicOn) {
            AlertType.CONFIRMATION.playSound(Display.getDisplay(gameMidlet));
        }
    }

    /** A new menu starts with no key left over from the screen before it. */
    public final void prepareMenu() {
        clearKeyStates();
    }

    public final void setMode(int mode) {
        // Every call unloads through unload(-1) before loading the mode's track; a mode outside 0
        // to 3 loads nothing. Mode 2, the one finishLevel picks for a reached goal, loads with a
        // third argument of 1 where the others pass -1.
        musicTrack = mode;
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
        // The track is loaded even with sound off; it only starts here when musicOn is true.
        if (musicOn) {
            audioPlayer.play(mode);
        }
    }

    private static void silenceAudio() {
        audioPlayer.stop();
    }

    // Formats milliseconds as m:ss:hh
    public static String formatTime(int millis) {
        // Hundredths come from the millisecond part, seconds and minutes from whole seconds;
        // minutes are not padded or capped. e.g. 83456 gives 45 hundredths, 23 seconds and 1
        // minute, so 1:23:45, and 5070 gives 0:05:07.
        int hundredths = millis % 1000 / 10;
        int seconds = millis / 1000 % 60;
        int minutes = millis / 1000 / 60;
        String hundredthsText = String.valueOf(hundredths);
        if (hundredths < 10) {
            hundredthsText = new StringBuffer().append("0").append(hundredthsText).toString();
        }

        String secondsText = new StringBuffer().append(String.valueOf(seconds)).append(":").append(hundredthsText).toString();
        if (seconds < 10) {
            secondsText = new StringBuffer().append("0").append(secondsText).toString();
        }

        return new StringBuffer().append(String.valueOf(minutes)).append(":").append(secondsText).toString();
    }

    /**
     * Sums count over non-loose riders and draws the total beside tileSprites[0] in the hudSprites
     * font, which stays the current font afterwards.
     */
    private void drawScore(Graphics g, int type, int nextY) {
        int score = 0;

        // Every element of riders must be a Rider, or the cast throws; riders whose kind equals
        // Rider.KIND_LOOSE add no weight.
        for (int i = 0; i < this.riders.size(); ++i) {
            if (((Rider)this.riders.elementAt(i)).kind != Rider.KIND_LOOSE) {
                score += ((Rider)this.riders.elementAt(i)).count;
            }
        }

        this.setFont(hudSprites);
        // The number starts 8 past the icon's right edge and is centered on it vertically: an icon
        // at y 4 that is 20 tall, with glyphs 10 tall, puts the text at y 4 + 10 - 5 = 9.
        this.drawString(g, Integer.toString(score), this.tileSprites[0].x + this.tileSprites[0].width + 8, this.tileSprites[0].y + (this.tileSprites[0].height >> 1) - (hudSprites[0].height >> 1), 0);
        this.tileSprites[0].draw(g, 0, 0, 0);
    }

    /**
     * The rider is registered in riders before it is returned, so it is already counted by
     * drawScore.
     */
    public final Rider spawnRider(int x, int y, int radius) {
        Rider actor = new Rider(x, y, radius, this);
        this.riders.addElement(actor);
        return actor;
    }

    public final Rider addRider(int x, int y, int radius, int kind, int[] members, int velX, int velY) {
        Rider actor = new Rider(x, y, radius, kind, members, velX, velY, this);
        this.riders.addElement(actor);
        return actor;
    }

    public static GameScene getInstance() {
        return instance;
    }

    public final void addFruit() {
        ++this.fruitCount;
    }

    public final void addBonus() {
        ++this.bonusCount;
    }

    public final boolean isKeyHeld(int index, int x, int scale) {
        return this.level.checkKey(index, scale);
    }

    public final boolean isKeyPressed(int bodyId) {
        return this.level.checkKey(bodyId);
    }

    // Rotates the rectangle's corners about the origin (12-bit fixed point) and tests them against the screen
    public final boolean isInView(int left, int top, int right, int bottom, int originX, int originY, int angle) {
        // Corners are taken relative to the origin and rotated with the 12-bit cosine and sine;
        // adding 2048 before >> 12 rounds each result to whole units before the clip center is
        // added.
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
        // The angle's sign decides which corner is compared with each edge: a negative angle tests
        // top-left against the right edge, bottom-right against the left, top-right against the
        // bottom and bottom-left against the top; a positive angle uses the other corner pair.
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
            // With no rotation the four sides are compared directly: clipWidth 240 puts the center
            // at 120, so a left side 100 past the origin lands at 220 and is in view, while one
            // 130 past lands at 250 and is not.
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

    public final void bindSprite(Rider rider, Layers layers) {
        // The rider and the level are both bound to the same Layers object.
        rider.bind(layers);
        this.level.bind(layers);
    }

  {
    // Instance initializers run in source order after the superclass constructor and before the
    // constructor body; the later field declarations with initializers assign the same values
    // again, so these are the values the constructor sees.
    cameraX = -1212;
    cameraY = -840;
    softKeyBar = false;
    menuOpen = false;
    textOpen = false;
    keyLatch = false;
    confirmOpen = false;
    backToMap = false;
    friendCount = 0;
    pauseStartMillis = 0;
    nextState = -1;
  }

  public final void addFriend() {
    this.friendCount++;
  }

  public final void finishLevel(boolean reachedGoal) {
    // A level ends only once: after the goal is reached further calls do nothing. Failure sends
    // the next update to phase 10 with the end font loaded. Success adds the play time since
    // pauseStartMillis, switches to music mode 2, shows soft keys 32 and 39, copies the level's
    // hitPoints into fruitTotal and starts goal stage 1.
    if (!this.goalReached) {
      if (!reachedGoal) {
        this.backToMap = true;
        this.nextState = 10;
        this.endFont = SpriteLoader.loadSprites(6144, SpriteLoader.loadPalette(6146));
      } else {
        playTimeMillis += System.currentTimeMillis() - this.pauseStartMillis;
        setMode(2);
        this.goalReached = true;
        setSoftKeys(32, 39);
        this.fruitTotal = this.level.hitPoints;
        this.goalStage = 1;

        // Riders counting more than one go to state 3 and singing stops; the three voice
        // animations in slots 12 to 14 are restarted on every pass, once per rider, whatever its
        // count.
        for (int i = 0; i < this.riders.size(); ++i) {
          if (((Rider)this.riders.elementAt(i)).count > 1) {
            ((Rider)this.riders.elementAt(i)).setState(3);
            singing = false;
            comboTimer = 5;
          }

          this.startAnim(12, 2050, 0);
          this.startAnim(13, 2050, 1);
          this.startAnim(14, 2050, 2);
        }

      }
    }
  }

  public final void attachController(NamedHotspot controller) {
    if (hintsOn) {
      // Only the first controller is kept. A type-5 controller still disables continuing even when
      // it is not kept, and nothing happens while hintsOn is false.
      if (this.hint == null) {
        this.hint = controller;
        this.hintStage = 1;
      }

      if (controller.getType() == 5) {
        hintsActive = false;
      }

    }
  }

  public final void handleActorEvent(Rider actor) {
    if (actor.state() == 0 && actor.count > 1) {
      actor.setState(3);
      singing = false;
    }
  }

  /**
   * Draws one play frame, back to front: background or black singing backdrop, floor, scenery,
   * goal gauge, track, shadows, wireframe models, overlay, markers, riders with their edge
   * markers, foreground, top layer, then the HUD (edge labels, score, hint panel, bursts, pause
   * menu or dialog, footer). Reordering the calls changes what covers what.
   */
  private void renderFrame(Graphics graphics) {
    // Nothing is drawn and frameCount does not advance while the level has no riders, which also
    // keeps the leader lookups below valid.
    if (riders.size() == 0) {
      return;
    } else {

      level.setCamera(cameraX, cameraY);

      // Normally the level's background color fills the screen before the floor layer; while
      // singing the screen is black and the three voice animations are drawn along the top at x
      // 30, 120 and 200.
      if (!singing) {
        graphics.setColor(backgroundColor);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        level.drawFloor(graphics, cameraX, cameraY, cameraAngle, frameCount);
      } else {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        drawSprites(graphics, propSprites, 12, 30, 0, 0);
        drawSprites(graphics, propSprites, 13, 120, 0, 0);
        drawSprites(graphics, propSprites, 14, 200, 0, 0);
      }

      level.drawScenery(graphics, cameraX, cameraY, cameraAngle, frameCount);

      /* charge gauge drawn at the aim point, rotated into screen space */
      if (goalReached) {
        // The aim point is rotated about the camera the same way isInView rotates corners, then
        // moved to the clip center.
        int aimX = level.getAimX();
        int aimY = level.getAimY();
        int dx = aimX - cameraX;
        int dy = aimY - cameraY;
        int sin = Trig.sin(cameraAngle);
        int cos = Trig.cos(cameraAngle);
        int gaugeX = (dx * cos - dy * sin + 2048 >> 12) + (clipWidth >> 1);
        int gaugeY = (dx * sin + dy * cos + 2048 >> 12) + (clipHeight >> 1);
        if (goalStage != 1) {
          int fullHeight = goalSprites[0].height + goalSprites[5].height;
          int offset = 0;
          // The gauge rises as goalTime grows. At 0 the offset is the full height, and from
          // 2275 up it is 0. For example, fullHeight=40 and goalTime=1137 give 40 - 45480/2275
          // = 40 - 19 = 21.
          if (goalTime < 2275) {
            offset = fullHeight - fullHeight * goalTime / 2275;
          }
          drawSprites(graphics, goalSprites, 35, gaugeX, gaugeY + offset, 0);
        }
      }

      level.drawTrack(graphics, cameraX, cameraY, cameraAngle, frameCount);
      level.drawShadows(graphics, cameraX, cameraY, cameraAngle);

      // The renderer gets graphics, camera origin and angle before the three model passes and
      // gives the graphics back afterwards.
      WireframeRenderer r = gameView;
      r.setGraphics(graphics);
      r.setOrigin(cameraX, cameraY);
      r.setAngle(cameraAngle);
      r.setColor(0);
      level.renderModels(r, frameCount, cameraX, cameraY, cameraAngle);
      level.renderStatic(r, cameraX, cameraY, cameraAngle);
      level.renderObjects(r, frameCount, cameraX, cameraY, cameraAngle);

      r.clearGraphics();

      level.drawOverlay(graphics, cameraX, cameraY, cameraAngle, frameCount);
      level.drawMarkers(graphics, cameraX, cameraY, cameraAngle);

      // The empty riders check above guarantees at least one rider exists here.
      int px = ((Rider) riders.elementAt(0)).x;
      int py = ((Rider) riders.elementAt(0)).y;
      // Per-edge rider totals and label offsets start empty each frame; only the off-screen riders
      // found in the loop below fill them.
      for (int i = 0; i < edgeCounts.length; i++) {
        edgeCounts[i] = 0;
        labelOffsets[i][0] = 0;
        labelOffsets[i][1] = 0;
      }
      // Each rider is drawn with the camera offset in 12-bit fixed point; riders in state 8 or 1
      // are also assigned to one screen edge so an icon can point to them.
      for (int i = 0; i < riders.size(); ++i) {
        Rider rider = (Rider) riders.elementAt(i);

        rider.setCameraOffset(cameraX << 12, cameraY << 12);

        Rider.setAngle(cameraAngle);
        rider.draw(graphics);

        if (rider.state() == 8 || rider.state() == 1) {
          int sin, cos;
          int edgeOffset, edgeDistance;
          graphics.setColor(0x00ff0000);
          // Marker positions are taken relative to the first rider, after dropping the 12
          // fractional bits. Unlike the gauge above, these truncate instead of rounding.
          int relX = (rider.x >> 12) - (px >> 12);
          int relY = (rider.y >> 12) - (py >> 12);
          sin = Trig.sin(cameraAngle);
          cos = Trig.cos(cameraAngle);
          int markerX = (relX * cos - relY * sin >> 12) + clipWidth / 2;
          int markerY = (relX * sin + relY * cos >> 12) + clipHeight / 2;
          int fromCenterX = markerX - screenWidth / 2;
          int fromCenterY = markerY - screenHeight / 2;

          // the two screen diagonals split the view into the four edges an off-screen marker is pinned to
          int slope = (screenHeight - iconSprites[0].height << 12) / (screenWidth - iconSprites[0].width);
          // diagonalDownY and diagonalUpY are the heights of the two diagonals at the marker's x.
          // Screen y grows downward, so below both means the bottom edge (0), then left (1), right
          // (2) and top (3).
          int diagonalDownY = (slope * (markerX - screenWidth / 2) + 2048 >> 12) + screenHeight / 2;
          int diagonalUpY = -(slope * (markerX - screenWidth / 2) + 2048 >> 12) + screenHeight / 2;

          // Markers level with the center on either axis are skipped, since the two ratios below
          // divide by these distances.
          if (fromCenterX != 0 && fromCenterY != 0) {
            // xOverY is fromCenterX/fromCenterY in 12-bit fixed point and slides the icon along the
            // top or bottom edge. For example, fromCenterX=50 and fromCenterY=100 give 2048, and
            // with edgeDistance=150 the result is edgeOffset = (2048*150 + 2048) >> 12 = 75.
            int xOverY = (fromCenterX << 12) / fromCenterY;
            int yOverX = (fromCenterY << 12) / fromCenterX;
            if (markerY >= diagonalDownY && markerY >= diagonalUpY) {
              if (rider.edge != 0) {
                // A rider moving to another edge hands that edge the timer of the edge it left, so
                // the 20-second removal count in play carries on rather than restarting.
                groupTimers[0] = groupTimers[rider.edge];
              }

              rider.edge = 0;
              // The icon sits half an icon inside the screen edge: a 320-high screen with 32-high
              // icons gives 160 - 16 = 144 from the center.
              edgeDistance = screenHeight / 2 - iconSprites[0].height / 2;
              edgeOffset = xOverY * edgeDistance + 2048 >> 12;
              labelOffsets[0][0] = edgeOffset;
              labelOffsets[0][1] = edgeDistance;
              // Riders sharing an edge add their counts into one label. These sums only hold
              // because the loop above clears them every frame.
              edgeCounts[0] += rider.count;
            } else if (markerY >= diagonalDownY && markerY <= diagonalUpY) {
              if (rider.edge != 1) {
                groupTimers[1] = groupTimers[rider.edge];
              }
              rider.edge = 1;
              edgeDistance = screenWidth / 2 - iconSprites[0].width / 2;
              edgeOffset = yOverX * edgeDistance + 2048 >> 12;
              labelOffsets[1][0] = -edgeDistance;
              labelOffsets[1][1] = -edgeOffset;
              edgeCounts[1] += rider.count;
            } else if (markerY <= diagonalDownY && markerY >= diagonalUpY) {
              if (rider.edge != 2) {
                groupTimers[2] = groupTimers[rider.edge];
              }

              rider.edge = 2;
              edgeDistance = screenWidth / 2 - iconSprites[0].width / 2;
              edgeOffset = yOverX * edgeDistance + 2048 >> 12;
              labelOffsets[2][0] = edgeDistance;
              labelOffsets[2][1] = edgeOffset;
              edgeCounts[2] += rider.count;
            } else if (markerY <= diagonalDownY && markerY <= diagonalUpY) {
              if (rider.edge != 3) {
                groupTimers[3] = groupTimers[rider.edge];
              }

              rider.edge = 3;
              edgeDistance = screenHeight / 2 - iconSprites[0].height / 2;
              edgeOffset = xOverY * edgeDistance + 2048 >> 12;
              labelOffsets[3][0] = -edgeOffset;
              labelOffsets[3][1] = -edgeDistance;
              edgeCounts[3] += rider.count;
            }

          }
        }
      }

      level.drawForeground(graphics, cameraX, cameraY, cameraAngle);

      level.drawTopLayer(graphics, cameraX, cameraY, cameraAngle);

      /* draw hud elements */
      this.setFont(textFont);
      // An edge with riders draws the direction icon 36 + exitDirection (the same direction for
      // every edge), its group animation and the count 10 right and 8 above; an empty edge resets
      // its timer, unless its group animation is one of 45 to 48, which keeps drawing at the last
      // stored position until it ends.
      for (int i = 0; i < this.labelOffsets.length; i++) {
        if (this.edgeCounts[i] != 0) {
          int cX = (screenWidth / 2) + this.labelOffsets[i][0];
          int cY = (screenHeight / 2) + this.labelOffsets[i][1];
          this.labelPositions[i][0] = cX;
          this.labelPositions[i][1] = cY;
          drawSprites(graphics, this.iconSprites, 36 + exitDirection, cX, cY, 0);
          drawSprites(graphics, this.iconSprites, this.groupAnims[i], cX, cY, 0);
          this.drawString(graphics, "" + this.edgeCounts[i], cX + 10, cY - 8, 0);
        } else if (this.groupAnims[i] < 45 || this.groupAnims[i] > 48) {
          this.groupTimers[i] = 0;
        } else {
          drawSprites(graphics, this.iconSprites, 36 + exitDirection, this.labelPositions[i][0],
            this.labelPositions[i][1], 0);
          drawSprites(graphics, this.iconSprites, this.groupAnims[i], this.labelPositions[i][0],
            this.labelPositions[i][1], 0);
        }
      }

      // The score is drawn after the edge labels, so hudSprites is the current font when the menu
      // label below switches it again.
      drawScore(graphics, 0, 0);
      if (this.hint != null) {
        // Stages 2 and 4 draw only the panel in slot 6 at (clipWidth, clipHeight); stage 3 adds
        // the hint text with its scroll arrows.
        switch (this.hintStage) {
          case 2:
            drawSprites(graphics, this.frameSprites, 6, clipWidth,
              clipHeight, 0);
            break;
          case 3:
            drawSprites(graphics, this.frameSprites, 6, clipWidth,
              clipHeight, 0);
            this.hintPager.drawWithArrows(graphics, this.uiSprites[3], this.uiSprites[4]);
            break;
          case 4:
            drawSprites(graphics, this.frameSprites, 6, clipWidth,
              clipHeight, 0);
        }
      }

      // The five bursts exist only from goal stage 3 on, which is when they are drawn.
      if (this.goalReached && this.goalStage == 3) {
        for (int i = 0; i < 5; i++) {
          this.particles[i].draw(graphics);
        }
      }
      int pieceWidth;

      if (this.menuOpen) {
        this.setFont(this.hudSprites);
        // The time label is right-aligned 10 from the right edge at y 10 (anchor 24 is TOP|RIGHT).
        this.drawString(graphics, getString(79) + this.timeText, screenWidth - 10, 10, 24);
        // Mode 2 shows the closing animation 92. Once processKeys sets the mode to -1, the menu list
        // is drawn instead.
        if (MenuScreen.dialogMode == 2) {
          drawSprites(graphics, this.frameSprites, 92, screenWidth >> 1,
            screenHeight, 0);
        } else {
          this.hudPanel.drawMenuList(graphics);
        }
      }

      if (this.textOpen || this.confirmOpen) {
        this.setFont(this.hudSprites);
        this.drawString(graphics, getString(79) + this.timeText, screenWidth - 10, 10, 24);
        // Dialog mode 0 draws the opening animation in slot 90; mode 1 draws the open panel in
        // slot 91 with the scrolling text and its arrows.
        if (MenuScreen.dialogMode == 0) {
          drawSprites(graphics, this.frameSprites, 90, screenWidth >> 1,
            screenHeight, 0);
        } else if (MenuScreen.dialogMode == 1) {
          drawSprites(graphics, this.frameSprites, 91, screenWidth >> 1,
            screenHeight, 0);
          this.dialog.drawWithArrows(graphics, this.uiSprites[3], this.uiSprites[4]);
        }
      }

      // The footer is drawn only in open play. Screens at least 350 tall put the two end pieces at
      // the screen edges, shorter ones 20 in from them; with boostEnabled the extra piece is drawn
      // once each side of center, the right copy with flag 2.
      if (!this.menuOpen && !this.textOpen && !this.confirmOpen) {
        int footerY;
        if (screenHeight >= 350) {
          footerY = screenHeight - this.footerSprites[1].height;
          this.footerSprites[1].draw(graphics, 0, footerY, 0);
          this.footerSprites[0].draw(graphics, 0, footerY - this.footerSprites[0].height, 0);
          this.footerSprites[2].draw(graphics, 0, footerY, 0);
          this.footerSprites[2].draw(graphics, screenWidth, footerY, 2);
          if (boostEnabled) {
            pieceWidth = this.footerSprites[3].width;
            this.footerSprites[3].draw(graphics, (screenWidth >> 1) - pieceWidth, footerY, 0);
            this.footerSprites[3].draw(graphics, (screenWidth >> 1) + pieceWidth, footerY, 2);
          }
        } else {
          footerY = screenHeight - this.footerSprites[1].height;
          this.footerSprites[1].draw(graphics, 0, footerY, 0);
          this.footerSprites[0].draw(graphics, 0, footerY - this.footerSprites[0].height, 0);
          this.footerSprites[2].draw(graphics, 20, footerY, 0);
          this.footerSprites[2].draw(graphics, screenWidth - 20, footerY, 2);
          if (boostEnabled) {
            pieceWidth = this.footerSprites[3].width;
            this.footerSprites[3].draw(graphics, (screenWidth >> 1) - pieceWidth, footerY, 0);
            this.footerSprites[3].draw(graphics, (screenWidth >> 1) + pieceWidth, footerY, 2);
          }
        }
      }

      // frameCount advances once per drawn frame and drives the level's animated layers.
      ++this.frameCount;
    }
  }

  public final void setLanguage(String language) {
    // The empty code loads the English table and stores en. Any other code loads its table, and an
    // unknown code keeps the current table but is still stored, so later lookups by code such as
    // the results title match none of their cases. e.g. fr loads table 1047.
    if (language.equalsIgnoreCase("")) {
      this.loadStrings(1046);
      languageCode = "en";
      return;
    } else if (language.equalsIgnoreCase("en")) {
      this.loadStrings(1046);
    } else if (language.equalsIgnoreCase("fr")) {
      this.loadStrings(1047);
    } else if (language.equalsIgnoreCase("it")) {
      this.loadStrings(1048);
    } else if (language.equalsIgnoreCase("de")) {
      this.loadStrings(1049);
    } else if (language.equalsIgnoreCase("es")) {
      this.loadStrings(1050);
    } else if (language.equalsIgnoreCase("pt")) {
      this.loadStrings(1051);
    }

    languageCode = language;
  }

  /**
   * Routes the update's keys while a menu or dialog is open over the results (9) or failure (10)
   * screen; run calls it only in those phases, after swapKeyStates. Each open screen first
   * advances its panel animation, then handles keys. Mask 63 tests the press count, so each test
   * is true only in the frame a key went down.
   */
  private void processKeys(int dt) {

    if (menuOpen) {

      if (MenuScreen.dialogMode == 2) {
        // The closing animation in slot 92 runs until it ends; then dialogMode -1 lets paint draw
        // the menu list.
        if (!this.updateAnim(92, dt)) {
          MenuScreen.dialogMode = -1;
        }
      }

      if (isKeyHeld((byte) 6, (byte) 63) || isKeyHeld((byte) 24, (byte) 63)) {
        this.hudPanel.press(2);
      }

      if (isKeyHeld((byte) 1, (byte) 63) || isKeyHeld((byte) 18, (byte) 63)) {
        this.hudPanel.press(1);
      }

      if (isKeyHeld((byte) 2, (byte) 63) || isKeyHeld(keyLeft, (byte) 63)) {
        this.hudPanel.press(4);
      }

      if (isKeyHeld((byte) 5, (byte) 63) || isKeyHeld(keyRight, (byte) 63)) {
        this.hudPanel.press(8);
      }

      // Select (16) accepts slots 8, 21 and 27 and sets keyLatch, which holds off scatter and sing
      // in play until slot 21 is released or 27 held; slot 27 also sends 64 below.
      if (isKeyHeld((byte) 8, (byte) 63) || isKeyHeld((byte) 21, (byte) 63) || isKeyHeld((byte) 27, (byte) 63)) {
        this.hudPanel.press(16);
        this.keyLatch = true;
      }

      if (isKeyHeld((byte) 29, (byte) 63)) {
        this.hudPanel.press(32);
      }

      if (isKeyHeld((byte) 27, (byte) 63)) {
        this.hudPanel.press(64);
      }

      // Rows with id 4 or 7, the two choice rows, show soft keys 38 and 34; the other rows show 25
      // and 34.
      if (this.menuOpen) {
        if (this.pauseMenu.getSelectedId() == 4 || this.pauseMenu.getSelectedId() == 7) {
          setSoftKeys(38, 34);
        } else {
          setSoftKeys(25, 34);
        }
      }

    } else if (this.textOpen) {

      if (MenuScreen.dialogMode == 0) {
        if (!this.updateAnim(90, dt)) {
          MenuScreen.dialogMode = 1;
        }
      } else if (MenuScreen.dialogMode == 1) {
        this.updateAnim(91, dt);
      }

      // Key 29 switches straight to the game-over menu. It stops audio and starts animation 92 in
      // mode 2, which the check at the top of this branch then advances.
      if (isKeyHeld((byte) 29, (byte) 63)) {
        this.menuOpen = true;
        this.hudPanel.updateTouchZones();
        this.textOpen = false;
        this.dialog = null;
        audioPlayer.stop();
        MenuScreen.dialogMode = 2;
        this.startAnim(92, 7169, 5);
      } else if (isKeyHeld((byte) 6, (byte) 63) || isKeyHeld((byte) 24, (byte) 63)) {
        // Down (2) and up (1) scroll the help text; 29 takes precedence because it is checked
        // first.
        this.dialog.scroll(2);
      } else if (isKeyHeld((byte) 1, (byte) 63) || isKeyHeld((byte) 18, (byte) 63)) {
        this.dialog.scroll(1);
      }

    } else if (this.confirmOpen) {

      if (MenuScreen.dialogMode == 0) {
        if (!this.updateAnim(90, dt)) {
          MenuScreen.dialogMode = 1;
        }
      } else if (MenuScreen.dialogMode == 1) {
        this.updateAnim(91, dt);
      }

      // Slot 29 goes back to the pause menu with its closing animation; slot 27 accepts; any other
      // key leaves the dialog open and keeps its pager.
      if (isKeyHeld((byte) 29, (byte) 63)) {
        this.menuOpen = true;
        this.hudPanel.updateTouchZones();
        MenuScreen.dialogMode = 2;
        this.startAnim(92, 7169, 5);
        this.confirmOpen = false;
      } else if (isKeyHeld((byte) 27, (byte) 63)) {
        this.menuOpen = false;
        layoutPanels();
        this.confirmOpen = false;
        singing = false;
        // Accepting id 5 returns to startup loading (5), where trial mode also flags the demo
        // screen; accepting id 3 reloads the level (6).
        if (this.pauseMenu.getSelectedId() == 5) {
          // As in play: in trial mode leaving for the menu also asks for the demo-over screen.
          if (demoMode) {
            showMenuNext = true;
            advanceLevel = true;
          }
          this.nextState = 5;
        } else if (this.pauseMenu.getSelectedId() == 3) {
          this.nextState = 6;
        }
      } else {
        return;
      }

      this.dialog = null;
    }

  }
    /**
     * Row r of every animation table belongs to the resource whose id is animSetIds[r]. The top
     * bit of each entry is ignored when matching ids.
     */
    private short[] animSetIds;
    /**
     * One row per loaded set, row r matching animSetIds[r]: sequences holds first frame << 16, a
     * six-bit loop count in bits 10 to 15 and the frame count in bits 0 to 9; frameDeltas keeps
     * each frame's low byte (duration index in the low six bits, key priority in bits 6 and 7);
     * frameData packs the group in bits 22 to 31 and signed x and y offsets in bits 12 to 21 and 2
     * to 11.
     */
    private int[][] sequences;
    private byte[][] frameDeltas;
    private int[][] frameData;
    private char[][] cellStarts;
    /**
     * groupSizes holds each group's start in groupIndices << 16, a cell count << 8 and its part
     * count in the low byte; groupIndices packs a sprite index, signed x and y offsets and a
     * two-bit draw flag per part.
     */
    private int[][] groupSizes;
    private int[][] groupIndices;
    private int[][] cellValues;
    private char[][] cellFlags;
    /**
     * Duration table per set, indexed by the six-bit index each frame keeps in frameDeltas.
     */
    private char[][] frameDurations;
    private DataInputStream dataStream;
    /**
     * Row of the slot drawSprites last drew.
     */
    private int currentAnim;
    /**
     * recordPos is the read position in recordData for readByte, readShort and readInt.
     */
    public static int recordPos;
    /**
     * Movement of the slot's offset during the last updateAnim, in the set's units; both are 0
     * when the slot had no loops left.
     */
    public int deltaX;
    public int deltaY;

    public final void initPendingPhase() {
        // Requests startup loading on the next update, the same request handleCommand(0) makes.
        this.nextState = 5;
    }

    public static void addMedal() {
        // Each medal adds 100 to the results score; the count is zeroed at level-loading step 10.
        GameScene.medalCount++;
    }

    public final void handleInput(int events, int page, int id, int value) {
        // Menu callback for page 4, the pause list: item 7 toggles hints on any event, item 4
        // toggles music when bit 1 or 2 is set, and a plain select (events 1) acts on the item id.
        // Phase 10 also calls this directly with id 3 to restart the level.
        if (id == 7 && page == 4) {
            this.toggleHints();
        }
        // True for any events value with bit 1 or bit 2 set.
        if (id == 4 && (events & 6) != 0) {
            this.toggleMusic();
        }
        if (events == 1 && page == 4) {
            // The dialog box is sized from frame sprites 4 and 5 like saveRecord's box, but
            // centered across the screen: screenWidth 240 and box width 200 give modalX 20.
            int modalY = GameScreen.screenHeight + this.frameSprites[4].y + this.frameSprites[4].height;
            int modalHeight = this.frameSprites[5].y - this.frameSprites[4].y - this.frameSprites[4].height;
            int modalWidth = this.frameSprites[4].width;
            int modalX = GameScreen.screenWidth - modalWidth >> 1;
            switch (id) {
                // Resume closes the menu, rebuilds the footer touch regions, resets the selection
                // and restarts the music if it is on; the soft keys then follow where the menu was
                // opened from (goal reached, results or failure), and pauseStartMillis restarts so
                // the paused time is not counted.
                case 0: {
                    this.menuOpen = false;
                    this.layoutPanels();
                    this.pauseMenu.selectedItem = 0;
                    this.setSoftKeys(102, 39);
                    this.softKeyBar = false;
                    if (this.musicOn) {
                        this.setMode(this.musicTrack);
                    }
                    if (this.goalReached) {
                        this.setSoftKeys(32, 39);
                        this.softKeyBar = true;
                    }
                    if (this.phase == 9) {
                        this.setSoftKeys(40, 39);
                        this.softKeyBar = true;
                    } else if (this.phase == 10) {
                        this.setSoftKeys(73, 39);
                        this.softKeyBar = false;
                    }
                    this.minFrameMillis = 35;
                    this.maxFrameMillis = 100;
                    this.pauseStartMillis = System.currentTimeMillis();
                    return;
                }
                case 2: {
                    // Help text: the opening animation plays in slot 90 with dialogMode 0, which
                    // the key handlers turn into 1 when it ends so the text is drawn.
                    this.startAnim(90, 7169, 3);
                    MenuScreen.dialogMode = 0;
                    this.textOpen = true;
                    this.menuOpen = false;
                    this.setSoftKeys(-1, 24);
                    this.softKeyBar = true;
                    this.setFont(GameScene.textFont);
                    if (!GameScene.boostEnabled) {
                        String string = this.getString(19);
                        this.dialog = new TextPager(this, GameScene.textFont, string, modalX, modalY, modalWidth, modalHeight, 3);
                        if (this.dialog != null) {
                            int arrowWidth = this.uiSprites[4].width;
                            int arrowHeight = this.uiSprites[3].height;
                            // The arrow regions are centered on the text box, corrected by half of
                            // the width beyond 360: 0 on a 360-wide screen and 20 on a 400-wide
                            // one. Old regions for slots 18 and 24 are removed first so repeated
                            // openings do not stack them.
                            final int dialogCenterX = this.dialog.originX + this.dialog.width / 2 - (GameScreen.screenWidth - 360 >> 1);
                            this.disableKey((byte) 18);
                            this.disableKey((byte) 24);
                            // Each scroll region is 40 wider and 30 taller than the arrow sprite,
                            // placed above the box for up (18) and over its bottom edge for down
                            // (24).
                            this.addRegion(dialogCenterX - arrowWidth / 2 - 20, this.dialog.originY - arrowHeight - 15, arrowWidth + 40, arrowHeight + 30, (byte)18);
                            this.addRegion(dialogCenterX - arrowWidth / 2 - 20, this.dialog.originY + this.dialog.height - 15, arrowWidth + 40, arrowHeight + 30, (byte)24);
                            return;
                        }
                        return;
                    } else {
                        String string = this.getString(18);
                        this.dialog = new TextPager(this, GameScene.textFont, string, modalX, modalY, modalWidth, modalHeight, 3);
                        string = this.getString(19);
                        this.dialog = new TextPager(this, GameScene.textFont, string, modalX, modalY, modalWidth, modalHeight, 3);
                        if (this.dialog != null) {
                            int arrowWidth = this.uiSprites[4].width;
                            int arrowHeight = this.uiSprites[3].height;
                            int dialogCenterX = this.dialog.originX + this.dialog.width / 2 - (GameScreen.screenWidth - 360 >> 1);
                            this.disableKey((byte) 18);
                            this.disableKey((byte) 24);
                            this.addRegion(dialogCenterX - arrowWidth / 2 - 20, this.dialog.originY - arrowHeight - 15, arrowWidth + 40, arrowHeight + 30, (byte)18);
                            this.addRegion(dialogCenterX - arrowWidth / 2 - 20, this.dialog.originY + this.dialog.height - 15, arrowWidth + 40, arrowHeight + 30, (byte)24);
                            return;
                        }
                        return;
                    }
                }
                case 5: {
                    // Both confirmations open the same panel; the chosen id stays selected in
                    // pauseMenu, and the confirm handler reads it to choose between startup
                    // loading (id 5) and reloading the level (id 3).
                    this.startAnim(90, 7169, 3);
                    MenuScreen.dialogMode = 0;
                    this.confirmOpen = true;
                    this.menuOpen = false;
                    this.layoutPanels();
                    this.setSoftKeys(27, 28);
                    this.softKeyBar = true;
                    this.setFont(GameScene.textFont);
                    this.dialog = new TextPager(this, GameScene.textFont, this.getString(74), modalX, modalY, modalWidth, modalHeight, 3);
                    return;
                }
                case 3: {
                    this.startAnim(90, 7169, 3);
                    MenuScreen.dialogMode = 0;
                    this.confirmOpen = true;
                    this.menuOpen = false;
                    this.layoutPanels();
                    this.setSoftKeys(27, 28);
                    this.softKeyBar = true;
                    this.setFont(GameScene.textFont);
                    this.dialog = new TextPager(this, GameScene.textFont, this.getString(75), modalX, modalY, modalWidth, modalHeight, 3);
                    return;
                }
                case 6: {
                    // Phase 8 hands straight over to cutscene phase 4.
                    this.nextState = 8;
                    return;
                }
                default:
                    break;
            }
        }
    }

    public final void startFade(final int fadeMode, final int duration) {
        // Fades are driven by run: mode 1 lowers fadeAlpha from 255 to 0, mode 3 raises it to 255,
        // and each becomes 2 or 4 when duration has passed, which also sets maxFrameMillis back to
        // 100; mode 0 clears the alpha at once.
        this.maxFrameMillis = 1000;
        this.fadeMode = fadeMode;
        this.fadeTime = 0;
        if (fadeMode == 0) {
            this.fadeAlpha = 0;
        }
        this.fadeDuration = duration;
    }

    public final int getFadeState() {
        // 2 after a mode-1 fade has finished and 4 after a mode-3 fade; 1 and 3 while fading.
        return this.fadeMode;
    }

    public static void drawTriangle(final Graphics graphics, final int x1, final int y1, final int x2, final int y2, final int x3, final int y3) {
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    private static void writeSavedInt(final int value) {
        // Writes value big-endian and advances saveOffset by 4, the order readInt reads back; e.g.
        // 600 is written as 0, 0, 2, 88.
        GameScene.saveBuffer[GameScene.saveOffset] = (byte)(value >> 24);
        ++GameScene.saveOffset;
        GameScene.saveBuffer[GameScene.saveOffset] = (byte)(value >> 16);
        ++GameScene.saveOffset;
        GameScene.saveBuffer[GameScene.saveOffset] = (byte)(value >> 8);
        ++GameScene.saveOffset;
        GameScene.saveBuffer[GameScene.saveOffset] = (byte)value;
        ++GameScene.saveOffset;
    }

    public static byte readByte() {
        // The record readers all take bytes from recordData at recordPos and advance it; the
        // caller loads recordData and sets recordPos to 0 first.
        return GameScene.recordData[GameScene.recordPos++];
    }

    public static short readShort() {
        // Only the high byte keeps its sign; the low byte is masked with 0xFF. e.g. bytes 0xFF,
        // 0x10 give -240.
        return (short)((GameScene.recordData[GameScene.recordPos++] << 8) | (GameScene.recordData[GameScene.recordPos++] & 0xFF));
    }

    public static int readInt() {
        return (GameScene.recordData[GameScene.recordPos++] << 24) | ((GameScene.recordData[GameScene.recordPos++] & 0xFF) << 16) | ((GameScene.recordData[GameScene.recordPos++] & 0xFF) << 8) | (GameScene.recordData[GameScene.recordPos++] & 0xFF);
    }

    /**
     * Draws one row of rgbData at (x, y), which is what fillAlpha asks for; it always draws a
     * single row with alpha processing on.
     */
    private static void drawRGB(final Graphics graphics, final int[] rgbData, final int offset, final int scanLength, final int x, final int y, final int width, final int height, final boolean processAlpha) {
        // A row outside the clip or the screen is left out, as a device does; MicroEmulator would
        // fail on it.
        int screenY = y + graphics.getTranslateY();
        if (y >= graphics.getClipY() && y < graphics.getClipY() + graphics.getClipHeight() && screenY >= 0
                && screenY < instance.getHeight()) {
            graphics.drawRGB(rgbData, offset, scanLength, x, y, width, 1, true);
        }
    }

    // total elapsed time of the animation in slot 0
    private int elapsedAnimTime(final int unusedSlot) {
        // Starts from the time spent in the current frame and adds the durations of the frames
        // before it. Completed loops are not counted.
        int elapsed = this.animStates[4];
        if (this.sequenceLength(0) > 0) {
            final short animSet = this.animStates[0];
            final short sequence = this.animStates[1];
            int firstFrame = this.sequences[animSet][sequence] >>> 16;
            int frame = this.animStates[2];
            // e.g. on frame 2 with earlier frame durations 30 and 40, and 5 ms into the current
            // frame, the result is 75.
            while (--frame >= 0) {
                elapsed += this.frameDurations[animSet][this.frameDeltas[animSet][frame + firstFrame] & 0x3F];
            }
        }
        return elapsed;
    }

    // each slot holds eight shorts: animation, sequence, frame, loops left, elapsed time, x, y, key frame
    public final void startAnim(final int slot, final int animSetId, final int sequence) {
        int animSet = 0;
        // The id must already have been passed to loadAnimSet; otherwise the search runs past the
        // end of animSetIds and throws.
        while (animSetId != (this.animSetIds[animSet] & 0x7FFF)) {
            ++animSet;
        }
        // A slot starts at slot * 8, so slot 90 uses indexes 720 to 727.
        final int base = slot << 3;
        this.animStates = growShortArray(this.animStates, base + 8);
        this.animStates[base] = (short)animSet;
        this.animStates[base | 0x1] = (short)sequence;
        // Frame, time, offsets and key frame all restart at 0, so starting a running slot again
        // replays it from the beginning.
        this.animStates[base | 0x2] = 0;
        // Loops left come from bits 10 to 15 of the sequence entry, sign-extended by (x << 16) >>
        // 26. A negative count never reaches 0 in updateAnim, so that slot repeats until
        // restarted; 0 makes updateAnim return false at once.
        this.animStates[base | 0x3] = (short)((this.sequences[animSet][sequence] << 16) >> 26);
        this.animStates[base | 0x4] = 0;
        this.animStates[base | 0x5] = 0;
        this.animStates[base | 0x6] = 0;
        this.animStates[base | 0x7] = 0;
    }

    /**
     * Reads an animation set from its record and appends one row to every table. The record holds
     * sequences, then frames, then part groups and their packed parts, then cells, then the
     * duration table, with small values stored as bytes and larger ones escaped by readSignedValue
     * and readUnsignedValue.
     */
    public final void loadAnimSet(final int id) {
        // Loading the same id twice does nothing, so saveRecord and the loading steps can ask for
        // a set without checking.
        if (this.animSetIds != null) {
            for (int i = 0; i < this.animSetIds.length; ++i) {
                if (id == (this.animSetIds[i] & 0x7FFF)) {
                    return;
                }
            }
        }
        final short[] oldIds = (this.animSetIds != null) ? this.animSetIds : new short[0];
        short[] newIds = new short[oldIds.length + 1];
        System.arraycopy(oldIds, 0, newIds, 0, oldIds.length);
        newIds[oldIds.length] = (short)id;
        this.animSetIds = newIds;
        // Every table gains exactly one row per load, so the new row index is the last position in
        // animSetIds.
        final int row = this.animSetIds.length - 1;
        try {
            (this.dataStream = SpriteLoader.openRecord(id)).read();
            final char sequenceCount = this.dataStream.readChar();
            this.sequences = growIntRows(this.sequences, sequenceCount);
            final int[] sequenceRow = this.sequences[row];
            // Each sequence entry becomes first frame << 16 | frame count, and the frame total
            // returned sizes the frame tables.
            final int frameTotal = this.readOffsetTable(sequenceRow);
            for (int k = 0; k < sequenceCount; ++k) {
                // The six-bit loop count is ORed into bits 10 to 15 of each sequence entry.
                sequenceRow[k] |= (this.readSignedValue() & 0x3F) << 10;
            }
            final byte[][] oldDeltas = (this.frameDeltas != null) ? this.frameDeltas : new byte[0][];
            final byte[][] newDeltas = new byte[oldDeltas.length + 1][];
            System.arraycopy(oldDeltas, 0, newDeltas, 0, oldDeltas.length);
            newDeltas[oldDeltas.length] = new byte[frameTotal];
            this.frameDeltas = newDeltas;
            final byte[] deltaRow = this.frameDeltas[row];
            this.frameData = growIntRows(this.frameData, frameTotal);
            final int[] dataRow = this.frameData[row];
            for (int value = 0, i = 0; i < frameTotal; ++i) {
                // Each frame value keeps its low byte in frameDeltas and the rest, shifted down 8,
                // in frameData before the packed group and offsets are ORed on top.
                value = this.readUnsignedValue();
                deltaRow[i] = (byte)value;
                dataRow[i] = value >> 8;
            }
            this.readPackedValues(dataRow);
            final char groupCount = this.dataStream.readChar();
            this.cellStarts = growCharRows(this.cellStarts, groupCount);
            this.groupSizes = growIntRows(this.groupSizes, groupCount);
            final int indexTotal = this.readOffsetTable(this.groupSizes[row]);
            this.groupIndices = growIntRows(this.groupIndices, indexTotal);
            final int[] indexRow = this.groupIndices[row];
            // Part flags are stored four per byte, two bits each, taken from the top bits down: a
            // byte 0xB4 (10 11 01 00) yields 2, 3, 1 and 0.
            for (int packed = 0, bitsLeft = 0, i = 0; i < indexTotal; ++i) {
                if (bitsLeft == 0) {
                    packed = this.readUnsignedValue();
                    bitsLeft = 8;
                }
                indexRow[i] = ((packed >> (bitsLeft -= 2)) & 0x3);
            }
            this.readPackedValues(indexRow);
            int cellTotal = 0;
            for (int group = 0; group < groupCount; ++group) {
                final int cellCount = this.readUnsignedValue();
                // Bits 8 to 15 hold the cell count, and cellStarts keeps the running start of each
                // group's cells in cellValues.
                this.groupSizes[row][group] |= cellCount << 8;
                this.cellStarts[row][group] = (char)cellTotal;
                cellTotal += cellCount;
            }
            this.cellValues = growIntRows(this.cellValues, cellTotal);
            this.cellFlags = growCharRows(this.cellFlags, cellTotal);
            final int[] cellRow = this.cellValues[row];
            final char[] flagRow = this.cellFlags[row];
            // Cell values are built in three passes: a signed value in bits 21 to 31, a second
            // signed value in bits 10 to 20, and an unsigned value ORed into the low bits.
            for (int i = 0; i < cellTotal; ++i) {
                cellRow[i] = this.readSignedValue() << 21;
            }
            for (int i = 0; i < cellTotal; ++i) {
                cellRow[i] |= this.readSignedValue() << 21 >>> 11;
            }
            for (int i = 0; i < cellTotal; ++i) {
                cellRow[i] |= this.readUnsignedValue();
            }
            for (int i = 0; i < cellTotal; ++i) {
                // Cell flags are one value shifted up 6 with a second ORed in.
                flagRow[i] = (char)(this.readUnsignedValue() << 6);
            }
            for (int i = 0; i < cellTotal; ++i) {
                flagRow[i] |= (char)this.readUnsignedValue();
            }
            final char durationCount = this.dataStream.readChar();
            this.frameDurations = growCharRows(this.frameDurations, durationCount);
            for (int i = 0; i < durationCount; ++i) {
                this.frameDurations[row][i] = (char)this.readUnsignedValue();
            }
        }
        catch (Exception ex) {}
        this.dataStream = null;
    }

    /**
     * Draws the slot's key frame at (x, y): the frame's group selects a run of groupIndices
     * entries, and each entry names a sprite, an offset and a two-bit draw flag. e.g. an entry
     * with sprite 3, offset (-2, 5) and flag 1 draws sprites[3] shifted by (-2, 5) with flag 1.
     * The offset is added to the shared Sprite only for that draw and taken off again.
     */
    public final void drawSprites(final Graphics graphics, final Sprite[] sprites, final int slot, final int x, final int y, final int unusedFlags) {
        if (this.sequenceLength(slot) == 0) {
            return;
        }
        final int base = slot << 3;
        this.currentAnim = this.animStates[base];
        final short sequence = this.animStates[base | 0x1];
        // Draws the key frame chosen by updateAnim, which can differ from the frame being
        // timed.
        final int frame = (this.sequences[this.currentAnim][sequence] >>> 16) + this.animStates[base | 0x7];
        final int group = this.frameData[this.currentAnim][frame] >>> 22;
        final int extraFlags = 0;
        final int frameInfo = this.groupSizes[this.currentAnim][group];
        final int firstPart = frameInfo >>> 16;
        final int[] indices = this.groupIndices[this.currentAnim];
        final int endPart = firstPart + (frameInfo & 0xFF);
        for (int i = firstPart; i < endPart; ++i) {
            final int part = indices[i];
            final int partX = part << 10 >> 22;
            final int partY = part << 20 >> 22;
            final Sprite sprite = sprites[part >>> 22];
            sprite.x += partX;
            sprite.y += partY;
            sprite.draw(graphics, x, y, (part & 0x3) ^ extraFlags);
            sprite.x -= partX;
            sprite.y -= partY;
        }
    }

    /**
     * Advances a slot by millis and returns whether it still has loops left. Time carries over in
     * the slot so short steps add up; frames are walked in order, wrapping at the sequence end and
     * counting down a positive loop count. Among frames passed, the one with the highest priority
     * (bits 6 and 7 of its delta byte) becomes the key frame drawSprites shows; priority 3 stops
     * the walk at once.
     */
    public final boolean updateAnim(final int slot, final int millis) {
        final int base = slot << 3;
        int loopsLeft = this.animStates[base | 0x3];
        if (loopsLeft == 0) {
            this.deltaX = 0;
            this.deltaY = 0;
            return false;
        }
        final short animSet = this.animStates[base];
        int frame = this.animStates[base | 0x2];
        // Time is stored as a short and read back with & 0xFFFF, so up to 65535 ms can carry over
        // between calls.
        int time = millis + (this.animStates[base | 0x4] & 0xFFFF);
        int prevX = this.animStates[base | 0x5];
        int prevY = this.animStates[base | 0x6];
        final int sequenceInfo = this.sequences[animSet][this.animStates[base | 0x1]];
        final int firstFrame = sequenceInfo >>> 16;
        final int frameSize = sequenceInfo & 0x3FF;
        int keyFrame = this.animStates[base | 0x7];
        // When the current frame is the key frame its priority counts as 0, so any frame passed
        // can take over; otherwise the stored key frame keeps its priority.
        int keyPriority = (frame != this.animStates[base | 0x7]) ? ((this.frameDeltas[animSet][firstFrame + keyFrame] >> 6) & 0x3) : 0;
        char width;
        // Spends the elapsed time frame by frame, each frame lasting frameDurations of its low six
        // delta bits. A frame width of 0 would keep this loop going without consuming time.
        while (time >= (width = this.frameDurations[animSet][this.frameDeltas[animSet][firstFrame + frame] & 0x3F])) {
            time -= width;
            if (++frame == frameSize) {
                // On the last loop the walk backs up to the final frame and pins time to its full
                // width, so the slot holds there and returns false.
                if (loopsLeft > 0 && --loopsLeft == 0) {
                    --frame;
                    time = width;
                    break;
                }
                frame = 0;
                // Wrapping subtracts the last frame's offset from the previous position, so the
                // delta keeps measuring forward movement: prev 28 with a last frame at 30 becomes
                // -2, and a first frame at 0 reports a delta of 2 rather than -28.
                final int lastFrameData = this.frameData[animSet][firstFrame + (frameSize - 1)];
                prevX -= lastFrameData << 10 >> 22;
                prevY -= lastFrameData << 20 >> 22;
            }
            final int priority = (this.frameDeltas[animSet][firstFrame + frame] >> 6) & 0x3;
            if (priority < keyPriority) {
                continue;
            }
            keyPriority = priority;
            keyFrame = frame;
            if (keyPriority == 3) {
                break;
            }
        }
        final int currentFrameData = this.frameData[animSet][firstFrame + frame];
        int offsetX = currentFrameData << 10 >> 22;
        int offsetY = currentFrameData << 20 >> 22;
        // When the frame's low two bits are set, the offset is blended toward the next frame's,
        // which after a wrap is the first frame shifted by the last frame's offset; the final
        // frame of the last loop is never blended.
        if ((currentFrameData & 0x3) > 0 && loopsLeft != 0 && (frame + 1 != frameSize || loopsLeft != 1)) {
            int baseX = 0;
            int baseY = 0;
            int nextFrame;
            if (frame + 1 == frameSize) {
                final int wrapFrameData = this.frameData[animSet][firstFrame + frame];
                baseX = wrapFrameData << 10 >> 22;
                baseY = wrapFrameData << 20 >> 22;
                nextFrame = 0;
            }
            else {
                nextFrame = frame + 1;
            }
            final int nextFrameData = this.frameData[animSet][firstFrame + nextFrame];
            final int targetX = baseX + (nextFrameData << 10 >> 22);
            final int targetY = baseY + (nextFrameData << 20 >> 22);
            // Fraction of the frame elapsed in 12-bit fixed point. With time 5 and width 20 this is
            // 1024 (0.25), so an offset moving from 0 to 40 becomes 10.
            final int fraction = (time << 12) / width;
            offsetX += (targetX - offsetX) * fraction >> 12;
            offsetY += (targetY - offsetY) * fraction >> 12;
        }
        // deltaX and deltaY report only this call's movement; the new offset becomes the base for
        // the next call.
        this.deltaX = offsetX - prevX;
        this.deltaY = offsetY - prevY;
        this.animStates[base | 0x2] = (short)frame;
        this.animStates[base | 0x3] = (short)loopsLeft;
        this.animStates[base | 0x4] = (short)time;
        this.animStates[base | 0x5] = (short)offsetX;
        this.animStates[base | 0x6] = (short)offsetY;
        this.animStates[base | 0x7] = (short)keyFrame;
        return loopsLeft != 0;
    }

    public final boolean deleteRecord(final int id) {
        // Deletes the store named by the id; saveRecordStore with null data deletes without
        // writing anything.
        return saveRecordStore(id, null);
    }

    /**
     * Opens the store named by the id without creating it and joins its records 1 to n into one
     * array; a missing store or any error gives null. saveRecordStore writes a fresh store in the
     * same order, so a saved array reads back whole.
     */
    public static byte[] loadRecord(final int id) {
        RecordStore store = null;
        byte[] data;
        try {
            store = RecordStore.openRecordStore(String.valueOf(id), false);
            final int numRecords = store.getNumRecords();
            int totalSize = 0;
            for (int i = 1; i <= numRecords; ++i) {
                totalSize += store.getRecordSize(i);
            }
            data = new byte[totalSize];
            int offset = 0;
            for (int j = 1; j <= numRecords; ++j) {
                offset += store.getRecord(j, data, offset);
            }
        }
        catch (Throwable t) {
            data = null;
        }
        if (store != null) {
            try {
                store.closeRecordStore();
            }
            catch (Throwable ignored) {}
        }
        return data;
    }
   private int inputCounter;
   public static final int[] OFFSETS = new int[]{18432, 14336, 26624, 22528, 10240, 19456, 15360, 27648, 23552, 11264, 20480, 16384, 28672, 24576, 12288, 21504, 17408, 29696, 25600, 13312};
   /**
    * Current glyph font set by setFont, or null for the device font. Entries 0, 1 and 2 double as
    * metrics: entry 0's height is the line height, entry 1's height the baseline, and entry 2's
    * height the advance for a character with no glyph.
    */
   private Sprite[] charGlyphs;
   /**
    * Scratch array reused by the width and draw methods; it only grows.
    */
   char[] charBuffer;
   /**
    * Set when a press arrives; swapKeyStates moves it into anyKeyPressed for the finished frame.
    */
   private boolean keyEventPending;
   /**
    * One row of ARGB pixels, screenWidth long, allocated on the first fillAlpha call.
    */
   private static int[] lineBuffer;

   /**
    * Replaces the store named by the id: an existing store is deleted first, then, when data is
    * not null, a new one is created and data is written in order. Returns false if any step
    * throws, which saveRecord turns into the error screen.
    */
   private static boolean saveRecordStore(int id, byte[] data) {
      String name = String.valueOf(id);
      RecordStore store = null;
      boolean ok = true;

      try {
         String[] names = RecordStore.listRecordStores();
         if (names != null) {
            for(int i = 0; i < names.length; ++i) {
               if (name.equals(names[i])) {
                  RecordStore.deleteRecordStore(name);
                  break;
               }
            }
         }

         if (data != null) {
            store = RecordStore.openRecordStore(name, true);
            // the data is stored in records of at most 786432 bytes each
            int chunks = (data.length + 786432 - 1) / 786432;
            int offset = 0;

            for(int chunk = 1; chunk <= chunks; ++chunk) {
               int size = data.length - offset;
               if (size > 786432) {
                  size = 786432;
               }

               store.addRecord(data, offset, size);
               offset += size;
            }
         }
      } catch (Throwable e) {
         ok = false;
      }

      if (store != null) {
         try {
            store.closeRecordStore();
         } catch (Throwable e) {
         }
      }

      return ok;
   }

   private void ensureCharBuffer(int size) {
      // Grows only; an earlier larger buffer is reused, so callers pass the length they filled
      // instead of reading charBuffer.length.
      if (this.charBuffer == null || this.charBuffer.length < size) {
         this.charBuffer = new char[size];
      }

   }

   /**
    * Returns a copy of the outer array with one new row of size elements appended; the existing
    * rows are shared, not copied, and null counts as no rows.
    */
   private static char[][] growCharRows(char[][] rows, int size) {
      if (rows == null) {
         rows = new char[0][];
      }

      char[][] result = new char[rows.length + 1][];
      System.arraycopy(rows, 0, result, 0, rows.length);
      result[rows.length] = new char[size];
      return result;
   }

   private static int[][] growIntRows(int[][] rows, int size) {
      if (rows == null) {
         rows = new int[0][];
      }

      int[][] result = new int[rows.length + 1][];
      System.arraycopy(rows, 0, result, 0, rows.length);
      result[rows.length] = new int[size];
      return result;
   }

   /**
    * Grows to at least size, keeping the old values; it never shrinks, and null counts as empty.
    */
   private static short[] growShortArray(short[] values, int size) {
      if (values == null) {
         values = new short[0];
      }

      if (size > values.length) {
         short[] result = new short[size];
         System.arraycopy(values, 0, result, 0, values.length);
         values = result;
      }

      return values;
   }

   /**
    * With glyphs, sums glyph widths and uses entry 2's height for characters that have no glyph;
    * otherwise the device font measures the chars.
    */
   private int charsWidth(char[] chars, int offset, int length) {
      if (this.charGlyphs != null) {
         int end = length + offset;
         int width = 0;

         for(; offset < end; ++offset) {
            Sprite glyph = this.findGlyph(chars[offset]);
            width += glyph == null ? this.charGlyphs[2].height : glyph.width;
         }

         return width;
      } else if (length == 0) {
         return 0;
      } else {
         return this.font.charsWidth(chars, offset, length);
      }
   }

   public final int charWidth(char c) {
      this.ensureCharBuffer(1);
      this.charBuffer[0] = c;
      return this.charsWidth(this.charBuffer, 0, 1);
   }

   public final void drawString(Graphics graphics, String text, int x, int y, int anchor) {
      // The text is copied into charBuffer first so the glyph and device paths work from one char
      // array.
      int length = text.length();
      this.ensureCharBuffer(length);

      for(int i = 0; i < length; ++i) {
         this.charBuffer[i] = text.charAt(i);
      }

      char[] chars = this.charBuffer;
      // 0x40 = BASELINE, 0x20 = BOTTOM
      if ((anchor & 64) != 0) {
         // Baseline anchoring lifts the text by entry 1's height or the font's baseline; bottom
         // anchoring lifts it by the full font height.
         y -= this.charGlyphs != null ? this.charGlyphs[1].height : this.font.getBaselinePosition();
      } else if ((anchor & 32) != 0) {
         y -= this.getFontHeight();
      }

      // 1 = HCENTER (half the width), 8 = RIGHT (full width)
      if ((anchor & 9) != 0) {
         // The shift is 1 for HCENTER and 0 for RIGHT: text 60 wide at x 120 starts at 90 centered
         // or at 60 right-aligned.
         x -= this.charsWidth(chars, 0, length) >> (anchor & 1);
      }

      if (this.charGlyphs != null) {
         for(int i = 0; i < length; ++i) {
            Sprite glyph = this.findGlyph(chars[i]);
            // A character without a glyph draws nothing but still advances by entry 2's height.
            if (glyph != null) {
               glyph.draw(graphics, x, y, 0);
               x += glyph.width;
            } else {
               x += this.charGlyphs[2].height;
            }
         }
      } else if (length != 0) {
         if (graphics.getFont() != this.font) {
            graphics.setFont(this.font);
         }

         // The device path draws with TOP|LEFT (20) because the anchor was already applied to x
         // and y.
         graphics.drawChars(chars, 0, length, x, y, 20);
      }

   }

   // binary search over the glyphs, which are sorted by character code
   private Sprite findGlyph(char c) {
      // Returns null for a character with no glyph; it needs setFont to have turned the stored
      // deltas into codes first.
      int low = 0;
      int high = this.charGlyphs.length - 1;

      while(low <= high) {
         int mid = low + high >> 1;
         char code = (char)this.charGlyphs[mid].code;
         if (code < c) {
            low = mid + 1;
            continue;
         }

         if (code <= c) {
            return this.charGlyphs[mid];
         }

         high = mid - 1;
      }

      return null;
   }

   public final int getFontHeight() {
      return this.charGlyphs != null ? this.charGlyphs[0].height : this.font.getHeight();
   }

   public final void setFont(Sprite[] glyphs) {
      this.charGlyphs = glyphs;
      // a height of 255 on entry 3 marks glyph codes still stored as deltas
      if (this.charGlyphs != null && glyphs[3].height == 255) {
         glyphs[3].height = 0;
         short code = 0;

         // Each glyph's code is the running sum of its delta (deltaHigh << 8 plus unsigned
         // deltaLow), so deltas 32, 1, 1 give codes 32, 33, 34. The delta fields then take the old
         // code and attribute values, and clearing entry 3's height first stops a later call from
         // converting again.
         for(int i = 0; i < glyphs.length; ++i) {
            Sprite glyph = glyphs[i];
            code += (glyph.deltaHigh << 8) + (glyph.deltaLow & 255);
            glyph.deltaHigh = glyph.code;
            glyph.deltaLow = glyph.attribute;
            glyph.code = code;
         }
      }

   }

   public final int stringWidth(String text) {
      int length = text.length();
      this.ensureCharBuffer(length);

      for(int i = 0; i < length; ++i) {
         this.charBuffer[i] = text.charAt(i);
      }

      return this.charsWidth(this.charBuffer, 0, length);
   }

   private int sequenceLength(int slot) {
      // Frame count of the slot's sequence, the low ten bits; 0 makes drawSprites skip the slot
      // and elapsedAnimTime return only the stored time.
      int base = slot << 3;
      short row = this.animStates[base];
      short column = this.animStates[base + 1];
      return this.sequences[row][column] & 1023;
   }

   /**
    * ORs into the finished frame's slot a press (1) when mask is in pressedMask, which also sets
    * anyKeyPressed, and a release (0x80) when mask is in releasedMask.
    */
   private void updateKeyState(int slot, int mask, int pressedMask, int unusedMask, int releasedMask) {
      int state = 0;
      if ((mask & pressedMask) != 0) {
         state = 1;
         this.anyKeyPressed = true;
      }

      if (0 != 0) {
         state |= 64;
      }

      if ((mask & releasedMask) != 0) {
         state |= -128;
      }

      this.lastButtonStates[slot] |= (byte)state;
   }

   public final void swapKeyStates() {
      // Key events write into pendingKeyStates between swaps. After the swap, lastButtonStates
      // holds the finished frame, and the old frame array is reused for new events.
      byte[] previous = this.lastButtonStates;
      this.lastButtonStates = this.pendingKeyStates;
      this.pendingKeyStates = previous;

      // Each new pending byte keeps only the held bit, so a key still down stays held without
      // repeating its press count; a key pressed this frame also gets the held bit, so mask 64
      // sees presses that were already released again.
      for(int i = 0; i < 128; ++i) {
         this.pendingKeyStates[i] = (byte)(this.lastButtonStates[i] & 64);
         if ((this.lastButtonStates[i] & 63) != 0) {
            this.lastButtonStates[i] = (byte)(this.lastButtonStates[i] | 64);
         }
      }

      // anyKeyPressed tells whether any press arrived since the previous swap.
      this.anyKeyPressed = this.keyEventPending;
      this.keyEventPending = false;
      // With all masks 0, these calls add nothing to slots 8, 1, 6, 2 and 5 of the finished frame.
      this.updateKeyState(8, 256, 0, 0, 0);
      this.updateKeyState(1, 2, 0, 0, 0);
      this.updateKeyState(6, 64, 0, 0, 0);
      this.updateKeyState(2, 4, 0, 0, 0);
      this.updateKeyState(5, 32, 0, 0, 0);
      this.inputCounter = 0;
   }

   public final void clearKeyStates() {
      // Forgets all key state from slot 1 up: keys still held get a release queued, so they read
      // as released after the next swap, and no press count survives.
      for(int i = 1; i < 128; ++i) {
         if ((this.lastButtonStates[i] & 64) != 0) {
            this.pendingKeyStates[i] = -128;
         } else {
            this.pendingKeyStates[i] = 0;
         }

         this.lastButtonStates[i] = 0;
      }

      this.keyEventPending = false;
      this.anyKeyPressed = false;
      this.inputCounter = 0;
   }

   public final void pressKey(byte key) {
      // Keys that keySlot maps to -1 are ignored.
      int slot = keySlot(key);
      if (slot > 0) {
         this.setKeySlot(slot, true);
      }

   }

   public final void releaseKey(byte key) {
      int slot = keySlot(key);
      if (slot > 0) {
         this.setKeySlot(slot, false);
      }

   }

   // maps keys 1..63 to themselves and -1..-64 to 64..127; anything else to -1
   private static int keySlot(int key) {
      // e.g. -1 maps to 64 and -64 to 127; 0, 64 and anything below -64 give -1, which every
      // caller skips.
      if (key != 0 && key < 64 && key >= -64) {
         if (key < 0) {
            key = 63 - key;
         }
      } else {
         key = -1;
      }

      return key;
   }

   public static MIDlet getMidlet() {
      return gameMidlet;
   }

   /**
    * Fills a triangle with the current color at the given alpha by drawing one-pixel rows from
    * lineBuffer: the corners are sorted by y, the edge from top to bottom corner is walked
    * together with top-to-middle, then together with middle-to-bottom. Rows are clipped to the
    * clip and the screen.
    */
   private void fillAlpha(Graphics graphics, int x1, int y1, int x2, int y2, int x3, int y3, int alpha) {
      int width = GameScreen.screenWidth;
      if (lineBuffer == null) {
         lineBuffer = new int[width];
      }

      // The color keeps the current RGB with alpha in the top byte; black at alpha 128 gives
      // 0x80000000.
      int color = alpha << 24 | graphics.getColor() & 16777215;

      for(int i = 0; i < width; ++i) {
         lineBuffer[i] = color;
      }

      // The corners are sorted by y, top first.
      if (y2 < y1) {
         int swap = y2; y2 = y1; y1 = swap;
         swap = x2; x2 = x1; x1 = swap;
      }

      if (y3 < y2) {
         int swap = y3; y3 = y2; y2 = swap;
         swap = x3; x3 = x2; x2 = swap;
         if (y2 < y1) {
            swap = y2; y2 = y1; y1 = swap;
            swap = x2; x2 = x1; x1 = swap;
         }
      }

      // edge slopes in 16.16 fixed point
      int slope12 = (x2 - x1 << 16) / Math.max(1, y2 - y1);
      int slope13 = (x3 - x1 << 16) / Math.max(1, y3 - y1);
      int slope23 = (x3 - x2 << 16) / Math.max(1, y3 - y2);
      int edgeA;
      // Adding 32768, half a pixel in 16.16, makes >> 16 round each edge position to the nearest
      // pixel.
      int edgeB = edgeA = (x1 << 16) + 32768;
      int clipX;
      int clipRight = (clipX = graphics.getClipX()) + graphics.getClipWidth() - 1;
      // The screen cuts the spans too: after a turn the clip can reach past it.
      clipX = Math.max(clipX, -graphics.getTranslateX());
      clipRight = Math.min(clipRight, this.getWidth() - graphics.getTranslateX() - 1);

      // y1 is advanced in place, so the second loop starts on the middle corner's row and
      // continues the long edge where the first loop left it.
      while(y1 < y2) {
         int left = edgeA >> 16;
         int right = edgeB >> 16;
         if (left > right) {
            int swap = left;
            left = right;
            right = swap;
         }

         if (left < clipX) {
            left = clipX;
         }

         if (right > clipRight) {
            right = clipRight;
         }

         if (left <= right) {
            drawRGB(graphics, lineBuffer, left, width, left, y1, right - left + 1, 1, true);
         }

         ++y1;
         edgeA += slope12;
         edgeB += slope13;
      }

      int edgeC = (x2 << 16) + 32768;

      while(y1 < y3) {
         int left = edgeC >> 16;
         int right = edgeB >> 16;
         if (left > right) {
            int swap = left;
            left = right;
            right = swap;
         }

         if (left < clipX) {
            left = clipX;
         }

         if (right > clipRight) {
            right = clipRight;
         }

         if (left <= right) {
            drawRGB(graphics, lineBuffer, 0, width, left, y1, right - left + 1, 1, true);
         }

         ++y1;
         edgeC += slope23;
         edgeB += slope13;
      }

   }

   public final void hideNotify() {
      // Hiding posts command 1 unless the midlet has set ignoreNotify.
      if (!LocoRocoMIDlet.ignoreNotify) {
         this.postCommand(1);
      }

   }

   public final void showNotify() {
      if (!LocoRocoMIDlet.ignoreNotify) {
         this.postCommand(2);
         // The thread is started once and kept for later shows. MicroEmulator shows the canvas on
         // its event thread while startApp may still be starting the thread too.
         synchronized (GameScene.class) {
            if (gameThread == null) {
               (gameThread = new Thread(this)).start();
            }
         }
      }

   }

   /**
    * Tests the finished frame's byte for a key against mask: 63 for presses this frame, 64 for
    * held, -128 for released. A key that keySlot rejects reads as 0.
    */
   private boolean isKeyHeld(byte key, byte mask) {
      int slot = keySlot(key);
      byte state = 0;
      if (slot >= 0) {
         state = this.lastButtonStates[slot];
      }

      return (state & mask) != 0;
   }

   private boolean openUrl(String url) {
      // musicPlayer is stopped before the request. platformRequest returns true when the midlet
      // has to exit before the request can be handled, and then command 3 is posted; false is
      // returned only when the request throws.
      boolean ok = true;
      if (this.musicPlayer != null) {
         this.musicPlayer.stop();
      }

      try {
         if (gameMidlet.platformRequest(url)) {
            this.postCommand(3);
         }
      } catch (Throwable e) {
         ok = false;
      }

      return ok;
   }

   // bit 0x40: held, bit 0x80: released, low 6 bits: press count
   private void setKeySlot(int slot, boolean pressed) {
      // Presses cap the count at 63 so it never spills into the held bit; a release only marks a
      // key that is held, so a stray release leaves the byte alone. e.g. two presses give 0x42 and
      // a release then gives 0x82.
      if (pressed) {
         this.keyEventPending = true;
      }

      byte count = (byte)(this.pendingKeyStates[slot] & 63);
      if (pressed) {
         if (count < 63) {
            ++count;
         }

         this.pendingKeyStates[slot] = (byte)(64 | count);
         return;
      }

      if ((this.pendingKeyStates[slot] & 64) != 0) {
         this.pendingKeyStates[slot] = (byte)(-128 | count);
      }

   }

   public final boolean isKeyDown(byte key) {
      return this.isKeyHeld(key, (byte)63);
   }

   /**
    * Presses or releases every slot 1 to 63 whose keyCodeMap entry equals the action. A press
    * skips slots already held, so key repeats add no counts; action 0 is ignored.
    */
   private void handleGameKey(int action, boolean pressed) {
      if (action != 0) {
         if (pressed) {
            this.keyEventPending = true;
         }

         for(int slot = 1; slot < 64; ++slot) {
            if (GameScreen.keyCodeMap[slot] == action && (!pressed || (this.pendingKeyStates[slot] & 64) == 0)) {
               this.setKeySlot(slot, pressed);
            }
         }
      }

   }

   protected final void keyPressed(int keyCode) {
      // remembers the last typed keys, one hex digit each
      if (keyCode >= 48 && keyCode <= 57) {
         // Digits shift in their value, key codes 42 and above (such as * at 42) shift in 10, and
         // 35 to 41 (such as # at 35) shift in 11; codes below 35 leave cheatCode alone. run
         // compares the low 28 bits, the last seven nibbles.
         cheatCode = cheatCode << 4 | keyCode - 48;
      } else if (keyCode >= 42) {
         cheatCode = cheatCode << 4 | 10;
      } else if (keyCode >= 35) {
         cheatCode = cheatCode << 4 | 11;
      }

      int action = this.mapGameAction(keyCode);
      this.handleGameKey(action, true);
      super.keyPressed(action);
   }

   protected final void keyReleased(int keyCode) {
      this.handleGameKey(this.mapGameAction(keyCode), false);
   }

   /**
    * Repeats are ignored; a key that stays down keeps its held bit anyway.
    */
   protected final void keyRepeated(int keyCode) {
   }

   public final void paint(Graphics graphics) {
      if (this.isShown() && graphics != null) {
         // flushGraphics shows the frame through paint in MicroEmulator, so the buffer is drawn here.
         super.paint(graphics);
      }

      // A paint by the system asks the next frame to repaint all of the screen.
      this.fullRepaint = true;
   }

   // reads sizes and stores each as (running offset << 16 | size)
   private int readOffsetTable(int[] values) throws IOException {
      // e.g. sizes 3, 2 and 4 are stored as 0 << 16 | 3, 3 << 16 | 2 and 5 << 16 | 4, and 9 is
      // returned.
      int total = 0;
      int i = 0;

      while(i < values.length) {
         int size = this.readUnsignedValue();
         values[i++] = total << 16 | size;
         total += size;
      }

      return total;
   }

   // packs three 10-bit values per entry into bits 22-31, 12-21 and 2-11
   private void readPackedValues(int[] values) throws IOException {
      // The first pass is unsigned and fills bits 22 to 31; the other two are signed, cut to ten
      // bits by << 22 and placed with >>> so their sign does not spread into other fields. e.g. -1
      // in the second pass ORs in 0x003FF000 and in the third 0x00000FFC.
      int length = values.length;

      for(int i = 0; i < length; ++i) {
         values[i] |= this.readUnsignedValue() << 22;
      }

      for(int i = 0; i < length; ++i) {
         values[i] |= this.readSignedValue() << 22 >>> 10;
      }

      for(int i = 0; i < length; ++i) {
         values[i] |= this.readSignedValue() << 22 >>> 20;
      }

   }

   // a byte, or a short when the byte is -128
   private int readSignedValue() throws IOException {
      // e.g. the bytes 0x80, 0x01, 0x2C read as 300.
      byte value = this.dataStream.readByte();
      if (value == -128) {
         return this.dataStream.readShort();
      }

      return value;
   }

   // an unsigned byte, or a char when the byte is 255
   private int readUnsignedValue() throws IOException {
      // e.g. the bytes 0xFF, 0x01, 0x2C read as 300.
      int value = this.dataStream.read();
      if (value == 255) {
         return this.dataStream.readChar();
      }

      return value;
   }

   public static Sprite[] loadSprites(int id) {
      return SpriteLoader.loadSheet(id);
   }
    private Image logoImage;
    private int logoWidth;
    private int logoHeight;
    /**
     * The loading screens draw their logo, sprite and bar this far above center.
     */
    private int logoOffsetY = 20;
    private Sprite[] footerSprites;
    private int lastWidth;
    private int lastHeight;
    /**
     * Set when a select key works the pause menu; while set, play holds off scatter and sing until
     * slot 21 is released or 27 held.
     */
    private boolean keyLatch = false;
    /**
     * While true, holding or tapping the action key neither scatters nor sings; play clears it
     * outside the first level or when hints are off, and a type-5 hint clears it too.
     */
    public static boolean hintsActive = true;
    static Sprite[] highlightFont;
    static Sprite[] menuFont;
    private Sprite[] resultSprites;
    private Sprite[] resultFontSmall;
    private Sprite[] resultFontLarge;
    private Sprite[] endFont;
    static Sprite[] riderSprites;
    static Sprite[] effectSprites;
    static Sprite[] extraSprites;
    private Sprite[] propSprites;
    /**
     * Fill color behind the play scene, chosen per world at level-loading step 39.
     */
    private int backgroundColor;
    private Sprite[] iconSprites;
    static Sprite[] fruitSprites;
    static Sprite[] creatureSprites;
    private int fadeMode;
    private int fadeTime;
    private int fadeAlpha = 0;
    private int loadStep;
    private int fadeDuration = 0;
    /**
     * When true, the main menu treats any key as select (64) instead of reading directions.
     */
    public boolean soundAsked = false;
    public Sprite[] uiSprites;
    /**
     * Bar metrics taken from uiSprites entries 0 to 2 at startup step 0; the soft-key bars in
     * paint are built from them.
     */
    static int labelLeftWidth;
    static int labelTileWidth;
    int rowHeight;
    int labelRightWidth;
    private TextPager dialog;
    /**
     * Twenty ids indexed by levelNumber; each names the level resource that Level loads and whose
     * first short is the fruit total, and also the store holding that level's best results.
     * LEVEL_RECORD_IDS[19] + 1 names the progress store.
     */
    public static final int[] LEVEL_RECORD_IDS = {18432, 14336, 26624, 22528, 10240, 19456, 15360, 27648, 23552, 11264, 20480,
            16384, 28672, 24576, 12288, 21504, 17408, 29696, 25600, 13312};
    /**
     * Per-edge state indexed by the edge number renderFrame assigns: groupTimers counts how long
     * an edge has had off-screen riders, groupAnims the slot drawn for it (44 normally, 45 to 48
     * during removal), and labelPositions the last place its label was drawn.
     */
    private int[] groupTimers = new int[4];
    private int[][] labelOffsets = new int[4][2];
    private int[][] labelPositions = new int[4][2];
    private int[] edgeCounts = new int[4];
    private int[] groupAnims = new int[4];
    /**
     * Five bursts created when goal stage 2 ends and restarted one by one in stage 3.
     */
    private Burst[] particles;
    /**
     * Starting selection for the main menu, compared with levelNumber + 1 when a result decides
     * whether to write the progress record.
     */
    public int saveState = 0;
    boolean startFromFirst = false;
    static int comboTimer;
    private long drawTimeMillis;
    private long updateTimeMillis;
    private static boolean pointerPending = false;
    private static byte lastPointerAction = -1;
    /**
     * Jump strength, growing by 16 per millisecond the jump keys are held, up to 8704 after 544
     * ms, and passed to Rider.jump on release.
     */
    private int jumpCharge = 0;
    private boolean loadPending = false;
    private int levelId;
    /**
     * levelNumber % 5, which picks the background color and track at level-loading step 39.
     */
    private int worldIndex;
    private int barHeight = 10;
    /**
     * After a jump, charging waits until 500 ms have passed.
     */
    private int jumpCooldown;
    /**
     * When set, the next main menu opens screen 21 unless it is already on screen 2.
     */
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
    /**
     * Camera rotation in whole units, tiltAngle >> 12; the renderers, isInView and Rider.setAngle
     * all read it.
     */
    public static int cameraAngle;
    private static int tiltHoldTime;
    /**
     * Tilt in 12-bit fixed point, held within plus or minus 86016 (21 whole units); tiltHoldTime
     * counts how long the tilt keys have been held so play knows when to swing back.
     */
    private static int tiltAngle;
    int cameraX = -1212;
    private int cameraY = -840;
    /**
     * Incremented once per drawn frame and passed to the level's animated layers.
     */
    private int frameCount;
    /**
     * Set while a long action hold scatters the riders; while set, absorption takes any touching
     * rider, not only aged loose ones.
     */
    public static boolean scattering = false;
    public static int scatterTimer;
    private int recordId;
    private int friendCount = 0;
    private static int medalCount = 0;
    /**
     * Grows while slot 27 is held, or in a frame where slot 21 was released, and resets otherwise;
     * past 500 ms with several riders it scatters them, and a shorter hold that has ended makes
     * idle riders sing.
     */
    private int holdTime;
    /**
     * Set while riders are splitting; renderFrame then draws the black voice backdrop and play
     * keeps the three voice animations looping.
     */
    public static boolean singing = false;
    private NamedHotspot hint;
    /**
     * Hint progress in play: 1 waits for the world to settle, 2 opens the panel, 3 shows the text,
     * 4 closes it.
     */
    private int hintStage;
    /**
     * Goal progress: 1 waits for the leader to settle, 2 fills the gauge for 2275 ms, 3 shows the
     * bursts until results.
     */
    private int goalStage;
    private int goalTime;
    private Sprite[] goalSprites;
    private boolean goalReached;
    private Background cutscene;
    /**
     * Index of the level being played, 0 to 19, into LEVEL_RECORD_IDS.
     */
    private int levelNumber = 0;
    private boolean advanceLevel = false;
    private boolean backToMap = false;
    private boolean firstLaunch = true;
    private int riderCount;
    private int fruitTotal;
    /**
     * Direction the last parked rider left the loaded area, 0 to 7 clockwise from up; added to 36
     * it picks the icon animation drawn on every occupied edge.
     */
    private static int exitDirection;
    /**
     * Whether any press arrived in the finished frame; phase 1 with soundAsked and hint stage 3
     * treat it as a generic confirm.
     */
    private boolean anyKeyPressed;
    /**
     * <code>true</code>, once {@link #stop()} has been called.
     */
    public volatile boolean stopRequested;
    /**
     * Bytes of the record being read by readByte, readShort and readInt.
     */
    public static byte[] recordData;
    protected volatile long lastTickMillis;
    private volatile boolean clearBorders;
    /**
     * Created once by showNotify under the class lock; run also synchronizes on it during the
     * start handover.
     */
    static Thread gameThread;
    protected volatile boolean started;
    MusicPlayer musicPlayer;
    private long lastFrameMillis;
    /**
     * Last key nibbles typed, shifted in by keyPressed.
     */
    private static int cheatCode;
    public static boolean cheatActive = false;
    /**
     * With useDoubleBuffer set, run draws each phase through offscreenGraphics into bufferImage
     * and copies the image to the screen graphics at the end of the frame.
     */
    private static Image bufferImage = null;
    private static Graphics offscreenGraphics = null;
    private static Graphics screenGraphics = null;
    /**
     * A frame taking longer than this, when it is not 0, posts command 2.
     */
    private static int slowFrameMillis = LocoRocoMIDlet.idleThreshold;

    /**
     * The game thread. It creates the optional off-screen buffer, runs command 0 once, then loops
     * until stopRequested: wait while suspended, measure and limit the step, update the current
     * phase (switching first when nextState is set), let musicPlayer run, paint and flush, and
     * post command 2 after a slow frame. While hidden it sleeps 100 ms a turn and sets
     * resetTiming.
     */
    public final void run() {
        if (LocoRocoMIDlet.useDoubleBuffer) {
            bufferImage = Image.createImage(screenWidth, screenHeight);
            offscreenGraphics = bufferImage.getGraphics();
        }
        lastWidth = screenWidth;
        lastHeight = screenHeight;

        // wait until the starting thread hands over
        if (threadState != -1 && !stopRequested) {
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
            // Any threadState other than -1 holds the thread here. The first pass sends command 1
            // once; state 1 is released at once, while state 2 waits while shown in 250 ms sleeps
            // until lastTickMillis is 750 ms old, then stops musicPlayer and sends commands 2 and
            // 5 to resume.
            while (threadState != -1) {
                if (suspendState != 1) {
                    handleCommand(1);
                    suspendState = 1;
                }
                if (threadState == 1) {
                    threadState = -1;
                }
                while (threadState == 2 && isShown()) {
                    int hiddenMillis = (int) (System.currentTimeMillis() - lastTickMillis);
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
                if (resetTiming) {
                    resetTiming = false;
                    frameDeltaMillis = minFrameMillis;
                } else {
                    // A step longer than maxFrameMillis, or negative because the clock moved back,
                    // is cut to maxFrameMillis, so a long stall advances the game by at most that
                    // much.
                    int dt = (int) (now - lastFrameMillis);
                    if (dt > maxFrameMillis || dt < 0) {
                        dt = maxFrameMillis;
                    }
                    frameDeltaMillis = dt;
                    // A short step is lengthened to minFrameMillis and now moves on by the same
                    // amount, so the next measurement starts from the padded time; the sleep is at
                    // least 10 ms. e.g. a 35 ms floor and 20 ms measured sleep 15 ms and report
                    // 35.
                    if (frameDeltaMillis < minFrameMillis) {
                        int sleepMs = minFrameMillis - frameDeltaMillis;
                        if (sleepMs < 10) {
                            sleepMs = 10;
                        }
                        int shortfall = minFrameMillis - frameDeltaMillis;
                        frameDeltaMillis += shortfall;
                        now += shortfall;
                        try {
                            Thread.sleep(sleepMs);
                        } catch (Exception e) {
                        }
                    }
                }
                lastFrameMillis = now;

                update:
                {
                    // In dual mode nothing is updated; paint only shows the overlay image.
                    if (!dualMode) {
                        boolean cheatEntered;
                        // Only the low 28 bits are compared; on a match cheatCode becomes -1, so
                        // the sequence must be typed again to match again, while cheatActive stays
                        // set.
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

                        // The old phase's resources are released first, then the new phase is set
                        // up, and only then does phase take the new value, so the update below
                        // already runs the new phase.
                        if (nextState != -1) {
                            // release what the old phase held
                            switch (phase) {
                                case 1:
                                    hudPanel.release();
                                    hudPanel = null;
                                    advanceLevel = false;
                                    backToMap = false;
                                    break;
                                // Leaving play drops the level, the hint and every play sprite
                                // sheet; the riders vector is kept so the results set-up can count
                                // and clear it.
                                case 2:
                                    hint = null;
                                    hintPager = null;
                                    level.release();
                                    level = null;
                                    Trig.freeSprites(riderSprites);
                                    riderSprites = null;
                                    Trig.freeSprites(iconSprites);
                                    iconSprites = null;
                                    Trig.freeSprites(propSprites);
                                    propSprites = null;
                                    Trig.freeSprites(fruitSprites);
                                    fruitSprites = null;
                                    Trig.freeSprites(creatureSprites);
                                    creatureSprites = null;
                                    Trig.freeSprites(effectSprites);
                                    effectSprites = null;
                                    Trig.freeSprites(hudSprites);
                                    hudSprites = null;
                                    Trig.freeSprites(tileSprites);
                                    tileSprites = null;
                                    Trig.freeSprites(Burst.sprites);
                                    Burst.sprites = null;
                                    Trig.freeSprites(goalSprites);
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
                                    Trig.freeSprites(resultFontSmall);
                                    Trig.freeSprites(resultFontLarge);
                                    Trig.freeSprites(resultSprites);
                                    resultFontSmall = null;
                                    resultFontLarge = null;
                                    resultSprites = null;
                                    hudPanel.release();
                                    pauseMenu = null;
                                    hudPanel = null;
                                    break;
                                case 10:
                                    Trig.freeSprites(endFont);
                                    endFont = null;
                                    break;
                                default:
                                    break;
                            }

                            // set up the new phase
                            switch (nextState) {
                                // Main menu set-up: the selection starts at saveState, or 0 with
                                // startFromFirst, and the screen shown depends on why the menu is
                                // opening.
                                case 1: {
                                    hudPanel.selectedIndex = saveState;
                                    if (startFromFirst) {
                                        hudPanel.selectedIndex = 0;
                                    }
                                    // The language screen takes precedence and leaves the set-up
                                    // early, skipping the music start below.
                                    if (chooseLanguage) {
                                        int menuTop = hudPanel.headerTextSprites[0].y + hudPanel.headerTextSprites[0].height;
                                        hudPanel.setBounds(screenWidth / 2, menuTop, 0, screenHeight - menuTop - rowHeight);
                                        hudPanel.goToScreen(17);
                                        chooseLanguage = false;
                                        firstLaunch = false;
                                        break;
                                    }
                                    if (firstLaunch) {
                                        hudPanel.goToScreen(10);
                                        firstLaunch = false;
                                    } else if (advanceLevel) {
                                        if (demoMode) {
                                            // With demoLevelCount 2, this branch is taken once one
                                            // level has been played.
                                            if (MenuScreen.lastSelected >= demoLevelCount - 1) {
                                                hudPanel.goToScreen(21);
                                            } else {
                                                hudPanel.selectedIndex = levelNumber;
                                                hudPanel.goToScreen(11);
                                            }
                                        } else if (levelNumber < 19) {
                                            hudPanel.selectedIndex = levelNumber + 1;
                                            hudPanel.goToScreen(11);
                                        } else {
                                            nextState = 8;
                                        }
                                    } else if (backToMap) {
                                        hudPanel.goToScreen(2);
                                    } else {
                                        int menuTop = hudPanel.headerTextSprites[0].y + hudPanel.headerTextSprites[0].height;
                                        hudPanel.setBounds(screenWidth / 2, menuTop, 0, screenHeight - menuTop - rowHeight);
                                        hudPanel.goToScreen(2);
                                    }
                                    // Menu music (mode 0) starts here and the panel is placed
                                    // under its header, whichever screen was chosen above.
                                    setMode(0);
                                    int menuTop = hudPanel.headerTextSprites[0].y + hudPanel.headerTextSprites[0].height;
                                    hudPanel.setBounds(screenWidth / 2, menuTop, 0, screenHeight - menuTop - rowHeight);
                                    if (phase == 2 || phase == 4) {
                                        hudPanel.goToScreen(2);
                                    }
                                    if (showMenuNext) {
                                        if (hudPanel.currentMenu() != 2) {
                                            hudPanel.goToScreen(21);
                                        }
                                        showMenuNext = false;
                                    }
                                    break;
                                }
                                // Entering play drops the loading images, restores the footer soft
                                // keys 102 and 39 and starts the world's track.
                                case 2:
                                    logoImage = null;
                                    loadingSprites = null;
                                    softKeyBar = false;
                                    setSoftKeys(102, 39);
                                    setMode(musicTrack);
                                    break;
                                case 3:
                                    cutscene = new Background(this);
                                    cutscene.start(0);
                                    setSoftKeys(-1, 32);
                                    break;
                                case 4:
                                    cutscene = new Background(this);
                                    cutscene.start(1);
                                    setSoftKeys(-1, 32);
                                    break;
                                // Startup loading: a fresh MenuScreen is created here and filled
                                // by loading steps 1 to 9. On the very first entry no string table
                                // is loaded yet (stringTableId is -1), so sheet 1030 is used.
                                case 5:
                                    loadStep = 0;
                                    menuOpen = false;
                                    hudPanel = new MenuScreen(this);
                                    // stringTableId picks the loading sprites, and any id outside 1046
                                    // to 1051 falls back to sheet 1030. In phase 6 an unmatched id
                                    // leaves loadingSprites unchanged.
                                    if (stringTableId == 1046) {
                                        loadingSprites = SpriteLoader.loadSprites(1024, null);
                                    } else if (stringTableId == 1047) {
                                        loadingSprites = SpriteLoader.loadSprites(1025, null);
                                    } else if (stringTableId == 1048) {
                                        loadingSprites = SpriteLoader.loadSprites(1026, null);
                                    } else if (stringTableId == 1049) {
                                        loadingSprites = SpriteLoader.loadSprites(1027, null);
                                    } else if (stringTableId == 1050) {
                                        loadingSprites = SpriteLoader.loadSprites(1028, null);
                                    } else if (stringTableId == 1051) {
                                        loadingSprites = SpriteLoader.loadSprites(1029, null);
                                    } else {
                                        loadingSprites = SpriteLoader.loadSprites(1030, null);
                                    }
                                    try {
                                        if (logoImage == null) {
                                            logoImage = Image.createImage("/loco.png");
                                        }
                                    } catch (Exception e) {
                                    }
                                    setSoftKeys(-1, -1);
                                    break;
                                // Level loading uses the same language-picked sprite with its
                                // palette; steps run in the phase 6 update.
                                case 6:
                                    loadStep = 0;
                                    maxFrameMillis = 100;
                                    if (stringTableId == 1046) {
                                        loadingSprites = SpriteLoader.loadSprites(1024, SpriteLoader.loadPalette(1040));
                                    } else if (stringTableId == 1047) {
                                        loadingSprites = SpriteLoader.loadSprites(1025, SpriteLoader.loadPalette(1041));
                                    } else if (stringTableId == 1048) {
                                        loadingSprites = SpriteLoader.loadSprites(1026, SpriteLoader.loadPalette(1042));
                                    } else if (stringTableId == 1049) {
                                        loadingSprites = SpriteLoader.loadSprites(1027, SpriteLoader.loadPalette(1043));
                                    } else if (stringTableId == 1050) {
                                        loadingSprites = SpriteLoader.loadSprites(1028, SpriteLoader.loadPalette(1044));
                                    } else if (stringTableId == 1051) {
                                        loadingSprites = SpriteLoader.loadSprites(1029, SpriteLoader.loadPalette(1045));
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
                                // Results set-up: load the sheet, title and fonts, count the
                                // riders saved, compute the score, merge it with the saved best
                                // record, unlock the next level, and set the new-record flags.
                                case 9: {
                                    resultSprites = SpriteLoader.loadSheet(4105);
                                    if (languageCode.equalsIgnoreCase("en")) {
                                        resultTitle = SpriteLoader.loadImage(4111);
                                    } else if (languageCode.equalsIgnoreCase("fr")) {
                                        resultTitle = SpriteLoader.loadImage(4113);
                                    } else if (languageCode.equalsIgnoreCase("it")) {
                                        resultTitle = SpriteLoader.loadImage(4115);
                                    } else if (languageCode.equalsIgnoreCase("de")) {
                                        resultTitle = SpriteLoader.loadImage(4114);
                                    } else if (languageCode.equalsIgnoreCase("es")) {
                                        resultTitle = SpriteLoader.loadImage(4116);
                                    } else if (languageCode.equalsIgnoreCase("pt")) {
                                        resultTitle = SpriteLoader.loadImage(4117);
                                    }
                                    resultFontSmall = SpriteLoader.loadSheet(4097);
                                    resultFontLarge = SpriteLoader.loadSheet(4096);
                                    riderCount = 0;
                                    for (int i = 0; i < riders.size(); i++) {
                                        if (((Rider) riders.elementAt(i)).kind != Rider.KIND_LOOSE) {
                                            riderCount += ((Rider) riders.elementAt(i)).count;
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
                                    // e.g. 95 s, 3 riders saved, 20 fruit, 1 medal and no bonus
                                    // give 600 - 95 + 900 + 200 + 100 = 1705.
                                    int score = resultScore = 600 - time / 1000 + resultRiders * 300 + resultFruit * 10
                                            + medals * 100 + bonus * 300;
                                    int bestTime = resultTime;
                                    int bestFruit = resultFruit;
                                    int bestFruitTotal = resultFruitTotal;
                                    int bestFriends = resultFriends;
                                    int bestRiders = resultRiders;
                                    int bestScore = resultScore;
                                    // The saved record is six big-endian ints: time, fruit, fruit
                                    // total, friends, riders and score. A saved time of 0 means
                                    // none yet, so the new time is taken; the other fields keep
                                    // the larger value, and the merged record is written back at
                                    // once.
                                    recordData = loadRecord(recordId);
                                    recordPos = 0;
                                    if (recordData != null) {
                                        int savedTime;
                                        if ((savedTime = readInt()) == 0) {
                                            bestTime = time;
                                        } else {
                                            bestTime = Math.min(time, savedTime);
                                        }
                                        bestFruit = Math.max(resultFruit, readInt());
                                        bestFruitTotal = Math.max(resultFruitTotal, readInt());
                                        bestFriends = Math.max(resultFriends, readInt());
                                        bestRiders = Math.max(resultRiders, readInt());
                                        bestScore = Math.max(resultScore, readInt());
                                    }
                                    saveBuffer = new byte[24];
                                    saveOffset = 0;
                                    writeSavedInt(bestTime);
                                    writeSavedInt(bestFruit);
                                    writeSavedInt(bestFruitTotal);
                                    writeSavedInt(bestFriends);
                                    writeSavedInt(bestRiders);
                                    writeSavedInt(bestScore);
                                    saveRecord(recordId, saveBuffer);
                                    // unlock the next level and seed its record
                                    if (levelNumber + 1 > saveState) {
                                        // The progress record holds the next level and a second
                                        // byte set to 1 once the last level is done, with the
                                        // level byte kept at 19.
                                        byte[] progress = new byte[2];
                                        progress[0] = (byte) (levelNumber + 1);
                                        if (levelNumber + 1 == 20) {
                                            progress[0] = 19;
                                            progress[1] = 1;
                                        }
                                        saveRecord(LEVEL_RECORD_IDS[19] + 1, progress);
                                        // This seeds the next level's record with zeros except for
                                        // its fruit total. That total is the first short read from
                                        // that level's id through SpriteLoader.openRecord.
                                        if (levelNumber + 1 != 20) {
                                            saveBuffer = new byte[24];
                                            saveOffset = 0;
                                            writeSavedInt(0);
                                            writeSavedInt(0);
                                            SpriteLoader.openRecord(LEVEL_RECORD_IDS[levelNumber + 1]);
                                            short nextFruitTotal = SpriteLoader.readShort();
                                            SpriteLoader.closeRecord();
                                            writeSavedInt(nextFruitTotal);
                                            writeSavedInt(0);
                                            writeSavedInt(0);
                                            writeSavedInt(0);
                                            saveRecord(LEVEL_RECORD_IDS[levelNumber + 1], saveBuffer);
                                        }
                                    }
                                    // Each flag is true when this run equals the best, so a tie
                                    // also counts and a first run with no saved record marks every
                                    // row.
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
                            phase = nextState;
                            nextState = -1;
                        }

                        switch (phase) {
                            // Main menu: one direction or action is read per update, in this
                            // priority order; after any press the key state is cleared so the same
                            // press does not carry into the next screen.
                            case 1:
                                MenuScreen.pendingFlags++;
                                if (!soundAsked) {
                                    swapKeyStates();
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
                                        // Reversed soft keys were already swapped in keyCodeMap and
                                        // in the labels, so slot 29 always means 32.
                                        hudPanel.press(32);
                                    } else if (isKeyHeld((byte) 27, (byte) 63)) {
                                        hudPanel.press(64);
                                    } else if (isKeyHeld((byte) 21, (byte) 63)) {
                                        hudPanel.press(64);
                                    }
                                    if (anyKeyPressed || keyEventPending) {
                                        clearKeyStates();
                                    }
                                } else {
                                    swapKeyStates();
                                    if (anyKeyPressed) {
                                        hudPanel.press(64);
                                    }
                                }
                                // pendingAction is read once and reset to -1 every update: 3 posts
                                // command 3, 4 and 5 open the upsell or demo URL and then post 3,
                                // and 1 starts a level, where selection 0 goes through phase 7
                                // (cutscene 3 first) and any other straight to level loading.
                                hudPanel.updateFrame(dt);
                                int result = hudPanel.pendingAction;
                                if (result == 3) {
                                    postCommand(3);
                                }
                                if (result == 4) {
                                    openUrl(LocoRocoMIDlet.upsellUrl);
                                    postCommand(3);
                                }
                                if (result == 5) {
                                    openUrl(demoUrl);
                                    postCommand(3);
                                }
                                if (result == 1) {
                                    int selected;
                                    if ((selected = hudPanel.getSelectedIndex()) == 0) {
                                        levelNumber = 0;
                                        nextState = 7;
                                    } else {
                                        levelNumber = selected;
                                        nextState = 6;
                                    }
                                }
                                hudPanel.pendingAction = -1;
                                break;

                            // One play update: end checks, key swap, pause menu or dialog handling
                            // (each ends the update), pause key, tilt, rider physics and
                            // collisions, absorption, actions, hint and goal stages, and finally
                            // the camera follows the leader again.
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
                                // A leader below radius 40960, the size it is spawned with, ends
                                // the level as failed.
                                if (leader.radius < 40960) {
                                    finishLevel(false);
                                    setSoftKeys(73, 39);
                                    softKeyBar = false;
                                    break;
                                }
                                swapKeyStates();
                                // The same key routing as processKeys, except that plain rows also
                                // turn the soft-key bar on.
                                if (menuOpen) {
                                    if (MenuScreen.dialogMode == 2 && !updateAnim(92, dt)) {
                                        MenuScreen.dialogMode = -1;
                                    }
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
                                        keyLatch = true;
                                    }
                                    if (isKeyHeld((byte) 29, (byte) 63)) {
                                        hudPanel.press(32);
                                    }
                                    if (isKeyHeld((byte) 27, (byte) 63)) {
                                        hudPanel.press(64);
                                    }
                                    if (menuOpen) {
                                        // Ids 4 and 7 are the ids passed to the two addChoiceItem rows
                                        // in loading step 1. Those rows show different soft keys
                                        // from the plain items.
                                        if (pauseMenu.getSelectedId() != 4 && pauseMenu.getSelectedId() != 7) {
                                            softKeyBar = true;
                                            setSoftKeys(25, 34);
                                            break;
                                        }
                                        setSoftKeys(38, 34);
                                    }
                                    break;
                                }
                                if (textOpen) {
                                    if (MenuScreen.dialogMode == 0) {
                                        if (!updateAnim(90, dt)) {
                                            MenuScreen.dialogMode = 1;
                                        }
                                    } else if (MenuScreen.dialogMode == 1) {
                                        updateAnim(91, dt);
                                    }
                                    if (isKeyHeld((byte) 29, (byte) 63)) {
                                        menuOpen = true;
                                        hudPanel.updateTouchZones();
                                        textOpen = false;
                                        dialog = null;
                                        audioPlayer.stop();
                                        MenuScreen.dialogMode = 2;
                                        startAnim(92, 7169, 5);
                                        // pauseStartMillis restarts here, so time spent on the
                                        // text screen is not counted when play time is next added.
                                        pauseStartMillis = System.currentTimeMillis();
                                        break;
                                    }
                                    if (isKeyHeld((byte) 6, (byte) 63) || isKeyHeld((byte) 24, (byte) 63)) {
                                        dialog.scroll(2);
                                    } else if (isKeyHeld((byte) 1, (byte) 63) || isKeyHeld((byte) 18, (byte) 63)) {
                                        dialog.scroll(1);
                                    }
                                    break;
                                }
                                // Slot 29 goes back to the pause menu; slot 27 accepts and acts on
                                // the selected id; any other key leaves the dialog as it is.
                                if (confirmOpen) {
                                    if (MenuScreen.dialogMode == 0) {
                                        if (!updateAnim(90, dt)) {
                                            MenuScreen.dialogMode = 1;
                                        }
                                    } else if (MenuScreen.dialogMode == 1) {
                                        updateAnim(91, dt);
                                    }
                                    if (isKeyHeld((byte) 29, (byte) 63)) {
                                        menuOpen = true;
                                        hudPanel.updateTouchZones();
                                        MenuScreen.dialogMode = 2;
                                        startAnim(92, 7169, 5);
                                        confirmOpen = false;
                                    } else {
                                        if (!isKeyHeld((byte) 27, (byte) 63)) {
                                            break;
                                        }
                                        menuOpen = false;
                                        layoutPanels();
                                        confirmOpen = false;
                                        singing = false;
                                        if (pauseMenu.getSelectedId() == 5) {
                                            if (demoMode) {
                                                showMenuNext = true;
                                                advanceLevel = true;
                                                nextState = 5;
                                            } else {
                                                hintStage = 0;
                                                nextState = 5;
                                            }
                                        } else if (pauseMenu.getSelectedId() == 3) {
                                            nextState = 6;
                                        }
                                    }
                                    dialog = null;
                                    break;
                                }
                                // Slot 29 pauses: the menu opens, audio stops, and the play time
                                // so far is added for the menu's time label.
                                if (isKeyHeld((byte) 29, (byte) 63)) {
                                    menuOpen = true;
                                    hudPanel.updateTouchZones();
                                    audioPlayer.stop();
                                    // Play time since pauseStartMillis is added here, so the pause
                                    // screen shows the total so far.
                                    playTimeMillis += System.currentTimeMillis() - pauseStartMillis;
                                    timeText = formatTime((int) playTimeMillis);
                                    setSoftKeys(25, -1);
                                    softKeyBar = true;
                                    break;
                                }
                                // Singing ends once no rider is splitting (state 2).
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
                                // A press of slot 27 ends this update early; with allowQuit it
                                // also finishes the level as reached.
                                if (isKeyHeld((byte) 27, (byte) 63)) {
                                    if (allowQuit) {
                                        finishLevel(true);
                                    }
                                    break;
                                }
                                if (level.levelId() != LEVEL_RECORD_IDS[0]) {
                                    hintsActive = false;
                                } else if (!hintsOn) {
                                    hintsActive = false;
                                }
                                // Gravity follows the tilt: the wide sine and cosine of the
                                // negated camera angle, scaled down by 500 and 600, give its x and
                                // y parts.
                                int cosValue = Trig.cosWide(-cameraAngle);
                                int sinValue;
                                int gravityX = -(sinValue = Trig.sinWide(-cameraAngle)) / 500;
                                int gravityY = cosValue / 600;
                                // The camera centers on the leader, rounding its 12-bit position
                                // to whole units.
                                cameraX = leader.x + 2048 >> 12;
                                cameraY = leader.y + 2048 >> 12;
                                Rider.setAngle(cameraAngle);
                                level.setCamera(cameraX, cameraY);
                                for (int i = 0; i < riders.size(); i++) {
                                    Rider rider;
                                    (rider = (Rider) riders.elementAt(i)).update(gravityX, gravityY, dt);
                                }
                                if (comboTimer > 0) {
                                    comboTimer--;
                                }
                                level.animate(frameCount);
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
                                    int riderX = (rider = (Rider) riders.elementAt(i)).x >> 12;
                                    int riderY = rider.y >> 12;
                                    // Bounds are in whole units, with each tile 240 wide: firstCol
                                    // 2 and lastCol 4 at originX 0 give 480 to 1200. A side at the
                                    // map edge (first or last column or row) does not park riders
                                    // that cross it.
                                    if (riderX < left && firstCol != 0 || riderX > right && lastCol != level.cols - 1
                                            || riderY < top && firstRow != 0 || riderY > bottom && lastRow != level.rows - 1) {
                                        // Riders in state 4 or 5 are left alone; others are parked
                                        // (state 8) and exitDirection records which way they left.
                                        // A rider in state 1 inside the area is parked too.
                                        if (rider.state() != 4 && rider.state() != 5) {
                                            rider.setState(8);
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
                                        rider.setState(8);
                                    }
                                }
                                // parked riders come back once they are on screen again
                                for (int i = 0; i < riders.size(); i++) {
                                    Rider rider;
                                    if ((rider = (Rider) riders.elementAt(i)).state() == 8) {
                                        // The return test rotates the rider's offset from its
                                        // anchor point by the camera angle and allows its radius
                                        // beyond each screen edge.
                                        int dx = (rider.x >> 12) - (rider.anchorX >> 12);
                                        int dy = (rider.y >> 12) - (rider.anchorY >> 12);
                                        int radius = rider.radius >> 12;
                                        int sin = Trig.sin(cameraAngle);
                                        int cos = Trig.cos(cameraAngle);
                                        int screenX = (dx * cos - dy * sin >> 12) + clipWidth / 2;
                                        int screenY = (dx * sin + dy * cos >> 12) + clipHeight / 2;
                                        if (screenX >= -radius && screenX <= screenWidth + radius && screenY >= -radius
                                                && screenY <= screenHeight + radius) {
                                            rider.setState(0);
                                        }
                                    }
                                }
                                // An edge with riders adds the step to its timer; past 20 seconds
                                // its parked or state-1 riders are removed and it plays its
                                // removal animation 45 + edge. When a group animation ends it is
                                // restarted and the edge goes back to 44.
                                for (int group = 0; group < groupTimers.length; group++) {
                                    if (edgeCounts[group] != 0) {
                                        groupTimers[group] += dt;
                                        groupAnims[group] = 44;
                                    }
                                    if (groupTimers[group] > 20000) {
                                        for (int i = 0; i < riders.size(); i++) {
                                            if (((Rider) riders.elementAt(i)).edge == group
                                                    && (((Rider) riders.elementAt(i)).state() == 1
                                                    || ((Rider) riders.elementAt(i)).state() == 8)) {
                                                // i-- keeps the loop on the element that slid into
                                                // the removed position.
                                                riders.removeElementAt(i--);
                                            }
                                        }
                                        groupAnims[group] = group + 45;
                                    }
                                    if (!updateAnim(groupAnims[group], dt)) {
                                        instance.startAnim(group + 45, 2052, 9);
                                        groupAnims[group] = 44;
                                    }
                                }
                                // The level is updated, then each rider moves or follows its
                                // carrier, then collisions run; collisions can remove riders, so
                                // an empty vector ends the level here.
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
                                        int riderX = rider.x >> 12;
                                        int riderY = rider.y >> 12;
                                        int radius = rider.radius >> 12;
                                        for (int j = 1; j < riders.size(); j++) {
                                            if (j != i) {
                                                Rider other;
                                                int otherX = (other = (Rider) riders.elementAt(j)).x >> 12;
                                                int otherY = other.y >> 12;
                                                int otherRadius = other.radius >> 12;
                                                if (other.carrier == null && rider.carrier == null && other.state() != 4
                                                        && other.state() != 5 && (riderX - otherX) * (riderX - otherX)
                                                        + (riderY - otherY) * (riderY - otherY)
                                                        < (radius + otherRadius) * (radius + otherRadius)
                                                        && (other.kind == Rider.KIND_LOOSE && other.age > 200 || scattering)) {
                                                    rider.absorb(other.members());
                                                    rider.grow(other.count);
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
                                    // The tilt limit: 86016 is 21 whole units after >> 12.
                                    int maxTilt = 86016;
                                    // A hint on screen, a reached goal or hint stage 1 lock both
                                    // tilting and the jump and action keys.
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
                                        // Holding right raises tiltAngle by dt * 258048 / 1000, 63
                                        // whole units per second; a 35 ms step adds 9031. Holding
                                        // left lowers it by the same amount.
                                        if (isKeyHeld(keyRight, (byte) 64)) {
                                            tiltAngle += dt * 258048 / 1000;
                                        }
                                        if (isKeyHeld(keyLeft, (byte) 64)) {
                                            tiltAngle -= dt * 258048 / 1000;
                                        }
                                    }
                                    // Releasing one tilt key while the other is up restarts the
                                    // hold timer, so the swing back waits again.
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
                                    if (boostEnabled) {
                                        // With boost the world swings back after 700 ms without
                                        // tilt keys, otherwise after 350 ms, and always while
                                        // tilting is locked; it moves at the tilt rate and stops
                                        // at 0.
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
                                    cameraAngle = tiltAngle >> 12;
                                    jumpCooldown -= dt;
                                    if (!lockActions) {
                                        // With boost, releasing slot 18 jumps every non-loose
                                        // rider that is touching or grounded, and any rider in
                                        // state 6 or 7, using the stored charge; holding 18
                                        // charges once the cooldown has run out.
                                        if (boostEnabled) {
                                            if (isKeyHeld((byte) 18, (byte) -128)) {
                                                for (int i = 0; i < riders.size(); i++) {
                                                    Rider rider = (Rider) riders.elementAt(i);
                                                    // With more than one rider, every rider loses its
                                                    // solo flag.
                                                    if (riders.size() != 1) {
                                                        rider.solo = false;
                                                    }
                                                    if (rider.kind != Rider.KIND_LOOSE && (rider.touching || rider.grounded)
                                                            || rider.state() == 7 || rider.state() == 6) {
                                                        rider.jump(jumpCharge);
                                                    }
                                                    // A rider in state 6 also restarts the three voice
                                                    // animations once slot 0's animation has run for
                                                    // some time.
                                                    if (rider.state() == 6 && elapsedAnimTime(0) > 0) {
                                                        startAnim(12, 2050, 0);
                                                        startAnim(13, 2050, 1);
                                                        startAnim(14, 2050, 2);
                                                        rider.voiceTimer = 0;
                                                    }
                                                }
                                                // Charge resets and the 500 ms cooldown begins after
                                                // each jump.
                                                jumpCharge = 0;
                                                jumpCooldown = 500;
                                            }
                                            if (isKeyHeld((byte) 18, (byte) 64) && jumpCooldown < 0) {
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
                                                    if (rider.state() == 6 && elapsedAnimTime(0) > 0) {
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
                                        // Holding the action longer than 500 ms with more than one
                                        // rider turns scattering on; the push is given while
                                        // scatterTimer / 100 is a multiple of 5, the first 100 ms
                                        // of every 500. Grounded main riders right of the leader
                                        // are pushed left, those left of it right, and one level
                                        // with it is not pushed.
                                        if (holdTime > 500 && !keyLatch && !hintsActive) {
                                            if (riders.size() > 1) {
                                                scattering = true;
                                                if ((scatterTimer += dt) / 100 % 5 == 0) {
                                                    int leaderX = leader.x;
                                                    leader.bouncing = false;
                                                    for (int i = 0; i < riders.size(); i++) {
                                                        Rider rider;
                                                        (rider = (Rider) riders.elementAt(i)).bouncing = false;
                                                        rider.scattered = true;
                                                        if (rider.state() != 4 && rider.state() != 5
                                                                && rider.kind == Rider.KIND_MAIN && rider.grounded) {
                                                            if (rider.x > leaderX) {
                                                                rider.velX = -scatterVelX;
                                                                rider.velY = -scatterVelY;
                                                            } else if (rider.x < leaderX) {
                                                                rider.velX = scatterVelX;
                                                                rider.velY = -scatterVelY;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        } else if (holdTime > 0) {
                                            // A shorter hold that has ended, with slot 21 no
                                            // longer held, sets every idle rider counting more
                                            // than one to splitting (state 2) and turns singing
                                            // on.
                                            if (!isKeyHeld((byte) 21, (byte) 64) && !keyLatch && !hintsActive) {
                                                for (int i = 0; i < riders.size(); i++) {
                                                    Rider rider;
                                                    if ((rider = (Rider) riders.elementAt(i)).state() == 0) {
                                                        if (rider.state() == 0 && rider.count > 1) {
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
                                    // While singing, each voice animation restarts as soon as it
                                    // ends.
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
                                    // Stage 1 waits until the world is level and the leader has
                                    // nearly stopped (speed under 150 or resting), then opens
                                    // panel animation 6; stage 2 waits for it and builds the
                                    // pager, adding scroll regions only when the text does not
                                    // fit; stage 3 scrolls or closes on any other key; stage 4
                                    // waits for the closing animation and marks the hint visited.
                                    if (hint != null && riders.size() != 0) {
                                        Rider first = (Rider) riders.elementAt(0);
                                        switch (hintStage) {
                                            case 1:
                                                if (cameraAngle == 0 && (Trig.distance(first.velX, first.velY) < 150 || first.resting)) {
                                                    hintStage = 2;
                                                    startAnim(6, 7169, 0);
                                                }
                                                break;
                                            case 2:
                                                if (!updateAnim(6, dt)) {
                                                    hintStage = 3;
                                                    setFont(textFont);
                                                    int pagerX = screenWidth + frameSprites[8].x;
                                                    short pagerWidth = frameSprites[8].width;
                                                    int pagerY = screenHeight + frameSprites[8].y + frameSprites[8].height;
                                                    int pagerHeight = frameSprites[9].y - frameSprites[8].y
                                                            - frameSprites[8].height;
                                                    hintPager = new TextPager(this, textFont, hint.getLabel(), pagerX,
                                                            pagerY, pagerWidth, pagerHeight, 3);
                                                    if (hintPager.scrollOffset + hintPager.visibleLines < hintPager.lines.length) {
                                                        int arrowWidth = uiSprites[4].width + 20;
                                                        int arrowHeight = uiSprites[3].height + 20;
                                                        int arrowX = hintPager.originX + hintPager.width / 2
                                                                - (screenWidth - 360 >> 1);
                                                        disableKey((byte) 18);
                                                        disableKey((byte) 24);
                                                        addRegion(arrowX - arrowWidth / 2 - 20, hintPager.originY - arrowHeight - 15,
                                                                arrowWidth + 40, arrowHeight + 30, (byte) 18);
                                                        addRegion(arrowX - arrowWidth / 2 - 20,
                                                                hintPager.originY + hintPager.height - 15, arrowWidth + 40,
                                                                arrowHeight + 30, (byte) 24);
                                                    }
                                                    if (hint.getType() == 5) {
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
                                                    hintStage = 4;
                                                    startAnim(6, 7169, 2);
                                                    layoutPanels();
                                                }
                                                break;
                                            case 4:
                                                if (!updateAnim(6, dt)) {
                                                    hint.markVisited();
                                                    hint = null;
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    // Stage 1 waits for the leader to be grounded, slow and level,
                                    // then starts the gauge in slot 35; stage 2 fills it for 2275
                                    // ms while grounded riders freeze, then starts five bursts;
                                    // stage 3 restarts finished bursts and requests results once
                                    // goalTime passes 11375.
                                    if (goalReached && riders.size() != 0) {
                                        Rider first = (Rider) riders.elementAt(0);
                                        switch (goalStage) {
                                            case 1:
                                                if (first.grounded && Trig.distance(first.velX, first.velY) < 150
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
                                                if (goalTime > 2275) {
                                                    goalStage = 3;
                                                    int seed = (int) System.currentTimeMillis();
                                                    particles = new Burst[5];
                                                    for (int i = 0; i < 5; i++) {
                                                        particles[i] = new Burst(this);
                                                        // Each burst's first value comes from the clock:
                                                        // seed * (i + 3) % 500 + 1200 lies between 701 and
                                                        // 1699, since the seed can be negative.
                                                        particles[i].start(seed * (i + 3) % 500 + 1200, screenWidth / 2,
                                                                screenHeight / 4, screenWidth, screenHeight / 3 << 1);
                                                    }
                                                }
                                                for (int i = 0; i < riders.size(); i++) {
                                                    Rider rider;
                                                    if ((rider = (Rider) riders.elementAt(i)).grounded) {
                                                        rider.setState(9);
                                                        rider.velX = 0;
                                                        rider.velY = 0;
                                                        if (rider.swing != 0) {
                                                            // A grounded rider's swing shrinks by a fifth each
                                                            // update, e.g. 50 to 40.
                                                            rider.swing -= rider.swing / 5;
                                                        }
                                                    }
                                                }
                                                break;
                                            }
                                            case 3: {
                                                int seed = (int) System.currentTimeMillis();
                                                for (int i = 0; i < 5; i++) {
                                                    if (particles[i].update(dt)) {
                                                        particles[i].start(seed * (i + 3) % 500 + 1200, screenWidth / 2,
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
                                    // After the goal, releasing slot 27 skips straight to the
                                    // results.
                                    if (goalReached) {
                                        if (isKeyHeld((byte) 27, (byte) -128)) {
                                            nextState = 9;
                                        }
                                    }
                                    // The camera follows the leader again after this update's
                                    // moves.
                                    cameraX = leader.x + 2048 >> 12;
                                    cameraY = leader.y + 2048 >> 12;
                                    Rider.setAngle(cameraAngle);
                                    level.setCamera(cameraX, cameraY);
                                }
                                break;
                            }
                            // Cutscene 3 leads into level loading, cutscene 4 back to startup
                            // loading with advanceLevel cleared.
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
                            // One loading step per update: step 0 loads the UI sheet, strings and
                            // the three fonts, steps 1 to 9 let the new MenuScreen load its parts,
                            // and step 9 also finishes with the panel sheet and the record 20
                            // check.
                            case 5:
                                swapKeyStates();
                                loadPending = true;
                                if (loadPending) {
                                    loadPending = false;
                                    switch (loadStep) {
                                        case 0: {
                                            uiSprites = SpriteLoader.loadSheet(1031);
                                            if (chooseLanguage) {
                                                loadStrings(1046);
                                            } else {
                                                setLanguage(languageCode);
                                            }
                                            labelLeftWidth = uiSprites[0].width;
                                            labelTileWidth = uiSprites[1].width;
                                            rowHeight = uiSprites[1].height;
                                            labelRightWidth = uiSprites[2].width;
                                            if (textFont == null) {
                                                textFont = SpriteLoader.loadSprites(6144, SpriteLoader.loadPalette(6149));
                                            }
                                            if (menuFont == null) {
                                                menuFont = SpriteLoader.loadSprites(6144, SpriteLoader.loadPalette(6147));
                                            }
                                            if (highlightFont == null) {
                                                highlightFont = SpriteLoader.loadSprites(6144, SpriteLoader.loadPalette(6148));
                                            }
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                    if (loadStep > 0 && loadStep < 10) {
                                        hudPanel.loadResources(loadStep - 1);
                                    }
                                    // Steps below 9 end the update after their part.
                                    if (loadStep < 9) {
                                        if (loadStep < 38) {
                                            loadStep++;
                                        }
                                        break;
                                    }
                                    frameSprites = SpriteLoader.loadSheet(7171);
                                    loadAnimSet(7169);
                                    startAnim(91, 7169, 4);
                                    // A missing record 20 counts as a first start: a 480-byte test
                                    // write checks that storage works and is deleted again, and
                                    // the menu opens only if it succeeds. A failed write leaves
                                    // the phase 11 that saveRecord set.
                                    if (loadRecord(20) == null) {
                                        if (saveRecord(20, new byte[480])) {
                                            saveRecord(20, null);
                                            nextState = 1;
                                        }
                                    } else {
                                        nextState = 1;
                                    }
                                }
                                // Leaving the labelled block skips the fade and pointer handling
                                // while loading.
                                break update;
                            // Level loading, one step per update up to 50; the bar in paint shows
                            // loadStep / 50. Steps 1 to 15 load menus, sheets and animation slots,
                            // 16 to 40 the level itself, 39 spawns the leader, and 50 enters play.
                            case 6:
                                swapKeyStates();
                                switch (loadStep) {
                                    case 1:
                                        synchronized (this) {
                                            footerSprites = SpriteLoader.loadSheet(screenHeight >= 350 ? 30721 : -1);
                                            pauseMenu = new MenuList();
                                            pauseMenu.clear();
                                            pauseMenu.addItem(getString(34), 4, 0, 0);
                                            pauseMenu.addItem(getString(13), 4, 2, 0);
                                            pauseMenu.addItem(getString(35), 4, 3, 0);
                                            // The choice rows start on entry 0 when the setting is
                                            // on and entry 1 when it is off; their ids are 4 and
                                            // 7.
                                            pauseMenu.addChoiceItem(new Object[]{getString(36), getString(37)}, 4, 4, 3,
                                                    musicOn ? 0 : 1, 2);
                                            pauseMenu.addChoiceItem(new Object[]{getString(70), getString(71)}, 4, 7, 3,
                                                    hintsOn ? 0 : 1, 2);
                                            pauseMenu.addItem(getString(33), 4, 5, 0);
                                            pauseMenu.build();
                                            break;
                                        }
                                    case 2:
                                        hudPanel = new MenuScreen(this, pauseMenu);
                                        hudPanel.menu.openPage(4, 0);
                                        hudPanel.setBounds(screenWidth / 2, 0, 0, screenHeight);
                                        break;
                                    case 3:
                                        hudSprites = SpriteLoader.loadSheet(4099);
                                        tileSprites = SpriteLoader.loadSheet(2057);
                                        break;
                                    case 4:
                                        propSprites = SpriteLoader.loadSheet(2059);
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
                                        iconSprites = SpriteLoader.loadSheet(2063);
                                        fruitSprites = SpriteLoader.loadSheet(2061);
                                        creatureSprites = SpriteLoader.loadSheet(2062);
                                        Burst.loadSprites(this);
                                        break;
                                    case 9:
                                        // The level's record id also serves as its resource id,
                                        // and the world is levelNumber % 5.
                                        recordId = LEVEL_RECORD_IDS[levelNumber];
                                        levelId = recordId;
                                        worldIndex = levelNumber % 5;
                                        break;
                                    // Per-level counters and edge state start fresh, and any
                                    // riders left from before are cleared.
                                    case 10:
                                        fruitCount = 0;
                                        friendCount = 0;
                                        bonusCount = 0;
                                        medalCount = 0;
                                        playTimeMillis = 0;
                                        groupAnims = new int[4];
                                        groupTimers = new int[4];
                                        labelOffsets = new int[4][2];
                                        labelPositions = new int[4][2];
                                        edgeCounts = new int[4];
                                        cameraAngle = 0;
                                        tiltAngle = 0;
                                        riders.removeAllElements();
                                        break;
                                    case 11:
                                        Enemy.engine = this;
                                        Enemy.targets = riders;
                                        riderSprites = SpriteLoader.loadSheet(2054);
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
                                        goalSprites = SpriteLoader.loadSheet(2060);
                                        loadAnimSet(2051);
                                        startAnim(35, 2051, 0);
                                        goalReached = false;
                                        break;
                                    case 15:
                                        // The level is created here and filled over the following
                                        // steps.
                                        level = new Level(this, levelId, riders, worldIndex);
                                        break;
                                    default:
                                        break;
                                }
                                // Steps 16 to 40 each call level.loadNext, spreading the level's
                                // loading over 25 updates.
                                if (loadStep > 15 && loadStep <= 40) {
                                    level.loadNext();
                                }
                                // The leader is spawned at the level start with radius 40960, the
                                // size below which play ends the level; play time starts counting
                                // here.
                                if (loadStep == 39) {
                                    spawnRider(level.startX, level.startY, 40960);
                                    cameraX = level.startX >> 12;
                                    cameraY = level.startY >> 12;
                                    Platform.setRiders(riders);
                                    Car.setRiders(riders);
                                    pauseStartMillis = System.currentTimeMillis();
                                    // Each world picks a background color and a track: worlds 0, 1
                                    // and 3 use track 1, worlds 2 and 4 track 3.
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
                                    System.gc();
                                    try {
                                        Thread.sleep(10L);
                                    } catch (InterruptedException e) {
                                    }
                                }
                                // At step 50 play is requested and the footer touch regions are
                                // laid out.
                                if (loadStep == 50) {
                                    nextState = 2;
                                    layoutPanels();
                                }
                                if (loadStep < 50) {
                                    loadStep++;
                                }
                                swapKeyStates();
                                break;
                            case 7:
                                nextState = 3;
                                break;
                            case 8:
                                nextState = 4;
                                break;
                            // Results: slot 27 goes on to startup loading with advanceLevel set,
                            // slot 29 opens the pause menu; with a menu or dialog open,
                            // processKeys takes over.
                            case 9:
                                swapKeyStates();
                                if (!menuOpen && !textOpen && !confirmOpen) {
                                    if (isKeyHeld((byte) 27, (byte) 63)) {
                                        nextState = 5;
                                        advanceLevel = true;
                                        break;
                                    }
                                    if (isKeyHeld((byte) 29, (byte) 63)) {
                                        menuOpen = true;
                                        hudPanel.updateTouchZones();
                                        audioPlayer.stop();
                                    }
                                    break;
                                }
                                processKeys(dt);
                                break;
                            // Failure screen: slot 29 opens the menu and heads for startup
                            // loading; slot 27 goes through handleInput's id 3 path, which opens
                            // the confirm dialog, then closes it again here and requests level
                            // loading at once.
                            case 10:
                                swapKeyStates();
                                if (!menuOpen && !textOpen && !confirmOpen) {
                                    if (isKeyHeld((byte) 29, (byte) 63)) {
                                        menuOpen = true;
                                        hudPanel.updateTouchZones();
                                        audioPlayer.stop();
                                        nextState = 5;
                                        advanceLevel = false;
                                        break;
                                    }
                                    if (isKeyHeld((byte) 27, (byte) 63)) {
                                        handleInput(1, 4, 3, 0);
                                        backToMap = false;
                                        goalReached = false;
                                        goalStage = 0;
                                        menuOpen = false;
                                        layoutPanels();
                                        confirmOpen = false;
                                        textOpen = false;
                                        nextState = 6;
                                        singing = false;
                                    }
                                    break;
                                }
                                processKeys(dt);
                                break;
                            // Save error: slot 29 or 4 sends command 3, and the up and down keys
                            // scroll the message; the soft key is set again every update.
                            case 11:
                                updateAnim(91, dt);
                                swapKeyStates();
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

                        // e.g. a mode-1 fade of 500 ms at fadeTime 125 gives alpha 255 - 63 = 192.
                        if (fadeMode != 0) {
                            fadeTime += dt;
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

                        // One recorded pointer move is taken per update. A release resets the
                        // panel's drag; a drag over a dialog, the help text or the error screen
                        // goes to the panel and the remaining moves are dropped; a press in the
                        // open pause menu selects the touched row; anything else resets the drag.
                        if (pointerPending = hasPointerEvent()) {
                            if ((lastPointerAction = currentEvent) == 3 && hudPanel != null) {
                                hudPanel.resetDrag(-1);
                            }
                            if (lastPointerAction == 2 && (MenuScreen.dialogMode == 1 || textOpen || phase == 11)) {
                                if (hudPanel != null) {
                                    hudPanel.handleDrag();
                                }
                                dismissPrompt();
                            } else if (lastPointerAction == 1 && menuOpen && !confirmOpen && !textOpen) {
                                if (hudPanel != null) {
                                    hudPanel.selectTouchedRow();
                                }
                            } else if (hudPanel != null) {
                                hudPanel.resetDrag(-1);
                            }
                        }
                        System.currentTimeMillis();
                    }
                }

                // stopRequested is checked before and after musicPlayer runs, so a stop ends the
                // thread before the next paint.
                if (stopRequested) {
                    return;
                }
                if (musicPlayer != null) {
                    musicPlayer.run();
                }
                if (stopRequested) {
                    return;
                }

                // Painting happens only while shown and not suspended; a null graphics keeps
                // fullRepaint set so the margins are cleared on a later frame.
                if (isShown() && suspendState != 1) {
                    clearBorders = fullRepaint;
                    fullRepaint = false;
                    Graphics graphics = getGraphics();
                    if (graphics == null) {
                        fullRepaint = true;
                    } else {
                        int width = screenWidth;
                        int height = screenHeight;
                        // The black margins are filled only when the screen size differs from the
                        // frame size and a full repaint is due: height 330 against 320 gives a
                        // bottom strip of (10 + 1) >>> 1 = 5. The graphics is then translated so
                        // drawing starts at the frame's corner.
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
                        // Dual mode fills a white 640 by 360 area and centers dual.png at 320, 180
                        // (anchor 3 is HCENTER|VCENTER).
                        if (dualMode) {
                            graphics.setColor(16777215);
                            graphics.setClip(0, 0, 640, 360);
                            graphics.fillRect(0, 0, 640, 360);
                            graphics.drawImage(dualImage, 320, 180, 3);
                        } else {
                            graphics.setClip(0, 0, frameWidth, frameHeight);
                            Graphics target = graphics;
                            if (dualMode) {
                                target.setColor(16777215);
                                target.setClip(0, 0, 640, 360);
                                target.fillRect(0, 0, 640, 360);
                                target.drawImage(dualImage, 320, 180, 3);
                            } else {
                                if (LocoRocoMIDlet.useDoubleBuffer) {
                                    screenGraphics = target;
                                    target = offscreenGraphics;
                                }
                                drawTimeMillis = System.currentTimeMillis();
                                switch (phase) {
                                    case 1:
                                        hudPanel.paint(target);
                                        frameCount++;
                                        break;
                                    case 2:
                                        renderFrame(target);
                                        break;
                                    case 3:
                                        cutscene.paint(target);
                                        break;
                                    case 4:
                                        cutscene.paint(target);
                                        break;
                                    // The startup screen is black with the loading sprite, the
                                    // logo and a progress bar filled by loadStep / 9, all shifted
                                    // up by logoOffsetY and shifted back at the end. e.g. a logo
                                    // 100 wide fills 98 * 4 / 9 = 43 pixels at step 4.
                                    case 5:
                                        target.setColor(0);
                                        target.fillRect(0, 0, screenWidth, screenHeight);
                                        logoWidth = logoImage.getWidth();
                                        logoHeight = logoImage.getHeight();
                                        target.translate(0, -logoOffsetY);
                                        loadingSprites[0].draw(target, (screenWidth - loadingSprites[0].width) / 2,
                                                (screenHeight - logoHeight) / 2, 0);
                                        target.drawImage(logoImage, (screenWidth - logoWidth) / 2, screenHeight / 2, 0);
                                        target.setColor(6645093);
                                        target.fillRect((screenWidth - logoWidth) / 2, screenHeight / 2
                                                + loadingSprites[0].y + loadingSprites[0].height + 5 + logoHeight,
                                                logoWidth, barHeight);
                                        target.setColor(15132390);
                                        target.fillRect((screenWidth - logoWidth) / 2 + 1, screenHeight / 2
                                                + loadingSprites[0].y + loadingSprites[0].height + 5 + 1 + logoHeight,
                                                logoWidth - 2, barHeight - 2);
                                        target.setColor(16235037);
                                        target.fillRect((screenWidth - logoWidth) / 2 + 1, screenHeight / 2
                                                + loadingSprites[0].y + loadingSprites[0].height + 5 + 1 + logoHeight,
                                                (logoWidth - 2) * loadStep / 9, barHeight - 2);
                                        target.translate(0, logoOffsetY);
                                        break;
                                    // The level-loading screen is white, and its bar fills by
                                    // loadStep / 50.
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
                                                + loadingSprites[0].y + loadingSprites[0].height + 5 + logoHeight,
                                                logoWidth, barHeight);
                                        target.setColor(15132390);
                                        target.fillRect((screenWidth - logoWidth) / 2 + 1, screenHeight / 2
                                                + loadingSprites[0].y + loadingSprites[0].height + 5 + 1 + logoHeight,
                                                logoWidth - 2, barHeight - 2);
                                        target.setColor(16235037);
                                        target.fillRect((screenWidth - logoWidth) / 2 + 1, screenHeight / 2
                                                + loadingSprites[0].y + loadingSprites[0].height + 5 + 1 + logoHeight,
                                                (logoWidth - 2) * loadStep / 50, barHeight - 2);
                                        target.translate(0, logoOffsetY);
                                        break;
                                    // Results sheet: title centered at the top (anchor 17 is
                                    // TOP|HCENTER), then rows at y 72, 112, 152, 192 and 232 for
                                    // riders, fruit, friends, time and score. Counts are
                                    // right-aligned ending at x 116 (anchor 40 is BOTTOM|RIGHT)
                                    // next to the totals 10, fruitTotal and 3, each with a record
                                    // badge when flagged.
                                    case 9:
                                        target.setColor(16777215);
                                        target.fillRect(0, 0, screenWidth, screenHeight);
                                        target.drawImage(resultTitle, screenWidth / 2, 10, 17);
                                        if (!menuOpen && !textOpen && !confirmOpen) {
                                            int badge = 0;
                                            int badgeShift = 25;
                                            int labelShift = 0;
                                            // The badge sprite and its shifts depend on
                                            // languageCode; it and de share badge 19.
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
                                            // The whole sheet is drawn 8 to the right and
                                            // translated back afterwards.
                                            target.translate(8, 0);
                                            setFont(resultFontLarge);
                                            drawString(target, new StringBuffer().append("").append(resultRiders).toString(),
                                                    116, 72, 40);
                                            resultSprites[3].draw(target, 120, 72, 0);
                                            setFont(resultFontSmall);
                                            drawString(target, "10", 124, 72, 20);
                                            resultSprites[4].draw(target, 48, 72, 0);
                                            if (newRiderRecord) {
                                                resultSprites[13].draw(target, 192 - badgeShift, 63, 0);
                                                resultSprites[badge].draw(target, 192 - labelShift, 72, 0);
                                            }
                                            setFont(resultFontLarge);
                                            drawString(target, new StringBuffer().append("").append(resultFruit).toString(),
                                                    116, 112, 40);
                                            resultSprites[3].draw(target, 120, 112, 0);
                                            setFont(resultFontSmall);
                                            drawString(target, new StringBuffer().append("").append(resultFruitTotal)
                                                    .toString(), 124, 112, 20);
                                            resultSprites[5].draw(target, 48, 112, 0);
                                            if (newFruitRecord) {
                                                resultSprites[13].draw(target, 192 - badgeShift, 103, 0);
                                                resultSprites[badge].draw(target, 192 - labelShift, 112, 0);
                                            }
                                            setFont(resultFontLarge);
                                            drawString(target, new StringBuffer().append("").append(resultFriends).toString(),
                                                    116, 152, 40);
                                            resultSprites[3].draw(target, 120, 152, 0);
                                            setFont(resultFontSmall);
                                            drawString(target, "3", 124, 152, 20);
                                            resultSprites[6].draw(target, 48, 152, 0);
                                            if (newFriendRecord) {
                                                resultSprites[13].draw(target, 192 - badgeShift, 143, 0);
                                                resultSprites[badge].draw(target, 192 - labelShift, 152, 0);
                                            }
                                            setFont(resultFontLarge);
                                            resultSprites[7].draw(target, 48, 192, 0);
                                            drawString(target, timeText, 120, 192 - getFontHeight() / 2, 17);
                                            if (newTimeRecord) {
                                                resultSprites[13].draw(target, 192 - badgeShift, 183, 0);
                                                resultSprites[badge].draw(target, 192 - labelShift, 192, 0);
                                            }
                                            drawString(target, getString(78), 58, 232 - getFontHeight() / 2, 17);
                                            drawString(target, new StringBuffer().append("").append(resultScore).toString(),
                                                    137, 232 - getFontHeight() / 2, 17);
                                            if (newScoreRecord) {
                                                resultSprites[13].draw(target, 192 - badgeShift, 223, 0);
                                                resultSprites[badge].draw(target, 192 - labelShift, 232, 0);
                                            }
                                            target.translate(-8, 0);
                                        }
                                        if (menuOpen) {
                                            if (MenuScreen.dialogMode == 2) {
                                                drawSprites(target, frameSprites, 92, clipWidth >> 1, screenHeight, 0);
                                            } else {
                                                hudPanel.drawMenuList(target);
                                            }
                                        }
                                        if (!textOpen && !confirmOpen) {
                                            break;
                                        }
                                        if (MenuScreen.dialogMode == 0) {
                                            drawSprites(target, frameSprites, 90, clipWidth >> 1, screenHeight, 0);
                                            break;
                                        }
                                        if (MenuScreen.dialogMode == 1) {
                                            drawSprites(target, frameSprites, 91, clipWidth >> 1, screenHeight, 0);
                                            dialog.drawWithArrows(target, uiSprites[3], uiSprites[4]);
                                        }
                                        break;
                                    // Failure screen: string 77 centered on a black screen (anchor
                                    // 33 is BOTTOM|HCENTER), with the menu or dialog drawn over
                                    // it.
                                    case 10:
                                        target.setColor(0);
                                        target.fillRect(0, 0, screenWidth, screenHeight);
                                        setFont(endFont);
                                        drawString(target, getString(77), screenWidth / 2, screenHeight / 2, 33);
                                        if (menuOpen) {
                                            hudPanel.drawMenuList(target);
                                        }
                                        if (!textOpen && !confirmOpen) {
                                            break;
                                        }
                                        if (MenuScreen.dialogMode == 0) {
                                            drawSprites(target, frameSprites, 90, screenWidth >> 1, screenHeight, 0);
                                            break;
                                        }
                                        if (MenuScreen.dialogMode == 1) {
                                            drawSprites(target, frameSprites, 91, screenWidth >> 1, screenHeight, 0);
                                            dialog.drawWithArrows(target, uiSprites[3], uiSprites[4]);
                                        }
                                        break;
                                    case 11:
                                        target.setColor(0);
                                        target.fillRect(0, 0, screenWidth, screenHeight);
                                        drawSprites(target, frameSprites, 91, screenWidth >> 1, clipHeight, 0);
                                        hintPager.draw(target);
                                        hintPager.drawWithArrows(target, uiSprites[3], uiSprites[4]);
                                        break;
                                    default:
                                        break;
                                }
                                // After any phase, the labels use menuFont, except while the panel
                                // shows screen 10, which keeps the font it set.
                                if (phase != -1) {
                                    if (hudPanel != null && hudPanel.currentMenu() != 10) {
                                        setFont(menuFont);
                                    } else if (hudPanel == null) {
                                        setFont(menuFont);
                                    }
                                    // soft key labels, drawn over a bar when one is wanted
                                    if (softKeyLabels[0] != null && MenuScreen.dialogMode != 0
                                            && MenuScreen.dialogMode != 2) {
                                        if (softKeyBar) {
                                            int segments = (stringWidth(softKeyLabels[0]) + 5) / labelTileWidth;
                                            int barX = 0;
                                            for (int i = 0; i < segments; i++) {
                                                uiSprites[1].draw(target, barX, 2 + screenHeight - uiSprites[1].height, 0);
                                                barX += uiSprites[1].width;
                                            }
                                            uiSprites[2].draw(target, barX, 2 + screenHeight - uiSprites[1].height, 0);
                                        }
                                        drawString(target, softKeyLabels[0], 5, screenHeight, 36);
                                    }
                                    if (softKeyLabels[1] != null && MenuScreen.dialogMode != 0
                                            && MenuScreen.dialogMode != 2) {
                                        if (softKeyBar) {
                                            // The right bar always has at least one tile and is
                                            // built leftward from the screen edge, capped with
                                            // uiSprites[0]; its label is right-aligned 5 from the
                                            // edge.
                                            int segments = Math.max(1, (stringWidth(softKeyLabels[1]) + 5) / labelTileWidth);
                                            int barX = screenWidth;
                                            for (int i = 0; i < segments; i++) {
                                                barX -= uiSprites[1].width;
                                                uiSprites[1].draw(target, barX, 2 + screenHeight - uiSprites[1].height, 0);
                                            }
                                            int capX = barX - uiSprites[0].width;
                                            uiSprites[0].draw(target, capX, 2 + screenHeight - uiSprites[1].height, 0);
                                        }
                                        drawString(target, softKeyLabels[1], screenWidth - 5, screenHeight, 40);
                                    }
                                    // A negative fadeAlpha counts as 0; mode 4 keeps the screen
                                    // fully covered, modes 1 and 3 draw the current alpha, and
                                    // modes 0 and 2 draw nothing. The triangle (0, 0), (0, 2h),
                                    // (2w, 0) covers the whole screen, its long edge passing
                                    // through the far corner.
                                    target.setColor(0);
                                    int alpha;
                                    if ((alpha = fadeAlpha) < 0) {
                                        alpha = 0;
                                    }
                                    int fadeLevel = alpha & 0xff;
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
                                // The finished buffer is copied to the screen at the origin
                                // (anchor 20 is TOP|LEFT).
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
                // The time is measured from the start of the frame, including any padding sleep.
                if ((frameMillis = (int) (System.currentTimeMillis() - now)) > slowFrameMillis && slowFrameMillis != 0) {
                    postCommand(2);
                }
            } else {
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {
                }
                resetTiming = true;
            }
            Thread.yield();
        }
    }
    /**
     * Whether pointer moves are recorded in the history.
     *
     * @see #setClipEnabled(boolean)
     */
    private boolean historyEnabled;

    /**
     * Region in which pointer moves are recorded.
     */
    private int historyX, historyY, historyWidth, historyHeight;
    private int readIndex; // read position in the history ring
    private int writeIndex; // write position in the history ring

    /**
     * Memory used by the history recording.
     */
    private byte[] historyTypes; // event type per entry
    private short[] historyCoords; // x and y per entry
    private boolean pointerDown; // pointer is currently down
    private int lastPointerX; // last recorded pointer x
    private int lastPointerY; // last recorded pointer y
    private int historyCount; // number of entries in the history
    /**
     * Y and type of the move last taken by hasPointerEvent.
     */
    private int currentY;
    private byte currentEvent;

    // touch regions, 5 ints per region: key, x, y, width, height
    private int[] regions;

    private int regionLength; // number of ints used in regions
    private boolean[] keysToPress; // keys to press in this event
    private boolean[] keysToRelease, keysHeld; // keys to release in this event, keys currently held
    /**
     * Leftover drag on the direction regions, in 1/1024 of an eighth of the region's size and
     * signed by direction; updateRegions adds it back in on the next drag the same way.
     */
    private short dragRemainderX, dragRemainderY;

    private int hitX; // last pointer x on a horizontal direction region, -1 if none
    private int hitY; // last pointer y on a vertical direction region, -1 if none

    /**
     * Resource id of the loaded string table, -1 if none.
     */
    private int stringTableId = -1;

    /**
     * Loads the string table from a resource.
     *
     * @param resourceId resource id, or -1 to clear the table
     */
    private void loadStrings(int resourceId) {
        // stringTableId is set first, even when the record then fails to read; an error leaves the
        // offsets partly filled.
        stringTableId = resourceId;
        stringBytes = null;
        stringOffsets = null;
        if (resourceId == -1) {
            return;
        }
        try {
            final DataInputStream dataStream = SpriteLoader.openRecord(resourceId);
            stringOffsets = new char[dataStream.readShort() + 1];
            // The header is one short for the count plus one short per string length. That is 2 *
            // (count + 1) bytes, which is stringOffsets.length << 1, and the rest of the record is
            // string data.
            stringBytes = new byte[SpriteLoader.recordSizes[resourceId & 0x3ff] - (stringOffsets.length << 1)];
            int i = 0;
            char totalLength = 0;
            while (i < stringOffsets.length - 1) {
                // stringOffsets holds start offsets into stringBytes, and the extra last entry is
                // the total length. A string's length is the difference of two neighbouring
                // entries.
                stringOffsets[i] = totalLength;
                short stringLength;
                if ((stringLength = dataStream.readShort()) > 0) {
                    dataStream.readFully(stringBytes, totalLength, stringLength);
                }
                totalLength += stringLength;
                i++;
            }
            stringOffsets[i] = totalLength;
        } catch (Exception ex) {
        }
    }

    /**
     * Gets a string of the string table, decoded from UTF-8.
     *
     * @param stringIdx identifying a string in the string table
     */
    public final String getString(int stringIdx) {
        char start = stringOffsets[stringIdx];
        int stringLength = stringOffsets[stringIdx + 1] - start;
        if (stringOffsets[0] != 0) {
            stringLength -= 2;
        }
        String s = null;
        try {
            int nLength = stringLength;
            final int nOffset = start;
            final byte[] aBytes = stringBytes;
            final char[] aNewChars = new char[nLength];
            int nNewWritePos = 0;
            int nBytesRead = 0;
            // A fast path copies plain ASCII bytes one for one until the first byte above 127; the
            // second loop then decodes one-, two- and three-byte UTF-8 sequences.
            while (nBytesRead < nLength) {
                int nByte1 = aBytes[nOffset + nBytesRead] & 0xFF;
                if (nByte1 > 127) {
                    break;
                }
                nBytesRead++;
                aNewChars[(nNewWritePos++)] = ((char) nByte1);
            }
            while (nBytesRead < nLength) {
                int nByte1;
                switch ((nByte1 = aBytes[nOffset + nBytesRead] & 0xFF) >> 4) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        nBytesRead++;
                        aNewChars[(nNewWritePos++)] = ((char) nByte1);
                        break;
                    // e.g. 0xC3 0xA9 gives (3 << 6) | 0x29 = 0xE9, and the three bytes 0xE2 0x82
                    // 0xAC give 0x20AC.
                    case 12:
                    case 13:
                        nBytesRead += 2;
                        int nByte2 = aBytes[(nOffset + nBytesRead - 1)];
                        aNewChars[(nNewWritePos++)] = ((char) ((nByte1 & 0x1F) << 6 | nByte2 & 0x3F));
                        break;
                    case 14:
                        nBytesRead += 3;
                        nByte2 = aBytes[(nOffset + nBytesRead - 2)];
                        int nByte3 = aBytes[(nOffset + nBytesRead - 1)];
                        aNewChars[(nNewWritePos++)] = ((char) ((nByte1 & 0xF) << 12 | (nByte2 & 0x3F) << 6 | nByte3 & 0x3F));
                }
            }
            // Decoded text is usually shorter than its bytes, so only the chars written are used;
            // an exception while decoding returns null.
            s = new String(aNewChars, 0, nNewWritePos);
        } catch (Exception e) {
        }
        return s;
    }

    private byte[] stringBytes;
    private char[] stringOffsets;

    /**
     * Set to <code>true</code> by {@link #stop()}.
     */
    boolean exiting;

    /**
     * Marks the game as stopped; only the first call has an effect.
     */
    final synchronized void stop() {
        // Later calls do nothing, so exiting is set only once.
        if (!stopRequested) {
            stopRequested = true;
            exiting = true;
        }
    }

    /**
     * Lays out the touch regions of the footer buttons.
     */
    private void layoutPanels() {
        // Key state is cleared first so nothing pressed under the old layout stays held, then the
        // footer regions and the pointer history are removed before being added again. Tall
        // screens (350 and up) stretch the center region between the grid margins; short ones make
        // it twice footerSprites[3]'s width around the center and inset the corner buttons by 20.
        // Region 8 covers everything above the footer.
        clearKeyStates();
        disableKey((byte) 8);
        disableKey((byte) 20); // bottom left
        disableKey((byte) 22); // bottom right
        disableKey((byte) 18); // center
        resetPointer();

        setClipEnabled(false);

        int y = GameScreen.screenHeight - footerSprites[1].height;
        short btnWidth = footerSprites[2].width, btnHeight = footerSprites[2].height;
        y -= 10;
        // e.g. screenWidth 240 and gridLeft 10 give a center region 218 wide starting at x 11.
        int width = GameScreen.screenWidth - (GameScreen.gridLeft << 1) - 2, height = footerSprites[3].height;
        height += 10;
        if (GameScreen.screenHeight >= 350) {
            addRegion(GameScreen.gridLeft + 1, y, width, height, (byte) 18);
            addRegion(0, 0, GameScreen.screenWidth, y, (byte) 8); // area above the footer
            addRegion(0, y, btnWidth, btnHeight, (byte) 20); // bottom left
            addRegion(GameScreen.screenWidth - btnWidth, y, btnWidth, btnHeight, (byte) 22); // bottom right
        } else {
            int offset = footerSprites[3].width;
            int btnH = footerSprites[3].height;
            int footerY = GameScreen.screenHeight - footerSprites[1].height;
            addRegion((GameScreen.screenWidth >> 1) - offset, footerY, offset * 2, btnH, (byte) 18); // center
            addRegion(0, 0, GameScreen.screenWidth, y, (byte) 8); // area above the footer

            offset = 20;
            addRegion(offset, footerY, btnWidth, btnHeight, (byte) 20); // bottom left
            addRegion(GameScreen.screenWidth - offset - btnWidth, footerY, btnWidth, btnHeight, (byte) 22); // bottom right
        }

    }

    protected final void pointerPressed(int x, int y) {
        // Touch first becomes key presses through the regions, then is recorded if the history is
        // on (1 press, 2 drag, 3 release), then goes on to GameScreen.
        updateRegions(x, y, true);
        if (historyEnabled) {
            recordPointer(x, y, (byte) 1);
        }
        super.pointerPressed(x, y);
    }

    protected final void pointerReleased(int x, int y) {
        updateRegions(x, y, false);
        if (historyEnabled) {
            recordPointer(x, y, (byte) 3);
        }
        super.pointerReleased(x, y);
    }

    protected final void pointerDragged(int x, int y) {
        updateRegions(x, y, true);
        if (historyEnabled) {
            recordPointer(x, y, (byte) 2);
        }
        super.pointerDragged(x, y);
    }

    /**
     * Add a screen part that listens to pointer events.
     *
     * @param x      x-coodinate of the screen position
     * @param y      y-coodinate of the screen position
     * @param w      width of the screen position
     * @param h      height of the screen position
     * @param type   associated key
     * @see #disableKey(byte)
     */
    public final void addRegion(int x, int y, int w, int h, byte type) {
        // Keys that keySlot rejects are dropped. The array grows by 20 ints, room for four more
        // regions, when full; a key may have several regions, and disableKey removes all of them.
        int key;
        if ((key = keySlot(type)) < 0) {
            return;
        }
        if (regions == null) {
            regions = new int[20];
        } else if (regions.length < regionLength + 5) {
            int[] oldRegions = regions;
            regions = new int[regionLength + 20];
            System.arraycopy(oldRegions, 0, regions, 0, oldRegions.length);
        }
        regions[regionLength] = key;
        regions[regionLength + 1] = x;
        regions[regionLength + 2] = y;
        regions[regionLength + 3] = w;
        regions[regionLength + 4] = h;
        regionLength += 5;
    }

    /**
     * Removes all regions that are mapped to the specified key.
     */
    public final void disableKey(byte type) {
        // Compacts in place: each kept region moves back over the deleted ones in order, so
        // regions A, B and C with B on the key become A and C.
        int key;
        if ((key = keySlot(type)) < 0) {
            return;
        }
        if (regionLength > 0) {
            int deleted = 0;
            for (int i = 0; i < regionLength; i += 5) {
                if (regions[i] == key) {
                    deleted += 5;
                } else if (deleted > 0) {
                    System.arraycopy(regions, i, regions, i - deleted, 5);
                }
            }
            regionLength -= deleted;
        }
    }

    /**
     * @param recording to enable or disable the history buffer
     * @return <code>true</code>
     */
    public final boolean setClipEnabled(boolean recording) {
        // Enabling allocates a 20-entry ring, one type byte and two coordinate shorts per entry,
        // and empties it; disabling frees it.
        if (historyEnabled != recording) {
            if ((historyEnabled = recording)) {
                historyTypes = new byte[20];
                historyCoords = new short[40];
                resetPointer();
            } else {
                historyTypes = null;
                historyCoords = null;
            }
        }
        return true;
    }

    /**
     * Set the active region to record for the history. A negative width or
     * height means the screen's.
     */
    public final boolean setClipRect(int x, int y, int width, int height) {
        // The region is only used by recordPointer.
        historyX = x;
        historyY = y;
        if (width < 0) {
            width = GameScreen.screenWidth;
        }
        historyWidth = width;
        if (height < 0) {
            height = GameScreen.screenHeight;
        }
        historyHeight = height;
        return true;
    }

    /**
     * Skip to the next move. This must be called before <code>getPointerY</code>
     * or <code>getPointerEvent</code> is used.
     *
     * @return <code>true</code> unless the history is empty
     * @see #getPointerY()
     * @see #getPointerEvent()
     */
    public final boolean hasPointerEvent() {
        if (historyCount > 0) {
            int entry = readIndex, idx = entry << 1;
            // Only y and the type are kept for the caller; x stays in historyCoords.
            currentY = historyCoords[idx + 1];
            currentEvent = historyTypes[entry];
            historyCount--;
            readIndex = (readIndex + 1) % historyTypes.length;
            return true;
        }
        return false;
    }

    /**
     * Empties the history.
     */
    public final void resetPointer() {
        historyCount = 0;
        // This is the last index of the 20-entry ring, so the first write wraps to index 0. It
        // must match the size allocated in setClipEnabled.
        writeIndex = 19;
        readIndex = 0;
        currentY = 0;
        currentEvent = 0;
    }

    /**
     * Get the y coordinate of the current move.
     */
    public final int getPointerY() {
        return currentY;
    }

    /**
     * Get the kind of input of the current move.
     *
     * @return 1 pressed, 2 dragged or 3 released
     */
    public final byte getPointerEvent() {
        return currentEvent;
    }

    /**
     * Turns a pointer event into key presses and releases. A release lets go of every key held
     * through touch. A press or drag collects the regions under the point: the direction keys 30
     * to 33 send one quick press and release per eighth of the region's size dragged since the
     * last event, and other keys are pressed when newly covered and released when the pointer
     * leaves them.
     */
    private void updateRegions(int x, int y, boolean pressed) {
        for (int i = 1; i < 128; i++) {
            keysToPress[i] = keysToRelease[i] = false;
        }
        if (!pressed) { // released: release every held key
            for (int i = 1; i < 128; i++) {
                keysToRelease[i] = keysHeld[i];
            }
            hitY = hitX = -1;
        } else { // event type = pressed or dragged
            if (regions != null) {
                for (int i = 0; i < regionLength; i += 5) {
                    if (x >= regions[i + 1] && y >= regions[i + 2] // check if x-y is inside the region
                        && x < regions[i + 1] + regions[i + 3] && y < regions[i + 2] + regions[i + 4]) {
                        int key = regions[i];
                        // 30 and 31 are the top and bottom regions, measured along y; 32 and 33
                        // the left and right ones, measured along x.
                        if (key == 30 || key == 31 || key == 32 || key == 33) {
                            if (hitX >= 0 || hitY >= 0) {
                                int pulses = 0;
                                if (key == 30 || key == 31) {
                                    if (hitY >= 0) {
                                        int dy;
                                        if (key == 30) { // top
                                            dy = hitY - y;
                                            // A leftover from dragging the other way is dropped so
                                            // it cannot cancel the new direction.
                                            if (dragRemainderY > 0 && dy > 0 || dragRemainderY < 0 && dy < 0) {
                                                dragRemainderY = 0;
                                            }
                                        } else { // bottom
                                            dy = y - hitY;
                                            if (dragRemainderY < 0 && dy > 0 || dragRemainderY > 0 && dy < 0) {
                                                dragRemainderY = 0;
                                            }
                                        }
                                        if (dy > 0) {
                                            // drag distance in eighths of the region, remainder kept in 1/1024 steps
                                            int size = regions[i + 4];
                                            int carry = Math.abs(dragRemainderY) * size / 8;
                                            // The drag is counted in eighths of the region's size.
                                            // For example, with a height of 80, a drag of 25 and
                                            // no carry, steps is 25 << 3 = 200, pulses is 200 / 80
                                            // = 2, and rest is (40 << 10) / 80 = 512, so half
                                            // an eighth carries over to the next drag.
                                            int steps = (dy + (carry / 1024 + (carry < 512 ? 0 : 1))) << 3;
                                            pulses = steps / size;
                                            int rest = (steps % size << 10) / size;
                                            dragRemainderY = key == 30 ? (short) -rest : (short) rest;
                                        }
                                    }
                                } else {
                                    if (hitX >= 0) {
                                        int dx;
                                        if (key == 32) { // left
                                            dx = hitX - x;
                                            if (dragRemainderX > 0 && dx > 0 || dragRemainderX < 0 && dx < 0) {
                                                dragRemainderX = 0;
                                            }
                                        } else { // right
                                            dx = x - hitX;
                                            if (dragRemainderX < 0 && dx > 0 || dragRemainderX > 0 && dx < 0) {
                                                dragRemainderX = 0;
                                            }
                                        }
                                        if (dx > 0) {
                                            int size = regions[i + 3];
                                            int carry = Math.abs(dragRemainderX) * size / 8;
                                            int steps = (dx + (carry / 1024 + (carry < 512 ? 0 : 1))) << 3;
                                            pulses = steps / size;
                                            int rest = (steps % size << 10) / size;
                                            dragRemainderX = key == 32 ? (short) -rest : (short) rest;
                                        }
                                    }
                                }
                                // Each pulse is a press immediately followed by a release, so it
                                // raises the key's count without leaving it held.
                                for (int j = 0; j < pulses; j++) {
                                    setKeySlot(key, true);
                                    setKeySlot(key, false);
                                }
                            }
                        }
                        keysToPress[key] = true;
                    }
                }
                // The direction keys are never held: their flags are cleared once hitX or hitY
                // remembers where the pointer was, which the next drag measures from.
                if (!keysToPress[30] && !keysToPress[31]) {
                    hitY = -1;
                    dragRemainderY = 0;
                } else {
                    hitY = y;
                    keysToPress[30] = keysToPress[31] = false;
                }
                if (!keysToPress[32] && !keysToPress[33]) {
                    hitX = -1;
                    dragRemainderX = 0;
                } else {
                    hitX = x;
                    keysToPress[32] = keysToPress[33] = false;
                }

                // keysToRelease gets held keys the pointer has left, which are released.
                // keysToPress keeps only newly hit keys, which are pressed. keysHeld becomes the set
                // of keys held after this event.
                for (int i = 1; i < 128; i++) {
                    keysToRelease[i] = keysHeld[i] && !keysToPress[i];
                    keysToPress[i] = keysToPress[i] && !keysHeld[i];
                    keysHeld[i] = keysHeld[i] || keysToPress[i];
                }

            }
        }
        // After a release this clears every touch-held key; after a press it drops the keys the
        // pointer has left.
        for (int i = 1; i < 128; i++) {
            keysHeld[i] = keysHeld[i] && !keysToRelease[i];
        }

        // release/press changed buttons
        for (int i = 1; i < 128; i++) {
            if (keysToPress[i]) {
                setKeySlot(i, true);
            } else if (keysToRelease[i]) {
                setKeySlot(i, false);
            }
        }

    }

    private void recordPointer(int x, int y, byte type) {
        // Moves outside the history region are ignored unless the pointer is down.
        boolean isRecording = x >= historyX && y >= historyY && x < historyX + historyWidth && y < historyY + historyHeight;
        // A drag that leaves the region while down becomes a release clamped to the region's
        // border. For example, with historyX 0 and historyWidth 100, x 130 is stored as 99.
        if (!isRecording && pointerDown) { // pointer left the region while down: release it at the border
            type = 3;
            if (x < historyX) {
                x = historyX;
            } else if (x >= historyX + historyWidth) {
                x = historyX + historyWidth - 1;
            }
            if (y < historyY) {
                y = historyY;
            } else if (y >= historyY + historyHeight) {
                y = historyY + historyHeight - 1;
            }
            isRecording = true;
        }
        if (isRecording) {
            // While the pointer is up, a drag is recorded as a press and a release is dropped, so
            // the history never begins with an unmatched release.
            if (!pointerDown) {
                if (type != 3) {
                    if (type == 2) {
                        type = 1;
                    }
                } else {
                    return;
                }
            }
            // A press while already down first records a release at the last point, keeping
            // presses and releases paired.
            if (type == 1 && pointerDown) {
                recordPointer(lastPointerX, lastPointerY, (byte) 3);
            }
            if (historyEnabled) {
                writeIndex = (writeIndex + 1) % historyTypes.length;
                // When the ring is full the oldest entry, or a press-and-release pair, is dropped
                // to make room; copyMove can first move the oldest entry one place on so it
                // replaces the entry after it.
                if (historyCount > 0 && writeIndex == readIndex) { // remove first move from history
                    int offset = 1, newBufIdx = readIndex;
                    byte oldType;
                    if ((oldType = historyTypes[newBufIdx]) == 3) {
                        oldType = historyTypes[newBufIdx = (newBufIdx + 1) % historyTypes.length];
                    }
                    if (oldType == 1) { // need to check for leading pairs of press/release
                        int nextIdx = (newBufIdx + 1) % historyTypes.length;
                        if (historyTypes[nextIdx] == 3) {
                            offset = 2;
                        } else {
                            copyMove(readIndex, newBufIdx);
                        }
                    } else if (oldType == 3) {
                        copyMove(readIndex, newBufIdx);
                    }
                    readIndex = (readIndex + offset) % historyTypes.length;
                    historyCount -= offset;
                }
                // historyCount never exceeds the 20 entries of the ring, because of the drop above.
                historyCount++;
                int idx = writeIndex << 1;
                historyCoords[idx] = (short) x;
                historyCoords[idx + 1] = (short) y;
                historyTypes[writeIndex] = type;
            }
            // The pointer counts as down after a press or drag and up after a release.
            pointerDown = type == 1 || type == 2;
            lastPointerX = x;
            lastPointerY = y;
        }
    }

    /**
     * Copies one entry's type and both coordinates from ring index src to dest.
     */
    private void copyMove(int src, int dest) {
        int srcIdx = src << 1, destIdx = dest << 1;
        historyCoords[destIdx] = historyCoords[srcIdx];
        historyCoords[destIdx + 1] = historyCoords[srcIdx + 1];
        historyTypes[dest] = historyTypes[src];
    }

    /** The landscape overlay is drawn in place of the game; the bars around it are cleared once. */
    private void refreshOverlay() {
        fullRepaint = true;
    }

    /** A drag over a text has been turned into scroll keys; the moves it left are dropped. */
    private void dismissPrompt() {
        resetPointer();
    }

    /**
     * Wider than tall switches to the dual overlay and asks for a full repaint so the margins are
     * cleared; otherwise dual mode ends, the image is dropped and command 2 is posted.
     */
    public final void sizeChanged(int width, int height) {
        if (width > height) {
            try {
                dualImage = Image.createImage("/dual.png");
            } catch (Exception ex) {
            }
            dualMode = true;
            refreshOverlay();
        } else {
            dualMode = false;
            dualImage = null;
            postCommand(2);
        }
    }
}
