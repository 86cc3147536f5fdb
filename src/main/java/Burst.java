import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * A 20-particle spark effect. Each particle takes 6 ints: x, y, vx, vy, style and a sprite offset.
 * Positions and speeds are 12-bit fixed point relative to the center.
 */
public final class Burst
{
    private GameScene owner;

    private int[] particles;

    private int duration = 1500;
    private int elapsed;
    private Random random;

    static Sprite [] sprites;

    private int centerX = 0;
    private int centerY = 0;
    private int style = 0;

    // --- Constructor ---
    public Burst(GameScene owner)
    {
        this.owner = owner;
    }

    // --- Spark sprite loader ---
    public static void loadSprites(GameScene world)
    {
        if (sprites == null)
            sprites = GameScene.loadSprites(2056);
    }

    // --- Launch a new burst ---
    public final void start(int time, int x, int y, int w, int h)
    {
        duration = time;
        elapsed  = 0;
        random   = new Random();
        random.setSeed(System.currentTimeMillis());

        // Particle data (20 particles * 6 values)
        particles = new int[20 * 6];

        // Style 0..3 is fixed, style 4 picks one per particle
        style = Math.abs(random.nextInt()) % 5;
        
        // Random position offset
        centerX = x + random.nextInt() % (w / 2);
        centerY = y + random.nextInt() % (h / 2);

        for (int i = 0; i < 20; i++)
        {
            // Velocity values at 12-bit fixed-point
            particles[i * 6 + 2] = random.nextInt() % 81920 * 3;
            particles[i * 6 + 3] = -(Math.abs(random.nextInt() % 81920)) * 3;
            
            // Per-particle style (random when style is 4)
            if(style == 4) particles[i * 6 + 4] = Math.abs(random.nextInt()) % 4;
            else particles[i * 6 + 4] = style;
        }
        
        // Lazy sprite loading
        if (sprites == null) loadSprites(owner);        
    }

    // --- Update burst motion & despawn ---
    public final boolean update(int dt)
    {
        elapsed += dt;        
 
        for(int p=0; p<20; p++)
        {
            // Position update (fixed-point)
            particles[p*6] += (particles[p*6+2] * dt) / 1000;
            particles[p*6+1] += (particles[p*6+3] * dt) / 1000;

            // Gravity (downward)
            particles[p*6+3] += (60 * 4096 * dt) / 1000;
       
            // Radial distance scaled into a sprite index offset (steps of 5)
            particles[p*6+5] = ((Math.abs(particles[p*6]) + Math.abs(particles[p*6+1])) << 2) / 4096 / 200 * 5;
        }

        // Returns true once the burst has run past its duration, so the caller can drop it.
        if(elapsed > duration) return true;
        else return false;
    }

    // --- Draw particles ---
    public final void draw(Graphics g)
    {
        for(int i=0; i<20; i++)
        {
            // Sprite index depends on (style + radial offset)
            sprites[particles[i*6+4]+particles[i*6+5]].draw(g, centerX + (particles[i*6] >> 12), centerY + (particles[i*6+1] >> 12), 0);
        }
    }
}
