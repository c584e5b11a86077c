/*
 * Runs a full-screen Processing game: a UFO on the left fires a mouse-aimed laser that bounces off
 * hovering asteroids to destroy spaceships flying left toward a planet. In single-player the ships
 * steer themselves; in multiplayer, keyboard players fly them. The sketch hands every frame and
 * input event to the GameMode in gameMode, and a mode changes screens by assigning a new mode
 * there. During play, GameWorld keeps objects in meters on a 16 by 9 field centered on the origin.
 * It advances them in acceleration, velocity, position and collision passes, then removes finished
 * ones.
 */
import ddf.minim.AudioPlayer;
import ddf.minim.Minim;
import ddf.minim.ugens.Sampler;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;
import processing.core.PVector;
import processing.sound.SoundFile;

public class TheInvasion extends PApplet {

/**
 * Global sound switch flipped by SoundButton; SoundButton compares it with its own isMuted flag so
 * muting or unmuting runs once per change, not every frame.
 */
boolean sound;

/**
 * Every sound added to these two lists is silenced and restored by the mute loops in GameMode and
 * SoundButton; the two SoundFile menu clicks are not listed and are handled through amp instead.
 */
LinkedList<SoundEffect> soundEffects = new LinkedList<SoundEffect>();
LinkedList<AudioPlayer> audioPlayers = new LinkedList<AudioPlayer>();

GameMode gameMode;
MediaData data;
Minim minim;
StarBackground starBackground;

SoundEffect a_explosion;
SoundEffect invador_landing;
SoundEffect wilhelm_scream;
SoundEffect alien_scream;
SoundEffect spaceshuttle_asteroid_collision;
SoundEffect laser_asteroid_reflection;
SoundEffect alien_win;
SoundEffect humans_win;
SoundEffect singleplayer_end;

AudioPlayer space_ambience_normal;
AudioPlayer space_ambience_quiet;
AudioPlayer laser_sfx;
AudioPlayer main_menu_music;
AudioPlayer ingame_music_level_1;
AudioPlayer ingame_music_level_2;
AudioPlayer ingame_music_level_3;
AudioPlayer ingame_music_level_4;

SoundFile click;
SoundFile clicked;

/**
 * Loading order matters: minim must exist before any SoundEffect, and all players must be loaded
 * before StartingScreen, whose constructor starts the menu music and ambience loops.
 */
public void setup() {
  frameRate(60);
  
  // SoundEffect constructors read this global Minim instance to build their Sampler and patch it
  // to its line out, so it has to be created first.
  minim = new Minim(this);
  sound = true;
  cursor( CROSS );

  data = new MediaData();
  starBackground = new StarBackground();

  click = new SoundFile(this, "data/menu/click.wav");
  clicked = new SoundFile(this, "data/menu/clicked.wav");
  
  // The second argument is the Sampler voice count, how many triggers of the same file may
  // overlap; 20 for laser reflections lets many bounces sound at once without cutting each other
  // off.
  a_explosion = new SoundEffect("data/sound/sound_fx/asteroid_explosion.wav", 3);
  soundEffects.add(a_explosion);
  invador_landing = new SoundEffect("data/sound/sound_fx/invador_landing.wav", 2);
  soundEffects.add(invador_landing);
  spaceshuttle_asteroid_collision = new SoundEffect("data/sound/sound_fx/spaceshuttle_asteroid_collision.wav", 10);
  soundEffects.add(spaceshuttle_asteroid_collision);
  wilhelm_scream = new SoundEffect("data/sound/sound_fx/wilhelm_scream.wav", 2);
  soundEffects.add(wilhelm_scream);
  alien_scream = new SoundEffect("data/sound/sound_fx/alien_scream_v2.wav", 2);
  soundEffects.add(alien_scream);
  laser_asteroid_reflection = new SoundEffect("data/sound/sound_fx/laser_asteroid_reflection_.wav", 20);
  soundEffects.add(laser_asteroid_reflection);
  alien_win = new SoundEffect("data/sound/music/alien_win.wav", 1);
  soundEffects.add(alien_win);
  humans_win = new SoundEffect("data/sound/music/humans_win.wav", 1);
  soundEffects.add(humans_win);
  singleplayer_end = new SoundEffect("data/sound/music/singleplayer_end.wav", 1);
  soundEffects.add(singleplayer_end);
  
  space_ambience_normal = minim.loadFile("data/sound/sound_fx/space_ambience_minus3db.wav");
  audioPlayers.add(space_ambience_normal);
  space_ambience_quiet = minim.loadFile("data/sound/sound_fx/space_ambience_minus6db.wav");
  audioPlayers.add(space_ambience_quiet);
  laser_sfx = minim.loadFile("data/sound/sound_fx/laser_minus5db.wav");
  audioPlayers.add(laser_sfx);
  main_menu_music = minim.loadFile("data/sound/music/main_menu_music_minus4db.wav");
  audioPlayers.add(main_menu_music);
  ingame_music_level_1 = minim.loadFile("data/sound/music/ingame_music_level_1_minus8db.wav");
  audioPlayers.add(ingame_music_level_1);
  ingame_music_level_2 = minim.loadFile("data/sound/music/ingame_music_level_2_minus8db.wav");
  audioPlayers.add(ingame_music_level_2);
  ingame_music_level_3 = minim.loadFile("data/sound/music/ingame_music_level_3_minus8db.wav");
  audioPlayers.add(ingame_music_level_3);
  ingame_music_level_4 = minim.loadFile("data/sound/music/ingame_music_level_4_minus8db.wav");
  audioPlayers.add(ingame_music_level_4);
  
  // SoundEffect.setVolume stores the value so unMute can restore it later; AudioPlayer.setVolume
  // is Minim's own control.
  laser_asteroid_reflection.setVolume(0.6f);
  space_ambience_normal.setVolume(0.35f);

  a_explosion.setVolume(0.50f);
  wilhelm_scream.setVolume(0.20f);
  alien_scream.setVolume(0.80f);
  invador_landing.setVolume(0.40f);
  spaceshuttle_asteroid_collision.setVolume(0.90f);
  alien_win.setVolume(0.50f);
  humans_win.setVolume(0.50f);
  singleplayer_end.setVolume(0.50f);
  clicked.amp(0.50f);
  click.amp(0.50f);
  frameRate(60);

  // The game opens on the title screen; all later screens are reached by modes replacing gameMode
  // themselves.
  gameMode = new StartingScreen();
}

/**
 * A mode that assigns a new gameMode during its own draw or event handler only takes effect from
 * the next call, since this call has already been dispatched.
 */
public void draw() {
  gameMode.draw();
}

public void mouseClicked() {
  gameMode.mouseClicked();
}

public void keyPressed() {
  gameMode.keyPressed();
}

public void keyReleased() {
  gameMode.keyReleased();
}

public void mousePressed() {
  gameMode.mousePressed();
}

public void mouseReleased() {
  gameMode.mouseReleased();
}

public void mouseDragged() {
  gameMode.mouseDragged();
}

/**
 * Base for all screens: every handler defaults to doing nothing, so a subclass overrides only the
 * events it reacts to.
 */
abstract class GameMode {
  void stopAllSounds() {
    for (SoundEffect sfx:soundEffects) {
      sfx.mute();
    }
    for (AudioPlayer ap:audioPlayers) {
      ap.mute();
    }
  }

  void draw() {
  }

  void mouseClicked() {
  }

  void keyPressed() {
  }
  
  void keyReleased() {
  }

  void mousePressed() {
  }

  void mouseReleased() {
  }

  void mouseDragged() {
  }
}

/**
 * Each track is rewound before pausing so the next loop call starts from the beginning; the quiet
 * ambience is then looped so menus and end screens keep a background sound.
 */
public void stopIngameSounds() {
  ingame_music_level_1.rewind();
  ingame_music_level_1.pause();
  ingame_music_level_2.rewind();
  ingame_music_level_2.pause();
  ingame_music_level_3.rewind();
  ingame_music_level_3.pause();
  ingame_music_level_4.rewind();
  ingame_music_level_4.pause();
  laser_sfx.rewind();
  laser_sfx.pause();
  space_ambience_normal.rewind();
  space_ambience_normal.pause();
  space_ambience_quiet.loop();
}

/**
 * The constructor stops in-game audio and triggers the win jingle once; any mouse click or key
 * press goes back to the main menu.
 */
class HumansWinMode extends GameMode {
  HumansWinMode() {
    super();
    stopIngameSounds();
    humans_win.play();
  }

  /**
   * pushStyle and popStyle keep the fill, alignment and text size set here from leaking into
   * whichever mode draws next.
   */
  void draw() {
    pushStyle();
    background(0);
    fill(150, 50, 0);
    textAlign(CENTER, CENTER);
    textSize(64);
    text("HUMANS WON", width/2, height/2);
    fill(255);
    textSize(28);
    text("Press to go back to Main Menu", width/2, height*3/4);
    popStyle();
  }

  void mouseClicked() {
    gameMode = new MainMode();
  }

  void keyPressed() {
    gameMode = new MainMode();
  }
}

/**
 * Mirror of HumansWinMode with a different colour, caption and jingle.
 */
class AliensWinMode extends GameMode {
  AliensWinMode() {
    super();
    stopIngameSounds();
    alien_win.play();
  }

  void draw() {
    pushStyle();
    background(0);
    fill(0, 150, 50);
    textAlign(CENTER, CENTER);
    textSize(64);
    text("ALIENS WON", width/2, height/2);
    fill(255);
    textSize(28);
    text("Press to go back to Main Menu", width/2, height*3/4);
    popStyle();
  }

  void mouseClicked() {
    gameMode = new MainMode();
  }

  void keyPressed() {
    gameMode = new MainMode();
  }
}

/**
 * Shows the number of spaceships destroyed, passed in by GameWorld.endGame when the planet has
 * taken its maximum damage in single-player.
 */
class SingleplayerEndsMode extends GameMode {
  int score;

  SingleplayerEndsMode(int _score) {
    super();
    this.score = _score;
    stopIngameSounds();
    singleplayer_end.play();
  }

  void draw() {
    pushStyle();
    background(0);
    fill(255, 255, 255);
    textAlign(CENTER, CENTER);
    textSize(64);
    text("SCORE: " + score, width/2, height/2);
    fill(255);
    textSize(28);
    text("Press to go back to Main Menu", width/2, height*3/4);
    popStyle();
  }

  void mouseClicked() {
    gameMode = new MainMode();
  }

  void keyPressed() {
    gameMode = new MainMode();
  }
}

/**
 * Shared by every GameObject constructor and only incremented, so IDs follow creation order across
 * all games in one run. Spaceship declares its own epsilon that hides the one below inside that
 * class.
 */
static int lastUsedObjectID = 0;
static final float MIN_COLLISION_EPSILON = 0.0001f;

/**
 * GameWorld.animate calls updateA, updateV, updateS and handleCollisions on every object in
 * gameWorld.gameObjects, in that order, once per frame, and draw afterwards; the update hooks
 * default to doing nothing.
 */
abstract class GameObject {

  GameWorld gameWorld;
  int objectID;

  GameObject(GameWorld _gameWorld) {
    // Post-increment: the first object ever created gets ID 0, the next 1, and so on.
    objectID = lastUsedObjectID++;
    gameWorld = _gameWorld;
  }

  void updateA(float deltaTimeSeconds) {
  }

  void updateV(float deltaTimeSeconds) {
  }

  void updateS(float deltaTimeSeconds) {
  }

  void handleCollisions(float deltaTimeSeconds) {
  }

  abstract void draw();
}

/**
 * Plays the explosion frame list at a world position, advancing at its own frame rate until the
 * last frame has been shown, then flags itself for removal by GameWorld.
 */
class Animation {

  LinkedList<PImage> frames;
  PVector s = new PVector();
  float frameRate;
  float scalingFactor;
  String filePath;
  private int currentFrame;
  private float timeSinceLastFrame;
  boolean endOfAnimation = false;

  /**
   * The frame list is always the explosion list of the given MediaData, shared by reference, so
   * every Animation reads the same images.
   */
  Animation(float _x, float _y, float sizeM, float _frameRate, MediaData mediaData) {
    this.s.x = _x;
    this.s.y = _y;
    this.frameRate = _frameRate;
    this.currentFrame = 0;
    this.timeSinceLastFrame = 0;
    this.frames = mediaData.a_explosion_frames;
    // Scales so the first frame's pixel width spans sizeM meters; for a ship of radius 0.25 the
    // caller passes 1.25, so a 500-pixel frame would get factor 0.0025.
    this.scalingFactor = sizeM/frames.peek().width;
  }
  
  /**
   * Advances at most one frame per call and discards leftover time: at frameRate 8 the period is
   * 0.125 s, so at about 0.0167 s per call a frame changes every 8 calls and 8 frames take roughly
   * one second.
   */
  void animate(float deltaTimeSeconds) {
    timeSinceLastFrame += deltaTimeSeconds;
    if (timeSinceLastFrame >= (1 / frameRate)) {
      currentFrame++;
      timeSinceLastFrame = 0;
    }
    // Once currentFrame passes the last index the animation is over; draw then stops reading
    // frames and removeObjectsToDelete drops it.
    if (currentFrame > frames.size()-1) {
      endOfAnimation = true;
    }
  }

  void draw() {
    // Checking endOfAnimation first keeps get from being called with an index past the end.
    if ( (!endOfAnimation) && (frames.size() != 0) ) {
      pushMatrix();
      translate(s.x, s.y);  
      scale(scalingFactor);
      image(frames.get(currentFrame), 0, 0);
      popMatrix();
    }
  }
}

/**
 * A five-sided textured polygon whose vertices are stored in world meters; it hovers around its
 * origin o and collects damage while the UFO laser touches it.
 */
class Asteroid extends GameObject {

  List<PVector> vertices = new ArrayList<PVector>();
  List<PVector> uvs = new ArrayList<PVector>();
  float radius;
  float rotationFreq;
  PVector s = new PVector();
  PVector o = new PVector();
  float hoveringStrength;
  /**
   * Largest random angle in radians added to each vertex, which makes the outline irregular.
   */
  float maxDeformFactor = 0.3f;
  int noiseSeed;
  float damage = 0;
  /**
   * Field initializers run after the GameObject constructor, so gameWorld is already set here and
   * each asteroid keeps the limit in force when it was created.
   */
  final float max_damage = gameWorld.asteroid_max_damage;
  boolean laserhit = false;
  /**
   * Damage per second of laser contact; with a limit of 100 an asteroid lasts 5 s under a steady
   * beam, with 400 (multiplayer with 40 ships) it lasts 20 s.
   */
  float laserDamageRate = 20f;
  PImage texture;

  Asteroid(GameWorld gameWorld, float _x, float _y, float _radius, MediaData mediaData) {
    super(gameWorld);
    this.radius = _radius;
    texture = mediaData.asteroid_texture;

    s.x = _x;
    s.y = _y;
    o = s.copy();
    // Each asteroid reseeds Processing's global noise with its own seed before sampling in
    // updateS, which gives every asteroid its own hover path.
    noiseSeed = (int)random(0, 100);
    hoveringStrength = 0.2f;  
    int numVertices = 5;
    float textureAngle = random(0, 1) * TWO_PI;

    for (int i = 0; i < numVertices; i++) {
      // Vertices are spaced 72 degrees apart; cos and sin get separate random offsets, so each
      // vertex leaves the circle slightly as well as rotating.
      float angle = TWO_PI/numVertices * i;
      float x = cos(angle + random(0, maxDeformFactor)) * radius + s.x;
      float y = sin(angle + random(0, maxDeformFactor)) * radius + s.y;
      PVector sv = new PVector(x, y);
      vertices.add(sv);
      // Maps each vertex to texture space: the unit direction from the center is scaled to half
      // the texture width, rotated by the random texture angle, then shifted to the texture
      // center, so the polygon samples a disc cut from the image.
      PVector uv = PVector.mult(PVector.sub(sv, s).normalize(), texture.width/2f).rotate(textureAngle);
      uv = PVector.add(uv, new PVector(texture.width/2f, texture.height/2f));
      uvs.add(uv);
    }
  }

  int randSgn() {
    float r = random(-1, 1);
    if (r < 0) {
      return -1;
    }
    return 1;
  }

  /**
   * Damage only grows while laserhit is set; UFO.handleCollisions sets it for asteroids still
   * touched by a laser segment and clears it when the beam leaves or stops.
   */
  void animate(float deltaTSeconds) {
    if (laserhit) {
      damage += laserDamageRate * deltaTSeconds;
    }
  }

  /**
   * The position is driven by elapsed time, not deltaTimeSeconds: noise lies in 0 to 1, so the
   * offset from o stays within plus or minus 0.1 m.
   */
  void updateS(float deltaTimeSeconds) {
    noiseSeed(this.noiseSeed);
    
    float oldX = s.x;
    float oldY = s.y;
    // Sampling the noise 1000 units further along decouples the y wobble from the x wobble.
    this.s.x = this.o.x + (noise(millis()/2000f)-0.5f)*hoveringStrength;
    this.s.y = this.o.y + (noise((millis()/2000f)+1000f)-0.5f)*hoveringStrength;

    // Vertices hold absolute coordinates, so each one is moved by the same step as the center to
    // keep the shape rigid.
    for (PVector vertice:vertices) {
      vertice.x += (s.x - oldX);
      vertice.y += (s.y - oldY);
    }
  }

  void draw() {
    drawShape();
  }

  void drawShape() {
    // Green and blue fall from 255 at no damage to 155 at the limit, tinting the asteroid red;
    // damage 50 of 100 gives 205.
    float tintGB = 255f - 100f*(damage/max_damage);  
    beginShape();
    noStroke();
    texture(texture);
    tint(255, tintGB, tintGB);
    for (int i = 0; i < vertices.size(); i++) {
      vertex(vertices.get(i).x, vertices.get(i).y, uvs.get(i).x, uvs.get(i).y);
    }
    endShape();
    noTint();
  }
}

/**
 * Each entry is "x/y/radius" in world meters with the origin at screen center and y pointing down;
 * initializeAsteroids splits on the slash. The nine entries form three rows of three.
 */
ArrayList<String> asteroid_list_4 = new ArrayList<String>()
{
  {
    add("-1.7/-3/1");
    add("1.3/-4.2/0.8");
    add("4.3/-3.2/1");

    add("-3/0/0.9");
    add("0.5/-1.1/0.8");
    add("3.2/-0.1/1");

    add("-1.7/3.4/1");
    add("1/1.9/0.9");
    add("4.4/3.4/1");
  }
};

/**
 * Menu button drawn with the up, hover and down images; display both draws it and polls the mouse,
 * and the owning mode reads pressed right after calling display.
 */
class Button {

  float x;
  float y;
  boolean pressed = false;
  String text;
  int play;
  int presscount;


  /**
   * imageMode is global Processing state, so creating a button also switches all later image calls
   * to center-based placement.
   */
  private Button(String text, float x, float y) {
    this.x = x;
    this.y = y;
    this.text = text;
    this.play = 0;
    this.presscount = 0;
    imageMode(CENTER);
  }

  void display() {
    image(data.up, this.x, this.y);

    // The 65 by 15 pixel half-extents match the 130 by 30 size MediaData gives the button images;
    // presscount above zero keeps a button inert after it has fired until the owner resets it.
    if (mouseX < x+65 && x-65 < mouseX  && mouseY < y+15 && y-15 < mouseY && this.presscount == 0)
    { 
      // play counts hover frames up to 2, so the hover click sounds only on the first frame the
      // cursor enters; leaving resets it to 0.
      play++;
      play = min(2, play);
      image(data.on, this.x, this.y);
      if (play == 1) {
        click.play();
        play = 2;
      }

      // pressed is true for just one frame: incrementing presscount fails the hover test on the
      // next frame, whose else branch clears pressed again.
      if (mousePressed) {
        image(data.down, this.x, this.y);
        pressed = true;
        presscount++;
        if ( !clicked.isPlaying() ) {
          clicked.play();
        }
      }
    } else {
      play = 0;
      pressed = false;
    }


    pushStyle();
    fill(255);
    textFont(data.menufont);
    textSize(25);
    textAlign(CENTER, CENTER);
    text(text, this.x, this.y);
    popStyle();
  }
}

/**
 * Sound toggle drawn as an icon; clicking flips the global sound flag, and the next display call
 * mutes or unmutes every registered sound to match.
 */
class SoundButton {

  float x;
  float y;
  int pressed;
  boolean isMuted = false;

  public SoundButton(float x, float y) {
    this.x = x;
    this.y = y;
    this.pressed = 0;
  }

  void display() {
    // isMuted records what was last applied, so the loops in muteSounds and unmuteSounds run only
    // on the frame the flag changes.
    if (sound) {
      if (isMuted) {
        unmuteSounds();
        isMuted = false;
      }
      image(data.soundon, this.x, this.y);
    }
    if (!sound) {
      image(data.soundoff, this.x, this.y);
      if (!isMuted) {
        muteSounds();
        isMuted = true;
      }
    }

    // 32-pixel half-extents give a 64 by 64 hit area; the pressed counter stops a held mouse from
    // flipping the flag every frame until MainMode.mouseReleased resets it to 0.
    if (mouseX < x+32 && x-32 < mouseX && mouseY < y+32 && y-32 < mouseY && this.pressed == 0) {
      if (sound) {
        image(data.soundon_glow, this.x, this.y);
      }
      if (!sound) {
        image(data.soundoff_glow, this.x, this.y);
      }
      if (mousePressed) {
        pressed++;
        sound = !sound;
      }
    }
  }

  /**
   * The two SoundFile menu clicks are not in the shared lists, so they are silenced separately
   * through amp.
   */
  void muteSounds() {
    click.amp(0);
    clicked.amp(0);
    for (SoundEffect sfx : soundEffects) {
      sfx.mute();
    }
    for (AudioPlayer ap : audioPlayers) {
      ap.mute();
    }
  }

  /**
   * 0.5 matches the click volume set in setup; SoundEffect.unMute restores each effect's own
   * stored volume.
   */
  void unmuteSounds() {
    clicked.amp(0.5f);
    click.amp(0.5f);
    for (SoundEffect sfx : soundEffects) {
      sfx.unMute();
    }
    for (AudioPlayer ap : audioPlayers) {
      ap.unmute();
    }
  }
}

/**
 * Credits screen: the text block scrolls up 2 pixels per frame from below the screen and stops
 * when its anchor reaches y = 96.
 */
class CreditsMode extends GameMode {

  Button b6;
  float textY;
  int distBlock;
  int distHead;
  int distLine;

  CreditsMode() {
    super();
    // Starting 20 pixels below the bottom edge makes the text scroll in from off screen.
    textY = height + 20;
    b6 = new Button("BACK", width-80, height-30);
  }

  void draw() {
    starBackground.draw();

    // text

    distBlock = 48;
    distHead = 36;
    distLine = 24;

    textSize(24);
    textFont(data.menufont);
    textAlign(CENTER, CENTER);
    textSize(24);
    // Every line is placed at an offset from textY in multiples of distLine, so the whole block
    // moves together as textY falls.
    text("The Invasion - GROUP C", width/2, textY - 3*distLine);

    // team members
    textSize(20);
    text("Members:", width/2, textY - distLine);
    text("Alex Brenner", width/2, textY + distLine*.5f);
    text("Chris Dalton", width/2, textY + distLine*1.5f);
    text("Jamie Ford", width/2, textY + distLine*2.5f);
    text("Robin Hale", width/2, textY + distLine*3.5f);
    
    // sounds
    text("Sound FX:", width/2, textY + distLine*5.5f);
    text("https://freesound.org/people/soundmaker01/sounds/399934/ , CC0, User: soundmaker01", width/2, textY + distLine*7);
    text("https://freesound.org/people/audiocrafter02/sounds/104180/ , CC0, User: audiocrafter02, Modified by Chris Dalton", width/2, textY + distLine*8);
    text("https://commons.wikimedia.org/wiki/File:Wilhelm_Scream.ogg", width/2, textY + distLine*9);
    
    // code
    text("Code Snippets:", width/2, textY + distLine*11);
    text("Collision Detection with Spaceship, Pat Morgan (2018), source:<http://www.collision-guide.example/collision-detection, licensed under CC BY-NC-SA 4.0", width/2, textY+distLine*12.5f);
    
    // assets
    text("Assets:", width/2, textY + distLine*14.5f);
    text("https://opengameart.org/content/shield-effect by artist03, licensed under CC-BY 3.0", width/2, textY + distLine*16);
    text("https://cc0textures.com/view?id=Concrete019, licensed under CC0 1.0", width/2, textY + distLine*17);
    text("https://www.pexels.com/photo/cluster-of-stars-1341279/, licensed under Pexels License", width/2, textY + distLine*18); 

    // special
    text("And a special thanks to:", width/2, textY + distLine*20);
    text("coffee", width/2, textY + distLine*21.5f);

    // A black band drawn after the text hides whatever has scrolled into the bottom strip where
    // the BACK button sits.
    fill(0);
    noStroke();
    rect(-20, height-56, width+40, 80 );
    fill(255);
    b6.display();
    if (b6.pressed) {
      gameMode = new MainMode();
    }

    // Moves the block 2 pixels up per frame; max holds it once textY reaches 96.
    textY = max(96, textY - 2);
  }

  void mousePressed() {
  }

  void mouseReleased() {
  }

  void mouseClicked() {
  }

  void keyPressed() {
  }
}

/**
 * State for one match, in meters on a 16 by 9 field centered on the origin with y pointing down.
 * gameObjects drives updates and drawing, while asteroids and spaceships allow typed lookups; an
 * asteroid or spaceship is in two lists and must be removed from both.
 */
class GameWorld {

  final float worldWidthMeters = 16;
  final float worldHeightMeters = 9;
  /**
   * Read by each Asteroid when it is built, so the multiplayer override in the constructor must
   * run before initializeAsteroids.
   */
  int asteroid_max_damage = 100;
  int countSpaceships;
  MediaData mediaData;
  int music_level;

  boolean isMultiplayer;
  
  /**
   * Single-player values; the constructor replaces them in multiplayer.
   */
  int maxPlanetDamage = 15;
  int spaceshipsLeft = 10;
  int destroyedSpaceships = 0;
  int currentSpaceships = 1;
  float spaceshipDestructionSpeed = 15;
  
  float gameStartMillis;

  UFO ufo;
  Planet planet;

  LinkedList<GameObject> gameObjects = new LinkedList<GameObject>();
  ArrayList<Asteroid> asteroids = new ArrayList<Asteroid>();
  ArrayList<Spaceship> spaceships = new ArrayList<Spaceship>();
  LinkedList<Animation> animations = new LinkedList<Animation>();

  /**
   * Multiplayer derives limits from the slider value with integer division: 10 ships gives 10
   * left, a planet limit of 5 and asteroid damage limit 100; 15 ships gives a planet limit of 7.
   */
  GameWorld(boolean _isMultiplayer, int maxSpaceships) {
    this.isMultiplayer = _isMultiplayer;
    mediaData = new MediaData();
    if ( isMultiplayer ) {
      this.spaceshipsLeft = maxSpaceships;
      this.maxPlanetDamage = maxSpaceships/2;
      this.asteroid_max_damage = maxSpaceships*10;
    }

    // The planet's center sits on the left edge at x = -8 with radius 3, so half of it is on
    // screen; added first, it is drawn beneath everything else.
    planet = new Planet(this, new PVector(-worldWidthMeters/2, 0), 3);
    gameObjects.add(planet);
    initializeAsteroids();

    ufo = new UFO(this);
    gameObjects.add(ufo);

    // The first spawn already counts against spaceshipsLeft.
    spawnSpaceship();

    // In-game audio replaces the menu music; rewinding the menu track makes it start from the top
    // when a menu loops it again.
    space_ambience_normal.loop();

    main_menu_music.rewind();
    main_menu_music.pause();
    
    // updateMusic measures multiplayer music steps from this moment.
    gameStartMillis = millis();
    music_level = 1;
    ingame_music_level_1.loop();
  }
  
  /**
   * Runs at the start of every world draw. In multiplayer both conditions are tested and the
   * aliens' check runs last, so it wins when both hold in one frame. Each end-screen constructor
   * stops the in-game sound.
   */
  void endGame() {
    if (isMultiplayer) {
      if (this.planet.damageCounter >= this.maxPlanetDamage) {
        gameMode = new HumansWinMode();
      }
      if (this.spaceshipsLeft < 0) {
        gameMode = new AliensWinMode();
      }
    } else {
      if (this.planet.damageCounter >= this.maxPlanetDamage) {
        gameMode = new SingleplayerEndsMode(this.destroyedSpaceships);
      }
    }
  }
  
  /**
   * Arguments are pace, boost, vertical boost, maximum horizontal and vertical speed, and shield
   * drain. Single-player always spawns a self-steering ship with id 2. Multiplayer with one ship
   * on the field takes the id the existing ship does not have, so each player controls exactly one
   * ship.
   */
  void spawnSpaceship() {  
    Spaceship spaceship = new Spaceship(this, false, 1, 0.05f, 0.5f, 1, 0.3f, 0.1f, spaceshipDestructionSpeed, 
                                        isMultiplayer);
    if (!this.isMultiplayer) {
      spaceship = new Spaceship(this, true, 2, 0.05f, 0.5f, 1, 0.3f, 0.1f, spaceshipDestructionSpeed,
                                isMultiplayer);
    } else {
      if (spaceships.size() == 1) {
        if (spaceships.get(0).id == 1) {
          spaceship = new Spaceship(this, false, 2, 0.05f, 0.5f, 1, 0.3f, 0.1f, 
                                    spaceshipDestructionSpeed, isMultiplayer);
        } else {
          spaceship = new Spaceship(this, false, 1, 0.05f, 0.5f, 1, 0.3f, 0.1f, 
                                    spaceshipDestructionSpeed, isMultiplayer);
        }
      
      }
    }
    // With 10 ships allowed, the count reaches 0 after the tenth spawn and -1 after the eleventh,
    // which endGame treats as the aliens' win.
    spaceshipsLeft--;
    this.spaceships.add(spaceship);
    this.gameObjects.add(this.spaceships.get(this.spaceships.size()-1));
  }
  
  void updateSingleplayerDifficulty() {
    // The currentSpaceships guard makes each step fire once even though destroyedSpaceships sits
    // at 5, 10 or 20 for many frames; each step adds a ship that stays because removals queue
    // replacements in single-player.
    if ( (destroyedSpaceships == 5) && (currentSpaceships < 2) ) {
      spawnSpaceship();
      currentSpaceships++;
      music_level = 2;
    }
    if ( (destroyedSpaceships == 10) && (currentSpaceships < 3) ) {
      spawnSpaceship();
      currentSpaceships++;
      music_level = 3;
    }
    if ( (destroyedSpaceships == 20) && (currentSpaceships < 4) ) {
      spawnSpaceship();
      currentSpaceships++;
      music_level = 4;
    }
  }
  
  /**
   * In multiplayer the level follows elapsed time: 20 s gives 2, 40 s gives 3, 60 s gives 4. A
   * track only hands over to the next when its position has reached its length and the level has
   * already been raised, so the music moves up one track at a time.
   */
  void updateMusic() {
    if (isMultiplayer) {
      if ( (millis()-gameStartMillis) >= 60*1000 ) {
        music_level = 4;
      } else {
        if ( (millis()-gameStartMillis) >= 40*1000 ) {
          music_level = 3;
        } else {
          if ( (millis()-gameStartMillis) >= 20*1000 ) {
            music_level = 2;
          }
        }
      }
    }
    if ( (ingame_music_level_1.position() >= ingame_music_level_1.length()) && (music_level == 2) ) {
      ingame_music_level_1.rewind();
      ingame_music_level_1.pause();
      ingame_music_level_2.loop();
    }
    if ( (ingame_music_level_2.position() >= ingame_music_level_2.length()) && (music_level == 3) ) {
      ingame_music_level_2.rewind();
      ingame_music_level_2.pause();
      ingame_music_level_3.loop();
    }
    if ( (ingame_music_level_3.position() >= ingame_music_level_3.length()) && (music_level == 4) ) {
      ingame_music_level_3.rewind();
      ingame_music_level_3.pause();
      ingame_music_level_4.loop();
    }
  }

  /**
   * The radius is scaled by a random 0.8 to 1: the entry "1.3/-4.2/0.8" yields an asteroid
   * centered at (1.3, -4.2) with radius between 0.64 and 0.8.
   */
  void initializeAsteroids() {
    for ( String c : asteroid_list_4 ) {
      String[] cords = split( c, "/" );  
      Asteroid a = new Asteroid(this, parseFloat( cords[0] ), parseFloat( cords[1] ), parseFloat( cords[2] )*random(0.8f, 1), mediaData);
      this.asteroids.add(a);
      this.gameObjects.add(a);
    }
  }

  /**
   * Removals are gathered first and applied after each loop, because removing from a list while
   * iterating it with for-each throws ConcurrentModificationException.
   */
  void removeObjectsToDelete() {
    LinkedList<Spaceship> spaceshipsToRemove = new LinkedList<Spaceship>();
    int spawnNewSpaceships = 0;
    for (GameObject o : this.gameObjects) {
      if (o instanceof Spaceship) {
        Spaceship spaceship = (Spaceship) o; 
        // With a ship radius of 0.25 the ship counts as having flown past the planet once x drops
        // below -8.5.
        if (spaceship.s.x < -worldWidthMeters/2-spaceship.radius*2) {
          spaceshipsToRemove.add(spaceship);
          wilhelm_scream.setPitch(random(0.9f,1.1f));
          wilhelm_scream.play();
          // In single-player every removal queues one replacement; in multiplayer one is queued
          // when the ship list held a single ship.
          if ( (spaceships.size() == 1) && (spaceshipsToRemove.size() > 0) || (!isMultiplayer) ) {
            spawnNewSpaceships++;
          }          
        } if (spaceship.isDestroyed || spaceship.s.y < -worldHeightMeters/2-spaceship.radius 
                                     || spaceship.s.y > worldHeightMeters/2+spaceship.radius) {
          if (spaceship.isDestroyed) {
            // A destroyed ship leaves an explosion five times its radius wide; a ship lost off the
            // top or bottom plays a scream instead.
            animations.add( new Animation(spaceship.s.x, spaceship.s.y, spaceship.radius*5, 8, this.mediaData) );
          } else {
            wilhelm_scream.setPitch(random(0.9f,1.1f));
            wilhelm_scream.play();
          }
          spaceshipsToRemove.add(spaceship);
          if ( (spaceships.size() == 1) && (spaceshipsToRemove.size() > 0) || (!isMultiplayer) ) {
            spawnNewSpaceships++;
          }          
        }
      }
    }
    // Removed from both lists so neither updates nor draws nor typed lookups see the ship again.
    this.spaceships.removeAll( spaceshipsToRemove );
    this.gameObjects.removeAll( spaceshipsToRemove );
    // Spawning after the removal lets spawnSpaceship base its multiplayer id choice on the ships
    // that remain.
    for (int i = 0; i < spawnNewSpaceships; i++) {
      spawnSpaceship();
    }

    // An asteroid whose damage has reached its limit is removed from both lists and replaced by an
    // explosion animation five times its radius.
    LinkedList<Asteroid> asteroidsToRemove = new LinkedList<Asteroid>();
    for (Asteroid a : this.asteroids) {
      if (a.damage >= a.max_damage) {
        asteroidsToRemove.add( a );
        animations.add( new Animation(a.s.x, a.s.y, a.radius*5, 8, this.mediaData) );
        a_explosion.play();
      }
    }
    this.gameObjects.removeAll( asteroidsToRemove );
    this.asteroids.removeAll( asteroidsToRemove );


    LinkedList<Animation> animationsToRemove = new LinkedList<Animation>();
    for (Animation a:this.animations) {
      if (a.endOfAnimation) {
        animationsToRemove.add(a);
      }
    }
    this.animations.removeAll(animationsToRemove);
  }

  /**
   * Converts pixels to meters: on a 1920-pixel-wide screen x = 960 maps to 8 and then to 0, the
   * field's center.
   */
  PVector getWorldCoordinates(PVector vector) {
    PVector vWorld = new PVector();
    vWorld.x = map(vector.x, 0, width, 0, worldWidthMeters) - worldWidthMeters/2;
    vWorld.y = map(vector.y, 0, height, 0, worldHeightMeters) - worldHeightMeters/2;
    return vWorld;
  }

  /**
   * Each pass finishes for every object before the next starts, so velocity updates see all
   * accelerations and collisions see all new positions; removal runs last so nothing is taken out
   * of a list during iteration.
   */
  void animate(float deltaTSeconds) {
    // update each game object
    for (Asteroid a:this.asteroids) { 
      a.animate(deltaTSeconds);
    }
    for (Animation a : this.animations) {
      a.animate(deltaTSeconds);
    }
    for (GameObject o : this.gameObjects) {
      o.updateA(deltaTSeconds);
    }
    for (GameObject o : this.gameObjects) {
      o.updateV(deltaTSeconds);
    }
    for (GameObject o : this.gameObjects) {
      o.updateS(deltaTSeconds);
    }
    for (GameObject o : this.gameObjects) {
      o.handleCollisions(deltaTSeconds);
    }

    // clear destroyed gameObjects and those that stepped out of window bounds
    this.removeObjectsToDelete();
    
    // call updateSingleplayerDifficulty() and updateMusic()
    if (!isMultiplayer) {
      // Only single-player adds ships as the score rises.
      updateSingleplayerDifficulty();
    }
    updateMusic();
  }

  void draw(float deltaTimeSeconds) {
    
    // switch to the end screen if the current game is over
    endGame();
    
    // draw background
    background(0);
    // Runs inside the meter transform set by TheInvasionGame, so the scale stretches the star
    // image to exactly 16 m wide.
    pushMatrix();
    scale(worldWidthMeters/data.stars.width);
    tint(150);
    image(data.stars, 0, 0);
    noTint();
    popMatrix();
    // draw each game object
    for (GameObject o : this.gameObjects) {
      // Draw order follows list order: planet, asteroids, UFO, then spaceships in spawn order,
      // with explosions on top.
      o.draw();
    }
    for (Animation a : this.animations) {
      a.draw();
    }
  }

  /**
   * The space bar brings in a second ship only in multiplayer and only while one ship is on the
   * field.
   */
  void keyPressed() {
    // Spawn new Spaceship
    if ( (key == ' ') && (spaceships.size() == 1) ) {
      if (isMultiplayer) {
        spawnSpaceship();
      }
    }
    
    // Player 1 (id 1) uses the arrow keys and player 2 (id 2) uses w, s and a; the flags stay set
    // until keyReleased clears them, and Spaceship.updateV reads them each frame.
    for (Spaceship s:spaceships) {
      if (s.id == 1) {
        if (key==CODED && keyCode==UP) {
          s.up=true;
        }
        if (key==CODED && keyCode==DOWN) {
          s.down=true;
        }
        if (key==CODED && keyCode==LEFT) {
          s.left=true;
        }
      }
      if (s.id == 2) {
        if (key=='w' ) {
          s.up = true;
        }
        if (key=='s' ) {
          s.down = true;
        }
        if (key=='a' ) {
          s.left = true;
        }
      }
    }
  }

  void keyReleased() {
    for (Spaceship s:spaceships) {
      if (s.id == 1) {
        if (key==CODED && keyCode==UP) {
          s.up=false;
        }
        if (key==CODED && keyCode==DOWN) {
          s.down=false;
        }
        if (key==CODED && keyCode==LEFT) {
          s.left=false;
        }
      }
      if (s.id == 2) {
        if (key=='w' ) {
          s.up = false;
        }
        if (key=='s' ) {
          s.down = false;
        }
        if (key=='a' ) {
          s.left = false;
        }
      }
    }
  }
}

class TheInvasionGame extends GameMode {
  
  GameWorld gameWorld;
  boolean isMultiplayer;
  Button backtomenu;
  int millisDrawWasLastCalled;

  /**
   * Playing screen: owns one GameWorld, turns the time between frames into seconds, advances and
   * draws the world, then draws the HUD and QUIT button in pixels.
   */
  TheInvasionGame(boolean _isMultiplayer, int maxSpaceships) {
    super();
    backtomenu = new Button("QUIT", 64, 15);
    this.isMultiplayer = _isMultiplayer;
    // Gives the first frame a reference point, measured from when this mode was created.
    millisDrawWasLastCalled = millis();
    gameWorld = new GameWorld(_isMultiplayer, maxSpaceships);
  }
  
  void draw() {
    int millisNow = millis();
    // Elapsed milliseconds become seconds for the world update: a 17 ms frame gives 0.017.
    float timeElapsed = (millisNow - millisDrawWasLastCalled)/1000f;

    gameWorld.animate(timeElapsed);

    // Draw gameWorld
    pushMatrix();
    {
      // Moves the origin to screen center and scales pixels per meter separately on each axis:
      // 1920 by 1080 gives 120 on both.
      translate(width/2, height/2);
      scale(width/gameWorld.worldWidthMeters, height/gameWorld.worldHeightMeters);
      gameWorld.draw(timeElapsed);
    }
    popMatrix();
    
    // HUD
    pushMatrix();
    {
      fill(200, 200, 0);
      textSize(24);
      textAlign(0);
      popMatrix();
    }

    backtomenu.display(); 
    if (backtomenu.pressed) {
      stopIngameSounds();
      gameMode = new MainMode();
    }
    
    // HUD
    pushMatrix();
    {
      text("Invadors: ", 100, height - 56);
      stroke(255);
      strokeCap(SQUARE);
      strokeWeight(2);
      line(75, height - 20, 75, height - 44);
      line(215, height - 20, 215, height - 44);
      strokeWeight(20);
      // The bar grows from x = 80 by up to 140 pixels in proportion to planet damage; the float
      // cast prevents integer division, so 3 of 15 gives 28 pixels instead of 0.
      line(80, height - 32, 80 + (float)gameWorld.planet.damageCounter/gameWorld.maxPlanetDamage*140, height - 32);
    }
    popMatrix();
    
    // Multiplayer shows the ships still available to spawn; single-player shows destroyed ships as
    // the score.
    if (isMultiplayer) {
      text("Spaceships: " + gameWorld.spaceshipsLeft, width - 196, height - 32);
    } else {
      text("Score: " + gameWorld.destroyedSpaceships, width - 196, height - 32);
    }
    
    // Stored at the end so the next delta covers this whole frame.
    millisDrawWasLastCalled = millisNow;
  }
  

  void mouseReleased() {
  }
  
  void keyPressed() {
    gameWorld.keyPressed();
  }
  
  void keyReleased() {
    gameWorld.keyReleased();
  }
  
  /**
   * Same pixel-to-meter mapping as GameWorld.getWorldCoordinates: x = 0 on a 1920-pixel screen
   * gives -8.
   */
  PVector pixelsToGameWorldCoordinates(int x, int y) {
    return new PVector((float)(x-width/2)/width*this.gameWorld.worldWidthMeters, (float)(y-height/2)/height*this.gameWorld.worldHeightMeters);
  }  
}

/**
 * Drawn on the current frame just before a game mode and its GameWorld are built, which loads
 * every image and font again.
 */
public void showLoadingScreen() {
  pushStyle();
  textAlign(CENTER);
  textSize(60);
  fill(255);
  text("LOADING...", width/2, height/2);
  popStyle();
}
      
class MainMode extends GameMode {

  Button b1;
  Button b3;
  Button b4;
  Button b5;
  Button b7;
  Button b8;
  SoundButton sb;

  /**
   * Menu music and quiet ambience are started only if not already playing, so returning from a
   * submenu does not restart them.
   */
  public MainMode()
  {
    super();
    b1 = new Button("PLAY", width/2, height/2-105);
    b4 = new Button("CREDITS", width/2, height/2);
    b7 = new Button("STORY", width/2, height/2+35);
    b8 = new Button("CONTROLS", width/2, height/2+70);
    b5 = new Button("EXIT", width/2, height/2+105);
    sb=new SoundButton(width-48, 48);
    
    // Nothing resets the play counters of STORY and CONTROLS in mouseReleased, but those buttons
    // are rebuilt with each new MainMode.
    if ( !main_menu_music.isPlaying() ) {
      main_menu_music.loop();
    }
    if ( !space_ambience_quiet.isLooping() ) {
      space_ambience_quiet.loop();
    }
  }

  void draw()
  {
    starBackground.draw();
    sb.display();




    b1.display();
    if (b1.pressed)
    {
      gameMode = new PlayModeMode();
    }

    b4.display();
    if (b4.pressed)
    {
      gameMode = new CreditsMode();
    }

    b5.display();
    if (b5.pressed)
    {
      exit();
    }

    b7.display();
    if (b7.pressed)
    {
      gameMode = new StoryMode();
    }

    b8.display();
    if (b8.pressed)
    {
      gameMode= new ControlsMode();
    }
  }

  void mousePressed()
  {
  }


  /**
   * Resets the press counters of the sound toggle and of PLAY, CREDITS and EXIT so they can fire
   * again after the button is released.
   */
  void mouseReleased()
  {
    sb.pressed=0;
    b1.presscount=0;
    b4.presscount=0;
    b5.presscount=0;
  }

  void mouseClicked()
  {
  }

  void keyPressed() {
  }
}

class PlayModeMode extends GameMode {

  Button b1;
  Button b2;
  Button b6;

  /**
   * Picks single- or multiplayer; the SINGLE path passes -1 as the ship limit, which GameWorld
   * reads only in multiplayer.
   */
  PlayModeMode()
  {
    super();
    b1 = new Button("SINGLE", width/2-width/8, height/2);
    b2 = new Button("MULTI", width/2+width/8, height/2);
    b6 = new Button("BACK", width-80, height-30);
    if ( !main_menu_music.isLooping() ) {
      main_menu_music.loop();
    }
    if ( !space_ambience_quiet.isLooping() ) {
      space_ambience_quiet.loop();
    }
  }

  void draw()
  {
    starBackground.draw();
    b1.display();
    if (b1.pressed)
    {
      showLoadingScreen();
      gameMode = new TheInvasionGame(false, -1);
    }
    
    b2.display();
    if (b2.pressed)
    {
      gameMode = new PlayMulitplayerMode();
    }

    b6.display();
    if (b6.pressed)
    {
      gameMode = new MainMode();
    }
  }
}

/**
 * Multiplayer setup screen: a horizontal slider sets the maximum number of spaceships, from 2 to
 * 100, before START builds the game.
 */
class PlayMulitplayerMode extends GameMode {

  Button b1;
  Button b2;
  
  PVector sliderStart;
  PVector sliderEnd;
  PVector slideBar;
  PVector slider;
  
  float sliderWidth = 30;
  float sliderHeight = 50;
  
  int countShips = 10;
  int MAX_SHIPS = 100;
  
  boolean isDragged = false;

  PlayMulitplayerMode()
  {
    super();
    b1 = new Button("START", width/2, height/2+height/8);
    b2 = new Button("BACK", width-80, height-30);
    
    // The bar spans the middle quarter of the screen width, and the knob starts at its midpoint.
    sliderStart = new PVector(width/2-width/8, height/2);
    sliderEnd = new PVector(width/2+width/8, height/2);
    
    slideBar = PVector.sub(sliderEnd, sliderStart);
    
    slider = PVector.add(sliderStart, new PVector(slideBar.x/2, slideBar.y/2));
    
    if ( !main_menu_music.isLooping() ) {
      main_menu_music.loop();
    }
    if ( !space_ambience_quiet.isLooping() ) {
      space_ambience_quiet.loop();
    }
  }

  void draw()
  {
    // Ship count comes from the knob's fraction along the bar: on a 1920-pixel screen the bar runs
    // from 720 to 1200 (480 long), so the starting midpoint gives 50 and the left end gives 0,
    // raised to 2.
    starBackground.draw();
    /// slider start
    countShips = (int) max(2, (slider.x-sliderStart.x)/slideBar.mag()*MAX_SHIPS);
    pushStyle();
    
    stroke(110);
    strokeWeight(15);
    strokeCap(SQUARE);
    line(sliderStart.x, sliderStart.y, sliderEnd.x, sliderEnd.y);
    
    rectMode(CENTER);
    strokeWeight(5);
    fill(150);
    rect(slider.x, slider.y, sliderWidth, sliderHeight, 5);
    
    fill(255);
    textAlign(CENTER);
    rect(width/2, height/2-height/8, 80, 60);
    textSize(30);
    fill(0);
    text(countShips, width/2, height/2-height/8.5f);
    
    fill(255, 255, 0);
    text("MAX SPACESHIPS", width/2, height/2-height/5);
    popStyle();
    
    
    b1.display();
    if (b1.pressed)
    {
      showLoadingScreen();
      gameMode = new TheInvasionGame(true, countShips);
    }
    
    b2.display();
    if (b2.pressed)
    {
      // Clearing Processing's mousePressed stops the held press from also firing the BACK button
      // at the same spot on the next screen.
      mousePressed=false;
      gameMode = new PlayModeMode();
    }
  }
  
  /**
   * A drag only starts if its first event lands on the knob; after that the knob follows mouseX
   * alone, clamped to the bar ends, until mouseReleased.
   */
  void mouseDragged() {
    if (!isDragged) {
      if ( (mouseX < slider.x + sliderWidth/2) && (slider.x - sliderWidth/2 < mouseX)  && (mouseY < slider.y + sliderHeight/2) && (slider.y - sliderHeight/2 < mouseY) ) {
        slider.x = max( min(mouseX, sliderEnd.x), sliderStart.x);
        isDragged = true;
      }
    } else {
      slider.x = max( min(mouseX, sliderEnd.x), sliderStart.x);
    }
  }
  
  void mouseReleased() {
    isDragged = false;
  }
}


/**
 * Title screen: scales the cover image to fill the window and blinks a prompt; any click or key
 * leads to the main menu.
 */
class StartingScreen extends GameMode { 
  StartingScreen() {
    super();
    if ( !main_menu_music.isLooping() ) {
      main_menu_music.loop();
    }
    if ( !space_ambience_quiet.isLooping() ) {
      space_ambience_quiet.loop();
    }
  }
  
  
  void draw() {
    starBackground.draw();
    pushMatrix();
    // Separate x and y factors stretch the cover to exactly the window size; the float cast keeps
    // the ratios from being truncated.
    scale((float)width/data.intro_screen.width, (float)height/data.intro_screen.height);
    image(data.intro_screen, 0, 0);
    popMatrix();
    pushStyle();
    textAlign(CENTER, CENTER);
    textFont(data.menufont);
    fill(255);
    textSize(38);
    // Integer seconds alternate in parity, so the prompt shows for one second and hides for the
    // next.
    if ( (millis()/1000) % 2 == 0 ) {
      text("Press any key to continue", width/2, height*14/15);
    }
    popStyle();
  }
  
  void mouseClicked() {
    gameMode = new MainMode();
  }
  
  void keyPressed() {
    gameMode = new MainMode();
  }
}

class ControlsMode extends GameMode 
{
  Button b;
  String textField;

  ControlsMode()
  {    
    super();
    b = new Button("BACK", width-80, height-30);
    if ( !main_menu_music.isLooping() ) {
      main_menu_music.loop();
    }
    if ( !space_ambience_quiet.isLooping() ) {
      space_ambience_quiet.loop();
    }
  }

  /**
   * Text is placed through cumulative translations: origin at the center of the upper quarter,
   * then a quarter width left for the UFO column, then half a width right for the shuttle column.
   */
  void draw()
  {
    starBackground.draw();
    textAlign(CENTER);
    textSize(30);
    pushMatrix();
    translate(width/2, height/4);
    text("CONTROLS", 0, 0);
    translate(-width/4, height/16);
    text("UFO", 0, 0);
    textAlign(0);
    text("Aming:\n\nShooting:", -width/11, height/8);
    text("Mouse\n\nLeft Mouse-Button", width/24, height/8);
    textAlign(CENTER);
    translate(width/2, 0);
    text("SPACESHUTTLE", 0, 0);
    textSize(20);
    text("\n(only during Multiplayer)", 0, 0);
    textSize(30);
    textAlign(0);
    text("Shuttle Movement:\n\nAcceleration:\n\nTrigger 2nd Shuttle:", -width/8, height/8);
    text("Up/Down Arrow Keys (w/s)\n\nLeft Arrow Key (a)\n\nBackspace", width/20, height/8);
    popMatrix();
    b.display();
    if (b.pressed)
    {
      gameMode = new MainMode();
    }
  }
}

/**
 * Story screen: fixed text over a small spaceship image that crosses from right to left at 3
 * pixels per frame and reappears at a random height.
 */
class StoryMode extends GameMode 
{
  Button b6;
  PImage spaceship;
  PVector s;
  String textField;

  StoryMode()
  {    
    super();
    b6 = new Button("BACK", width-80, height-30);
    if ( !main_menu_music.isLooping() ) {
      main_menu_music.loop();
    }
    if ( !space_ambience_quiet.isLooping() ) {
      space_ambience_quiet.loop();
    }
    spaceship=data.spaceship;
    s = new PVector(width, random(0+height/20, height-height/20));
    textField= "Humanity did it!\nWe reached a habitable planet only to discover a peaceful population of Aliens \n and rich soil as well as a vast amount of natural resources.\nThe only issue is that there isn\u2019t enough for more than one species \n at the top of the food chain.\n Enroll in the Space Force and make your forefathers proud!\n \n \n When the spaceships were noticed by the atmospheric miners \n and Information went around the globe, the whole planet started to panic\nThese aircrafts weren\u2019t here to make friends or negotiate. \n Since there was no need to protect themselves, \n the aliens were left vulnerable to attacks.\nLuckily, the lasers for mining the asteroid crystals can pierce human deflector shields, \n so now the fate of the civilisation lays in the hands of these miners.";
  }

  void draw()
  {
    starBackground.draw();
    randomBG();
    textAlign(CENTER);
    textSize(30);
    fill(255);
    text(textField, width/2, height/2-height*0.2f);
    textAlign(0);
    b6.display();
    if (b6.pressed)
    {
      gameMode = new MainMode();
    }
  }

  void randomBG() {
    if (s.x<0)
    {
      float oldY=s.y;
      s = new PVector(width, random(0+height/20, height-height/20));
      // Draws a second random height if the new one equals the old, so a respawned ship does not
      // repeat the same row.
      if (oldY==s.y)
        s.y=random(0+height/20, height-height/20);
    }
    s.x -= 3;
    pushMatrix();

    translate(s.x, s.y);
    // width/width and height/height are integer divisions equal to 1, so the image is drawn at 5
    // percent scale on both axes.
    scale(width/width*0.05f, height/height*0.05f);
    image(spaceship, 0, 0);
    popMatrix();
  }
}

/**
 * Loads every image and font from the data folder when constructed. Setup builds one for menus and
 * every GameWorld builds its own, whose explosion frames feed Animation.
 */
class MediaData {

  LinkedList<PImage> a_explosion_frames = new LinkedList<PImage>();

  PImage spaceship;
  PImage shield;
  PImage up;
  PImage on;
  PImage down;
  PImage soundon;
  PImage soundoff;
  PImage soundon_glow;
  PImage soundoff_glow;
  PImage asteroid_texture;
  PImage laserbeam;
  PImage laserCollision;
  PImage stars;
  PImage planet;
  PImage intro_screen;
  PFont menufont;
  boolean cursor;
  int cursorint;

  MediaData() {
    stars= loadImage("data/stars.jpg");
    planet = loadImage("data/planet_v2.png");
    spaceship = loadImage("data/spaceship.png");
    shield = loadImage("data/shield.png");
    asteroid_texture = loadImage("data/asteroid_texture.jpg");

    menufont = loadFont("data/menu/Dyuthi48.vlw");

    //Laser Beam and Collision Image
    laserbeam = loadImage("data/laserbeam.png");
    laserCollision = loadImage("data/laserCollision.png");

    // Button images are resized to 130 by 30, the size Button.display's hit test assumes.
    up = loadImage("data/menu/up.png");
    up.resize(130, 30);
    on = loadImage("data/menu/on.png");
    on.resize(130, 30);
    down = loadImage("data/menu/down.png");
    down.resize(130, 30);
    soundon= loadImage("data/menu/soundon.png");
    soundoff= loadImage("data/menu/soundoff.png");
    soundon_glow= loadImage("data/menu/soundon_glow.png");
    soundoff_glow= loadImage("data/menu/soundoff_glow.png");
    intro_screen = loadImage("data/coverTransparent.png");

    a_explosion_frames.add(loadImage("data/animations/asteroid_explosion/a_explosion#0001.png"));
    a_explosion_frames.add(loadImage("data/animations/asteroid_explosion/a_explosion#0002.png"));
    a_explosion_frames.add(loadImage("data/animations/asteroid_explosion/a_explosion#0003.png"));
    a_explosion_frames.add(loadImage("data/animations/asteroid_explosion/a_explosion#0004.png"));
    a_explosion_frames.add(loadImage("data/animations/asteroid_explosion/a_explosion#0005.png"));
    a_explosion_frames.add(loadImage("data/animations/asteroid_explosion/a_explosion#0006.png"));
    a_explosion_frames.add(loadImage("data/animations/asteroid_explosion/a_explosion#0007.png"));
    a_explosion_frames.add(loadImage("data/animations/asteroid_explosion/a_explosion#0008.png"));
  }
}

/**
 * The planet that spaceships land on; its damageCounter is raised by each landed ship and compared
 * with maxPlanetDamage in GameWorld.endGame.
 */
class Planet extends GameObject {

  GameWorld gameWorld;
  PImage planet;
  PVector s;
  int damageCounter;
  float radius;

  Planet(GameWorld gameWorld, PVector s, float radius) {
    super(gameWorld);
    this.s = s;
    this.radius = radius;
    this.damageCounter = 0;
    imageMode(CENTER);
    planet = data.planet;
  }

  void draw() {
    pushMatrix();
    translate(this.s.x, this.s.y);
    // Scales the image so 550 pixels span the diameter: radius 3 gives 6/550, about 0.011.
    scale(this.radius*2/550);
    image(planet, 0, 0);
    popMatrix();
  }
}

/**
 * Wraps a Minim Sampler patched to the line out so a short sound can be retriggered with
 * overlapping voices and muted while keeping its set volume.
 */
class SoundEffect {

  Sampler sound;
  float baseRate;
  float volume;
  boolean muted;

  SoundEffect(String filepath, int maxParallelSamples) {
    sound = new Sampler(filepath, maxParallelSamples, minim);
    sound.patch(minim.getLineOut());
    // The original sample rate is kept so setPitch multiplies from it instead of compounding:
    // 44100 with pitch 1.1 becomes 48510.
    baseRate = sound.sampleRate();
    volume = 1;
    muted = false;
  }

  void play() {
    sound.trigger();
  }

  void stop() {
    sound.stop();
  }

  void setPitch(float pitch) {
    sound.setSampleRate(baseRate*pitch);
  }

  /**
   * While muted the call changes nothing, neither the stored volume nor the amplitude.
   */
  void setVolume(float _volume) {
    if ( !muted ) {
      volume = _volume;
      sound.amplitude.setLastValue(volume);
    }
  }

  void loop(boolean setLoop) {
    sound.looping = setLoop;
  }

  /**
   * Only the amplitude is zeroed; volume keeps its value so unMute can restore it through
   * setVolume.
   */
  void mute() {
    sound.amplitude.setLastValue(0);
    muted = true;
  }

  void unMute() {
    muted = false;
    setVolume(volume);
  }
}

/**
 * Invading ship. Its velocity is added to its position once per frame, and its shield strength
 * doubles as its health. Laser contact drains the shield; touching the planet makes the ship
 * shrink and then count as a landing.
 */
class Spaceship extends GameObject {

  GameWorld gameWorld;
  Planet invadedPlanet;
  PImage spaceship;

  PVector s;
  PVector v;

  PVector aVert;
  PVector aHor;

  boolean isDestroyed;
  boolean boosted;
  boolean damaged;
  boolean invades;
  boolean ai;

  boolean up;
  boolean down;
  boolean left;
  boolean right;

  float radius;
  float basePace;
  float maxBoost;
  float maxVertBoost;
  float destructionSpeed;

  Shield shield;
  Detector detector;
  static final float MIN_COLLISION_EPSILON = 0.000001f;
  
  boolean isMultiplayer;
  int id = 0;

  /**
   * A Shield and a Detector are built here; both keep a reference to this ship's position vector
   * and follow it without being added to gameObjects.
   */
  Spaceship(GameWorld gameWorld, boolean ai, int id, float pace, float boost, float vertBoost, float maxBoost, 
            float maxVertBoost, float destructionSpeed, boolean _isMultiplayer) {
    super(gameWorld);
    this.ai = ai;
    this.id = id;

    // One sixty-fourth of the field width: 0.25 m.
    this.radius = gameWorld.worldWidthMeters/(4*16);
    // Spawns just past the right edge at x = 8.25, at a random height that keeps the whole ship
    // inside the field vertically.
    this.s = new PVector(gameWorld.worldWidthMeters/2 + this.radius, random(-gameWorld.worldHeightMeters/2 + 
                                                                            this.radius, gameWorld.worldHeightMeters/2 - this.radius));
    // updateS adds v without scaling by time, so pace is meters per frame: 0.05 at 60 frames per
    // second is 3 m/s, about 5.3 s to cross 16 m.
    this.v = new PVector(-pace, 0);
    this.aHor = new PVector(-boost, 0);
    this.aVert = new PVector(0, vertBoost);

    this.up = false;
    this.down = false;
    this.left = false;
    this.right = false;

    this.isDestroyed = false;
    this.invades = false;
    this.boosted = false;
    this.damaged = false;

    this.gameWorld = gameWorld;
    this.basePace = pace;
    this.maxBoost = maxBoost;
    this.maxVertBoost = maxVertBoost;
    this.destructionSpeed = destructionSpeed;
    
    this.shield = new Shield(gameWorld, this);
    this.detector = new Detector(gameWorld, this);

    this.isMultiplayer = _isMultiplayer;
    
    imageMode(CENTER);
    spaceship = data.spaceship;
  }

  /**
   * Besides drawing, this applies damage. draw runs after GameWorld.animate, so the damaged flag
   * set by the laser this frame is already known. Removal happens early in the next frame, so the
   * destroyed branch counts each ship once.
   */
  void draw() {
    // spaceship
    pushMatrix();
    translate(s.x, s.y);  
    scale(this.radius*2/1000);
    tint(255, 255);
    image(spaceship, 0, 0);
    popMatrix();
    
    this.shield.draw();
    this.detector.draw();
    
    // With destructionSpeed 15 a full shield of 255 is gone after 17 frames of steady contact;
    // without contact it recovers 7.5 per frame.
    if (this.damaged) {
      this.shield.strength -= this.destructionSpeed;
    }
    
    if (!this.damaged && this.shield.strength < 255) {
      this.shield.strength += this.destructionSpeed/2;
    }
    
    if (this.shield.strength <= 0) {
      this.isDestroyed = true;
      a_explosion.play();
      gameWorld.destroyedSpaceships++;
    }
    // Once on the planet the ship shrinks 0.01 m per frame; from 0.25 that takes about 25 frames
    // before the landing below counts.
    if (this.invades) {
      this.radius -= 0.01f;
      this.shield.radius = this.radius;
    }
    
    if (this.radius < 0.01f) {
      this.invadedPlanet.damageCounter++;
      this.isDestroyed = true;
      alien_scream.setPitch(random(0.9f,1.1f));
      alien_scream.play();
      invador_landing.play();    
    }
    
    
  }

  /**
   * s is changed in place, so the Detector's pos and the Shield's s, which hold this same vector,
   * move with it.
   */
  void updateS(float deltaTSeconds) { 
    s.add(this.v);
    shield.s = s; 
  }

  /**
   * Player control runs only in multiplayer: held keys add acceleration times elapsed seconds.
   * With no key held and a shield above 100, speed snaps back to the base pace. Each component is
   * then clamped, so holding up at 60 frames per second reaches the -0.1 limit in about 6 frames.
   */
  void updateV(float deltaTSeconds) {
    if ( this.isMultiplayer ) {
      if (up && (v.y > -this.maxVertBoost)) {
        v.sub(PVector.mult(aVert, deltaTSeconds));
      }
      if (down && (v.y < this.maxVertBoost)) {
        v.add(PVector.mult(aVert, deltaTSeconds));
      }
      if (left && (!boosted)) {
        v.add(PVector.mult(aHor, deltaTSeconds));
      }
      // A shield at or below 100, such as the value 10 set by an asteroid bounce, keeps the bounce
      // velocity instead of resetting it.
      if (!up && !down && !left && (shield.strength > 100)) {
        v = new PVector(-this.basePace, 0);
      }
      if (v.y > this.maxVertBoost) {
        v.y = this.maxVertBoost;
      }
      if (v.y < -this.maxVertBoost) {
        v.y = -this.maxVertBoost;
      }
      if (v.x > this.maxBoost) {
        v.x = this.maxBoost;
      }
      if (v.x < -this.maxBoost) {
        v.x = -this.maxBoost;
      }
    }
    if ( !this.isMultiplayer ) {
      this.autoPilot(deltaTSeconds);
    }
  }
  
  /**
   * Self-steering for single-player and for ships that touched the planet. Speed resets to base
   * pace each frame, then gets per-frame vertical nudges away from any asteroid near a point 0.5 m
   * ahead of the ship, and a pull toward the planet when close.
   */
  void autoPilot(float deltaTSeconds) {
    
    v = new PVector(-this.basePace, 0);

    for (Asteroid a : gameWorld.asteroids) {

      // detector.pos is this ship's own position, so the test point is 0.5 m to its left; an
      // asteroid counts when within 1.2 of its radii of that point.
      if (dist(a.s.x, a.s.y, detector.pos.x - 0.5f, detector.pos.y) < 1.2f * a.radius) {
        // A smaller asteroid y means the asteroid is higher on screen, so the ship moves down,
        // unless it is already below y = 3, where it climbs harder instead.
        if (a.s.y < detector.pos.y) {
          if (s.y > 3) {
            v.sub(PVector.mult(aVert, 1.5f * deltaTSeconds));
          } else {
            v.add(PVector.mult(aVert, 1.2f * deltaTSeconds));
          }
        }
      }

      if (dist(a.s.x, a.s.y, detector.pos.x - 0.5f, detector.pos.y) < 1.2f * a.radius) {
        if (a.s.y > detector.pos.y) {
          if (s.y < -3) {
            v.add(PVector.mult(aVert, 1.5f * deltaTSeconds));
          } else {
            v.sub(PVector.mult(aVert, 1.2f * deltaTSeconds));
          }
        }
      }
      
      if (dist(a.s.x, a.s.y, detector.pos.x - 0.5f, detector.pos.y) < 1.2f * a.radius) {
        if (a.s.y == detector.pos.y) {
          v.y += random(-0.1f, 0.1f);
        }
      }
    }

    // Within two planet radii (6 m) the ship is pulled toward the planet's center by 1.3 times the
    // elapsed seconds per frame.
    PVector dirToPlanet = PVector.sub(gameWorld.planet.s, s);
    if (dirToPlanet.mag() < gameWorld.planet.radius * 2) {
      v.add(dirToPlanet.normalize().mult(1.3f * deltaTSeconds));
    }
  }

  void updateA() {
  }

  /**
   * Tests against every asteroid and the planet in the shared object list.
   */
  void handleCollisions(float deltaTimeSeconds) {

    for (GameObject o : this.gameWorld.gameObjects) {
      if (o instanceof Asteroid) {
        handleAsteroidCollision((Asteroid) o);
      }
      if (o instanceof Planet) {
        handlePlanetCollision((Planet) o);
      }
    }
  }
  
  /**
   * Touching the planet starts the landing, and turning off isMultiplayer hands the ship to
   * autoPilot, which keeps pulling it in.
   */
  void handlePlanetCollision(Planet planet) {
    boolean hit = circleCircle(s.x, s.y, radius, planet.s.x, planet.s.y, planet.radius);
    if (hit) {
      this.invadedPlanet = planet;
      this.invades = true;
      this.isMultiplayer = false; 
    }
  }

  /**
   * Tests the ship's circle against each edge of the asteroid polygon; on a hit it reflects v
   * across the edge normal, steps the ship once along the new velocity to separate it, and drops
   * the shield to 10.
   */
  void handleAsteroidCollision(Asteroid asteroid) {

    PVector[] vertices = new PVector[asteroid.vertices.size()];
    vertices = asteroid.vertices.toArray(vertices);
    int next = 0;

    // for each side: check for collision
    for (int current=0; current<vertices.length; current++) {

      // get next vertex in list
      // if we've hit the end, wrap around to 0
      next = current+1;
      // Wraps so the last vertex pairs with the first and the closing edge is tested too.
      if (next == vertices.length) next = 0;

      // get the PVectors at our current position
      // this makes our if statement a little cleaner
      PVector vc = vertices[current];
      PVector vn = vertices[next];
      // Only draws the edge normal at the edge's midpoint; the normal used for the bounce is
      // computed below.
      calculateNormal(vc, vn);

      PVector u;
      PVector n;

      // real collision handling starts here
      u = PVector.sub(vc, vn);
      // Perpendicular to the edge; the reflection formula below gives the same result whichever
      // way this normal points.
      n = new PVector(u.y, -u.x);
      n.normalize();

      // Velocity component along the normal; a value close to zero returns from the whole method,
      // so the remaining edges are not tested this frame.
      float v_dot_n = PVector.dot(v, n);

      // if the velocity and normal vector are parallel, we can't get a hit, so stop checking (this is a special case)
      if (abs(v_dot_n) <= MIN_COLLISION_EPSILON)  return;

      // Check if there is an intersection of line and circle
      boolean hit = lineCircle(vc.x, vc.y, vn.x, vn.y, s.x, s.y, radius);

      //If the spaceship is hit, change the velocity
      if (hit) {
        // Pitch and volume are randomized a little on each bounce so repeated hits sound
        // different.
        spaceshuttle_asteroid_collision.setPitch(random(0.9f,1.1f));
        spaceshuttle_asteroid_collision.setVolume(random(0.5f,0.7f));
        spaceshuttle_asteroid_collision.play();
        // Setting strength to 10 keeps updateV from restoring base speed until the shield regrows
        // above 100, about 12 frames at destructionSpeed 15.
        shield.strength = 10;
        // Reflection v - 2(v·n)n: with v = (-0.05, 0) against a vertical edge with n = (1, 0), v
        // becomes (0.05, 0).
        v = PVector.sub(v, PVector.mult(n, v_dot_n*2));
        s.add(v);
      }
    }
  }

  /**
   * Segment from (x1, y1) to (x2, y2) against a circle. Segment (0,0)-(2,0) and circle (1, 0.2) r
   * 0.25: both ends lie outside, the projection parameter is 2/4 = 0.5, the closest point is (1,
   * 0) and the distance 0.2 is within the radius.
   */
  boolean lineCircle(float x1, float y1, float x2, float y2, float cx, float cy, float r) {

    // is either end INSIDE the circle?
    // if so, return true immediately
    boolean inside1 = pointCircle(x1, y1, cx, cy, r);
    boolean inside2 = pointCircle(x2, y2, cx, cy, r);
    if (inside1 || inside2) return true;

    // get length of the line
    float distX = x1 - x2;
    float distY = y1 - y2;
    float len = sqrt( (distX*distX) + (distY*distY) );

    // get dot product of the line and circle
    float dot = (((cx-x1)*(x2-x1)) + ((cy-y1)*(y2-y1))) / pow(len, 2);

    // find the closest point on the line
    float closestX = x1 + (dot * (x2-x1));
    // dot is the closest point's fraction along the segment; values outside 0 to 1 fall off the
    // ends and fail the linePoint check below.
    float closestY = y1 + (dot * (y2-y1));

    // is this point actually on the line segment?
    // if so keep going, but if not, return false
    boolean onSegment = linePoint(x1, y1, x2, y2, closestX, closestY);
    if (!onSegment) return false;

    //debug to see the collision point
    fill(255.0f, 0.0f, 0.0f);
    noStroke();
    ellipse(closestX, closestY, 20, 20);

    // get distance to closest point
    distX = closestX - cx;
    distY = closestY - cy;
    float distance = sqrt( (distX*distX) + (distY*distY) );

    if (distance <= r) {
      return true;
    }
    return false;
  }

  /**
   * Point on or inside the circle, boundary included.
   */
  boolean pointCircle(float px, float py, float cx, float cy, float r) {

    // get distance between the point and circle's center
    // using the Pythagorean Theorem
    float distX = px - cx;
    float distY = py - cy;
    float distance = sqrt( (distX*distX) + (distY*distY) );

    // if the distance is less than the circle's 
    // radius the point is inside!
    if (distance <= r) {
      return true;
    }
    return false;
  }

  /**
   * Touching counts as a hit: the planet at (-8, 0) with radius 3 and a ship of radius 0.25 at y =
   * 0 collide once x is at most -4.75.
   */
  boolean circleCircle(float c1x, float c1y, float c1r, float c2x, float c2y, float c2r) {

    // get distance between the circle's centers
    // use the Pythagorean Theorem to compute the distance
    float distX = c1x - c2x;
    float distY = c1y - c2y;
    float distance = sqrt( (distX*distX) + (distY*distY) );

    // if the distance is less than the sum of the circle's
    // radii, the circles are touching!
    if (distance <= c1r+c2r) {
      return true;
    }
    return false;
  }

  /**
   * POINT/LINE
   *
   * Assumes that the line is drawn with a particular width, and uses 0.1 as a buffer
   */
  boolean linePoint(float x1, float y1, float x2, float y2, float px, float py) {

    // get distance from the point to the two ends of the line
    float d1 = dist(px, py, x1, y1);
    // The 0.1 tolerance is in whatever units the caller passes, here meters, so a point up to that
    // much off the straight path still counts.
    float d2 = dist(px, py, x2, y2);

    // get the length of the line
    float lineLen = dist(x1, y1, x2, y2);

    // since floats are so minutely accurate, add
    // a little buffer zone that will give collision
    float buffer = 0.1f;    // higher # = less accurate

    // if the two distances are equal to the line's 
    // length, the point is on the line!
    // note we use the buffer here to give a range, 
    // rather than one #
    if (d1+d2 >= lineLen-buffer && d1+d2 <= lineLen+buffer) {
      return true;
    }
    return false;
  }


  /**
   * Only draws: a green line one unit long from the edge midpoint along the normal, using a stroke
   * width in meters because it runs inside the world transform.
   */
  void calculateNormal(PVector _pB, PVector _pA) {
    PVector u;
    PVector n;

    u = PVector.sub(_pB, _pA);
    n = new PVector(-u.y, u.x);
    n.normalize();

    stroke(0.0f, 255.0f, 0.0f);
    strokeWeight(0.1f);

    PVector average = PVector.add(_pB, _pA);
    average.mult(0.5f);
    line(average.x, average.y, average.x + n.x, average.y + n.y);
  }
}

/**
 * Drawn around its ship; strength is both the image alpha and the ship's health, drained and
 * restored in Spaceship.draw.
 */
class Shield extends GameObject {

  Spaceship spaceship;
  PImage shield;
  PVector s;
  boolean isDestroyed;
  boolean isHit;
  float radius;
  float strength;

  Shield(GameWorld _gameWorld, Spaceship spaceship) {
    super(_gameWorld);
    // Keeps the ship's own position vector, so the shield follows the ship as it moves.
    this.s = spaceship.s;
    this.radius = spaceship.radius;
    this.strength = 255;
    this.isDestroyed = spaceship.isDestroyed;
    this.isHit = false;
    
    imageMode(CENTER);
    shield = data.shield;
  }

  void draw() {
    push();
    translate(this.s.x, this.s.y);
    scale(this.radius*2/510);
    // Strength 255 draws the shield fully opaque; it fades as the laser drains it.
    tint(255, this.strength);
    image(shield, 0, 0);
    pop();
  }
}

class Detector extends GameObject {

  Spaceship s;
  PVector pos;
  float r;

  public Detector(GameWorld _gameWorld, Spaceship s) {
    super(_gameWorld);
    // pos is the ship's own position vector, which autoPilot uses as its reference point.
    this.pos = s.s;
  }

  void draw() {
  }
}

/**
 * 200 stars at random pixel positions; draw clears to black and then moves and draws every star.
 */
class StarBackground {

  Star[] stars= new Star[200];

  public StarBackground() {
    for (int i=0; i<stars.length; i++) {
      stars[i] = new Star(random(0, width), random(0, height));
    }
  }

  void draw() {
    background(0);
    for (int i=0; i<stars.length; i++) {
      stars[i].display();
    }
  }
}

/**
 * A star that drifts outward from screen center one pixel per frame, pulses in brightness and
 * restarts at a random spot when it leaves the screen or comes near the center.
 */
class Star {

  float x, y, life, r;
  boolean rising;
  PVector v, a;

  public Star(float x, float y) {
    this.x= x;
    this.y= y;
    v = new PVector(0.0f, 0.0f);
    a = new PVector(0.0f, 0.0f);
    life= random(0, 255);
    r=random(0, 2);
    // Stars starting at 150 or brighter begin rising, the rest begin fading.
    if (life>=150)
      rising = true;
    else
      rising = false;
    a.set(random(-1, 1), random(-1, 1));
  }

  void display() {
    move();

    // Brightness rises by 1 per frame until above 250, then falls until below 40, so it oscillates
    // between about 40 and 251.
    if (life<=255 && rising)
      life++;
    if (!rising)
      life--;
    if (life>250)
      rising=false;
    if (life<40)
      rising=true;
    if (x<0 || x>width || y<0 || y>height)
      die();
    // Four points of shrinking width and growing brightness stacked on each other make a glow,
    // with the widest point the darkest.
    pushStyle();
    strokeWeight(4*r);
    stroke(life-150);
    point(x, y);
    strokeWeight(3*r);
    stroke(life-100);
    point(x, y);
    strokeWeight(2*r);
    stroke(life-50);
    point(x, y);
    strokeWeight(r);
    stroke(life);
    point(x, y);
    popStyle();
  }

  /**
   * r grows 0.01 per frame and wraps to 0 at 2, so each star swells and resets every 200 frames.
   */
  void move() {
    r+=0.01f;
    if (r>=2)
      r=0;
    if (dist(x, y, width/2, height/2)<100)
      die();
    // The acceleration is replaced by the unit direction away from screen center, turning the
    // star's path to point outward.
    a.set(x-width/2, y-height/2);
    a.normalize();
    // Normalizing after adding keeps the speed at exactly 1 pixel per frame while the heading
    // bends outward.
    v.add(a);
    v.normalize();
    x+=v.x;
    y+=v.y;
  }

  /**
   * Restarting at life 0 makes the star fade in, as display sets rising again below 40.
   */
  void die() {
    x=random(0, width);
    y=random(0, height);
    life=0;
    a.set(random(-1, 1), random(-1, 1));
  }
}

/**
 * The player's ship at a fixed spot near the left edge. It holds a chain of laser segments: index
 * 0 runs from the UFO toward the mouse, and each later segment starts at the head of the one
 * before, reflected off the asteroid edge that segment hit.
 */
class UFO extends GameObject {

  PImage ufo;
  PVector s;

  ArrayList<Laser> laserBeam;
  ArrayList<PVector> rList;

  boolean shooting;

  UFO(GameWorld gameWorld) {
    super(gameWorld);
    laserBeam = new ArrayList<Laser>();
    rList = new ArrayList<PVector>();
    shooting = false;
    // -16/2.3 puts the UFO about 6.96 m left of center, just right of the planet's center at -8.
    s = new PVector(-gameWorld.worldWidthMeters/2.3f, 0);
    s.z = 0;
    imageMode(CENTER);
    ufo = loadImage("data/ufo.png");
  }

  /**
   * The beam is drawn first so the UFO image covers where it starts.
   */
  void draw() {
    drawLaserBeam();
    noStroke();
    pushMatrix();
    translate(this.s.x, this.s.y);
    scale(0.0015f, 0.0015f);
    image(ufo, 0, 0);
    popMatrix();
  }

  /**
   * All segments are drawn before any impact flash, so flashes sit on top of every beam.
   */
  void drawLaserBeam() {
    for (Laser l : laserBeam) {
      l.draw();
    }
    for (Laser l : laserBeam) {
      l.drawLaserCollision();
    }
  }


  /**
   * laserShooting creates or clears the chain from the mouse state before segments update, so an
   * empty chain is never indexed here.
   */
  void updateA(float deltaTSeconds) {
    laserShooting();
    for (Laser l : laserBeam) {
      l.updateA(deltaTSeconds);
    }
  }

  void updateV(float deltaTSeconds) {
    for (Laser l : laserBeam) {
      l.updateV(deltaTSeconds);
    }
  }

  void updateS(float deltaTSeconds) {
    for (Laser l : laserBeam) {
      l.updateS(deltaTSeconds);
    }
  }

  /**
   * Rebuilds the laser chain each frame: ship flags are reset, then each segment in order has its
   * path updated from the one before and is tested against ships and asteroids. A first asteroid
   * hit appends a new reflected segment after the loop; losing a hit cuts the chain after that
   * segment.
   */
  void handleCollisions(float deltaTimeSeconds) {
    if (shooting) {

      // After the loop spaceship holds the last ship in gameObjects, or null, and is passed to
      // each segment's asteroid test; every ship's damaged flag starts false so only this frame's
      // hits count.
      Spaceship spaceship = null; 
      for (GameObject o : gameWorld.gameObjects) {
        if (o instanceof Spaceship) {
          spaceship = (Spaceship)o;
          spaceship.damaged = false;
        }
      }


      // Update first laser path
      laserBeam.get(0).v = PVector.sub(laserBeam.get(0).tail, laserBeam.get(0).head);

      // The main segment's v was set just before to point from its head back to the UFO, since its
      // tail holds the UFO's position.
      boolean asteroidHit = false;
      Laser previousLaser = laserBeam.get(0);
      int removingIndex = 0;
      boolean clearAfterMainLaser = false;

      for (Laser l : laserBeam) {

        for (Spaceship s : gameWorld.spaceships) {
          l.handleSpaceshipCollision(s);
        }

        // Update path of laser
        if (!l.mainLaser) {
          // A non-main segment is never at index 0, so index - 1 names the segment it continues
          // from, and its head becomes this segment's tail.
          l.setTail(laserBeam.get((laserBeam.indexOf(l) - 1)).head);  

          // After a reflected segment, the direction is the previous segment's tail-to-head
          // vector; after the main laser it is the main beam's direction, the reverse of the v set
          // above.
          if (!previousLaser.mainLaser) {
            PVector v = PVector.sub(previousLaser.head, previousLaser.tail);
            l.setVParameter(v);
          } else {
            PVector v = PVector.sub(laserBeam.get(0).tail, laserBeam.get(0).head);
            v.mult(-1);
            l.setVParameter(v);
          }

          // pA is set only once the previous segment hit an edge, so the reflection is redone only
          // when there is an edge to bounce from.
          if (laserBeam.get((laserBeam.indexOf(l) - 1)).pA != null) {
            l.collision(laserBeam.get((laserBeam.indexOf(l) - 1)).pA, laserBeam.get((laserBeam.indexOf(l) - 1)).pB, deltaTimeSeconds);
          }
        }

        l.handleCollisions(deltaTimeSeconds, spaceship);
        // reflected marks that a follow-on segment already exists, so a continuing hit does not
        // append another one each frame.
        if (l.hitAsteroid && !l.reflected) {
          l.reflected = true;
          asteroidHit = true;
          previousLaser = l;
        }
        // A reflected segment that no longer hits anything drops every segment after it; the loop
        // stops because the rest of the chain is about to go.
        if (!l.hitAsteroid && !l.mainLaser && l.reflected) {
          l.reflected = false;
          removingIndex = laserBeam.indexOf(l);
          l.collisionAsteroid = null;
          break;
        }
        // If the main beam stops hitting, everything after index 0 is cleared.
        if (l.mainLaser && !l.hitAsteroid && l.reflected) {
          l.reflected = false;
          l.collisionAsteroid = null;
          clearAfterMainLaser = true;
          break;
        }
      }
      // The new segment ignores the asteroid it starts from so it does not hit that asteroid again
      // at its own tail.
      if ( asteroidHit ) {
        laserBeam.add( new Laser( previousLaser.head, gameWorld, this, false ) );
        laserBeam.get(laserBeam.size()-1).setAsteroidToNotCollideWith( previousLaser.collisionAsteroid );
        if (!previousLaser.mainLaser) {
          laserBeam.get(laserBeam.size()-1).setVParameter( previousLaser.getPreviousV() );
        } else {
          PVector v = PVector.sub(laserBeam.get(laserBeam.size()-1).tail, laserBeam.get(laserBeam.size()-1).head);
          laserBeam.get(laserBeam.size()-1).setVParameter(v);
        }
        laserBeam.get(laserBeam.size()-1).collision( previousLaser.pA, previousLaser.pB, deltaTimeSeconds );
      }
      // removingIndex 0 is reserved for no cut, since index 0 is never cut; clearing after the
      // main laser cuts from index 1.
      if (removingIndex != 0 || clearAfterMainLaser) {
        if (clearAfterMainLaser) {
          removingIndex = 1;
        }
        ArrayList<Laser> removeLaser = new ArrayList<Laser>();

        for ( int i = removingIndex; i < laserBeam.size(); i++ ) {
          removeLaser.add(laserBeam.get(i)); 
          // Resets the segment just before the cut so it can spawn a new reflection on a later
          // hit.
          laserBeam.get(removingIndex-1).reflected = false;
          if (laserBeam.get(i).collisionAsteroid != null) {
            laserBeam.get(i).collisionAsteroid.laserhit = false;
          }
        }
        laserBeam.removeAll( removeLaser );
      }
    }
    // Marks every asteroid still hit by a segment so Asteroid.animate keeps adding damage; the
    // segment tests may have cleared the flag earlier in this frame.
    for (Laser l:laserBeam) {
      if (l.collisionAsteroid!=null)
        l.collisionAsteroid.laserhit=true;
    }
  }


  /**
   * While the left button is held the laser sound plays and the chain starts with a main segment
   * from the UFO; on release the sound stops, hit asteroids stop taking damage and the chain is
   * cleared.
   */
  void laserShooting() {

    if (mousePressed && mouseButton==LEFT) {
      if ( !laser_sfx.isPlaying() ) {
        laser_sfx.play();
      } else {
        // Position is in milliseconds: past 7 s playback jumps back 5 s, so holding the button
        // keeps replaying that section.
        if ( laser_sfx.position() > 7000 ) {
          laser_sfx.skip(-5000);
        }
      }
      if (laserBeam.size() == 0) {
        laserBeam.add(new Laser(this.s, gameWorld, this, true));
      }
      shooting = true;
    } else {
      this.shooting = false;
      laser_sfx.rewind();
      laser_sfx.pause();
      for (Laser l : laserBeam) {
        if (l.collisionAsteroid!=null)
        {
          l.collisionAsteroid.laserhit=false;
        }
      }
      laserBeam.clear();
    }
  }
}

/**
 * One straight segment of the beam from tail to head in meters. The main segment grows from the
 * UFO toward the mouse; reflected segments start at the previous head and grow along their
 * reflected direction r.
 */
class Laser {

  PVector head;
  PVector tail;
  PVector intersection;
  PVector v;
  PVector a;
  PVector pA;
  PVector pB;
  PVector r;
  GameWorld gameWorld;
  UFO ufo;
  Asteroid collisionAsteroid = null;
  Asteroid startingAsteroid = null;
  boolean mainLaser;
  boolean hitAsteroid = false;
  boolean reflected = false;
  boolean playedCollisionSound = false;
  float timeExisting;
  /**
   * Growth rate in meters per second: a main beam is 5 m long after 0.5 s and reaches its 15 m cap
   * after 1.5 s.
   */
  final float LASER_SPEED = 10f;
  PImage laserbeam;
  PImage laserCollision;

  /**
   * The field keeps the passed vector itself, so a main laser's tail is the UFO's position and a
   * reflection's tail is the previous segment's head; the copy made below replaces only the
   * parameter.
   */
  Laser(PVector tail, GameWorld gameWorld, UFO ufo, boolean mainlaser) {
    this.gameWorld = gameWorld;
    this.tail = tail;
    this.ufo = ufo;
    mainLaser = mainlaser;
    tail = new PVector (tail.x, tail.y);
    head = new PVector (ufo.s.x, ufo.s.y);
    v = new PVector(ufo.s.x, ufo.s.y);
    a = new PVector();
    pA = null;
    pB = null;
    timeExisting = 0f;

    //Loading Laser Image
    laserbeam = data.laserbeam;
    laserCollision = data.laserCollision;
  }


  void draw() {

    // Main segments take their direction from v; reflected segments keep the r computed by
    // collision.
    if (mainLaser || r == null) r = v.copy();

    // orientation has length 0.2, so the quad is 0.4 m wide. mult changes orthOrientation in place
    // and flips its sign at each call, so tailLeft and headRight get one side and tailRight and
    // headLeft the other, and the vertex order traces the quad's outline.
    PVector orientation = new PVector(r.x, r.y).normalize();
    orientation.mult(0.2f);
    PVector orthOrientation = new PVector(-orientation.y, orientation.x);
    PVector tailLeftVertex = PVector.add(tail, PVector.mult(orientation, 0.01f)).add(orthOrientation);
    PVector tailRightVertex = PVector.add(tail, PVector.mult(orientation, 0.01f)).add(orthOrientation.mult(-1));
    PVector headLeftVertex = PVector.add(head, PVector.mult(orientation, 0.01f)).add(orthOrientation);
    PVector headRightVertex = PVector.add(head, PVector.mult(orientation, 0.01f)).add(orthOrientation.mult(-1));

    beginShape();
    noStroke();
    texture(laserbeam);
    vertex (tailLeftVertex.x, tailLeftVertex.y, 0, 0);
    vertex(headRightVertex.x, headRightVertex.y, 64, 0);
    vertex(headLeftVertex.x, headLeftVertex.y, 64, 64);
    vertex(tailRightVertex.x, tailRightVertex.y, 0, 64);
    endShape();  
  }

  /**
   * Draws a flash at the last intersection and plays the reflection sound once per continuous
   * contact; a frame without an intersection clears the flag so the next contact sounds again.
   */
  void drawLaserCollision() {
    if (intersection != null) {
      if ( !(playedCollisionSound) ) {
        laser_asteroid_reflection.setPitch(random(0.8f, 1.2f));
        laser_asteroid_reflection.play();
        playedCollisionSound = true;
      }
      pushMatrix();
      translate(intersection.x, intersection.y);
      scale(0.03f, 0.03f);
      image(laserCollision, 0, 0);
      popMatrix();
    } else {
      playedCollisionSound = false;
    }
  }

  /**
   * Only the main segment follows the mouse, and only while the left button is held: the mouse is
   * mapped to meters, the head is placed along the direction from the UFO, and the length grows
   * with timeExisting up to 15 m.
   */
  void updateA(float deltaTSeconds) {

    float mouseXPos = 0;
    float mouseYPos =0;
    if (mainLaser) {
      if (mousePressed && mouseButton==LEFT)
      {
        timeExisting += deltaTSeconds;
        mouseXPos = map(mouseX, 0, width, 0, gameWorld.worldWidthMeters);
        mouseXPos -= gameWorld.worldWidthMeters/2f;
        mouseYPos = map(mouseY, 0, height, 0, gameWorld.worldHeightMeters);
        mouseYPos -= gameWorld.worldHeightMeters/2f;
        a = PVector.sub( new PVector(mouseXPos, mouseYPos), ufo.s );
        checkTimeExisting();
        // checkTimeExisting runs first and can pin timeExisting, fixing the length while an
        // asteroid is being hit.
        head.set( ufo.s.copy().add( a.normalize().mult(constrain((LASER_SPEED * timeExisting), 0f, 15f)) ) );
      }
    }
  }

  /**
   * v becomes a copy of the head point, then is replaced by a direction in UFO.handleCollisions
   * for segments that use it.
   */
  void updateV(float deltaTSeconds) {
    v.set( head );
    a.mult(0);
  }

  void updateS(float deltaTSeconds) {
  }

  /**
   * Tests the segment against each edge of every asteroid except the one it starts from. A hit
   * moves the head to the intersection, records the edge in pA and pB, and stops after that
   * asteroid; the remaining edges of that asteroid are still tested against the shortened segment.
   */
  void handleCollisions(float deltaTimeSeconds, Spaceship spaceship) {
    hitAsteroid = false;
    for (Asteroid asteroid : gameWorld.asteroids)
    {
      PVector[] vertices = new PVector[asteroid.vertices.size()];
      vertices = asteroid.vertices.toArray(vertices);
      int next = 0;

      if (hitAsteroid)
      {
        break;
      }
      if ( asteroid != startingAsteroid )
      {
        for (int current=0; current<vertices.length; current++) {


          // get next vertex in list
          // if we've hit the end, wrap around to 0
          next = current+1;
          if (next == vertices.length) next = 0;

          // get the PVectors at our current position
          // this makes our if statement a little cleaner
          PVector vc = vertices[current];
          PVector vn = vertices[next];
          calculateNormal(vc, vn);

          circle(vc.x, vc.y, 0.5f);
          circle(vn.x, vn.y, 0.5f);
          // lineLine also stores the intersection point used for the head below and for the flash.
          boolean hit = lineLine( head.x, head.y, tail.x, tail.y, vc.x, vc.y, vn.x, vn.y);
          if (hit) {
            pA = vc;
            pB = vn;
            head.set(intersection);
            hitAsteroid = true;
            collisionAsteroid = asteroid;
          } else if (!hitAsteroid) {
            asteroid.laserhit = false;
            hitAsteroid = false;
            if (spaceship != null) {
              if (!spaceship.damaged) {
                intersection = null;
              }
            }
          }
        }
      }
    }
  }



  /**
   * lineLineIntersection checks if two lines (which are defined by points)
   * intersect.
   * And under the case they do, they will return true else false.
   */
  boolean lineLine(float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4) {

    // calculate the direction of the lines
    float uA = ((x4-x3)*(y1-y3) - (y4-y3)*(x1-x3)) / ((y4-y3)*(x2-x1) - (x4-x3)*(y2-y1));
    // uA and uB are the intersection's fractions along this segment and the edge. Parallel lines
    // give a zero denominator, and the resulting infinity or NaN fails the range test, so no hit
    // is reported.
    float uB = ((x2-x1)*(y1-y3) - (y2-y1)*(x1-x3)) / ((y4-y3)*(x2-x1) - (x4-x3)*(y2-y1));

    // if uA and uB are between 0-1, lines are colliding
    if (uA >= 0 && uA <= 1 && uB >= 0 && uB <= 1) {

      // draw a circle at the intersection point
      float intersectionX = x1 + (uA * (x2-x1));
      // Segment (0,0)-(2,0) against edge (1,-1)-(1,1) gives uA = 0.5 and uB = 0.5, so the
      // intersection is (1, 0).
      float intersectionY = y1 + (uA * (y2-y1));
      intersection = new PVector (intersectionX, intersectionY);
      circle(intersection.x, intersection.y, 0.03f);

      return true;
    }
    return false;
  }

  void setAsteroidToNotCollideWith(Asteroid a) {
    startingAsteroid = a;
  }

  /**
   * Reflects v across the edge normal: the steps compute 2v - 2(v·n)n - v = v - 2(v·n)n. For v =
   * (1, 0) and a vertical edge with n = (-1, 0) that gives (-1, 0). The result is then scaled to
   * the growing length.
   */
  void collision(PVector _pA, PVector _pB, float deltaTimeSeconds) {
    timeExisting += deltaTimeSeconds;

    PVector u;
    PVector n;
    // real collision handling starts here
    u = PVector.sub(_pB, _pA);
    // Perpendicular to the edge; either direction gives the same reflection.
    n = new PVector(-u.y, u.x);
    n.normalize();
    PVector negativV = v.copy();
    negativV.mult(-1); 
    PVector vMult2 = PVector.mult(v,2);
    PVector nMult2 = PVector.mult(n, 2);
    float vdotn = PVector.dot(negativV, n);
    nMult2.mult(vdotn);
    nMult2.sub(v);
    r = vMult2.add(nMult2);
    r.normalize();
    r.mult( constrain( (LASER_SPEED * timeExisting), 0f, 12f ) ); // Increasing length after reflexion
    head.set( PVector.add(tail, r));
  }

  /**
   * Setting v-Parameter after asteroid-collision
   * Have to call after every collision and asteroid to asteroid with collision again
   */
  void setVParameter(PVector V) {
    // Keeps the given vector itself; after a reflected segment it is that segment's r, normalized
    // by getPreviousV.
    v = V;
  }


  /**
   * Set reflection status of laser
   */
  void setReflection(boolean reflection) {
    reflected = reflection;
  }



  /**
   * Calculates a normal between two input vectors
   */

  void calculateNormal(PVector _pB, PVector _pA) {
    // Only draws: a green normal line at the edge midpoint, one meter long in world units.
    PVector u;
    PVector n;

    u = PVector.sub(_pB, _pA);
    n = new PVector(-u.y, u.x);
    n.normalize();

    stroke(0.0f, 255.0f, 0.0f);
    strokeWeight(0.03f);

    PVector average = PVector.add(_pB, _pA);
    average.mult(0.5f);
    line(average.x, average.y, average.x + n.x, average.y + n.y);
  }

  /**
   * Adjusting existing duration of laser depend on collision with asteroid
   */
  void checkTimeExisting() 
  {
    // While the main beam is on an asteroid still in play, timeExisting is set to a fixed value
    // chosen by that asteroid's objectID, which fixes the beam length: 0.48 gives 4.8 m. IDs above
    // 6 leave it unchanged.
    if ( hitAsteroid && gameWorld.asteroids.contains(collisionAsteroid) ) {
      int asteroidID = gameWorld.asteroids.get( gameWorld.asteroids.indexOf(collisionAsteroid) ).objectID;

      switch (asteroidID) {
      case 0: 
        timeExisting = 0.48f;
        break;
      case 1: 
        timeExisting = 0.6f;
        break;
      case 2: 
        timeExisting = 0.9f;
        break;
      case 3: 
        timeExisting = 1.2f;
        break;
      case 4: 
        timeExisting = 0.5f;
        break;
      case 5: 
        timeExisting = 0.8f;
        break;
      case 6: 
        timeExisting = 1.3f;
        break;
      }
    }
  }

  /**
   * Set the tail of laser depend on position of head of previous laser
   */
  void setTail(PVector _head) {
    // Stores the reference, so this tail moves whenever the previous segment's head changes.
    this.tail = _head;
  }


  /**
   * Get last direction vector to set v-Parameter for the next laser (depend on collisions)
   */
  PVector getPreviousV () {
    // Normalizes r in place and returns the same object, so the caller and this segment share one
    // vector.
    r.normalize();
    return (r);
  }


  /**
   * Handle collision with spaceship
   */
  void handleSpaceshipCollision(Spaceship spaceship) {

    // If the segment has hit an asteroid, a ship outside that asteroid's radius and to its right
    // is skipped. The beam arrives from the UFO on the left, so such a ship is past the asteroid.
    boolean hit = lineCircle(tail.x, tail.y, head.x, head.y, spaceship.s.x, spaceship.s.y, spaceship.radius);

    if (collisionAsteroid != null) {
      if (dist(spaceship.s.x, spaceship.s.y, collisionAsteroid.s.x, collisionAsteroid.s.y) > collisionAsteroid.radius)
        if (spaceship.s.x > collisionAsteroid.s.x) {
          return;
        }
    }

    // A hit sets damaged, which Spaceship.draw turns into shield drain, and draws the flash at
    // once; a ship already destroyed loses its intersection so no flash lingers.
    if (hit) {
      spaceship.damaged = true;
      drawLaserCollision();
      if (spaceship.isDestroyed) {
        intersection = null;
      }
    }
  }

  /**
   * Determines whether a line intersects with a circle.
   */
  boolean lineCircle(float x1, float y1, float x2, float y2, float cx, float cy, float r) {

    // is either end INSIDE the circle?
    // if so, return true immediately
    boolean inside1 = pointCircle(x1, y1, cx, cy, r);
    // Same test as Spaceship.lineCircle without the marker, except that the closest-point case
    // also stores the contact point as intersection; a segment end inside the circle returns true
    // without updating it.
    boolean inside2 = pointCircle(x2, y2, cx, cy, r);
    if (inside1 || inside2) return true;

    // get length of the line
    float distX = x1 - x2;
    float distY = y1 - y2;
    float len = sqrt( (distX*distX) + (distY*distY) );

    // get dot product of the line and circle
    float dot = (((cx-x1)*(x2-x1)) + ((cy-y1)*(y2-y1))) / pow(len, 2);

    // find the closest point on the line
    float closestX = x1 + (dot * (x2-x1));
    float closestY = y1 + (dot * (y2-y1));

    // is this point actually on the line segment?
    // if so keep going, but if not, return false
    boolean onSegment = linePoint(x1, y1, x2, y2, closestX, closestY);
    if (!onSegment) return false;

    // get distance to closest point
    distX = closestX - cx;
    distY = closestY - cy;
    float distance = sqrt( (distX*distX) + (distY*distY) );

    if (distance <= r) {
      intersection = new PVector();
      intersection.x = closestX;
      intersection.y = closestY;
      return true;
    }
    return false;
  }


  /**
   * POINT/CIRCLE
   *
   * Determines whether a point lies inside a circle.
   */
  boolean pointCircle(float px, float py, float cx, float cy, float r) {

    // get distance between the point and circle's center
    // using the Pythagorean Theorem
    float distX = px - cx;
    float distY = py - cy;
    float distance = sqrt( (distX*distX) + (distY*distY) );

    // if the distance is less than the circle's 
    // radius the point is inside!
    if (distance <= r) {
      return true;
    }
    return false;
  }




  /**
   * POINT/LINE
   *
   * Assumes that the line is drawn with a particular width, and uses 0.1 as a buffer
   */
  boolean linePoint(float x1, float y1, float x2, float y2, float px, float py) {

    // get distance from the point to the two ends of the line
    float d1 = dist(px, py, x1, y1);
    // The 0.1 m tolerance lets a point slightly off the line count as on the segment.
    float d2 = dist(px, py, x2, y2);

    // get the length of the line
    float lineLen = dist(x1, y1, x2, y2);

    // since floats are so minutely accurate, add
    // a little buffer zone that will give collision
    float buffer = 0.1f;    // higher # = less accurate

    // if the two distances are equal to the line's 
    // length, the point is on the line!
    // note we use the buffer here to give a range, 
    // rather than one #
    if (d1+d2 >= lineLen-buffer && d1+d2 <= lineLen+buffer) {
      return true;
    }
    return false;
  }

  /**
   * Distance from the head to the midpoint of the edge from _pA to _pB.
   */
  float distanceHeadToLine(PVector _pB, PVector _pA, PVector _head)
  {
    PVector mid = PVector.mult(PVector.add(_pA, _pB), 0.5f);

    return dist(mid.x, mid.y, _head.x, _head.y);
  }

  /**
   * Clears all hit and reflection state and restarts the length growth from zero.
   */
  void setMainLaserToDefault()
  {
    hitAsteroid = false;
    reflected = false;
    collisionAsteroid = null;
    startingAsteroid = null;
    timeExisting = 0f;
  }
}

/**
 * P2D is required for the textured shapes that asteroids and lasers draw with texture; width and
 * height hold the full-screen size once setup runs.
 */
public void settings() {
  fullScreen(P2D);
}

/**
 * Launches the sketch class by name and passes any command-line arguments on to PApplet.
 */
static public void main(String[] passedArgs) {
  String[] appletArgs = new String[] { "TheInvasion" };
  if (passedArgs != null) {
    PApplet.main(concat(appletArgs, passedArgs));
  } else {
    PApplet.main(appletArgs);
  }
}
}
