/*
 * Holds one grid entity's tile and pixel position, its numeric state machine and its sprite
 * animation; update advances it once per tick and paint draws it. spawn or placeAt set the tile,
 * and the pixel position is the tile times 24. beginMove and the start methods pick a state, which
 * update then steps through. stepMove slides the sprite 4 px per tick and reacts to tiles and
 * entities at fixed points of the move. Many transitions call into GameCanvas for tiles, entities,
 * inventory and camera, and into SoundAndKeys for sound. Other actors read public fields such as
 * state, targetX and heldItem.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Actor {
    /**
     * Indexed by kind to give the base sprite row that paint adds to frame while state is below
     * 15; it has entries for kinds 0 to 19, so a larger kind would index past the end.
     */
    private static final byte[] spriteOffsets = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 15, 16, 19, 21, 22, 23, 66, 81, 0, 8};
    /**
     * Unit tile step per facing: 0 is y-1, 1 is x+1, 2 is y+1, 3 is x-1; so +1 to facing turns
     * clockwise and +2 reverses.
     */
    private static final byte[][] directionOffsets = {{0, -1}, {1, 0}, {0, 1}, {-1, 0}};
    /**
     * Paired index for index with blinkDurations; state 1 holds frame i for duration+1 ticks,
     * because timer counts down to 0 before the next entry is taken, so the first entry lasts 7
     * ticks.
     */
    private static final byte[] blinkFrames = {27, 25, 26, 25, 26, 25, 26, 25, 24};
    private static final byte[] blinkDurations = {6, 2, 2, 2, 2, 2, 2, 2, 50};
    /**
     * setDirection gives even facings (0, 2) this 6-entry cycle and odd facings the 5-entry one
     * below; states 2 and 3 step through them.
     */
    private static final byte[] evenFrames = {2, 1, 0, 0, 1, 2};
    private static final byte[] oddFrames = {2, 0, 0, 1, 2};
    /**
     * State 9 advances one entry per tick, and entries above 29 also lower the sprite 2 px; a
     * climb that lands on tile 26 starts at step 15, so it skips the first 16 entries.
     */
    private static final byte[] dropFrames = {27, 27, 27, 27, 27, 27, 28, 29, 28, 29, 28, 29, 28, 29, 28, 29, 30, 31, 32, 33, 34, 35, 36};
    /**
     * State 5 plays these one per tick, from index 0 because startFlash sets step to -1, and then
     * parks in state 6.
     */
    private static final byte[] flashFrames = {42, 42, 42, 42, 42, 42, 38, 38, 39, 39, 40, 40, 41, 41, 41, 40, 40, 40, 41, 41, 41, 40, 40};
    private static final byte[] hopFrames = {12, 13, 14, 12, 13, 14, 12, 13, 14, 12};
    /**
     * Each hop frame applies the offset with the same index; the x offsets sum to 0 and the y
     * offsets sum to 0, so a full hop ends at the starting pixel.
     */
    private static final byte[][] hopOffsets = {{0, 2}, {2, 0}, {0, -2}, {0, -2}, {-2, 0}, {-2, 0}, {0, 2}, {0, 2}, {2, 0}, {0, -2}};
    /**
     * Used by both vanish (state 15) and fade (state 16); paint skips the kind and facing offsets
     * for states 15 and up, so these are raw rows in spriteStrip.
     */
    private static final byte[] deathFrames = {89, 90, 89, 90};

    private Image image;
    private byte[] frames;

    /**
     * Chooses the image, sprite base row and behaviour; kind 15 is also copied into isPlayer by
     * spawn.
     */
    public int kind;
    private boolean isPlayer;
    public int state;
    /**
     * -1 means nothing held; the player-ghost exchange in stepMove tests for exactly -1.
     */
    public int heldItem = -1;
    /**
     * Read from a kind-10 entity by interactWith to pick where the visitor goes; deactivate only
     * acts while it is 0 to 63.
     */
    public int moveMode;
    /**
     * Index into the current frame table, but also the player's idle countdown, kind 9's and kinds
     * 17+'s every-other-tick toggle, and a hop or death counter, depending on state.
     */
    public int step;
    public int timer;
    /**
     * Copied from a container's heldItem in interactWith; state 7 then looks up the kind-10 entity
     * with this value.
     */
    public int target;
    public int pixelX;
    public int pixelY;
    public int x;
    public int y;
    public int targetX;
    public int targetY;
    public int facing;
    /**
     * Tile under the actor; it takes the value of nextTileType only when a move or climb finishes.
     */
    public int tileType;
    private int nextTileType;
    /**
     * Layer the actor stands on; lowerLayer is the layer of the current move's destination, and
     * anyLayer is true if either is set.
     */
    public boolean inAltLayer;
    public boolean lowerLayer;
    public boolean anyLayer;
    /**
     * Pixels left in the current move or climb, starting at 24 for one tile.
     */
    private int ticks;
    public int frame;
    /**
     * While positive, paint shifts the frame by 12 rows; state 2 also ends when it reaches 0.
     */
    private int animCount = 0;
    /**
     * Makes the next idle tick call resetIdle, so the idle frame and player blink countdown are
     * restored after a move, animation or turn.
     */
    private boolean pendingReset = false;
    public boolean visible;
    public int spawnIndex;
    /**
     * Squared pixel thresholds for the contact test in update: 16 means |dy| below 4, and 144
     * means |dx| below 12.
     */
    public static int nearYSquared = 16;
    public static int nearXSquared = 144;

    /**
     * spawnIndex is what destroyEntity receives when this actor is removed.
     */
    public Actor(int spawnIndex) {
        this.spawnIndex = spawnIndex;
    }

    /**
     * Snaps both the current and the target tile to (x, y), so no move is in progress; tile (3, 5)
     * gives pixel (72, 120), or (72, 108) after the 12 px lift.
     */
    public void placeAt(int x, int y, int facing) {
        this.x = x;
        targetX = x;
        this.y = y;
        targetY = y;
        tileType = GameCanvas.getTile(x, y);
        this.facing = facing;
        pixelX = x * 24;
        pixelY = y * 24;
        // Kinds 10, 11 and 12 sit flush on the tile; every other kind is drawn 12 px higher.
        if (kind != 10 && kind != 12 && kind != 11) {
            pixelY -= 12;
        }
        if (kind == 11 || kind >= 15) {
            frame = 1;
        } else {
            frame = 0;
        }
        // Runs after frame is set but also sets pendingReset, so the first idle tick calls
        // resetIdle.
        setDirection(facing);
        state = 0;
        visible = true;
        inAltLayer = false;
    }

    /**
     * kind must be assigned before updateImage and placeAt, since both branch on it.
     */
    public void spawn(int x, int y, int facing, int kind) {
        this.kind = kind;
        isPlayer = kind == 15;
        updateImage();
        timer = 0;
        step = 0;
        moveMode = 0;
        target = -1;
        heldItem = -1;
        placeAt(x, y, facing);
    }

    /**
     * Kinds below 18 draw from spriteStrip and the rest from enemySpriteStrip; vanish and fade
     * switch to spriteStrip, and vanish calls this again when it ends.
     */
    public void updateImage() {
        if (kind < 18) {
            image = GameCanvas.spriteStrip;
        } else {
            image = GameCanvas.enemySpriteStrip;
        }
    }

    /**
     * Sets up a one-tile move that stepMove runs: 24 ticks of budget at 4 px per tick is 6 ticks,
     * passing 16 and 12 on the way to 0, which are the exact values stepMove checks.
     */
    public void beginMove(int dir, int nextTileType, boolean lowerLayer, boolean animate) {
        targetX = x + directionOffsets[dir][0];
        targetY = y + directionOffsets[dir][1];
        this.nextTileType = nextTileType;
        this.lowerLayer = lowerLayer;
        anyLayer = inAltLayer || lowerLayer;
        state = 3;
        pendingReset = true;
        ticks = 24;
        // Only the player gets the 9-tick shifted-frame overlay, and only when the caller asks for
        // it.
        if (animate && kind == 15) {
            animCount = 9;
        } else {
            animCount = 0;
        }
        setDirection(dir);
    }

    /**
     * State 2 runs three ticks of the walk cycle in place, then returns to idle.
     */
    public void startAnimation() {
        pendingReset = true;
        animCount = 3;
        state = 2;
    }

    /**
     * The first hop frame and offset are applied at once; state 11 applies each later one after 3
     * ticks.
     */
    public void startHop() {
        step = 0;
        timer = 3;
        frame = hopFrames[0];
        pixelX += hopOffsets[0][0];
        pixelY += hopOffsets[0][1];
        state = 11;
    }

    /**
     * Moves one tile down at 8 px per tick, so the climb takes 3 ticks; the tile below becomes
     * tileType on arrival.
     */
    public void startClimb(int nextTileType) {
        state = 8;
        this.nextTileType = nextTileType;
        targetX = x;
        targetY = y + 1;
        ticks = 24;
        facing = 2;
        frame = 30;
    }

    /**
     * State 10 counts down duration ticks, and visible follows whether the ghost is hopping.
     */
    public void startTeleport(int duration) {
        SoundAndKeys.playSound(3, 1);
        state = 10;
        facing = 2;
        timer = duration;
        frame = 42;
    }

    public void startDrop() {
        SoundAndKeys.playSound(2, 1);
        // step -1 makes the first state 9 tick land on index 0.
        step = -1;
        state = 9;
    }

    public void startFlash() {
        SoundAndKeys.playSound(0, 1);
        step = -1;
        state = 5;
    }

    /**
     * Vanish returns the actor to idle with its own image; startFade below instead destroys the
     * entity at the end.
     */
    public void startVanish() {
        SoundAndKeys.playSound(4, 1);
        step = 0;
        frame = deathFrames[0];
        image = GameCanvas.spriteStrip;
        state = 15;
    }

    public void startFade() {
        if (kind == 16) {
            SoundAndKeys.playSound(8, 1);
        } else {
            SoundAndKeys.playSound(5, 1);
        }
        step = 0;
        frame = deathFrames[0];
        image = GameCanvas.spriteStrip;
        state = 16;
    }

    /**
     * step resets only when facing changes, so repeated moves in the same direction keep the walk
     * cycle's phase.
     */
    public void setDirection(int dir) {
        if (facing != dir) {
            step = 0;
            facing = dir;
        }
        if ((dir & 1) == 0) {
            frames = evenFrames;
        } else {
            frames = oddFrames;
        }
        pendingReset = true;
    }

    /**
     * Wraps only once, so facing stays in 0 to 3 only for a delta of 0 to 4; update passes 0 to 3.
     */
    public void turn(int delta) {
        facing += delta;
        if (facing > 3) {
            facing -= 4;
        }
    }

    public void resetIdle() {
        state = 0;
        if (kind >= 15 && kind <= 17) {
            frame = 1;
        }
        if (kind == 15) {
            // The player's blink countdown: state 0 decrements step each tick and starts blinking
            // once it goes below 0, about 100 ticks later.
            step = 100;
        }
        animCount = 0;
        pendingReset = false;
    }

    public void startPause(int duration) {
        timer = duration;
        state = 4;
    }

    /**
     * Kinds above 16 first test contact with the player, but only when the player is below state 5
     * and on the same layer; with dy = 3, 9 < 16 passes, while dy = 4 does not.
     */
    public void update() {
        if (kind > 16) {
            Actor player = GameCanvas.player;
            if (player.state < 5 && player.lowerLayer == lowerLayer) {
                int dy = pixelY - player.pixelY;
                if (dy * dy < nearYSquared) {
                    int dx = pixelX - player.pixelX;
                    if (dx * dx < nearXSquared) {
                        player.startFlash();
                    }
                }
            }
        }

        switch (state) {
            case 0:
                if (pendingReset) {
                    resetIdle();
                }
                if (kind == 15) {
                    step--;
                    if (step < 0) {
                        step = 0;
                        frame = blinkFrames[0];
                        timer = blinkDurations[0];
                        state = 1;
                    }
                } else if (kind == 9) {
                    step = 1 - step;
                    if (step == 0) {
                        frame++;
                        if (frame > 5) {
                            frame = 0;
                        }
                    }
                } else if (kind >= 17) {
                    if (!GameCanvas.tryMove(this, facing)) {
                        int turnDelta = 0;
                        switch (kind) {
                            case 17:
                                turnDelta = 2;
                                break;
                            case 18:
                                turnDelta = 3;
                                break;
                            case 19:
                                turnDelta = 1;
                                break;
                            default:
                                break;
                        }
                        int newFacing = facing + turnDelta;
                        if (newFacing > 3) {
                            newFacing -= 4;
                        }
                        // Kinds 18 and up turn without checking; kind 17 reverses only if canMove
                        // allows it, and otherwise activates a kind-12 entity on its own tile.
                        boolean canReverse = kind >= 18 || GameCanvas.canMove(x, y, kind, newFacing, inAltLayer);
                        if (canReverse) {
                            turn(turnDelta);
                        } else {
                            Actor blocker = GameCanvas.findEntityAt(x, y);
                            if (blocker != null && blocker.kind == 12) {
                                blocker.activate();
                            }
                        }
                        // Whichever branch ran, the actor waits one tick in state 4 before trying
                        // again.
                        timer = 1;
                        state = 4;
                    }
                }
                break;
            case 1:
                if (timer > 0) {
                    timer--;
                    break;
                }
                // Wraps to 0, so the blink repeats until another state takes over.
                step++;
                if (step >= blinkFrames.length) {
                    step = 0;
                }
                frame = blinkFrames[step];
                timer = blinkDurations[step];
                break;
            case 2:
                animCount--;
                step++;
                if (step >= frames.length) {
                    step = 0;
                }
                frame = frames[step];
                if (animCount == 0) {
                    state = 0;
                }
                break;
            case 3:
                stepMove();
                break;
            case 4:
                timer--;
                if (timer == 0) {
                    state = 0;
                }
                break;
            case 5:
                // After the last flash frame the actor stays in state 6, which update leaves
                // unchanged.
                step++;
                if (step == flashFrames.length) {
                    state = 6;
                } else {
                    frame = flashFrames[step];
                }
                break;
            case 7:
                // timer holds the container's moveMode, set by interactWith; modes 0 and 2 step
                // down out of the container or pass on to the next kind-10 entity named by target.
                switch (timer) {
                    case 0:
                    case 2:
                        if (GameCanvas.tryMove(this, 2)) {
                            SoundAndKeys.playSound(12, 1);
                        } else {
                            Actor container = GameCanvas.findEntityByKind(10, target);
                            interactWith(container);
                        }
                        break;
                    case 1:
                        // Mode 1 applies the same tile swap that stepMove undoes when the player
                        // drops item 4, then shows the actor again through a vanish.
                        if (GameCanvas.hasInventory(4)) {
                            GameCanvas.replaceTile(targetX, targetY, 17, 15);
                            GameCanvas.replaceTilesAround(targetX, targetY, 17, 16);
                        }
                        visible = true;
                        startVanish();
                        if (kind == 15) {
                            GameCanvas.focusEntity = this;
                        }
                        break;
                }
                break;
            case 8:
                pixelY += 8;
                ticks -= 8;
                if (ticks <= 0) {
                    tileType = nextTileType;
                    x = targetX;
                    y = targetY;
                    // Landing on tile 26 continues as a drop from step 15; tiles 37 to 50 chain
                    // another climb, and any other tile ends in idle.
                    if (tileType == 26) {
                        step = 15;
                        state = 9;
                    } else if (tileType < 37 || tileType > 50) {
                        resetIdle();
                    } else {
                        startClimb(GameCanvas.getTile(x, y + 1));
                    }
                }
                break;
            case 9:
                step++;
                if (step == dropFrames.length) {
                    state = 6;
                    visible = false;
                } else {
                    frame = dropFrames[step];
                    if (frame > 29) {
                        pixelY += 2;
                    }
                }
                break;
            case 10:
                // Hidden while the ghost is in state 11, its hop.
                visible = GameCanvas.ghost.state != 11;
                timer--;
                if (timer == 0) {
                    state = 0;
                    resetIdle();
                }
                break;
            case 11:
                timer--;
                if (timer == 0) {
                    step++;
                    if (step >= hopFrames.length) {
                        // After the last hop frame the ghost goes idle and GameCanvas.moveGhost
                        // runs.
                        state = 0;
                        GameCanvas.moveGhost();
                    } else {
                        frame = hopFrames[step];
                        pixelX += hopOffsets[step][0];
                        pixelY += hopOffsets[step][1];
                    }
                    timer = 3;
                }
                break;
            case 15:
            case 16:
                step++;
                if (step < deathFrames.length) {
                    frame = deathFrames[step];
                } else {
                    // Vanish restores the normal image and idle frame; fade removes the entity
                    // through its spawnIndex. Either way the camera focus is released if it was
                    // this actor.
                    if (state == 15) {
                        state = 0;
                        updateImage();
                        frame = 0;
                        step = 0;
                    } else {
                        GameCanvas.destroyEntity(spawnIndex);
                    }
                    if (this == GameCanvas.focusEntity) {
                        GameCanvas.focusEntity = null;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Tells whether this actor blocks tile (tx, ty) on the given layer for an approach in dir. If
     * it is moving right from (2, 2) to (3, 2) and the query direction is 0, both (2, 2) and (3,
     * 2) match; a head-on mover matches its source or target; a mover going the same way never
     * blocks.
     */
    public boolean isAt(int tx, int ty, boolean lower, int dir) {
        int opposite = dir + 2;
        if (opposite > 3) {
            opposite -= 4;
        }

        if (state == 3) {
            if (lower == lowerLayer) {
                if (facing == opposite) {
                    if (targetX == tx && targetY == ty) {
                        return true;
                    }
                    if (x == tx && y == ty) {
                        return true;
                    }
                } else if (facing == dir) {
                    return false;
                } else if (tx == targetX) {
                    if (ty == y || ty == targetY) {
                        return true;
                    }
                } else if (ty == targetY && (tx == x || tx == targetX)) {
                    return true;
                }
            }
            return false;
        }
        // A resting actor is compared against inAltLayer, while a moving one uses lowerLayer, its
        // destination layer.
        return x == tx && y == ty && lower == inAltLayer;
    }

    /**
     * The container's moveMode picks the destination. Modes 0 and 2 treat its step as the target
     * value of another kind-10 entity and move there. Mode 1 treats step and timer as tile
     * coordinates. The actor is then hidden in state 7, where timer keeps the mode.
     */
    private void interactWith(Actor other) {
        SoundAndKeys.playSound(11, 1);
        int mode = other.moveMode;
        int stepValue = other.step;
        int timerValue = other.timer;
        Actor container;

        target = other.heldItem;
        timer = mode;

        switch (mode) {
            case 0:
            case 2:
                container = GameCanvas.findEntityByKind(10, stepValue);
                placeAt(container.x, container.y, 2);
                tileType = 51;
                target = container.heldItem;
                if (kind == 15 && mode == 0) {
                    GameCanvas.setCameraTarget(container.x, container.y, 12, -8);
                }
                break;
            case 1:
                placeAt(stepValue, timerValue, 2);
                tileType = GameCanvas.getTile(stepValue, timerValue);
                if (kind == 15) {
                    GameCanvas.setCameraTarget(stepValue, timerValue, 12, -8);
                }
                break;
            default:
                break;
        }

        visible = false;
        state = 7;
    }

    /**
     * Each call moves 4 px along facing. When ticks reach 16 a tile-51 target becomes 52, at 12
     * the midpoint effects run, and at 0 the move is committed.
     */
    private void stepMove() {
        pixelX += directionOffsets[facing][0] * 4;
        pixelY += directionOffsets[facing][1] * 4;
        if (animCount > 0) {
            animCount--;
        }
        ticks -= 4;

        // Kinds above 16 toggle between frames 0 and 1 every second tick; kinds 15 and 16 step
        // through the walk cycle chosen by setDirection.
        if (kind > 16) {
            step = 1 - step;
            if (step == 0) {
                frame = 1 - frame;
            }
        } else if (kind >= 15) {
            step++;
            if (step >= frames.length) {
                step = 0;
            }
            frame = frames[step];
        }

        // Commits tile, layer and position before looking at the new tile, so the lookups below
        // and any follow-up move start from the destination.
        if (ticks == 0) {
            tileType = nextTileType;
            inAltLayer = lowerLayer;
            GameCanvas.getTile(x, y - 1);
            x = targetX;
            y = targetY;
            state = 0;

            // A kind-12 entity is activated and processing goes on; a kind-10 entity relocates
            // this actor and a kind-11 entity may enter a level, and both return before the tile
            // effects.
            Actor blocker = GameCanvas.findEntityAt(x, y);
            if (blocker != null) {
                int blockerKind = blocker.kind;
                if (blockerKind == 12) {
                    blocker.activate();
                } else if (blockerKind == 10) {
                    interactWith(blocker);
                    return;
                } else if (blockerKind == 11) {
                    if (blocker.heldItem > 0) {
                        GameCanvas.enterLevel(blocker.heldItem);
                    }
                    return;
                }
            }

            Actor ghost;
            switch (tileType) {
                case 26:
                    if (kind == 13 || kind == 14) {
                        GameCanvas.setTile(x, y, 25);
                        GameCanvas.destroyEntity(spawnIndex);
                        GameCanvas.shake(3, 1);
                        SoundAndKeys.ignoreSound(50, 100);
                    }
                    break;
                case 53:
                    GameCanvas.moveEntity(this, facing);
                    break;
                case 54:
                    if (isPlayer) {
                        GameCanvas.completeLevel();
                        return;
                    }
                    GameCanvas.destroyEntity(spawnIndex);
                    break;
                case 59:
                    if (GameCanvas.getTile(x, y - 1) == 59) {
                        GameCanvas.tryMove(this, facing);
                    }
                    break;
                default:
                    break;
            }

            if (isPlayer) {
                // Stepping onto the ghost's target tile on the same layer swaps items: an empty
                // ghost gets the popped inventory item and hops while the player teleports for 60
                // ticks, and a ghost holding an item returns it and fades.
                if (GameCanvas.hasGhost) {
                    ghost = GameCanvas.ghost;
                    if (x == ghost.targetX && y == ghost.targetY && inAltLayer == ghost.lowerLayer) {
                        int held = ghost.heldItem;
                        if (held == -1) {
                            int item = GameCanvas.popInventory();
                            if (item != -1) {
                                if (item == 4) {
                                    GameCanvas.replaceTile(x, y, 15, 17);
                                    GameCanvas.replaceTilesAround(x, y, 16, 17);
                                }
                                ghost.startHop();
                                ghost.heldItem = item;
                                startTeleport(60);
                            }
                        } else {
                            GameCanvas.pushInventory(held);
                            if (held == 4) {
                                GameCanvas.replaceTile(x, y, 17, 15);
                                GameCanvas.replaceTilesAround(x, y, 17, 16);
                            }
                            ghost.startFade();
                        }
                    }
                }

                // Only the first matching tile reaction runs: climb for tiles 37 to 50, drop on
                // 26, flash on 4 unless item 5 is held, and otherwise a follow-on move if
                // keepMoving is set.
                if (tileType >= 37 && tileType <= 50) {
                    startClimb(GameCanvas.getTile(x, y + 1));
                } else if (tileType == 26) {
                    startDrop();
                } else if (tileType == 4) {
                    if (!GameCanvas.hasInventory(5)) {
                        startFlash();
                    }
                } else if (GameCanvas.keepMoving) {
                    GameCanvas.tryMove(this, facing);
                }
            }
        } else if (ticks == 12) {
            // halfway between the old and the new tile
            Actor current = GameCanvas.findEntityAt(x, y);
            Actor targetEntity = GameCanvas.findEntityAt(targetX, targetY);

            // Tile 23 becomes 24 and 24 becomes 26 when the player leaves it halfway through the
            // move.
            switch (tileType) {
                case 23:
                    if (isPlayer) {
                        GameCanvas.setTile(x, y, 24);
                    }
                    break;
                case 24:
                    if (isPlayer) {
                        GameCanvas.setTile(x, y, 26);
                    }
                    break;
                case 51:
                case 52:
                    if (current != null && current.kind == 10) {
                        visible = true;
                    } else {
                        GameCanvas.deselectEntity(this);
                    }
                    break;
                case 53:
                    visible = true;
                    break;
                default:
                    break;
            }

            // Entering tile 52 hides the actor if a kind-10 entity is there, and otherwise selects
            // it.
            if (nextTileType == 52) {
                if (targetEntity != null && targetEntity.kind == 10) {
                    visible = false;
                } else {
                    GameCanvas.selectEntity(this);
                }
            } else if (nextTileType == 54 || nextTileType == 53) {
                visible = false;
            }

            if (isPlayer) {
                // While item 4 is held, the tile swap moves from the old tile to the new one.
                if (GameCanvas.hasInventory(4)) {
                    GameCanvas.replaceTile(x, y, 15, 17);
                    GameCanvas.replaceTilesAround(x, y, 16, 17);
                    GameCanvas.replaceTile(targetX, targetY, 17, 15);
                    GameCanvas.replaceTilesAround(targetX, targetY, 17, 16);
                }
                // Scans from the last mobile entity down and collects only the first one on the
                // target tile.
                for (int i = GameCanvas.mobileCount; --i >= 0;) {
                    Actor item = GameCanvas.mobileEntities[i];
                    if (item.x == targetX && item.y == targetY) {
                        GameCanvas.collectItem(item);
                        break;
                    }
                }
            }

            // Leaving a kind-12 entity's tile deactivates it.
            if (current != null && current.kind == 12) {
                current.deactivate();
            }
        } else if (ticks == 16 && nextTileType == 51) {
            // Rewrites the target tile and nextTileType 8 px into the move, so the check at ticks
            // 12 sees 52 rather than 51.
            GameCanvas.setTile(targetX, targetY, 52);
            nextTileType = 52;
            Actor item = GameCanvas.findEntityAt(targetX, targetY);
            if (item != null && item.kind == 11) {
                item.visible = false;
                SoundAndKeys.playSound(1, 1);
            }
        }
    }

    public void activate() {
        // Only idle (0) or state 13 can activate: 0 goes to 12 and 13 to 14, and any other state
        // is ignored.
        if (state == 0 || state == 13) {
            frame = 1;
            SoundAndKeys.playSound(9, 1);
            if (state == 0) {
                state = 12;
            } else if (state == 13) {
                state = 14;
            }
            GameCanvas.routeEntity(this);
        }
    }

    public void deactivate() {
        // Returns an active entity (12 or 14) to state 13, but only while moveMode is 0 to 63.
        if ((state == 12 || state == 14) && moveMode <= 63 && moveMode >= 0) {
            frame = 0;
            SoundAndKeys.playSound(10, 1);
            state = 13;
            GameCanvas.restoreEntity(this);
        }
    }

    public void paint(Graphics graphics) {
        if (!visible) {
            return;
        }

        // Below state 15 the row is frame + spriteOffsets[kind]; states 0, 2, 3 and 4 also add
        // facing (x2 for kinds above 16, x3 for 15 and 16) and 12 during animCount. Kind 15 facing
        // 1 frame 2 mid-animation gives 2 + 23 + 3 + 12 = 40.
        int frameIndex = frame;
        if (state < 15) {
            frameIndex += spriteOffsets[kind];
            if (state < 5 && state != 1) {
                if (kind > 16) {
                    frameIndex += facing << 1;
                } else if (kind >= 15) {
                    frameIndex += facing * 3;
                }
                if (animCount > 0) {
                    frameIndex += 12;
                }
            }
        }
        // Frames are stacked vertically at 24 px each. The clip shows one of them, so frameIndex 3
        // draws the image 72 px up.
        int offsetY = frameIndex * 24;
        graphics.setClip(pixelX, pixelY, 24, 24);
        graphics.drawImage(image, pixelX, pixelY - offsetY, Graphics.LEFT | Graphics.TOP);
    }
}
