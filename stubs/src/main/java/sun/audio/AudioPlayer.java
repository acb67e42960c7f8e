package sun.audio;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Stand-in for the JDK's old sun.audio.AudioPlayer (gone from JDK 17; no sound hardware here):
 * one shared thread that reads each started stream at the 8 kHz, 8-bit rate and drops the bytes.
 */
public class AudioPlayer extends Thread
{
    public static final AudioPlayer player = new AudioPlayer();

    private final Vector streams = new Vector();

    private AudioPlayer()
    {
        super("Audio Player");
        setDaemon(true);
        super.start();
    }

    public void start(InputStream in)
    {
        streams.addElement(in);
    }

    public void stop(InputStream in)
    {
        streams.removeElement(in);
    }

    public void run()
    {
        byte[] block = new byte[160];
        while (true)
        {
            try
            {
                Thread.sleep(20);
                Object[] current = streams.toArray();
                for (int i = 0; i < current.length; i++)
                {
                    ((InputStream)current[i]).read(block, 0, block.length);
                }
            }
            catch (InterruptedException e)
            {
                return;
            }
            catch (IOException e)
            {
            }
        }
    }
}
