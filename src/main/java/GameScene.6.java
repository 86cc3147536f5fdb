import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class GameScene extends GameScreen implements KeyListener, Runnable {

    private static byte keyCodeA;
    private static byte keyCodeB;

    private Sprite[] footerSprites;

    /**
     * Whether pointer moves are recorded in the history.
     *
     * @see #setHistoryEnabled(boolean)
     */
    private boolean dirty;

    /**
     * Region in which pointer moves are recorded.
     */
    private int clipX, clipY, clipWidth2, clipHeight2;
    private int mapWidth; // read position in the history ring
    private int mapHeight; // write position in the history ring

    /**
     * Memory used by the history recording.
     */
    private byte[] dataBuffer; // event type per entry
    private short[] cellIndexes; // x and y per entry
    private boolean dirty2; // pointer is currently down
    private int gridX; // last recorded pointer x
    private int gridY; // last recorded pointer y
    private int gridW; // number of entries in the history
    private int gridH;
    private byte keyCache;

    // touch regions, 5 ints per region: key, x, y, width, height
    private int[] counters;

    private int cameraMode; // number of ints used in counters
    private boolean[] blockedFlags; // keys to press in this event
    private boolean[] flagsA, blocked; // keys to release in this event, keys currently held
    private short fadeStart, fadeEnd;

    private static String demoUrl = null;

    public static boolean canContinue = true;

    static Sprite[] spriteSetB;
    private Sprite[] enemySprites2;
    private Sprite[] pauseSprites;
    private Sprite[] bottomSlots;
    static Sprite[] effectSpritesA;
    private int selection;
    private Handler handler;

    private Vector actions = new Vector();

    private int hitX; // last pointer x on a horizontal direction region, -1 if none
    private int hitY; // last pointer y on a vertical direction region, -1 if none

    /**
     * Resource id of the loaded string table, -1 if none.
     */
    private int lastLevel = -1;

    /**
     * Loads the string table from a resource.
     *
     * @param level resource id, or -1 to clear the table
     */
    private void loadStrings(int level) {
        lastLevel = level;
        stringBytes = null;
        stringChars = null;
        if (level == -1) {
            return;
        }
        try {
            final DataInputStream dataStream = SpriteLoader.openRecord(level);
            stringChars = new char[dataStream.readShort() + 1];
            // The header is one short for the count plus one short per string length. That is 2 *
            // (count + 1) bytes, which is stringChars.length << 1, and the rest of the record is
            // string data.
            stringBytes = new byte[SpriteLoader.recordSizes[level & 0x3ff] - (stringChars.length << 1)];
            int i = 0;
            char totalLength = 0;
            while (i < stringChars.length - 1) {
                // stringChars holds start offsets into stringBytes, and the extra last entry is
                // the total length. A string's length is the difference of two neighbouring
                // entries.
                stringChars[i] = totalLength;
                short stringLength;
                if ((stringLength = dataStream.readShort()) > 0) {
                    dataStream.readFully(stringBytes, (int) totalLength, stringLength);
                }
                totalLength += stringLength;
                i++;
            }
            stringChars[i] = totalLength;
        } catch (Exception ex) {
        }
    }

    /**
     * Gets a string of the string table, decoded from UTF-8.
     *
     * @param stringIdx identifying a string in the string table
     */
    public final String getString(int stringIdx) {
        char last_stringLength = stringChars[stringIdx];
        int stringLength = stringChars[stringIdx + 1] - last_stringLength;
        if (stringChars[0] != 0) {
            stringLength -= 2;
        }
        String s = null;
        try {
            final byte[] aBuf = stringBytes;
            int nLength = stringLength;
            final int nOffset = (int) last_stringLength;
            final byte[] aBytes = aBuf;
            final char[] aNewChars = new char[nLength];
            int nNewWritePos = 0;
            int nBytesRead = 0;
            // This is a fast path that copies plain ASCII bytes until the first byte with the high
            // bit set.
            while (nBytesRead < nLength) {
                int nByte1 = (int) (aBytes[nOffset + nBytesRead] & 0xFF);
                if (nByte1 > 127) {
                    break;
                }
                nBytesRead++;
                aNewChars[(nNewWritePos++)] = ((char) nByte1);
            }
            while (nBytesRead < nLength) {
                int nByte1;
                switch ((nByte1 = (int) (aBytes[nOffset + nBytesRead] & 0xFF)) >> 4) {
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
                    case 12:
                    case 13:
                        // Two-byte form: 0xC3 0xA9 gives (0x03 << 6) | 0x29 = 0xE9.
                        nBytesRead += 2;
                        int nByte2 = aBytes[(nOffset + nBytesRead - 1)];
                        aNewChars[(nNewWritePos++)] = ((char) ((nByte1 & 0x1F) << 6 | nByte2 & 0x3F));
                        break;
                    // Three-byte form: 4 bits from the lead byte and 6 bits from each following
                    // byte.
                    case 14:
                        nBytesRead += 3;
                        nByte2 = aBytes[(nOffset + nBytesRead - 2)];
                        int nByte3 = aBytes[(nOffset + nBytesRead - 1)];
                        aNewChars[(nNewWritePos++)] = ((char) ((nByte1 & 0xF) << 12 | (nByte2 & 0x3F) << 6 | nByte3 & 0x3F));
                }
            }
            s = new String(aNewChars, 0, nNewWritePos);
        } catch (Exception e) {
        }
        // This is null if decoding threw, for example on an index past the string data.
        return s;
    }

    private byte[] stringBytes;
    private char[] stringChars;

    /**
     * <code>true</code>, once {@link #stop()} has been called.
     */
    private boolean stopped;

    /**
     * Set to <code>true</code> by {@link #stop()}.
     */
    boolean quitRequested;

    /**
     * Marks the game as stopped; only the first call has an effect.
     */
    final synchronized void stop() {
        // Later calls do nothing, so quitRequested is set only once.
        if (!stopped) {
            stopped = true;
            quitRequested = true;
        }
    }

    /**
     * Lays out the touch regions of the footer buttons.
     */
    private void layoutPanels() {
        // Old regions are removed first so that repeated layouts don't stack duplicate regions for
        // the same keys.
        clearKeyStates();
        removeRegion((byte) 8);
        removeRegion((byte) 20); // bottom left
        removeRegion((byte) 22); // bottom right
        removeRegion((byte) 18); // center
        resetHistory();

        setHistoryEnabled(false);

        int y = GameScreen.screenHeight - footerSprites[1].height;
        short btnWidth = footerSprites[2].width, btnHeight = footerSprites[2].height;
        y -= 10;
        int width = GameScreen.screenWidth - (GameScreen.gridLeft << 1) - 2, height = footerSprites[3].height;
        height += 10;
        // Screens at least 350 pixels high get a full-width center bar. Smaller ones get a center
        // button twice the sprite's width and corner buttons inset by 20.
        if (GameScreen.screenHeight >= 350) {
            addRegion(GameScreen.gridLeft + 1, y, width, height, (byte) 18);
            // Key 8 covers the whole area above the footer.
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
        // Regions are updated before the history is recorded and before the base class handles the
        // event.
        updateRegions(x, y, true);
        if (dirty) {
            recordPointer(x, y, (byte) 1);
        }
        super.pointerPressed(x, y);
    }

    protected final void pointerReleased(int x, int y) {
        updateRegions(x, y, false);
        if (dirty) {
            recordPointer(x, y, (byte) 3);
        }
        super.pointerReleased(x, y);
    }

    protected final void pointerDragged(int x, int y) {
        updateRegions(x, y, true);
        if (dirty) {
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
     * @see #removeRegion(byte)
     */
    public final void addRegion(int x, int y, int w, int h, byte type) {
        int key;
        // Types that don't map to a valid key are ignored.
        if ((key = validateKeyCode(type)) < 0) {
            return;
        }
        if (counters == null) {
            counters = new int[20];
        } else if (counters.length < cameraMode + 5) {
            int[] oldStates = counters;
            counters = new int[cameraMode + 20];
            System.arraycopy(oldStates, 0, counters, 0, oldStates.length);
        }
        counters[cameraMode] = key;
        counters[cameraMode + 1] = x;
        counters[cameraMode + 2] = y;
        counters[cameraMode + 3] = w;
        counters[cameraMode + 4] = h;
        cameraMode += 5;
    }

    /**
     * Removes all regions that are mapped to the specified key.
     */
    public final void removeRegion(byte type) {
        int key;
        if ((key = validateKeyCode(type)) < 0) {
            return;
        }
        if (cameraMode > 0) {
            int deleted = 0;
            // Kept regions are shifted down over the deleted ones, so the order of regions stays
            // the same. deleted counts ints, 5 per region.
            for (int i = 0; i < cameraMode; i += 5) {
                if (counters[i] == key) {
                    deleted += 5;
                } else if (deleted > 0) {
                    System.arraycopy(counters, i, counters, i - deleted, 5);
                }
            }
            cameraMode -= deleted;
        }
    }

    /**
     * @param recording to enable or disable the history buffer
     * @return <code>true</code>
     */
    public final boolean setHistoryEnabled(boolean recording) {
        if (dirty != recording) {
            // Buffers are only allocated when recording switches on, so enabling it again keeps
            // the existing history. Each entry takes one type byte and two shorts, x and y.
            if ((dirty = recording)) {
                dataBuffer = new byte[20];
                cellIndexes = new short[40];
                resetHistory();
            } else {
                dataBuffer = null;
                cellIndexes = null;
            }
        }
        return true;
    }

    /**
     * Set the active region to record for the history. A negative width or
     * height means the screen's.
     */
    public final boolean setClip(int x, int y, int width, int height) {
        clipX = x;
        clipY = y;
        if (width < 0) {
            width = GameScreen.screenWidth;
        }
        clipWidth2 = width;
        if (height < 0) {
            height = GameScreen.screenHeight;
        }
        clipHeight2 = height;
        return true;
    }



    /**
     * Skip to the next move. This must be called before <code>getMoveY</code>
     * or <code>getMoveKind</code> is used.
     *
     * @return <code>true</code> unless the history is empty
     * @see #getMoveY()
     * @see #getMoveKind()
     */
    public final boolean nextMove() {
        if (gridW > 0) {
            // Only y and the kind are read from the entry. Reading advances the read position
            // around the ring and reduces the count by one.
            int clipStart = mapWidth, idx = clipStart << 1;
            gridH = (int) cellIndexes[idx + 1];
            keyCache = (byte) dataBuffer[clipStart];
            gridW--;
            mapWidth = (mapWidth + 1) % dataBuffer.length;
            return true;
        }
        return false;
    }

    /**
     * Empties the history.
     */
    public final void resetHistory() {
        gridW = 0;
        // This is the last index of the 20-entry ring, so the first write wraps to index 0. It
        // must match the size allocated in setHistoryEnabled.
        mapHeight = 19;
        mapWidth = 0;
        gridH = 0;
        keyCache = 0;
    }


    /**
     * Get the y coordinate of the current move.
     */
    public final int getMoveY() {
        return gridH;
    }


    /**
     * Get the kind of input of the current move.
     *
     * @return 1 pressed, 2 dragged or 3 released
     */
    public final byte getMoveKind() {
        return keyCache;
    }


    private void updateRegions(int x, int y, boolean pressed) {
        // Index 0 of the key arrays is never used. Keys run from 1 to 127.
        for (int i = 1; i < 128; i++) {
            blockedFlags[i] = flagsA[i] = false;
        }
        // On release every held key is released, and drag tracking on the direction regions ends.
        if (!pressed) { // released: release every held key
            for (int i = 1; i < 128; i++) {
                flagsA[i] = blocked[i];
            }
            hitY = hitX = -1;
        } else { // event type = pressed or dragged
            if (counters != null) {
                for (int i = 0; i < cameraMode; i += 5) {
                    if (x >= counters[i + 1] && y >= counters[i + 2] // check if x-y is inside the region
                        && x < counters[i + 1] + counters[i + 3] && y < counters[i + 2] + counters[i + 4]) {
                        int key = counters[i];
                        if (key == 30 || key == 31 || key == 32 || key == 33) {
                            // The first touch on a direction region only records the position, and
                            // pulses start from the next move. Each step gives one press and one
                            // release, so the key is never held.
                            if (hitX >= 0 || hitY >= 0) {
                                int n = 0;
                                if (key == 30 || key == 31) {
                                    if (hitY >= 0) {
                                        int dy;
                                        if (key == 30) { // top
                                            dy = hitY - y;
                                            if (fadeEnd > 0 && dy > 0 || fadeEnd < 0 && dy < 0) {
                                                fadeEnd = 0;
                                            }
                                        } else { // bottom
                                            dy = y - hitY;
                                            if (fadeEnd < 0 && dy > 0 || fadeEnd > 0 && dy < 0) {
                                                fadeEnd = 0;
                                            }
                                        }
                                        if (dy > 0) {
                                            // drag distance in eighths of the region, remainder kept in 1/1024 steps
                                            int size = counters[i + 4];
                                            // The remainder kept from the last drag is turned back
                                            // into pixels (times 1024) and added to this drag, so
                                            // slow drags still add up to whole steps.
                                            int carry = Math.abs(fadeEnd) * size / 8;
                                            // The drag is counted in eighths of the region's size.
                                            // For example, with a height of 80, a drag of 25 and
                                            // no carry, steps is 25 << 3 = 200, n is 200 / 80 = 2
                                            // pulses, and rest is (40 << 10) / 80 = 512, so half
                                            // an eighth carries over to the next drag.
                                            int steps = (dy + (carry / 1024 + (carry < 512 ? 0 : 1))) << 3;
                                            n = steps / size;
                                            int rest = (steps % size << 10) / size;
                                            // The sign of the remainder holds the direction:
                                            // negative for top, positive for bottom. It is reset
                                            // to zero above when the direction reverses.
                                            fadeEnd = key == 30 ? (short) -rest : (short) rest;
                                        }
                                    }
                                } else {
                                    if (hitX >= 0) {
                                        int dx;
                                        if (key == 32) { // left
                                            dx = hitX - x;
                                            if (fadeStart > 0 && dx > 0 || fadeStart < 0 && dx < 0) {
                                                fadeStart = 0;
                                            }
                                        } else { // right
                                            dx = x - hitX;
                                            if (fadeStart < 0 && dx > 0 || fadeStart > 0 && dx < 0) {
                                                fadeStart = 0;
                                            }
                                        }
                                        if (dx > 0) {
                                            int size = counters[i + 3];
                                            int carry = Math.abs(fadeStart) * size / 8;
                                            int steps = (dx + (carry / 1024 + (carry < 512 ? 0 : 1))) << 3;
                                            n = steps / size;
                                            int rest = (steps % size << 10) / size;
                                            fadeStart = key == 32 ? (short) -rest : (short) rest;
                                        }
                                    }
                                }
                                for (int j = 0; j < n; j++) {
                                    setKeyState(key, true);
                                    setKeyState(key, false);
                                }
                            }
                        }
                        blockedFlags[key] = true;
                    }
                }
                if (!blockedFlags[30] && !blockedFlags[31]) {
                    hitY = -1;
                    fadeEnd = 0;
                } else {
                    hitY = y;
                    // Direction keys are cleared here so the loop below never holds them down.
                    // Only hitX and hitY keep track of the pointer on them.
                    blockedFlags[30] = blockedFlags[31] = false;
                }
                if (!blockedFlags[32] && !blockedFlags[33]) {
                    hitX = -1;
                    fadeStart = 0;
                } else {
                    hitX = x;
                    blockedFlags[32] = blockedFlags[33] = false;
                }

                // flagsA gets held keys the pointer has left, which are released. blockedFlags
                // keeps only newly hit keys, which are pressed. blocked becomes the set of keys
                // held after this event.
                for (int i = 1; i < 128; i++) {
                    flagsA[i] = blocked[i] && !blockedFlags[i];
                    blockedFlags[i] = blockedFlags[i] && !blocked[i];
                    blocked[i] = blocked[i] || blockedFlags[i];
                }

            }
        }
        for (int i = 1; i < 128; i++) {
            blocked[i] = blocked[i] && !flagsA[i];
        }

        // release/press changed buttons
        for (int i = 1; i < 128; i++) {
            // A key is pressed or released only when its state changes, never both in one event.
            if (blockedFlags[i]) {
                setKeyState(i, true);
            } else if (flagsA[i]) {
                setKeyState(i, false);
            }
        }

    }

    private void recordPointer(int x, int y, byte newX) {
        boolean isRecording = x >= clipX && y >= clipY && x < clipX + clipWidth2 && y < clipY + clipHeight2;
        // A drag that leaves the region while down becomes a release clamped to the region's
        // border. For example, with clipX 0 and clipWidth2 100, x 130 is stored as 99.
        if (!isRecording && dirty2) { // pointer left the region while down: release it at the border
            newX = 3;
            if (x < clipX) {
                x = clipX;
            } else if (x >= clipX + clipWidth2) {
                x = clipX + clipWidth2 - 1;
            }
            if (y < clipY) {
                y = clipY;
            } else if (y >= clipY + clipHeight2) {
                y = clipY + clipHeight2 - 1;
            }
            isRecording = true;
        }
        if (isRecording) {
            // While the pointer is up, a release is ignored and a drag counts as a press. This way
            // the history always opens a gesture with a press.
            if (!dirty2) {
                if (newX != 3) {
                    if (newX == 2) {
                        newX = 1;
                    }
                } else {
                    return;
                }
            }
            // A new press while the pointer is still down first records a release at the last
            // position, so every press in the history is closed before the next one.
            if (newX == 1 && dirty2) {
                recordPointer(gridX, gridY, (byte) 3);
            }
            if (dirty) {
                mapHeight = (mapHeight + 1) % dataBuffer.length;
                // The ring is full: the write position has caught up with the read position, so
                // the oldest entries are dropped. offset counts how many leave the front, and it
                // is 2 when a press is directly followed by its release.
                if (gridW > 0 && mapHeight == mapWidth) { // remove first move from history
                    int offset = 1, newBufIdx = mapWidth;
                    byte oldType;
                    if ((oldType = dataBuffer[newBufIdx]) == 3) {
                        oldType = dataBuffer[newBufIdx = (newBufIdx + 1) % dataBuffer.length];
                    }
                    if (oldType == 1) { // need to check for leading pairs of press/release
                        int nextIdx = (newBufIdx + 1) % dataBuffer.length;
                        if (dataBuffer[nextIdx] == 3) {
                            offset = 2;
                        } else {
                            copyMove(mapWidth, newBufIdx);
                        }
                    } else if (oldType == 3) {
                        copyMove(mapWidth, newBufIdx);
                    }
                    mapWidth = (mapWidth + offset) % dataBuffer.length;
                    gridW -= offset;
                }
                // gridW never exceeds the 20 entries of the ring, because of the drop above.
                gridW++;
                int idx = mapHeight << 1;
                cellIndexes[idx] = (short) x;
                cellIndexes[idx + 1] = (short) y;
                dataBuffer[mapHeight] = newX;
            }
            dirty2 = newX == 1 || newX == 2;
            gridX = x;
            gridY = y;
        }
    }

    private void copyMove(int src, int dest) {
        int _src = src << 1, _dest = dest << 1;
        cellIndexes[_dest] = cellIndexes[_src];
        cellIndexes[_dest + 1] = cellIndexes[_src + 1];
        dataBuffer[dest] = dataBuffer[src];
    }

    private Image dualImage;
    private boolean dualMode;


    public final void sizeChanged(int width, int height) {
        // Landscape loads the overlay image. If loading fails, dualImage stays null while dualMode
        // is still set.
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
            handleKey(2);
        }
    }

}
