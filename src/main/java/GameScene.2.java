import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScene extends GameScreen implements KeyListener, Runnable {
  private static String demoUrl = null;
  private static String languageCode = "";
  private static byte keyCodeA;
  private static byte keyCodeB;
  private static int directionCode;
  public static boolean hudVisible = true;
  public static boolean boostEnabled = false;
  public static boolean isHurting = false;
  public static long playTimeMillis = 0;
  public static boolean canContinue = true;
  static int loadingStage;
  public static int cameraAngle;
  public Sprite[] buttonSprites;
  public Sprite[] hudLayers;
  static Sprite[] spriteSetA;
  static Sprite[] spriteSetB;
  public static MenuPanel audioPlayer;
  String levelName;
  private byte keyCache;
  private Vector actions = new Vector();
  private TextPager dialog;
  private TextPager confirmDialog;
  private StatusTracker hud;
  private NamedHotspot bossSession;
  private WorldView input;
  private Sprite[] spriteSheetA;
  private Sprite[] cachedSprites;
  private WireframeRenderer gameView;
  public MenuScreen hudPanel;
  private Burst[] particles;
  private byte[] dataBuffer;
  private Image backgroundImage;
  private Sprite[] footerSprites, hudSprites, chargeSprites, bonusSprites, bgSprites, iconSprites;
  private int[] scoreTallies = new int[4];
  private int[][] labelOffsets = new int[4][2];
  private int[][] labelPositions = new int[4][2];
  private int[] activeFlags = new int[4];
  private int[] iconIds = new int[4];
  int cameraTileX;
  private int cameraTileY;
  private int nextState;
  private boolean isMenuOpen;
  private boolean dialogOpen;
  private boolean gameOver;
  private boolean confirmVisible;
  private boolean buttonPressed;
  private boolean isPaused;
  private boolean finished;
  private int[] counters;
  private int coinsB;
  private int frameCount;
  private int levelIndex;
  private int backColor;
  private int bossHp;
  private long pauseStartMillis;
  private int attackPhase;
  private int chargeState;
  private int chargeTimer;
  {
    cameraTileX = -1212;
    cameraTileY = -840;
    dialogOpen = false;
    gameOver = false;
    isMenuOpen = false;
    buttonPressed = false;
    confirmVisible = false;
    isPaused = false;
    coinsB = 0;
    pauseStartMillis = 0;
    nextState = -1;
  }

  public final void tick() {
    this.coinsB++;
  }

  public final void setActive(boolean active) {
    // Once the resume branch sets finished, every later call does nothing.
    if (!this.finished) {
      if (!active) {
        this.isPaused = true;
        this.nextState = 10;
        this.bonusSprites = SpriteLoader.load(6144, SpriteLoader.loadResource(6146));
      } else {
        // On resume, the time elapsed since pauseStartMillis is added to playTimeMillis.
        playTimeMillis += System.currentTimeMillis() - this.pauseStartMillis;
        setMode(2);
        this.finished = true;
        setSelection(32, 39);
        // This snapshots the hit points at the moment of resuming.
        this.bossHp = this.input.hitPoints;
        this.chargeState = 1;

        for (int i = 0; i < this.actions.size(); ++i) {
          if (((Rider)this.actions.elementAt(i)).count > 1) {
            ((Rider)this.actions.elementAt(i)).setState(3);
            isHurting = false;
            loadingStage = 5;
          }

          this.startAnimation(12, 2050, 0);
          this.startAnimation(13, 2050, 1);
          this.startAnimation(14, 2050, 2);
        }

      }
    }
  }

  public final void attachController(NamedHotspot controller) {
    if (hudVisible) {
      // Only the first controller is kept. A type-5 controller still disables continuing even when
      // it is not kept, and nothing happens while hudVisible is false.
      if (this.bossSession == null) {
        this.bossSession = controller;
        this.attackPhase = 1;
      }

      if (controller.getType() == 5) {
        canContinue = false;
      }

    }
  }

  public final void handleActorEvent(Rider actor) {
    // Only a rider in state 0 with a count above 1 is moved to state 3.
    if (actor.getState() == 0 && actor.count > 1) {
      actor.setState(3);
      isHurting = false;
    }
  }

  private void renderFrame(Graphics graphics) {
    // With no riders there is nothing to centre on, so the frame is skipped entirely.
    if (actions.size() == 0) {
      return;
    } else {

      input.setCamera(cameraTileX, cameraTileY);

      // While hurting, the floor is replaced by a black fill and three background sprites.
      if (!isHurting) {
        graphics.setColor(backColor);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        input.drawFloor(graphics, cameraTileX, cameraTileY, cameraAngle, frameCount);
      } else {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        drawSprites(graphics, bgSprites, 12, 30, 0, 0);
        drawSprites(graphics, bgSprites, 13, 120, 0, 0);
        drawSprites(graphics, bgSprites, 14, 200, 0, 0);
      }

      input.drawScenery(graphics, cameraTileX, cameraTileY, cameraAngle, frameCount);

      /* charge gauge drawn at the aim point, rotated into screen space */
      if (finished) {
        int aim_x = input.getAimX();
        int aim_y = input.getAimY();
        int dx = aim_x - cameraTileX;
        int dy = aim_y - cameraTileY;
        int sin = Trig.sin(cameraAngle);
        int cos = Trig.cos(cameraAngle);
        // sin and cos act as fractions of 4096, since the products are shifted right by 12. Adding
        // 2048 first rounds to the nearest pixel. For example, dx=100 at angle 0 lands 100 px
        // right of the clip centre.
        int gaugeX = (dx * cos - dy * sin + 2048 >> 12) + (clipWidth >> 1);
        int gaugeY = (dx * sin + dy * cos + 2048 >> 12) + (clipHeight >> 1);
        if (chargeState != 1) {
          int fullHeight = chargeSprites[0].height + chargeSprites[5].height;
          int offset = 0;
          // The gauge rises as chargeTimer grows. At 0 the offset is the full height, and from
          // 2275 up it is 0. For example, fullHeight=40 and chargeTimer=1137 give 40 - 45480/2275
          // = 40 - 19 = 21.
          if (chargeTimer < 2275) {
            offset = fullHeight - fullHeight * chargeTimer / 2275;
          }
          drawSprites(graphics, chargeSprites, 35, gaugeX, gaugeY + offset, 0);
        }
      }

      input.drawTrack(graphics, cameraTileX, cameraTileY, cameraAngle, frameCount);
      input.drawShadows(graphics, cameraTileX, cameraTileY, cameraAngle);

      WireframeRenderer r = gameView;
      r.begin(graphics);
      r.setCamera(cameraTileX, cameraTileY);
      r.setAngle(cameraAngle);
      r.setLayer(0);
      input.renderModels(r, frameCount, cameraTileX, cameraTileY, cameraAngle);
      input.renderStatic(r, cameraTileX, cameraTileY, cameraAngle);
      input.renderObjects(r, frameCount, cameraTileX, cameraTileY, cameraAngle);

      r.end();

      input.drawOverlay(graphics, cameraTileX, cameraTileY, cameraAngle, frameCount);
      input.drawMarkers(graphics, cameraTileX, cameraTileY, cameraAngle);

      // Line 135 guarantees at least one rider exists here.
      int px = ((Rider) actions.elementAt(0)).x;
      int py = ((Rider) actions.elementAt(0)).y;
      for (int i = 0; i < activeFlags.length; i++) {
        activeFlags[i] = 0;
        labelOffsets[i][0] = 0;
        labelOffsets[i][1] = 0;
      }
      for (int i = 0; i < actions.size(); ++i) {
        Rider ld2 = (Rider) actions.elementAt(i);

        ld2.setCameraOffset(cameraTileX << 12, cameraTileY << 12);

        Rider.setViewAngle(cameraAngle);
        ld2.draw(graphics);

        if (ld2.getState() == 8 || ld2.getState() == 1) {
          int t, d;
          int cntr, cnt;
          graphics.setColor(0x00ff0000);
          // Marker positions are taken relative to the first rider, after dropping the 12
          // fractional bits. Unlike line 163, lines 215-216 truncate instead of rounding.
          int ax = (ld2.x >> 12) - (px >> 12);
          int ay1 = (ld2.y >> 12) - (py >> 12);
          t = Trig.sin(cameraAngle);
          d = Trig.cos(cameraAngle);
          int ax1 = (ax * d - ay1 * t >> 12) + clipWidth / 2;
          int ay = (ax * t + ay1 * d >> 12) + clipHeight / 2;
          int ax2 = ax1 - screenWidth / 2;
          int ay2 = ay - screenHeight / 2;

          // the two screen diagonals split the view into the four edges an off-screen marker is pinned to
          int slope = (screenHeight - iconSprites[0].height << 12) / (screenWidth - iconSprites[0].width);
          // te2 and tw2 are the heights of the two diagonals at the marker's x. Screen y grows
          // downward, so below both means the bottom edge (0), then left (1), right (2) and top
          // (3).
          int te2 = (slope * (ax1 - screenWidth / 2) + 2048 >> 12) + screenHeight / 2;
          int tw2 = -(slope * (ax1 - screenWidth / 2) + 2048 >> 12) + screenHeight / 2;

          // Both ratios below divide by these values. A marker exactly on the centre row or column
          // is therefore assigned no edge that frame.
          if (ax2 != 0 && ay2 != 0) {
            // axoy is ax2/ay2 in 12-bit fixed point and slides the icon along the top or bottom
            // edge. For example, ax2=50 and ay2=100 give 2048, and with cnt=150 the result is cntr
            // = (2048*150 + 2048) >> 12 = 75.
            int axoy = (ax2 << 12) / ay2;
            int ayox = (ay2 << 12) / ax2;
            if (ay >= te2 && ay >= tw2) {
              // When a rider moves to another edge, that edge's tally is copied from the rider's
              // previous edge before the edge is overwritten.
              if (ld2.edge != 0) {
                scoreTallies[0] = scoreTallies[ld2.edge];
              }

              ld2.edge = 0;
              cnt = screenHeight / 2 - iconSprites[0].height / 2;
              cntr = axoy * cnt + 2048 >> 12;
              labelOffsets[0][0] = cntr;
              labelOffsets[0][1] = cnt;
              // Riders sharing an edge add their counts into one label. These sums only hold
              // because lines 194-197 clear them every frame.
              activeFlags[0] += ld2.count;
            } else if (ay >= te2 && ay <= tw2) {
              if (ld2.edge != 1) {
                scoreTallies[1] = scoreTallies[ld2.edge];
              }
              ld2.edge = 1;
              cnt = screenWidth / 2 - iconSprites[0].width / 2;
              cntr = ayox * cnt + 2048 >> 12;
              labelOffsets[1][0] = -cnt;
              labelOffsets[1][1] = -cntr;
              activeFlags[1] += ld2.count;
            } else if (ay <= te2 && ay >= tw2) {
              if (ld2.edge != 2) {
                scoreTallies[2] = scoreTallies[ld2.edge];
              }

              ld2.edge = 2;
              cnt = screenWidth / 2 - iconSprites[0].width / 2;
              cntr = ayox * cnt + 2048 >> 12;
              labelOffsets[2][0] = cnt;
              labelOffsets[2][1] = cntr;
              activeFlags[2] += ld2.count;
            } else if (ay <= te2 && ay <= tw2) {
              if (ld2.edge != 3) {
                scoreTallies[3] = scoreTallies[ld2.edge];
              }

              ld2.edge = 3;
              cnt = screenHeight / 2 - iconSprites[0].height / 2;
              cntr = axoy * cnt + 2048 >> 12;
              labelOffsets[3][0] = -cntr;
              labelOffsets[3][1] = -cnt;
              activeFlags[3] += ld2.count;
            }

          }
        }
      }

      input.drawForeground(graphics, cameraTileX, cameraTileY, cameraAngle);

      input.drawTopLayer(graphics, cameraTileX, cameraTileY, cameraAngle);

      /* draw hud elements */
      this.setGlyphs(spriteSetB);
      for (int i = 0; i < this.labelOffsets.length; i++) {
        if (this.activeFlags[i] != 0) {
          int cX = (screenWidth / 2) + this.labelOffsets[i][0];
          int cY = (screenHeight / 2) + this.labelOffsets[i][1];
          this.labelPositions[i][0] = cX;
          this.labelPositions[i][1] = cY;
          drawSprites(graphics, this.iconSprites, 36 + directionCode, cX, cY, 0);
          drawSprites(graphics, this.iconSprites, this.iconIds[i], cX, cY, 0);
          this.drawString(graphics, "" + this.activeFlags[i], cX + 10, cY - 8, 0);
        } else if (this.iconIds[i] < 45 || this.iconIds[i] > 48) {
          this.scoreTallies[i] = 0;
        } else {
          drawSprites(graphics, this.iconSprites, 36 + directionCode, this.labelPositions[i][0],
            this.labelPositions[i][1], 0);
          drawSprites(graphics, this.iconSprites, this.iconIds[i], this.labelPositions[i][0],
            this.labelPositions[i][1], 0);
        }
      }

      drawScore(graphics, 0, 0);
      if (this.bossSession != null) {
        switch (this.attackPhase) {
          case 2:
            drawSprites(graphics, this.hudLayers, 6, clipWidth,
              clipHeight, 0);
            break;
          case 3:
            drawSprites(graphics, this.hudLayers, 6, clipWidth,
              clipHeight, 0);
            this.confirmDialog.drawWithArrows(graphics, this.buttonSprites[3], this.buttonSprites[4]);
            break;
          case 4:
            drawSprites(graphics, this.hudLayers, 6, clipWidth,
              clipHeight, 0);
        }
      }

      if (this.finished && this.chargeState == 3) {
        for (int i = 0; i < 5; i++) {
          this.particles[i].draw(graphics);
        }
      }
      int selectedEl;

      if (this.gameOver) {
        this.setGlyphs(this.hudSprites);
        this.drawString(graphics, getString(79) + this.levelName, screenWidth - 10, 10, 24);
        // Mode 2 shows the closing animation 92. Once line 410 sets the mode to -1, the menu list
        // is drawn instead.
        if (MenuScreen.dialogMode == 2) {
          drawSprites(graphics, this.hudLayers, 92, screenWidth >> 1,
            screenHeight, 0);
        } else {
          this.hudPanel.drawMenuList(graphics);
        }
      }

      if (this.isMenuOpen || this.confirmVisible) {
        this.setGlyphs(this.hudSprites);
        this.drawString(graphics, getString(79) + this.levelName, screenWidth - 10, 10, 24);
        if (MenuScreen.dialogMode == 0) {
          drawSprites(graphics, this.hudLayers, 90, screenWidth >> 1,
            screenHeight, 0);
        } else if (MenuScreen.dialogMode == 1) {
          drawSprites(graphics, this.hudLayers, 91, screenWidth >> 1,
            screenHeight, 0);
          this.dialog.drawWithArrows(graphics, this.buttonSprites[3], this.buttonSprites[4]);
        }
      }

      if (!this.gameOver && !this.isMenuOpen && !this.confirmVisible) {
        int footerY;
        // Screens at least 350 px tall draw the side footer pieces at the very edges. Shorter
        // screens inset them by 20 px.
        if (screenHeight >= 350) {
          footerY = screenHeight - this.footerSprites[1].height;
          this.footerSprites[1].draw(graphics, 0, footerY, 0);
          this.footerSprites[0].draw(graphics, 0, footerY - this.footerSprites[0].height, 0);
          this.footerSprites[2].draw(graphics, 0, footerY, 0);
          this.footerSprites[2].draw(graphics, screenWidth, footerY, 2);
          if (boostEnabled) {
            selectedEl = this.footerSprites[3].width;
            this.footerSprites[3].draw(graphics, (screenWidth >> 1) - selectedEl, footerY, 0);
            this.footerSprites[3].draw(graphics, (screenWidth >> 1) + selectedEl, footerY, 2);
          }
        } else {
          footerY = screenHeight - this.footerSprites[1].height;
          this.footerSprites[1].draw(graphics, 0, footerY, 0);
          this.footerSprites[0].draw(graphics, 0, footerY - this.footerSprites[0].height, 0);
          this.footerSprites[2].draw(graphics, 20, footerY, 0);
          this.footerSprites[2].draw(graphics, screenWidth - 20, footerY, 2);
          if (boostEnabled) {
            selectedEl = this.footerSprites[3].width;
            this.footerSprites[3].draw(graphics, (screenWidth >> 1) - selectedEl, footerY, 0);
            this.footerSprites[3].draw(graphics, (screenWidth >> 1) + selectedEl, footerY, 2);
          }
        }
      }

      // The frame counter only advances when riders exist, because an empty list returns before
      // anything is drawn.
      ++this.frameCount;
    }
  }

  public final void setLanguage(String language) {
    // An empty code falls back to English and records "en". An unrecognised code loads no strings
    // but is still stored. A null argument throws here.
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

  private void processKeys(int mask) {

    // Game over takes priority over the open menu, which takes priority over the confirm dialog.
    // Only one branch handles keys per call.
    if (gameOver) {

      if (MenuScreen.dialogMode == 2) {
        // Animation 92 is started by the transitions below. When it stops advancing, the mode
        // becomes -1 and the menu list takes over.
        if (!this.advanceAnimation(92, mask)) {
          MenuScreen.dialogMode = -1;
        }
      }

      // Each action accepts two or three key codes, all tested against mask 63.
      if (isKeyHeld((byte) 6, (byte) 63) || isKeyHeld((byte) 24, (byte) 63)) {
        this.hudPanel.handleKey(2);
      }

      if (isKeyHeld((byte) 1, (byte) 63) || isKeyHeld((byte) 18, (byte) 63)) {
        this.hudPanel.handleKey(1);
      }

      if (isKeyHeld((byte) 2, (byte) 63) || isKeyHeld(keyCodeA, (byte) 63)) {
        this.hudPanel.handleKey(4);
      }

      if (isKeyHeld((byte) 5, (byte) 63) || isKeyHeld(keyCodeB, (byte) 63)) {
        this.hudPanel.handleKey(8);
      }

      if (isKeyHeld((byte) 8, (byte) 63) || isKeyHeld((byte) 21, (byte) 63) || isKeyHeld((byte) 27, (byte) 63)) {
        this.hudPanel.handleKey(16);
        this.buttonPressed = true;
      }

      if (isKeyHeld((byte) 29, (byte) 63)) {
        this.hudPanel.handleKey(32);
      }

      if (isKeyHeld((byte) 27, (byte) 63)) {
        this.hudPanel.handleKey(64);
      }

      // The soft-key selection depends on the hud state, so it is refreshed after every key pass.
      if (this.gameOver) {
        if (this.hud.getState() == 4 || this.hud.getState() == 7) {
          setSelection(38, 34);
        } else {
          setSelection(25, 34);
        }
      }

    } else if (this.isMenuOpen) {

      // Animation 90 plays once and then hands over to 91, which keeps advancing while the dialog
      // is shown.
      if (MenuScreen.dialogMode == 0) {
        if (!this.advanceAnimation(90, mask)) {
          MenuScreen.dialogMode = 1;
        }
      } else if (MenuScreen.dialogMode == 1) {
        this.advanceAnimation(91, mask);
      }

      // Key 29 switches straight to the game-over menu. It stops audio and starts animation 92 in
      // mode 2, which line 409 then advances.
      if (isKeyHeld((byte) 29, (byte) 63)) {
        this.gameOver = true;
        this.hudPanel.updateSoftKeys();
        this.isMenuOpen = false;
        this.dialog = null;
        audioPlayer.stop();
        MenuScreen.dialogMode = 2;
        this.startAnimation(92, 7169, 5);
      } else if (isKeyHeld((byte) 6, (byte) 63) || isKeyHeld((byte) 24, (byte) 63)) {
        this.dialog.scroll(2);
      } else if (isKeyHeld((byte) 1, (byte) 63) || isKeyHeld((byte) 18, (byte) 63)) {
        this.dialog.scroll(1);
      }

    } else if (this.confirmVisible) {

      if (MenuScreen.dialogMode == 0) {
        if (!this.advanceAnimation(90, mask)) {
          MenuScreen.dialogMode = 1;
        }
      } else if (MenuScreen.dialogMode == 1) {
        this.advanceAnimation(91, mask);
      }

      if (isKeyHeld((byte) 29, (byte) 63)) {
        this.gameOver = true;
        this.hudPanel.updateSoftKeys();
        MenuScreen.dialogMode = 2;
        this.startAnimation(92, 7169, 5);
        this.confirmVisible = false;
      } else if (isKeyHeld((byte) 27, (byte) 63)) {
        this.gameOver = false;
        layoutPanels();
        this.confirmVisible = false;
        isHurting = false;
        if (this.hud.getState() == 5) {
          this.nextState = 5;
        } else if (this.hud.getState() == 3) {
          this.nextState = 6;
        }
      } else {
        // Without a deciding key, the dialog and its flags are left unchanged.
        return;
      }

      // The dialog is only dropped after one of the two keys above was handled.
      this.dialog = null;
    }

  }
}
