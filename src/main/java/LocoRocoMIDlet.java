/*
 * Runs the game as a MIDlet: the first startApp reads application properties into static settings,
 * creates the GameScene canvas, makes it current, posts command 2 and starts a game thread running
 * the scene. Later startApp calls only resume the canvas, pauseApp hides it, and destroyApp posts
 * command 3 so the scene shuts down.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class LocoRocoMIDlet extends MIDlet
{
  public static boolean softkeyReversed = false;
  public static boolean upsellEnabled;
  public static String upsellUrl;
  public static boolean useDoubleBuffer = false;
  public static boolean ignoreNotify = false;
  public static int idleThreshold = 0;

  public static byte leftKeyCode = 0;
  public static byte rightKeyCode = 0;
  
  private volatile boolean started;
  private GameScene gameCanvas;

  public void startApp()
  {
    if (started)
    {
      gameCanvas.showNotify();
      return;
    }

    int wtype = 0;
    try
    {
      // A missing or non-numeric property makes parseInt throw, leaving the type at 0, so the
      // upsell and soft-key settings below are skipped.
      wtype = Integer.parseInt(getAppProperty("Glu-Wap-Type"));
    }
    catch (Exception e) {}
    
    if (wtype == 2)
    {
      String upsell;
      if ((upsell = getAppProperty("Glu-Upsell-Enabled")) != null && upsell.equalsIgnoreCase("true"))
      {
        // upsellUrl takes the property even when it is absent; the flag is set only when a URL
        // exists.
        if ((upsellUrl = getAppProperty("Glu-Upsell-URL")) != null)
        {
          upsellEnabled = true;
        }
      }
      
      String softkeyReverse;
      if ((softkeyReverse = getAppProperty("Glu-Softkey-Reverse")) != null && softkeyReverse.equalsIgnoreCase("true"))
      {
        softkeyReversed = true;
      }
      else
      {
        softkeyReversed = false;
      }
    }

    String value;
    if ((value = getAppProperty("Glu-Canvas-Variance")) != null)
    {
      try
      {
        // A signed offset added to the current height; an unparsable value leaves it unchanged.
        GameScreen.screenHeight += Integer.parseInt(value);
      }
      catch (Exception e) {} // ignore
    }

    if ((value = getAppProperty("Glu-Use-Double-Buffer")) != null && value.equalsIgnoreCase("true"))
    {
      useDoubleBuffer = true;
    }
    else
    {
      useDoubleBuffer = false;
    }

    if ((value = getAppProperty("Glu-Ignore-Notify")) != null && value.equalsIgnoreCase("true"))
    {
      ignoreNotify = true;
    }
    else
    {
      ignoreNotify = false;
    }

    if ((value = getAppProperty("Glu-Idle-Threshold")) != null)
    {
      try
      {
        // An absent property leaves the threshold as it was; an unparsable one resets it to 0.
        idleThreshold = Integer.parseInt(value);
      }
      catch (Exception e)
      {
        idleThreshold = 0;
      }
    }

    try
    {
      // Both codes share one try, so if either is missing or outside -128..127, both fall back to
      // -6 and -7.
      leftKeyCode = Byte.parseByte(getAppProperty("Glu-Left-Key-Code"));
      rightKeyCode = Byte.parseByte(getAppProperty("Glu-Right-Key-Code"));
    }
    catch (Exception e)
    {
      // fall back to the default soft key codes
      leftKeyCode = GameScreen.keyLeftCode;
      rightKeyCode = GameScreen.keyRightCode;
    }

    started = true;
    
    gameCanvas = new GameScene(this);
    Display.getDisplay(this).setCurrent(gameCanvas);
    gameCanvas.postCommand(2);

    // The class lock and null check stop a second thread from starting while one is already
    // recorded.
    synchronized (GameScene.class)
    {
      if (GameScene.gameThread == null)
      {
        GameScene.gameThread = new Thread(gameCanvas);
        GameScene.gameThread.start();
      }
    }
  }

  public void pauseApp()
  {
    gameCanvas.hideNotify();
  }

  public void destroyApp(boolean unconditional)
  {
    gameCanvas.postCommand(3);
  }
}
