import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The music player: a few slots, each holding one track loaded by resource id (WAV). A track asked
 * for with play starts on the game thread's next run. Where no sound device answers, the tracks
 * stay silent and only the slot that should be playing is kept.
 */
public final class MusicPlayer
{
    private final GameScene scene;
    private final Player[] players;
    private int requested = -1;
    /** The slot that is playing, -1 for none. */
    int current = -1;

    public MusicPlayer(GameScene scene, int slots)
    {
        this.scene = scene;
        this.players = new Player[slots];
    }

    /** The active player is the scene's music player, run once a frame. */
    public final void setActive(boolean active)
    {
        scene.musicPlayer = active ? this : null;
    }

    /** loops is how many times the track plays, -1 for ever; the last argument is not used. */
    public final void load(int slot, int id, int loops, int unused)
    {
        // The slot's old track is closed first, so a failed load leaves the slot empty.
        unload(slot);
        byte[] data = SpriteLoader.readBytes(id);
        if (data == null)
            return;
        try
        {
            Player player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
            player.realize();
            player.setLoopCount(loops);
            players[slot] = player;
        }
        catch (Throwable silent)
        {
        }
    }

    public final void play(int slot)
    {
        // Only the last request before run counts.
        requested = slot;
    }

    public final void run()
    {
        if (requested < 0)
            return;
        int slot = requested;
        // stop also clears the request, so each play starts its track only once.
        stop();
        current = slot;
        // A slot beyond the array, or one without a track, plays nothing.
        if (slot < players.length && players[slot] != null)
        {
            try
            {
                players[slot].start();
            }
            catch (Throwable silent)
            {
            }
        }
    }

    public final void stop()
    {
        requested = -1;
        if (current >= 0 && current < players.length && players[current] != null)
        {
            try
            {
                players[current].stop();
            }
            catch (Throwable silent)
            {
            }
        }
        current = -1;
    }

    /** Closes the track in a slot, or in every slot for -1. */
    public final void unload(int slot)
    {
        for (int i = 0; i < players.length; i++)
        {
            if ((slot == -1 || slot == i) && players[i] != null)
            {
                // Closing the playing slot stops it first, which sets current back to -1.
                if (i == current)
                    stop();
                players[i].close();
                players[i] = null;
            }
        }
    }
}
