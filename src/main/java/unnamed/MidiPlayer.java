/*
 * Loads a MIDI resource into a media Player and prepares it at construction, so start only has to
 * begin playback. Each instance plays at most once; close releases the player, after which start
 * does nothing.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class MidiPlayer
{
    private Player player;

    private InputStream is;

    private boolean started;

    public MidiPlayer(String filename, int loopCount)
    {
        try
        {
            is = this.getClass().getResourceAsStream(filename);
            player = Manager.createPlayer(is, "audio/midi");
            // Any exception here is printed and swallowed, so a failed setup can leave player null
            // and make start and close no-ops.
            if(player == null)
            {
                return;
            }
            player.setLoopCount(1);
            player.realize();
            player.prefetch();
            started = false;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public final void start()
    {
        if (player == null)
            return;
        if (!started)
        {
            try
            {
                System.out.println("**********statrt");
                // Set before starting, so a start that throws is not retried.
                started = true;
                player.start();
            }
            catch (MediaException e)
            {
                e.printStackTrace();
            }
        }
    }

    public final void close()
    {
        if (player != null)
            player.close();
        player = null;
    }

}
