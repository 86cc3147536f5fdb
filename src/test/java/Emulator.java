import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs the MIDlet in MicroEmulator's headless mode inside the test JVM (each test class has a JVM
 * of its own) and reads and drives the game through its own members.
 */
final class Emulator
{
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    /** The last URL the MIDlet asked the platform to open; the platform then asks it to exit. */
    static String requestedUrl;
    /** The device size the next start uses. */
    static String width = "360";
    static String height = "480";

    interface Action
    {
        void run() throws Exception;
    }

    /** Starts the MIDlet with the shipped JAD's attributes plus the given "Name: value" lines. */
    static GameScene start(String... properties) throws Exception
    {
        return start(null, properties);
    }

    /**
     * As Headless.main does, with beforeStart run once the emulator (and its record stores) is up
     * and before the MIDlet starts.
     */
    static GameScene start(Action beforeStart, String... properties) throws Exception
    {
        // A copy lets each test add attributes without touching the shipped JAD; it is deleted
        // when the JVM exits.
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        java.io.BufferedReader in = new java.io.BufferedReader(new java.io.FileReader("src/main/jad/game.jad"));
        for (String line; (line = in.readLine()) != null;)
            out.write(line + "\n");
        in.close();
        // Extra properties go after the shipped lines.
        for (String p : properties)
            out.write(p + "\n");
        out.close();
        Headless app = new Headless();
        Common emulator = (Common) get(app, "emulator");
        // Record stores are kept in memory, so each run starts with none saved.
        emulator.initParams(new java.util.ArrayList<String>(java.util.Arrays.asList("--usesystemclassloader", "--rms", "memory", "--resizableDevice",
            width, height, "--propertiesjad", jad.getPath(), "LocoRocoMIDlet")),
            new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
            J2SEDevice.class);
        // The context is swapped after initParams and before initMIDlet, so every platformRequest
        // of the MIDlet reaches the proxy.
        EmulatorContext context = (EmulatorContext) get(emulator, "emulatorContext");
        set(emulator, "emulatorContext", java.lang.reflect.Proxy.newProxyInstance(Emulator.class.getClassLoader(),
            new Class[]{EmulatorContext.class}, (proxy, method, args) -> {
                if (method.getName().equals("platformRequest"))
                {
                    requestedUrl = (String) args[0];
                    // TRUE tells the MIDlet it must exit before the request is served.
                    return Boolean.TRUE;
                }
                // Every other call goes to the real context unchanged.
                return method.invoke(context, args);
            }));
        if (beforeStart != null)
            beforeStart.run();
        emulator.initMIDlet(true);
        waitFor("the game scene", () -> GameScene.getInstance() != null, 10000);
        return GameScene.getInstance();
    }

    interface Condition
    {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition condition, long millis) throws Exception
    {
        long end = System.currentTimeMillis() + millis;
        // The condition is checked before the deadline, so one already true returns at once and a
        // last check runs after time is up. An exception thrown by the condition ends the wait.
        while (!condition.holds())
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    static Object get(Object target, String name) throws Exception
    {
        // A Class target means a static field. Only fields declared by that exact class are found,
        // not inherited ones.
        Field f = field(target instanceof Class ? (Class<?>) target : target.getClass(), name);
        return f.get(target instanceof Class ? null : target);
    }

    static int getInt(Object target, String name) throws Exception
    {
        return ((Number) get(target, name)).intValue();
    }

    static boolean getBool(Object target, String name) throws Exception
    {
        return (Boolean) get(target, name);
    }

    static void set(Object target, String name, Object value) throws Exception
    {
        Field f = field(target instanceof Class ? (Class<?>) target : target.getClass(), name);
        f.set(target instanceof Class ? null : target, value);
    }

    private static Field field(Class<?> c, String name) throws Exception
    {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object call(Object target, String name, Object... args) throws Exception
    {
        // Takes the first method with that name and argument count. getDeclaredMethods returns no
        // set order, so overloads with the same count are not told apart.
        for (Method m : target.getClass().getDeclaredMethods())
        {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length)
            {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static LocoRocoMIDlet midlet()
    {
        return GameScene.gameMidlet;
    }

    static int music(GameScene scene) throws Exception
    {
        return getInt(scene.audioPlayer, "current");
    }

    static int phase(GameScene scene) throws Exception
    {
        return getInt(scene, "phase");
    }

    /** Waits until the game is in the phase. */
    static void waitPhase(GameScene scene, int phase, long millis) throws Exception
    {
        waitFor("phase " + phase, () -> phase(scene) == phase, millis);
    }

    /** Presses and releases a key over a few frames, as a player does. */
    static void press(GameScene scene, int keyCode) throws Exception
    {
        scene.keyPressed(keyCode);
        // The pauses give the game loop time to see the key down and then up.
        Thread.sleep(120);
        scene.keyReleased(keyCode);
        Thread.sleep(120);
    }

    static void hold(GameScene scene, int keyCode, long millis) throws Exception
    {
        scene.keyPressed(keyCode);
        Thread.sleep(millis);
        scene.keyReleased(keyCode);
        Thread.sleep(120);
    }

    static void tap(GameScene scene, int x, int y) throws Exception
    {
        scene.pointerPressed(x, y);
        Thread.sleep(120);
        scene.pointerReleased(x, y);
        Thread.sleep(120);
    }

    static int screen(GameScene scene) throws Exception
    {
        MenuScreen menu = scene.hudPanel;
        return menu == null ? -1 : menu.currentMenu();
    }

    /** From the first start to the main menu: answers the sound question and skips the intro. */
    static void toMainMenu(GameScene scene, boolean sound) throws Exception
    {
        waitFor("the sound question", () -> screen(scene) == 10 && getInt(MenuScreen.class, "dialogMode") == -1, 15000);
        Thread.sleep(300);
        // The left soft key answers with sound on, the right one with sound off.
        press(scene, sound ? LEFT_SOFT : RIGHT_SOFT);
        waitFor("the intro", () -> screen(scene) == 8, 8000);
        // FIRE is pressed until the main menu, screen 2, shows.
        while (screen(scene) != 2)
        {
            press(scene, FIRE);
            Thread.sleep(300);
        }
    }

    /** From the main menu with no progress: starts the first level and skips its cutscene. */
    static void startFirstLevel(GameScene scene) throws Exception
    {
        press(scene, FIRE);
        waitPhase(scene, 3, 8000);
        Thread.sleep(300);
        press(scene, RIGHT_SOFT);
        waitPhase(scene, 2, 15000);
    }

    /** Moves the menu selection to the item with this id on the current page and selects it. */
    static void choose(GameScene scene, int id) throws Exception
    {
        MenuList menu = scene.hudPanel.menu;
        // Goes to the top first, so the search down covers the whole page.
        while (menu.selectedItem > 0)
            press(scene, UP);
        while (menu.getSelectedId() != id)
        {
            // At the last item without a match the search fails instead of wrapping round.
            if (menu.selectedItem == menu.itemCount - 1)
                throw new AssertionError("no item " + id + " on page " + menu.getPage());
            press(scene, DOWN);
        }
        press(scene, FIRE);
    }

    static int dialogMode() throws Exception
    {
        return getInt(MenuScreen.class, "dialogMode");
    }

    /** Waits until a dialog of the menu is open. */
    static void waitDialog(GameScene scene, int screen) throws Exception
    {
        waitFor("dialog " + screen, () -> screen(scene) == screen && dialogMode() == 1, 5000);
    }

    static String[] softKeys(GameScene scene) throws Exception
    {
        return (String[]) get(scene, "softKeyLabels");
    }

    /** Writes a record store the way the game does: one record holding the bytes. */
    static void writeRecord(int id, byte[] data) throws Exception
    {
        javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore(String.valueOf(id), true);
        // addRecord always adds, so writing the same id twice leaves two records.
        store.addRecord(data, 0, data.length);
        store.closeRecordStore();
    }

    static byte[] readRecord(int id) throws Exception
    {
        return (byte[]) GameScene.loadRecord(id);
    }

    /** Record stores that refuse every write, as a full storage does. */
    static void fullStorage() throws Exception
    {
        // Needs the emulator running, so call it from a beforeStart action or later.
        Common emulator = (Common) org.microemu.MIDletBridge.getMicroEmulator();
        org.microemu.RecordStoreManager real = emulator.getRecordStoreManager();
        emulator.setRecordStoreManager((org.microemu.RecordStoreManager) java.lang.reflect.Proxy.newProxyInstance(
            Emulator.class.getClassLoader(), new Class[]{org.microemu.RecordStoreManager.class}, (proxy, method, args) -> {
                // Only opens that may create a store fail; stores that already exist still open
                // and read.
                if (method.getName().equals("openRecordStore") && (Boolean) args[1])
                    throw new javax.microedition.rms.RecordStoreFullException();
                return method.invoke(real, args);
            }));
    }

    /** In play with Glu-Cheats-Enable: the left soft key ends the level, its release skips to the results. */
    static void finishLevel(GameScene scene) throws Exception
    {
        scene.keyPressed(LEFT_SOFT);
        waitFor("the goal", () -> getBool(scene, "goalReached"), 3000);
        scene.keyReleased(LEFT_SOFT);
        waitPhase(scene, 9, 5000);
    }

    /** A level record of a level that was played: a time of 5 s, all else 0. */
    static final byte[] PLAYED = {0, 0, 19, -120, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /** Trial mode with the demo URL, from the menu's Play demo through the level select into the first level. */
    static GameScene startDemoLevel(String... more) throws Exception
    {
        // The three trial-mode properties come first, then the extra ones.
        String[] properties = new String[3 + more.length];
        properties[0] = "Glu-Wap-Type: 2";
        properties[1] = "Glu-Demo-Enabled: true";
        properties[2] = "Glu-Demo-URL: http://localhost/buy";
        System.arraycopy(more, 0, properties, 3, more.length);
        GameScene scene = start(properties);
        toMainMenu(scene, false);
        // Item 16 opens dialog 20, whose left soft key leads to the level select.
        choose(scene, 16);
        waitDialog(scene, 20);
        press(scene, LEFT_SOFT);
        waitFor("the level select", () -> screen(scene) == 11, 3000);
        press(scene, FIRE);
        waitPhase(scene, 3, 8000);
        press(scene, RIGHT_SOFT);
        waitPhase(scene, 2, 15000);
        return scene;
    }
}
