package sun.audio;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Stand-in for the JDK's old sun.audio.AudioPlayer (gone from JDK 17; no sound hardware here):
 * one shared thread that reads each started stream at the 8 kHz, 8-bit rate and writes the bytes to
 * the device file the setting {@code audioplayer.device} names (as /dev/audio), or drops them.
 */
public class AudioPlayer extends Thread
{
    public static final AudioPlayer player = new AudioPlayer();

    private final Vector streams = new Vector();

    private volatile OutputStream device;

    private AudioPlayer()
    {
        super("Audio Player");
        setDaemon(true);
        super.start();
    }

    public synchronized void start(InputStream in)
    {
        String name = System.getProperty("audioplayer.device");
        if (device == null && name != null)
        {
            try
            {
                device = new FileOutputStream(name);
            }
            catch (IOException e)
            {
            }
        }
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
                    int n = ((InputStream)current[i]).read(block, 0, block.length);
                    if (device != null && n > 0)
                    {
                        device.write(block, 0, n);
                    }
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
