// Stand-in for a sound card, for machines without one (a virtual display, CI): a Java Sound mixer
// whose lines play nothing, but take their data at the pace a real device would, so that Minim's
// players run in real time. Java Sound falls back to it only when no real device takes the line.
package nullsound;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.BooleanControl;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

public class NullMixerProvider extends MixerProvider {

  static final Mixer.Info INFO = new Mixer.Info("Null sound device", "The Invasion", "plays nothing, in real time", "1") {};
  static final Line.Info LINE = new DataLine.Info(SourceDataLine.class, new AudioFormat[] {
      new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED,
          AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false)},
      AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);

  public Mixer.Info[] getMixerInfo() {
    return new Mixer.Info[] {INFO};
  }

  public Mixer getMixer(Mixer.Info info) {
    if (!INFO.equals(info)) {
      throw new IllegalArgumentException(String.valueOf(info));
    }
    return new NullMixer();
  }

  /** The lines' common parts: open state and no listeners. */
  static abstract class NullLine implements Line {
    boolean open;

    public void open() {
      open = true;
    }

    public void close() {
      open = false;
    }

    public boolean isOpen() {
      return open;
    }

    public Control[] getControls() {
      return new Control[0];
    }

    Control find(Control.Type type) {
      for (Control control : getControls()) {
        if (control.getType() == type) {
          return control;
        }
      }
      return null;
    }

    public boolean isControlSupported(Control.Type type) {
      return find(type) != null;
    }

    public Control getControl(Control.Type type) {
      Control control = find(type);
      if (control == null) {
        throw new IllegalArgumentException("no " + type);
      }
      return control;
    }

    /**
     * Listeners are dropped here, unlike Java Sound's own lines, which send OPEN, CLOSE, START and
     * STOP events to them; no listener is ever notified.
     */
    public void addLineListener(LineListener listener) {
    }

    public void removeLineListener(LineListener listener) {
    }
  }

  static class NullMixer extends NullLine implements Mixer {
    public Mixer.Info getMixerInfo() {
      return INFO;
    }

    public Line.Info getLineInfo() {
      return new Line.Info(Mixer.class);
    }

    public Line.Info[] getSourceLineInfo() {
      return new Line.Info[] {LINE};
    }

    public Line.Info[] getTargetLineInfo() {
      return new Line.Info[0];
    }

    public Line.Info[] getSourceLineInfo(Line.Info info) {
      return isLineSupported(info) ? getSourceLineInfo() : getTargetLineInfo();
    }

    public Line.Info[] getTargetLineInfo(Line.Info info) {
      return new Line.Info[0];
    }

    public boolean isLineSupported(Line.Info info) {
      return info.matches(LINE);
    }

    public Line getLine(Line.Info info) {
      if (!isLineSupported(info)) {
        throw new IllegalArgumentException(String.valueOf(info));
      }
      return new PlayingLine();
    }

    // it gives out any number of lines, but claims one, so that Java Sound takes a real device first
    public int getMaxLines(Line.Info info) {
      return isLineSupported(info) ? 1 : 0;
    }

    /**
     * Java Sound's Mixer.getSourceLines lists the source lines open on the mixer, but this one
     * always lists none, even while PlayingLines it handed out are open.
     */
    public Line[] getSourceLines() {
      return new Line[0];
    }

    public Line[] getTargetLines() {
      return new Line[0];
    }

    public void synchronize(Line[] lines, boolean maintainSync) {
      throw new IllegalArgumentException("no synchronization");
    }

    public void unsynchronize(Line[] lines) {
    }

    public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
      return false;
    }
  }

  /** A line that drops what is written, as fast as a device would play it. */
  static class PlayingLine extends NullLine implements SourceDataLine {
    AudioFormat format;
    int bufferFrames;
    long written;
    long playedBeforeStart;
    long startNanos;
    boolean running;
    final Control[] controls = {
        new FloatControl(FloatControl.Type.MASTER_GAIN, -80, 6, 0.01f, -1, 0, "dB") {},
        new BooleanControl(BooleanControl.Type.MUTE, false) {}};

    public Line.Info getLineInfo() {
      return LINE;
    }

    public Control[] getControls() {
      return controls;
    }

    public void open(AudioFormat format, int bufferSize) {
      this.format = format;
      bufferFrames = bufferSize / format.getFrameSize();
      open();
    }

    public void open(AudioFormat format) {
      open(format, (int) format.getFrameRate() / 2 * format.getFrameSize());
    }

    /** Frames the device has played by now: never more than it was given. */
    synchronized long played() {
      long played = playedBeforeStart;
      if (running) {
        played += (long) ((System.nanoTime() - startNanos) / 1e9 * format.getFrameRate());
        if (played > written) {
          playedBeforeStart = written;
          startNanos = System.nanoTime();
          played = written;
        }
      }
      return played;
    }

    public int write(byte[] data, int offset, int length) {
      int frames = length / format.getFrameSize();
      synchronized (this) {
        written += frames;
      }
      // like a device, block while the buffer is full
      for (long ahead; open && (ahead = ahead()) > 0; ) {
        try {
          Thread.sleep(running ? Math.max(1, (long) (ahead * 1000 / format.getFrameRate())) : 10);
        } catch (InterruptedException e) {
          break;
        }
      }
      return frames * format.getFrameSize();
    }

    synchronized long ahead() {
      return written - bufferFrames - played();
    }

    public synchronized void start() {
      if (!running) {
        startNanos = System.nanoTime();
        running = true;
      }
    }

    public synchronized void stop() {
      playedBeforeStart = played();
      running = false;
    }

    public void drain() {
      while (running && played() < written) {
        try {
          Thread.sleep(1);
        } catch (InterruptedException e) {
          return;
        }
      }
    }

    public synchronized void flush() {
      written = played();
    }

    public boolean isRunning() {
      return running;
    }

    public boolean isActive() {
      return running;
    }

    public AudioFormat getFormat() {
      return format;
    }

    public int getBufferSize() {
      return bufferFrames * format.getFrameSize();
    }

    public int available() {
      return (int) -ahead() * format.getFrameSize();
    }

    public int getFramePosition() {
      return (int) played();
    }

    public long getLongFramePosition() {
      return played();
    }

    public long getMicrosecondPosition() {
      return (long) (played() * 1e6 / format.getFrameRate());
    }

    public float getLevel() {
      return AudioSystem.NOT_SPECIFIED;
    }
  }
}
