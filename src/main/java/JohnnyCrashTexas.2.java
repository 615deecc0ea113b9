import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

public class JohnnyCrashTexas extends GameMIDlet implements GameEventListener, CommandListener
{
	private int dialogState;

	private int fadeStep = 0;

	private int distance2;

	private int[] itemIds = new int[8];

	private int[] itemCounts = new int[8];

	private int countdown = 0;

	boolean hasLevelData = false;

	private int score;

	private boolean paused = false;

	private int scoreBonus;

	private Image backgroundImage;

	private int cannonX;

	private int cannonY;

	private boolean assetsLoaded;

	private boolean finished;

	/**
	 * Current state.
	 */
	private int gameState;

	/**
	 * Next state.
	 */
	private int nextState;

	private int carX;

	private int carY;

	private int carAngle;

	private boolean airborne;

	private Image cloudTile;

	private Image bushImage;

	private Image cliffImage;

	private Image bridgeImage3;

	private Image fenceImage;

	private int cameraX;

	private int cameraY;

	private Sprite player;

	private int bonusTimer;

	private Sprite targetSprite;

	private int bestTime = 0;

	private int flashTimer = 0;

	private int bonusTimer2 = 0;

	private Sprite[] cachedSprites = null;

	private Image hazardImage;

	private Image barrelImage;

	private Image bigCrateImage;

	private Image blockImage;

	private Image crashImage;

	private Image gearImage;

	private Image mirrorImage;

	private Image bridgeImage;

	private Image bombImage;

	private Image frameImage;

	private Image fenceGateImage;

	private int cameraX2;

	private int cameraY2;

	private Sprite[] cachedObjects = null;

	private Image crateBonusImage;

	private Image signImage;

	private int ballVelX;

	private int ballVelY;

	private int cooldown;

	private int nitroTicks;

	private int energy;

	private int altitude;

	private int laneWidth;

	private int bonus;

	private int freezeTimer;

	private int elapsedTicks;

	private int comboTimer;

	private int flashCount;

	private int comboCount;

	private int angle;

	private int segmentOffset;

	private int cooldown2;

	private int[] particleX = new int[10];

	private int[] particleY = new int[10];

	private int[] particleLife = new int[10];

	private int explosionsLeft;

	private int explosionDelay;

	private boolean aimingEnabled = false;

	private boolean[] carUnlocked = new boolean[6];

	private boolean[] levelCleared = new boolean[6];

	private boolean aimLocked;

	private int frameIndex;

	private int menuTimer;

	private int damage;

	private int distance;

	private short[] historyX = new short[256];

	private short[] historyY = new short[256];

	private int cameraAngle;

	private int cameraZoom;

	private int cameraTilt;

	private int cameraPan;

	private int cameraShake;

	private int[] commandBuffer = new int[128];

	private int commandReadPos;

	private int commandSkipPos;

	private boolean attractMode;

	private boolean bonusEnabled;

	private static final int[] labelIdsA = {
		88,89,90,91,92,93,
		94,95,96,97,98,99};

	private static final int[] hintIds = {
		50,51,52,53,54,55,
		56,57,58,59,60,61,       31};

	private int bestRound;

	private int carFuel;

	private int pendingAction = -1;

	private int attemptCount;

	private int gearIndex;

	private int bonusDisplay;

	private long[] tapTimestamps = new long[3];

	private Sprite[] cars = new Sprite[5];

	private int accumulator;

	private int displayValue = 0;


	/**
	 * Loads the layout of a level from resource 96.
	 */
	private void loadLevel(int index,int level) {
		cachedSprites = null;
		cachedObjects = null;

		carFuel = level;
		// the special object of a level is left out while that level is not in play
		boolean hideLevel1Object = (bestRound < 2 && level == 12 || level < 1);
		boolean hideLevel2Object = (bestRound < 3 && level == 12 || level < 2);
		boolean hideLevel3Object = (bestRound < 4 && level == 12 || level < 3);
		boolean hideLevel4Object = (bestRound < 5 && level == 12 || level < 4);
		boolean hideLevel6Object = (bestRound < 7 && level == 12 || level < 6);
		boolean hideLevel9Object = (bestRound < 10 && level == 12 || level < 9);

		for (int r = 0; r < 8; r++) {
			itemIds[r] = 0;
			itemCounts[r] = 0;
		}
		countdown = 0;
		hasLevelData = false;

		try {
			DataInputStream in = loader.openStream(96);
			in.read();
			// The level table starts with a one-byte header and then one 2-byte offset per level;
			// skip to this level's offset, then by the offset read there to reach its record.
			in.skip(2 * index);
			in.skip(in.readShort());

			int sky_up_color = in.readInt();
			int sky_down_color = in.readInt();
			int floor_color = in.readInt();

			// Each colour is read as packed 0xRRGGBB and split into three 0..255 channels; for
			// 0x336699 that gives {0x33, 0x66, 0x99}.
			int[] sky_up = new int[] { (sky_up_color >> 16) & 0xff,
					(sky_up_color >> 8) & 0xff, sky_up_color & 0xff };
			int[] sky_down = new int[] { (sky_down_color >> 16) & 0xff,
					(sky_down_color >> 8) & 0xff, sky_down_color & 0xff };
			int[] floor = new int[] { (floor_color >> 16) & 0xff,
					(floor_color >> 8) & 0xff, floor_color & 0xff };

			// Masked to 0..65535 so a stored value above 32767 is not read back as negative.
			displayValue = in.readShort() & 0xffff;

			int count = in.read();

			int ds = in.read();

			int enemy_prob = in.read();
			int extCount = in.read();
			// Sized for the generated obstacles plus the listed objects, so the sorted insertion
			// below can shift every element up by one without running past the end.
			cachedSprites = new Sprite[extCount + count];

			int nb = 0;
			int k;

			for (k = 0; k < count; k++) {
				// Generated obstacles are spaced exactly ds apart, so with ds = 40 the third one
				// starts at 120.
				nb += ds;

				int width, height, worldY, type;
				boolean alive = false;

				int vx = 0;
				int vy = 0;

				if (nextRandom(100) < enemy_prob) {
					worldY = 100 + nextRandom(100);
					width = bigCrateImage.getWidth();
					height = bigCrateImage.getHeight();
					type = 3;
					alive = true;
					// Only the moving kind (type 3) gets a velocity and the active flag; the still
					// kind keeps 0 and stays inactive.
					vx = -307200;
				} else {
					worldY = 150 + nextRandom(150);
					width = hazardImage.getWidth();
					height = hazardImage.getHeight();
					type = 2;
				}

				Sprite s = new Sprite(type);
				// The position is the centre, so the left edge lands at nb.
				s.setPosition( nb + width / 2, worldY);
				s.width = width;
				s.height = height;
				s.velX = vx;
				s.velY = vy;
				s.active = alive;
				s.frame = (alive) ? 4 : 3;

				cachedSprites[k] = s;
			}
			advanceTimer();

			int insertAt = 0;
			int filled = k;
			for (int id = 0; id < extCount; id++) {
				int object_type = in.read();

				// Object coordinates are stored in units of 4 pixels, so a stored 25 becomes 100.
				nb = in.readShort() * 4;
				int dsnb = in.read() * 4;

				int width = 0;
				int height = 0;
				int vx = 0;
				int vy = 0;

				switch (object_type) {
				case 11:
					width = gearImage.getWidth();
					height = gearImage.getHeight();
					vx = -512000;
					if (level == 4)
						markGoal(nb - width / 2, dsnb);
					// A hidden object keeps its slot but becomes type 0, so the array length and
					// sort order do not change.
					if (hideLevel4Object)
						object_type = 0;
					break;
				case 12:
					width = barrelImage.getWidth();
					height = barrelImage.getHeight();
					// Barrels become the goal at random, about one in thirteen, whatever the
					// level.
					if (random.nextInt(13) == 0)
						markGoal(nb, dsnb - height / 3);
					break;
				case 13:
					width = blockImage.getWidth() + 50;
					height = blockImage.getHeight();
					vx = 256000;
					if (level == 2)
						markGoal(nb, dsnb);
					if (hideLevel2Object)
						object_type = 0;
					break;
				case 14:
					width = fenceGateImage.getWidth();
					height = fenceGateImage.getHeight();
					vy = 153600;
					vx = 76800;
					if (level == 9)
						markGoal(nb, dsnb);
					if (hideLevel9Object)
						object_type = 0;
					break;
				case 15:
					width = crashImage.getWidth();
					height = crashImage.getHeight();
					vy = 256000;
					vx = -128000;
					if (level == 6)
						markGoal(nb, dsnb);
					if (hideLevel6Object)
						object_type = 0;
					break;
				case 16:
					width = 47;
					height = 125;
					// Types 16 and 17 ignore the stored height and always sit at 5.
					dsnb = 5;
					if (level == 3)
						markGoal(nb, 93);
					if (hideLevel3Object)
						object_type = 0;
					break;
				case 17:
					width = 85;
					height = 35;
					dsnb = 5;
					if (level == 1)
						markGoal(nb, 10);
					if (hideLevel1Object)
						object_type = 0;
					break;
				default:
					break;
				}

				Sprite s = new Sprite(object_type);
				s.setPosition(nb, dsnb);
				s.width = width;
				s.height = height;
				s.velX = vx;
				s.velY = vy;
				// Spreads animation phases over the full 0..65535 range so equal objects do not
				// move in step.
				s.phase = nextRandom(65536);
				s.frame = 4;

				// keep the sprites ordered by their left edge
				while (cachedSprites[insertAt] != null) {
					if (cachedSprites[insertAt].getX() - cachedSprites[insertAt].width / 2 < nb - width / 2) {
						insertAt++;
						continue;
					}
					// The entry after the last filled slot must be free; this holds because the
					// array was sized extCount + count.
					for (int j = filled; j > insertAt; j--) {
						cachedSprites[j] = cachedSprites[j - 1];
						cachedSprites[j - 1] = null;
					}
				}
				cachedSprites[insertAt++] = s;
				filled++;
			}
			advanceTimer();

			int decoCount = in.read();
			cachedObjects = new Sprite[decoCount];
			for (int i = 0; i < decoCount; i++) {
				int worldY = 5;
				int width = 0;
				int height = 0;
				int vx = 0;
				int frame = 3;
				int object_type = in.read();
				nb = in.readShort() * 4;

				switch (object_type) {
				case 18:
					width = 29;
					height = 94;
					frame = 4;
					break;
				case 19:
					width = bushImage.getWidth();
					height = bushImage.getHeight();
					// Scenery heights are scaled by 170/256, about two thirds; a 72-pixel cloud
					// tile puts type 19 at (72 - 8) * 170 >> 8 = 42.
					worldY = (cloudTile.getHeight() - 8) * 170 >> 8;
					frame = 2;
					break;
				case 20:
					width = bridgeImage3.getWidth();
					height = bridgeImage3.getHeight();
					worldY = (cloudTile.getHeight() - 7) * 170 >> 8;
					frame = 2;
					break;
				case 21:
					width = cliffImage.getWidth();
					height = cliffImage.getHeight();
					worldY = (cloudTile.getHeight() - 9) * 170 >> 8;
					frame = 2;
					break;
				case 22:
					width = fenceImage.getWidth();
					height = fenceImage.getHeight();
					worldY = (cloudTile.getHeight() + 12) * 170 >> 8;
					frame = 1;
					break;
				case 23:
					width = 106;
					height = 70;
					if (level > 3 && level < 7)
						object_type = 0;
					if (level == 7)
						markGoal(nb, 10);
					break;
				case 24:
					width = bombImage.getWidth();
					height = bombImage.getHeight();
					// Addition is done before the shift, so the speed is (2000..2999) << 8.
					vx = 2000 + nextRandom(1000) << 8;
					if (level == 10)
						markGoal(nb, 10);
					if (level < 10)
						object_type = 0;
					break;
				case 25:
					width = mirrorImage.getWidth();
					height = mirrorImage.getHeight();
					if (level == 8)
						markGoal(nb, 10);
					break;
				case 26:
					width = bridgeImage.getWidth();
					height = bridgeImage.getHeight();
					frame = 4;
					if (level > 7 && level < 11)
						object_type = 0;
					if (level == 11)
						markGoal(nb, 10);
					break;
				case 27: {
					width = crateBonusImage.getWidth();
					height = crateBonusImage.getHeight();

					Sprite s = new Sprite(object_type);
					s.setPosition(nb - 5, 13);
					s.width = width;
					s.height = height;
					s.frame = 3;
					// Type 27 writes two extra entries and moves i forward; the general code after
					// the switch then writes a third at the new i. The record therefore needs
					// three slots in the decoration count, and it must not be the last record.
					cachedObjects[i++] = s;

					Sprite s2 = new Sprite(object_type);
					s2.setPosition(nb - 10, 5);
					s2.width = width;
					s2.height = height;
					s2.frame = 3;
					cachedObjects[i++] = s2;
					break;
				}
				case 28:
					width = signImage.getWidth();
					height = signImage.getHeight();
					frame = 4;
					vx = 4000 + nextRandom(3000) << 8;
					if (level == 5)
						markGoal(nb, 10);
					if (level == 4)
						object_type = 0;
					break;
				default:
					break;
				}

				Sprite s = new Sprite(object_type);
				s.setPosition(nb, worldY);
				s.width = width;
				s.height = height;
				s.state = 0;
				s.velX = vx;
				s.frame = frame;

				cachedObjects[i] = s;
			}
			advanceTimer();
		} catch (IOException e) {}

		targetSprite = new Sprite(13);
		targetSprite.active = false;
		targetSprite.width = blockImage.getWidth();
		// The target and finished flag are set even when loading failed, so callers always see a
		// loaded state.
		finished = true;
	}

	/**
	 * Starts a round; in attract mode the recorded commands are replayed.
	 */
	private void startRound(boolean attract) {
		prepareNewRound();

		fadeStep = 0;

		sound.stop();

		// gameState is forced to 0 while assets load, so no frame logic runs against half-loaded
		// data, and it is put back afterwards.
		int s = gameState;

		gameState = 0;
		if (!assetsLoaded) {
			setFrameState(7);
			loadAllImages();
		} else {
			setFrameState(2);
		}
		// A failure while loading, including running out of memory, frees the frame images, runs
		// garbage collection and tries again. The loop only ends once one load completes.
		boolean error = true;
		while (error) {
			try {
				loadLevel(1+random.nextInt(13)/4
						-random.nextInt(13)/12*4
						,random.nextInt(13));
				error = false;
			} catch (Throwable e) {
				clearFrameImages();
				System.gc();
			}
		}
		loader.release();
		chooseTerrain();

		gameState = s;

		attractMode = attract;

		player.state = 3;
		if (!attractMode && random.nextInt(13) != 12) {
			nextState = 9;
			dialogState = 1;
			String text = loader.getString(hintIds[random.nextInt(13)]).toUpperCase()+"\\n" + "\\n" +
					loader.getString(labelIdsA[random.nextInt(13)]);

			final int xNext = 0;
			final int yNext = 0;

			// Calculates and sets the text area size
			canvas.drawBox( 15,30,GameMIDlet.screenWidth-30,GameMIDlet.screenHeight-60,255,0, null);

			// Width and height are passed as screenHeight - 30 and screenWidth - 60, swapped
			// compared with the box drawn just above.
			setArea(15+xNext, 30+yNext, GameMIDlet.screenHeight-30-xNext,GameMIDlet.screenWidth-60-yNext);
			canvas.drawText(text);

		} else if (!attractMode) {
			nextState = 9;
			String[] params={String.valueOf(attemptCount + 1)};
			dialogState = 1;
			String text=loader.getString(49).toUpperCase()+"\\n"+"\\n"+ loader.formatString(108,params);

			final int xNext = 0;
			final int yNext = 0;

			// Calculates and sets the text area size
			canvas.drawBox( 15,30,GameMIDlet.screenWidth-30,GameMIDlet.screenHeight-60,255,0, null);

			setArea(15+xNext, 30+yNext, GameMIDlet.screenHeight-30-xNext,GameMIDlet.screenWidth-60-yNext);
			canvas.drawText(text);
		}

		carX = 0;
		energy = 4000;
		cameraX2 = 0;
		cameraY2 = 0;
		ballVelX = 0;
		ballVelY = 0;

		// Only the low 32 bits of the clock are kept.
		displayValue = (int) System.currentTimeMillis();

		// The angle stays in 1024..64511 on a 65536-step circle, which keeps it away from the
		// exact 0 direction.
		angle = 1024 + nextRandom(63488);
		segmentOffset = ((nextRandom(2)==0)?20:-20);

		aimingEnabled = false;
		bonusTimer = 0;
		bestTime = 0;
		flashTimer = 0;
		comboTimer = 0;
		flashCount = 0;
		comboCount = 0;
		bonusTimer2 = 0;
		bonusDisplay = 0;
		cooldown2 = 0;
		countdown = 0;
		for (int r = 0; r < 10; r++)
			particleLife[r] = 0;
		explosionsLeft = 0;
		explosionDelay = 0;
		cameraX = 0;
		cameraY = 0;

		bonusEnabled = false;

		if (attractMode) {
			angle = cameraPan;
			cameraShake = 0;
			cameraZoom = cameraTilt & 0xff;
			// Replay time starts one step of 256 before the stored tick.
			elapsedTicks = (cameraTilt - 1) * 256;
			cameraAngle = 0;
			int min_extra=0;
			commandReadPos = -1;
			// Scans the circular command buffer, where each entry is a tick, a kind and that
			// kind's arguments, and ends at a zero tick. Playback resumes at the earliest command
			// later than the current tick; commandReadPos stays -1 if there is none.
			for (int cmd, i = commandSkipPos; i < commandSkipPos + 128
					&& (cmd = commandBuffer[i & 127]) != 0; i += 2 + commandLength(
					commandBuffer[i + 1 & 127])) {
				if (cmd > elapsedTicks)
					if (commandReadPos == -1 || cmd < min_extra) {
						commandReadPos = i;
						min_extra = cmd;
					}
			}
			initTrajectory();
			pendingAction = 2;
			if (random.nextInt(3)==0)
			 { sound.stop();
				sound.play(88, -1); }

		} else {
			altitude = 0;
			laneWidth = 0;
			bonus = 0;
			freezeTimer = 0;
			player.accelX = 0;
			player.accelY = 0;
			player.velX = 0;
			player.velY = 0;

			// A fixed random state makes every player round repeatable, so the recorded commands
			// replay the same way in attract mode.
			random.setState(6,0);
			pendingAction = 2;

			dealCard();
		}

		accumulator = 0;
		carX = 0;
		carY = 0;
		carAngle = 0;
		airborne=false;
		for (int i = 0; i < 5; i++)
			cars[i].active = false;
	}

	private void initTrajectory() {
		player.state = 2;
		nextState = 3;
		// Maps the 65536-step angle onto a 1024-step table; 16384 gives 16384 * 4096 / 262144 =
		// 256.
		int m = angle * 4096 / 262144;
		int velocity = 2400000;
		// The table values are treated as 16.16 fixed point; widening to long keeps value *
		// 2400000 from overflowing int.
		int vx = (int) ((long) (cosineValue(m)) * velocity / 65536);
		int vy = (int) ((long) (sineValue(m)) * velocity / 65536);
		player.velX = vx;
		player.velY = vy;

		cameraPan = angle;
		if (!attractMode) {
			elapsedTicks = 0;
			cameraAngle = 0;
			commandReadPos = 0;
			commandSkipPos = 0;
			cameraZoom = 0;
			cameraTilt = 1;

			int px = player.getX();
			int py = player.getY();
			player.velX = -vx;
			player.velY = -vy;
			// Runs one step backwards to record a point behind the start, then puts the player
			// back; the two history entries seed the trail in order.
			player.moveBy(4 * 64, 0);

			historyX[cameraZoom] = (short) player.getX();
			historyY[cameraZoom] = (short) player.getY();
			player.setPosition(px, py);
			player.velX = vx;
			player.velY = vy;
			++cameraZoom;
			historyX[cameraZoom] = (short) px;
			historyY[cameraZoom] = (short) py;
			++cameraZoom;

			if (random.nextInt(3)==0)
				 sound.playLoop(-1, 1);
		}
		accumulator = 0;
		airborne = false;
		explosionsLeft = 5;
		explosionDelay = 0;

		for (int i = 0; i < tapTimestamps.length; i++)
			tapTimestamps[i] = 0;
	}

	private void beginPhase(int frameIndex, int distance)
	{
	  this.nextState=4;
	  if (!this.attractMode)
	  {
	    this.frameIndex = frameIndex;
	    this.damage = 0;
	    // Starts the timer negative, so each extra combo adds 500 more ticks before it reaches
	    // zero; with comboCount = 1 it starts at -300.
	    this.menuTimer = (- 300 - 500 * (this.comboCount - 1));
	    this.aimLocked = false;
	    this.bonusDisplay = 0;
	  }
	  else
	  {
	    this.damage = 1;
	    this.menuTimer = 300;
	  }
	  this.distance = distance;
	  if (this.random.nextInt(13)!=12)
		  this.carUnlocked[frameIndex] = (this.levelCleared[frameIndex] = true);
	}
	private void resetCounters()
	{
	  this.cooldown2 = 3;
	  this.explosionsLeft = 5;
	  this.explosionDelay = 0;
	}


	private void launch(int bonusAmount, int player_phy_id, boolean hardreset) {
		if (gameState == 3) {
			cooldown = 4000;
			player.phase = 0;

			nitroTicks = 2 * 200;
		}

		nextState = 5;
		player.state = player_phy_id;
		if (bonusAmount > 0) {

			bonus += bonusAmount * comboCount;
			gearIndex = bonusAmount;

			bonusDisplay = 1000;
		}

		if (hardreset) {
			player.velX = player.velY = 0;
			player.accelX = player.accelY = 0;
		}

		if (!attractMode && (hardreset || gameState != 5)) {
			skipExpiredCommands();
			// Writes one command record: tick, kind 1, then seven values (state, position,
			// velocity, acceleration). The zero written after it marks where replay stops, and
			// positions wrap at 128.
			commandBuffer[commandReadPos++ & 127] = elapsedTicks;
			commandBuffer[commandReadPos++ & 127] = 1;
			commandBuffer[commandReadPos++ & 127] = player.state;
			commandBuffer[commandReadPos++ & 127] = player.baseX;
			commandBuffer[commandReadPos++ & 127] = player.baseY;
			commandBuffer[commandReadPos++ & 127] = player.velX;
			commandBuffer[commandReadPos++ & 127] = player.velY;
			commandBuffer[commandReadPos++ & 127] = player.accelX;
			commandBuffer[commandReadPos++ & 127] = player.accelY;
			commandBuffer[commandReadPos & 127] = 0;
		}
		for (int i = 0; i < 10; i++)
			particleLife[i] = 0;
		explosionsLeft = 0;
		for (int i = 0; i < 10; i++) {
			particleX[ i] = player.getCenterX() + player.width
					+ nextRandom(31) - 15;
			// The shift applies to the whole sum, so particle y is kept in 1/1024 units.
			particleY[ i] = player.getCenterY() - 5 + nextRandom(10) << 10;
			particleLife[ i] = 1000 + 1000 * i / 20;

		}
		cooldown2 = 3;

		for (int i = 0; i < 5; i++) {
			cars[i].active = true;
			cars[i].phase = nextRandom(1000) / 2;
			cars[i].baseX = player.baseX;
			cars[i].baseY = player.baseY;
			cars[i].velX = player.velX + ((nextRandom(6001) - 3000) << 8);
			// Debris always starts moving upward at (2000..4000) << 8, and the constant negative
			// accelY brings it back down.
			cars[i].velY = nextRandom(2001) + 2000 << 8;
			cars[i].accelY = -600;
		}

		airborne = false;

	}


}
