/*
 * Drives a cluster of five bats arranged around one anchor point, posX and posY. update draws the
 * members and cycles their wing frames. On every fourth tick it also swings the anchor through a
 * three-phase flight. act checks the player's range, resolves collisions and advances the mode
 * state machine. updatePoints derives each member's position from the anchor, except the member
 * indexed by target, which breaks off, flies or attacks on its own and then chases back. The
 * shared frame counter paces every step, and four kills send the whole cluster rising out of view.
 */
import java.util.Random;

public class BatSprite
{
	public GameCore game;
	/**
	 * Tick counter advanced in update and wrapped at 120. Since 120 divides by 2, 3 and 4, the
	 * frame%2, %3 and %4 pacing stays even across the wrap.
	 */
	public byte frame;
	/**
	 * Member positions set by updatePoints: 0 at the anchor, 1 twenty above, 2 twenty below, 3
	 * twenty left and 4 twenty right.
	 */
	public short[][] points = {{0, 0},{0, 0},{0, 0},{0, 0},{0, 0}};
	/**
	 * Tile id per member: 76 to 79 cycle the wing animation, and 86 to 88 step the blast after a
	 * hit.
	 */
	public byte[] frames =  {76, 77, 78, 79, 77};
	public byte[] mirror = {0, 0, 0, 0 ,0};
	/**
	 * Per member: 0 means live, 1 means exploding and 2 means dead, as set by checkHits and
	 * hitMode.
	 */
	public byte[] states = { 0, 0, 0, 0, 0};

	public short posX, posY;
	public short rangeX, rangeY;
	public short homeX, homeY;
	public byte deltaX = 0, deltaY = 0;
	public byte stepX = 0, stepY = 0;
	public byte phase = 0;
	public byte subPhase = 0;
	public byte mode;
	public byte facing;
	/**
	 * Index of the member moving on its own, or -1 for none; every points[target] access relies
	 * on it being 0 to 4.
	 */
	public byte target=-1;
	/**
	 * Flight subphase (0 to 3) at which a flying target switches to attack.
	 */
	public byte pattern; 
	public byte killCount;
	public byte nearPlayer = 0;
	public byte type;

	private final byte flyMode = 0;
	private final byte idleMode = 1;
	private final byte attackMode = 2;
	private final byte hitMode = 3;
	private final byte fallMode = 4;
	private final byte stunMode = 5;
	private final byte chaseMode = 6;
	private final byte waitMode = 7;

	//Constructor: Initializes bat position, range, and default flying pattern
	public BatSprite(short x, short y, short rx, short ry, byte t, GameCore gameCanvas)
	{
		posX = x;
		posY = y;
		rangeX = rx;
		rangeY = ry;
		homeX = x;
		homeY = y;
		type = t;
		game = gameCanvas;
		frame = 0;
		// Starting in waitMode keeps every member in formation until update sees the player inside
		// the home box and picks a target.
		mode = waitMode;
		killCount = 0;

		updatePoints();
	}


	//Checks whether the cluster is near the view and still active
	//@return 1 if near the view and not falling away, else 0
	public byte checkDrop()
	{
		byte near = 0;
		// The cluster counts as near when its horizontal span overlaps the strip from cameraX+20
		// to the player's x plus 176. A falling cluster yields 0 whatever posY is.
		if ( ((game.cameraX+20) < homeX+rangeX) &&
		     ((game.cameraX+game.player.offsetX+176) > homeX-rangeX) )
		{
			if (mode == fallMode)
			{
				if ( posY > -80 )
				{
					near = 0;
				}
			}
			else
			{
				near = 1;
			}
		}
		return near;
	}


	//Core movement and AI logic for bat flight patterns and death sequences
	public void update()
	{
		//Keep updating while the player is inside the bat's range
		if ( (game.cameraX+game.player.offsetX > homeX-rangeX) &&
		     (game.cameraX+game.player.offsetX < homeX+rangeX) &&
		     (game.cameraY+game.player.offsetY < homeY+rangeY) &&
		     (game.cameraY+game.player.offsetY > homeY-rangeY) )
		{
			//Render cluster if within active screen rect
		}
		//Skip the update when the cluster lies too far ahead of the player
		else if ((game.cameraX+game.player.offsetX-176 <= homeX+rangeX) && 
			   (game.cameraX+game.player.offsetX+176 <= homeX-rangeX) )
		{
			// This only returns when the home box's left edge is at least 176 right of the player.
			// For example, player x 100, homeX 400 and rangeX 100 give 276 <= 300. Otherwise the
			// cluster is drawn and moved even while the player is outside its box.
			return;
		}

		// Members are drawn on every call, even on ticks where they don't move.
		for (byte i=0; i < frames.length; i++)
		{
			if(states[i] != 2)
			{
				game.world.drawTile(points[i][0], points[i][1], frames[i], 1, mirror[i]);
			}
		}

		if(frame%4 == 0)
		{
			//Alternate wing animation on each point of the cluster
			for(byte i = 0; i < frames.length; i++)
			{
				// Only live members flap; exploding ones keep their blast frame. The cycle runs
				// 76, 77, 78, 79, then back to 76.
				if(states[i] == 0)
				{
					if(frames[i] < 79)
					{
						frames[i]++;
					} 
					else
					{
						frames[i] = 76;
					}
				}
				// The mirror follows deltaX from the previous step, because the new deltas are set
				// below.
				if (deltaX > 0)
					mirror[i] = 0;
				else
					mirror[i] = 4;
			}

			if (phase == 0) // Swing sideways and up/down
			{
				deltaX = 6;

				if (posY < (homeY-rangeY)+40)
				{
					deltaY = 6;
				}
				else
				{
					deltaY = 0;
				}

				// && binds tighter than ||, so nearPlayer qualifies only the second clause;
				// passing homeX+rangeX/2 ends phase 0 on its own.
				if ( (posX > homeX+(rangeX/2)) ||
				     (posX > (game.cameraX+game.player.offsetX)+100) && (nearPlayer == 1) )
				{
					deltaX= 0;
					phase = 1;
				}

			} else if (phase == 1)  // Swing toward player
			{
				// When the player is exactly level, getSide gives 0 and the deltas from the last
				// tick carry over.
				facing = getSide();

				if ((facing == 1) && (nearPlayer == 1)) 
				{
					deltaX= -6;

					// The anchor moves down 6 while posY+60 is less than the player's y, and up 6
					// otherwise, so it settles about 60 from the player.
					if ((posY+60) < (game.cameraY+game.player.offsetY))
					{
						deltaY = 6;
					} else {
						deltaY = -6;
					}
				} else if ((facing == 2) && (nearPlayer == 1)) 
				{
					deltaX= 6;

					if ((posY+60) < (game.cameraY+game.player.offsetY))
					{
						deltaY = 6;
					}else {
						deltaY = -6;
					}
				}

				if ((Math.abs(posX - (game.cameraX+game.player.offsetX)) < 70) &&
				    (Math.abs(posY - (game.cameraY+game.player.offsetY)) < 70) )
				{
					phase = 2;
					deltaY = 0;
				}

				// Here too nearPlayer binds only to the last clause, so coming within 60 of any of
				// the other three box edges ends phase 1 regardless.
				if ( (posX > (homeX+rangeX)-60) || (posX < (homeX-rangeX)+60) ||
				     (posY > (homeY+rangeY)-60) || (posY < (homeY-rangeY)+60) && (nearPlayer == 1) )
				{
					phase = 2;
					deltaY = 0;
				}

				// This block runs last, so with the player out of range it overrides the deltas
				// above and drifts the anchor left until it is 60 inside the left edge.
				if (nearPlayer == 0)
				{
					deltaX= -6;

					if (posX < (homeX-rangeX)+60)
					{
						deltaX= 0;
						phase = 2;
					}
				}

			} else if (phase == 2) //Turn around and manoeuvre towards home position
			{
				deltaX= -6;
				deltaY = -6;

				if ((posY < homeY) || (posY < (homeY-rangeY)+80))
				{
					deltaY = 0;
				}

				if ( ( (posX < (game.cameraX+game.player.offsetX)-90) && (nearPlayer == 1) ) ||
				     (posX < homeX-(rangeX/2)) ||
				     (posY < (homeY-rangeY)+80) )
				{
					// Phase 2 hands back to phase 0 once the anchor is 90 left of an in-range
					// player, left of homeX-rangeX/2, or within 80 of the top edge.
					phase = 0;
				}
			}

			posX += deltaX;
			posY += deltaY;

			// Moving the anchor re-derives every member except the target.
			updatePoints();

			if ( (game.cameraX+game.player.offsetX > homeX-rangeX) &&
			     (game.cameraX+game.player.offsetX < homeX+rangeX) &&
			     (game.cameraY+game.player.offsetY < homeY+rangeY) &&
			     (game.cameraY+game.player.offsetY > homeY-rangeY) )
			{
				if ((mode == waitMode) && (killCount < 4))
				{
					// nextInt()>>>1 is never negative, so %5 picks target 0 to 4. Members 0 to 2,
					// the vertical column, attack at once, while 3 and 4 fly a pattern first.
					target = (byte)(Math.abs((new Random(System.currentTimeMillis())).nextInt()>>>1)%5);
					pattern = (byte)(Math.abs((new Random(System.currentTimeMillis())).nextInt()>>>1)%4);
					if(target<3)
						mode = attackMode;
					else
						mode = flyMode;

					// Dead members are skipped, wrapping from 4 to 0. The loop ends because each
					// hit moves a member out of state 0 exactly once and adds to killCount, so
					// killCount below 4 leaves at least two members alive.
					while(states[target] == 2 )
					{
						target = (byte)(target + 1);
						if(target == 5)
							target = 0;
					}
				}
				else if (mode == chaseMode)
				{
					// If the player returns while the target is chasing home, the same member
					// turns around with a fresh pattern.
					pattern = (byte)(Math.abs((new Random(System.currentTimeMillis())).nextInt()>>>1)%4);
					if(target<3)
						mode = attackMode;
					else
						mode = flyMode;
				}
			}
			else
			{
				if ((mode == attackMode) || (mode == flyMode))
				{
					// Leaving the range sends a flying or attacking member back toward the anchor.
					mode = chaseMode;
				}
			}
		}

		frame++;
		if (frame == 120)
		{
			frame = 0;
		}
	}

	//Executes bound/hit checks and triggers pattern updates
	public void act()
	{
		checkInRange();
		checkHits();
		// updateMode runs after checkHits, so a mode set by a hit or a contact takes effect in the
		// same call.
		updateMode();
	}


	//Updates bat cluster member coordinates based on primary anchor position
	public void updatePoints()
	{
		// The target is skipped so that its own position survives anchor moves; with target -1 all
		// five members follow the anchor.
		if(target != 0)
		{
			points[0][0] = posX;
			points[0][1] = posY;
		}
		if(target != 1)
		{
			points[1][0] = posX;
			points[1][1] = (short)(posY-20);
		}
		if(target != 2)
		{
			points[2][0] = posX;
			points[2][1] = (short)(posY+20);
		}
		if(target != 3)
		{
			points[3][0] = (short)(posX-20);
			points[3][1] = posY;
		}
		if(target != 4)
		{
			points[4][0] = (short)(posX+20);
			points[4][1] = posY;
		}
	}


	//State Machine: Evaluates and applies logic for current bat behavior mode
	public void updateMode()
	{
		switch (mode)
		{
			default:
				// idleMode and stunMode land here and do nothing.
				break;

			case flyMode: //Flying Mode
				// The subphases climb, back off to 40 from the player, descend toward the player's
				// y, then advance past the player's x and attack. The check after each step ends
				// the flight early when subPhase equals pattern. For example, pattern 2 runs
				// subphases 0 and 1. subPhase is not reset when pattern ends the flight, so the
				// next flight resumes from that subphase.
				try{
					//Move the target point through the flying pattern; the flight ends when subPhase reaches the pattern variable.
					if ((frame%3) == 0)
					{
						if (subPhase == 0) //Climb above the player
						{ 
							if ((points[target][0] > game.cameraX+game.player.offsetX) && (points[target][0] < (homeX+rangeX)-40))
							{
								stepX = 6;
							} 
							else
							{
								stepX = -6;
							}

							if (points[target][1] > (game.cameraY+game.player.offsetY)-40)
							{
								stepY = -6;
							}
							else
							{
								stepY = 0;
								subPhase = 1;
							}
						} 
						else if (subPhase == 1) //Backwards from player to some limit
						{
							if ((points[target][0] > (game.cameraX+game.player.offsetX)-40) && (points[target][0] > (homeX-(rangeX-40))) && (points[target][0] < (homeX+rangeX)-40))
							{
								stepX = -6;
							}
							else
							{
								stepX = 0;
								subPhase = 2;
							}

						}
						else if (subPhase == 2) //Toward player's Y axis
						{
							if (points[target][1] < (game.cameraY+game.player.offsetY)-20)
							{
								stepY = 6;
								stepX = 6;
							}
							else
							{
								stepY = 0;
								subPhase = 3;
							}
						}
						else if (subPhase == 3) //Forwards to player's X axis
						{
							if ( (points[target][0] < (game.cameraX+game.player.offsetX)+40) && (points[target][0] < (homeX+rangeX)-40) )
							{
								stepX = 6;
							}
							else
							{
								stepX = 0;
								subPhase = 0;
								mode = attackMode;
								frame = 0;
							}
						}

						// This runs after the subphase logic, so a target whose y exceeds the
						// player's y always moves up 6 this tick.
						if (points[target][1] > (game.cameraY+game.player.offsetY))
						{
							stepY = -6;
						}

						points[target][0] += stepX;
						points[target][1] += stepY;

						if (subPhase == pattern)
						{
							mode = attackMode;
							frame = 0;
						}

						if (stepX > 0)
						{
							mirror[target] = 0;
						}
						else
						{
							mirror[target] = 4;
						}
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
					System.out.println("Error in Flying Mode  "+pattern+" other Value fight Mode "+target);
				}
				break;


			case attackMode: //Attack

				try{

					// Attack steers the target sideways toward the player and moves it down until
					// its y plus 20 reaches the player's, stepping only on every third tick. It
					// has no exit here: update switches it to chase, and a hit switches it to
					// hitMode.
					facing = getPointSide();

					if (facing == 1) // The player is to the left of the specific point
					{
						if ((points[target][1]+20) < (game.cameraY+game.player.offsetY))
						{
							stepY = 6;
						}
						else
						{
							stepY = 0;
							facing = 2;
						}
						stepX = -6;
					} 
					else if (facing == 2) // The player is to the right of the specific point
					{
						if ((points[target][1]+20) < (game.cameraY+game.player.offsetY))
						{
							stepY = 6;
						}
						else
						{
							stepY = 0;
							facing = 1;
						}
						stepX = 6;
					}

					if ((frame%3) == 0)
					{
						points[target][0] += stepX;
						points[target][1] += stepY;
					}

					if (stepX > 0)
					{
						mirror[target] = 0;
					}
					else
					{
						mirror[target] = 4;
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					System.out.println("Error in Attack Mode");
				}
				break;

			case hitMode: //Hitting bats

				if ((frame%3) == 0)
				{//create the blast for hit bats
					mode = waitMode; // go back to waiting once no blast is left
					for(byte i = 0; i < frames.length; i++)
					{
						if(states[i] == 1)
						{
							if (frames[i] == 86)
							{
								frames[i] = 87;
								mode = hitMode;
							}
							else if (frames[i] == 87)
							{
								frames[i] = 88;
								mode = hitMode;
							}
							else if (frames[i] == 88)
							{	
								// The third blast step adds 10 to demonsKilled and marks the
								// member dead.
								game.demonsKilled+=10;
								states[i] = 2; // Kills the bat
								frame = 0;
							}
						}
					}
				}
				break;

			case fallMode: // Bat animation while falling upwards till it goes out of view

				if ((frame%2) == 0)
				{
					// The anchor rises 6 every other tick until it passes -80, and updatePoints
					// carries the members along.
					if (posY > -80)
					{
						posY -= 6;
					}
					updatePoints();
				}
				break;

			case chaseMode: // Bat animation while returning to the cluster to form again

				if ((frame%3) == 0)
				{
					// The target moves 6 on each axis toward the anchor every third tick and docks
					// once it is within 20 on both axes.
					if (points[target][0] < posX)
					{
						deltaX = 6;
					}
					else
					{
						deltaX = -6;
					}

					if (points[target][1] > posY)
					{
						deltaY = -6;
					}
					else
					{
						deltaY = 6;
					}

					points[target][0] += deltaX;
					points[target][1] += deltaY;

					if ((Math.abs(points[target][0]-posX) < 20) && (Math.abs(points[target][1]-posY) < 20))
					{
						mode = waitMode;
						// updatePoints runs while target is still set, so the returning member
						// itself is re-anchored on the next updatePoints call, after target
						// becomes -1.
						updatePoints();
						target = -1;
					}
				}
				break;

			case waitMode: //Waiting mode

				// Four kills or more start the fall; a fifth can come in the same tick or later.
				if (killCount >= 4)
				{
					mode = fallMode;
				}
				break;

		}
	}

	//Determines if the player is left or right of the main anchor position of the bat sprite
	//@return 1 if the player is to the left, 2 if to the right, else 0
	public byte getSide()
	{
		if (posX > game.cameraX+game.player.offsetX)
			return 1; //left
		else if (posX < game.cameraX+game.player.offsetX)
			return 2; //right
		else
			return 0;
	}

	//Determines if the player is left or right of a specific bat cluster member point
	//@return 1 if the player is to the left, 2 if to the right, else 0
	public byte getPointSide()
	{
		if (points[target][0] > game.cameraX+game.player.offsetX)
			return 1; //left
		else if (points[target][0] < game.cameraX+game.player.offsetX)
			return 2; //right
		else
			return 0;
	}


	//Sets nearPlayer to 1 if the player is inside the bat's bounding box, else 0
	public void checkInRange()
	{
		if ( (game.cameraX+game.player.offsetX > homeX-rangeX) &&
		     (game.cameraX+game.player.offsetX < homeX+rangeX) &&
		     (game.cameraY+game.player.offsetY < homeY+rangeY) &&
		     (game.cameraY+game.player.offsetY > homeY-rangeY) )
		{
			//we are in the range of the bat
			nearPlayer = 1;
		}
		else
		{
			nearPlayer = 0;
		}
	}


	//Resolves player/weapon collisions and applies health damage or kills the bats
	public void checkHits()
	{
		for(byte i=0; i<frames.length; i++)
		{

			if ((game.checkCollision(points[i][0], points[i][1], frames[i], mirror[i], game.cameraX+game.player.offsetX, game.cameraY+game.player.offsetY, game.player.frame, game.player.facing, 0) == 1) && (states[i] == 0))
			{//the bat touches the player
				if (game.player.hideSprite == 0)
				{
					// Frames 33, 37 and 29 count as attacking; with any other frame, the contact
					// hurts the player.
					if ((game.player.frame != 33) && (game.player.frame != 37) && (game.player.frame != 29))
					{ // the player is not attacking, so the player takes damage
						// Contact also launches this member as the flying target with a fresh
						// pattern, unless the cluster is already flying.
						if (mode != flyMode)
						{
							mode = flyMode;
							frame = 0;
							pattern = (byte)(Math.abs((new Random(System.currentTimeMillis())).nextInt()>>>1)%4);
							target = i;
						}

						// States 42 and 27 block damage, and contact sets 42 itself, so one touch
						// costs 5 health only once while state stays 42.
						if (game.player.state != 42 && game.player.state != 27)
						{
							game.player.state = 42;
							game.player.stateTimer = 0;
							game.player.frame = 0;
							if (game.player.health > 0)
								game.player.health -= 5;
						}
					}
					else if (((game.player.facing == 0 && points[i][0] > game.cameraX + game.player.offsetX) || (game.player.facing == 4 && points[i][0] < game.cameraX + game.player.offsetX)) && (points[i][1] < game.cameraY + game.player.offsetY + 10))
					{ // the player strikes the bat while facing it
						// A strike counts only when the player faces the bat (facing 0 with the
						// bat to the right, 4 with it to the left) and the bat's y is under the
						// player's y plus 10.
						states[i] = 1;
						frames[i] = 86;
						killCount++;
						mode = hitMode;
						frame = 0;
					}
				}
			}

			if ( (game.checkCollision(game.player.shotX, game.player.shotY, 150, 0, points[i][0], points[i][1], frames[i], mirror[i], 0) == 1) && (states[i] == 0))
			{//We hit one of the enemies

				// The shot is spent: its state is cleared and its coordinates are zeroed.
				game.player.shotState = 0;
				game.player.shotX = 0;
				game.player.shotY = 0;
				states[i] = 1;
				frames[i] = 86;
				killCount++;
				mode = hitMode;
				frame = 0;
			}

			if ( (game.checkCollision(game.player.fireX, game.player.fireY, 137, 0, points[i][0], points[i][1], frames[i], mirror[i], 0) == 1) && (states[i] == 0))
			{//We hit one of the enemies
				states[i] = 1;
				frames[i] = 86;
				killCount++;
				mode = hitMode;
				frame = 0;
				game.player.fireState = 0;
				// The fire is parked at -100, -100 after the hit.
				game.player.fireX = -100;
				game.player.fireY = -100;
			}

		}
	}
}
