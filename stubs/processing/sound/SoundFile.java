// Stand-in for SoundFile of the Processing Sound library, which no package registry serves.
// It has only the members TheInvasion calls and hands the real work on to Minim.
package processing.sound;

import ddf.minim.AudioPlayer;
import ddf.minim.Minim;
import processing.core.PApplet;

public class SoundFile {

  AudioPlayer player;

  public SoundFile(PApplet parent, String path) {
    player = new Minim(parent).loadFile(path);
  }

  public void play() {
    player.rewind();
    player.play();
  }

  public boolean isPlaying() {
    return player.isPlaying();
  }

  // amp is linear (0 is silent, 1 is full); the line takes decibels
  public void amp(float amp) {
    player.setGain(20 * (float) Math.log10(amp));
  }
}
