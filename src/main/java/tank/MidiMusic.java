/*
 * Wraps a MIDI resource in a Player that the constructor realizes and sets to loop. play starts
 * it, and setVolume sets the level and then stops playback at 0 or restarts it otherwise, so 0
 * acts as mute. If creation fails, player or volume stays null and both methods return without
 * effect.
 */
package tank;

import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class MidiMusic implements PlayerListener 
{
  private javax.microedition.media.Player player;
  private VolumeControl volume;
  public MidiMusic(String midiName) 
  {
	  InputStream is;
	  is = this.getClass().getResourceAsStream(midiName);
	  if(is == null){
		  System.out.println("Error happens: InputStream not found " + midiName);
	  }
    try 
    {
    	player = Manager.createPlayer(is, "audio/midi");
      player.realize();
      player.addPlayerListener(this);
      // Replays the piece up to 9999 times.
      player.setLoopCount(9999);
      volume = (VolumeControl)((Controllable)player).getControl("VolumeControl");
    } 
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }
  /**
   * Registered as listener in the constructor, but events are ignored.
   */
  public void playerUpdate(Player player, String event, Object eventData) 
  {
  }
  public final void play()
  {
    if (player == null) return;
    try 
    {
      player.start();
    } 
    catch (MediaException e) 
    {
      e.printStackTrace();
    }
  }
  public final void setVolume(int level) 
  {
   if (volume == null) return;
   volume.setLevel(level);
   try {
       // A level of 0 stops playback; any other level starts it again unless it is already
       // running, and any exception is swallowed.
       if (volume.getLevel() == 0) {
           player.stop();
       } else if (volume.getLevel() != 0) {
           // 400 = Player.STARTED
           if(player.getState() != 400) {
               play();
           }
       }
   } catch (Exception e) { }
  }
}
