import java.util.Vector;

/**
 * What a rider can be bound to and carried by. (Skeleton; its behaviour comes with the level.)
 */
public final class Layers
{
    private static Vector riders;

    public static void init(Vector list)
    {
        riders = list;
    }
}
