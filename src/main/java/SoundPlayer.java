/*
 * Keeps a fixed set of MMAPI players, loaded from resources into the first free slot and addressed
 * by slot index. play deallocates every loaded player before starting the chosen one, which stops
 * any other sound.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer
{

    public Player[] players;

    /**
     * A count of zero or less gives five slots.
     */
    public SoundPlayer( int cnt )
    {
        if ( cnt <= 0 )
        {
            cnt = 5;
        }
        players = new Player[cnt];
    }

    /**
     * Returns the slot used, or -1 when every slot is taken or creation fails. If only realize
     * fails, the created player stays in its slot.
     */
    public final int load( String fName, String type )
    {
        int i = 0;
        for (; i < players.length; i++)
        if ((players[i] == null)) break;
        
        if ( i < players.length )
        {
            try
            {
                players[i] = Manager.createPlayer(getClass().getResourceAsStream("/" + fName), type);
                players[i].realize();
            }
            catch ( Exception e )
            {
                System.out.println( "Exception loading sound:" + fName + ",type=" + type );
                e.printStackTrace();
                i = -1;
            }
        }
        else i = -1;
        return i;
    }

    public final void play( int i, int loopCount, int level )
    {
        try {
            if ( players[i] == null )
            {
                System.out.println( "Sound at:" + i + "is null!!!" );
                return;
            }
            // A player already started is left running. Otherwise start() prefetches it again
            // after the deallocation, and VolumeControl clamps the level to 0..100.
            if ( players[i].getState() != Player.STARTED )
            {
                releaseAll();
		players[i].setLoopCount( loopCount );
                VolumeControl vc = (VolumeControl)players[i].getControl("VolumeControl");
                if ( vc != null ) vc.setLevel( level );
                players[i].start();
            }
            System.out.println( "Sound played blaaa" );
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void release( int i )
    {
        try {
            players[i].deallocate();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The slots keep their players, so load never reuses them.
     */
    public final void releaseAll()
    {
        for ( int i = 0; i < players.length; i++ )
        {
            if ( players[i] != null )
            {
                release( i );
            }
        }
    }
}
