import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameScene extends GameScreen implements KeyListener, Runnable {
    private static byte statusCode;
    private static byte subStatusCode;
    private short[] cellIndexes;
    private boolean dirty2;
    private byte keyCache;
    private int[] counters;
    private boolean[] flagsA;
    private boolean[] blocked;
    private short fadeEnd;
    public static boolean debugMode = false;
    private static String demoUrl = null;
    public static int difficulty = 2;
    public static boolean boostEnabled = false;
    public static MenuPanel audioPlayer;
    protected static GameScene instance;
    public MenuScreen hudPanel;
    static Sprite[] spriteSetA;
    static Sprite[] spriteSetB;
    private Sprite[] enemySprites2;
    private Sprite[] bottomSlots;
    static Sprite[] bigGlyphs;
    static Sprite[] effectSpritesC;
    private int savedMode;
    private int fadeState;
    private int fadeTimer;
    private int fadeAlpha = 0;
    private int comboCount = 0;
    public Sprite[] buttonSprites;
    private StatusTracker hud;
    private boolean gameOver = false;
    private boolean isMenuOpen = false;
    private boolean confirmVisible = false;
    private TextPager dialog;
    private boolean dialogOpen = false;
    private Burst[] particles;
    private int levelColor;
    public boolean paused = false;
    private int frameCounter2;
    private static int bonusPoints = 0;
    private long pauseStartMillis = 0L;
    public Sprite[] hudLayers;
    private boolean finished;
    private int phase = -1;
    private int nextState = -1;
    /**
     * Row r of every animation table belongs to the resource whose id is glyphWidths[r]. The top
     * bit of each entry is ignored when matching ids.
     */
    private short[] glyphWidths;
    private int[][] frameOffsets2;
    private byte[][] frameDeltas;
    private int[][] frameData;
    private char[][] textLines;
    private int[][] groupSizes;
    private int[][] groupIndices;
    private int[][] cellValues;
    private char[][] cellFlags;
    private char[][] cellWidths;
    private DataInputStream dataStream;
    private short[] animStates;
    private int currentAnim;
    public static byte[] byteBuffer;
    private static byte[] saveBuffer;
    /**
     * saveVersion is the read position in byteBuffer for readByte, readShort and readInt.
     */
    public static int saveVersion;
    private static int saveOffset;
    private int dialogTime;
    private int maxFrameMillis;
    public int cameraX;
    public int cameraY;

    public final void initPendingPhase() {
        this.nextState = 5;
    }

    public static void incrementCounter() {
        GameScene.bonusPoints++;
    }

    public final void handleInput(int menuItem, int phase, int justPressed, int pointerDown) {
        if (justPressed == 7 && phase == 4) {
            this.toggleSound();
        }
        // True for any menuItem with bit 1 or bit 2 set.
        if (justPressed == 4 && (menuItem & 6) != 0) {
            this.togglePause();
        }
        if (menuItem == 1 && phase == 4) {
            int screenH = GameScreen.screenHeight + this.hudLayers[4].offsetY + this.hudLayers[4].height;
            Sprite sprite = this.hudLayers[5];
            short n = sprite.offsetY;
            Sprite sprite2 = this.hudLayers[4];
            int modalHeight = n - sprite2.offsetY - this.hudLayers[4].height;
            int modalWidth = this.hudLayers[4].width;
            // Left edge that centres the modal: a 240-wide screen and 200-wide modal give 20.
            int screenW = GameScreen.screenWidth - modalWidth >> 1;
            switch (justPressed) {
                case 0: {
                    this.gameOver = false;
                    this.layoutPanels();
                    this.hud.state = 0;
                    this.setSelection(102, 39);
                    this.dialogOpen = false;
                    if (this.paused) {
                        this.switchMode(this.savedMode);
                    }
                    // These checks run in order, so phase 9 or 10 overrides the selection set for
                    // a finished game.
                    if (this.finished) {
                        this.setSelection(32, 39);
                        this.dialogOpen = true;
                    }
                    if (this.phase == 9) {
                        this.setSelection(40, 39);
                        this.dialogOpen = true;
                    } else if (this.phase == 10) {
                        this.setSelection(73, 39);
                        this.dialogOpen = false;
                    }
                    this.dialogTime = 35;
                    this.maxFrameMillis = 100;
                    this.pauseStartMillis = System.currentTimeMillis();
                    return;
                }
                case 2: {
                    this.startAnimation(90, 7169, 3);
                    MenuScreen.dialogMode = 0;
                    this.isMenuOpen = true;
                    this.gameOver = false;
                    this.setSelection(-1, 24);
                    this.dialogOpen = true;
                    this.setGlyphs(GameScene.spriteSetB);
                    if (!GameScene.boostEnabled) {
                        String string = this.getString(19);
                        this.dialog = new TextPager(this, GameScene.spriteSetB, string, screenW, screenH, modalWidth, modalHeight, 3);
                        if (this.dialog != null) {
                            int n2 = this.buttonSprites[4].width;
                            int n3 = this.buttonSprites[3].height;
                            // Dialog centre measured from the left edge of a centred 360-wide
                            // layout. A 480-wide screen has a 60-pixel margin.
                            final int dialogCenterX = this.dialog.originX + this.dialog.width / 2 - (GameScreen.screenWidth - 360 >> 1);
                            this.removeRegion((byte) 18);
                            this.removeRegion((byte) 24);
                            // Hit areas are 20 pixels wider on each side and 15 taller above and
                            // below than the buttons. Region 18 sits above the dialog and region
                            // 24 straddles its bottom edge.
                            this.addRegion(dialogCenterX - n2 / 2 - 20, this.dialog.originY - n3 - 15, n2 + 40, n3 + 30, (byte)18);
                            this.addRegion(dialogCenterX - n2 / 2 - 20, this.dialog.originY + this.dialog.height - 15, n2 + 40, n3 + 30, (byte)24);
                            return;
                        }
                        return;
                    } else {
                        String string = this.getString(18);
                        this.dialog = new TextPager(this, GameScene.spriteSetB, string, screenW, screenH, modalWidth, modalHeight, 3);
                        string = this.getString(19);
                        this.dialog = new TextPager(this, GameScene.spriteSetB, string, screenW, screenH, modalWidth, modalHeight, 3);
                        if (this.dialog != null) {
                            int n4 = this.buttonSprites[4].width;
                            int n5 = this.buttonSprites[3].height;
                            int dialogCenterX2 = this.dialog.originX + this.dialog.width / 2 - (GameScreen.screenWidth - 360 >> 1);
                            this.removeRegion((byte) 18);
                            this.removeRegion((byte) 24);
                            this.addRegion(dialogCenterX2 - n4 / 2 - 20, this.dialog.originY - n5 - 15, n4 + 40, n5 + 30, (byte)18);
                            this.addRegion(dialogCenterX2 - n4 / 2 - 20, this.dialog.originY + this.dialog.height - 15, n4 + 40, n5 + 30, (byte)24);
                            return;
                        }
                        return;
                    }
                }
                case 5: {
                    this.startAnimation(90, 7169, 3);
                    MenuScreen.dialogMode = 0;
                    this.confirmVisible = true;
                    this.gameOver = false;
                    this.layoutPanels();
                    this.setSelection(27, 28);
                    this.dialogOpen = true;
                    this.setGlyphs(GameScene.spriteSetB);
                    final String string2 = this.getString(74);
                    this.dialog = new TextPager(this, GameScene.spriteSetB, string2, screenW, screenH, modalWidth, modalHeight, 3);
                    return;
                }
                case 3: {
                    this.startAnimation(90, 7169, 3);
                    MenuScreen.dialogMode = 0;
                    this.confirmVisible = true;
                    this.gameOver = false;
                    this.layoutPanels();
                    this.setSelection(27, 28);
                    this.dialogOpen = true;
                    this.setGlyphs(GameScene.spriteSetB);
                    final String string3 = this.getString(75);
                    this.dialog = new TextPager(this, GameScene.spriteSetB, string3, screenW, screenH, modalWidth, modalHeight, 3);
                    return;
                }
                case 6: {
                    this.nextState = 8;
                    return;
                }
                default:
                    break;
            }
        }
    }

    public final void setMode(final int fadeState, final int arg2) {
        this.maxFrameMillis = 1000;
        this.fadeState = fadeState;
        this.fadeTimer = 0;
        // Only mode 0 clears the fade alpha; other modes continue from the current alpha.
        if (fadeState == 0) {
            this.fadeAlpha = 0;
        }
        this.comboCount = arg2;
    }

    public final int getMode() {
        return this.fadeState;
    }

    public static void fillTriangle(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        graphics.fillTriangle(n, n2, n3, n4, n5, n6);
    }

    /**
     * Big-endian write: 0x01020304 is stored as 01 02 03 04, and saveOffset advances by four.
     */
    private static void writeInt(final int n) {
        GameScene.saveBuffer[GameScene.saveOffset] = (byte)(n >> 24);
        ++GameScene.saveOffset;
        GameScene.saveBuffer[GameScene.saveOffset] = (byte)(n >> 16);
        ++GameScene.saveOffset;
        GameScene.saveBuffer[GameScene.saveOffset] = (byte)(n >> 8);
        ++GameScene.saveOffset;
        GameScene.saveBuffer[GameScene.saveOffset] = (byte)n;
        ++GameScene.saveOffset;
    }

    public static byte readByte() {
        return GameScene.byteBuffer[GameScene.saveVersion++];
    }

    public static short readShort() {
        // Java evaluates operands left to right, so the first byte read is the high byte. Only the
        // low bytes are masked, so the sign comes from the first.
        return (short)((GameScene.byteBuffer[GameScene.saveVersion++] << 8) | (GameScene.byteBuffer[GameScene.saveVersion++] & 0xFF));
    }

    public static int readInt() {
        return (GameScene.byteBuffer[GameScene.saveVersion++] << 24) | ((GameScene.byteBuffer[GameScene.saveVersion++] & 0xFF) << 16) | ((GameScene.byteBuffer[GameScene.saveVersion++] & 0xFF) << 8) | (GameScene.byteBuffer[GameScene.saveVersion++] & 0xFF);
    }

    private static void drawRgb(final Graphics graphics, final int[] array, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final boolean b) {
        graphics.drawRGB(array, n, n2, n3, n4, n5, 1, true);
    }

    // total elapsed time of the animation in slot 0
    private int computeCost(final int n) {
        // Starts from the time spent in the current frame and adds the widths of the frames before
        // it. Completed loops are not counted.
        int n2 = this.animStates[4];
        if (this.getCharIndex(0) > 0) {
            final short n3 = this.animStates[0];
            final short n4 = this.animStates[1];
            int i = this.frameOffsets2[n3][n4] >>> 16;
            int j = this.animStates[2];
            while (--j >= 0) {
                n2 += this.cellWidths[n3][this.frameDeltas[n3][j + i] & 0x3F];
            }
        }
        return n2;
    }

    // each slot holds eight shorts: animation, sequence, frame, loops left, elapsed time, x, y, key frame
    public final void startAnimation(final int n, final int n2, final int n3) {
        int n4 = 0;
        // The id must already have been passed to loadResource; otherwise the search runs past the
        // end of glyphWidths and throws.
        while (n2 != (this.glyphWidths[n4] & 0x7FFF)) {
            ++n4;
        }
        // Slot n starts at n * 8, so slot 90 uses indexes 720 to 727.
        final int n5 = n << 3;
        this.animStates = growShortArray(this.animStates, n5 + 8);
        this.animStates[n5] = (short)n4;
        this.animStates[n5 | 0x1] = (short)n3;
        this.animStates[n5 | 0x2] = 0;
        // Bits 10 to 15 of the offset entry, sign-extended, give a loop count from -32 to 31. Zero
        // means stopped, negative means endless.
        this.animStates[n5 | 0x3] = (short)((this.frameOffsets2[n4][n3] << 16) >> 26);
        this.animStates[n5 | 0x4] = 0;
        this.animStates[n5 | 0x5] = 0;
        this.animStates[n5 | 0x6] = 0;
        this.animStates[n5 | 0x7] = 0;
    }

    public final void loadResource(final int n) {
        if (this.glyphWidths != null) {
            for (int i = 0; i < this.glyphWidths.length; ++i) {
                // An id already present is not loaded again.
                if (n == (this.glyphWidths[i] & 0x7FFF)) {
                    return;
                }
            }
        }
        final short[] glyphWidths = this.glyphWidths;
        final short id = (short)n;
        final short[] array = (glyphWidths != null) ? glyphWidths : new short[0];
        short[] glyphWidths2 = new short[array.length + 1];
        System.arraycopy(array, 0, glyphWidths2, 0, array.length);
        glyphWidths2[array.length] = id;
        // The id is recorded before any data is read. After a failed read, a later call with the
        // same id returns at once.
        this.glyphWidths = glyphWidths2;
        // Every table gains exactly one row per load, so the new row index is the last position in
        // glyphWidths.
        final int n2 = this.glyphWidths.length - 1;
        try {
            (this.dataStream = SpriteLoader.openResource(n)).read();
            final char char1 = this.dataStream.readChar();
            this.frameOffsets2 = growIntRows(this.frameOffsets2, char1);
            final int[] frameOffsets2 = this.frameOffsets2[n2];
            final int offsetTable = this.readOffsetTable(frameOffsets2);
            for (int k = 0; k < char1; ++k) {
                // Places a six-bit loop count in bits 10 to 15 of each sequence entry. The low ten
                // bits hold the frame count and bits 16 and up the first frame's index.
                frameOffsets2[k] |= (this.readSignedValue() & 0x3F) << 10;
            }
            final byte[][] frameDeltas = this.frameDeltas;
            final int l = offsetTable;
            final byte[][] array2 = (frameDeltas != null) ? frameDeltas : new byte[0][];
            final byte[][] frameDeltas2 = new byte[array2.length + 1][];
            System.arraycopy(array2, 0, frameDeltas2, 0, array2.length);
            frameDeltas2[array2.length] = new byte[l];
            this.frameDeltas = frameDeltas2;
            final byte[] array3 = this.frameDeltas[n2];
            this.frameData = growIntRows(this.frameData, offsetTable);
            final int[] array4 = this.frameData[n2];
            for (int n4 = 0, n5 = 0; n5 < offsetTable; ++n5) {
                n4 = this.readUnsignedValue();
                array3[n5] = (byte)n4;
                array4[n5] = n4 >> 8;
            }
            this.readPackedValues(array4);
            final char char2 = this.dataStream.readChar();
            this.textLines = growCharRows(this.textLines, char2);
            this.groupSizes = growIntRows(this.groupSizes, char2);
            final int l2 = this.readOffsetTable(this.groupSizes[n2]);
            this.groupIndices = growIntRows(this.groupIndices, l2);
            final int[] groupIndices = this.groupIndices[n2];
            for (int n6 = 0, n7 = 0, n8 = 0; n8 < l2; ++n8) {
                if (n7 == 0) {
                    n6 = this.readUnsignedValue();
                    n7 = 8;
                }
                // Each unsigned value carries four two-bit fields, high bits first: 0xB4 yields 2,
                // 3, 1, 0.
                groupIndices[n8] = ((n6 >> (n7 -= 2)) & 0x3);
            }
            this.readPackedValues(groupIndices);
            int n9 = 0;
            for (int n10 = 0; n10 < char2; ++n10) {
                final int n11 = this.readUnsignedValue();
                final int[] array5 = this.groupSizes[n2];
                final int n12 = n10;
                // Bits 8 to 15 hold the cell count, and textLines keeps the running start of each
                // group's cells in cellValues.
                array5[n12] |= n11 << 8;
                this.textLines[n2][n10] = (char)n9;
                n9 += n11;
            }
            this.cellValues = growIntRows(this.cellValues, n9);
            this.cellFlags = growCharRows(this.cellFlags, n9);
            final int[] array6 = this.cellValues[n2];
            final char[] array7 = this.cellFlags[n2];
            for (int n13 = 0; n13 < n9; ++n13) {
                array6[n13] = this.readSignedValue() << 21;
            }
            for (int n14 = 0; n14 < n9; ++n14) {
                final int[] array8 = array6;
                final int n15 = n14;
                // Keeps the low 11 bits of the second value in bits 10 to 20, below the first
                // value's bits 21 and up. A value of -1 contributes 0x7FF << 10.
                array8[n15] |= this.readSignedValue() << 21 >>> 11;
            }
            for (int n16 = 0; n16 < n9; ++n16) {
                final int[] array9 = array6;
                final int n17 = n16;
                array9[n17] |= this.readUnsignedValue();
            }
            for (int n18 = 0; n18 < n9; ++n18) {
                array7[n18] = (char)(this.readUnsignedValue() << 6);
            }
            for (int n19 = 0; n19 < n9; ++n19) {
                final char[] array10 = array7;
                final int n20 = n19;
                array10[n20] |= (char)this.readUnsignedValue();
            }
            final char char3 = this.dataStream.readChar();
            this.cellWidths = growCharRows(this.cellWidths, char3);
            for (int n21 = 0; n21 < char3; ++n21) {
                this.cellWidths[n2][n21] = (char)this.readUnsignedValue();
            }
        }
        catch (Exception ex) {}
        this.dataStream = null;
    }

    public final void drawSprites(final Graphics graphics, final Sprite[] array, final int n, final int n2, final int n3, final int n4) {
        if (this.getCharIndex(n) == 0) {
            return;
        }
        final int n5 = n << 3;
        this.currentAnim = this.animStates[n5];
        final short n6 = this.animStates[n5 | 0x1];
        // Draws the key frame chosen by advanceAnimation, which can differ from the frame being
        // timed.
        final int n7 = (this.frameOffsets2[this.currentAnim][n6] >>> 16) + this.animStates[n5 | 0x7];
        final int j = this.frameData[this.currentAnim][n7] >>> 22;
        final int n8 = 0;
        final int yy = n3;
        final int xx = n2;
        final int frameIdx = j;
        final Sprite[] spritesAlias = array;
        final Graphics graphics2 = graphics;
        final int frameInfo = this.groupSizes[this.currentAnim][frameIdx];
        final int k = frameInfo >>> 16;
        final int[] indices = this.groupIndices[this.currentAnim];
        final int n9 = k + (frameInfo & 0xFF);
        for (int n10 = k; n10 < n9; ++n10) {
            final int n11 = indices[n10];
            // Part entries pack the sprite index in bits 22 and up, signed 10-bit x and y offsets
            // in bits 12 to 21 and 2 to 11, and transform flags in bits 0 and 1.
            final int n12 = n11 << 10 >> 22;
            final int n13 = n11 << 20 >> 22;
            final Sprite sprite = spritesAlias[n11 >>> 22];
            final Sprite sprite2 = sprite;
            final Sprite sprite3 = sprite;
            // Sprites are shared, so the part offset is added only for this draw and removed right
            // after.
            sprite3.offsetX += n12;
            final Sprite sprite4 = sprite2;
            sprite4.offsetY += n13;
            sprite2.draw(graphics2, xx, yy, (n11 & 0x3) ^ n8);
            final Sprite sprite5 = sprite3;
            sprite5.offsetX -= n12;
            final Sprite sprite6 = sprite4;
            sprite6.offsetY -= n13;
        }
    }

    public final boolean advanceAnimation(final int n, final int n2) {
        final int n3 = n << 3;
        int n4 = this.animStates[n3 | 0x3];
        // A slot with no loops left reports no movement and stays stopped.
        if (n4 == 0) {
            this.cameraX = 0;
            this.cameraY = 0;
            return false;
        }
        final short n5 = this.animStates[n3];
        int n6 = this.animStates[n3 | 0x2];
        // Stored elapsed time is read as unsigned, so values up to 65535 survive the short slot.
        int j = n2 + (this.animStates[n3 | 0x4] & 0xFFFF);
        int xx = this.animStates[n3 | 0x5];
        int yy = this.animStates[n3 | 0x6];
        final int n7 = this.frameOffsets2[n5][this.animStates[n3 | 0x1]];
        final int k = n7 >>> 16;
        final int frameSize = n7 & 0x3FF;
        int n8 = n6;
        // The key frame's two-bit priority is the level a later frame must reach to take over as
        // key frame; if the current frame is already the key frame, any frame can take over.
        int n9 = (n6 != this.animStates[n3 | 0x7]) ? ((this.frameDeltas[n5][k + n8] >> 6) & 0x3) : 0;
        char width;
        // Spends the elapsed time frame by frame, each frame lasting cellWidths of its low six
        // delta bits. A frame width of 0 would keep this loop going without consuming time.
        while (j >= (width = this.cellWidths[n5][this.frameDeltas[n5][k + n6] & 0x3F])) {
            j -= width;
            if (++n6 == frameSize) {
                // Only positive loop counts are decremented, so a negative count repeats forever.
                // When the last loop ends, playback holds on the final frame with its full width
                // elapsed.
                if (n4 > 0 && --n4 == 0) {
                    --n6;
                    j = width;
                    break;
                }
                n6 = 0;
                // On wrap-around the last frame's offset is subtracted, so positions restart from
                // frame 0 while the accumulated motion carries over.
                final int animationData = this.frameData[n5][k + (frameSize - 1)];
                xx -= animationData << 10 >> 22;
                yy -= animationData << 20 >> 22;
            }
            final int priority = (this.frameDeltas[n5][k + n6] >> 6) & 0x3;
            if (priority < n9) {
                continue;
            }
            n9 = priority;
            n8 = n6;
            // Priority 3 is the highest a two-bit field holds, so no later frame could replace it
            // and scanning stops.
            if (n9 == 3) {
                break;
            }
        }
        final int animationData2 = this.frameData[n5][k + n6];
        int n10 = animationData2 << 10 >> 22;
        int n11 = animationData2 << 20 >> 22;
        // Interpolates toward the next frame when the frame's low flag bits are set, except on the
        // very last frame of the final loop.
        if ((animationData2 & 0x3) > 0 && n4 != 0 && (n6 + 1 != frameSize || n4 != 1)) {
            int n12 = 0;
            int n13 = 0;
            int n14;
            // Wrapping to frame 0 makes the target the current offset plus frame 0's offset,
            // matching the subtraction done on wrap-around.
            if (n6 + 1 == frameSize) {
                final int animationData3 = this.frameData[n5][k + n6];
                n12 = animationData3 << 10 >> 22;
                n13 = animationData3 << 20 >> 22;
                n14 = 0;
            }
            else {
                n14 = n6 + 1;
            }
            final int n15 = this.frameData[n5][k + n14];
            final int n16 = n12 + (n15 << 10 >> 22);
            final int n17 = n13 + (n15 << 20 >> 22);
            // Fraction of the frame elapsed in 12-bit fixed point. With j 5 and width 20 this is
            // 1024 (0.25), so an offset moving from 0 to 40 becomes 10.
            final int n18 = (j << 12) / width;
            n10 += (n16 - n10) * n18 >> 12;
            n11 += (n17 - n11) * n18 >> 12;
        }
        // The camera fields receive the movement since the previous call, not an absolute
        // position.
        this.cameraX = n10 - xx;
        this.cameraY = n11 - yy;
        this.animStates[n3 | 0x2] = (short)n6;
        this.animStates[n3 | 0x3] = (short)n4;
        this.animStates[n3 | 0x4] = (short)j;
        this.animStates[n3 | 0x5] = (short)n10;
        this.animStates[n3 | 0x6] = (short)n11;
        this.animStates[n3 | 0x7] = (short)n8;
        // Returns false once the final loop has finished.
        return n4 != 0;
    }

    public final boolean loadBytes(final int n) {
        return saveRecordStore(n, null);
    }

    public static byte[] readRecordStore(final int n) {
        RecordStore openRecordStore = null;
        byte[] array;
        try {
            // The store name is the number in decimal. Opening without create makes a missing
            // store end up as null.
            openRecordStore = RecordStore.openRecordStore(String.valueOf(n), false);
            final int numRecords = openRecordStore.getNumRecords();
            int n2 = 0;
            // Record ids are taken as 1 through the record count. A gap makes getRecordSize throw,
            // and null is returned.
            for (int i = 1; i <= numRecords; ++i) {
                n2 += openRecordStore.getRecordSize(i);
            }
            // All records are concatenated in id order. A store with no records yields an empty
            // array, not null.
            array = new byte[n2];
            int offset = 0;
            for (int j = 1; j <= numRecords; ++j) {
                offset += openRecordStore.getRecord(j, array, offset);
            }
        }
        catch (Throwable t) {
            array = null;
        }
        // The store is closed whether or not reading succeeded.
        if (openRecordStore != null) {
            try {
                openRecordStore.closeRecordStore();
            }
            catch (Throwable t2) {}
        }
        return array;
    }
}
