/*
 * Builds a full-screen game canvas, sizes static layout values from the real display, and routes
 * numbered commands and key presses for the shared GameScene. Until the constructor runs, the
 * layout fields hold their 360 by 480 defaults. postCommand ignores everything once the scene is
 * exiting, runs command 3 and any other command besides 1 and 2 through handleCommand, and leaves
 * 1 and 2 in the scene's thread state.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas
{
  public static int screenWidth = 360;
  public static int screenHeight = 480;
  public static int clipWidth = screenWidth;
  public static int clipHeight = screenHeight;
  public static int gridLeft;
  public static int gridRight;
  public static int playHeight;
  public static int bottomBarHeight = 35;
  /**
   * The default height gives 10 + (212 >> 4) = 23; the shift rounds down, so a 220-pixel screen
   * gets 10 - 3 = 7.
   */
  public static int rowSpacing = 10 + ((screenHeight - 268) >> 4);

  public GameScreen()
  {
    super(false);
    // Full-screen mode is set before getWidth and getHeight are read, so the sizes cover the whole
    // display.
    setFullScreenMode(true);

    screenWidth = getWidth();
    screenHeight = getHeight();
    clipWidth = screenWidth;
    clipHeight = screenHeight;
    // gridLeft and gridRight sit symmetrically about the centre: a 240-pixel width gives 80 and
    // 160.
    gridLeft = (screenWidth >> 1) - 40;

    if (screenHeight < 350)
    {
      bottomBarHeight -= 10;
    }
    
    playHeight = screenHeight - bottomBarHeight;
    gridRight = screenWidth - gridLeft;
    rowSpacing = 10 + ((screenHeight - 268) >> 4);
  }

  public static byte keyLeftCode = -6;
  public static byte keyRightCode = -7;

  public static final byte[] keyCodeMap = new byte[64];
  static
  {
    // The soft-key slots copy keyLeftCode and keyRightCode when the class loads, so later writes
    // to those fields do not reach the table.
    keyCodeMap[27] = keyLeftCode;
    keyCodeMap[29] = keyRightCode;
    keyCodeMap[1] = -1;
    keyCodeMap[2] = -3;
    keyCodeMap[5] = -4;
    keyCodeMap[6] = -2;
    keyCodeMap[8] = -5;
    keyCodeMap[10] = '*';
    keyCodeMap[3] = '#';
    keyCodeMap[16] = '0';
    keyCodeMap[17] = '1';
    keyCodeMap[18] = '2';
    keyCodeMap[19] = '3';
    keyCodeMap[20] = '4';
    keyCodeMap[21] = '5';
    keyCodeMap[22] = '6';
    keyCodeMap[23] = '7';
    keyCodeMap[24] = '8';
    keyCodeMap[25] = '9';
  }

  public final int mapGameAction(int keyCode)
  {
    // Each directional game action, and fire, comes back as the value in a fixed keypad slot, so
    // LEFT returns '4' (52); keys with no such action pass through unchanged.
    switch (getGameAction(keyCode))
    {
      case Canvas.UP:
        return keyCodeMap[18];

      case Canvas.DOWN:
        return keyCodeMap[24];

      case Canvas.LEFT:
        return keyCodeMap[20];

      case Canvas.RIGHT:
        return keyCodeMap[22];

      case Canvas.FIRE:
        return keyCodeMap[21];

      default:
        return keyCode;
    }
  }

  public void handleCommand(int command)
  {
    if (command == 3)
    {
      if (GameScene.getInstance().exiting)
      {
        return;
      }

      // Stops the scene, then any music player, before asking the platform to destroy the MIDlet.
      GameScene.getInstance().stop();
      if (GameScene.getInstance().musicPlayer != null)
      {
        GameScene.getInstance().musicPlayer.stop();
      }

      GameScene.gameMidlet.notifyDestroyed();
    }

    if ((command == 0) || (command == 1) || (command == 2))
    {
      // Commands 0 to 2 force a full redraw, reset frame timing and forget held keys.
      GameScene.getInstance().fullRepaint = true;
      GameScene.getInstance().resetTiming = true;
      GameScene.getInstance().clearKeyStates();
    }
  }

  // codes 1 and 2 are stored with their time for later processing;
  // all other codes are handled right away
  
  public final void postCommand(int command)
  {
    if (GameScene.getInstance().exiting)
    {
      return;
    }

    if (command == 3)
    {
      handleCommand(command);
      return;
    }

    if ((command == 1) || (command == 2))
    {
      GameScene.getInstance().threadState = command;
      GameScene.getInstance().lastTickMillis = System.currentTimeMillis();
    }
    else
    {
      handleCommand(command);
    }
  }

  public void paint(Graphics g)
  {
    // The off-screen buffer is what a frame drew; MicroEmulator shows it only through paint.
    super.paint(g);
  }
}
