/*
 * Runs the whole game on one thread over a full-screen canvas. run() loops forever: it reads keys
 * through SoundAndKeys, advances a state machine kept in static fields, and then has paint() draw
 * that state into a 176x208 offscreen image before copying it to the screen. A level is a byte
 * tile map plus Actors taken from a fixed pool of 50 and sorted into category lists. updateWorld
 * steps the camera, a small stack of script commands and then the actors. State changes go through
 * changeState and enterState, which often chain into a fade (77) or a text reveal (88) and leave
 * the follow-up state in pendingState. Progress is kept in record 0 through SoundAndKeys.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable
{
  /**
   * Target length of one play frame in milliseconds; in state 6, run sleeps for whatever part of
   * it the last update left over.
   */
  private static int frameTime;
  
  private static String[] messages;
  
  private static String[] levelNames;

  private static PhantomMansion midlet;
  
  private static Display display;
  
  private static Image offscreen;
  
  public static Graphics offscreenGraphics;
  
  /**
   * HUD x positions of the five inventory slots, in hudBar coordinates, paired by index with
   * slotY.
   */
  private static final int[] slotX = new int[] {150, 163, 137, 150, 163};
  
  private static final int[] slotY = new int[] {3, 3, 17, 17, 17};
  
  /**
   * Wall-clock deadline in milliseconds; while it is above zero, run calls checkTimer each loop,
   * which switches to pendingState once the deadline has passed and then sets this back to 0.
   */
  private static long timerDeadline;
  
  private static long frameStart;
  
  /**
   * Frames left before moveCount next goes up; updateWorld resets it to 10, so the counter rises
   * once every eleven updates.
   */
  private static int tickCountdown;
  
  /**
   * Selects both the update branch in run and the drawing branch in paint, so every state number
   * used here needs a matching case in both or it idles and draws nothing new.
   */
  private static int state;
  
  /**
   * Set by changeState to the state that was active before; paint state 2 reads it to decide on
   * the header, and dialog result -2 returns to it.
   */
  private static int previousState;
  
  /**
   * State to enter once a fade, a text reveal or a timer started by scheduleState finishes.
   */
  private static int pendingState;
  
  /**
   * Set by changeState so that the next pass of run calls waitForPaint before the state's own
   * update, which gets the new state drawn at least once; states 2 and 66 also set it from their
   * slide and scroll results.
   */
  private static boolean transitionPending;
  
  /**
   * Set by moveEntity when the player starts a move; updateWorld then lets the ghost take a step,
   * and moveGhost clears it.
   */
  public static boolean playerMoved;
  
  /**
   * When true, movePlayer turns every direction around (0 and 2, 1 and 3 swap); collectItem sets
   * it for kind 7 and clears it for kind 8.
   */
  public static boolean controlsReversed;
  
  /**
   * Set by collectItem for kind 6 and cleared for kind 8 and by setupLevel.
   */
  public static boolean keepMoving;
  
  /**
   * Level played before the current one. -1 marks a new game, which makes state 5 run startScript;
   * on level 0 setupLevel puts the player below the kind 11 door whose heldItem equals this value.
   */
  private static int prevLevel;
  
  /**
   * Index of the current level. Level 0 is where doors reflect bestTimes; levels below 2 show no
   * HUD numbers and run no counter.
   */
  private static int level;
  
  /**
   * Raw level record: byte 0 is the map width, byte 1 the height, and the rest are tiles row by
   * row.
   */
  private static byte[] levelData;
  
  /**
   * Spawn records of seven bytes each: kind, x, y, heldItem, moveMode, step and timer.
   */
  private static byte[] spawnData;
  
  /**
   * Event records after one skipped leading byte, as triples of x, y and kind.
   */
  private static byte[] eventData;
  
  private static int mapWidth;
  
  private static int mapHeight;
  
  /**
   * Current tile map, indexed as x + mapWidth * y; getTile and setTile do no x range check.
   */
  private static byte[] tiles;
  
  /**
   * Copy of tiles from before a scripted change; while undoCountdown runs, updateWorld swaps this
   * array with tiles each frame so the old and new maps alternate on screen.
   */
  private static byte[] tilesBackup;
  
  /**
   * Remaining swaps of tiles and tilesBackup; saveUndoState sets it to 6, an even count, so the
   * changed map is back in tiles when it ends.
   */
  private static int undoCountdown;
  
  /**
   * Counter shown in the HUD and compared with bestTimes; it stops at 999.
   */
  private static int moveCount;
  
  /**
   * Skulls the level holds, taken from the player's spawn heldItem; level 0 uses 146.
   */
  private static int levelSkulls;
  
  /**
   * Skulls picked up in this level; on level 0 it starts at totalSkulls so doors compare against
   * the overall total.
   */
  private static int collectedSkulls;
  
  /**
   * Per-level text from tutorial.dat; it stays null if that file can't be read, is shown when
   * pushing up into tile 50, and serves as the template for the totals message of command 0x65.
   */
  private static String tutorialText;
  
  private static int levelCount;
  
  private static int tutorialLevel;
  
  /**
   * Sum of levelSkulls over every level completed at least once; completeLevel adds to it only on
   * a first completion.
   */
  private static int totalSkulls;
  
  /**
   * Best counter value for each level; 0 means the level has not been completed.
   */
  private static int[] bestTimes;
  
  /**
   * True when the first save attempt in the constructor failed; saveProgress then returns false
   * without writing anything.
   */
  private static boolean saveFailed;
  
  private static boolean hasSave;
  
  /**
   * Set on every entry to state 6, so once play has begun the title menu offers choice 17 and
   * choice 13 asks before it overwrites progress.
   */
  private static boolean gameWon;
  
  /**
   * cmdTile, cmdOp, cmdX and cmdY form a parallel stack of 30 script commands, with the one that
   * runs next at cmdTop.
   */
  private static int[] cmdTile;
  
  private static int[] cmdOp;
  
  private static int[] cmdX;
  
  private static int[] cmdY;
  
  /**
   * Index of the top script command; -1 means the stack is empty.
   */
  private static int cmdTop;
  
  /**
   * Frames to wait before the top command runs; commands such as 0x6f, 0x74 and 0x64 set it.
   */
  private static int cmdDelay;
  
  /**
   * Pixel position of the view's top-left corner in map coordinates; clampCamera keeps it between
   * the min and max bounds.
   */
  private static int cameraX;
  
  private static int cameraY;
  
  private static int cameraMinX;
  
  private static int cameraMinY;
  
  /**
   * Largest camera position, the map size in pixels minus the 176-pixel view.
   */
  private static int cameraMaxX;
  
  private static int cameraMaxY;
  
  /**
   * Pixel target of a camera pan, or -1 when none is running; while it is set, updateWorld only
   * calls moveCamera.
   */
  private static int camTargetX;
  
  private static int camTargetY;
  
  /**
   * Pixels the camera moves per frame on each axis during a pan.
   */
  private static int camSpeed;
  
  /**
   * While true and no pan is running, updateWorld keeps the camera centred on the player; command
   * 0x70 toggles it.
   */
  private static boolean cameraLocked;
  
  /**
   * Frames of screen shake left; updateWorld draws a new horizontal offset each frame and clears
   * it on the last one.
   */
  private static int shakeTicks;
  
  private static int shakeStrength;
  
  /**
   * Horizontal pixel shift applied by paint when it copies the offscreen image to the screen.
   */
  private static int shakeOffset;
  
  /**
   * While it is not null, updateWorld updates only this actor each frame and skips scripts, the
   * other actors and the counter.
   */
  public static Actor focusEntity;
  
  /**
   * Toggled by command 0x69; it stops every actor but the player from updating and stops the
   * counter.
   */
  private static boolean paused;
  
  /**
   * Frames updateWorld spends doing nothing; command 0x66 sets it.
   */
  public static int waitTicks;
  
  /**
   * Actor drawn with the selection overlay; selectX and selectY hold its tile's pixel position and
   * selectedIndex its tile index, which the first tile pass in paint skips.
   */
  private static Actor selectedEntity;
  
  private static int selectX;
  
  private static int selectY;
  
  private static int selectedIndex;
  
  private static GameCanvas instance;
  
  /**
   * Bytes read from res.dat that command 0x6d uses as offsets into tiles, counted from index 48.
   */
  private static byte[] stringData;
  
  private static byte[] startScript;
  
  private static byte[] tutorialScript;
  
  /**
   * Whether the last completion beat an earlier record; state 9 then adds three more lines.
   */
  private static boolean newBest;
  
  /**
   * Capacity of textLines and textWobble.
   */
  private static int maxTextLines;
  
  /**
   * Characters of each line of the text card that states 88 and 9 show.
   */
  private static char[][] textLines;
  
  /**
   * Per-character vertical offsets for each text line, handed to BitmapFont while drawing.
   */
  private static int[][] textWobble;
  
  private static int textLineCount;
  
  /**
   * Frames each phase of an intro arrow blink lasts; each slot steps through the six entries in
   * turn.
   */
  private static final byte[] blinkDelays = new byte[] {1, 1, 1, 2, 3, 10};
  
  /**
   * blinkIndex, blinkTimer and blinkOn hold, for each of the two intro arrows, its position in
   * blinkDelays, frames left in the phase, and whether it is shown.
   */
  private static int[] blinkIndex;
  
  private static int[] blinkTimer;
  
  private static boolean[] blinkOn;
  
  /**
   * Scroll position of the intro; it starts at 336 and drops by 3 per frame down to 0.
   */
  private static int introX;
  
  /**
   * -1 while the intro scrolls; then it counts down from 10, and when it passes below 0 the intro
   * images are dropped and the title menu opens.
   */
  private static int introDelay;
  
  /**
   * Item kinds held, in pickup order; the HUD shows five slots and pushInventory does not check
   * the count.
   */
  private static int[] inventory;
  
  private static int inventoryCount;
  
  private static BitmapFont font;
  
  private static Image introBack;
  
  private static Image introMid;
  
  private static Image promptImage;
  
  private static Image introArrow;
  
  private static Image tileSheet;
  
  private static Image[] tileImages;
  
  private static Image selectionImage;
  
  public static Image spriteStrip;
  
  public static Image enemySpriteStrip;
  
  private static Image inventoryIcons;
  
  private static Image hudBar;
  
  private static Graphics hudGraphics;
  
  private static Image menuArrow;
  
  /**
   * Tile array that command 0x73 puts in place of tiles.
   */
  private static byte[] resetTiles;
  
  private static ResourceFile resources;
  
  private static Image loadingBar;
  
  /**
   * Loading progress out of 64; paint turns it into a bar width with a shift by 6.
   */
  private static int loadingProgress;
  
  /**
   * Set at the end of paint; waitForPaint spins until it becomes true.
   */
  private boolean frameDrawn;
  
  /**
   * Fixed sequence of values from 1 to 9 that nextRandom walks through in a loop.
   */
  private static final int[] randomTable = new int[] {
    6, 1, 2, 7, 5, 4, 8, 5, 9, 7, 8, 3, 4, 1, 2, 1, 9, 4, 9, 3
  };
  
  private static int randomIndex;
  
  /**
   * Set by pauseGame so that, once the thread runs again, run opens the pause menu first.
   */
  private boolean menuPending;
  
  /**
   * Pool of 50 Actors created once. The first sceneStart entries are the ones read from spawnData,
   * and entries from sceneStart up to entityCount are spawned ones that also sit in the category
   * lists below.
   */
  private static Actor[] entities;
  
  private static int entityCount;
  
  /**
   * Count of pool entries filled from spawnData; findEntityByKind and findEntityAt search below
   * it, while findEntityByOrigin and canMove search from it upward.
   */
  public static int sceneStart;
  
  /**
   * Spawned kind 9 actors, which also sit in mobileEntities.
   */
  public static Actor[] specialEntities;
  
  public static int specialCount;
  
  /**
   * Spawned actors of kinds 10 to 14; moveEntity pushes one that stands in the way.
   */
  public static Actor[] switchEntities;
  
  public static int switchCount;
  
  /**
   * Spawned actors of kinds below 10.
   */
  public static Actor[] mobileEntities;
  
  public static int mobileCount;
  
  /**
   * Spawned actors of kinds above 14.
   */
  public static Actor[] itemEntities;
  
  public static int itemCount;
  
  /**
   * The player has spawnIndex -1 and the ghost -2, outside the pool's 0 to 49, so id lookups in
   * the pool never return them.
   */
  public static Actor player;
  
  public static Actor ghost;
  
  public static boolean hasGhost;
  
  /**
   * Width of the left and right fade bands and height of the top and bottom ones, stepped by 8
   * between 0 and 88.
   */
  private static int fadeWidth;
  
  private static int fadeHeight;
  
  private static int fadeDirection;
  
  /**
   * Thread that owns the loop; run exits as soon as the current thread is not this one.
   */
  private static Thread gameThread;
  
  private boolean stopRequested;
  
  /**
   * Tile steps for directions 0 to 3: up, right, down and left, with y growing downward.
   */
  private static final byte[][] directions;
  
  static
  {
    frameTime = 50;
    timerDeadline = 0L;
    paused = false;
    newBest = true;
    maxTextLines = 6;
    textLines = new char[maxTextLines][];
    textWobble = new int[maxTextLines][];
    textLineCount = 0;
    blinkIndex = new int[] {-1, -1};
    blinkTimer = new int[] {0, 0};
    blinkOn = new boolean[] {false, false};
    inventory = new int[5];
    inventoryCount = 0;
    randomIndex = -1;
    // Everything is drawn here first and copied in one call at the end of paint, which also lets
    // shake shift the whole frame.
    offscreen = Image.createImage(176, 208);
    offscreenGraphics = offscreen.getGraphics();
    gameThread = null;
    entities = new Actor[50];
    specialEntities = new Actor[9];
    switchEntities = new Actor[50];
    mobileEntities = new Actor[25];
    itemEntities = new Actor[10];
    // Each Actor gets its pool index as its id, which findEntityById and takeEntity match against.
    int index = 50;
    while(--index >= 0)
    {
      entities[index] = new Actor(index);
    }
    player = new Actor(-1);
    ghost = new Actor(-2);
    cmdTile = new int[30];
    cmdOp = new int[30];
    cmdX = new int[30];
    cmdY = new int[30];
    loadingProgress = 0;
    levelCount = 36;
    tutorialLevel = 1;
    bestTimes = new int[levelCount];
    directions = new byte[][] { 
      {0, -1}, {1, 0}, {0, 1}, {-1, 0}
    };
  }
  
  public GameCanvas(PhantomMansion aMidlet, Display aDisplay)
  {
    midlet = aMidlet;
    display = aDisplay;
    instance = this;
    // Without a readable record, progress is zeroed and written once at once; if that write fails,
    // saveFailed turns off all later saves.
    hasSave = loadProgress();
    if(hasSave)
    {
      saveFailed = false;
    }
    else
    {
      resetProgress();
      saveFailed = !saveProgress();
    }
    clearText();
    shakeOffset = 0;
    shakeTicks = 0;
    state = 0;
    transitionPending = false;
    gameWon = false;
  }
  
  public void exitGame()
  {
    midlet.destroyApp(true);
    midlet.notifyDestroyed();
  }
  
  /**
   * Selection uses the tile the entity is heading for (targetX, targetY); at 24 pixels per tile,
   * tile (3, 2) gives pixel (72, 48).
   */
  public static void selectEntity(Actor entity)
  {
    selectedEntity = entity;
    int tx = entity.targetX;
    int ty = entity.targetY;
    selectX = tx * 24;
    selectY = ty * 24;
    selectedIndex = tx + ty * mapWidth;
  }
  
  /**
   * Clears the selection only if this entity holds it, so deselecting another entity leaves it
   * alone.
   */
  public static void deselectEntity(Actor entity)
  {
    if(selectedEntity == entity)
    {
      selectedEntity = null;
      selectedIndex = -1;
    }
  }
  
  // Runs the topmost script command; returns true when the rest of the frame's update is skipped.
  private static boolean runCommand()
  {
    int tile = cmdTile[cmdTop];
    int op = cmdOp[cmdTop];
    int argX = cmdX[cmdTop];
    int argY = cmdY[cmdTop];
    switch(op)
    {
      // Scripted interaction. If it made an existing entity fade instead, the command is left on
      // the stack and runs again once focusEntity frees updateWorld.
      case 0x78:
      {
        Actor target = findEntityById(argX);
        boolean ok = interactWith(target, true);
        if(!ok) return true;
      }
      break;
      // Same interaction without camera focus or undo flicker.
      case 0x6e:
      {
        Actor target = findEntityById(argX);
        boolean ok = interactWith(target, false);
        if(!ok) return true;
      }
      break;
      // Starts a fade on every spawned entity and the ghost, pops itself and holds the next
      // command back for 10 frames.
      case 0x6f:
      {
        int ei = entityCount;
        while(true)
        {
          ei--;
          if(ei < sceneStart)
          {
            break;
          }
          Actor entity = entities[ei];
          entity.startFade();
        }
        if(hasGhost)
        {
          ghost.startFade();
        }
        cmdDelay = 10;
        cmdTop--;
        return true;
      }
      case 0x71:
        player.setDirection(argX);
      break;
      case 0x70:
        cameraLocked = !cameraLocked;
      break;
      // Pans to the player with a 12-pixel upward offset; 0x68 pans to the tile in argX, argY.
      case 0x67:
        setCameraTarget(player.x, player.y, 12, -12);
      break;
      case 0x68:
        setCameraTarget(argX, argY, 12, 0);
      break;
      case 0x69:
      {
        paused = !paused;
      }
      break;
      // Starts the player's drop and holds the next command back 25 frames.
      case 0x74:
        player.startDrop();
        cmdDelay = 25;
      break;
      // Moves the player argY times in direction argX, one step every 6 frames. The stored count
      // goes down until the last step pops the command; for argY 3 it runs on three turns.
      // Returning false lets the rest of the frame's update go on.
      case 0x64:
      {
        movePlayer(argX);
        argY--;
        if(argY == 0)
        {
          cmdTop--;
        }
        else
        {
          cmdY[cmdTop]--;
        }
        cmdDelay = 6;
      }

      return false;
      case 0x6c:
        shake(argX, 2);
      break;
      case 0x72:
        player.placeAt(argX, argY, 2);
      break;
      case 0x66:
        waitTicks = argX;
      break;
      case 1:
        setTile(argX, argY, tile);
      break;
      // Writes tile 26 into up to two cells per frame, at 48 plus each stringData byte from index
      // argX on, moving the stored argX forward. With 5 bytes and argX 0 it covers 2, 2 and 1
      // cells, then breaks and is popped.
      case 0x6d:
      {
        boolean any = false;
        int count = 2;
        int col = argX;
        while(--count >= 0 && col < stringData.length)
        {
          tiles[48 + stringData[col]] = 26;
          cmdX[cmdTop]++;
          col++;
          any = true;
        }
        if(any)
        {
          return true;
        }
      }
      break;
      // Installs resetTiles as the map array itself, so later setTile calls write into resetTiles.
      case 0x73:
        tiles = resetTiles;
      break;
      case 0x65:
      {
        // Sums the best times of every level except index 0 and splits the total as seconds into
        // hours, minutes and seconds. Example: 3725 gives 1, 2 and 5.
        int total = 0;
        int idx = levelCount;
        while(--idx > 0)
        {
          total += bestTimes[idx];
        }
        int hours = total / 3600;
        int rem = total - hours * 3600;
        int minutes = rem / 60;
        int seconds = rem - minutes * 60;
        String[] keys = {"%hours%", "%minutes%", "%seconds%"};
        int[] values = {hours, minutes, seconds};
        String msg = formatMessage(tutorialText, keys, values);
        // Six lines of charHeight + 2 plus 3 pixels, capped at the 208-pixel screen; a 14-pixel
        // font gives 99.
        int height = (font.charHeight + 2) * 6 + 3;
        if(height > 208)
        {
          height = 208;
        }
        Dialog.show(msg, height, true, true);
        changeState(66);
      }
      break;
    }
    // Most commands land here: the command is popped and the rest of the frame's update is
    // skipped.
    cmdTop--;
    return true;
  }
  
  /**
   * Queues the commands for an entity's action. The stack runs in reverse push order, so when both
   * ends are off screen it pans to the entity, waits 10, pans to the destination, waits 10, acts
   * with focus, waits 10 and pans back to the player. When both ends are on screen, or for state
   * 14, only an unfocused action is queued.
   */
  public static void routeEntity(Actor entity)
  {
    if(entity.state == 14)
    {
      pushCommand(0, 110, entity.spawnIndex, 0);
      return;
    }
    int x1 = entity.x;
    int y1 = entity.y;
    int destX;
    int destY;
    // For moveMode 3 or 67 the destination is the kind 10 entity whose heldItem equals step;
    // otherwise step and timer are tile coordinates.
    if(entity.moveMode == 3 || entity.moveMode == 67)
    {
      Actor dest = findEntityByKind(10, entity.step);
      destX = dest.x;
      destY = dest.y;
    }
    else
    {
      destX = entity.step;
      destY = entity.timer;
    }
    boolean onScreen = isOnScreen(x1, y1);
    boolean dstOnScreen = isOnScreen(destX, destY);
    if((!onScreen) || (!dstOnScreen))
    {
      pushCommand(0xc, 0x67, 0, 0);
      pushCommand(0, 0x66, 0xa, 0);
      pushCommand(0, 0x78, entity.spawnIndex, 0);
      pushCommand(0, 0x66, 0xa, 0);
      pushCommand(0xc, 0x68, destX, destY);
    }
    else
    {
      pushCommand(0, 110, entity.spawnIndex, 0);
    }
    if(!onScreen)
    {
      pushCommand(0, 0x66, 0xa, 0);
      pushCommand(0xc, 0x68, x1, y1);
    }
  }
  
  /**
   * Applies an entity's action at tile (step, timer) and keeps what it replaced in target, so
   * restoreEntity can reverse it. Bit 64 of moveMode is dropped before dispatch, so 67 acts as 3.
   * scripted true is the focused path: the camera follows the result, and tile changes first save
   * the before-image for the flicker in updateWorld. Returns false only when an entity
   * already at the spot was made to fade instead.
   */
  private static boolean interactWith(Actor actor, boolean scripted)
  {
    int heldItem = actor.heldItem;
    int moveMode = actor.moveMode;
    int stepA = actor.step;
    int stepB = actor.timer;
    // Bit 64 is removed before the switch, so 67 takes the case-3 path.
    if(moveMode > 63)
    {
      moveMode -= 64;
    }
    switch(moveMode)
    {
      // Spawns an entity of kind heldItem at (step, timer) and links the two through their target
      // fields by spawnIndex; -1 means the spawn found no free slot.
      case 0:
      {
        Actor other = findEntityByOrigin(stepA, stepB);
        if(other != null)
        {
          other.startFade();
          if(scripted)
          {
            focusEntity = other;
          }
          return false;
        }
        Actor created = spawnEntity(heldItem, 0, stepA, stepB);
        if(created == null)
        {
          actor.target = -1;
        }
        else
        {
          created.startVanish();
          actor.target = created.spawnIndex;
          created.target = actor.spawnIndex;
          if(scripted)
          {
            focusEntity = created;
          }
        }
        break;
      }
      // Stores the kind 10 entity's current step in target and gives it this actor's timer;
      // restoreEntity writes the stored value back.
      case 3:
      {
        Actor other = findEntityByKind(10, stepA);
        actor.target = other.step;
        other.step = actor.timer;
        break;
      }
      // Writes heldItem into the tile at (step, timer) and keeps the old tile in target; for
      // heldItem 35 and up an entity already headed to that spot fades instead.
      case 1:
      {
        if(heldItem >= 35)
        {
          Actor other = findEntityByOrigin(stepA, stepB);
          if(other != null)
          {
            other.startFade();
            if(scripted)
            {
              focusEntity = other;
            }
            return false;
          }
        }
        if(scripted)
        {
          saveUndoState();
        }
        actor.target = getTile(stepA, stepB);
        // Tile 55 is written as 54 once every skull is held, the same swap updateHud makes.
        if(heldItem == 55)
        {
          if(levelSkulls == collectedSkulls)
          {
            heldItem = 54;
          }
        }
        setTile(stepA, stepB, heldItem);
        break;
      }
      // Flood-fills the region around (step, timer) that holds the same tile with heldItem,
      // keeping the old tile for the undo.
      case 2:
      {
        int oldTile = getTile(stepA, stepB);
        actor.target = oldTile;
        if(scripted)
        {
          saveUndoState();
        }
        floodFill(heldItem, stepA, stepB, oldTile);
        break;
      }
    }
    return true;
  }
  
  /**
   * The old backup is released and collected before the new one is made, so two spare copies never
   * exist together; the six swaps that follow end on the new map.
   */
  public static void saveUndoState()
  {
    int length = tiles.length;
    tilesBackup = null;
    System.gc();
    tilesBackup = new byte[length];
    System.arraycopy(tiles, 0, tilesBackup, 0, length);
    undoCountdown = 6;
  }
  
  /**
   * Reverses interactWith using the value it saved in target. Case 0 fades the spawned partner,
   * case 3 restores the kind 10 entity's step, case 1 puts back the old tile, and case 2 fills the
   * changed region back to the saved tile.
   */
  public static void restoreEntity(Actor entity)
  {
    int moveMode = entity.moveMode;
    int heldItem = entity.heldItem;
    int stepA = entity.step;
    int stepB = entity.timer;
    switch(moveMode)
    {
      case 0:
      {
        if(entity.target != -1)
        {
          Actor other = findEntityById(entity.target);
          other.startFade();
        }
        break;
      }
      case 3:
      {
        Actor other = findEntityByKind(10, stepA);
        other.step = entity.target;
        break;
      }
      case 1:
      {
        int tile = entity.target;
        setTile(stepA, stepB, tile);
        // Restoring 54 or 55 changes what the exit looks like, so the HUD and door frames are
        // redrawn.
        if(tile == 54 || tile == 55)
        {
          updateHud();
        }
        break;
      }
      case 2:
      {
        int newTile = entity.target;
        int oldTile = getTile(stepA, stepB);
        floodFill(newTile, stepA, stepB, oldTile);
        break;
      }
    }
  }
  
  /**
   * Capacity is 30; callers keep queued and pushed commands within it.
   */
  public static void pushCommand(int tile, int op, int argX, int argY)
  {
    cmdTop++;
    cmdTile[cmdTop] = tile;
    cmdOp[cmdTop] = op;
    cmdX[cmdTop] = argX;
    cmdY[cmdTop] = argY;
  }
  
  /**
   * The script is a run of 4-byte records (tile, op, argX, argY) read from the end, so the first
   * record ends on top and runs first. An 8-byte script puts bytes 4 to 7 at index 0 and bytes 0
   * to 3 at index 1. It replaces any script still queued.
   */
  public static void loadScript(byte[] script)
  {
    cmdTop = -1;
    cmdDelay = 0;
    int scriptPos = script.length;
    while(scriptPos > 0)
    {
      cmdTop++;
      scriptPos--;
      cmdY[cmdTop] = script[scriptPos];
      scriptPos--;
      cmdX[cmdTop] = script[scriptPos];
      scriptPos--;
      cmdOp[cmdTop] = script[scriptPos];
      scriptPos--;
      cmdTile[cmdTop] = script[scriptPos];
    }
  }
  
  private static void loadLevel(int index)
  {
    // The old level's arrays are released and collected before the new ones load, to keep peak
    // memory down.
    tutorialText = null;
    levelData = null;
    eventData = null;
    spawnData = null;
    System.gc();
    try
    {
      String[] tutorialList = ResourceFile.loadStrings("/tutorial.dat");
      tutorialText = tutorialList[index];
    }
    catch(Exception ignored) {}
    System.gc();
    ResourceFile reader;
    int offset;
    // Levels 0 to 17 are in lvs1.dat and the rest in lvs2.dat, three records each (level, events,
    // spawns); index 20 seeks record 6 of lvs2.dat.
    if(index < 18)
    {
      reader = ResourceFile.open("/lvs1.dat");
      offset = index * 3;
    }
    else
    {
      reader = ResourceFile.open("/lvs2.dat");
      offset = (index - 18) * 3;
    }
    try
    {
      reader.seekRecord(offset);
      levelData = reader.readBytes();
      eventData = reader.readBytes();
      spawnData = reader.readBytes();
      reader.close();
    }
    catch(Exception ignored) {}
    mapWidth = levelData[0];
    mapHeight = levelData[1];
    tiles = new byte[levelData.length - 2];
    // Loading only fills the arrays; setupLevel builds the play state and can run again for a
    // restart.
    setupLevel();
  }
  
  /**
   * Rebuilds the level from levelData, spawnData and eventData without reading files again, so
   * state 8 uses it to restart. It empties every actor list, copies the tiles, spawns actors, sets
   * skull counts and HUD, places the player and resets camera and script.
   */
  private static void setupLevel()
  {
    tilesBackup = null;
    undoCountdown = 0;
    System.gc();
    entityCount = 0;
    itemCount = 0;
    specialCount = 0;
    mobileCount = 0;
    switchCount = 0;
    sceneStart = 0;
    inventoryCount = 0;
    hasGhost = false;
    System.arraycopy(levelData, 2, tiles, 0, tiles.length);
    int i = 0;
    while(i < spawnData.length)
    {
      int variant = 0;
      int kind = spawnData[i++];
      byte x = spawnData[i++];
      byte y = spawnData[i++];
      // Kinds from 15 up pack a variant in the low two bits: kind 22 gives variant 3 and kind 16.
      if(kind >= 15)
      {
        variant = (kind - 15) % 4;
        kind = 15 + ((kind - 15) >> 2);
      }
      Actor entity;
      // Kind 15 is the player; it takes no pool slot and doesn't count toward sceneStart.
      if(kind == 15)
      {
        entity = player;
      }
      else
      {
        entity = entities[entityCount++];
      }
      entity.spawn(x, y, variant, kind);
      // The four parameters are masked to 0 to 255 because bytes are signed.
      entity.heldItem = spawnData[i++] & 0xFF;
      entity.moveMode = spawnData[i++] & 0xFF;
      entity.step = spawnData[i++] & 0xFF;
      entity.timer = spawnData[i++] & 0xFF;
      if(kind == 15)
      {
        levelSkulls = entity.heldItem;
        entity.resetIdle();
      }
      else
      {
        sceneStart++;
      }
    }
    if(level == 0)
    {
      collectedSkulls = totalSkulls;
      levelSkulls = 146;
    }
    else
    {
      collectedSkulls = 0;
    }
    int eventIndex = 1;
    // Event kinds are decoded only above 15, and kind 16 becomes the ghost; the rest go through
    // spawnEntity into the category lists.
    while(eventIndex < eventData.length)
    {
      byte x = eventData[eventIndex++];
      byte y = eventData[eventIndex++];
      int kind = eventData[eventIndex++];
      int variant = 0;
      if(kind > 15)
      {
        variant = (kind - 15) % 4;
        kind = 15 + ((kind - 15) >> 2);
      }
      if(kind == 16)
      {
        ghost.spawn(x, y, variant, kind);
        hasGhost = true;
      }
      else
      {
        spawnEntity(kind, variant, x, y);
      }
    }
    tickCountdown = 10;
    moveCount = 0;
    selectedEntity = null;
    selectedIndex = -1;
    keepMoving = false;
    controlsReversed = false;
    playerMoved = false;
    drawMoveCount();
    updateHud();
    drawInventory();
    // Coming back to level 0 from another level places the player one tile below that level's
    // door.
    if(level == 0 && prevLevel > 0)
    {
      Actor door = findEntityByKind(11, prevLevel);
      player.placeAt(door.x, door.y + 1, 2);
    }
    cameraLocked = true;
    camTargetX = -1;
    cameraMinX = 0;
    cameraMinY = 0;
    // Right and bottom camera limits: the map size in pixels minus the 176-pixel view, so a
    // 10-tile-wide map allows x up to 64.
    cameraMaxX = mapWidth * 24 - 176;
    cameraMaxY = mapHeight * 24 - 176;
    // 76 is (176 - 24) / 2, which centres the player's 24-pixel tile in the view.
    clampCamera(player.pixelX - 76, player.pixelY - 76);
    focusEntity = null;
    // Empties the script stack; state 5 loads any level script after this runs.
    cmdTop = -1;
  }
  
  /**
   * Fades in and then goes through state 3 (title card), which loads the level.
   */
  public static void enterLevel(int newLevel)
  {
    prevLevel = level;
    level = newLevel;
    fadeIn();
    pendingState = 3;
  }
  
  /**
   * On a first completion the level's skulls join totalSkulls. The record is replaced when there
   * is none or the counter beat it, and newBest is true only in the second case: best 120 and
   * counter 95 gives true, while best 0 gives false.
   */
  public static void completeLevel()
  {
    newBest = false;
    int best = bestTimes[level];
    if(best == 0)
    {
      totalSkulls += levelSkulls;
    }
    if((best == 0) || (moveCount < best))
    {
      newBest = ((best > 0) && (moveCount < best));
      bestTimes[level] = moveCount;
    }
    saveProgress();
    SoundAndKeys.playSound(6, 1);
    fadeIn();
    pendingState = 9;
  }
  
  private static void clearText()
  {
    textLineCount = 0;
    BitmapFont.bobbing = false;
  }
  
  /**
   * Holds at most maxTextLines (6) lines; state 9 uses all six when a record is beaten. Offsets
   * start negative and are raised to 0 in state 88.
   */
  private static void addTextLine(String text)
  {
    int length = text.length();
    int[] wobble = new int[length];
    int i = length;
    while(--i >= 0)
    {
      // Offsets are multiples of 8, so adding 8 per frame in state 88 ends exactly on 0; a table
      // value of 9 starts at -72 and settles after nine frames.
      wobble[i] = -(8 * nextRandom());
    }
    textLines[textLineCount] = text.toCharArray();
    textWobble[textLineCount] = wobble;
    textLineCount++;
    BitmapFont.bobbing = true;
  }
  
  public void run()
  {
    stopRequested = false;
    while(true)
    {
      // A thread that is no longer gameThread was stopped, even if a newer thread has cleared the
      // flag since.
      if(stopRequested || Thread.currentThread() != gameThread)
      {
        return;
      }
      // A pause that stopped the thread during play opens the pause menu when the thread starts
      // again.
      if(menuPending)
      {
        showMainMenu();
        menuPending = false;
      }
      if(timerDeadline > 0L)
      {
        checkTimer();
      }
      // Keys are handled before the state update, so a key can change the state in the same pass.
      handleInput();
      if(transitionPending)
      {
        waitForPaint();
      }
      switch(state)
      {
        // Loading: shows the splash, reads every asset while drawing progress, then starts the
        // intro scroll.
        case 0:
          loadSplash();
          waitForPaint();
          loadAssets();
          SoundAndKeys.playSound(13, 1);
          introX = 0x150;
          introDelay = -1;
          state = 11;
        break;
        case 2:
          transitionPending = OptionMenu.slideMenu();
        break;
        case 66:
          transitionPending = Dialog.updateScroll();
        break;
        // Text reveal: every 50 ms each offset that is not yet 0 rises by 8, and once all are 0
        // the text is cleared and pendingState entered.
        case 88:
        {
          sleepFor(50L);
          boolean settled = true;
          int count = textLineCount;
          while(--count >= 0)
          {
            int[] wob = textWobble[count];
            int len = wob.length;
            while(--len >= 0)
            {
              if(wob[len] != 0)
              {
                settled = false;
                wob[len] += 8;
              }
            }
          }
          waitForPaint();
          if(settled)
          {
            clearText();
            changeState(pendingState);
          }
        }
        break;
        // Intro: every 20 ms both arrow blinks step through blinkDelays, and introX scrolls the
        // picture until it reaches 0.
        case 11:
        {
          sleepFor(20L);
          int slot = 2;
          while(--slot >= 0)
          {
            if(blinkTimer[slot] == 0)
            {
              blinkOn[slot] = !blinkOn[slot];
              int idx = blinkIndex[slot];
              idx++;
              if(idx >= 6)
              {
                idx = 0;
              }
              blinkIndex[slot] = idx;
              blinkTimer[slot] = blinkDelays[idx];
            }
            else
            {
              blinkTimer[slot]--;
            }
          }
          if(introDelay >= 0)
          {
            introDelay--;
            if(introDelay < 0)
            {
              introBack = null;
              introMid = null;
              introArrow = null;
              loadingBar = null;
              showMenu();
            }
            else
            {
              waitForPaint();
            }
          }
          else
          {
            introX -= 3;
            if(introX <= 0)
            {
              introX = 0;
              introDelay = 10;
            }
            else
            {
              waitForPaint();
            }
          }
        }
        break;
        // Play: sleeps off what is left of frameTime only when over 10 ms remain; an update that
        // took 15 ms gets a 35 ms sleep.
        case 6:
        {
          long remaining = frameTime - (System.currentTimeMillis() - frameStart);
          if(remaining > 10L)
          {
            sleepFor(remaining);
          }
          frameStart = System.currentTimeMillis();
          updateWorld();
          repaint();
          serviceRepaints();
        }
        break;
        // Fade: one 8-pixel step per loop, then pendingState once the bands reach 0 or 88.
        case 77:
        {
          boolean fadeDone = stepFade();
          waitForPaint();
          if(fadeDone)
          {
            changeState(pendingState);
          }
        }
        break;
        // State 99 has no case, so run does nothing while the level loads; the timer moves to
        // state 5 after 2000 ms.
        case 4:
          state = 99;
          scheduleState(2000, 5);
          loadLevel(level);
          saveProgress();
        break;
      }
    }
  }
  
  public static void sleepFor(long millis)
  {
    try
    {
      Thread.sleep(millis);
    }
    catch(Exception e) {}
  }
  
  private void handleInput()
  {
    // While a script is queued, keys are thrown away so input can't break into it.
    if(state == 6)
    {
      if(cmdTop >= 0)
      {
        SoundAndKeys.discardKeys();
      }
      else
      {
        // Held up, down, left and right keys are checked in that order, so only one applies per
        // frame. -66 marks an empty key queue.
        if(player.state < 3)
        {
          if(SoundAndKeys.isKeyHeld(SoundAndKeys.UP))
          {
            movePlayer(0);
          }
          else
          {
            if(SoundAndKeys.isKeyHeld(SoundAndKeys.DOWN))
            {
              movePlayer(2);
            }
            else
            {
              if(SoundAndKeys.isKeyHeld(SoundAndKeys.LEFT))
              {
                movePlayer(3);
              }
              else
              {
                if(SoundAndKeys.isKeyHeld(SoundAndKeys.RIGHT))
                {
                  movePlayer(1);
                }
              }
            }
          }
        }
        int key;
        while((key = SoundAndKeys.nextKey()) != -66)
        {
          switch(key)
          {
            case SoundAndKeys.SOFTR:
              showMainMenu();
            break;
          }
        }

      }
    }
    else
    {
      if(SoundAndKeys.hasKey())
      {
        int key;

        while((key = SoundAndKeys.nextKey()) != -66)
        {
          switch(state)
          {
            // Menu choices: 3 resume, 9 restart level, 14 title menu, 5 to 8 sound toggles (each
            // swaps the item to its opposite), 11 exit prompt, 10 back to level 0, 13 new game and
            // 17 continue.
            case 2:
            {
              boolean acted = false;
              int choice = OptionMenu.handleKey(key);
              switch(choice)
              {
                case 3:
                  changeState(6);
                break;
                case 9:
                  changeState(7);
                break;
                case 14:
                  showMenu();
                break;
                case 5:
                  SoundAndKeys.setSoundLevel(0);
                  OptionMenu.setOption(6);
                  acted = true;
                break;
                case 6:
                  SoundAndKeys.setSoundLevel(255);
                  OptionMenu.setOption(5);
                  acted = true;
                break;
                case 7:
                  SoundAndKeys.setSoundEnabled(false);
                  OptionMenu.setOption(8);
                  acted = true;
                break;
                case 8:
                  SoundAndKeys.setSoundEnabled(true);
                  OptionMenu.setOption(7);
                  acted = true;
                break;
                case 11:
                  Dialog.showWithChoices(messages[12], 208, false, true, new int[] 
                    {0, 1, });
                  changeState(66);
                break;
                case 10:
                  enterLevel(0);
                break;
                case 13:
                {
                  // With saving off, a notice is shown over a fresh game. state is set to 3 first,
                  // so previousState becomes 3 and closing the dialog starts level 0.
                  if(saveFailed)
                  {
                    Dialog.show(messages[21], 208, false, true);
                    resetProgress();
                    prevLevel = -1;
                    level = 0;
                    state = 3;
                    changeState(66);
                  }
                  else
                  {
                    // When progress or play exists, a new game first asks; answer 19 wipes
                    // progress and 20 returns to the title menu.
                    if(hasSave || gameWon)
                    {
                      Dialog.showWithChoices(messages[18], 208, false, true, new int[] 
                        {19, 20, });
                      changeState(66);
                    }
                    else
                    {
                      prevLevel = -1;
                      level = 0;
                      changeState(3);
                    }
                  }
                }
                break;
                case 17:
                {
                  // Continue: after play has begun, the tutorial level restarts at level 0 and any
                  // other level resumes through the state 5 fade; before that, level 0 is loaded.
                  if(gameWon)
                  {
                    if(level == tutorialLevel)
                    {
                      level = 0;
                      changeState(3);
                    }
                    else
                    {
                      changeState(5);
                    }
                  }
                  else
                  {
                    level = 0;
                    changeState(3);
                  }
                }
                break;
              }
              // Each key is drawn before the next is read; sound changes are saved at once.
              waitForPaint();
              if(acted)
              {
                saveProgress();
              }
            }

            break;
            case 66:
            {
              // Dialog results: 0 exits, 1 and 20 return to the title menu, 19 starts over with
              // progress wiped, and -2 returns to the state before the dialog.
              int dialogResult = Dialog.consumeKey(key);
              switch(dialogResult)
              {
                case 0:
                {
                  exitGame();
                }
                break;
                case 1:
                case 20:
                {
                  showMenu();
                }
                break;
                case 19:
                {
                  resetProgress();
                  prevLevel = -1;
                  level = 0;
                  changeState(3);
                }
                break;
                case -2:
                {
                  changeState(previousState);
                }
                break;
              }
            }

            break;
          }
        }

      }
    }
  }
  
  /**
   * Moves the player one tile, or opens a lock on the tile above the target, or explains a blocked
   * move. A tile above of 60 to 63 is a lock that needs inventory kind tile - 60; it becomes 59
   * and pauses the player for 5. Otherwise a failed upward move into tile 50 shows tutorialText,
   * and into tile 55 or a kind 11 door shows how many skulls are missing.
   */
  public static void movePlayer(int dir)
  {
    if(controlsReversed)
    {
      // Reversed controls add 2 modulo 4: right (1) becomes left (3), and left (3) becomes 5 - 4 =
      // right (1).
      dir += 2;
      if(dir > 3)
      {
        dir -= 4;
      }
    }
    player.setDirection(dir);
    int nx = player.x + directions[dir][0];
    int ny = player.y + directions[dir][1];
    int tileAbove = getTile(nx, ny - 1);
    if((tileAbove >= 60) && (tileAbove <= 63))
    {
      int slot = tileAbove - 60;
      if(hasInventory(slot))
      {
        removeInventory(slot);
        setTile(nx, ny - 1, 59);
        player.startPause(5);
      }
    }
    else
    {
      if(!tryMove(player, dir))
      {
        int missingSkulls = 0;
        String text = null;
        int height = 0;
        if(dir == 0)
        {
          int under = getTile(nx, ny);
          if(under == 50)
          {
            text = tutorialText;
            height = 208;
          }
          else
          {
            if(under == 55)
            {
              missingSkulls = levelSkulls - collectedSkulls;
            }
            else
            {
              Actor actor = findEntityAt(nx, ny);
              if((actor != null) && (actor.kind == 11))
              {
                missingSkulls = actor.step - collectedSkulls;
              }
            }
          }
        }
        if(missingSkulls != 0)
        {
          String[] keys = {"%skulls%"};
          int[] values = {missingSkulls};
          // messages 22 and 23 are the singular and plural forms of the missing-skulls text.
          if(missingSkulls == 1)
          {
            text = formatMessage(messages[22], keys, values);
          }
          else
          {
            text = formatMessage(messages[23], keys, values);
          }
          String[] lines = font.wrapText(text, 174);
          // Height is one line of charHeight + 1 per wrapped line and one for the soft-key bar,
          // plus 6 pixels.
          height = (1 + font.charHeight) * (lines.length + 1) + 4 + 2;
        }
        if(text != null)
        {
          Dialog.show(text, height, true, true);
          changeState(66);
        }
        else
        {
          // A move that is blocked with nothing to say plays a bump animation.
          player.startAnimation();
        }
      }
    }
  }
  
  public static boolean tryMove(Actor actor, int dir)
  {
    if(canMove(actor.x, actor.y, actor.kind, dir, actor.inAltLayer))
    {
      moveEntity(actor, dir);
      return true;
    }
    return false;
  }
  
  /**
   * Starts a move one tile in dir. A switch-list entity found at the target is pushed the same way
   * first, which can chain through a row of them.
   */
  public static void moveEntity(Actor actor, int dir)
  {
    int x1 = actor.x;
    int y1 = actor.y;
    int nx = x1 + directions[dir][0];
    int ny = y1 + directions[dir][1];
    int tileAt = getTile(nx, ny);
    int tileAbove = getTile(nx, ny - 1);
    // The blocked flag is handed to isAt, to beginMove and, during pushes, on as the layer.
    boolean blocked = blocksEntity(tileAt, actor.tileType, tileAbove, actor.inAltLayer);
    boolean pushed = false;
    int switchIdx = switchCount;
    while(--switchIdx >= 0)
    {
      Actor sw = switchEntities[switchIdx];
      if(sw.isAt(nx, ny, blocked, dir))
      {
        moveEntity(sw, dir);
        pushed = true;
        break;
      }
    }
    actor.beginMove(dir, tileAt, blocked, pushed);
    if(actor == player)
    {
      playerMoved = true;
    }
  }
  
  /**
   * Steps the ghost once after each player move, only while it is idle (state 0). With heldItem 0
   * or above it may take only steps that don't bring it closer on either axis. Standing on the
   * player's tile, it stays with inventory held and steps off without. One tile away it stays;
   * otherwise it may take only steps that bring it closer.
   */
  public static void moveGhost()
  {
    if(ghost.state != 0)
    {
      return;
    }
    playerMoved = false;
    int gx = ghost.x;
    int gy = ghost.y;
    int dx = player.targetX - gx;
    int dy = player.targetY - gy;
    int absDx = dx;
    int absDy = dy;
    if(absDx < 0)
    {
      absDx = -absDx;
    }
    if(absDy < 0)
    {
      absDy = -absDy;
    }
    int dist = absDx + absDy;
    // In the towards set a direction is allowed when the player is not on that side (dy >= 0
    // allows up). The away set allows a direction only when the player is strictly on that side.
    boolean towards = false;
    boolean away = false;
    int[] order = null;
    boolean[] ok = null;
    if(ghost.heldItem >= 0)
    {
      towards = true;
    }
    else
    {
      if(dist == 0)
      {
        if(inventoryCount > 0)
        {
          away = true;
        }
        else
        {
          towards = true;
        }
      }
      else
      {
        if(dist == 1)
        {
          return;
        }
        away = true;
      }
    }
    if(towards)
    {
      ok = new boolean[] 
        {dy >= 0, dx <= 0, dy <= 0, dx >= 0};
      // The order arrays are tried from the last entry to the first; {2, 0, 3, 1} tries right,
      // left, up and then down, so horizontal steps come first here.
      if(absDx > absDy)
      {
        order = new int[] 
          {2, 0, 3, 1};
      }
      else
      {
        order = new int[] 
          {3, 1, 2, 0};
      }
    }
    if(away)
    {
      ok = new boolean[] 
        {dy < 0, dx > 0, dy > 0, dx < 0};
      // Here horizontal steps come first when the vertical gap is the larger one; {1, 3, 0, 2}
      // tries down, up, left and right.
      if(absDx < absDy)
      {
        order = new int[] 
          {0, 2, 1, 3};
      }
      else
      {
        order = new int[] 
          {1, 3, 0, 2};
      }
    }
    int k = 4;
    do
    {
      if(--k < 0)
      {
        return;
      }
      int dir = order[k];
      if(ok[dir])
      {
        if(canMove(gx, gy, 16, dir, ghost.inAltLayer))
        {
          moveEntity(ghost, dir);
          return;
        }
      }
    }
    while(true);
  }
  
  /**
   * Decides whether an entity of kind at (x, y) may step in dir. It checks map bounds, walls on
   * the cell it leaves and the cell it enters, special tiles, and any entity at the target, which
   * may be pushable (checked by recursion). Checks fall through to the occupant test at the end
   * unless a case returns first.
   */
  public static boolean canMove(int x, int y, int kind, int dir, boolean inAltLayer)
  {
    int here = getTile(x, y);
    int nx = x + directions[dir][0];
    int ny = y + directions[dir][1];
    if(nx >= 0 && nx < mapWidth && ny >= 0 && ny < mapHeight)
    {
      int target = getTile(nx, ny);
      int above = getTile(nx, ny - 1);
      boolean blocked = blocksEntity(target, here, above, inAltLayer);
      boolean isPlayer = (kind == 15);
      // Tiles 27..36 are walls that close off some sides of their cell.
      if(here >= 27 && here < 37)
      {
        switch(here)
        {
          // Read against the entering checks below, 27 and 28 close the bottom edge, 29 bottom and
          // right, 30 bottom and left, 31 and 32 bottom, 33 left, 34 right, and 35 and 36 left and
          // right.
          case 27:
          case 28:
            if(dir == 2)
            {
              return false;
            }
          break;
          case 29:
            if(dir == 1 || dir == 2)
            {
              return false;
            }
          break;
          case 30:
            if(dir == 3 || dir == 2)
            {
              return false;
            }
          break;
          case 31:
          case 32:
            if(dir == 2)
            {
              return false;
            }
          break;
          case 33:
            if(dir == 3)
            {
              return false;
            }
          break;
          case 34:
            if(dir == 1)
            {
              return false;
            }
          break;
          case 35:
          case 36:
            if(dir == 3 || dir == 1)
            {
              return false;
            }
          break;
        }
      }
      else
      {
        // On tiles 57 and 58 the alternate layer allows only vertical steps and the base layer
        // only horizontal ones; on tile 56 the alternate layer allows no vertical step.
        if(here != 57 && here != 58)
        {
          if(here == 56 && inAltLayer && (dir == 0 || dir == 2))
          {
            return false;
          }
        }
        else
        {
          if(inAltLayer)
          {
            if(dir == 3 || dir == 1)
            {
              return false;
            }
          }
          else
          {
            if(dir == 0 || dir == 2)
            {
              return false;
            }
          }
        }
      }
      // A lock (60 to 63) on the tile above the target blocks every entity.
      if(above >= 60 && above <= 63)
      {
        return false;
      }
      if(target >= 27 && target < 37)
      {
        switch(target)
        {
          case 27:
          case 28:
            if(dir == 0)
            {
              return false;
            }
          break;
          case 29:
            if(dir == 0 || dir == 3)
            {
              return false;
            }
          break;
          case 30:
            if(dir == 0 || dir == 1)
            {
              return false;
            }
          break;
          case 31:
          case 32:
            if(dir == 0)
            {
              return false;
            }
          break;
          case 33:
            if(dir == 1)
            {
              return false;
            }
          break;
          case 34:
            if(dir == 3)
            {
              return false;
            }
          break;
          case 35:
          case 36:
            if(dir == 1 || dir == 3)
            {
              return false;
            }
          break;
        }
      }
      else if(target == 21)
      {
        if(dir == 3 && !inAltLayer)
        {
          return false;
        }
      }
      else if(target == 22)
      {
        if(dir == 1 && !inAltLayer)
        {
          return false;
        }
      }
      else if(target >= 59 && target <= 63)
      {
        // With a 59 tile above the target, only a horizontal step from tile 13 (right) or 14
        // (left) can pass, and then the cell beyond is checked on the base layer.
        if(above == 59)
        {
          if(dir == 1)
          {
            if(here == 13)
            {
              return canMove(nx, ny, kind, dir, false);
            }
            return false;
          }
          if(dir == 3)
          {
            if(here == 14)
            {
              return canMove(nx, ny, kind, dir, false);
            }
            return false;
          }
          return false;
        }
      }
      else if(target >= 37 && target <= 50)
      {
        // Tiles 37 to 50 can only be entered by the player moving down, and never from tiles 59 to
        // 63.
        if(here >= 59 && here <= 63)
        {
          return false;
        }
        if(dir != 2 || !isPlayer)
        {
          return false;
        }
      }
      else if(target >= 51 && target <= 53)
      {
        // Kind 10 can only be entered moving up; the player always passes, and another kind with
        // timer 0 passes only if the linked kind 10 entity can be left downward.
        Actor actor = findEntityAt(nx, ny);
        if(actor != null)
        {
          int actorKind = actor.kind;
          if(actorKind == 10)
          {
            if(dir != 0)
            {
              return false;
            }
            if(isPlayer)
            {
              return true;
            }
            if(actor.timer == 0)
            {
              Actor exit = findEntityByKind(10, actor.step);
              return canMove(exit.x, exit.y, kind, 2, false);
            }
          }
          else if(actorKind == 11)
          {
            // A kind 11 door needs at least step skulls, and with heldItem above 0 it opens only
            // upward.
            if(collectedSkulls < actor.step)
            {
              return false;
            }
            if(actor.heldItem > 0)
            {
              if(dir == 0)
              {
                return true;
              }
              return false;
            }
          }
        }
      }
      else
      {
        // 54 only upward, 55 never, 26 for every kind but 16 and 17.
        if(target == 54)
        {
          return dir == 0;
        }
        if(target == 55)
        {
          return false;
        }
        if(target == 26)
        {
          if(kind != 16 && kind != 17)
          {
            return true;
          }
          return false;
        }
      }
      Actor other = null;
      int idx = entityCount;
      while(true)
      {
        idx--;
        if(idx < sceneStart)
        {
          break;
        }
        Actor candidate = entities[idx];
        if(candidate.isAt(nx, ny, blocked, dir))
        {
          other = candidate;
          break;
        }
      }
      if(other == null && player.isAt(nx, ny, blocked, dir))
      {
        other = player;
      }
      if(other == null && hasGhost && ghost.isAt(nx, ny, blocked, dir))
      {
        other = ghost;
      }
      // Kinds 13 and 14 push nothing. A kind 13 occupant can be pushed when not busy by kinds
      // below 18 other than 16, a kind 14 occupant only by the player, the player blocks the
      // ghost, and any other occupant doesn't block.
      if(other != null)
      {
        if(kind == 13 || kind == 14)
        {
          return false;
        }
        int otherKind = other.kind;
        int otherState = other.state;
        boolean busy = (otherState == 3 || otherState == 15 || otherState == 16);
        switch(otherKind)
        {
          case 13:
            if(!busy && kind < 18 && kind != 16)
            {
              return canMove(nx, ny, 13, dir, blocked);
            }
            return false;
          case 14:
            if(isPlayer && !busy)
            {
              return canMove(nx, ny, 14, dir, blocked);
            }
            return false;
          case 15:
            if(kind == 16)
            {
              return false;
            }
          break;
        }
      }
      return true;
    }
    return false;
  }
  
  /**
   * One frame of play. The early returns set priority: undo flicker, camera pan, a focused entity,
   * waiting and a script command each take the whole frame. Only after them do actors, player and
   * ghost update, the camera follow the player, and the counter run.
   */
  private static void updateWorld()
  {
    if(shakeTicks > 0)
    {
      shakeTicks--;
      if(shakeTicks == 0)
      {
        shakeOffset = 0;
      }
      else
      {
        // Table values 1 to 9 give -4 to 4 times the strength; with strength 2 the frame shifts up
        // to 8 pixels either way.
        shakeOffset = (nextRandom() - 5) * shakeStrength;
        SoundAndKeys.vibrate(10, 200);
      }
    }
    if(undoCountdown > 0)
    {
      undoCountdown--;
      byte[] swap = tiles;
      tiles = tilesBackup;
      tilesBackup = swap;
      return;
    }
    if(camTargetX != -1)
    {
      moveCamera();
      return;
    }
    if(focusEntity != null)
    {
      focusEntity.update();
      return;
    }
    if(waitTicks > 0)
    {
      waitTicks--;
      return;
    }
    if(cmdDelay > 0)
    {
      cmdDelay--;
    }
    if(cmdTop >= 0 && cmdDelay == 0 && runCommand())
    {
      return;
    }
    // Switch-list actors update only when not idle, and mobile actors only in states 15 or 16.
    if(!paused)
    {
      int idx = switchCount;
      while(--idx >= 0)
      {
        Actor actor = switchEntities[idx];
        if(actor.state != 0)
        {
          actor.update();
        }
      }
      idx = itemCount;
      while(--idx >= 0)
      {
        itemEntities[idx].update();
      }
      idx = specialCount;
      while(--idx >= 0)
      {
        specialEntities[idx].update();
      }
      idx = mobileCount;
      while(--idx >= 0)
      {
        Actor actor = mobileEntities[idx];
        int actorState = actor.state;
        if(actorState != 15 && actorState != 16)
        {
          continue;
        }
        actor.update();
      }
    }
    player.update();
    if(!paused)
    {
      if(hasGhost)
      {
        ghost.update();
      }
      if(playerMoved && hasGhost)
      {
        moveGhost();
      }
    }
    if(cameraLocked && camTargetX == -1)
    {
      clampCamera(player.pixelX - 76, player.pixelY - 76);
    }
    if(paused)
    {
      return;
    }
    if(level < 2)
    {
      return;
    }
    // Player state 6 restarts the level through state 7, a fade followed by setupLevel.
    if(player.state == 6)
    {
      changeState(7);
      return;
    }
    if(tickCountdown > 0)
    {
      tickCountdown--;
    }
    else
    {
      tickCountdown = 10;
      if(moveCount < 999)
      {
        moveCount++;
        drawMoveCount();
      }
    }
  }
  
  public static boolean hasInventory(int kind)
  {
    int k = inventoryCount;
    do
    {
      if(--k < 0)
      {
        return false;
      }
    }
    while(inventory[k] != kind);
    return true;
  }
  
  /**
   * Searches only the entries read from spawnData for the kind whose heldItem matches; null if
   * none.
   */
  public static Actor findEntityByKind(int kind, int heldItem)
  {
    int idx = sceneStart;
    do
    {
      if(--idx < 0)
      {
        return null;
      }
      Actor ent = entities[idx];
      if(ent.heldItem == heldItem)
      {
        if(ent.kind == kind)
        {
          return ent;
        }
      }
    }
    while(true);
  }
  
  /**
   * Turns a tile into a camera position that centres it, moved down by offset pixels, and clamps
   * it; a value below the minimum becomes 0, which is the minimum here.
   */
  public static void setCameraTarget(int tileX, int tileY, int speed, int offset)
  {
    int px = tileX * 24 - 76;
    int py = tileY * 24 - 76 + offset;
    camTargetX = (px < cameraMinX) ? 0 : ((px > cameraMaxX) ? cameraMaxX : px);
    camTargetY = (py < cameraMinY) ? 0 : ((py > cameraMaxY) ? cameraMaxY : py);
    camSpeed = speed;
  }
  
  /**
   * Takes the last item picked up; -1 when empty.
   */
  public static int popInventory()
  {
    int slot = -1;
    if(inventoryCount > 0)
    {
      inventoryCount -= 1;
      slot = inventory[inventoryCount];
      drawInventory();
    }
    return slot;
  }
  
  /**
   * Kinds 6 to 9 act at once and other kinds go to the inventory. A linked entity gets moveMode
   * -1, which no case in interactWith or restoreEntity matches, before the item leaves the pool.
   */
  public static void collectItem(Actor actor)
  {
    switch(actor.kind)
    {
      case 6:
        keepMoving = true;
      break;
      case 7:
        controlsReversed = true;
      break;
      case 8:
        keepMoving = false;
        controlsReversed = false;
      break;
      case 9:
      {
        collectedSkulls += 1;
        updateHud();
      }
      break;
      default:
        pushInventory(actor.kind);
    }
    if(actor.target != -1)
    {
      Actor target = findEntityById(actor.target);
      target.moveMode = -1;
    }
    destroyEntity(actor.spawnIndex);
  }
  
  /**
   * Rows above the map read as 59 and rows below as 37, which lets floodFill and the tile-above
   * checks step past the edges; x is not checked.
   */
  public static int getTile(int x, int y)
  {
    if(y < 0)
    {
      return 59;
    }
    if(y >= mapHeight)
    {
      return 37;
    }
    return tiles[x + mapWidth * y];
  }
  
  public static void setTile(int x, int y, int tile)
  {
    int index = x + mapWidth * y;
    tiles[index] = (byte)tile;
  }
  
  /**
   * The result is the blocked flag of a move. Tiles 56 and 57 report true next to certain tiles
   * and otherwise the entity's layer, 58 reports the layer, and any other tile reports true only
   * when 58 lies above it.
   */
  public static boolean blocksEntity(int tile, int otherTile, int tileAbove, boolean inAltLayer)
  {
    switch(tile)
    {
      default:
        if(tileAbove == 58)
        {
          return true;
        }
        else
        {
          return false;
        }
      case 56:
        if((otherTile == 21) || (otherTile == 22))
        {
          return true;
        }
        else
        {
          return inAltLayer;
        }
      case 57:
        if(otherTile == 18)
        {
          return true;
        }
        else
        {
          return inAltLayer;
        }
      case 58:
        return inAltLayer;
    }
  }
  
  /**
   * Removes the topmost matching entry and shifts later entries down, keeping order: [2, 5, 3]
   * without 5 becomes [2, 3]; the HUD is redrawn even when nothing matched.
   */
  private static void removeInventory(int kind)
  {
    int k = inventoryCount;
    while(--k >= 0)
    {
      if(inventory[k] == kind)
      {
        inventoryCount -= 1;
        while(k < inventoryCount)
        {
          inventory[k] = inventory[k + 1];
          k++;
        }
        break;
      }
    }
    drawInventory();
  }
  
  private static void scheduleState(int delay, int nextState)
  {
    pendingState = nextState;
    long now = System.currentTimeMillis();
    timerDeadline = now + delay;
  }
  
  /**
   * previousState is recorded before enterState, and enterState may itself call changeState (for
   * 77 or 88) and then set pendingState, so the state that stays is the nested one and the
   * original target only runs its setup.
   */
  private static void changeState(int newState)
  {
    System.gc();
    previousState = state;
    state = newState;
    enterState(newState);
    SoundAndKeys.resetKeys();
    transitionPending = true;
  }
  
  private static void checkTimer()
  {
    long now = System.currentTimeMillis();
    if(now > timerDeadline)
    {
      changeState(pendingState);
      timerDeadline = 0L;
    }
  }
  
  private static void enterState(int newState)
  {
    switch(newState)
    {
      // Title card: the level name and, for a completed level other than 0, its best counter,
      // revealed by state 88 before state 4 loads the level.
      case 3:
      {
        String text = "";
        if(level > 0)
        {
          int t = bestTimes[level];
          if(t > 0)
          {
            String[] keys = {"%time%"};
            int[] values = {t};
            text = formatMessage(messages[27], keys, values);
          }
        }
        addTextLine(levelNames[level]);
        addTextLine(text);
        changeState(88);
        pendingState = 4;
      }
      break;
      // Reveals the level with a fade, then plays; a new game runs startScript first and the
      // tutorial level runs tutorialScript.
      case 5:
      {
        fadeOut();
        if(prevLevel == -1)
        {
          loadScript(startScript);
          prevLevel = 0;
        }
        if(level == tutorialLevel)
        {
          loadScript(tutorialScript);
        }
        pendingState = 6;
      }
      break;
      case 6:
        gameWon = true;
      break;
      // Restart: fade to cover, rebuild with setupLevel in state 8, fade back and play.
      case 7:
        fadeIn();
        pendingState = 8;
      break;
      case 8:
        setupLevel();
        fadeOut();
        pendingState = 6;
      break;
      // Results card: level name, one message line and the counter, plus three more lines when a
      // record was beaten (six lines, the maximum).
      case 9:
      {
        addTextLine(levelNames[level]);
        addTextLine(messages[24]);
        String[] keys = {"%time%"};
        int[] values = {moveCount};
        addTextLine(formatMessage(messages[25], keys, values));
        if(newBest)
        {
          addTextLine(" ");
          addTextLine(messages[26]);
          int best = bestTimes[level];
          int[] bestValues = {best};
          addTextLine(formatMessage(messages[29], keys, bestValues));
        }
        changeState(88);
        pendingState = 10;
      }

      break;
      // After the card, level 0 loads after 3 seconds, with the player placed below the finished
      // level's door.
      case 10:
        prevLevel = level;
        level = 0;
        scheduleState(3000, 3);
      break;
    }
  }
  
  /**
   * Four-way recursive fill of the connected area holding targetTile. Cells that already hold
   * newTile stop the recursion, which also ends at once when both tiles are the same.
   */
  private static void floodFill(int newTile, int x, int y, int targetTile)
  {
    int tile = getTile(x, y);
    if(tile != newTile)
    {
      if(tile == targetTile)
      {
        setTile(x, y, newTile);
        floodFill(newTile, x - 1, y, targetTile);
        floodFill(newTile, x + 1, y, targetTile);
        floodFill(newTile, x, y - 1, targetTile);
        floodFill(newTile, x, y + 1, targetTile);
      }
    }
  }
  
  /**
   * Builds the 156x15 gradient loading bar and draws the first image in res.dat as the splash;
   * res.dat stays open for loadAssets to read on.
   */
  private static void loadSplash()
  {
    loadingBar = Image.createImage(156, 15);
    fillGradient(loadingBar.getGraphics(), 156, 15, 0, 0, -1, -16777056);
    Image image = null;
    try
    {
      resources = ResourceFile.open("/res.dat");
      image = resources.readImage();
    }
    catch(Exception e) {}
    offscreenGraphics.drawImage(image, 0, 0, Graphics.LEFT | Graphics.TOP);
    image = null;
    System.gc();
  }
  
  /**
   * Redraws and waits, so the bar grows while loading blocks the thread; 32 of 64 draws 78 of 156
   * pixels.
   */
  private static void setLoadProgress(int progress)
  {
    loadingProgress = progress;
    instance.waitForPaint();
  }
  
  /**
   * Reads res.dat in one sequence, so the order of reads must match the file. Any failure ends
   * loading without a message and leaves later assets null.
   */
  private static void loadAssets()
  {
    System.gc();
    try
    {
      tileImages = new Image[64];
      int i = 64;
      while(--i >= 0)
      {
        tileImages[i] = Image.createImage(24, 24);
      }
      setLoadProgress(10);
      tileSheet = resources.readImage();
      int tile = 0;
      int sheetY = 0;
      // The tile sheet is one vertical strip; drawing it 24 pixels higher for each tile copies
      // tile i into its own 24x24 image.
      while(tile < 64)
      {
        Graphics g = tileImages[tile].getGraphics();
        g.drawImage(tileSheet, 0, sheetY, Graphics.LEFT | Graphics.TOP);
        tile++;
        sheetY -= 24;
      }
      setLoadProgress(20);
      tileSheet = null;
      System.gc();
      selectionImage = resources.readImage();
      promptImage = resources.readImage();
      inventoryIcons = resources.readImage();
      setLoadProgress(25);
      Image hudBackground = resources.readImage();
      hudBar = Image.createImage(176, 32);
      hudGraphics = hudBar.getGraphics();
      hudGraphics.drawImage(hudBackground, 0, 0, Graphics.LEFT | Graphics.TOP);
      setLoadProgress(30);
      menuArrow = resources.readImage();
      stringData = resources.readBytes();
      startScript = resources.readBytes();
      tutorialScript = resources.readBytes();
      setLoadProgress(40);
      introBack = resources.readImage();
      introMid = resources.readImage();
      introArrow = resources.readImage();
      setLoadProgress(45);
      spriteStrip = resources.readImage();
      enemySpriteStrip = resources.readImage();
      resetTiles = resources.readBytes();
      resources.close();
      setLoadProgress(50);
      font = new BitmapFont("/gothic9x14.font");
      setLoadProgress(55);
      messages = ResourceFile.loadStrings("/menu.dat");
      levelNames = ResourceFile.loadStrings("/names.dat");
      OptionMenu.initialize(font, messages, menuArrow);
      Dialog.init(font, messages, tileImages, spriteStrip);
      setLoadProgress(60);
      SoundAndKeys.loadSounds(ResourceFile.loadStrings("/s.dat"));
      setLoadProgress(64);
    }
    catch(Exception e) {}
    System.gc();
  }
  
  /**
   * Redraws the five HUD slots: icons come from a vertical strip 12 pixels per kind, so kind 3
   * draws the strip 36 pixels up; empty slots are filled with the background colour.
   */
  private static void drawInventory()
  {
    hudGraphics.setColor(-10156024);
    for(int i = 0; i < 5; i++)
    {
      int x = slotX[i];
      int y = slotY[i];
      hudGraphics.setClip(x, y, 11, 12);
      if(i < inventoryCount)
      {
        int offset = inventory[i] * 12;
        hudGraphics.drawImage(inventoryIcons, x, y - offset, Graphics.LEFT | Graphics.TOP);
      }
      else
      {
        hudGraphics.fillRect(x, y, 11, 12);
      }
    }
  }
  
  public void keyPressed(int key)
  {
    SoundAndKeys.pressKey(key);
  }
  
  public void keyReleased(int key)
  {
    SoundAndKeys.releaseKey(key);
  }
  
  /**
   * Requests a paint and spins until paint marks the frame drawn, so the loop never gets ahead of
   * the screen.
   */
  private void waitForPaint()
  {
    frameDrawn = false;
    repaint();
    serviceRepaints();
    while(!frameDrawn)
    {
    }
    transitionPending = false;
  }
  
  /**
   * The first call returns the table's first entry, because the index starts at -1.
   */
  private static int nextRandom()
  {
    randomIndex++;
    if(randomIndex >= 20)
    {
      randomIndex = 0;
    }
    return randomTable[randomIndex];
  }
  
  public void paint(Graphics graphics)
  {
    switch(state)
    {
      case 0:
      {
        if(loadingBar != null)
        {
          // Bar width is progress / 64 of 156 pixels, shown by clipping the finished bar image.
          int width = (loadingProgress * 156) >> 6;
          offscreenGraphics.setClip(10, 128, width, 15);
          offscreenGraphics.drawImage(loadingBar, 10, 128, Graphics.LEFT | Graphics.TOP);
        }
      }
      break;
      case 11:
      {
        clearScreen();
        offscreenGraphics.setClip(0, 0, 176, 208);
        // Two layers scroll at different rates: the back one follows introX and the middle one
        // moves 1.5 times as fast. At introX 336 the back is at 0 and the middle at 168; at 0 both
        // are at -336.
        int x = introX - 336;
        offscreenGraphics.drawImage(introBack, x, 20, Graphics.LEFT | Graphics.TOP);
        if(introDelay < 0)
        {
          if(blinkOn[0])
          {
            offscreenGraphics.setClip(x + 420, 20, 40, 58);
            offscreenGraphics.drawImage(introArrow, x + 420, 20, Graphics.LEFT | Graphics.TOP);
          }
          if(blinkOn[1])
          {
            offscreenGraphics.setClip(x + 188, 20, 40, 58);
            offscreenGraphics.drawImage(introArrow, x + 188, -38, Graphics.LEFT | Graphics.TOP);
          }
        }
        offscreenGraphics.setClip(0, 0, 176, 208);
        x = ((introX * 24) >> 4) - 336;
        offscreenGraphics.drawImage(introMid, x, 20, Graphics.LEFT | Graphics.TOP);
        if(introDelay == 0)
        {
          offscreenGraphics.drawImage(promptImage, 56, 24, Graphics.LEFT | Graphics.TOP);
        }
      }
      break;
      case 66:
        Dialog.render(offscreenGraphics);
      break;
      case 88:
      {
        clearScreen();
        int lineHeight = 2 + font.charHeight;
        // The shift applies to the whole difference, centring the block; lineHeight 16 and two
        // lines give y = 88.
        int y = 208 - lineHeight * textLineCount >> 1;
        for(int i = 0; i < textLineCount; i++)
        {
          BitmapFont.charOffsets = textWobble[i];
          font.drawAligned(offscreenGraphics, textLines[i], 88, y, Graphics.HCENTER);
          y += lineHeight;
        }
        BitmapFont.charOffsets = null;
      }
      break;
      case 2:
      {
        // The title header is drawn only when the menu has not drawn its own and the menu was not
        // opened from the intro or from play.
        if((!OptionMenu.headerDrawn) && (previousState != 11))
        {
          if(previousState != 6)
          {
            clearScreen();
            offscreenGraphics.drawImage(promptImage, 88, 5, Graphics.HCENTER | Graphics.TOP);
          }
        }
        OptionMenu.paintMenu(offscreenGraphics);
      }
      break;
      case 6:
      case 77:
      {
        offscreenGraphics.translate(0, 0);
        // The selected entity is drawn first on its tile: background tile 52, the entity and then
        // the overlay; the tile pass below skips that cell.
        if(selectedEntity != null)
        {
          offscreenGraphics.translate(-cameraX, -cameraY);
          offscreenGraphics.setClip(selectX, selectY, 24, 24);
          offscreenGraphics.drawImage(tileImages[52], selectX, selectY, Graphics.LEFT | Graphics.TOP);
          selectedEntity.paint(offscreenGraphics);
          offscreenGraphics.setClip(selectX, selectY, 24, 24);
          offscreenGraphics.drawImage(selectionImage, selectX, selectY, Graphics.LEFT | Graphics.TOP);
          offscreenGraphics.translate(cameraX, cameraY);
        }
        int viewX = cameraX + 88;
        int viewY = cameraY + 104;
        int tileX0 = cameraX / 24;
        int tileY0 = cameraY / 24;
        int offX = -(cameraX % 24);
        int offY = -(cameraY % 24);
        int tileIndex = tileX0 + mapWidth * tileY0;
        int colsVis = 8;
        int rowsVis = 8;
        // Eight 24-pixel cells cover the 176-pixel view unless the offset passes -16: at cameraX
        // 20 eight columns end at 172, so a ninth is added.
        if(offX < -16)
        {
          colsVis++;
        }
        if(offY < -16)
        {
          rowsVis++;
        }
        int cells = colsVis * rowsVis;
        int skip = mapWidth - colsVis;
        offscreenGraphics.setClip(0, 0, 176, 176);
        int px = offX;
        int py = offY;
        int ti = tileIndex;
        // Tiles below 56 are drawn under the actors; tiles 56 and up are drawn in a second pass
        // over them.
        for(int cell = 0; cell < cells; cell++)
        {
          if(ti != selectedIndex)
          {
            byte tileId = tiles[ti];
            if(tileId < 56)
            {
              offscreenGraphics.drawImage(tileImages[tileId], px, py, Graphics.LEFT | Graphics.TOP);
            }
          }
          px += 24;
          ti++;
          if(px >= 176)
          {
            ti += skip;
            px = offX;
            py += 24;
          }
        }
        offscreenGraphics.translate(-cameraX, -cameraY);
        for(int e = 0; e < entityCount; e++)
        {
          Actor actor = entities[e];
          if((actor != selectedEntity) && (!actor.anyLayer))
          {
            int dxAbs = actor.pixelX - viewX;
            int dyAbs = actor.pixelY - viewY;
            if(dxAbs < 0)
            {
              dxAbs = -dxAbs;
            }
            if(dyAbs < 0)
            {
              dyAbs = -dyAbs;
            }
            // Actors further than 240 pixels (counted along x plus y) from the view centre are not
            // drawn.
            if(dxAbs + dyAbs < 240)
            {
              actor.paint(offscreenGraphics);
            }
          }
        }
        if(!player.anyLayer)
        {
          if(player != selectedEntity)
          {
            player.paint(offscreenGraphics);
          }
        }
        if(hasGhost)
        {
          if(!ghost.anyLayer)
          {
            if(ghost != selectedEntity)
            {
              ghost.paint(offscreenGraphics);
            }
          }
        }
        offscreenGraphics.translate(cameraX, cameraY);
        offscreenGraphics.setClip(0, 0, 176, 176);
        int tx2 = offX;
        int ty2 = offY;
        int ti2 = tileIndex;
        for(int t2 = 0; t2 < cells; t2++)
        {
          byte tileId = tiles[ti2];
          if(tileId >= 56)
          {
            offscreenGraphics.drawImage(tileImages[tileId], tx2, ty2, Graphics.LEFT | Graphics.TOP);
          }
          tx2 += 24;
          ti2++;
          if(tx2 >= 176)
          {
            ti2 += skip;
            tx2 = offX;
            ty2 += 24;
          }
        }
        offscreenGraphics.translate(-cameraX, -cameraY);
        // Actors flagged anyLayer are drawn after the upper tile pass, so they sit above every
        // tile.
        for(int i = sceneStart; i < entityCount; i++)
        {
          Actor actor = entities[i];
          if(actor.anyLayer)
          {
            actor.paint(offscreenGraphics);
          }
        }
        if(player.anyLayer)
        {
          player.paint(offscreenGraphics);
        }
        if(hasGhost)
        {
          if(ghost.anyLayer)
          {
            ghost.paint(offscreenGraphics);
          }
        }
        offscreenGraphics.translate(cameraX, cameraY);
        offscreenGraphics.translate(0, 0);
        offscreenGraphics.setClip(0, 0, 176, 208);
        offscreenGraphics.drawImage(hudBar, 0, 176, Graphics.LEFT | Graphics.TOP);
        // During a fade, bands of fadeWidth and fadeHeight close in from all four sides.
        if(state == 77)
        {
          offscreenGraphics.setColor(-16777156);
          offscreenGraphics.fillRect(0, 0, 176, fadeHeight);
          offscreenGraphics.fillRect(0, 0, fadeWidth, 208);
          offscreenGraphics.fillRect(0, 208 - fadeHeight, 176, fadeHeight);
          offscreenGraphics.fillRect(176 - fadeWidth, 0, fadeWidth, 208);
        }
      }
      break;
    }
    // While shaking, the screen is cleared so the strip the shift uncovers is filled.
    if(shakeOffset != 0)
    {
      graphics.setColor(-16777216);
      graphics.fillRect(0, 0, 176, 208);
    }
    graphics.drawImage(offscreen, shakeOffset, 0, Graphics.LEFT | Graphics.TOP);
    frameDrawn = true;
  }
  
  private static void clampCamera(int x, int y)
  {
    cameraX = (x < cameraMinX) ? 0 : ((x > cameraMaxX) ? cameraMaxX : x);
    cameraY = (y < cameraMinY) ? 0 : ((y > cameraMaxY) ? cameraMaxY : y);
  }
  
  /**
   * Each axis moves camSpeed toward the target, landing exactly on it instead of passing it; from
   * 100 to 70 at speed 12 the steps are 88, 76, 70. The pan ends when neither axis moved.
   */
  private static void moveCamera()
  {
    boolean arrived = true;
    if(camTargetX < cameraX)
    {
      cameraX -= camSpeed;
      if(camTargetX > cameraX)
      {
        cameraX = camTargetX;
      }
      arrived = false;
    }
    if(camTargetX > cameraX)
    {
      cameraX += camSpeed;
      if(camTargetX < cameraX)
      {
        cameraX = camTargetX;
      }
      arrived = false;
    }
    if(camTargetY < cameraY)
    {
      cameraY -= camSpeed;
      if(camTargetY > cameraY)
      {
        cameraY = camTargetY;
      }
      arrived = false;
    }
    if(camTargetY > cameraY)
    {
      cameraY += camSpeed;
      if(camTargetY < cameraY)
      {
        cameraY = camTargetY;
      }
      arrived = false;
    }
    if(arrived)
    {
      camTargetX = -1;
    }
  }
  
  /**
   * True when the tile's top-left pixel lies within the 176-pixel view or up to 8 pixels past its
   * left and top edges.
   */
  private static boolean isOnScreen(int tileX, int tileY)
  {
    int px = tileX * 24;
    int py = tileY * 24;
    return (px >= cameraX - 8) && (px < cameraX + 168) && (py >= cameraY - 8) && (py < cameraY + 168);
  }
  
  /**
   * Redraws the skulls-left number and updates door frames: each door with step at or below the
   * skulls held gets frame 0, or on level 0 frame 2 once its level has a record. With every skull
   * held, the last tile 55 in the map becomes 54.
   */
  private static void updateHud()
  {
    hudGraphics.setClip(20, 1, 30, 12);
    hudGraphics.setColor(-6419698);
    hudGraphics.fillRect(20, 1, 30, 12);
    if(level > 1)
    {
      font.drawText(hudGraphics, Integer.toString(levelSkulls - collectedSkulls), 20, 1, 0);
    }
    int idx = sceneStart;
    while(--idx >= 0)
    {
      Actor actor = entities[idx];
      if((actor.kind == 11) && (actor.step <= collectedSkulls))
      {
        if(level == 0)
        {
          if(bestTimes[actor.heldItem] > 0)
          {
            actor.frame = 2;
          }
          else
          {
            actor.frame = 0;
          }
        }
        else
        {
          actor.frame = 0;
        }
      }
    }
    if(levelSkulls == collectedSkulls)
    {
      int length = tiles.length;
      while(--length >= 0)
      {
        if(tiles[length] == 55) break;
      }
      if(length >= 0)
      {
        int y = length / mapWidth;
        int x = length - mapWidth * y;
        if(isOnScreen(x, y))
        {
          setTile(x, y, 54);
        }
        else
        {
          // Five commands: pan to the tile, wait 10, set it to 54, wait 10, pan back to the
          // player; this replaces any script still running.
          byte[] effect = new byte[] 
            {12, 104, (byte)x, (byte)y, 0, 102, 10, 0, 54, 1, (byte)x, (byte)y, 0, 102, 10, 0, 12, 103, 0, 0};
          loadScript(effect);
          cmdDelay = 5;
        }
      }
    }
  }
  
  private static void drawMoveCount()
  {
    hudGraphics.setColor(-6419698);
    hudGraphics.setClip(20, 16, 30, 12);
    hudGraphics.fillRect(20, 16, 30, 12);
    if(level > 1)
    {
      String text = Integer.toString(moveCount);
      // Pads to three digits: 7 shows as 007.
      while(text.length() < 3)
      {
        text = "0" + text;
      }
      font.drawText(hudGraphics, text, 20, 16, Graphics.LEFT | Graphics.TOP);
    }
  }
  
  private void clearScreen()
  {
    offscreenGraphics.setClip(0, 0, 176, 208);
    offscreenGraphics.setColor(-16777156);
    offscreenGraphics.fillRect(0, 0, 176, 208);
  }
  
  /**
   * Title menu with choice 13, and choice 17 in front of it once progress or play exists; the
   * height allows three rows of charHeight + 2 plus 10 pixels.
   */
  private void showMenu()
  {
    int[] options;
    if(gameWon || hasSave)
    {
      options = new int[] 
        {17, 13, };
    }
    else
    {
      options = new int[] 
        {13, };
    }
    int height = 2 + font.charHeight;
    height *= 3;
    height += 4;
    height += 6;
    OptionMenu.setupMenu(height, false, -1, options, 2, 11, false);
    changeState(2);
  }
  
  /**
   * Pause menu: levels above 1 get 9 and 10, every level but 1 gets the sound toggle, and all get
   * 14. Level 0 thus has two items, level 1 one and the rest four; the height allows one row more
   * than the item count.
   */
  private static void showMainMenu()
  {
    int optionCount;
    if(level == 0)
    {
      optionCount = 2;
    }
    else
    {
      if(level == 1)
      {
        optionCount = 1;
      }
      else
      {
        optionCount = 4;
      }
    }
    int soundOption;
    if(SoundAndKeys.soundLevel > 0)
    {
      soundOption = 5;
    }
    else
    {
      soundOption = 6;
    }
    int[] opts = new int[optionCount];
    int n = 0;
    if(level > 1)
    {
      opts[n++] = 9;
      opts[n++] = 10;
    }
    if(level != 1)
    {
      opts[n++] = soundOption;
    }
    opts[n++] = 14;
    int height = 2 + font.charHeight;
    height *= n + 1;
    height += 4;
    height += 6;
    OptionMenu.setupMenu(height, true, -1, opts, 2, 3, true);
    changeState(2);
  }
  
  /**
   * Searches only the entries read from spawnData, by current tile.
   */
  public static Actor findEntityAt(int x, int y)
  {
    int idx = sceneStart;
    do
    {
      if(--idx < 0)
      {
        return null;
      }
      Actor actor = entities[idx];
      if(actor.x == x)
      {
        if(actor.y == y)
        {
          return actor;
        }
      }
    }
    while(true);
  }
  
  public static void shake(int ticks, int strength)
  {
    shakeTicks = ticks;
    shakeStrength = strength;
  }
  
  public static void replaceTile(int x, int y, int fromTile, int toTile)
  {
    if(getTile(x, y) == fromTile)
    {
      setTile(x, y, toTile);
    }
  }
  
  /**
   * Visits the 3x3 block centred on (x, y), the centre included.
   */
  public static void replaceTilesAround(int x, int y, int fromTile, int toTile)
  {
    for(int tx = x - 1; tx <= x + 1; tx++)
    {
      for(int ty = y - 1; ty <= y + 1; ty++)
      {
        replaceTile(tx, ty, fromTile, toTile);
      }
    }
  }
  
  /**
   * The inventory has five entries and no check on the count.
   */
  public static void pushInventory(int kind)
  {
    inventory[inventoryCount] = kind;
    inventoryCount += 1;
    drawInventory();
  }
  
  /**
   * The ghost only loses its flag. Other actors leave the pool and their category list, chosen by
   * kind as spawnEntity chose it, so kind 9 leaves two lists.
   */
  public static void destroyEntity(int spawnIndex)
  {
    if(spawnIndex == -2)
    {
      hasGhost = false;
    }
    else
    {
      Actor actor = takeEntity(spawnIndex, entityCount, entities);
      entityCount--;
      int kind = actor.kind;
      if(kind < 9)
      {
        takeEntity(spawnIndex, mobileCount, mobileEntities);
        mobileCount--;
      }
      else
      {
        if(kind == 9)
        {
          takeEntity(spawnIndex, mobileCount, mobileEntities);
          mobileCount--;
          takeEntity(spawnIndex, specialCount, specialEntities);
          specialCount--;
        }
        else
        {
          if(kind <= 14)
          {
            takeEntity(spawnIndex, switchCount, switchEntities);
            switchCount--;
          }
          else
          {
            takeEntity(spawnIndex, itemCount, itemEntities);
            itemCount--;
          }
        }
      }
    }
  }
  
  /**
   * Takes the next free pool Actor and puts it in the list for its kind. If the pool or that list
   * is full, entityCount is rolled back and null returned with nothing spawned.
   */
  private static Actor spawnEntity(int kind, int variant, int x, int y)
  {
    if(entityCount >= 50)
    {
      return null;
    }
    Actor actor = entities[entityCount++];
    if(kind < 9)
    {
      if(mobileCount < 25)
      {
        mobileEntities[mobileCount++] = actor;
      }
      else
      {
        entityCount--;
        actor = null;
      }
    }
    else
    {
      if(kind == 9)
      {
        if((mobileCount < 25) && (specialCount < 9))
        {
          mobileEntities[mobileCount++] = actor;
          specialEntities[specialCount++] = actor;
        }
        else
        {
          entityCount--;
          actor = null;
        }
      }
      else
      {
        if(kind <= 14)
        {
          if(switchCount < 50)
          {
            switchEntities[switchCount++] = actor;
          }
          else
          {
            entityCount--;
            actor = null;
          }
        }
        else
        {
          if(itemCount < 10)
          {
            itemEntities[itemCount++] = actor;
          }
          else
          {
            entityCount--;
            actor = null;
          }
        }
      }
    }
    if(actor != null)
    {
      actor.spawn(x, y, variant, kind);
    }
    return actor;
  }
  
  /**
   * Finds the actor by spawnIndex from the end and swaps it into the last active slot, so the
   * caller's decrement frees it for the next spawn; order in the list is not kept.
   */
  private static Actor takeEntity(int spawnIndex, int count, Actor[] list)
  {
    Actor actor = null;
    int i = count;
    while(--i >= 0)
    {
      actor = list[i];
      if(actor.spawnIndex == spawnIndex)
      {
        break;
      }
    }
    count--;
    if(i != count)
    {
      Actor swap = list[i];
      list[i] = list[count];
      list[count] = swap;
    }
    return actor;
  }
  
  /**
   * Searches the whole active pool, the entries read from spawnData included.
   */
  private static Actor findEntityById(int spawnIndex)
  {
    int idx = entityCount;
    do
    {
      if(--idx < 0)
      {
        return null;
      }
      Actor ent = entities[idx];
      if(ent.spawnIndex == spawnIndex)
      {
        return ent;
      }
    }
    while(true);
  }
  
  /**
   * Finds a spawned entity by the tile it is heading for; one found in state 16 ends the search
   * with null.
   */
  private static Actor findEntityByOrigin(int x, int y)
  {
    int idx = entityCount;
    do
    {
      idx--;
      if(idx < sceneStart)
      {
        return null;
      }
      Actor ent = entities[idx];
      if(ent.targetX == x)
      {
        if(ent.targetY == y)
        {
          if(ent.state == 16)
          {
            return null;
          }
          else
          {
            return ent;
          }
        }
      }
    }
    while(true);
  }
  
  /**
   * Replaces the first occurrence of each key, going from the last key to the first; "%skulls%
   * left" with 3 gives "3 left".
   */
  public static String formatMessage(String text, String[] keys, int[] values)
  {
    int length = keys.length;
    while(--length >= 0)
    {
      text = replacePlaceholder(text, keys[length], values[length]);
    }
    return text;
  }
  
  public static String replacePlaceholder(String text, String key, int value)
  {
    int indexOf = text.indexOf(key);
    if(indexOf > -1)
    {
      StringBuffer buffer = new StringBuffer();
      buffer.append(text.substring(0, indexOf));
      buffer.append(value);
      buffer.append(text.substring(indexOf + key.length()));
      return buffer.toString();
    }
    return text;
  }
  
  /**
   * Starts the bands at 88, which covers the screen, and shrinks them; fadeIn grows them from 0.
   * Both take eleven 8-pixel steps.
   */
  private static void fadeOut()
  {
    fadeWidth = 88;
    fadeHeight = 88;
    fadeDirection = -1;
    changeState(77);
  }
  
  private static void fadeIn()
  {
    fadeWidth = 0;
    fadeHeight = 0;
    fadeDirection = 1;
    changeState(77);
  }
  
  private static boolean stepFade()
  {
    fadeWidth += fadeDirection * 8;
    fadeHeight += fadeDirection * 8;
    // The fade ends when the bands reach 0 or 88.
    return (fadeWidth == 0) || (fadeWidth == 88);
  }
  
  /**
   * The record holds four-byte integers: sound level, totalSkulls, last level, then bestTimes from
   * the last level down to the first. Any read error makes the save count as missing.
   */
  private static boolean loadProgress()
  {
    byte[] data = SoundAndKeys.loadRecord(0);
    if(data == null)
    {
      return false;
    }

    try
    {
      ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
      DataInputStream dataIn = new DataInputStream(byteIn);
      SoundAndKeys.setSoundLevel(dataIn.readInt());
      totalSkulls = dataIn.readInt();
      prevLevel = dataIn.readInt();
      int k = levelCount;
      while(--k >= 0)
      {
        bestTimes[k] = dataIn.readInt();
      }
      return true;
    }
    catch(Exception e) {}
    return false;

  }
  
  private static boolean saveProgress()
  {
    if(saveFailed)
    {
      return false;
    }
    byte[] bytes = null;
    try
    {
      ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
      DataOutputStream dataOut = new DataOutputStream(byteOut);
      dataOut.writeInt(SoundAndKeys.soundLevel);
      dataOut.writeInt(totalSkulls);
      // On level 0 the level just left is stored, otherwise the current one, so the next load on
      // level 0 puts the player at that level's door.
      if(level == 0)
      {
        dataOut.writeInt(prevLevel);
      }
      else
      {
        dataOut.writeInt(level);
      }
      int k = levelCount;
      while(--k >= 0)
      {
        dataOut.writeInt(bestTimes[k]);
      }
      bytes = byteOut.toByteArray();
      dataOut.close();
      byteOut.close();
    }
    catch(Exception e)
    {
      return false;
    }
    return SoundAndKeys.saveRecord(0, bytes);
  }
  
  /**
   * The sound level is left as it is.
   */
  public static void resetProgress()
  {
    totalSkulls = 0;
    int k = levelCount;
    while(--k >= 0)
    {
      bestTimes[k] = 0;
    }
  }
  
  /**
   * Starts a loop thread only when none is running.
   */
  public void startThread()
  {
    if(gameThread == null)
    {
      gameThread = new Thread(this);
      gameThread.start();
    }
  }
  
  /**
   * Clearing gameThread makes the running loop return on its next check.
   */
  public void stopThread()
  {
    if(gameThread != null)
    {
      stopRequested = true;
      gameThread = null;
    }
  }
  
  /**
   * Only during play: stops the loop and makes the pause menu open when the canvas is shown again.
   */
  public void pauseGame()
  {
    if(state == 6)
    {
      stopThread();
      menuPending = true;
    }
  }
  
  public void showNotify()
  {
    startThread();
  }
  
  public void hideNotify()
  {
    pauseGame();
  }
  
  /**
   * Fills the area with one-pixel columns from right to left; column k gets colors[k], so the left
   * edge takes colorOne and the right edge colorTwo.
   */
  public static void fillGradient(Graphics graphics, int width, int height, int x, int y, int colorOne, int colorTwo)
  {
    int[][] colors = interpolateColors(width, colorOne, colorTwo);
    int xPos = x + (width - 1);
    int k = width;
    while(--k >= 0)
    {
      graphics.setColor(colors[k][0], colors[k][1], colors[k][2]);
      graphics.fillRect(xPos, y, 1, height);
      xPos--;
    }
  }
  
  /**
   * Channels are kept times 16 as fixed point so the steps between colours keep four extra bits.
   * (c & 0xFF0000) >> 12 is red times 16, for example. Entries fill from the last down, so the
   * last one is colorTwo and the first reaches about colorOne.
   */
  private static int[][] interpolateColors(int count, int colorOne, int colorTwo)
  {
    int[][] result = new int[count][3];
    int red = (colorTwo & 0xFF0000) >> 12;
    int green = (colorTwo & 0xFF00) >> 4;
    int blue = (colorTwo & 0xFF) << 4;
    int endRed = (colorOne & 0xFF0000) >> 12;
    int endGreen = (colorOne & 0xFF00) >> 4;
    int endBlue = (colorOne & 0xFF) << 4;
    int stepRed = (endRed - red) / (count - 1);
    int stepGreen = (endGreen - green) / (count - 1);
    int stepBlue = (endBlue - blue) / (count - 1);
    int k = count;
    while(--k >= 0)
    {
      result[k][0] = red >> 4;
      result[k][1] = green >> 4;
      result[k][2] = blue >> 4;
      red += stepRed;
      green += stepGreen;
      blue += stepBlue;
    }
    return result;
  }
}
