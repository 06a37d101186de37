/*
 * The level tables. enemies rows are {type, x, y, column 3, column 4, column 5, column 6}: type
 * 20 is a bar (y its height, column 3 its thickness), type 10 a bat cluster (columns 3 and 4 its
 * range, column 5 its chapter) and type 1 a path enemy (column 3 is -1 once the shot hits it).
 * objects rows are the pickups {icon, x, y, taken, rise, 0, 0}. Only chapter 5 has a level; the
 * other chapters are empty. Building a LevelData sets every table back to the level's start.
 */
public class LevelData
{
	public static short[][] enemies;
	public static short[][] objects;
	public static short[][] stageStats = new short[6][8];
	public static short[] totals = new short[4];
	public static byte unlockFlag;

	/**
	 * Per chapter, the bars {x1, x2, 0, enemy row, flag}; the flag is set while the player is on
	 * or under the bar.
	 */
	public short[][][] spawnTable;
	/**
	 * Per chapter, the enemy rows of its path enemies; entries of 0 or less are never tested.
	 */
	public short[][] pathTable;
	/**
	 * The enemy row that state 7 pushes.
	 */
	public int row;

	public LevelData()
	{
		enemies = new short[][] {
			{0, 0, 0, 0, 0, 0, 0},
			{1, 120, 96, 0, 0, 0, 0},
			{20, 520, 108, 0, 0, 0, 0},
			{10, 1200, 100, 100, 90, 5, 0}
		};
		objects = new short[][] {
			{0, 80, 152, 0, 0, 0, 0},
			{1, 240, 152, 0, 0, 0, 0},
			{2, 1400, 152, 0, 0, 0, 0}
		};
		short[][] none = {};
		spawnTable = new short[][][] {none, none, none, none, none, {{520, 600, 0, 2, 0}}, none};
		pathTable = new short[][] {{}, {}, {}, {}, {}, {1}, {}};
	}
}
