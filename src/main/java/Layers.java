import java.util.Vector;

/**
 * What a rider can be bound to and carried by: a point in 20.12 fixed point that a bound rider
 * sticks to (Rider.stickToCarrier) instead of moving on its own.
 */
public final class Layers
{
    private static Vector riders;
    /**
     * The carried point, in 20.12 fixed point like the riders' x and y.
     */
    public int x, y;

    public static void init(Vector list)
    {
        riders = list;
    }
}
