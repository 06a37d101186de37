/*
 * The game canvas. GameMidlet builds it around the MapRenderer. Its first paint loads the game;
 * every paint after that is one tick: the camera, the light beams, the pickups and path enemies,
 * the player, the bat clusters, the life checks, then the view and a text line under it. Keys
 * start the player's moves.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCore extends Canvas
{
	public static short cameraX, cameraY;
	public static byte chapter;
	public static int currentMap;
	public static int originX, originY;
	public static boolean movementLocked;
	public static Image iconSheet, sparkleSheet, spriteSheet;

	public MapRenderer world;
	public LevelData level;
	public PlayerController player;
	public GameMidlet midlet;
	public BatSprite[] bats = new BatSprite[0];

	public int animFrame;
	/**
	 * Tile size in pixels, the divisor of every tile probe.
	 */
	public int tileSize = 8;
	/**
	 * 1 while a move runs that takes no input; the move sets it back to 0 at its end.
	 */
	public int actionLock;
	public int cameraMode, zoneId, zoneOffset;
	/**
	 * 1 while sound is on.
	 */
	public int enabled = 1;
	public int health, prevY;
	public int lives;
	public int checkpointX, checkpointY;
	public int itemFlag, itemCount, collectedCount, allCollected, stageFlag, attackCooldown;
	public int demonsKilled, bestScore;
	public long elapsedTime, startTime;
	public byte[] inventory = new byte[4];
	public byte[] upgrades = new byte[4];

	// map characters and the tile ids they stand for, as the README's legend has them
	private static final String MAP_KEYS = " #LJS%|Rr^x=!";
	private static final short[] MAP_TILES = {0, 481, 482, 485, 483, 510, 504, 506, 470, 499, 500, 300, 301};

	public GameCore(MapRenderer world)
	{
		this.world = world;
		level = new LevelData();
		player = new PlayerController(this);
		setFullScreenMode(true);
	}

	// Loads the art, the sounds and the best score, then starts a new game or continues the save.
	private void load() throws Exception
	{
		world.tileSheet = Image.createImage("/tiles.png");
		DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/sprites.bin"));
		world.palettes = new byte[in.readByte()][780];
		for (int i = 0; i < world.palettes.length; i++)
		{
			in.readFully(world.palettes[i]);
		}
		world.tileData = new byte[in.readShort()][];
		for (int i = 0; i < world.tileData.length; i++)
		{
			world.tileData[i] = new byte[in.readShort()];
			in.readFully(world.tileData[i]);
		}
		in.close();
		iconSheet = Image.createImage("/icons.png");
		sparkleSheet = Image.createImage("/sparkles.png");
		spriteSheet = Image.createImage("/enemy.png");
		new SoundManager(this);
		world.setViewSize(22, 21);

		try
		{
			RecordStore store = RecordStore.openRecordStore("scores", true);
			if (store.getNumRecords() > 0)
			{
				byte[] data = store.getRecord(1);
				bestScore = ((data[0] & 255) << 8) | (data[1] & 255);
			}
			store.closeRecordStore();
		}
		catch (Exception e)
		{
		}

		newGame();
		if (player.readSave())
		{
			startLevel((byte) player.saveState[7]);
			player.loadGame();
		}
		world.setCamera(cameraX, cameraY);
	}

	// A new game: fresh tables, three lives, chapter 5 from its start, captured as the first save.
	public void newGame()
	{
		level = new LevelData();
		lives = 3;
		PlayerController.health = 100;
		demonsKilled = 0;
		collectedCount = 0;
		allCollected = 0;
		startLevel((byte) 5);
		startTime = System.currentTimeMillis();
		player.captureState();
	}

	// Loads the chapter's map and bat clusters and puts the player idle at the start, which is
	// also the checkpoint.
	public void startLevel(byte chapter)
	{
		GameCore.chapter = chapter;
		currentMap = chapter;
		try
		{
			InputStream in = getClass().getResourceAsStream("/maps/" + chapter + ".txt");
			world.mapStride = 256;
			world.mapWidth = 256 * tileSize;
			world.mapHeight = 32 * tileSize;
			world.tileIndex = new short[256 * 32];
			int i = 0;
			for (int c = in.read(); c != -1 && i < world.tileIndex.length; c = in.read())
			{
				if (c != '\n' && c != '\r')
				{
					world.tileIndex[i++] = MAP_TILES[MAP_KEYS.indexOf(c)];
				}
			}
			in.close();
		}
		catch (Exception e)
		{
			System.out.println("map " + chapter + " " + e);
		}

		Vector clusters = new Vector();
		for (int i = 0; i < LevelData.enemies.length; i++)
		{
			short[] e = LevelData.enemies[i];
			if (e[0] == 10 && e[5] == chapter)
			{
				clusters.addElement(new BatSprite(e[1], e[2], e[3], e[4], (byte) e[0], this));
			}
		}
		bats = new BatSprite[clusters.size()];
		clusters.copyInto(bats);

		cameraX = 0;
		cameraY = 0;
		PlayerController.offsetX = 30;
		PlayerController.offsetY = 152;
		PlayerController.state = 0;
		PlayerController.stateTimer = 0;
		PlayerController.frame = 0;
		PlayerController.facing = 0;
		PlayerController.hideSprite = 0;
		PlayerController.shotState = 0;
		PlayerController.fireState = 0;
		movementLocked = false;
		actionLock = 0;
		checkpointX = 30;
		checkpointY = 152;
	}

	// the tile under map pixel x, y
	private short tileAt(int x, int y)
	{
		return world.tileIndex[y / tileSize * world.mapStride + x / tileSize];
	}

	// the tile at the player, dx, dy away
	public short getTileAtOffset(int dx, int dy)
	{
		return tileAt(cameraX + PlayerController.offsetX + dx, cameraY + PlayerController.offsetY + dy);
	}

	// true when a rope tile stands dy from the player, in its column or one to either side
	private boolean ropeAt(int dy)
	{
		for (int dx = -8; dx <= 8; dx += 8)
		{
			short tile = getTileAtOffset(dx, dy);
			if (tile == 506 || tile == 470)
			{
				return true;
			}
		}
		return false;
	}

	// the tile at the player's shot
	public short getTileAtShot(int dx, int dy)
	{
		return tileAt(PlayerController.shotX + dx, PlayerController.shotY + dy);
	}

	// the tile at the fireball
	public short getTileAtFireball(int dx, int dy)
	{
		return tileAt(PlayerController.fireX + dx, PlayerController.fireY + dy);
	}

	// 1 when the boxes of the two sprites, from their size and anchor and mirrored where the mirror
	// is not 0, overlap
	public int checkCollision(int x1, int y1, int tile1, int mirror1, int x2, int y2, int tile2, int mirror2, int mode)
	{
		byte[] a = world.tileData[tile1];
		byte[] b = world.tileData[tile2];
		x1 -= mirror1 == 0 ? a[2] : a[0] - a[2];
		x2 -= mirror2 == 0 ? b[2] : b[0] - b[2];
		y1 -= a[3];
		y2 -= b[3];
		return x1 < x2 + b[0] && x2 < x1 + a[0] && y1 < y2 + b[1] && y2 < y1 + a[1] ? 1 : 0;
	}

	// Keeps the best score in a record store of its own.
	public void saveScores()
	{
		if (demonsKilled > bestScore)
		{
			bestScore = demonsKilled;
		}
		try
		{
			byte[] data = {(byte) (bestScore >> 8), (byte) bestScore};
			RecordStore store = RecordStore.openRecordStore("scores", true);
			try
			{
				if (store.getNumRecords() == 0)
				{
					store.addRecord(data, 0, data.length);
				}
				else
				{
					store.setRecord(1, data, 0, data.length);
				}
			}
			finally
			{
				store.closeRecordStore();
			}
		}
		catch (Exception e)
		{
			System.out.println("The best score was not saved: " + e);
		}
	}

	// Takes a pickup, which is a checkpoint and captured; taking the last starts state 44, whose
	// end reloads the level at that checkpoint.
	private void take(short[] pickup, int x, int y)
	{
		pickup[3] = 1;
		collectedCount++;
		checkpointX = x;
		checkpointY = y;
		player.captureState();
		for (int i = 0; i < LevelData.objects.length; i++)
		{
			if (LevelData.objects[i][3] == 0)
			{
				return;
			}
		}
		allCollected = 1;
		enter(44, 11, 1);
	}

	// A life less: back at the checkpoint, blinking and held until the blink ends. With no lives
	// left the scores are saved and a new game starts.
	private void loseLife()
	{
		if (--lives <= 0)
		{
			saveScores();
			newGame();
		}
		else
		{
			PlayerController.health = 100;
			cameraX = (short) (checkpointX - PlayerController.offsetX);
			cameraY = (short) (checkpointY - PlayerController.offsetY);
			movementLocked = true;
			enter(26, 0, 0);
		}
		world.setCamera(cameraX, cameraY);
	}

	// Puts the player into a state from its start; lock 1 keeps input out until the state ends.
	private void enter(int state, int frame, int lock)
	{
		PlayerController.state = (byte) state;
		PlayerController.stateTimer = 0;
		if (frame >= 0)
		{
			PlayerController.frame = (short) frame;
		}
		player.animIndex = 0;
		player.moveStep = 0;
		player.jumpStep = 0;
		actionLock = lock;
	}

	protected void keyPressed(int keyCode)
	{
		if (keyCode == KEY_STAR)
		{
			midlet.quit();
			return;
		}
		if (keyCode == KEY_POUND)
		{
			enabled = 1 - enabled;
			if (enabled == 0)
			{
				SoundManager.stopAll();
			}
			return;
		}
		if (actionLock == 1)
		{
			return;
		}

		int state = PlayerController.state;
		boolean moving = state == 1 || state == 11 || state == 111;
		if (keyCode == KEY_NUM1)
		{
			if (state == 0 || state == 1 || state == 111)
			{
				enter(14, 57, 1);
			}
			else if (state == 11)
			{
				enter(13, -1, 1);
			}
			return;
		}
		if (keyCode == KEY_NUM7 || keyCode == KEY_NUM9)
		{
			if (state == 0 || moving)
			{
				enter(keyCode == KEY_NUM7 ? 80 : 90, keyCode == KEY_NUM7 ? -1 : 31, 0);
			}
			return;
		}

		int action = getGameAction(keyCode);
		if (action == LEFT || action == RIGHT)
		{
			byte facing = (byte) (action == LEFT ? 4 : 0);
			if (state == 0)
			{
				PlayerController.facing = facing;
				if (player.isStepAhead())
				{
					enter(12, 47, 1);
				}
				else
				{
					enter(1, 2, 0);
				}
			}
			else if (state == 2)
			{
				PlayerController.facing = facing;
				enter(3, 50, 0);
			}
			else if (state == 28 || state == 18)
			{
				// jumps off clear of the pole or rope, as the jump off a ridden enemy does
				PlayerController.facing = facing;
				cameraX += facing == 0 ? 14 : -14;
				enter(14, 22, 1);
			}
			else if (state == 34)
			{
				PlayerController.facing = facing;
				enter(35, 2, 0);
			}
			else if (state == 39)
			{
				PlayerController.facing = facing;
				enter(40, 50, 0);
			}
		}
		else if ((action == UP || action == DOWN) && (state == 28 || state == 18))
		{
			// a climb on the pole or the rope: 1 up, 2 down
			byte dir = (byte) (action == UP ? 1 : 2);
			if (state == 28)
			{
				player.poleClimbDir = dir;
			}
			else if (action == UP ? ropeAt(-36) : ropeAt(-20) && !player.isStandingOnGround())
			{
				// the hands (28 px up) climb 8 px, only along the rope and never into the ground
				player.ropeClimbDir = dir;
			}
			else
			{
				return;
			}
			PlayerController.stateTimer = 0;
		}
		else if (action == UP)
		{
			if (state == 0)
			{
				if (player.isFacingWall(0))
				{
					enter(31, -1, 0);
				}
				else if (player.isFacingWall(1))
				{
					enter(32, -1, 0);
				}
				else if (player.isRopeAbove())
				{
					enter(14, 57, 1);
				}
				else
				{
					enter(33, -1, 0);
				}
			}
			else if (state == 2)
			{
				standUp();
			}
			else if (state == 32 || state == 24)
			{
				enter(25, -1, 1);
			}
			else if (state == 36)
			{
				enter(37, -1, 1);
			}
		}
		else if (action == DOWN)
		{
			if (state == 0)
			{
				if (player.isNearRope())
				{
					enter(18, 17, 0);
				}
				else if (!player.resolveWallCollision())
				{
					enter(23, -1, 1);
				}
				else
				{
					enter(15, -1, 0);
				}
			}
			else if (state == 11)
			{
				enter(30, -1, 1);
			}
			else if (state == 32 || state == 24 || state == 36)
			{
				enter(17, -1, 0);
			}
			else if (state == 34)
			{
				if (player.checkLedgeContact())
				{
					enter(38, -1, 1);
				}
				else
				{
					enter(39, -1, 0);
				}
			}
		}
		else if (action == FIRE)
		{
			if (state == 0)
			{
				enter(8, 27, 0);
			}
			else if (state == 8)
			{
				enter(9, 32, 0);
			}
			else if (state == 9)
			{
				enter(10, 35, 0);
			}
			else if (moving)
			{
				enter(101, -1, 0);
			}
			else if (state == 2 || state == 3)
			{
				enter(100, -1, 0);
			}
		}
	}

	protected void keyReleased(int keyCode)
	{
		if (actionLock == 1)
		{
			return;
		}
		int state = PlayerController.state;
		int action = getGameAction(keyCode);
		if (action == LEFT || action == RIGHT)
		{
			if (state == 1)
			{
				enter(111, -1, 0);
			}
			else if (state == 11)
			{
				enter(0, -1, 0);
			}
			else if (state == 3)
			{
				enter(2, -1, 0);
			}
			else if (state == 35)
			{
				enter(34, -1, 0);
			}
			else if (state == 40)
			{
				enter(39, -1, 0);
			}
		}
		else if (action == DOWN)
		{
			if (state == 2 || state == 3)
			{
				standUp();
			}
			else if (state == 39)
			{
				enter(34, -1, 0);
			}
		}
	}

	// up from a crouch, unless something is overhead
	private void standUp()
	{
		if (!player.isBlockedAbove())
		{
			enter(0, -1, 0);
		}
	}

	protected void paint(Graphics g)
	{
		if (world.tileSheet == null)
		{
			try
			{
				load();
			}
			catch (Exception e)
			{
				System.out.println("load " + e);
			}
		}

		world.moveCamera(cameraX, cameraY);

		// the light beams, with the point count each map's branch fills
		if (currentMap == 1)
		{
			world.drawOverlayShape(7, 0);
		}
		else if (currentMap == 2)
		{
			world.drawOverlayShape(32, 1);
			world.drawOverlayShape(9, 2);
		}
		else if (currentMap == 4)
		{
			world.drawOverlayShape(15, 1);
			world.drawOverlayShape(13, 2);
		}
		else if (currentMap == 5)
		{
			world.drawOverlayShape(6, 0);
		}

		int x = cameraX + PlayerController.offsetX;
		int y = cameraY + PlayerController.offsetY;
		for (int i = 0; i < LevelData.objects.length; i++)
		{
			// A pickup is drawn until taken, then rises for 30 ticks. It is taken standing at it, so
			// the checkpoint it makes is on the ground.
			short[] pickup = LevelData.objects[i];
			if (pickup[3] == 0)
			{
				world.drawSelectionIcons(pickup[1], pickup[2], pickup[0]);
				if (Math.abs(x - pickup[1]) < 16 && Math.abs(y - pickup[2]) < 4)
				{
					take(pickup, x, y);
				}
			}
			else if (pickup[4] < 30)
			{
				pickup[4]++;
				world.drawSelectionIconsOffset(pickup[1] - world.camX, pickup[2] - world.camY, pickup[0], pickup[4]);
			}
		}
		for (int i = 0; i < level.pathTable[chapter].length; i++)
		{
			short[] enemy = LevelData.enemies[level.pathTable[chapter][i]];
			if (enemy[3] != -1)
			{
				world.drawTile(-1, enemy[1], enemy[2], animFrame / 4 % 4, 0);
			}
		}

		player.updateState();

		for (int i = 0; i < bats.length; i++)
		{
			bats[i].update();
			bats[i].act();
			if (enabled == 1 && bats[i].checkDrop() == 1)
			{
				SoundManager.playSound(0);
			}
		}
		if (PlayerController.state == 44)
		{
			world.drawSparkles(x, y);
		}

		// health at 0 dies as the hazard tiles do; once the death has played a life is lost
		if (PlayerController.health <= 0 && PlayerController.state != 27)
		{
			if (enabled == 1)
			{
				SoundManager.playSound(6);
			}
			enter(27, 65, 1);
		}
		else if (PlayerController.state == 27 && PlayerController.stateTimer >= 30)
		{
			loseLife();
		}
		world.drawBorderIfReady();

		world.paint(g, 0, 0);

		elapsedTime = System.currentTimeMillis() - startTime;
		g.setColor(0);
		g.fillRect(0, 168, getWidth(), getHeight() - 168);
		g.setColor(0xFFFFFF);
		g.drawString("H" + PlayerController.health + " L" + lives + " S" + demonsKilled + " B" + bestScore
				+ " T" + elapsedTime / 1000, 2, 170, Graphics.TOP | Graphics.LEFT);
		animFrame++;
	}
}
