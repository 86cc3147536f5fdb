import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameScene extends GameScreen implements KeyListener, Runnable {
   private static byte boostBurnHot;
   private byte[] byteData;
   private boolean stateFlag;
   private byte seasonIndex;
   private int[] intData;
   private boolean[] toggles;
   public static int mode = 2;
   private int inputCounter;
   private Sprite[] spriteSet;
   static Sprite[] sharedSprites;
   static Sprite[] bubbleSprites;
   String message;
   private KeyboardImpl keyboard;
   public static final int[] OFFSETS = new int[]{18432, 14336, 26624, 22528, 10240, 19456, 15360, 27648, 23552, 11264, 20480, 16384, 28672, 24576, 12288, 21504, 17408, 29696, 25600, 13312};
   private String[] menuLabels = new String[2];
   private int[][] coordPairs = new int[4][2];
   private GParticle[] levelZones;
   public static LocoRocoMIDlet midlet;
   private int stateCounter;
   private Sprite[] charGlyphs;
   private char[] charBuffer;
   private Font font;
   private int[][] frameOffsets;
   private DataInputStream dataIn;
   private short[] frameRefs;
   private byte[] lastButtonStates;
   private byte[] engineSounds;
   private boolean dashPulseTriggered;
   private boolean anyKeyPressed;
   public volatile boolean active;
   static Thread gameThread;
   PlatformListener platformListener;
   private static int[] lineBuffer;
   private static int keySequence;

   private static boolean saveRecordStore(int id, byte[] data) {
      String name = String.valueOf(id);
      RecordStore store = null;
      boolean ok = true;

      try {
         String[] names = RecordStore.listRecordStores();
         if (names != null) {
            for(int i = 0; i < names.length; ++i) {
               if (name.equals(names[i])) {
                  // Any old store with this name is removed first, so records never follow earlier
                  // data. Null data only deletes.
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
         // A failure after the old store was deleted also returns false.
         ok = false;
      }

      // The store is closed on success and on failure. Errors while closing are ignored.
      if (store != null) {
         try {
            store.closeRecordStore();
         } catch (Throwable e) {
         }
      }

      return ok;
   }

   private void ensureCharBuffer(int size) {
      // The buffer only grows, and its old contents are dropped. charWidth, drawString and
      // stringWidth share it.
      if (this.charBuffer == null || this.charBuffer.length < size) {
         this.charBuffer = new char[size];
      }

   }

   private static char[][] appendCharRow(char[][] rows, int size) {
      if (rows == null) {
         rows = new char[0][];
      }

      // The old rows are shared, not copied, and null counts as empty.
      char[][] result = new char[rows.length + 1][];
      System.arraycopy(rows, 0, result, 0, rows.length);
      result[rows.length] = new char[size];
      return result;
   }

   private static int[][] appendIntRow(int[][] rows, int size) {
      if (rows == null) {
         rows = new int[0][];
      }

      int[][] result = new int[rows.length + 1][];
      System.arraycopy(rows, 0, result, 0, rows.length);
      result[rows.length] = new int[size];
      return result;
   }

   private static short[] growShorts(short[] values, int size) {
      if (values == null) {
         values = new short[0];
      }

      // The array grows keeping its values and never shrinks.
      if (size > values.length) {
         short[] result = new short[size];
         System.arraycopy(values, 0, result, 0, values.length);
         values = result;
      }

      return values;
   }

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
      int length = text.length();
      this.ensureCharBuffer(length);

      for(int i = 0; i < length; ++i) {
         this.charBuffer[i] = text.charAt(i);
      }

      char[] chars = this.charBuffer;
      // 0x40 = BASELINE, 0x20 = BOTTOM
      if ((anchor & 64) != 0) {
         // With glyphs, glyph 1's height is the baseline, glyph 0's height is the line height, and
         // a missing glyph advances by glyph 2's height.
         y -= this.charGlyphs != null ? this.charGlyphs[1].height : this.font.getBaselinePosition();
      } else if ((anchor & 32) != 0) {
         y -= this.getLineHeight();
      }

      // 1 = HCENTER (half the width), 8 = RIGHT (full width)
      if ((anchor & 9) != 0) {
         x -= this.charsWidth(chars, 0, length) >> (anchor & 1);
      }

      if (this.charGlyphs != null) {
         for(int i = 0; i < length; ++i) {
            Sprite glyph = this.findGlyph(chars[i]);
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

         // 20 is TOP | LEFT, because x and y were already moved for the requested anchor.
         graphics.drawChars(chars, 0, length, x, y, 20);
      }

   }

   // binary search over the glyphs, which are sorted by character code
   private Sprite findGlyph(char c) {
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

   public final int getLineHeight() {
      return this.charGlyphs != null ? this.charGlyphs[0].height : this.font.getHeight();
   }

   public final void setGlyphs(Sprite[] glyphs) {
      this.charGlyphs = glyphs;
      // a height of 255 on entry 3 marks glyph codes still stored as deltas
      if (this.charGlyphs != null && glyphs[3].height == 255) {
         // Resetting the marker makes the decoding run once, so a second call with the same array
         // leaves the codes as they are.
         glyphs[3].height = 0;
         short code = 0;

         for(int i = 0; i < glyphs.length; ++i) {
            Sprite glyph = glyphs[i];
            // Codes are running sums in short arithmetic; deltas 65, 1, 1 give codes 65, 66, 67.
            // Afterwards deltaHigh and deltaLow hold the former code and attribute.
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

   private int frameOffsetAt(int index) {
      // Each frame entry takes 8 shorts. The first two pick row and column, and only the low 10
      // bits of the value are returned.
      int base = index << 3;
      short row = this.frameRefs[base];
      short column = this.frameRefs[base + 1];
      return this.frameOffsets[row][column] & 1023;
   }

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

      this.lastButtonStates[slot] = (byte)state;
   }

   public final void swapKeyStates() {
      // Key events write into engineSounds between swaps. After the swap, lastButtonStates holds
      // the finished frame, and the old frame array is reused for new events.
      byte[] previous = this.lastButtonStates;
      this.lastButtonStates = this.engineSounds;
      this.engineSounds = previous;

      for(int i = 0; i < 128; ++i) {
         // The new event buffer keeps only the held bit, so a key still down stays held but its
         // press count restarts at 0.
         this.engineSounds[i] = (byte)(this.lastButtonStates[i] & 64);
         // In the finished frame, every slot pressed at least once is marked held, even if it was
         // released before the swap.
         if ((this.lastButtonStates[i] & 63) != 0) {
            this.lastButtonStates[i] = (byte)(this.lastButtonStates[i] | 64);
         }
      }

      this.anyKeyPressed = this.dashPulseTriggered;
      this.dashPulseTriggered = false;
      // With all masks 0, these calls store 0 in slots 8, 1, 6, 2 and 5 of the finished frame.
      this.updateKeyState(8, 256, 0, 0, 0);
      this.updateKeyState(1, 2, 0, 0, 0);
      this.updateKeyState(6, 64, 0, 0, 0);
      this.updateKeyState(2, 4, 0, 0, 0);
      this.updateKeyState(5, 32, 0, 0, 0);
      this.inputCounter = 0;
   }

   public final void clearKeyStates() {
      // Slot 0 is left untouched.
      for(int i = 1; i < 128; ++i) {
         if ((this.lastButtonStates[i] & 64) != 0) {
            // Keys held at this point become releases, so the next swap reports them as released.
            this.engineSounds[i] = -128;
         } else {
            this.engineSounds[i] = 0;
         }

         this.lastButtonStates[i] = 0;
      }

      this.dashPulseTriggered = false;
      this.anyKeyPressed = false;
      this.inputCounter = 0;
   }

   public final void pressKey(byte key) {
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
      // -1 gives 64 and -64 gives 127. Key 0 gives -1, so slot 0 is never produced.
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
      return midlet;
   }

   private void fillAlphaTriangle(Graphics graphics, int x1, int y1, int x2, int y2, int x3, int y3, int alpha) {
      int width = GameScreen.backBufferW;
      if (lineBuffer == null) {
         lineBuffer = new int[width];
      }

      // Every pixel in the buffer gets the same ARGB value, so any offset into lineBuffer draws
      // the same color.
      int color = alpha << 24 | graphics.getColor() & 16777215;

      for(int i = 0; i < width; ++i) {
         lineBuffer[i] = color;
      }

      if (y2 < 0) {
         if (0 < y2) {
            y1 = 0;
            y3 = 0;
            x1 = x3;
            x3 = 0;
         } else {
            y1 = y2;
            y2 = 0;
            x1 = 0;
            x2 = 0;
         }
      }

      if (0 < y2) {
         int swap = y2;
         y2 = 0;
         y3 = swap;
         x2 = x3;
         x3 = 0;
      }

      // edge slopes in 16.16 fixed point
      int slope12 = (x2 - x1 << 16) / Math.max(1, y2 - y1);
      int slope13 = (x3 - x1 << 16) / Math.max(1, y3 - y1);
      int slope23 = (x3 - x2 << 16) / Math.max(1, y3 - y2);
      int edgeA;
      // Adding 32768 (half a pixel) makes the later >> 16 round to the nearest pixel.
      int edgeB = edgeA = (x1 << 16) + 32768;
      int clipX;
      int clipRight = (clipX = graphics.getClipX()) + graphics.getClipWidth() - 1;

      // Upper part: from y1 to y2 between edges 1-2 and 1-3, with each span cut to the clip
      // rectangle's x range.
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

      // Lower part: edge 2-3 starts at x2 while edge 1-3 continues.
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
      if (!LocoRocoMIDlet.exiting) {
         this.notifyEvent(1);
      }

   }

   public final void showNotify() {
      if (!LocoRocoMIDlet.exiting) {
         this.notifyEvent(2);
         // The thread is started once and kept for later shows.
         if (gameThread == null) {
            (gameThread = new Thread(this)).start();
         }
      }

   }

   private boolean isKeyFlagSet(byte key, byte mask) {
      int slot = keySlot(key);
      byte state = 0;
      // A key with no slot reads as state 0, so every flag test on it is false.
      if (slot >= 0) {
         state = this.lastButtonStates[slot];
      }

      return (state & mask) != 0;
   }

   private boolean openUrl(String url) {
      boolean ok = true;
      if (this.platformListener != null) {
         this.platformListener.onPlatformRequest();
      }

      try {
         // Event 3 is sent only when platformRequest returns true, meaning the MIDlet must exit
         // first. The result is false only if the call throws.
         if (midlet.platformRequest(url)) {
            this.notifyEvent(3);
         }
      } catch (Throwable e) {
         ok = false;
      }

      return ok;
   }

   // bit 0x40: held, bit 0x80: released, low 6 bits: press count
   private void setKeySlot(int slot, boolean pressed) {
      if (pressed) {
         this.dashPulseTriggered = true;
      }

      byte count = (byte)(this.engineSounds[slot] & 63);
      if (pressed) {
         // The count stops at 63 so it cannot reach the held bit.
         if (count < 63) {
            ++count;
         }

         this.engineSounds[slot] = (byte)(64 | count);
         return;
      }

      // A release counts only after a press, and the count is kept under the released bit. For
      // example, two presses then a release give 0x82.
      if ((this.engineSounds[slot] & 64) != 0) {
         this.engineSounds[slot] = (byte)(-128 | count);
      }

   }

   public final boolean isKeyDown(byte key) {
      // True only if the key was pressed during the frame taken at the last swap. A key held
      // across frames has count 0 there and reads false.
      return this.isKeyFlagSet(key, (byte)63);
   }

   private void handleGameKey(int action, boolean pressed) {
      if (action != 0) {
         if (pressed) {
            this.dashPulseTriggered = true;
         }

         for(int slot = 1; slot < 64; ++slot) {
            // A press is skipped while the slot is already held, so repeated presses without a
            // release add no count. Every slot mapped to the action is updated.
            if (GameScreen.keyMap[slot] == action && (!pressed || (this.engineSounds[slot] & 64) == 0)) {
               this.setKeySlot(slot, pressed);
            }
         }
      }

   }

   protected final void keyPressed(int keyCode) {
      // remembers the last typed keys, one hex digit each
      if (keyCode >= 48 && keyCode <= 57) {
         // Each key shifts in 4 bits, so only the last 8 keys remain; 1, 2, * leaves 0x12A in the
         // low bits. Non-digit codes from 42 up record 10, and codes 35 to 41 record 11.
         keySequence = keySequence << 4 | keyCode - 48;
      } else if (keyCode >= 42) {
         keySequence = keySequence << 4 | 10;
      } else if (keyCode >= 35) {
         keySequence = keySequence << 4 | 11;
      }

      int action = this.mapKeyCode(keyCode);
      this.handleGameKey(action, true);
      super.keyPressed(action);
   }

   protected final void keyReleased(int keyCode) {
      this.handleGameKey(this.mapKeyCode(keyCode), false);
   }

   protected final void keyRepeated(int keyCode) {
   }

   public final void paint(Graphics graphics) {
      if (this.isShown() && graphics != null) {
         return;
      }

      this.active = true;
   }

   // reads sizes and stores each as (running offset << 16 | size)
   private int readOffsets(int[] values) throws IOException {
      int total = 0;
      int i = 0;

      while(i < values.length) {
         int size = this.readUnsignedValue();
         // Example: sizes 3 and 5 give entries 3 and 3 << 16 | 5 = 196613, and 8 is returned.
         values[i++] = total << 16 | size;
         total += size;
      }

      return total;
   }

   // packs three 10-bit values per entry into bits 22-31, 12-21 and 2-11
   private void readPackedValues(int[] values) throws IOException {
      int length = values.length;

      // Values are ORed in, so the array must start zeroed. The stream holds all first fields,
      // then all second fields, then all third fields.
      for(int i = 0; i < length; ++i) {
         values[i] |= this.readUnsignedValue() << 22;
      }

      for(int i = 0; i < length; ++i) {
         // Shifting left by 22 keeps the low 10 bits, so -1 becomes 0x3FF in its field.
         values[i] |= this.readSignedValue() << 22 >>> 10;
      }

      for(int i = 0; i < length; ++i) {
         values[i] |= this.readSignedValue() << 22 >>> 20;
      }

   }

   // a byte, or a short when the byte is -128
   private int readSignedValue() throws IOException {
      byte value = this.dataIn.readByte();
      if (value == -128) {
         return this.dataIn.readShort();
      }

      return value;
   }

   // an unsigned byte, or a char when the byte is 255
   private int readUnsignedValue() throws IOException {
      int value = this.dataIn.read();
      if (value == 255) {
         return this.dataIn.readChar();
      }

      return value;
   }

   public static Sprite[] loadSprites(int id) {
      return SpriteLoader.load(2056);
   }
}
