/*
 * Moves the player one tick at a time. updateState first runs a pre-pass that lets the player
 * fall, applies landing damage and grabs poles or ropes from tile probes. It then runs the case
 * for the current numeric state, and last it draws the player, the thrown shot and the fireball.
 * The world position is always the camera (GameCore.cameraX/Y) plus offsetX/offsetY, so many steps
 * shift one and the other in opposite directions. The probe helpers read tiles through
 * game.getTileAtOffset and share probeX, probeY, probeCount and tileId as scratch, and several
 * also snap the position or change state. Saving runs captureState and then saveGame into record 1
 * of the store "data"; loading runs readSave and then loadGame.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Position, frame, state and projectile fields are static, so every instance reads and writes the
 * same player. The instance fields hold probe scratch, climb counters, spawn-row contact data and
 * the save snapshot.
 */
public class PlayerController {

    // game handle
    public GameCore game;

    // index of the enemy the player is riding
    public static short row;
    /**
     * Tick count for the wait at stateTimer 16 of state 50. The frame alternates 61 and 62 every
     * 10 counts, and past 60 the player drops 20 px into state 17 and the count returns to 0.
     * State 50 also zeroes it at tick 17 when column 5 of the ridden row is below 1.
     */
    public static byte frameCount;
    /**
     * Lowered by 10 on each hard landing and clamped at 0 there. captureState stores it in
     * saveState[8], and loadGame reads it back through a byte cast, so a restored value must fit
     * -128 to 127.
     */
    public static short health = 100;

    // Control whether the player sprite is hidden
    public static byte hideSprite;

    // Missile (thrown object): 0 none, 1 flying right, 2 flying left
    public static byte shotState;
    /**
     * World x of the thrown shot. State 80 sets it to 10 px in front of the player, and the
     * drawing part of updateState moves it 6 px a tick while shotState is 1 or 2. shotY keeps the
     * height it had at the throw, 6 px above cameraY + offsetY.
     */
    public static short shotX;
    public static short shotY;

    // Fireball: 0 none, 1 flying right, 2 flying left
    public static byte fireState;
    /**
     * World x of the fireball. While frame is 32 to 34 it is pinned near the player; after that it
     * moves 6 px a tick. fireY is set only at frame 32, and fireSprite is 136 at frame 32 and 137
     * at frames 33 and 34.
     */
    public static short fireX;
    public static short fireY;
    public static short fireSprite;

    /**
     * Animation Sequences
     */
    public static short[][] ANIM_FRAMES = {
            {0, 1},
            {12, 13, 14, 15}
    };

    // Player position relative to the camera
    public static short offsetX = 30;
    /**
     * cameraY + offsetY is the player's reference y. The floor probes treat that y plus 20 as the
     * feet line.
     */
    public static short offsetY = 152;

    // Player current frame, state, and direction
    public static short frame;
    /**
     * Holds the rope frame captured while no rope climb runs, so state 18 can alternate between 17
     * and 19 from it.
     */
    public static short prevFrame;
    /**
     * Selects the case in updateState's switch. moveLeft, moveRight and the blocking probes also
     * read it to pick step sizes and probe heights, so a state missing from their lists gets no
     * movement or probe setup from them.
     */
    public static byte state;
    /**
     * 0 means moving toward larger x, and every facing == 0 test treats any other value as the
     * opposite direction. resolveWallCollision sets 4, and the ledge tests match exactly 4. The
     * value is passed straight to drawTile.
     */
    public static byte facing;
    /**
     * Per-state tick counter. It is a byte, so a case that only ever adds to it, as 27 and 41 do,
     * wraps from 127 to -128. Most transitions set it to 0, but some do not, and the next state
     * then starts from the old count.
     */
    public static byte stateTimer;

    /**
     * -1 marks a normal landing. A positive value is the fall distance stateTimer * 8 of a hard
     * landing; it makes state 29 show frame 47 and hand over to 43, and state 29 sets it back to
     * -1 before that handover.
     */
    public static short fallHeight = -1;

    /**
     * Index into a row of ANIM_FRAMES: row 0 for idle and row 1 for state 7. Both states use this
     * one field, so leaving state 7 can leave it past the end of the two-entry idle row.
     */
    public int animIndex;
    public int prevY = -2;
    /**
     * Text of the last exception caught around the state switch.
     */
    public String exp = "";

    // pole climb dir - 0 none, 1 up, 2 down
    public byte poleClimbDir;
    // rope climb dir - 0 none, 1 up, 2 down
    public byte ropeClimbDir;

    /**
     * Anchor for state 50, in the same camera-relative terms as offsetX and offsetY. The pre-pass
     * moves it and the camera in opposite 2 px steps until it reads 88 (anchorY 104), and state 50
     * places the player at fixed distances from it.
     */
    public short anchorX = 0;
    public short anchorY = 0;
    /**
     * Set to 1 by checkTriggers, checkEnemyContact and checkLedgeContact when they flag a spawn
     * row. States 35 and 40 start a fall on any tick it is not 1, and they clear it when the
     * player passes the row's end.
     */
    public short collided;
    /**
     * Step counter shared by climbDownAnim, climbDownBarAnim, climbUpAnim and climbUpBarAnim.
     * Each one resets it to 0 only when its own sequence ends, so switching between them
     * mid-sequence carries the count over.
     */
    public byte moveStep = 0;
    /**
     * Tick count of the current jump, advanced once per updateJump call. Step 0 moves nothing, 1
     * to 8 rise, 9 to 14 descend, and 15 or more start a fall. Landings and grabs set it back to
     * 0.
     */
    public byte jumpStep;

    // snapshot written to and read from the record store
    public short[] saveState = new short[19];
    /**
     * Copies of all 7 columns of every LevelData.enemies row; savedObjects does the same for
     * LevelData.objects. captureState sizes both arrays from the live tables, and readSave sizes
     * them from the stored counts.
     */
    public short[][] savedEnemies;
    public short[][] savedObjects;
    /**
     * Play time in milliseconds taken from game.elapsedTime. loadGame moves game.startTime back by
     * this amount so the clock continues from it.
     */
    public long savedTime;
    /**
     * Copy of the 6 x 8 LevelData.stageStats table. The three 4-entry arrays below are copied the
     * same way from totals, inventory and upgrades.
     */
    public short[][] savedStageStats = new short[6][8];
    public short[] savedTotals = new short[4];
    public byte[] savedInventory = new byte[4];
    public byte[] savedUpgrades = new byte[4];

    /**
     * Map index (row * mapStride + column) of the ledge tile found by resolveWallCollision;
     * climbDownAnim turns it back into pixel edges at step 7. Idle sets it to -1, so a climb-down
     * depends on resolveWallCollision having run since the player last stood idle.
     */
    public int tileIndex = -1;
    /**
     * Map index of the last tile probed by isFacingWall modes 1 to 3 and by grabLedgeWide. It is
     * written even when nothing matched, and idle resets it to -1.
     */
    public int lastTile = -1;
    /**
     * Box corner stored by checkLedgeContact for climbDownBarAnim.
     */
    public int boxLeft = -1;
    /**
     * Top of the same box; it is written together with boxLeft.
     */
    public int boxTop = -1;

    // tile probing
    public short tileId = 0;
    /**
     * probeY, probeX and probeCount are scratch shared by all probe helpers and by updateState's
     * grab checks. isBlockedAhead, isBlockedDir and isWallBehind set probeY and probeCount only
     * for the states they list, so in other states they start from whatever the previous probe
     * left.
     */
    public short probeY = 0;
    public short probeX = 0;
    public byte probeCount = 0;
    /**
     * Outputs of isFacingWall mode 0. hitFloorFront means the tile ahead is an edge tile for the
     * facing, and hitFloorBack means the tile 8 px above it is solid.
     */
    public byte hitFloorFront = 0;
    public byte hitFloorBack = 0;

    /**
     * Keeps the game handle; all tile lookups, drawing, level tables and shared flags go through
     * it.
     */
    public PlayerController(GameCore g) {
        game = g;
    }

    /**
     * Advances the player by one tick in three parts, each in its own try block. The pre-pass
     * handles camera recentring, falls, landings and grabs; the switch runs the current state; the
     * last part draws the player and moves the shot and fireball. Because the parts run in this
     * order, a state chosen by the pre-pass is executed by the switch in the same call.
     */
    public void updateState() {

        // pull the camera back toward the anchor point
        if (state == 50 && game.cameraMode == 0) {
            // Each pass moves the camera 2 px one way and anchorX 2 px the other, so their sum
            // stays fixed while anchorX slides toward 88. Starting at 80, four calls give 82, 84,
            // 86 and 88. An odd start such as 85 reaches 87 and is then clamped to 88.
            if (anchorX < 88) {
                GameCore.cameraX -= 2;
                anchorX += 2;
                if (anchorX > 88) {
                    anchorX = 88;
                }
            } else if (anchorX > 88) {
                GameCore.cameraX += 2;
                anchorX -= 2;
                if (anchorX < 88) {
                    anchorX = 88;
                }
            }

            // Same recentring on the vertical axis, toward 104.
            if (anchorY < 104) {
                GameCore.cameraY -= 2;
                anchorY += 2;
                if (anchorY > 104) {
                    anchorY = 104;
                }
            } else if (anchorY > 104) {
                GameCore.cameraY += 2;
                anchorY -= 2;
                if (anchorY < 104) {
                    anchorY = 104;
                }
            }
        }

        // An exception anywhere in this block ends the pre-pass for this tick without a message;
        // the state switch below still runs.
        try {
            // Tiles 505 and 1281, 18 px above the reference point, force a fall from any state
            // before the other checks run. Later checks in this block can still replace that
            // state.
            if ((game.getTileAtOffset(0, -18) == 505) ||
                    (game.getTileAtOffset(0, -18) == 1281)) {
                state = 17;
                stateTimer = 0;
            }

            // Jump states 13 and 14 and dive state 30 skip the floor test. They look for a pole or
            // rope to grab in the else branch instead.
            if (state != 14 && state != 13 && state != 30) {
                // The listed states and frames 44 to 47 move vertically on their own, so the 8 px
                // fall and the landing below do not apply to them. Pole state 28 is handled by the
                // else-if after this block.
                if (state != 13 && state != 14 && state != 18 && state != 19 && state != 20 && state != 23
                        && state != 24 && state != 32 && state != 22 && state != 25 && frame != 44 && frame != 45
                        && frame != 46 && frame != 47 && state != 27 && state != 28 && state != 29 && state != 31
                        && state != 50 && state != 34 && state != 35 && state != 36 && state != 37 && state != 39
                        && state != 38 && state != 40 && state != 42) {
                    // A floor tile under the feet either finishes a fall (state 17) or, in any
                    // other state, changes nothing here.
                    if (isStandingOnGround()) {
                        // landing after a fall
                        if (state == 17) {
                            // stateTimer counts falling ticks. 11 or more (11 * 8 = 88 > 84) is a
                            // hard landing that costs 10 health; state 29 then reads fallHeight to
                            // play the heavier landing.
                            if ((stateTimer * 8) > 84) {
                                // A fall of 11 ticks stores 88 here and costs 10 health; a fall of
                                // 10 ticks (80) lands normally.
                                fallHeight = (short) (stateTimer * 8);
                                health -= 10;
                                if (health <= 0) {
                                    health = 0;
                                }
                            } else {
                                fallHeight = -1;
                            }

                            // Every landing enters state 29 with frame 22, clears the action lock
                            // and the jump step, and restarts stateTimer for the landing
                            // animation.
                            frame = 22;
                            state = 29;
                            game.actionLock = 0;
                            jumpStep = 0;
                            stateTimer = 0;
                        }
                    } else {
                        // Walking off an edge in state 1 or 3 first pushes the camera 8 px
                        // forward. The floor is then tested again at the new spot before the fall
                        // starts.
                        if ((state == 1) || (state == 3)) {
                            GameCore.cameraX += (facing == 0 ? 8 : -8);
                        }

                        // Each falling tick runs the spawn-row checks before the 8 px step down.
                        if (!isStandingOnGround()) {
                            checkTriggers();
                            checkEnemyContact();
                            // move the player rather than the camera once the camera is low enough
                            if (GameCore.cameraY > 88) {
                                offsetY += 8;
                            } else {
                                GameCore.cameraY += 8;
                            }
                            // a fall starts counting its ticks from 0, for the landing above
                            if (state != 17) {
                                stateTimer = 0;
                            }
                            state = 17;
                        } else if (state == 17) {
                            state = 0;
                            animIndex = 0;
                            frame = ANIM_FRAMES[state][0];
                        }
                    }
                } else if (state != 0 && state == 28 && game.getTileAtOffset(0, -16) != 504) {
                    state = 17;
                    stateTimer = 0;
                }
            } else {
                // The pole probe sits 8 px up for state 14 and 24 px up for state 13. State 30
                // sets neither, so it reuses the last probeY.
                if (state == 14) {
                    probeY = -8;
                } else if (state == 13) {
                    probeY = -24;
                }
                tileId = game.getTileAtOffset(0, (byte) probeY);
                if (tileId == 504) {
                    // Column of the probed tile times 8 gives its left edge. Adding 4 puts the
                    // player in that column's middle. With tileSize 8 and x = 101, the column is
                    // 12, the edge 96 and the player ends at 100.
                    int rowBase = (GameCore.cameraY + probeY + offsetY) / game.tileSize * game.world.mapStride;
                    int tileX = (rowBase + (GameCore.cameraX + offsetX) / game.tileSize) % game.world.mapStride * 8;
                    offsetX += tileX + 4 - (GameCore.cameraX + offsetX);

                    // cameraY is kept at or below 88 while in this hold; the rope code also
                    // caps it there.
                    if (GameCore.cameraY > 88) {
                        GameCore.cameraY = 88;
                    }

                    // Taking the pole clears the action lock and switches to state 28 with frame
                    // 19. The player is then nudged 2 px toward offset 88, the same step state 28
                    // repeats every tick.
                    game.actionLock = 0;
                    state = 28;
                    frame = 19;

                    if (facing == 0) {
                        if (offsetX < 88) {
                            offsetX += 2;
                            GameCore.cameraX -= 2;
                        }
                    } else if (offsetX > 88) {
                        offsetX -= 2;
                        GameCore.cameraX += 2;
                    }
                }

                // The rope probe is 28 px up for both jump states.
                if (state == 14) {
                    probeY = -28;
                } else if (state == 13) {
                    probeY = -28;
                }

                tileId = game.getTileAtOffset(0, (byte) probeY);

                // Pixel edges of the probed tile are its column and row times 8. The division uses
                // tileSize while the scaling uses 8, so the two agree when tileSize is 8.
                int rowBase = (GameCore.cameraY + probeY + offsetY) / game.tileSize * game.world.mapStride;
                int tileIdx = rowBase + (GameCore.cameraX + offsetX) / game.tileSize;
                int tileX = tileIdx % game.world.mapStride * 8;
                int tileY = tileIdx / game.world.mapStride * 8;

                if ((tileId == 506) || (tileId == 470)) {
                    if (tileId == 506) {
                        // Rope tile 506 puts the player's x on the tile's right edge and cameraY +
                        // offsetY 32 px below the tile top. With tileX 96 and tileY 64, that gives
                        // x 104 and y 96.
                        offsetX -= (GameCore.cameraX + offsetX - (tileX + 8));
                        offsetY -= (GameCore.cameraY + offsetY - 32 - tileY);
                    } else if (tileId == 470) {
                        offsetX -= (GameCore.cameraX + offsetX - (tileX + 8));
                        // Tile 470 uses the same x rule but lifts the player a few pixels. If the
                        // probe sat exactly on the tile's top row, the lift is 4 px. Otherwise it
                        // is 12 minus the probe's depth into the tile, so a probe at 70 with tileY
                        // 64 is 6 deep and lifts 6 px.
                        if (tileY == GameCore.cameraY + offsetY - 28) {
                            offsetY += (GameCore.cameraY + offsetY - 28 - (tileY + 4));
                        } else {
                            offsetY += (GameCore.cameraY + offsetY - 28 - (tileY + 12));
                        }
                    }
                    // Taking the rope starts state 18 with frame 17, and rope climbing alternates
                    // frames from there.
                    game.actionLock = 0;
                    state = 18;
                    frame = 17;

                    // A rope grab while facing 4 turns the player to facing 0; any other value is
                    // kept.
                    if (facing == 4) {
                        facing = 0;
                    }
                }
            }

            // Tiles 499 or 500 under the feet start state 27 once. They set the action lock to 1
            // and play sound 6 when game.enabled is 1. This check runs after the grab checks, so
            // it wins over them in the same tick.
            if (((game.getTileAtOffset(0, 20) == 499) || (game.getTileAtOffset(0, 20) == 500))
                    && state != 27) {
                if (game.enabled == 1) {
                    SoundManager.playSound(6);
                }
                state = 27;
                frame = 65;
                stateTimer = 0;
                game.actionLock = 1;
            }
        } catch (Exception e) {
        }

        // ============= UPDATE PLAYER MAIN STATE ==================
        try {
            switch (state) {
                // Idle. It keeps offsetX even, clears the tile cache used by the climb down,
                // snaps to the floor and cycles ANIM_FRAMES[0].
                case 0: {
                    // keep the horizontal offset even
                    if (offsetX % 2 == 0) {
                        offsetX += 0;
                    } else {
                        offsetX += 1;
                    }

                    // Clearing both tile caches means the next climb-down or ledge grab must find
                    // its tile again.
                    lastTile = -1;
                    tileIndex = -1;

                    // Idle zeroes game.health and game.prevY every tick; captureState stores these
                    // two in saveState[5] and [4].
                    game.health = 0;
                    game.prevY = 0;

                    // settle the player onto the tile below
                    int rowBase = (GameCore.cameraY + 20 + offsetY) / game.tileSize * game.world.mapStride;
                    // The feet line is the reference y plus 20. Whichever branch below runs,
                    // offsetY moves by tileY - feet + 4, so the feet end 4 px below the top of the
                    // tile row they are in. Feet at 70 with 8 px tiles give tileY 64, and offsetY
                    // drops by 2 to put the feet at 68.
                    int tileIdx = rowBase + (GameCore.cameraX + offsetX) / game.tileSize;
                    // Column and row here are taken with 256 directly rather than mapStride, so
                    // this matches snapToGround when mapStride is 256.
                    int tileX = tileIdx % 256 * 8;
                    int tileY = tileIdx / 256 * 8;
                    if (GameCore.cameraY + offsetY + 20 <= tileY) {
                        if (GameCore.cameraY + offsetY + 20 >= tileY) {
                            if (GameCore.cameraY + offsetY + 20 == tileY) {
                                offsetY += tileY - (GameCore.cameraY + offsetY + 20) + 4;
                            }
                        } else {
                            offsetY += tileY - (GameCore.cameraY + offsetY + 20) + 4;
                        }
                    } else {
                        offsetY += tileY - (GameCore.cameraY + offsetY + 20) + 4;
                    }

                    // After a reset to 1, the counter reaches 20 after 19 more ticks, so idle
                    // frames 0 and 1 alternate every 19 ticks. Entering with stateTimer 0 switches
                    // the frame on the first tick.
                    if (stateTimer % 20 == 0) {
                        animIndex = (animIndex >= ANIM_FRAMES[0].length - 1 ? 0 : ++animIndex);
                        stateTimer = 1;
                    }
                    // State 7 can leave animIndex at 2 or 3, past the two entries of row 0. The
                    // catch then keeps the previous frame until the next 20-tick step sets the
                    // index back to 0.
                    try {
                        frame = ANIM_FRAMES[0][animIndex];
                    } catch (Exception e) {
                        System.out.println(frame + " sdsddd " + e + " " + animIndex);
                    }
                    stateTimer++;
                    break;
                }

                // Start of a walk. It moves 2 px per tick unless blocked and steps the frame up to
                // 7; from 7 it becomes run state 11 at frame 39.
                case 1:
                    if (!isBlockedAhead()) {
                        if (facing == 0) {
                            moveRight();
                        } else {
                            moveLeft();
                        }
                    }
                    // stateTimer is set to 0 and then incremented, so this test passes on every
                    // second tick.
                    if (stateTimer % 2 == 0) {
                        if (frame < 7) {
                            frame++;
                        } else {
                            state = 11;
                            frame = 39;
                        }
                        stateTimer = 0;
                    }
                    stateTimer++;
                    break;

                // Snaps to the floor and holds frame 51; no branch in this case leaves state 2.
                case 2:
                    snapToGround();
                    frame = 51;
                    break;

                // Loops frames 50 to 52, stepping whenever stateTimer is a multiple of 3, and
                // moves 2 px per tick unless blocked.
                case 3:
                    if (stateTimer % 3 == 0) {
                        if (frame < 52) {
                            frame++;
                        } else {
                            frame = 50;
                        }
                    }
                    if (!isBlockedAhead()) {
                        if (facing == 0) {
                            moveRight();
                        } else {
                            moveLeft();
                        }
                    }
                    stateTimer++;
                    break;

                case 4:
                    frame = 11;
                    break;

                case 5:
                    frame = 14;
                    break;

                // Push. Each tick the camera and the pushed row move 2 px together through
                // shiftRight or shiftLeft, unless isPushBlocked finds a solid tile 40 px ahead.
                // Row 1 of ANIM_FRAMES cycles every 9 ticks, since the counter restarts at 1 and
                // the test passes at 10.
                case 7:
                    this.game.actionLock = 0;
                    if (!isPushBlocked()) {
                        if (facing == 0) {
                            shiftRight((byte) 0);
                        } else {
                            shiftLeft((byte) 0);
                        }
                        if (stateTimer % 10 == 0) {
                            animIndex = (animIndex >= ANIM_FRAMES[1].length - 1 ? 0 : ++animIndex);
                            stateTimer = 1;
                        }
                        frame = ANIM_FRAMES[1][animIndex];
                        stateTimer++;
                    }
                    break;

                // Cases 8, 9 and 10 play a run of frames one step every 3 ticks (reset to 0 and
                // incremented, so the test passes again at 3). They stop at frame 29, 34 or 37 and
                // go idle.
                case 8:
                    if (stateTimer % 3 == 0) {
                        advanceFrameTo29();
                        stateTimer = 0;
                    }
                    stateTimer++;
                    break;

                case 9:
                    if (stateTimer % 3 == 0) {
                        advanceFrameTo34();
                        stateTimer = 0;
                    }
                    stateTimer++;
                    break;

                case 10:
                    if (stateTimer % 3 == 0) {
                        advanceFrameTo37();
                        stateTimer = 0;
                    }
                    stateTimer++;
                    break;

                // Run. It moves 4 px per tick until blocked, then drops to idle, whose first tick
                // sets its own frame. Frames cycle 39, 40, 41, 42, 8, 38 and back to 39, one step
                // every 3 ticks.
                case 11:
                    if (!isBlockedAhead()) {
                        if (facing == 0) {
                            moveRight();
                        } else {
                            moveLeft();
                        }
                    } else {
                        state = 0;
                        animIndex = 0;
                    }
                    if (stateTimer % 3 == 0) {
                        if (frame == 39) {
                            frame = 40;
                        } else if (frame == 40) {
                            frame = 41;
                        } else if (frame == 41) {
                            frame = 42;
                        } else if (frame == 42) {
                            frame = 8;
                        } else if (frame == 8) {
                            frame = 38;
                        } else if (frame == 38) {
                            frame = 39;
                        } else if (frame == 39) {
                            frame = 40;
                        }
                    }
                    stateTimer++;
                    break;

                // Each qualifying tick steps the frame up to 50 and moves 8 px when not blocked;
                // reaching 50 raises the camera 24 px, and the next qualifying tick returns to
                // idle. stateTimer is never changed here, so the %5 test gives the same answer
                // every tick. Entered at a multiple of 5, the frame steps every tick; otherwise
                // the case does nothing.
                case 12:
                    if (stateTimer % 5 == 0) {
                        if (frame < 50) {
                            frame++;
                            if (frame == 50) {
                                GameCore.cameraY -= 24;
                            }
                            if (!isBlockedAhead()) {
                                if (facing == 0) {
                                    moveRight();
                                    break;
                                }
                                moveLeft();
                            }
                            break;
                        }
                        state = 0;
                        game.actionLock = 0;
                    }
                    break;

                // Long jump. stateTimer 0 only sets frame 43. Ticks 1 to 5 each move 12 px forward
                // when not blocked and change y by -16, -16, -12, -4 and +24, for 60 px forward
                // and 24 px up. From tick 6 on it falls. The checks below do not test state, so
                // each later match replaces an earlier one, and the spawn-row checks at the end
                // have the last word.
                case 13:
                    if (grabLedgeWide()) {
                        state = 32;
                        game.actionLock = 0;
                        jumpStep = 0;
                        stateTimer = 0;
                    }

                    if (stateTimer == 0) {
                        frame = 43;
                    } else if (stateTimer == 1) {
                        if (!isBlockedDir((facing == 0 ? 12 : -12))) {
                            offsetX += (facing == 0 ? 12 : -12);
                            offsetY -= 16;
                        }
                        frame = 44;
                    } else if (stateTimer == 2) {
                        if (!isBlockedDir((facing == 0 ? 12 : -12))) {
                            offsetX += (facing == 0 ? 12 : -12);
                            offsetY -= 16;
                        }
                        frame = 44;
                    } else if (stateTimer == 3) {
                        if (!isBlockedDir((facing == 0 ? 12 : -12))) {
                            offsetX += (facing == 0 ? 12 : -12);
                            offsetY -= 12;
                        }
                        frame = 45;
                    } else if (stateTimer == 4) {
                        if (!isBlockedDir((facing == 0 ? 12 : -12))) {
                            offsetX += (facing == 0 ? 12 : -12);
                            offsetY -= 4;
                        }
                        frame = 46;
                    } else if (stateTimer == 5) {
                        if (!isBlockedDir((facing == 0 ? 12 : -12))) {
                            offsetX += (facing == 0 ? 12 : -12);
                            offsetY += 24;
                        }
                        frame = 25;
                    } else {
                        state = 17;
                        stateTimer = 0;
                    }

                    stateTimer++;

                    if (grabLedgeWide()) {
                        state = 32;
                        game.actionLock = 0;
                        jumpStep = 0;
                        stateTimer = 0;
                    }

                    if (isBlockedAhead()) {
                        if (grabLedgeWide()) {
                            state = 32;
                            game.actionLock = 0;
                            jumpStep = 0;
                            stateTimer = 0;
                        } else {
                            state = 17;
                            stateTimer = 0;
                        }
                    }
                    // The stateTimer > 1 guard ignores the floor during the take-off ticks.
                    if (isStandingOnGround() && stateTimer > 1) {
                        frame = 26;
                        game.actionLock = 0;
                        jumpStep = 0;
                        state = 29;
                    }
                    // Sleeping 80 ms blocks the calling thread for every tick spent in this state.
                    try {
                        Thread.sleep(80L);
                    } catch (Exception e) {
                    }
                    checkTriggers();
                    checkEnemyContact();
                    break;

                // Normal jump. updateJump moves the player and may change state. The spawn-row
                // checks start only once jumpStep passes 3, which is from the fourth call on when
                // the jump began at step 0.
                case 14:
                    collided = 0;
                    updateJump();

                    if (jumpStep > 3) {
                        checkTriggers();
                        checkEnemyContact();
                    }
                    break;

                // Shows frames 43, 44, 45 and 46 on four ticks. On the fifth tick stateTimer is 4,
                // so the state turns to 2, the counter resets and frame 43 shows once more before
                // case 2 sets frame 51.
                case 15:
                    if (stateTimer >= 4) {
                        stateTimer = 0;
                        state = 2;
                    }
                    frame = (short) (43 + stateTimer);
                    stateTimer++;
                    break;

                // Falling pose; the 8 px per tick descent happens in the pre-pass. isFacingWall(3)
                // scans a 6 x 4 grid near the head for a ledge edge and, on a hit, snaps to it and
                // starts the hang in state 32.
                case 17:
                    frame = 26;
                    if (isFacingWall(3)) {
                        state = 32;
                        game.actionLock = 0;
                        jumpStep = 0;
                        stateTimer = 0;
                    }
                    checkTriggers();
                    checkEnemyContact();
                    stateTimer++;
                    break;

                case 18: // rope
                    // The player is nudged 2 px per tick toward offset 88 while the camera moves 2
                    // px the other way, so the world position does not change.
                    if (facing == 0) {
                        if (offsetX < 88) {
                            offsetX += 2;
                            GameCore.cameraX -= 2;
                        }
                    } else if (offsetX > 88) {
                        offsetX -= 2;
                        GameCore.cameraX += 2;
                    }

                    // One climb takes four ticks and moves 8 px: 4 px at stateTimer 0 and 4 px at
                    // 2. Going up moves the camera while cameraY > 0 and the offset otherwise.
                    // Going down moves the camera while cameraY + 168 < 256, that is while cameraY
                    // is below 88.
                    if (ropeClimbDir == 1 || ropeClimbDir == 2) {
                        if (stateTimer == 0 || stateTimer == 1) {
                            frame = 18;
                            if (stateTimer == 0) {
                                if (ropeClimbDir == 1) {
                                    if (GameCore.cameraY > 0) {
                                        GameCore.cameraY -= 4;
                                    } else {
                                        offsetY -= 4;
                                    }
                                } else if (ropeClimbDir == 2) {
                                    if (GameCore.cameraY + 168 < 256) {
                                        GameCore.cameraY += 4;
                                    } else {
                                        offsetY += 4;
                                    }
                                }
                            }
                            stateTimer++;
                        } else if (stateTimer == 2 || stateTimer == 3) {
                            // Alternates between frames 17 and 19 depending on the frame saved
                            // when the climb began.
                            frame = (prevFrame == 17 ? (short) 19 : (short) 17);

                            if (stateTimer == 2) {
                                if (ropeClimbDir == 1) {
                                    if (GameCore.cameraY > 0) {
                                        GameCore.cameraY -= 4;
                                    } else {
                                        offsetY -= 4;
                                    }
                                } else if (ropeClimbDir == 2) {
                                    if (GameCore.cameraY + 168 < 256) {
                                        GameCore.cameraY += 4;
                                    } else {
                                        offsetY += 4;
                                    }
                                }
                            }
                            stateTimer++;
                        } else if (stateTimer == 4) {
                            frame = (prevFrame == 17 ? (short) 19 : (short) 17);
                            ropeClimbDir = 0;
                        }
                    } else {
                        // Remembers the frame while no climb runs, for the alternation above.
                        prevFrame = frame;
                    }
                    break;

                // Climb down off a ledge. offsetX is pushed 2 px at a time past 55 (or below -23
                // when not facing 0), with the camera moving back so the world position holds.
                // stateTimer is not incremented here, so the %6 test gives the same answer every
                // tick. Entered at a multiple of 6, climbDownAnim advances once per tick, paced by
                // the 20 ms sleep.
                case 23:
                    if (facing == 0) {
                        if (offsetX <= 55) {
                            offsetX += 2;
                            GameCore.cameraX -= 2;
                        }
                    } else if (offsetX >= -23) {
                        offsetX -= 2;
                        GameCore.cameraX += 2;
                    }
                    if (stateTimer % 6 == 0) {
                        climbDownAnim();
                        stateTimer = 0;
                    }
                    try {
                        Thread.sleep(20L);
                    } catch (Exception e) {
                    }
                    break;

                // Hang. It checks for an edge tile 24 px up (also 12 px back when not facing 0)
                // and falls if there is none. Frames run 63, 62, 61 and 62 in 10-tick bands. At 40
                // the counter resets to 0 and is then incremented to 1, so the loop restarts.
                case 24: {
                    boolean onLedge = false;

                    if (facing == 0) {
                        short below = game.getTileAtOffset(0, -24);
                        if (below == 482 || below == 501 || below == 486) {
                            onLedge = true;
                        }
                    } else {
                        short below = game.getTileAtOffset(-12, -24);
                        if (below == 485 || below == 511 || below == 479 || below == 495 || below == 491) {
                            onLedge = true;
                        }
                    }

                    if (onLedge) {
                        if (stateTimer < 10) {
                            frame = 63;
                        } else if (stateTimer >= 10 && stateTimer < 20) {
                            frame = 62;
                        } else if (stateTimer >= 20 && stateTimer < 30) {
                            frame = 61;
                        } else if (stateTimer >= 30 && stateTimer < 40) {
                            frame = 62;
                        } else {
                            stateTimer = 0;
                        }
                    } else {
                        state = 17;
                        stateTimer = 0;
                    }

                    stateTimer++;
                    break;
                }

                // Climb up onto a ledge, with the same 88 recentring as the rope. As in 23, the
                // unchanged stateTimer makes the %6 test pass every tick or never. climbUpAnim
                // returns to idle after its eleventh step.
                case 25:
                    if (facing == 0) {
                        if (offsetX < 88) {
                            offsetX += 2;
                            GameCore.cameraX -= 2;
                        }
                    } else if (offsetX > 88) {
                        offsetX -= 2;
                        GameCore.cameraX += 2;
                    }

                    if (stateTimer % 6 == 0) {
                        climbUpAnim();
                        stateTimer = 0;
                        try {
                            Thread.sleep(20L);
                        } catch (Exception e) {
                        }
                    }
                    break;

                // Blink pattern by stateTimer: hidden at 0-1, 4-5 and 8-9, shown at 2-3 and 6-7.
                // At 10 the first test fails and 10 >= 9, so the state ends, the sprite shows and
                // movementLocked is lifted.
                case 26: // blinking recovery
                    if ((stateTimer / 2) % 2 == 0) {
                        hideSprite = 1;
                    } else if (stateTimer >= 9) {
                        state = 0;
                        stateTimer = 0;
                        hideSprite = 0;
                        GameCore.movementLocked = false;
                    } else {
                        hideSprite = 0;
                    }

                    stateTimer++;
                    break;

                // Frame 65 at stateTimer 0, 2 and 4, frame 66 at 6 and 8, then hidden from 10. No
                // branch here leaves the state. When the byte counter later wraps negative, the
                // frame returns to 65 but hideSprite stays 1.
                case 27:
                    if (stateTimer < 5) {
                        frame = 65;
                    } else if (stateTimer < 10) {
                        frame = 66;
                    } else {
                        hideSprite = 1;
                    }

                    stateTimer += 2;
                    break;

                // Pole, with the same 2 px recentring toward 88 as the rope.
                case 28:
                    if (facing == 0) {
                        if (offsetX < 88) {
                            offsetX += 2;
                            GameCore.cameraX -= 2;
                        }
                    } else if (offsetX > 88) {
                        offsetX -= 2;
                        GameCore.cameraX += 2;
                    }

                    // A climb step lasts 8 ticks. The frame steps every 4 ticks, from 16 or 19 to
                    // 16/17 and from 17 or 18 to 18/19.
                    if (poleClimbDir == 1 || poleClimbDir == 2) {
                        if (stateTimer >= 8) {
                            poleClimbDir = 0;
                            stateTimer = 0;
                        } else {
                            if (stateTimer % 4 == 0) {
                                if (frame == 19 || frame == 16) {
                                    frame = (short) (16 + (stateTimer / 4));
                                } else if (frame == 17 || frame == 18) {
                                    frame = (short) (18 + (stateTimer / 4));
                                }
                            }

                            // Tiles 84 and 215 found 20 px up stop only upward steps; downward
                            // steps still run. Up moves the camera 2 px a tick with no lower bound
                            // here, so a full 8-tick step lifts 16 px.
                            if (game.getTileAtOffset(0, -20) != 84
                                    && game.getTileAtOffset(0, -20) != 215) {
                                if (poleClimbDir == 1) {
                                    GameCore.cameraY -= 2;
                                } else if (poleClimbDir == 2) {
                                    if (GameCore.cameraY + 168 < 256) {
                                        GameCore.cameraY += 2;
                                    } else {
                                        offsetY += 2;
                                    }
                                }
                            } else if (poleClimbDir == 2) {
                                if (GameCore.cameraY + 168 < 256) {
                                    GameCore.cameraY += 2;
                                } else {
                                    offsetY += 2;
                                }
                            }
                        }
                    }
                    stateTimer++;
                    break;

                // Landing, snapping to the floor each tick. A normal landing shows frame 22 for
                // stateTimer 0 to 4 and turns idle at 5. A hard one (fallHeight > 0) shows frame
                // 47 at 0 and 1, and at 2 clears fallHeight and goes to 43.
                case 29:
                    snapToGround();
                    if (stateTimer > (fallHeight > 0 ? 1 : 4)) {
                        if (fallHeight > 0) {
                            fallHeight = -1;
                            state = 43;
                            stateTimer = 0;
                        } else {
                            state = 0;
                            frame = 0;
                            stateTimer = 0;
                            animIndex = 0;
                        }
                    } else if (fallHeight > 0) {
                        frame = 47;
                    } else {
                        frame = 22;
                    }
                    stateTimer++;
                    break;

                // Dive. It moves only the camera: 4 px forward per tick for ten ticks, and down 2
                // px on ticks 0 to 5 and 4 px on ticks 6 to 9, for 40 px across and 28 down. Then
                // it falls, and a blocked tile ahead starts the fall at once. A ledge grab, a
                // floor and then a spawn row are checked afterwards, and the last match wins.
                case 30:
                    if (!isBlockedAhead()) {
                        if (stateTimer >= 0 && stateTimer <= 3) {
                            frame = 20;
                            if (facing == 0) {
                                GameCore.cameraX += 4;
                            } else {
                                GameCore.cameraX -= 4;
                            }
                            GameCore.cameraY += 2;
                        } else if (stateTimer >= 4 && stateTimer <= 5) {
                            frame = 59;
                            if (facing == 0) {
                                GameCore.cameraX += 4;
                            } else {
                                GameCore.cameraX -= 4;
                            }
                            GameCore.cameraY += 2;
                        } else if (stateTimer >= 6 && stateTimer <= 9) {
                            frame = 59;
                            if (facing == 0) {
                                GameCore.cameraX += 4;
                            } else {
                                GameCore.cameraX -= 4;
                            }
                            GameCore.cameraY += 4;
                        } else {
                            state = 17;
                            stateTimer = 0;
                        }
                    } else {
                        state = 17;
                    }
                    stateTimer++;

                    if (isFacingWall(3)) {
                        state = 32;
                        game.actionLock = 0;
                        jumpStep = 0;
                        stateTimer = 0;
                    }
                    if (isStandingOnGround()) {
                        frame = 26;
                        game.actionLock = 0;
                        jumpStep = 0;
                        state = 29;
                    }
                    checkTriggers();
                    checkEnemyContact();
                    break;

                // Three-tick scramble: frame 13, then 49 with an x shift, then 50 with a 24 px
                // lift. Facing 0 moves 20 px forward in total and other facings 28 px toward
                // smaller x. The fourth tick switches to state 2.
                case 31:
                    if (stateTimer == 0) {
                        frame = 13;
                    } else if (stateTimer == 1) {
                        offsetX += (facing == 0 ? 8 : -12);
                        frame = 49;
                    } else if (stateTimer == 2) {
                        offsetY -= 24;
                        offsetX += (facing == 0 ? 12 : -16);
                        frame = 50;
                    } else {
                        state = 2;
                        stateTimer = 0;
                    }
                    stateTimer++;

                    try {
                        Thread.sleep(50L);
                    } catch (Exception e) {
                    }
                    break;

                // Hang after a grab, using the same 40-tick frame loop as 24. When the loop
                // completes it hands over to 24, which re-checks the ledge tile on every tick.
                case 32: {
                    hideSprite = 0;
                    boolean onLedge = true;

                    if (facing == 0) {
                        short below = game.getTileAtOffset(0, -24);
                        if (below == 482 || below == 501) {
                            onLedge = true;
                        }
                    } else {
                        short below = game.getTileAtOffset(-12, -24);
                        if (below == 485 || below == 511 || below == 479 || below == 495 || below == 491) {
                            onLedge = true;
                        }
                    }

                    if (onLedge) {
                        if (stateTimer < 10) {
                            frame = 63;
                        } else if (stateTimer >= 10 && stateTimer < 20) {
                            frame = 62;
                        } else if (stateTimer >= 20 && stateTimer < 30) {
                            frame = 61;
                        } else if (stateTimer >= 30 && stateTimer < 40) {
                            frame = 62;
                        } else {
                            stateTimer = 0;
                            state = 24;
                        }
                    } else {
                        state = 17;
                        stateTimer = 0;
                    }

                    stateTimer++;
                    break;
                }

                // Camera jolt: up 40 px for one tick, back the next, and idle on the third.
                case 33:
                    if (stateTimer == 0) {
                        GameCore.cameraY -= 40;
                    } else if (stateTimer == 1) {
                        GameCore.cameraY += 40;
                    } else {
                        state = 0;
                    }
                    stateTimer++;
                    break;

                // Standing on a flagged spawn row. For every row flagged in column 4, offsetY is
                // set so the reference y plus 24 equals that enemy's y plus half its height
                // (columns 2 and 3). With y 100 and height 16, cameraY + offsetY becomes 84. When
                // several rows are flagged, the last one wins.
                case 34:
                    frame = 0;
                    for (int i = 0; i < game.level.spawnTable[GameCore.chapter].length; i++) {
                        if (game.level.spawnTable[GameCore.chapter][i][4] == 1) {
                            offsetY -= (GameCore.cameraY + offsetY + 24) -
                                    (LevelData.enemies[game.level.spawnTable[GameCore.chapter][i][3]][2]
                                            + LevelData.enemies[game.level.spawnTable[GameCore.chapter][i][3]][3] / 2);
                        }
                    }
                    break;

                // Walking along a flagged row with the same re-anchor as 34. Once the player's x
                // passes the row's end (column 1 when facing 0, column 0 otherwise), the flag and
                // collided are cleared and a fall begins.
                case 35:
                case 40:
                    if (facing == 0) {
                        for (int i = 0; i < game.level.spawnTable[GameCore.chapter].length; i++) {
                            if (game.level.spawnTable[GameCore.chapter][i][4] == 1) {
                                if (GameCore.cameraX + offsetX > game.level.spawnTable[GameCore.chapter][i][1]) {
                                    collided = 0;
                                    state = 17;
                                    game.level.spawnTable[GameCore.chapter][i][4] = 0;
                                    stateTimer = 0;
                                } else {
                                    moveRight();
                                    offsetY -= (GameCore.cameraY + offsetY + 24) -
                                            (LevelData.enemies[game.level.spawnTable[GameCore.chapter][i][3]][2]
                                                    + LevelData.enemies[game.level.spawnTable[GameCore.chapter][i][3]][3] / 2);
                                }
                            }
                        }
                    } else {
                        for (int i = 0; i < game.level.spawnTable[GameCore.chapter].length; i++) {
                            if (game.level.spawnTable[GameCore.chapter][i][4] == 1) {
                                if (GameCore.cameraX + offsetX < game.level.spawnTable[GameCore.chapter][i][0]) {
                                    collided = 0;
                                    state = 17;
                                    game.level.spawnTable[GameCore.chapter][i][4] = 0;
                                    stateTimer = 0;
                                } else {
                                    moveLeft();
                                    offsetY -= (GameCore.cameraY + offsetY + 24) -
                                            (LevelData.enemies[game.level.spawnTable[GameCore.chapter][i][3]][2]
                                                    + LevelData.enemies[game.level.spawnTable[GameCore.chapter][i][3]][3] / 2);
                                }
                            }
                        }
                    }

                    // Any tick where collided is not 1 turns this state into a fall.
                    if (collided != 1) {
                        state = 17;
                        stateTimer = 0;
                    }

                    // State 35 loops frames 2 to 7 and state 40 loops 50 to 52, stepping on even
                    // counts.
                    if (state == 35) {
                        if (stateTimer % 2 == 0) {
                            if (frame < 7) {
                                frame++;
                            } else {
                                frame = 2;
                                stateTimer = 0;
                            }
                        }
                    } else if (state == 40 && stateTimer % 2 == 0) {
                        if (frame < 52) {
                            frame++;
                        } else {
                            frame = 50;
                            stateTimer = 0;
                        }
                    }
                    stateTimer++;
                    break;

                // Hanging under a flagged row. The re-anchor puts cameraY + offsetY 20 px below
                // the row centre, and frames loop 63, 62, 61, 62 as in 24.
                case 36:
                    for (int i = 0; i < game.level.spawnTable[GameCore.chapter].length; i++) {
                        if (game.level.spawnTable[GameCore.chapter][i][4] == 1) {
                            offsetY -= (GameCore.cameraY + offsetY - 20) -
                                    (LevelData.enemies[game.level.spawnTable[GameCore.chapter][i][3]][2]
                                            + LevelData.enemies[game.level.spawnTable[GameCore.chapter][i][3]][3] / 2);
                        }
                    }

                    if (stateTimer < 10) {
                        frame = 63;
                    } else if (stateTimer >= 10 && stateTimer < 20) {
                        frame = 62;
                    } else if (stateTimer >= 20 && stateTimer < 30) {
                        frame = 61;
                    } else if (stateTimer >= 30 && stateTimer < 40) {
                        frame = 62;
                    } else {
                        stateTimer = 0;
                    }
                    stateTimer++;
                    break;

                // Climb up from under a row, with the same offset window and stateTimer pacing as
                // 23. climbUpBarAnim ends it in state 34, standing on the row.
                case 37:
                    if (facing == 0) {
                        if (offsetX <= 55) {
                            offsetX += 2;
                            GameCore.cameraX -= 2;
                        }
                    } else if (offsetX >= -23) {
                        offsetX -= 2;
                        GameCore.cameraX += 2;
                    }
                    if (stateTimer % 6 == 0) {
                        climbUpBarAnim();
                        stateTimer = 0;
                        try {
                            Thread.sleep(20L);
                        } catch (Exception e) {
                        }
                    }
                    break;

                // Climb down to hang under a row. No stateTimer test gates this call, so
                // climbDownBarAnim advances every tick and ends in state 36.
                case 38:
                    if (facing == 0) {
                        if (offsetX <= 55) {
                            offsetX += 2;
                            GameCore.cameraX -= 2;
                        }
                    } else if (offsetX >= -23) {
                        offsetX -= 2;
                        GameCore.cameraX += 2;
                    }
                    climbDownBarAnim();
                    try {
                        Thread.sleep(20L);
                    } catch (Exception e) {
                    }
                    break;

                // Like 34, but it shows frame 50.
                case 39:
                    frame = 50;
                    for (int i = 0; i < game.level.spawnTable[GameCore.chapter].length; i++) {
                        if (game.level.spawnTable[GameCore.chapter][i][4] == 1) {
                            offsetY -= (GameCore.cameraY + offsetY + 24) -
                                    (LevelData.enemies[game.level.spawnTable[GameCore.chapter][i][3]][2]
                                            + LevelData.enemies[game.level.spawnTable[GameCore.chapter][i][3]][3] / 2);
                        }
                    }
                    break;

                // Frames 0, 1 and 0 for ten ticks each, then the sprite is hidden from 30. No
                // branch leaves this state.
                case 41:
                    if (stateTimer < 10) {
                        frame = 0;
                    } else if (stateTimer < 20) {
                        frame = 1;
                    } else if (stateTimer < 30) {
                        frame = 0;
                    } else if (stateTimer < 40) {
                        hideSprite = 1;
                    }
                    stateTimer++;
                    break;

                // Knockback with the sprite blinking on alternate ticks. Ticks 0 to 2 move 4 px
                // back and 4 px up. Ticks 3 to 5 move 4 px back and then either land in state 29
                // or drop 4 px. From tick 6 it falls. A wall 4 px behind pushes the camera 8 px
                // forward and starts the fall at once.
                case 42:
                    if (stateTimer % 2 == 0) {
                        hideSprite = 1;
                    } else {
                        hideSprite = 0;
                    }
                    if (stateTimer <= 2) {
                        frame = 26;
                        if (!isWallBehind()) {
                            GameCore.cameraX -= (facing == 0 ? 4 : -4);
                            GameCore.cameraY -= 4;
                        } else {
                            GameCore.cameraX += (facing == 0 ? 8 : -8);
                            state = 17;
                            stateTimer = 0;
                            hideSprite = 0;
                        }
                    } else if (stateTimer >= 3 && stateTimer <= 5) {
                        frame = 26;
                        if (!isWallBehind()) {
                            GameCore.cameraX -= (facing == 0 ? 4 : -4);

                            if (isStandingOnGround()) {
                                frame = 22;
                                state = 29;
                                game.actionLock = 0;
                                jumpStep = 0;
                                stateTimer = 0;
                                hideSprite = 0;
                            } else {
                                GameCore.cameraY += 4;
                            }
                        } else {
                            GameCore.cameraX += (facing == 0 ? 8 : -8);
                            state = 17;
                            stateTimer = 0;
                            hideSprite = 0;
                        }
                    } else {
                        state = 17;
                        stateTimer = 0;
                        hideSprite = 0;
                    }
                    stateTimer++;
                    break;

                case 43:
                    snapToGround();
                    if (stateTimer % 2 == 0) {
                        hideSprite = 1;
                    } else {
                        hideSprite = 0;
                    }

                    // Blinks for 11 ticks with one 4 px nudge at tick 1, then goes back to 29.
                    // fallHeight is now -1, so 29 plays the normal landing.
                    if (stateTimer <= 10) {
                        if (stateTimer == 1 && !isBlockedAhead()) {
                            offsetX += (facing == 0 ? 4 : -4);
                        }
                        frame = 50;
                        stateTimer++;
                        break;
                    }
                    state = 29;
                    stateTimer = 0;
                    hideSprite = 0;
                    break;

                // Alternates frames 11 and 151 every two ticks. After 30 ticks it clears the
                // collection counters, starts level 5 and applies the held snapshot with loadGame,
                // which sets state 0. The 8 px nudge and setCamera run after loadGame, so they act
                // on the restored position.
                case 44:
                    if (stateTimer / 2 % 2 == 0) {
                        frame = 11;
                    } else {
                        frame = 151;
                    }

                    stateTimer++;
                    if (stateTimer >= 30) {
                        game.allCollected = 0;
                        game.collectedCount = 0;
                        GameCore.chapter = 5;

                        game.startLevel((byte) 5);
                        loadGame();

                        offsetX += 8;

                        game.world.setCamera(GameCore.cameraX, GameCore.cameraY);
                    }
                    break;

                case 50: // riding an enemy
                    animation:
                    {
                        // Four phases place the player at fixed distances from the anchor, with
                        // the x sign following facing: (∓25, -15) on frame 44, (∓13, 0) on frame
                        // 61, (0, -22) on frame 46, and (∓10, -35) on frame 45. The first three
                        // last six ticks and the last one five, because reaching 23 sets the
                        // counter back to 0.
                        if (stateTimer < 6) {
                            offsetX = facing == 0 ? (short) (anchorX - 25) : (short) (anchorX + 25);
                            offsetY = (short) (anchorY - 15);
                            frame = 44;
                            stateTimer++;
                        } else if (stateTimer >= 6 && stateTimer < 12) {
                            offsetX = facing == 0 ? (short) (anchorX - 13) : (short) (anchorX + 13);
                            offsetY = anchorY;
                            frame = 61;
                            stateTimer++;
                        } else if (stateTimer >= 12 && stateTimer < 18) {
                            // With columns 5 and 6 of the ridden row both 0, the cycle stops at
                            // stateTimer 16, since the break skips the increment. For 61 ticks the
                            // frame alternates 61 and 62 every 10 ticks; then the player drops 20
                            // px and falls.
                            if (LevelData.enemies[row][5] == 0 && LevelData.enemies[row][6] == 0 && stateTimer == 16) {
                                offsetX = facing == 0 ? (short) (anchorX - 13) : (short) (anchorX + 13);
                                offsetY = anchorY;

                                frame = (short) (61 + ((frameCount / 10) % 2));
                                frameCount++;

                                if (frameCount > 60) {
                                    offsetY += 20;
                                    state = 17;
                                    stateTimer = 0;
                                    frameCount = 0;
                                }
                                break animation;
                            }

                            stateTimer++;
                            offsetX = anchorX;
                            offsetY = (short) (anchorY - 22);
                            frame = 46;

                            // At tick 17, a column 5 value of 1 or more ends the ride. When column
                            // 6 is 1 it becomes a jump (state 14, camera 14 px forward); otherwise
                            // it is a 28 px drop. If column 5 is below 1, column 6 is cleared
                            // instead, so when column 5 is still 0 on the next pass through 16,
                            // the wait above starts.
                            if (stateTimer == 17) {
                                if (LevelData.enemies[row][5] >= 1) {
                                    if (LevelData.enemies[row][6] == 1) {
                                        if (facing == 0) {
                                            GameCore.cameraX += 14;
                                        } else {
                                            GameCore.cameraX -= 14;
                                        }
                                        state = 14;
                                        stateTimer = 0;
                                        frame = 22;
                                        jumpStep = 0;
                                    } else {
                                        GameCore.cameraY += 28;
                                        state = 17;
                                        stateTimer = 0;
                                    }
                                } else {
                                    LevelData.enemies[row][6] = 0;
                                    frameCount = 0;
                                }
                            }
                        } else if (stateTimer >= 18 && stateTimer < 24) {
                            stateTimer++;

                            offsetX = facing == 0 ? (short) (anchorX - 10) : (short) (anchorX + 10);
                            offsetY = (short) (anchorY - 35);

                            frame = 45;

                            if (stateTimer == 23) {
                                stateTimer = 0;
                            }
                        }
                    }

                    checkTriggers();
                    checkEnemyContact();
                    break;

                // The counter is incremented first, so the shot spawns on the third tick, 10 px in
                // front and 6 px up, and the fifth tick returns to idle.
                case 80: // throwing
                    stateTimer++;
                    if (stateTimer % 5 == 0) {
                        state = 0;
                        stateTimer = 0;
                    }
                    if (stateTimer == 3) {
                        if (facing == 0) {
                            shotState = 1;
                            shotX = (short) (GameCore.cameraX + offsetX + 10);
                            shotY = (short) (GameCore.cameraY + offsetY - 6);
                        } else {
                            shotState = 2;
                            shotX = (short) (GameCore.cameraX + offsetX - 10);
                            shotY = (short) (GameCore.cameraY + offsetY - 6);
                        }
                    }
                    break;

                // Every third tick throwFireball sets the fireball flying in the facing direction
                // and steps the frame toward 34, where the state turns idle.
                case 90:
                    if (stateTimer % 3 == 0) {
                        throwFireball();
                        stateTimer = 0;
                    }
                    stateTimer++;
                    break;

                // Frame 54 for 6 ticks, then 55 for 18, then idle at 24. Case 101 does the same
                // with frames 30 and 31 split at 7.
                case 100:
                    if (stateTimer < 6) {
                        frame = 54;
                    } else if (stateTimer < 24) {
                        frame = 55;
                    } else {
                        state = 0;
                        frame = 0;
                    }
                    stateTimer++;
                    break;

                case 101:
                    if (stateTimer < 7) {
                        frame = 30;
                    } else if (stateTimer < 24) {
                        frame = 31;
                    } else {
                        state = 0;
                        frame = 0;
                    }
                    stateTimer++;
                    break;

                // stateTimer / 2 is 0 for 0 and 1, and the counter is reset to 0 and incremented
                // to 1. The frame therefore advances every tick until 7, then the state turns
                // idle.
                case 111:
                    if (!isBlockedAhead()) {
                        if (facing == 0) {
                            moveRight();
                        } else {
                            moveLeft();
                        }
                    }
                    if (stateTimer / 2 == 0) {
                        if (frame < 7) {
                            frame++;
                        } else {
                            state = 0;
                            animIndex = 0;
                        }
                        stateTimer = 0;
                    }
                    stateTimer++;
                    break;

                default:
                    break;
            }
        } catch (Exception e) {
            // An exception in any case ends that state's update for this tick. Its text is printed
            // and kept in exp, and the drawing below still runs.
            System.out.println(state + " Exception11 " + e + " " + frame + " " + animIndex + " " + stateTimer);
            exp = "" + e;
        }

        try {
            // The player is drawn at the world reference point, 4 px up. State 44 adds a second
            // sprite 10 px higher: 153 with frame 11 and 152 otherwise.
            if (hideSprite == 0) {
                if (state != 44) {
                    game.world.drawTile(GameCore.cameraX + offsetX, GameCore.cameraY + offsetY - 4, frame, 1, facing);
                } else {
                    game.world.drawTile(GameCore.cameraX + offsetX, GameCore.cameraY + offsetY - 4 - 10, ((frame == 11) ? 153 : 152), 1, facing);
                    game.world.drawTile(GameCore.cameraX + offsetX, GameCore.cameraY + offsetY - 4, frame, 1, facing);
                }
            }

            if (shotState == 1 || shotState == 2) {

                // The shot is dropped once it is more than 176 px from cameraX, not from the
                // player.
                if (Math.abs(GameCore.cameraX - shotX) > 176) {
                    shotState = 0;
                }

                // The wall probe looks 15 px to the right of a rightward shot and 5 px to the left
                // of a leftward one. Tiles 507 to 510 stop it.
                short dx = 0;
                if (shotState == 1) {
                    dx += 15;
                } else if (shotState == 2) {
                    dx -= 5;
                }

                if (game.getTileAtShot(dx, 0) == 510 || (game.getTileAtShot(dx, 0) == 508)
                        || (game.getTileAtShot(dx, 0) == 509) || (game.getTileAtShot(dx, 0) == 507)) {
                    shotState = 0;
                }

                if (shotState == 1) {
                    shotX += 6;
                } else if (shotState == 2) {
                    shotX -= 6;
                }

                game.world.drawTile(shotX, shotY, 150, 1, shotState == 1 ? 0 : 4);

                // check the shot against the enemies on the path
                for (byte i = 0; i < game.level.pathTable[GameCore.chapter].length; i++) {
                    // pathTable entries above 0 are used as LevelData.enemies indexes. A hit stops
                    // the shot, sets column 3 of that enemy to -1, sets game.attackCooldown to 1
                    // and plays sound 7 when enabled.
                    if (game.level.pathTable[GameCore.chapter][i] > 0) {
                        if (game.checkCollision(shotX, shotY, 150, facing,
                                LevelData.enemies[game.level.pathTable[GameCore.chapter][i]][1],
                                LevelData.enemies[game.level.pathTable[GameCore.chapter][i]][2], 109, 0, 0) == 1) {
                            shotState = 0;
                            LevelData.enemies[game.level.pathTable[GameCore.chapter][i]][3] = -1;
                            game.attackCooldown = 1;

                            if (game.enabled == 1) {
                                SoundManager.playSound(7);
                            }
                        }
                    }
                }
            }

            // Rightward fireball. While frame is 32 to 34 it is pinned to the player: 10 px behind
            // at 32, then 10 and 15 px ahead. On any other frame it flies 6 px a tick. It
            // disappears past 176 px from the player or on tiles 507 to 510.
            if (fireState == 1) {

                if (frame == 32) {
                    fireY = (short) (GameCore.cameraY + offsetY - 6);
                    fireSprite = 136;
                    fireX = (short) (GameCore.cameraX + offsetX - 10);
                } else if (frame == 33) {
                    fireSprite = 137;
                    fireX = (short) (GameCore.cameraX + offsetX + 10);
                } else if (frame == 34) {
                    fireSprite = 137;
                    fireX = (short) (GameCore.cameraX + offsetX + 15);
                } else {
                    fireX += 6;
                }

                if (Math.abs(GameCore.cameraX + offsetX - fireX) > 176) {
                    fireState = 0;
                    System.out.println("The Fire Should dissapear");
                }

                if (game.getTileAtFireball(0, 0) == 510 || (game.getTileAtFireball(0, 0) == 508)
                        || (game.getTileAtFireball(0, 0) == 509) || (game.getTileAtFireball(0, 0) == 507)) {
                    fireState = 0;
                }

                game.world.drawTile(fireX, fireY, fireSprite, 1, 0);

            } else if (fireState == 2) {

                // Leftward fireball, mirroring the branch above and drawn with facing 4.
                if (frame == 32) {
                    fireY = (short) (GameCore.cameraY + offsetY - 6);
                    fireSprite = 136;
                    fireX = (short) (GameCore.cameraX + offsetX + 10);
                } else if (frame == 33) {
                    fireSprite = 137;
                    fireX = (short) (GameCore.cameraX + offsetX - 10);
                } else if (frame == 34) {
                    fireSprite = 137;
                    fireX = (short) (GameCore.cameraX + offsetX - 15);
                } else {
                    fireX -= 6;
                }

                if (Math.abs(GameCore.cameraX + offsetX - fireX) > 176) {
                    fireState = 0;
                }

                if (game.getTileAtFireball(0, 0) == 510 || (game.getTileAtFireball(0, 0) == 508)
                        || (game.getTileAtFireball(0, 0) == 509) || (game.getTileAtFireball(0, 0) == 507)) {
                    fireState = 0;
                }

                game.world.drawTile(fireX, fireY, fireSprite, 1, 4);
            }

        } catch (Exception e) {
            System.out.println("111 EXP " + e);
        }
    }

    /**
     * Moves offsetY so the feet line (reference y + 20) sits 4 px below the top of the tile row
     * that contains it. Feet at world y 70 with 8 px tiles end at 68. Unlike idle's copy, the row
     * is derived with mapStride.
     */
    public void snapToGround() {
        int rowBase = (GameCore.cameraY + 20 + offsetY) / game.tileSize * game.world.mapStride;
        int tileIdx = rowBase + (GameCore.cameraX + offsetX) / game.tileSize;
        int tileY = tileIdx / game.world.mapStride * 8;
        if (GameCore.cameraY + offsetY + 20 <= tileY) {
            if (GameCore.cameraY + offsetY + 20 >= tileY) {
                if (GameCore.cameraY + offsetY + 20 != tileY) {
                    return;
                }
            }
        }
        offsetY += tileY - (GameCore.cameraY + offsetY + 20) + 4;
    }

    /**
     * Rebuilds the column-4 flags of the chapter's spawn rows. All flags are cleared first, so a
     * row stays flagged only while the feet are inside its box at the time of the call. A box
     * spans x from column 0 to column 1 and y 12 px either side of the linked enemy's centre
     * (enemy y plus half its height). A match starts state 34 with the feet 4 px above that
     * centre. With centre 108, the feet must lie in 96 to 120 and end at 104.
     */
    public void checkTriggers() {

        for (int i = 0; i < game.level.spawnTable[GameCore.chapter].length; i++) {
            game.level.spawnTable[GameCore.chapter][i][4] = 0;
        }

        for (int i = 0; i < game.level.spawnTable[GameCore.chapter].length; i++) {
            int tx1 = game.level.spawnTable[GameCore.chapter][i][0];
            int tx2 = game.level.spawnTable[GameCore.chapter][i][1];
            int ty1 = LevelData.enemies[game.level.spawnTable[GameCore.chapter][i][3]][2]
                    + LevelData.enemies[game.level.spawnTable[GameCore.chapter][i][3]][3] / 2 - 12;
            int ty2 = LevelData.enemies[game.level.spawnTable[GameCore.chapter][i][3]][2]
                    + LevelData.enemies[game.level.spawnTable[GameCore.chapter][i][3]][3] / 2 + 12;

            if (GameCore.cameraX + offsetX >= tx1 &&
                    GameCore.cameraX + offsetX <= tx2 &&
                    GameCore.cameraY + offsetY + 20 >= ty1 &&
                    GameCore.cameraY + offsetY + 20 <= ty2) {

                // Every matching row is flagged and re-anchored in turn, so with overlapping boxes
                // the last match sets the height.
                collided = 1;
                game.level.spawnTable[GameCore.chapter][i][4] = 1;
                game.actionLock = 0;
                state = 34;
                frame = 0;
                int center = LevelData.enemies[game.level.spawnTable[GameCore.chapter][i][3]][2]
                        + LevelData.enemies[game.level.spawnTable[GameCore.chapter][i][3]][3] / 2;
                offsetY -= (GameCore.cameraY + offsetY + 24) - center;
            }
        }
    }

    /**
     * Looks for the near end of a spawn row at head height. It probes 0, 4, 8 and 12 px ahead at
     * 20 px above the reference point. The target is an 8 px wide strip at the row's start (column
     * 0) when facing 0, or at its end (column 1) otherwise, and 4 px either side of the enemy
     * centre. A hit lines the player up with that end, flags the row and starts hanging state 36.
     */
    public void checkEnemyContact() {

        for (int i = 0; i <= 3; i++) {
            for (int j = 0; j <= 3; j++) {

                if (facing == 0) {
                    probeX = (short) (i * 4);
                } else {
                    probeX = (short) -(i * 4);
                }

                probeY = -20;

                for (int g = 0; g < game.level.spawnTable[GameCore.chapter].length; g++) {
                    int tx1;
                    int tx2;

                    if (facing == 0) {
                        tx1 = game.level.spawnTable[GameCore.chapter][g][0];
                        tx2 = game.level.spawnTable[GameCore.chapter][g][0] + 8;
                    } else {
                        tx1 = game.level.spawnTable[GameCore.chapter][g][1] - 8;
                        tx2 = game.level.spawnTable[GameCore.chapter][g][1];
                    }

                    int ty1 = LevelData.enemies[game.level.spawnTable[GameCore.chapter][g][3]][2]
                            + LevelData.enemies[game.level.spawnTable[GameCore.chapter][g][3]][3] / 2 - 4;
                    int ty2 = LevelData.enemies[game.level.spawnTable[GameCore.chapter][g][3]][2]
                            + LevelData.enemies[game.level.spawnTable[GameCore.chapter][g][3]][3] / 2 + 4;

                    if (GameCore.cameraX + probeX + offsetX >= tx1 &&
                            GameCore.cameraX + probeX + offsetX <= tx2 &&
                            GameCore.cameraY + offsetY + probeY >= ty1 &&
                            GameCore.cameraY + offsetY + probeY <= ty2) {

                        // Facing 0 puts the player's x on column 0, and any other facing puts it
                        // on column 1. With column 1 at 200, tx1 is 192 and x becomes 200.
                        if (facing == 0) {
                            offsetX += tx1 - (GameCore.cameraX + offsetX);
                        } else {
                            offsetX += tx1 - (GameCore.cameraX + offsetX - 8);
                        }

                        collided = 1;
                        game.level.spawnTable[GameCore.chapter][g][4] = 1;
                        game.actionLock = 0;
                        state = 36;
                        stateTimer = 0;
                        break;
                    }
                }

                // The search stops as soon as state is 36, which also ends it after the first
                // probe pass when the method is called in state 36.
                if (state == 36) {
                    return;
                }
            }
        }
    }

    /**
     * Steps frame by one toward 29; at 29 or above it leaves the frame alone and sets state 0.
     * advanceFrameTo34 and advanceFrameTo37 below do the same with 34 and 37.
     */
    public void advanceFrameTo29() {
        if (frame < 29) {
            frame++;
        } else {
            state = 0;
        }
    }

    public void advanceFrameTo34() {
        if (frame < 34) {
            frame++;
        } else {
            state = 0;
        }
    }

    public void advanceFrameTo37() {
        if (frame < 37) {
            frame++;
        } else {
            state = 0;
        }
    }

    /**
     * Sets fireState from facing on every call and steps the frame toward 34, turning idle at 34.
     * The drawing part of updateState pins the fireball to the player while frame is 32 to 34 and
     * lets it fly afterwards.
     */
    public void throwFireball() {
        if (facing == 0) {
            fireState = 1;
        } else {
            fireState = 2;
        }

        if (frame < 34) {
            frame++;
        } else {
            state = 0;
        }
    }

    /**
     * Climb down for state 23, called every 6 ticks. moveStep 1-3, 4-6 and 7-9 each hold one
     * frame, and the position shifts only on the first step of each group. After step 9 it hands
     * over to the hanging state 32.
     */
    public void climbDownAnim() {
        moveStep++;
        if (moveStep >= 1 && moveStep <= 3) {
            if (moveStep == 1) {
                offsetY += 10;
                // Both facings shift 4 px here; the two sides differ from step 4 on.
                offsetX += (facing == 0 ? 4 : 4);
            }
            frame = 49;
        } else if (moveStep >= 4 && moveStep <= 6) {
            if (moveStep == 4) {
                offsetY += 12;
                offsetX += (facing == 0 ? -12 : 16);
            }
            frame = 48;
        } else if (moveStep >= 7 && moveStep <= 9) {
            // tileIndex comes from resolveWallCollision; at its reset value -1 these edges come
            // out negative.
            short tileLeft = (short) (tileIndex % game.world.mapStride * 8);
            short tileTop = (short) (tileIndex / game.world.mapStride * 8);

            if (moveStep == 7) {
                // Facing 4 ends at x = tileLeft + 12 and any other facing at x = tileLeft. The
                // byte casts keep only differences from -128 to 127.
                if (facing == 4) {
                    byte dx = (byte) (GameCore.cameraX + offsetX - (tileLeft + 8));
                    byte dy = (byte) (GameCore.cameraY + offsetY - (tileTop + 8));
                    offsetX += -dx + 4;
                    offsetY += dy + 12;
                } else {
                    byte dx = (byte) ((tileLeft + 8) - (GameCore.cameraX + offsetX));
                    byte dy = (byte) (GameCore.cameraY + offsetY - (tileTop + 8));
                    offsetX += dx - 8;
                    offsetY += dy + 12;
                }
            }
            frame = 61;
        } else {
            // The tenth call hands over to 32 and clears moveStep for the next climb.
            state = 32;
            stateTimer = 0;
            moveStep = 0;
            game.actionLock = 0;
        }
    }

    /**
     * Like climbDownAnim, but it aligns to the box stored by checkLedgeContact and ends in state
     * 36. rowOffset sets how far the vertical re-anchor below places the player from the flagged
     * row's centre.
     */
    public void climbDownBarAnim() {
        int rowOffset = 0;
        moveStep++;
        if (moveStep >= 1 && moveStep <= 3) {
            if (moveStep == 1) {
                // The re-anchor at the bottom puts cameraY + offsetY 6 px above the row centre at
                // step 1, 4 px below it at step 4, and 20 px below it at step 7, which is the
                // height state 36 holds.
                rowOffset = 6;
                offsetX += (facing == 0 ? 4 : 4);
            }
            frame = 49;
        } else if (moveStep >= 4 && moveStep <= 6) {
            if (moveStep == 4) {
                rowOffset = -4;
                offsetX += (facing == 0 ? -12 : 6);
            }
            frame = 48;
        } else if (moveStep >= 7 && moveStep <= 9) {
            short left = (short) boxLeft;

            if (moveStep == 7) {
                // As in climbDownAnim, facing 4 ends at boxLeft + 12 and other facings at boxLeft;
                // boxLeft must come from checkLedgeContact, not its reset value -1.
                if (facing == 4) {
                    byte dx = (byte) (GameCore.cameraX + offsetX - (left + 8));
                    offsetX += -dx + 4;
                    rowOffset = -20;
                } else {
                    byte dx = (byte) ((left + 8) - (GameCore.cameraX + offsetX));
                    offsetX += dx - 8;
                    rowOffset = -20;
                }
            }
            frame = 61;
        } else {
            // On the tenth call moveStep becomes 0, so the re-anchor below is skipped.
            state = 36;
            stateTimer = 0;
            moveStep = 0;
            game.actionLock = 0;
        }

        // Vertical re-anchoring runs only on the first step of each group. That is when rowOffset
        // is set; on the other steps rowOffset is 0.
        if (moveStep == 1 || moveStep == 4 || moveStep == 7) {
            for (int i = 0; i < game.level.spawnTable[GameCore.chapter].length; i++) {
                if (game.level.spawnTable[GameCore.chapter][i][4] == 1) {
                    offsetY -= (GameCore.cameraY + offsetY + rowOffset) -
                            (LevelData.enemies[game.level.spawnTable[GameCore.chapter][i][3]][2]
                                    + LevelData.enemies[game.level.spawnTable[GameCore.chapter][i][3]][3] / 2);
                }
            }
        }
    }

    /**
     * Advances one step per call. Steps 1 and 2 show frames 62 and 63. Steps 3, 5 and 8 lift the
     * player 14, 10 and 16 px (40 in all) with small x shifts. The eleventh call moves 8 px
     * forward and returns to idle. Over the whole climb, facing 0 moves 12 px forward and other
     * facings 24 px toward smaller x.
     */
    public void climbUpAnim() {
        moveStep++;
        if (moveStep == 1) {
            frame = 62;
        } else if (moveStep == 2) {
            frame = 63;
        } else if (moveStep >= 3 && moveStep <= 4) {
            if (moveStep == 3) {
                offsetY -= 14;
                offsetX += (facing == 0 ? -4 : 4);
            }
            frame = 48;
        } else if (moveStep >= 5 && moveStep <= 7) {
            if (moveStep == 5) {
                offsetY -= 10;
                offsetX += (facing == 0 ? 8 : -12);
            }
            frame = 49;
        } else if (moveStep >= 8 && moveStep <= 10) {
            if (moveStep == 8) {
                offsetY -= 16;
                offsetX += (facing == 0 ? 0 : -8);
            }
            frame = 51;
        } else {
            offsetX += (facing == 0 ? 8 : -8);
            state = 0;
            moveStep = 0;
            game.actionLock = 0;
        }
    }

    /**
     * Same climb timing as climbUpAnim, but the height comes from re-anchoring to the flagged
     * spawn row, not from fixed lifts. It ends back on the rider in state 34.
     */
    public void climbUpBarAnim() {
        int rowOffset = 0;
        moveStep++;
        if (moveStep == 1) {
            // Steps 1 and 2 hold the hang 20 px below the centre. Step 3 moves to the centre, step
            // 5 to 6 px above and step 8 to 24 px above, which is where state 34 keeps the player.
            rowOffset = -20;
            frame = 62;
        } else if (moveStep == 2) {
            rowOffset = -20;
            frame = 63;
        } else if (moveStep >= 3 && moveStep <= 4) {
            if (moveStep == 3) {
                rowOffset = 0;
                offsetX += (facing == 0 ? -4 : 4);
            }
            frame = 48;
        } else if (moveStep >= 5 && moveStep <= 7) {
            if (moveStep == 5) {
                rowOffset = 6;
                offsetX += (facing == 0 ? 8 : -12);
            }
            frame = 49;
        } else if (moveStep >= 8 && moveStep <= 10) {
            if (moveStep == 8) {
                rowOffset = 24;
                offsetX += (facing == 0 ? 0 : -8);
            }
            frame = 51;
        } else {
            offsetX += (facing == 0 ? 8 : -8);
            state = 34;
            moveStep = 0;
            game.actionLock = 0;
        }

        // Only steps that set rowOffset re-anchor. Steps 4, 6, 7, 9 and 10 keep the previous
        // height.
        if (moveStep == 1 || moveStep == 2 || moveStep == 3 || moveStep == 5 || moveStep == 8) {
            for (int i = 0; i < game.level.spawnTable[GameCore.chapter].length; i++) {
                if (game.level.spawnTable[GameCore.chapter][i][4] == 1) {
                    offsetY -= (GameCore.cameraY + offsetY + rowOffset) -
                            (LevelData.enemies[game.level.spawnTable[GameCore.chapter][i][3]][2]
                                    + LevelData.enemies[game.level.spawnTable[GameCore.chapter][i][3]][3] / 2);
                }
            }
        }
    }

    /**
     * One jump tick. A ledge edge in isFacingWall(2)'s grid ends the jump in state 32; it is
     * checked both before and after the move. Steps 1 to 8 rise and 9 to 14 descend. Camera and
     * offset both shift 2 px, so the world position changes 4 px per axis per tick: 32 px up and
     * forward during the rise, 24 px down and forward during the descent. A blocked step pushes
     * the camera 4 px back and starts a fall.
     */
    public void updateJump() {
        if (isFacingWall(2)) {
            state = 32;
            game.actionLock = 0;
            jumpStep = 0;
            stateTimer = 0;
            return;
        }

        if (jumpStep != 0) {
            if (jumpStep < 9) {
                // rising
                if (!isBlockedDir(facing == 0 ? 2 : -2)) {
                    GameCore.cameraX += (facing == 0 ? 2 : -2);
                    offsetX += (facing == 0 ? 2 : -2);
                    GameCore.cameraY -= 2;
                    offsetY -= 2;
                    if (jumpStep == 1) {
                        frame = 57;
                    } else if (jumpStep > 1 && jumpStep <= 4) {
                        frame = 57;
                    } else if (jumpStep > 4 && jumpStep < 9) {
                        frame = 23;
                    }
                    // In zone 117 with zoneOffset from 19 to 95, the jump shows frame 59
                    // throughout.
                    if (game.zoneId == 117 && game.zoneOffset >= 19 && game.zoneOffset <= 95) {
                        frame = 59;
                    }
                } else {
                    GameCore.cameraX += (facing == 0 ? -4 : 4);
                    state = 17;
                }
            } else if (jumpStep < 15) {
                // falling
                if (!isBlockedDir(facing == 0 ? 2 : -2)) {
                    GameCore.cameraX += (facing == 0 ? 2 : -2);
                    offsetX += (facing == 0 ? 2 : -2);
                    GameCore.cameraY += 2;
                    offsetY += 2;
                    if (jumpStep < 12) {
                        frame = 25;
                    } else if (jumpStep > 12) {
                        frame = 25;
                    }
                    if (game.zoneId == 117 && game.zoneOffset >= 19 && game.zoneOffset <= 95) {
                        frame = 59;
                    }
                } else {
                    GameCore.cameraX += (facing == 0 ? -4 : 4);
                    state = 17;
                }
            } else if (game.zoneId == 117 && game.zoneOffset >= 19 && game.zoneOffset <= 95) {
                // From step 15 on, the jump becomes a fall after a final 2 px camera drop.
                GameCore.cameraY += 2;
                state = 17;
                stateTimer = 0;
            } else {
                GameCore.cameraY += 2;
                frame = 25;
                state = 17;
                stateTimer = 0;
            }
        }

        if (isFacingWall(2)) {
            state = 32;
            game.actionLock = 0;
            jumpStep = 0;
            stateTimer = 0;
            return;
        }

        // A floor counts as a landing only after step 3, so the take-off floor is ignored.
        if (isStandingOnGround() && jumpStep > 3) {
            frame = 22;
            state = 29;
            game.actionLock = 0;
            jumpStep = 0;
            stateTimer = 0;
        }
        jumpStep++;
    }

    /**
     * Fills the snapshot from live state. saveState holds the camera in 0-1, offsets in 2-3,
     * game.prevY in 4, game.health in 5, lives in 6, chapter in 7, health in 8, checkpoint in
     * 9-10, facing in 11, item fields in 12 to 14, allCollected in 15, stageFlag in 16,
     * attackCooldown in 17 and unlockFlag in 18. It also copies the enemy, object and stage tables
     * and the play time. Apart from game.elapsedTime it changes nothing in play, and saveGame
     * writes only what this captured.
     */
    public void captureState() {
        saveState[0] = GameCore.cameraX;
        saveState[1] = GameCore.cameraY;
        saveState[2] = offsetX;
        saveState[3] = offsetY;
        saveState[4] = (short) game.prevY;
        saveState[5] = (short) game.health;
        saveState[6] = (short) game.lives;
        saveState[7] = GameCore.chapter;
        saveState[8] = health;
        saveState[9] = (short) game.checkpointX;
        saveState[10] = (short) game.checkpointY;
        saveState[11] = facing;
        saveState[12] = (short) game.itemFlag;
        saveState[13] = (short) game.itemCount;
        saveState[14] = (short) game.itemFlag;
        saveState[15] = (short) game.allCollected;
        saveState[16] = (short) game.stageFlag;
        saveState[17] = (short) game.attackCooldown;
        saveState[18] = LevelData.unlockFlag;

        // Arrays are sized to the current row counts, which saveGame writes as single bytes.
        savedEnemies = new short[LevelData.enemies.length][7];
        savedObjects = new short[LevelData.objects.length][7];

        for (int i = 0; i < LevelData.enemies.length; i++) {
            for (int c = 0; c < 7; c++) {
                savedEnemies[i][c] = LevelData.enemies[i][c];
            }
        }
        for (int i = 0; i < LevelData.objects.length; i++) {
            for (int c = 0; c < 7; c++) {
                savedObjects[i][c] = LevelData.objects[i][c];
            }
        }

        // Play time is measured at capture from game.startTime, so it excludes whatever time
        // loadGame moved startTime back by.
        game.elapsedTime = System.currentTimeMillis() - game.startTime;
        savedTime = game.elapsedTime;

        for (int r = 0; r < 6; r++) {
            for (int c = 0; c < 8; c++) {
                savedStageStats[r][c] = LevelData.stageStats[r][c];
            }
        }
        for (int i = 0; i < 4; i++) {
            savedTotals[i] = LevelData.totals[i];
        }
        for (int i = 0; i < 4; i++) {
            savedInventory[i] = game.inventory[i];
        }
        for (int i = 0; i < 4; i++) {
            savedUpgrades[i] = game.upgrades[i];
        }
    }

    /**
     * Writes the snapshot from captureState, not the live game. Record layout: 19 shorts, the time
     * as a long, a byte count followed by 7 shorts per enemy row, the same for objects, 48 shorts
     * of stage stats, 4 shorts of totals, then 4 inventory bytes and 4 upgrade bytes. readSave
     * reads in exactly this order.
     */
    public void saveGame() {
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(stream);

            for (byte i = 0; i < 19; i++) {
                out.writeShort(saveState[i]);
            }
            out.writeLong(savedTime);

            // The count goes out as one byte while the row loop uses LevelData.enemies.length. The
            // snapshot must therefore be taken after the last change in row count, and readSave's
            // signed readByte restores counts only up to 127.
            out.writeByte(savedEnemies.length);
            for (int i = 0; i < LevelData.enemies.length; i++) {
                for (int c = 0; c < 7; c++) {
                    out.writeShort(savedEnemies[i][c]);
                }
            }

            out.writeByte(savedObjects.length);
            for (int i = 0; i < LevelData.objects.length; i++) {
                for (int c = 0; c < 7; c++) {
                    out.writeShort(savedObjects[i][c]);
                }
            }

            for (int r = 0; r < 6; r++) {
                for (int c = 0; c < 8; c++) {
                    out.writeShort(savedStageStats[r][c]);
                }
            }
            for (int i = 0; i < 4; i++) {
                out.writeShort(savedTotals[i]);
            }
            for (int i = 0; i < 4; i++) {
                out.writeByte(savedInventory[i]);
            }
            for (int i = 0; i < 4; i++) {
                out.writeByte(savedUpgrades[i]);
            }

            byte[] data = stream.toByteArray();
            // The store is created if missing. On an empty store addRecord creates record 1, the
            // first ID RMS assigns, and later saves overwrite record 1. The finally block closes
            // the store even when writing fails.
            RecordStore store = RecordStore.openRecordStore("data", true);
            try {
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            } finally {
                store.closeRecordStore();
            }
            out.close();
            stream.close();
        } catch (Exception e) {
            // A failure is only printed.
            System.out.println("The game was not saved: " + e);
        }
    }

    /**
     * Reads record 1 into the snapshot fields in saveGame's order and returns true. The only live
     * value it sets is game.elapsedTime, so loadGame must follow to apply the data. The store is
     * created if it does not exist; an empty store or any exception gives false.
     */
    public boolean readSave() {
        ByteArrayInputStream stream = null;
        DataInputStream in = null;
        try {
            RecordStore store = RecordStore.openRecordStore("data", true);
            if (store.getNumRecords() <= 0) {
                store.closeRecordStore();
                return false;
            }
            byte[] record = store.getRecord(1);
            store.closeRecordStore();
            if (record != null) {
                stream = new ByteArrayInputStream(record);
                in = new DataInputStream(stream);

                for (byte i = 0; i < 19; i++) {
                    saveState[i] = in.readShort();
                }
                savedTime = in.readLong();
                game.elapsedTime = savedTime;

                // Counts are read back as signed bytes and size the arrays before their rows are
                // read.
                byte enemyCount = in.readByte();
                savedEnemies = new short[enemyCount][7];
                for (int i = 0; i < enemyCount; i++) {
                    for (int c = 0; c < 7; c++) {
                        savedEnemies[i][c] = in.readShort();
                    }
                }

                byte objectCount = in.readByte();
                savedObjects = new short[objectCount][7];
                for (int i = 0; i < objectCount; i++) {
                    for (int c = 0; c < 7; c++) {
                        savedObjects[i][c] = in.readShort();
                    }
                }

                for (int r = 0; r < 6; r++) {
                    for (int c = 0; c < 8; c++) {
                        savedStageStats[r][c] = in.readShort();
                    }
                }
                for (int i = 0; i < 4; i++) {
                    savedTotals[i] = in.readShort();
                }
                for (int i = 0; i < 4; i++) {
                    savedInventory[i] = in.readByte();
                }
                for (int i = 0; i < 4; i++) {
                    savedUpgrades[i] = in.readByte();
                }
            }
            in.close();
            stream.close();
            return true;
        } catch (Exception e) {
            System.out.println("RecordStoreException i run(GetHighScore)" + e);
            return false;
        }
    }

    /**
     * Applies the snapshot to the live game and resets the player to idle. Most values go through
     * byte casts, so each saved entry other than the camera, offsets and checkpoint must fit -128
     * to 127. savedEnemies and savedObjects need at least as many rows as the live tables.
     */
    public void loadGame() {
        GameCore.cameraX = saveState[0];
        GameCore.cameraY = saveState[1];
        offsetX = saveState[2];
        offsetY = saveState[3];
        game.prevY = (byte) saveState[4];
        game.health = (byte) saveState[5];
        game.lives = (byte) saveState[6];
        GameCore.chapter = (byte) saveState[7];
        health = (byte) saveState[8];
        game.checkpointX = saveState[9];
        game.checkpointY = saveState[10];
        facing = (byte) saveState[11];
        game.itemFlag = (byte) saveState[12];
        game.itemCount = (byte) saveState[13];
        game.itemFlag = (byte) saveState[14];
        game.allCollected = (byte) saveState[15];
        game.stageFlag = (byte) saveState[16];
        game.attackCooldown = (byte) saveState[17];
        // An unlockFlag already at 1 is kept, so loading never clears it.
        if (LevelData.unlockFlag != 1) {
            LevelData.unlockFlag = (byte) saveState[18];
        }

        game.elapsedTime = savedTime;
        // startTime is moved back by the saved play time, so elapsed time continues from the saved
        // value.
        game.startTime = System.currentTimeMillis() - game.elapsedTime;

        state = 0;
        animIndex = 0;
        frame = ANIM_FRAMES[state][0];

        // This runs before the saved stage stats are copied back below, so it tests the values
        // already in memory; chapter must be at least 1 here.
        if (LevelData.stageStats[GameCore.chapter - 1][1] < 0) {
            game.stageFlag = 1;
        }

        for (int i = 0; i < LevelData.enemies.length; i++) {
            for (int c = 0; c < 7; c++) {
                LevelData.enemies[i][c] = savedEnemies[i][c];
            }
            // Rows whose column 0 is 20 get columns 3 and 4 zeroed as they are restored.
            if (LevelData.enemies[i][0] == 20) {
                LevelData.enemies[i][3] = LevelData.enemies[i][4] = 0;
            }
        }
        for (int i = 0; i < LevelData.objects.length; i++) {
            for (int c = 0; c < 7; c++) {
                LevelData.objects[i][c] = savedObjects[i][c];
            }
        }

        for (int r = 0; r < 6; r++) {
            for (int c = 0; c < 8; c++) {
                LevelData.stageStats[r][c] = savedStageStats[r][c];
            }
        }
        for (int i = 0; i < 4; i++) {
            LevelData.totals[i] = savedTotals[i];
        }
        for (int i = 0; i < 4; i++) {
            game.inventory[i] = savedInventory[i];
        }
        for (int i = 0; i < 4; i++) {
            game.upgrades[i] = savedUpgrades[i];
        }
        game.actionLock = 0;
    }

    /**
     * Moves the camera and column 5 of the row at game.level.row by the same 2 px, so the pushed
     * row moves with the player.
     */
    public void shiftLeft(byte ti) {
        GameCore.cameraX -= 2;
        LevelData.enemies[game.level.row][5] -= 2;
    }

    public void shiftRight(byte ti) {
        GameCore.cameraX += 2;
        LevelData.enemies[game.level.row][5] += 2;
    }

    /**
     * Steps the player toward smaller x by the amount its state uses, or not at all while
     * movementLocked is set. Walking and running scroll the camera until cameraX reaches 0, then
     * move offsetX until it is 20 or less. With cameraX 0 and offsetX 24, walking gives 22, then
     * 20, then stops. The other listed states shift the camera without a bound, and 23 and 25 also
     * move it 48 px vertically.
     */
    public void moveLeft() {
        if (GameCore.movementLocked) {
            return;
        }

        if ((state == 1) || (state == 35) || (state == 40)) {
            if (GameCore.cameraX > 0) {
                GameCore.cameraX -= 2;
            } else if (offsetX > 20) {
                offsetX -= 2;
            }
        } else if (state == 11) {
            if (GameCore.cameraX > 0) {
                GameCore.cameraX -= 4;
            } else if (offsetX > 20) {
                offsetX -= 4;
            }
        } else if (state == 111) {
            if (GameCore.cameraX > 0) {
                GameCore.cameraX -= 2;
            } else if (offsetX > 20) {
                offsetX -= 2;
            }
        } else if (state == 3) {
            GameCore.cameraX -= 2;
        } else if ((state == 12) || (state == 20)) {
            GameCore.cameraX -= 8;
        } else if (state == 14) {
            GameCore.cameraX -= 2;
        } else if (state == 22) {
            GameCore.cameraX -= 8;
            GameCore.cameraY -= 8;
        } else if (state == 23) {
            GameCore.cameraX -= 8;
            GameCore.cameraY += 48;
        } else if (state == 25) {
            GameCore.cameraX -= 8;
            GameCore.cameraY -= 48;
        }
    }

    /**
     * Mirror of moveLeft, with nothing moving once cameraX reaches 2000. Walking moves offsetX
     * until it passes 30 (29 when running) and then scrolls the camera. State 25 has no branch
     * here.
     */
    public void moveRight() {
        if (GameCore.movementLocked) {
            return;
        }
        if (GameCore.cameraX < 2000) {
            if ((state == 1) || (state == 35) || (state == 40)) {
                if (offsetX > 30) {
                    GameCore.cameraX += 2;
                } else {
                    offsetX += 2;
                }
            } else if (state == 11) {
                if (offsetX > 29) {
                    GameCore.cameraX += 4;
                } else {
                    offsetX += 4;
                }
            } else if (state == 111) {
                GameCore.cameraX += 2;
            } else if (state == 3) {
                GameCore.cameraX += 2;
            } else if ((state == 12) || (state == 20)) {
                GameCore.cameraX += 8;
            } else if (state == 14) {
                GameCore.cameraX += 2;
            } else if (state == 22) {
                GameCore.cameraX += 8;
                GameCore.cameraY -= 8;
            } else if (state == 23) {
                GameCore.cameraX += 8;
                GameCore.cameraY += 48;
            }
        }
    }

    /**
     * Reads the tile on the feet line, 20 px below the reference point. Any id in 480-491 or
     * 493-503, or 477, 478 or 511, counts as floor, so 492 does not. It overwrites probeX, probeY
     * and tileId.
     */
    public boolean isStandingOnGround() {
        if (facing == 0) {
            probeX = 0;
        } else {
            probeX = 0;
        }

        probeY = 20;

        tileId = game.getTileAtOffset((byte) probeX, (byte) probeY);

        if ((tileId >= 480 && tileId <= 491)
                || (tileId >= 493 && tileId <= 503)
                || tileId == 511
                || tileId == 477
                || (tileId == 478) || (tileId == 495)) {
            return true;
        }

        return false;
    }

    /**
     * Searches the feet line for a ledge-edge tile and snaps to it. Tiles 482, 501, 486 and 496
     * set facing 0; tiles 485, 511, 479, 495 and 491 set facing 4. tileIndex records the tile for
     * climbDownAnim. The method returns false when an edge was found and aligned, and true when
     * none was.
     */
    public boolean resolveWallCollision() {

        if (facing == 0) {
            probeX = 0;
        } else {
            probeX = 0;
        }

        probeY = 20;
        probeCount = 2;

        boolean found = false;
        int tileX = 0, tileY = 0;

        for (byte i = -1; i < probeCount; i++) {
            tileId = game.getTileAtOffset((byte) probeX, (byte) probeY);

            if (tileId == 482 || tileId == 501 || tileId == 486 || tileId == 496) {
                found = true;
                facing = 0;
                int rowBase = (GameCore.cameraY + probeY + offsetY) / game.tileSize * game.world.mapStride;
                tileIndex = rowBase + ((GameCore.cameraX + probeX + offsetX) / game.tileSize);
                tileX = (tileIndex % game.world.mapStride) * 8;
                tileY = tileIndex / game.world.mapStride * 8;
            } else if (tileId == 485 || tileId == 511 || tileId == 479 || tileId == 495 || tileId == 491) {
                found = true;
                facing = 4;
                int rowBase = (GameCore.cameraY + probeY + offsetY) / game.tileSize * game.world.mapStride;
                tileIndex = rowBase + ((GameCore.cameraX + probeX + offsetX) / game.tileSize);
                tileX = (tileIndex % game.world.mapStride) * 8;
                tileY = tileIndex / game.world.mapStride * 8;
            }

            if (found) {
                break;
            }

            // the feet, then 8 px to the left, then 8 px to the right
            probeX = (short) (16 * i + 8);
        }

        // Aligns the camera so the player sits on the tile's left edge. Standing puts the feet
        // 4 px into the tile; this moves them 4 px further down, and climbDownAnim's hang at the
        // tile top + 24 counts on that.
        if (found) {
            GameCore.cameraX += tileX - (GameCore.cameraX + offsetX);
            GameCore.cameraY -= tileY - (GameCore.cameraY + offsetY + 20);
            return false;
        }

        return true;
    }

    /**
     * Same box test as checkEnemyContact but 24 px below the feet line. It records the box corner
     * for climbDownBarAnim and starts state 38.
     */
    public boolean checkLedgeContact() {
        probeX = 0;
        probeY = 24;

        // Returns at the first matching row, so later rows are neither tested nor flagged.
        for (int i = 0; i < game.level.spawnTable[GameCore.chapter].length; i++) {
            int tx1;
            int tx2;

            if (facing == 0) {
                tx1 = game.level.spawnTable[GameCore.chapter][i][0];
                tx2 = game.level.spawnTable[GameCore.chapter][i][0] + 8;
            } else {
                tx1 = game.level.spawnTable[GameCore.chapter][i][1] - 8;
                tx2 = game.level.spawnTable[GameCore.chapter][i][1];
            }

            int ty1 = LevelData.enemies[game.level.spawnTable[GameCore.chapter][i][3]][2]
                    + LevelData.enemies[game.level.spawnTable[GameCore.chapter][i][3]][3] / 2 - 4;
            int ty2 = LevelData.enemies[game.level.spawnTable[GameCore.chapter][i][3]][2]
                    + LevelData.enemies[game.level.spawnTable[GameCore.chapter][i][3]][3] / 2 + 4;

            if (GameCore.cameraX + probeX + offsetX >= tx1 &&
                    GameCore.cameraX + probeX + offsetX <= tx2 &&
                    GameCore.cameraY + offsetY + probeY >= ty1 &&
                    GameCore.cameraY + offsetY + probeY <= ty2) {
                boxLeft = tx1;
                boxTop = ty1;
                collided = 1;
                game.level.spawnTable[GameCore.chapter][i][4] = 1;
                state = 38;
                stateTimer = 0;
                return true;
            }
        }
        return false;
    }

    /**
     * Tests tiles 8 px ahead against the solid set: three at -16, -8 and 0, or two at -8 and 0 in
     * state 3. Any hit blocks the move.
     */
    public boolean isBlockedAhead() {

        if (facing == 0) {
            probeX = 8;
        } else {
            probeX = -8;
        }

        if (state == 0 || state == 1 || state == 11 || state == 111 || state == 12 || state == 13
                || state == 14 || state == 43) {
            probeY = -16;
            probeCount = 3;
        } else if (state == 3) {
            probeY = -8;
            probeCount = 2;
        }

        for (byte i = 0; i < probeCount; i++) {
            tileId = game.getTileAtOffset((byte) probeX, (byte) probeY);

            if ((tileId >= 480 && tileId <= 485) || (tileId == 501) || (tileId == 503) || tileId == 263 ||
                    (tileId == 71) || (tileId == 417) || (tileId == 509) || (tileId == 508) || (tileId == 507)
                    || (tileId == 490) || (tileId == 511) || (tileId == 118) || (tileId == 473) || (tileId == 510)
                    || (tileId == 474) || (tileId == 472)
                    || (tileId == 33240) || (tileId == 492) || (tileId == 476) || (tileId == 33244)) {
                return true;
            }

            probeY += 8;
        }

        tileId = game.getTileAtOffset((byte) probeX, (byte) probeY);

        // probeY has moved one step past the last tested tile. In running state 11, a tile 482,
        // 485 or 416 there lifts the camera 8 px.
        if (((tileId == 482) || (tileId == 485) || tileId == 416) && state == 11) {
            GameCore.cameraY -= 8;
        }

        return false;
    }

    /**
     * Same test as isBlockedAhead, but at an x offset chosen by the caller. State 43 is not in
     * this list, so it and other unlisted states reuse the last probeY and probeCount.
     */
    public boolean isBlockedDir(int dx) {

        if (state == 0 || state == 1 || state == 11 || state == 111 || state == 12 || state == 13
                || state == 14) {
            probeY = -16;
            probeCount = 3;
        } else if (state == 3) {
            probeY = -8;
            probeCount = 2;
        }

        for (byte i = 0; i < probeCount; i++) {
            tileId = game.getTileAtOffset((byte) dx, (byte) probeY);

            if ((tileId >= 480 && tileId <= 485) || (tileId == 501) || (tileId == 503) || tileId == 263 ||
                    (tileId == 71) || (tileId == 417) || (tileId == 509) || (tileId == 508) || (tileId == 507)
                    || (tileId == 490) || (tileId == 511) || (tileId == 118) || (tileId == 473) || (tileId == 510)
                    || (tileId == 474) || (tileId == 472)
                    || (tileId == 33240) || (tileId == 492) || (tileId == 476) || (tileId == 33244)) {
                return true;
            }

            probeY += 8;
        }

        tileId = game.getTileAtOffset((byte) dx, (byte) probeY);

        if (((tileId == 482) || (tileId == 485) || tileId == 416) && state == 11) {
            GameCore.cameraY -= 8;
        }

        return false;
    }

    /**
     * Tests tiles 4 px behind at 0, 8 and 16 against a smaller wall set that includes tile 504.
     * Unlisted states reuse the last probeY and probeCount.
     */
    public boolean isWallBehind() {
        if (state == 0 || state == 1 || state == 11 || state == 111 || state == 12 || state == 13
                || state == 14 || state == 42 || state == 43 || state == 3) {
            probeY = 0;
            probeCount = 3;
        }
        for (byte i = 0; i < probeCount; i++) {
            if (facing == 0) {
                probeX = -4;
            } else {
                probeX = 4;
            }
            tileId = game.getTileAtOffset((byte) probeX, (byte) probeY);

            if (tileId == 474 || (tileId == 504) || (tileId == 509) || (tileId == 508) || (tileId == 507)
                    || (tileId == 510) || (tileId == 472) || (tileId == 473)) {
                return true;
            }

            probeY += 8;
        }
        return false;
    }

    /**
     * One probe 16 px above the reference point against a ceiling set; probeCount is set but only
     * this single tile is read.
     */
    public boolean isBlockedAbove() {
        if (facing == 0) {
            probeX = 0;
        } else {
            probeX = 0;
        }

        probeY = -16;
        probeCount = 2;
        tileId = game.getTileAtOffset((byte) probeX, (byte) probeY);

        if ((tileId >= 480 && tileId <= 497) || tileId == 263 || tileId == 264 ||
                (tileId == 454) || (tileId == 455) || (tileId == 510)) {
            return true;
        }
        return false;
    }

    /**
     * True when the tile 4 px up and 16 px ahead (24 px when not facing 0) is 490 or 483.
     */
    public boolean isStepAhead() {
        tileId = game.getTileAtOffset(facing == 0 ? 16 : -24, -4);
        if ((tileId != 490) && (tileId != 483)) {
            return false;
        }
        return true;
    }

    /**
     * Probes x -16, -8, 0 and 8 at 28 px up for rope tiles 506 or 471; the offsets do not mirror
     * with facing.
     */
    public boolean isRopeAbove() {
        for (byte i = -2; i < 2; i++) {
            tileId = game.getTileAtOffset((byte) (i * 8), -28);

            if ((tileId == 506) || (tileId == 471)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Probes x -8, 0 and 8 at 10 px below the reference point for tiles 506 or 470, stopping at
     * the first hit.
     */
    public boolean isNearRope() {
        boolean found = false;
        probeY = 10;

        for (byte i = -1; i < 2; i++) {
            probeX = (short) (i * 8);

            tileId = game.getTileAtOffset((byte) probeX, (byte) probeY);

            if (tileId != 506 && tileId != 470) {
                found = false;
            } else {
                found = true;
            }

            if (found) {
                break;
            }
        }

        if (found) {
            return true;
        }
        return false;
    }

    /**
     * Ledge-edge search in four modes. Mode 0 only tests: it is true when the tile 8 px ahead at
     * -20 is an edge for the facing and the tile 8 px above it is not solid. Modes 1 to 3 scan
     * grids mirrored for facing: x 0-12 at -24; x 0-12 with y -20 to -32; x -8 to 12 with y -10 to
     * -22. On the first edge they snap cameraY + offsetY to the tile top plus 24 and x to the
     * tile's left edge (facing 0) or left edge plus 12 (facing 4). Any other mode gives false.
     */
    public boolean isFacingWall(int mode) {

        if (mode == 0) {

            hitFloorFront = 0;
            hitFloorBack = 0;

            if (facing == 0) {
                probeX = 8;
            } else {
                probeX = -8;
            }
            probeY = -20;
            probeCount = 2;

            tileId = game.getTileAtOffset((byte) probeX, (byte) probeY);

            if (facing == 0) {
                if (tileId == 482) {
                    hitFloorFront = 1;
                }
            } else if (tileId == 485 || tileId == 511) {
                hitFloorFront = 1;
            }

            tileId = game.getTileAtOffset((byte) probeX, (byte) (probeY - 8));

            if ((tileId >= 480 && tileId <= 498) || (tileId == 449) || (tileId == 263) || (tileId == 454)
                    || (tileId == 455) || (tileId == 501) || (tileId == 417) || (tileId == 71)
                    || (tileId == 495)) {
                hitFloorBack = 1;
            }

            if (hitFloorFront == 1 && hitFloorBack == 0) {
                return true;
            }

        } else if (mode == 1) {

            probeY = -24;

            for (int i = 0; i <= 3; i++) {

                if (facing == 0) {
                    probeX = (short) (i * 4);
                } else {
                    probeX = (short) -(i * 4);
                }

                tileId = game.getTileAtOffset((byte) probeX, (byte) probeY);

                int rowBase = (GameCore.cameraY + probeY + offsetY) / game.tileSize * game.world.mapStride;
                int tileIdx = rowBase + ((GameCore.cameraX + probeX + offsetX) / game.tileSize);
                lastTile = tileIdx;
                int tileX = (tileIdx % game.world.mapStride) * 8;
                int tileY = tileIdx / game.world.mapStride * 8;

                // Only facing 4 matches this tile set and only facing 0 the next one, so other
                // facing values never snap.
                if (facing == 4 && (tileId == 485 || tileId == 511 || tileId == 479 || tileId == 495)) {
                    offsetX += (tileX - 4) - (GameCore.cameraX + offsetX - 16);
                    offsetY += tileY - (GameCore.cameraY + offsetY - 24);
                    return true;
                }
                if (facing == 0 && (tileId == 482 || tileId == 501 || tileId == 486)) {
                    offsetX += tileX - (GameCore.cameraX + offsetX);
                    offsetY += tileY - (GameCore.cameraY + offsetY - 24);
                    return true;
                }
            }
            return false;

        } else if (mode == 2) {

            for (int i = 0; i <= 3; i++) {
                for (int j = 0; j <= 3; j++) {

                    if (facing == 0) {
                        probeX = (short) (i * 4);
                    } else {
                        probeX = (short) -(i * 4);
                    }

                    probeY = (short) -(j * 4 + 20);

                    tileId = game.getTileAtOffset((byte) probeX, (byte) probeY);

                    int rowBase = (GameCore.cameraY + probeY + offsetY) / game.tileSize * game.world.mapStride;
                    int tileIdx = rowBase + ((GameCore.cameraX + probeX + offsetX) / game.tileSize);
                    lastTile = tileIdx;
                    int tileX = (tileIdx % game.world.mapStride) * 8;
                    int tileY = tileIdx / game.world.mapStride * 8;

                    if (facing == 4 && (tileId == 485 || tileId == 511 || tileId == 479 || tileId == 495)) {
                        offsetX += (tileX - 4) - (GameCore.cameraX + offsetX - 16);
                        offsetY += tileY - (GameCore.cameraY + offsetY - 24);
                        return true;
                    }
                    if (facing == 0 && (tileId == 482 || tileId == 501 || tileId == 486)) {
                        offsetX += tileX - (GameCore.cameraX + offsetX);
                        offsetY += tileY - (GameCore.cameraY + offsetY - 24);
                        return true;
                    }
                }
            }
            return false;

        } else if (mode == 3) {

            for (int i = -2; i <= 3; i++) {
                for (int j = 0; j <= 3; j++) {

                    if (facing == 0) {
                        probeX = (short) (i * 4);
                    } else {
                        probeX = (short) -(i * 4);
                    }

                    probeY = (short) -(j * 4 + 10);

                    tileId = game.getTileAtOffset((byte) probeX, (byte) probeY);

                    int rowBase = (GameCore.cameraY + probeY + offsetY) / game.tileSize * game.world.mapStride;
                    int tileIdx = rowBase + ((GameCore.cameraX + probeX + offsetX) / game.tileSize);
                    lastTile = tileIdx;
                    int tileX = (tileIdx % game.world.mapStride) * 8;
                    int tileY = tileIdx / game.world.mapStride * 8;

                    if (facing == 4 && (tileId == 485 || tileId == 511 || tileId == 479 || tileId == 495)) {
                        offsetX += (tileX - 4) - (GameCore.cameraX + offsetX - 16);
                        offsetY += tileY - (GameCore.cameraY + offsetY - 24);
                        return true;
                    }
                    if (facing == 0 && (tileId == 482 || tileId == 501 || tileId == 486)) {
                        offsetX += tileX - (GameCore.cameraX + offsetX);
                        offsetY += tileY - (GameCore.cameraY + offsetY - 24);
                        return true;
                    }
                }
            }
            return false;
        }

        return false;
    }

    /**
     * Same snap as isFacingWall mode 3 over a wider grid: x from -16 to 24 in 8 px steps, mirrored
     * for facing, with y -10 to -22. It is tried before, during and after state 13's scripted
     * tick.
     */
    public boolean grabLedgeWide() {
        for (int i = -2; i <= 3; i++) {
            for (int j = 0; j <= 3; j++) {

                if (facing == 0) {
                    probeX = (short) (i * 8);
                } else {
                    probeX = (short) -(i * 8);
                }

                probeY = (short) -(j * 4 + 10);

                tileId = game.getTileAtOffset((byte) probeX, (byte) probeY);

                int rowBase = (GameCore.cameraY + probeY + offsetY) / game.tileSize * game.world.mapStride;
                int tileIdx = rowBase + ((GameCore.cameraX + probeX + offsetX) / game.tileSize);
                lastTile = tileIdx;
                int tileX = (tileIdx % game.world.mapStride) * 8;
                int tileY = tileIdx / game.world.mapStride * 8;

                if (facing == 4 && (tileId == 485 || tileId == 511 || tileId == 479 || tileId == 495)) {
                    offsetX += (tileX - 4) - (GameCore.cameraX + offsetX - 16);
                    offsetY += tileY - (GameCore.cameraY + offsetY - 24);
                    return true;
                }
                if (facing == 0 && (tileId == 482 || tileId == 501 || tileId == 486)) {
                    offsetX += tileX - (GameCore.cameraX + offsetX);
                    offsetY += tileY - (GameCore.cameraY + offsetY - 24);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * One probe 16 px up against a solid set. The x is 8 px ahead by default, 12 px behind in
     * state 6 and 40 px ahead in state 7. Those two overrides apply only when facing is 0 or 4.
     */
    public boolean isPushBlocked() {

        if (facing == 0) {
            probeX = 8;
        } else {
            probeX = -8;
        }

        probeY = -16;
        probeCount = 4;

        if (facing == 0 && state == 6) {
            probeX = -12;
        } else if (facing == 0 && state == 7) {
            probeX = 40;
        } else if (facing == 4 && state == 6) {
            probeX = 12;
        } else if (facing == 4 && state == 7) {
            probeX = -40;
        }

        tileId = game.getTileAtOffset((byte) probeX, (byte) probeY);

        if ((tileId >= 480 && tileId <= 485) || (tileId == 501) || (tileId == 503) || tileId == 263 ||
                (tileId == 391) || (tileId == 71) || (tileId == 454) || (tileId == 417) || (tileId == 509)
                || (tileId == 508)) {
            return true;
        }
        return false;
    }
}
