/*
 * Plays a timed backdrop sequence in which each stage animates an inclusive range of engine
 * animation slots, adds each slot's per-frame movement into the shared positions array, and paints
 * those slots over a stage-specific backdrop. start must run before update or paint: it loads the
 * sprite sheets and image, picks the tables for the mode (four stages for mode 0, two otherwise),
 * starts every slot's animation and sets each stage's duration. update moves to the next stage
 * once its ticks pass the limit and sets finished after the last stage or on a key press. paint
 * draws nothing once finished, and release drops the image and sprite sheets.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Background
{

    /**
     * Index into stageLimits, stageRanges and stageOffsets; it reaches the stage count only as the
     * signal to finish.
     */
    private int stage;
    /**
     * Duration of each stage, in the same units as the dt passed to update.
     */
    private int[] stageLimits;
    /**
     * Accumulated x,y pairs, one pair per animation slot, laid out stage after stage.
     */
    private int[] positions;
    private boolean finished = false;
    /**
     * Inclusive first and last animation slot animated and drawn in each stage.
     */
    private int[][] stageRanges;
    /**
     * Index in positions where a stage's first pair sits: the previous offset plus twice the
     * previous stage's slot count. In mode 0 the stages have 3, 6, 10 and 6 slots, giving offsets
     * 0, 6, 18 and 38 and 50 ints in all.
     */
    private int[] stageOffsets;
    private int stageTicks;
    private Image background;
    private Sprite[] skyTiles;
    private Sprite[] groundTiles;
    /**
     * Set by paint to the sheet for the current stage and passed to drawSprites.
     */
    private Sprite[] currentTiles;
    private GameScene engine;
    private int mode;

    public Background(GameScene engine)
    {
        this.engine = engine;
    }

    public final void release()
    {
        background = null;
        Trig.freeSprites(groundTiles);
        Trig.freeSprites(skyTiles);
    }

    public final void start(int mode)
    {
        this.mode = mode;
        skyTiles = SpriteLoader.loadSheet(3074);
        groundTiles = SpriteLoader.loadSheet(3075);
        background = SpriteLoader.loadImage(8198);

        engine.loadAnimSet(3072);
        engine.loadAnimSet(3073);

        // Mode 0 sets up four stages; any other mode falls through to the two-stage setup below.
        if (mode == 0)
        {
            stageLimits = new int[4];
            positions = new int[50];
            stageRanges = new int[][]{{49, 51}, {52, 57}, {58, 67}, {68, 73}};
            stageOffsets = new int[]{0, 6, 18, 38};

            engine.startAnim(49, 3072, 0);
            engine.startAnim(50, 3072, 1);
            engine.startAnim(51, 3072, 2);
            engine.startAnim(52, 3073, 0);
            engine.startAnim(53, 3073, 1);
            engine.startAnim(54, 3073, 2);
            engine.startAnim(55, 3073, 3);
            engine.startAnim(56, 3073, 4);
            engine.startAnim(57, 3073, 5);
            engine.startAnim(58, 3072, 3);
            engine.startAnim(59, 3072, 4);
            engine.startAnim(60, 3072, 5);
            engine.startAnim(61, 3072, 6);
            engine.startAnim(62, 3072, 7);
            engine.startAnim(63, 3072, 8);
            engine.startAnim(64, 3072, 9);
            engine.startAnim(65, 3072, 10);
            engine.startAnim(66, 3072, 11);
            engine.startAnim(67, 3072, 12);
            engine.startAnim(68, 3073, 6);
            engine.startAnim(73, 3073, 7);
            engine.startAnim(69, 3073, 8);
            engine.startAnim(70, 3073, 9);
            engine.startAnim(71, 3073, 10);
            engine.startAnim(72, 3073, 11);

            // Starting at Integer.MIN_VALUE and taking Math.max over each value leaves the
            // largest, so stage 0 lasts 5900 (from 5300, 5900 and 5400).
            stageLimits[0] = Integer.MIN_VALUE;
            stageLimits[0] = Math.max(stageLimits[0], 17200 - 11900);
            stageLimits[0] = Math.max(stageLimits[0], 20400 - 14500);
            stageLimits[0] = Math.max(stageLimits[0], 18000 - 12600);

            // Largest entry is 11051, so this stage lasts 11051.
            stageLimits[1] = Integer.MIN_VALUE;
            stageLimits[1] = Math.max(stageLimits[1], 12000 - 7999);
            stageLimits[1] = Math.max(stageLimits[1], 11051);
            stageLimits[1] = Math.max(stageLimits[1], 11051);
            stageLimits[1] = Math.max(stageLimits[1], 11051);
            stageLimits[1] = Math.max(stageLimits[1], 11051);
            stageLimits[1] = Math.max(stageLimits[1], 4001);

            // Largest entry is 25450 - 13075 = 12375.
            stageLimits[2] = Integer.MIN_VALUE;
            stageLimits[2] = Math.max(stageLimits[2], 24900 - 12625);
            stageLimits[2] = Math.max(stageLimits[2], 24900 - 12625);
            stageLimits[2] = Math.max(stageLimits[2], 12075);
            stageLimits[2] = Math.max(stageLimits[2], 24900 - 12625);
            stageLimits[2] = Math.max(stageLimits[2], 7000 - 2100);
            stageLimits[2] = Math.max(stageLimits[2], 7000 - 2300);
            stageLimits[2] = Math.max(stageLimits[2], 7200 - 3075);
            stageLimits[2] = Math.max(stageLimits[2], 2000);
            stageLimits[2] = Math.max(stageLimits[2], 25450 - 13075);

            // Largest entry is 13295.
            stageLimits[3] = Integer.MIN_VALUE;
            stageLimits[3] = Math.max(stageLimits[3], 15000 - 14000);
            stageLimits[3] = Math.max(stageLimits[3], 13205);
            stageLimits[3] = Math.max(stageLimits[3], 13295);
            stageLimits[3] = Math.max(stageLimits[3], 13245);
            stageLimits[3] = Math.max(stageLimits[3], 13270);
            stageLimits[3] = Math.max(stageLimits[3], 5050);

            finished = false;
            stageTicks = 0;
            stage = 0;
            return;
        }

        // Two stages: slots 74-81 (8 slots, 16 ints from offset 0) and 82-87 (6 slots, 12 ints
        // from offset 16), 28 ints in all.
        stageLimits = new int[2];
        positions = new int[28];
        stageRanges = new int[][]{{74, 81}, {82, 87}};
        stageOffsets = new int[]{0, 16};

        engine.startAnim(74, 3072, 13);
        engine.startAnim(75, 3072, 14);
        engine.startAnim(76, 3072, 15);
        engine.startAnim(77, 3072, 16);
        engine.startAnim(78, 3072, 17);
        engine.startAnim(79, 3072, 18);
        engine.startAnim(80, 3072, 19);
        engine.startAnim(81, 3072, 20);

        engine.startAnim(82, 3073, 12);
        engine.startAnim(83, 3073, 17);
        engine.startAnim(84, 3073, 13);
        engine.startAnim(85, 3073, 14);
        engine.startAnim(86, 3073, 15);
        engine.startAnim(87, 3073, 16);

        // Largest entry is 10900 - 4900 = 6000.
        stageLimits[0] = Integer.MIN_VALUE;
        stageLimits[0] = Math.max(stageLimits[0], 10900 - 4900);
        stageLimits[0] = Math.max(stageLimits[0], 6900 - 4900);
        stageLimits[0] = Math.max(stageLimits[0], 10700 - 4900);
        stageLimits[0] = Math.max(stageLimits[0], 7700 - 4900);
        stageLimits[0] = Math.max(stageLimits[0], 7400 - 4900);
        stageLimits[0] = Math.max(stageLimits[0], 7000 - 4900);
        stageLimits[0] = Math.max(stageLimits[0], 7530 - 4900);
        stageLimits[0] = Math.max(stageLimits[0], 9800 - 4900);

        // Every entry is 4900, so this stage lasts 4900.
        stageLimits[1] = Integer.MIN_VALUE;
        stageLimits[1] = Math.max(stageLimits[1], 9800 - 4900);
        stageLimits[1] = Math.max(stageLimits[1], 9800 - 4900);
        stageLimits[1] = Math.max(stageLimits[1], 9800 - 4900);
        stageLimits[1] = Math.max(stageLimits[1], 9800 - 4900);
        stageLimits[1] = Math.max(stageLimits[1], 9800 - 4900);
        stageLimits[1] = Math.max(stageLimits[1], 9800 - 4900);

        finished = false;
        stageTicks = 0;
        stage = 0;
    }

    public final void update(int dt)
    {
        // The stage advances on the first update after its ticks pass the limit; with a limit of
        // 5900, ticks of exactly 5900 do not yet advance.
        if (stageTicks > stageLimits[stage])
        {
            stage++;
            stageTicks = 0;
        }

        // This check must come after the advance and before the loop, because at stage 4 (mode 0)
        // or 2 (other modes) there is no stageRanges entry to index.
        if (mode == 0)
        {
            if (stage == 4)
            {
                finished = true;
                return;
            }
        }
        else if (stage == 2)
        {
            finished = true;
            return;
        }

        // i walks the stage's slots while j steps through positions two at a time, matching the
        // layout set by stageOffsets.
        for (int i = stageRanges[stage][0], j = stageOffsets[stage]; i <= stageRanges[stage][1]; i++)
        {
            engine.updateAnim(i, dt);

            // deltaX and deltaY come from the updateAnim call just before, so the two must
            // stay in this order.
            positions[j++] += engine.deltaX;
            positions[j++] += engine.deltaY;
        }

        // Ticks are added after animating, so the frame that passes the limit is still drawn in
        // the current stage.
        stageTicks += dt;

        // Any frame can end the sequence early when key code 29 is down; paint then stops drawing.
        if (engine.isKeyDown((byte) 29))
        {
            finished = true;
        }
    }

    public final void paint(Graphics g)
    {
        if (finished)
        {
            return;
        }

        // Stages 0 and 2 fill the screen with a solid colour and use the sky sheet; stages 1 and 3
        // draw the background image and use the ground sheet.
        if (stage == 0)
        {
            g.setColor(0x354e4b);
            g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            currentTiles = skyTiles;
        }
        else if (stage == 1)
        {
            g.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
            // On a screen wider than the image, a second copy placed at the image's width covers
            // the rest of the row.
            if (GameScreen.screenWidth > background.getWidth())
            {
                g.drawImage(background, background.getWidth(), 0, Graphics.LEFT | Graphics.TOP);
            }
            g.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
            g.drawImage(background, 0, background.getHeight(), Graphics.LEFT | Graphics.TOP);
            if (GameScreen.screenWidth > background.getWidth())
            {
                g.drawImage(background, background.getWidth(), 0, Graphics.LEFT | Graphics.TOP);
                g.drawImage(background, background.getWidth(), background.getHeight(),
                    Graphics.LEFT | Graphics.TOP);
            }
            currentTiles = groundTiles;
        }
        else if (stage == 2)
        {
            g.setColor(0x354e4b);
            g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            currentTiles = skyTiles;
        }
        else if (stage == 3)
        {
            g.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
            if (GameScreen.screenWidth > background.getWidth())
            {
                g.drawImage(background, background.getWidth(), 0, Graphics.LEFT | Graphics.TOP);
            }
            currentTiles = groundTiles;
        }

        // Each sprite's y is shifted by screenHeight minus the image height, so positions are
        // measured against the image aligned to the screen bottom; with a 320-high screen and a
        // 240-high image every sprite moves down 80. The image is read here in every stage,
        // including the solid-colour ones.
        for (int i = stageRanges[stage][0], j = stageOffsets[stage]; i <= stageRanges[stage][1]; i++)
        {
            engine.drawSprites(g, currentTiles, i, positions[j], positions[j + 1] + GameScreen.screenHeight - background.getHeight(), 0);
            j += 2;
        }
    }

    public final boolean isFinished()
    {
        return finished;
    }
}
