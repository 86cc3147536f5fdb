import javax.microedition.lcdui.Graphics;

/**
 * A level object that acts on its own: bounds {x, y, trigger radius}, a state that the level sets
 * when a rider comes within reach, a per-frame update and two drawing passes.
 */
public interface Actor
{
    void release();

    /**
     * Returns {x, y, reach} in whole pixels; a rider wakes the actor once it is within reach plus
     * its own radius.
     */
    int[] getBounds();

    void draw(Graphics g, int cameraX, int cameraY, int angle);

    void drawOverlay(Graphics g, int cameraX, int cameraY, int angle);

    void update(int dt);

    int getState();

    void setState(int state);
}
