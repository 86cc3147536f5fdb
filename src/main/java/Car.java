import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A lift car that raises a seated rider, holds it, flings it off, then falls back. State values: 0
 * rest, 4 boarding wait, 1 rising, 2 apex hold, 5 launch, 3 falling.
 */
public final class Car
{
    // ---------------------------------------------------------------------
    // COORDINATE CACHES
    // ---------------------------------------------------------------------
    private static final int centerX = GameScreen.clipWidth  >> 1;
    private static final int centerY = GameScreen.clipHeight >> 1;

    // Riders checked against this car
    private static Vector riders;

    // ---------------------------------------------------------------------
    // Car state (Loop)
    // ---------------------------------------------------------------------
    int x;                       // X position (world space, fixed-point)
    int y;                       // Y position (world space, fixed-point)
    private int groundY;         // Ground Y level (fixed-point)

    private int state = 0;       // Car state machine
    private int altitude;
    private int stateTime;

    private boolean attached = false;

    // ---------------------------------------------------------------------
    // Wheels
    // ---------------------------------------------------------------------
    private int radius = 15;     // Wheel radius

    // ---------------------------------------------------------------------
    // Car geometry
    // ---------------------------------------------------------------------
    private int[][] shape;       // Car shape (triangle list)
    private static final int[][] shapeData = 
    {
        /* Three points per triangle */
        {-36, -67}, { -6, -90}, {-1, -52},
        {-4, -60},  { 16, -87}, {40, -62},
        {8, -22}, {-7, -22}, {3, -27},
        {3, -27}, {-7, -22}, {-2, -27},
        {6, -12}, {8, -22}, {12, -13},
        {8, 23},  {-7, 23},  {3, 28},
        {3, 28},  {-7, 23},  {-2, 28},
        {6, 13},  {8, 23},   {12, 14},
        {-5, 13}, {-7, 23},  {-11, 14},
        {-5, -12},{-7, -22}, {-11, -13},
        {-4, -13},{-11, -13},{-11, 14},
        {5, -13}, {12, -13}, {12, 14},
        {12, 14}, {5, 14},   {8, -13},
        {-11, 14},{-4, 14},  {-7, -13},
        {-7, 23}, {8, 23},   {8, -22},
        {8, -22}, {-7, -22}, {-7, 23},
        {12, -13},{14, 3},   {12, 14},
        {-11, -13},{-13, 3}, {-11, 14}
    };

    // World reference (camera position)
    private static GameScene world;

    // ---------------------------------------------------------------------
    // Constructor
    // ---------------------------------------------------------------------
    public Car(int positionX, int groundYLevel)
    {
        // Convert to fixed-point
        x = positionX << 12;
        groundY = groundYLevel << 12;

        // Start car slightly above ground
        y = groundY - (50 << 12);

        // Wheel radius at 100%
        radius = (radius * 100) / 100;
    }

    public static void setScene(GameScene scene){ world = scene; }
    public static void setRiders(Vector list){ riders = list; }

    // ---------------------------------------------------------------------
    // UPDATE LOOP
    // ---------------------------------------------------------------------
    public final void update(int dt, int liftId)
    {
        // Optimization: If the car is far from the camera (+/- screen width),
        // exit immediately to save CPU cycles.
        if(Math.abs((x >> 12) - world.cameraX) > GameScreen.screenWidth) return;

        // This expects at least one entry in riders; an empty vector throws here.
        Rider rider = (Rider)riders.elementAt(0);

        // -----------------------------
        // Always check rider occupant
        // -----------------------------
        if(riders.size() == 1)
        {
            if(Math.abs(x - rider.x) < (50 << 12))
            {
                // A landed rider in mode 6 goes back to mode 0 and the car falls back
                if(rider.landed && rider.state() == 6)
                {
                    rider.setState(0);
                    state = 3;
                }

                // Rider and car y are both 12-bit fixed point here, unlike the pixel camera check
                // above.
                if((rider.y + rider.radius) <= (y))
                    rider.setLiftRelation(0, x);
                else   
                    rider.setLiftRelation(2, x);
            }
            else    
                rider.setLiftRelation(3, x);
            
            // A rider coming down onto the car mounts it
            if(rider.getLastRelation() == 0 && rider.getLiftRelation() == 2 && rider.velY > 0 && rider.state() != 9)
            {
                rider.setState(6);
                rider.setLiftRelation(1, x);
                rider.setLiftId(liftId);
                state = 4; stateTime = 0;
            }

            if(rider.state() == 6)
            {
                rider.seated = true;
                rider.detached = false;
                attached = true;
            }
        } 
        else{
            for(int i = 0; i < riders.size(); i++)
            {
                rider = (Rider)riders.elementAt(i);
                rider.setLiftRelation(3, x);
            }
        }

        // Only continue when the rider carries this lift's id
        if(rider.getLiftId() != liftId) return;

        // Not attached: fall back
        if(!attached) state = 3;

        // =====================
        // 0 : NORMAL
        // =====================
        if(state == 0)
        {
            // With a single rider in mode 6, keep it on the car.
            if(riders.size() == 1)
            {
                rider = (Rider)riders.elementAt(0);

                // Only correct if rider is locked to the car
                if(rider.state() == 6)
                {
                    // Keep rider above car
                    rider.y = y - rider.radius;

                    // Kill downward motion
                    if(rider.velY > 0) rider.velY = 0;

                    // Smoothly follow car X
                    rider.x += (x - rider.x) >> 1;
                    rider.drift = 0;

                    // Damp rotation over time
                    if(rider.swing != 0) rider.swing -= rider.swing / 5;
                }
            }
        }
        // =====================
        // 1 : RISING
        // =====================
        else if(state == 1)
        {
            // Car rises at constant vertical speed
            y -= ((5 * dt) << 12) / 100;

            for(int i = 0; i < riders.size(); i++)
            {
                rider = (Rider)riders.elementAt(i);

                // Only correct if rider is locked to the car
                if(rider.state() == 6)
                {
                    // Keep rider above car
                    rider.y = y - rider.radius;

                    // Kill downward motion
                    if(rider.velY > 0) rider.velY = 0;

                    // Smoothly follow car X
                    rider.x += (x - rider.x) >> 1;
                    rider.drift = 0;

                    // Damp rotation over time
                    if(rider.swing != 0) rider.swing -= rider.swing / 5;
                }
            }

            // Transition when reaching max up height
            if(y <= groundY - (100 << 12)){ state = 2; stateTime = 0; }
        }
        // =====================
        // 5 : CRASH FLIGHT
        // =====================
        else if(state == 5)
        {
            // Powerful upward bounce (time-based physics): 45 px per 35 ms frame, in proportion to dt
            y -= (1612800 << 2) / (35 * 35) * dt;

            if(riders.size() == 1)
            {
                rider = (Rider)riders.elementAt(0);
                rider.moveTo(rider.x, rider.y);

                // Crash apex reached
                if(y <= groundY - (200 << 12))
                {
                    if(rider.state() == 6)
                    {
                        // Keep rider above car
                        rider.y = y - rider.radius;
                        rider.x += (x - rider.x) >> 1;
                        rider.moveTo(rider.x, rider.y);
                      
                        // Kill downward motion
                        if(rider.velY > 0) rider.velY = 0;

                        // Launch rider with crash force
                        rider.velY = -15000 + (35 * (dt - 35));

                        // Detach rider
                        rider.setState(0);
                        rider.released = rider.seated = false;

                        // Damp rotation over time
                        if(rider.swing != 0) rider.swing -= rider.swing / 5;
                    }

                    state = 3; // Start recovery descent
                }
                else{
                    // Keep rider glued during bounce
                    if(rider.state() == 6)
                    {
                        rider.y = y - rider.radius;
                        if(rider.velY > 0) rider.velY = 0;
                        rider.x += (x - rider.x) >> 1;
                        rider.drift = 0;
                    }
                }
            }
        }
        // =====================
        // 4 : DAMAGED HOLD
        // =====================
        else if(state == 4)
        {
            stateTime += dt;
            if(stateTime >1500 &&               // Wait 1500 ms from the moment of hit to the moment of launch.
                riders.size() == 1 && 
                ((Rider)riders.elementAt(0)).state() ==  6)
                    state = 1;

            for(int i = 0; i < riders.size(); i++)
            {
                rider = (Rider)riders.elementAt(i);

                // Only correct if rider is locked to the car
                if(rider.state() == 6)
                {
                    // Keep rider above car
                    rider.y = y - rider.radius;

                    // Kill downward motion
                    if(rider.velY > 0) rider.velY = 0;

                    // Smoothly follow car X
                    rider.x += (x - rider.x) >> 1;
                    rider.drift = 0;

                    // Damp rotation over time
                    if(rider.swing != 0) rider.swing -= rider.swing / 5;
                }
            }

        }
        // =====================
        // 2 : APEX HOLD
        // =====================
        else if(state == 2)
        {
            stateTime += dt;

            if(stateTime > 2000){ state = 5;}// Trigger crash flight after 2000 ms
          
            // With a single rider in mode 6, keep it on the car.
            if(riders.size() == 1)
            {
                rider = (Rider)riders.elementAt(0);

                // Only correct if rider is locked to the car
                if(rider.state() == 6)
                {
                    // Keep rider above car
                    rider.y = y - rider.radius;

                    // Kill downward motion
                    if(rider.velY > 0) rider.velY = 0;

                    // Smoothly follow car X
                    rider.x += (x - rider.x) >> 1;
                    rider.drift = 0;

                    // Damp rotation over time
                    if(rider.swing != 0) rider.swing -= rider.swing / 5;
                }
            }
        }
        // =====================
        // 3 : FALLING BACK
        // =====================
        else if(state == 3)
        {
            attached = false;

            // Car falls downward until landing
            y += ((25 * dt) << 12) / 100;

            // The resting height matches the constructor: 50 px above groundY.
            if(y >= groundY - (50 << 12))
            {
                y = groundY - (50 << 12); // Land on ground
                state = 0;                // Return to normal state
            }
        }

        // A rider in mode 9 sends the car back down.
        if(riders.size() == 1 && 
           ((Rider)riders.elementAt(0)).state() ==  9 && 
            state != 0) state = 3;
    }

    // ---------------------------------------------------------------------
    // DRAW
    // ---------------------------------------------------------------------
    public final void draw(Graphics g, int cameraX, int cameraY)
    {
        // Calculate car height above ground
        altitude = (groundY - y) >> 12;

        // Cache rotation trigonometry
        int sin = Trig.sin(GameScene.cameraAngle);
        int cos = Trig.cos(GameScene.cameraAngle);

        // Convert car world position to camera-relative screen position
        int relX = (x >> 12) - cameraX;
        int relY = (y >> 12) - cameraY;

        // ---------------------------------------------------------------------
        // 1) CHASSIS — Rotated corner points
        // ---------------------------------------------------------------------
        int wX = ((relX - 50) * cos - (relY + 15) * sin) >> 12;
        int wY = ((relX - 50) * sin + (relY + 15) * cos) >> 12;
        wX += centerX; wY += centerY;

        int xX = ((relX + 50) * cos - (relY + 15) * sin) >> 12;
        int xY = ((relX + 50) * sin + (relY + 15) * cos) >> 12;
        xX += centerX; xY += centerY;

        int yX = ((relX - 50) * cos - (relY + altitude) * sin) >> 12;
        int yY = ((relX - 50) * sin + (relY + altitude) * cos) >> 12;
        yX += centerX; yY += centerY;

        int zX = ((relX + 50) * cos - (relY + altitude) * sin) >> 12;
        int zY = ((relX + 50) * sin + (relY + altitude) * cos) >> 12;
        zX += centerX; zY += centerY;

        // Sprite anchors and further corners
        int aX = ((relX - 21) * cos - (relY + 35) * sin) >> 12;
        int aY = ((relX - 21) * sin + (relY + 35) * cos) >> 12;
        aX += centerX; aY += centerY;

        int bX = ((relX + 21) * cos - (relY + 35) * sin) >> 12;
        int bY = ((relX + 21) * sin + (relY + 35) * cos) >> 12;
        bX += centerX; bY += centerY;

        int cX = ((relX - 35) * cos - (relY) * sin) >> 12;
        int cY = ((relX - 35) * sin + (relY) * cos) >> 12;
        cX += centerX; cY += centerY;

        int mX = ((relX + 35) * cos - (relY) * sin) >> 12;
        int mY = ((relX + 35) * sin + (relY) * cos) >> 12;
        mX += centerX; mY += centerY;

        int vX = ((relX + 35) * cos - (relY + 15) * sin) >> 12;
        int vY = ((relX + 35) * sin + (relY + 15) * cos) >> 12;
        vX += centerX; vY += centerY;

        int qX = ((relX - 35) * cos - (relY + 15) * sin) >> 12;
        int qY = ((relX - 35) * sin + (relY + 15) * cos) >> 12;
        qX += centerX; qY += centerY;

        g.setColor(0xAAAA00);

        // Main body triangles
        GameScene.drawTriangle(g, wX, wY, xX, xY, zX, zY);
        GameScene.drawTriangle(g, wX, wY, yX, yY, zX, zY);

        // Upper body triangles
        GameScene.drawTriangle(g, cX, cY, mX, mY, zX, zY);
        GameScene.drawTriangle(g, cX, cY, yX, yY, zX, zY);

        // Wheels as filled circles
        g.fillArc(vX-(radius), vY-(radius), radius<<1, radius<<1, 0, 360);
        g.fillArc(qX-(radius), qY-(radius), radius<<1, radius<<1, 0, 360);

        // ---------------------------------------------------------------------
        // 2) SPRITES
        // ---------------------------------------------------------------------
        GameScene.creatureSprites[4].draw(g, aX, aY, 0);
        GameScene.creatureSprites[4].draw(g, bX, bY, 0);
        GameScene.creatureSprites[5].draw(g, aX, aY, 0);
        GameScene.creatureSprites[5].draw(g, bX, bY, 0);

        // ---------------------------------------------------------------------
        // 3) SHAPE TRIANGLES (Polygonal)
        // ---------------------------------------------------------------------
        aX = relX;
        aY = relY + 94;

        bX = (aX * cos - aY * sin) >> 12;
        bY = (aX * sin + aY * cos) >> 12;
        xX = bX + centerX;
        // Only xX and yY are used below as the shape origin, 94 px under the car; the other corner
        // values are no longer needed.
        yY = bY + centerY;

        shape = shapeData;
        g.setColor(0xAAAA00);
        int xA, yA, xB, yB, xC, yC;
        for(int t = 0; t < shape.length; t += 3)
        {
            // The first two triangles use the body color, the rest dark red.
            if(t == 6) g.setColor(0x660000);
            // Adding 1 << 11 before >> 12 rounds to the nearest pixel instead of flooring.
            xA = (shape[t][0] * cos - shape[t][1] * sin + (0x01 << 11)) >> 12;
            yA = (shape[t][0] * sin + shape[t][1] * cos + (0x01 << 11)) >> 12;
            xB = (shape[t +1][0] * cos - shape[t +1][1] * sin + (0x01 << 11)) >> 12;
            yB = (shape[t +1][0] * sin + shape[t +1][1] * cos + (0x01 << 11)) >> 12;
            xC = (shape[t +2][0] * cos - shape[t +2][1] * sin + (0x01 << 11)) >> 12;
            yC = (shape[t +2][0] * sin + shape[t +2][1] * cos + (0x01 << 11)) >> 12;
            GameScene.drawTriangle(g, xA + xX, yA + yY, xB + xX, yB + yY, xC + xX, yC + yY);
        }
    }
}
