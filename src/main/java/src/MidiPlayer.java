/*
 * Plays one MIDI resource at a time through the MMAPI. load closes any previous player, then
 * creates, realizes and prefetches a new one. playLooped starts it looping only while volume is
 * above zero, and stop closes and drops it.
 */
package src;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer {
   Player player = null;
   /**
    * Multiplied by 25 for VolumeControl's 0..100 level range, so 4 gives full volume.
    */
   public int volume;
   private VolumeControl volumeControl = null;

   public final void load(String resource) {
      this.stop();

      try {
         this.player = Manager.createPlayer(this.getClass().getResourceAsStream(resource), "audio/midi");
         // Realize and prefetch bring the player to prefetched, which playLooped requires.
         if (this.player != null && this.player.getState() != Player.CLOSED) {
            this.player.realize();
            this.player.prefetch();
         }

         this.applyVolume();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public final void applyVolume() {
      if (this.player != null) {
         this.volumeControl = (VolumeControl)this.player.getControl("VolumeControl");
         this.volumeControl.setLevel(this.volume * 25);
      }

   }

   public final void playLooped() {
      // A volume of zero closes the player, so load must run again before music can play.
      if (this.volume <= 0) {
         this.stop();
      } else {
         try {
            if (this.player != null && this.player.getState() == Player.PREFETCHED) {
               // A loop count of -1 repeats indefinitely.
               this.player.setLoopCount(-1);
               this.player.start();
            }
         } catch (Exception e) {
            e.printStackTrace();
         }

      }
   }

   public final void stop() {
      if (this.player != null) {
         this.player.close();
         this.player = null;
      }

   }
}
