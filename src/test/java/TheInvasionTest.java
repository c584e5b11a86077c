/*
 * Plays the real game inside one JVM by driving the sketch as a player would. start launches the
 * sketch once and registers Jobs, so lambdas queued by onFrame run on the animation thread before
 * each draw, where game state can be read and changed without racing the sketch. waitFor, frames,
 * press, menu, back, startGame and quit all build on onFrame and on mouse and key events posted at
 * the screen positions of the buttons. The tests share the single sketch and its current gameMode,
 * so NAME_ASCENDING order matters: job01 expects the starting screen, job02 opens the main menu,
 * and from then on each test starts at the main menu and leaves it showing. job08 runs main in a
 * child process, so the EXIT it presses ends that process and not the test run.
 */
import static org.junit.Assert.*;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import processing.core.PApplet;
import processing.core.PConstants;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

/**
 * Starts the real sketch once, as main does, and plays it as a player would: mouse and key events
 * posted to the sketch, the game's state read and changed on its animation thread.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TheInvasionTest {

  /**
   * Set once by start and shared by every test and by main.
   */
  static TheInvasion sketch;
  /**
   * Filled from the test thread and drained on the animation thread, hence a concurrent queue.
   */
  static final ConcurrentLinkedQueue<Runnable> jobs = new ConcurrentLinkedQueue<Runnable>();

  /** Runs the jobs queued before this frame on the animation thread, before draw(). */
  public static class Jobs {
    public void pre() {
      // The count is taken once. A job queued while this loop runs therefore waits for the
      // following frame, including the next one a test thread adds as soon as its previous result
      // arrives. This keeps successive onFrame calls, and so each waitFor poll, one frame apart.
      for (int queued = jobs.size(); queued > 0; queued--) {
        jobs.poll().run();
      }
    }
  }

  @BeforeClass
  public static void start() throws Exception {
    sketch = new TheInvasion();
    // Registered before runSketch, so the hook is in place from the first frame.
    sketch.registerMethod("pre", new Jobs());
    // runSketch starts the sketch's own animation thread and returns, so setup and draw run there,
    // not on the test thread.
    PApplet.runSketch(new String[] {"TheInvasion"}, sketch);
    long deadline = System.currentTimeMillis() + 180_000;
    // Reaching frame 2 means setup is done and at least one frame has been drawn. Only frameCount
    // is read here, so no job is needed.
    while (sketch.frameCount < 2) {
      assertTrue("the sketch did not start", System.currentTimeMillis() < deadline);
      Thread.sleep(100);
    }
  }

  /** Runs the call on the animation thread at the start of the next frame and returns its result. */
  static <T> T onFrame(Callable<T> call) throws Exception {
    CompletableFuture<T> result = new CompletableFuture<T>();
    jobs.add(() -> {
      try {
        result.complete(call.call());
      } catch (Throwable t) {
        // Failures inside the job, such as a failed assert in the lambda, are carried back instead
        // of being lost on the animation thread.
        result.completeExceptionally(t);
      }
    });
    // get rethrows a job's failure wrapped in ExecutionException, which fails the calling test. If
    // no frame runs the job within 60 s, it throws TimeoutException.
    return result.get(60, TimeUnit.SECONDS);
  }

  static void waitFor(String what, Callable<Boolean> condition) throws Exception {
    long deadline = System.currentTimeMillis() + 90_000;
    // Each pass costs one frame, and the condition always runs on the animation thread, between
    // two updates of the game.
    while (!onFrame(condition)) {
      assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
    }
  }

  static void frames(int count) throws Exception {
    // The start value is read on the test thread; for example, at frame 120 a count of 3 waits
    // until frame 123 or later.
    int end = sketch.frameCount + count;
    waitFor(count + " frames", () -> sketch.frameCount >= end);
  }

  static void mouse(int action, float x, float y) {
    // Coordinates are cut to int. The event carries no modifiers, the left button and a click
    // count of 1.
    sketch.postEvent(new MouseEvent(null, System.currentTimeMillis(), action, 0,
        (int) x, (int) y, PConstants.LEFT, 1));
  }

  static void key(int action, char key, int keyCode) {
    sketch.postEvent(new KeyEvent(null, System.currentTimeMillis(), action, 0, key, keyCode, false));
  }

  /** Moves the mouse there and holds the left button down for a few frames, as the menu buttons need. */
  static void press(float x, float y) throws Exception {
    // MOVE comes first so that mouseX and mouseY are already at the button when the press arrives.
    mouse(MouseEvent.MOVE, x, y);
    frames(2);
    mouse(MouseEvent.PRESS, x, y);
    frames(3);
    mouse(MouseEvent.RELEASE, x, y);
    // The closing frames give the release time to take effect before the caller's next event.
    frames(2);
  }

  static void click() throws Exception {
    // No MOVE precedes this, so it clicks wherever the last mouse event left the pointer.
    mouse(MouseEvent.CLICK, sketch.mouseX, sketch.mouseY);
  }

  static void typeKey(char key, int keyCode) {
    // Both events are posted at once, with no frame between them.
    key(KeyEvent.PRESS, key, keyCode);
    key(KeyEvent.RELEASE, key, keyCode);
  }

  static void showing(Class<?> mode) throws Exception {
    waitFor(mode.getSimpleName(), () -> mode.isInstance(sketch.gameMode));
  }

  /** The main menu's buttons, by their offset from the middle of the screen. */
  static final int PLAY = -105, CREDITS = 0, STORY = 35, CONTROLS = 70, EXIT = 105;

  static void menu(int button) throws Exception {
    showing(TheInvasion.MainMode.class);
    // With an 800 by 600 window, PLAY is pressed at (400, 195) and EXIT at (400, 405).
    press(sketch.width / 2, sketch.height / 2 + button);
  }

  static void back() throws Exception {
    // Presses 80 pixels from the right edge and 30 from the bottom.
    press(sketch.width - 80, sketch.height - 30);
  }

  static TheInvasion.GameWorld startGame(boolean multi) throws Exception {
    menu(PLAY);
    showing(TheInvasion.PlayModeMode.class);
    // One eighth of the width left of the middle picks single player, one eighth right picks
    // multiplayer. With a width of 800 that is x = 300 or x = 500.
    press(sketch.width / 2 + (multi ? 1 : -1) * sketch.width / 8, sketch.height / 2);
    if (multi) {
      showing(TheInvasion.PlayMulitplayerMode.class);
      // With a height of 600 this presses (400, 375) on the multiplayer screen.
      press(sketch.width / 2, sketch.height / 2 + sketch.height / 8);
    }
    showing(TheInvasion.TheInvasionGame.class);
    // Read on the test thread once the game mode is seen; the tests then use this world directly.
    return ((TheInvasion.TheInvasionGame) sketch.gameMode).gameWorld;
  }

  static void quit() throws Exception {
    // Presses (64, 15) near the top-left corner; from a running game this must lead back to the
    // main menu.
    press(64, 15);
    showing(TheInvasion.MainMode.class);
  }

  /** Screen position of a point of the game world (16 x 9 meters, origin in the middle). */
  static float[] screen(float x, float y) {
    // World x from -8 to 8 and y from -4.5 to 4.5 map onto 0 to width and 0 to height. For
    // example, (-4, 0) in an 800 by 450 window gives (200, 225).
    return new float[] {(x / 16 + 0.5f) * sketch.width, (y / 9 + 0.5f) * sketch.height};
  }

  @Test
  public void job01StartShowsStartingScreenWithMediaAndMusic() throws Exception {
    // The mode is read through onFrame, so the check waits until the animation thread has run a
    // frame.
    assertTrue(onFrame(() -> sketch.gameMode) instanceof TheInvasion.StartingScreen);
    assertNotNull(sketch.data.menufont);
    assertEquals(8, sketch.data.a_explosion_frames.size());
    assertTrue(sketch.sound);
    waitFor("the menu music", () -> sketch.main_menu_music.isPlaying());
  }

  @Test
  public void job02AnyKeyOpensMainMenu() throws Exception {
    showing(TheInvasion.StartingScreen.class);
    // Any key works here; 'X' is the key code that matches the letter.
    typeKey('x', 'X');
    showing(TheInvasion.MainMode.class);
  }

  @Test
  public void job03MenuButtonHighlightsUnderTheMouse() throws Exception {
    showing(TheInvasion.MainMode.class);
    TheInvasion.MainMode menu = (TheInvasion.MainMode) sketch.gameMode;
    mouse(MouseEvent.MOVE, sketch.width / 2, sketch.height / 2 + CREDITS);
    waitFor("highlight", () -> menu.b4.play == 2);
    assertEquals(0, menu.b1.play);
    // The bottom-left corner is away from every button. Moving there must clear the highlight
    // without changing the mode, which assertSame checks.
    mouse(MouseEvent.MOVE, 10, sketch.height - 10);
    waitFor("no highlight", () -> menu.b4.play == 0);
    assertSame(menu, sketch.gameMode);
  }

  @Test
  public void job04SpeakerMutesAndUnmutesEverySound() throws Exception {
    showing(TheInvasion.MainMode.class);
    // The speaker sits 48 pixels from the right edge and 48 from the top. The same press toggles
    // it both ways.
    press(sketch.width - 48, 48);
    waitFor("muted", () -> !sketch.sound);
    // Two more frames let the change reach every effect and player before they are checked.
    frames(2);
    onFrame(() -> {
      for (TheInvasion.SoundEffect sfx : sketch.soundEffects) {
        assertTrue(sfx.muted);
        assertEquals(0, sfx.sound.amplitude.getLastValue(), 0);
      }
      for (ddf.minim.AudioPlayer player : sketch.audioPlayers) {
        assertTrue(player.isMuted());
      }
      return null;
    });
    press(sketch.width - 48, 48);
    waitFor("unmuted", () -> sketch.sound);
    frames(2);
    onFrame(() -> {
      for (TheInvasion.SoundEffect sfx : sketch.soundEffects) {
        assertFalse(sfx.muted);
      }
      for (ddf.minim.AudioPlayer player : sketch.audioPlayers) {
        assertFalse(player.isMuted());
      }
      // After unmuting, a_explosion's amplitude reads 0.5 again instead of 0.
      assertEquals(0.5f, sketch.a_explosion.sound.amplitude.getLastValue(), 0);
      return null;
    });
  }

  @Test
  public void job05CreditsScrollAndBackReturns() throws Exception {
    menu(CREDITS);
    showing(TheInvasion.CreditsMode.class);
    TheInvasion.CreditsMode credits = (TheInvasion.CreditsMode) sketch.gameMode;
    // The start value is read on the animation thread; a smaller textY later means the text has
    // moved up.
    float textY = onFrame(() -> credits.textY);
    waitFor("scrolling", () -> credits.textY < textY);
    back();
    showing(TheInvasion.MainMode.class);
  }

  @Test
  public void job06StoryShipCrossesAndBackReturns() throws Exception {
    menu(STORY);
    showing(TheInvasion.StoryMode.class);
    TheInvasion.StoryMode story = (TheInvasion.StoryMode) sketch.gameMode;
    float x = onFrame(() -> story.s.x);
    // Waits until story.s.x falls below its first value.
    waitFor("the ship crossing", () -> story.s.x < x);
    back();
    showing(TheInvasion.MainMode.class);
  }

  @Test
  public void job07ControlsAndBackReturns() throws Exception {
    menu(CONTROLS);
    showing(TheInvasion.ControlsMode.class);
    back();
    showing(TheInvasion.MainMode.class);
  }

  /** The EXIT test's child process: starts the game, opens the main menu and presses EXIT. */
  public static void main(String[] args) throws Exception {
    // start is called directly because JUnit is not running in the child, which needs its own
    // sketch.
    start();
    // A space serves as the key that leaves the starting screen.
    typeKey(' ', ' ');
    menu(EXIT);
    // If the EXIT press leaves the process alive for 60 s, it ends with code 3. The parent then
    // sees a failure quickly instead of waiting out its 300 s.
    Thread.sleep(60_000);
    System.exit(3);
  }

  @Test
  public void job08ExitEndsTheProgram() throws Exception {
    String timeout = "jogamp.common.utils.locks.Lock.timeout";
    // The child gets the same JogAmp lock timeout and class path, and runs main above. Its output
    // is discarded so that a full pipe cannot stall it.
    Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
        "-D" + timeout + "=" + System.getProperty(timeout), "-cp", System.getProperty("java.class.path"),
        "TheInvasionTest").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    assertTrue("EXIT did not end the program", child.waitFor(300, TimeUnit.SECONDS));
    // Exit code 0 tells a real EXIT apart from the fallback code 3.
    assertEquals(0, child.exitValue());
  }

  @Test
  public void job09PlayShowsModesAndBackReturns() throws Exception {
    menu(PLAY);
    showing(TheInvasion.PlayModeMode.class);
    back();
    showing(TheInvasion.MainMode.class);
  }

  @Test
  public void job10SinglePlayerLaserDestroysShip() throws Exception {
    TheInvasion.GameWorld world = startGame(false);
    // the autopilot dodging an asteroid frame after frame keeps the ship's vertical boost as it was
    TheInvasion.Spaceship dodging = onFrame(() -> world.spaceships.get(0));
    // Asteroid 0 is read on the test thread.
    TheInvasion.Asteroid near = world.asteroids.get(0);
    float boost = onFrame(() -> dodging.aVert.y);
    // Ten separate onFrame calls mean ten frames of game updates. Before each one, s is placed
    // half a unit right of the asteroid's centre and half its radius below it.
    for (int i = 0; i < 10; i++) {
      onFrame(() -> dodging.s.set(near.s.x + 0.5f, near.s.y + near.radius / 2));
    }
    assertEquals(boost, onFrame(() -> dodging.aVert.y), 0);
    // All checks run in one frame, so they see a single consistent state.
    TheInvasion.Spaceship ship = onFrame(() -> {
      assertFalse(world.isMultiplayer);
      assertEquals(9, world.asteroids.size());
      assertTrue(world.gameObjects.contains(world.planet) && world.gameObjects.contains(world.ufo));
      assertEquals(1, world.spaceships.size());
      assertTrue(world.spaceships.get(0).ai);
      assertFalse(sketch.main_menu_music.isPlaying());
      // a place with a free line of fire from the UFO, away from the planet's pull
      world.spaceships.get(0).s.set(-0.8f, 1.6f);
      return world.spaceships.get(0);
    });
    waitFor("the game music", () -> sketch.ingame_music_level_1.isPlaying());
    float lowestShield = 255;
    // Each pass takes two frames, one to aim and one to read the shield. The loop ends once
    // destroyedSpaceships leaves 0, or fails after 300 passes.
    for (int i = 0; world.destroyedSpaceships == 0; i++) {
      assertTrue("the ship was not destroyed", i < 300);
      float[] aim = onFrame(() -> screen(ship.s.x, ship.s.y));
      // The first pass presses the button; later passes DRAG so it stays held while the aim
      // follows the ship.
      mouse(i == 0 ? MouseEvent.PRESS : MouseEvent.DRAG, aim[0], aim[1]);
      lowestShield = Math.min(lowestShield, onFrame(() -> ship.shield.strength));
    }
    // Since the shield starts at most at 255, a lower value shows the laser wore it down before
    // the ship was destroyed.
    assertTrue(lowestShield < 255);
    mouse(MouseEvent.RELEASE, sketch.mouseX, sketch.mouseY);
    // Waits for a different Spaceship object, the replacement, rather than just a count of 1.
    waitFor("a new ship", () -> world.spaceships.size() == 1 && world.spaceships.get(0) != ship);
    assertTrue(ship.isDestroyed);
    assertEquals(1, world.destroyedSpaceships);
    quit();
  }

  @Test
  public void job11SinglePlayerEndShowsScoreAndKeyReturns() throws Exception {
    TheInvasion.GameWorld world = startGame(false);
    onFrame(() -> {
      // Both end conditions are forced in one frame, so the score seen is exactly 3.
      world.destroyedSpaceships = 3;
      world.planet.damageCounter = world.maxPlanetDamage;
      return null;
    });
    showing(TheInvasion.SingleplayerEndsMode.class);
    assertEquals(3, ((TheInvasion.SingleplayerEndsMode) sketch.gameMode).score);
    typeKey('x', 'X');
    showing(TheInvasion.MainMode.class);
  }

  @Test
  public void job12QuitStopsGameSounds() throws Exception {
    startGame(false);
    quit();
    // Checked on the first frame after the main menu appears.
    onFrame(() -> {
      assertFalse(sketch.ingame_music_level_1.isPlaying());
      assertFalse(sketch.space_ambience_normal.isPlaying());
      assertFalse(sketch.laser_sfx.isPlaying());
      return null;
    });
    waitFor("the menu music", () -> sketch.main_menu_music.isPlaying());
  }

  @Test
  public void job13MultiplayerSliderSetsShipsBetween2And100() throws Exception {
    menu(PLAY);
    showing(TheInvasion.PlayModeMode.class);
    press(sketch.width / 2 + sketch.width / 8, sketch.height / 2);
    showing(TheInvasion.PlayMulitplayerMode.class);
    TheInvasion.PlayMulitplayerMode setup = (TheInvasion.PlayMulitplayerMode) sketch.gameMode;
    // The slider starts at 50.
    waitFor("50 ships", () -> setup.countShips == 50);
    // All drag events are posted without frames between them and are handled in order. The far
    // left and far right must give the limits 2 and 100.
    mouse(MouseEvent.PRESS, sketch.width / 2, sketch.height / 2);
    mouse(MouseEvent.DRAG, sketch.width / 2, sketch.height / 2);
    mouse(MouseEvent.DRAG, 0, sketch.height / 2);
    waitFor("2 ships", () -> setup.countShips == 2);
    mouse(MouseEvent.DRAG, sketch.width, sketch.height / 2);
    waitFor("100 ships", () -> setup.countShips == 100);
    mouse(MouseEvent.RELEASE, sketch.width, sketch.height / 2);
    // The first back leaves the multiplayer setup for the play mode screen; the second returns to
    // the main menu.
    back();
    showing(TheInvasion.PlayModeMode.class);
    back();
    showing(TheInvasion.MainMode.class);
  }

  @Test
  public void job14MultiplayerShipsSteeredFromKeyboard() throws Exception {
    TheInvasion.GameWorld world = startGame(true);
    TheInvasion.Spaceship first = onFrame(() -> {
      assertTrue(world.isMultiplayer);
      // With the slider's default of 50, one ship is in play and 49 are left.
      assertEquals(49, world.spaceshipsLeft);
      assertEquals(25, world.maxPlanetDamage);
      assertEquals(1, world.spaceships.get(0).id);
      assertFalse(world.spaceships.get(0).ai);
      return world.spaceships.get(0);
    });
    // Arrow keys arrive as key CODED with keyCode UP, as Processing delivers them.
    key(KeyEvent.PRESS, (char) PConstants.CODED, PConstants.UP);
    waitFor("ship 1 going up", () -> first.v.y < 0);
    key(KeyEvent.RELEASE, (char) PConstants.CODED, PConstants.UP);
    // Ship 1 must be released before the space brings ship 2.
    waitFor("ship 1 let go", () -> !first.up);
    // Each space brings the next ship, and spaceshipsLeft drops from 49 to 48.
    typeKey(' ', ' ');
    waitFor("a second ship", () -> world.spaceships.size() == 2);
    TheInvasion.Spaceship second = world.spaceships.get(1);
    assertEquals(2, second.id);
    assertEquals(48, world.spaceshipsLeft);
    // This space is handled before the 's' press, so the size check below shows it brought no
    // third ship.
    typeKey(' ', ' ');
    key(KeyEvent.PRESS, 's', 'S');
    waitFor("ship 2 going down", () -> second.v.y > 0);
    key(KeyEvent.RELEASE, 's', 'S');
    assertEquals(2, world.spaceships.size());
    quit();
  }

  @Test
  public void job15MultiplayerEndsHumansOrAliensWin() throws Exception {
    TheInvasion.GameWorld humans = startGame(true);
    // Reaching maxPlanetDamage alone must bring HumansWinMode.
    onFrame(() -> humans.planet.damageCounter = humans.maxPlanetDamage);
    showing(TheInvasion.HumansWinMode.class);
    click();
    showing(TheInvasion.MainMode.class);
    TheInvasion.GameWorld aliens = startGame(true);
    // Zero ships left, followed by a space, must bring AliensWinMode.
    onFrame(() -> aliens.spaceshipsLeft = 0);
    typeKey(' ', ' ');
    showing(TheInvasion.AliensWinMode.class);
    click();
    showing(TheInvasion.MainMode.class);
  }

  @Test
  public void ruleLaserReflectsOffAsteroidAndBreaksIt() throws Exception {
    TheInvasion.GameWorld world = startGame(false);
    // The asteroid's position is turned into screen coordinates on the animation thread before
    // pressing.
    TheInvasion.Asteroid asteroid = world.asteroids.get(3);
    float[] aim = onFrame(() -> screen(asteroid.s.x, asteroid.s.y));
    mouse(MouseEvent.PRESS, aim[0], aim[1]);
    int segments = 0;
    boolean exploded = false;
    for (int i = 0; !exploded; i++) {
      assertTrue("the asteroid did not explode", i < 300);
      // Keeps the largest number of beam segments seen; 2 or more means the beam bounced at least
      // once.
      segments = Math.max(segments, onFrame(() -> world.ufo.laserBeam.size()));
      // Explosion needs both removal from the list and a running animation; at most 300 passes of
      // two frames.
      exploded = onFrame(() -> !world.asteroids.contains(asteroid) && world.animations.size() > 0);
    }
    mouse(MouseEvent.RELEASE, aim[0], aim[1]);
    assertTrue("no reflected beam", segments >= 2);
    // Breaking one asteroid leaves 8 of the starting 9.
    assertEquals(8, world.asteroids.size());
    assertFalse(world.gameObjects.contains(asteroid));
    quit();
  }

  @Test
  public void ruleShipTouchingPlanetLandsAndDamagesIt() throws Exception {
    TheInvasion.GameWorld world = startGame(false);
    TheInvasion.Spaceship ship = world.spaceships.get(0);
    // Repeats until damageCounter leaves 0, failing after 200 frames.
    for (int i = 0; world.planet.damageCounter == 0; i++) {
      assertTrue("the ship did not land", i < 200);
      // held at the planet's edge, whatever the frame rate does to the autopilot
      onFrame(() -> ship.s.set(-4.85f, 0.5f));
    }
    assertTrue(ship.invades);
    // The landed ship has shrunk to a radius below 0.01.
    assertTrue(ship.radius < 0.01f);
    waitFor("a new ship", () -> world.spaceships.size() == 1 && world.spaceships.get(0) != ship);
    // A landing counts as one damage and does not count as a destroyed ship.
    assertEquals(1, world.planet.damageCounter);
    assertEquals(0, world.destroyedSpaceships);
    quit();
  }

  @Test
  public void ruleFiveDestroyedShipsBringOneMoreShip() throws Exception {
    TheInvasion.GameWorld world = startGame(false);
    // Five destroyed ships must bring a second ship.
    onFrame(() -> world.destroyedSpaceships = 5);
    waitFor("a second ship", () -> world.spaceships.size() == 2);
    // Three more frames show that no further ship follows, and that the music level has moved to
    // 2.
    frames(3);
    onFrame(() -> {
      assertEquals(2, world.spaceships.size());
      assertEquals(2, world.music_level);
      return null;
    });
    quit();
  }
}
