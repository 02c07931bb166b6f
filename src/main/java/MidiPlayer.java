/*
 * Loads four MIDI clips from resources into memory once, then plays one at a time through a single
 * MMAPI Player that is rebuilt from the cached bytes on every start. Playback happens only when
 * the first entry of RaceCanvas2.settings is nonzero. Each start stops and closes the previous
 * player, and release() frees it so the next start begins from scratch.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer {
    /**
     * Sized to the clip count, but the methods here only use slot 0, so at most one clip plays at
     * a time.
     */
    private Player[] players;
    private PlayerListener listener;
    private boolean ready = false;
    private final String[] clipNames = {"title", "menu", "gamewin", "gamelose"};
    private static boolean defaultOn = true;
    public static boolean musicEnabled = true;
    private byte[][] clipData;
    private int[] clipLengths;

    public MidiPlayer() {
        this.clipData = new byte[this.clipNames.length][];
        // Byte sizes of the four .mid resources, in clipNames order; each buffer is allocated at
        // this size, so a longer resource is cut off and a shorter one leaves zero bytes at the
        // end.
        this.clipLengths = new int[]{16788, 14828, 2877, 3552};
        this.listener = new PlayerListener() {
            public void playerUpdate(Player player, String event, Object eventData) {
            }
        };
        this.players = new Player[this.clipNames.length];
        for (int i = 0; i < this.clipNames.length; ++i) {
            try {
                InputStream istream = this.getClass().getResourceAsStream("/" + this.clipNames[i] + ".mid");
                this.clipData[i] = new byte[this.clipLengths[i]];
                int filled = 0;
                int read;
                // read may return fewer bytes than asked, so the loop continues until the buffer
                // is full or read returns -1; any exception is swallowed and the next clip is
                // still loaded.
                while (filled < this.clipLengths[i] && (read = istream.read(this.clipData[i], filled, this.clipLengths[i] - filled)) > 0) {
                    filled += read;
                }
                istream.close();
            } catch (Exception ex) {
            }
        }
    }

    public void playClip(int clip, int repeat) {
        this.startClip(clip, repeat);
    }

    public void playClipFlagged(int clip, int repeat, boolean flag) {
        this.startClip(clip, repeat);
    }

    public void startClip(int clip, int repeat) {
        if (RaceCanvas2.settings[0] != 0) {
            try {
                // Indexes of 4 or above fall outside clipData and skip playback entirely.
                if (clip < this.clipData.length) {
                    // The previous player is stopped and closed first so its resources are freed
                    // before a new one is created from the cached bytes.
                    this.stopClip();
                    if (this.players[0] != null) {
                        this.players[0].close();
                    }
                    this.players[0] = Manager.createPlayer(new ByteArrayInputStream(this.clipData[clip]), "audio/midi");
                    // prefetch acquires resources before start; the volume is set to 60 on the
                    // VolumeControl 0 to 100 scale before starting.
                    this.players[0].prefetch();
                    this.players[0].addPlayerListener(this.listener);
                    ((VolumeControl)this.players[0].getControl("VolumeControl")).setLevel(60);
                    this.players[0].start();
                }
            } catch (Exception ex) {
            }
        }
    }

    public void stopClip() {
        if (this.players[0] != null) {
            try {
                this.players[0].stop();
            } catch (Exception ex) {
            }
        }
    }

    public void release() {
        this.stopClip();
        // Closing and nulling lets the next startClip skip the close and build a new player.
        if (this.players[0] != null) {
            this.players[0].close();
            this.players[0] = null;
        }
    }
}
