/*
 * Plays one MIDI resource at a time: play closes any current player, then creates, realizes and
 * prefetches a new one and applies the volume, and loop later starts it repeating. The public
 * volume field is scaled by 25 into a VolumeControl level.
 */
package src;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer {
    Player player = null;
    public int volume;
    private VolumeControl volumeControl = null;

    /**
     * stop runs first so the previous player is closed before its reference is replaced.
     */
    public final void play(String resource) {
        stop();
        try {
            this.player = Manager.createPlayer(getClass().getResourceAsStream(resource), "audio/midi");
            if (this.player != null && this.player.getState() != Player.CLOSED) {
                this.player.realize();
                this.player.prefetch();
            }
            applyVolume();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void applyVolume() {
        if (this.player != null) {
            this.volumeControl = (VolumeControl) this.player.getControl("VolumeControl");
            // For example, volume 4 gives level 100, the top of the VolumeControl range of 0 to
            // 100.
            this.volumeControl.setLevel(this.volume * 25);
        }
    }

    public final void loop() {
        // A volume of zero or less closes the player instead of starting it, so play must be
        // called again before music can resume.
        if (this.volume <= 0) {
            stop();
            return;
        }
        try {
            if (this.player != null && this.player.getState() == Player.PREFETCHED) {
                this.player.setLoopCount(-1);
                this.player.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void stop() {
        if (this.player != null) {
            this.player.close();
            this.player = null;
        }
    }
}
