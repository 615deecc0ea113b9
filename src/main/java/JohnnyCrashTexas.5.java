import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

public class JohnnyCrashTexas extends GameMIDlet implements GameEventListener,
		CommandListener {
	private int keyState;
	private boolean dirty = false;
	private int dialogState;
	private int resultMode = 0;

	private int distance2;
	private int itemCounts[] = new int[8];
	private int score;
	private boolean paused = false;

	private Image backgroundImage;
	private int counter;

	private static final int MAX_PLAYERS = 4;

	private Command backCommand = null;
	private Command okCommand;
	private Command cancelCommand;
	private Command continueCommand;
	private boolean ready;

	private static final int E_PLAY = 3;

	private int gameState;

	private int nextState;

	private int carX, carAngle;

	private Image groundImage2;
	private int cameraX;
	private Sprite player;
	private int bonusTimer;

	private int bonusCount = 0;

	private Sprite targetSprite;

	private int bestTime = 0;
	private int flashTimer = 0;
	private Image blockImage;
	private int altitude;
	private int laneWidth;
	private int bonus;
	private int totalScore;
	private int elapsedTicks;
	private int freezeTimer;
	private int comboTimer;
	private int comboCount;

	private Image barrierImage;
	private boolean aimingEnabled = false;
	private int aimX;
	private int aimY;
	private int crashTimer;
	private boolean crashed;
	private int hudBaseY = GameMIDlet.screenHeight - 66;
	private int[] commandBuffer = new int[128];
	private int commandReadPos;
	private int lastScreen;
	private boolean[] checkpointHit;
	private boolean bonusEnabled;
	private static final int hintIds[] = { 50, 51, 52, 53, 54, 55, 56, 57, 58,
			59, 60, 61, 31 };
	private static final int pointValues[] = { 3000, 4000, 5000, 6000, 7000,
			8000, 9000, 10000, 11000, 12000, 13000, 14000, 20000 };
	private static final int difficultyLevels[] = { 2, 5, 6, 7, 7, 7, 7, 7, 6,
			5, 4, 1 };

	private int[] bestScores2 = new int[12];
	private int bestRound;

	private int pendingAction = -1;

	private int attemptCount;

	private int[] playerSlots = new int[MAX_PLAYERS];

	private int bestScore;
	private int bestIndex;
	private int gearIndex;

	private int bonusDisplay;
	private int areaX;
	private int areaY;
	private int areaWidth;
	private int areaHeight;

	private void resolveHit(Sprite sprite, int i) {
		int overlap = (distance2 - 20) / 20;
		overlap = Math.max(0, overlap);
		overlap = Math.min(overlap, player.width / 2);
		int px = player.getCenterX() - (player.width + overlap) / 2;
		int py = player.getCenterY() - (player.height + overlap) / 2;
		int pw = player.width + overlap;
		int ph = player.height + overlap;
		int sx = sprite.getCenterX() - sprite.width / 2;
		int sy = sprite.getCenterY() - sprite.height / 2;
		int sw = sprite.width;
		int sh = sprite.height;
		int type = sprite.type;
		int row = i;
		// Outside the play state only types 27 and 24 can still collide; every other type falls
		// through to the default branch and does nothing.
		if (gameState != E_PLAY && (type != 27) && (type != 24)) {
			type = 0;
		}
		// A pickup's hit zone is grown by overlap, derived from distance2: 120 gives (120 - 20) /
		// 20 = 5 extra pixels, never below 0 and never more than half the player width. The grown
		// box stays centred on the player.
		switch (type) {
		case 3:
			if (overlaps(px, py, pw, ph, sx, sy, sw, sh)) {
				updateMultiplier();
				sprite.speedX = player.speedX * 3 / 4;
				sprite.spin = -685;
				sprite.active = false;
				player.speedX += 1000 * 100;
				skipExpiredCommands();
				// commandBuffer is a ring of 128 ints, so every index is masked with & 127. Each
				// record starts with the tick and an event code, then the row. The trailing 0 is
				// written without advancing commandReadPos, so it marks the end and the next
				// record overwrites it.
				commandBuffer[commandReadPos++ & 127] = elapsedTicks;
				commandBuffer[commandReadPos++ & 127] = 12;
				commandBuffer[commandReadPos++ & 127] = row;
				commandBuffer[commandReadPos & 127] = 0;

				// The score gain scales with the combo set by updateMultiplier just above. For
				// example, a combo of 3 adds 100 * 3 = 300.
				laneWidth += (100 * comboCount);
				gearIndex = 100;
				bonusDisplay = 1000;
				if (Options.get(3) == 0) {
					sound.playEffect(-1, 1);
				}
			}

			break;
		case 11:
			if (overlaps(px, py, pw, ph, sx + sw / 8, sy + sh / 8, sw * 3
					/ 4, sh * 3 / 4)) {
				updateMultiplier();
				sprite.active = false;
				// beginPhase takes the same base value that is multiplied into laneWidth, so 800
				// with a combo of 2 adds 1600.
				beginPhase(3, 800);
				laneWidth += (800 * comboCount);
				sprite.speedX = 2 * -64000;
				sprite.speedY = -1536000;
				resetCounters();
				player.speedX += 1000 * 200;
				sprite.time = 0;
				skipExpiredCommands();
				commandBuffer[commandReadPos++ & 127] = elapsedTicks;
				commandBuffer[commandReadPos++ & 127] = 6;
				commandBuffer[commandReadPos++ & 127] = row;
				commandBuffer[commandReadPos & 127] = 0;
				if ((Options.get(13) == 4) && (comboCount > 1)) {
					bonusEnabled = true;
				}
				if (Options.get(3) == 0) {
					sound.playEffect(-1, 1);
				}
			}

			break;
		case 12:

			overlap = sw * 2 / 3;
			if (overlaps(px, py, pw, ph, sx - overlap, sy - sh * 2, sw, sh * 3)) {
				aimX = sprite.getCenterX();
				aimY = sprite.getCenterY();
				aimingEnabled = true;
				crashTimer = 0;
				crashed = false;
				sprite.active = false;
			}

			break;
		case 13:
			overlap = blockImage.getWidth();
			if (overlaps(px, py, pw, ph, sprite.getCenterX() - overlap / 2, sy, overlap,
					sh)) {
				updateMultiplier();
				sprite.active = false;
				sprite.spin = -1200;
				bonusCount = 50 * 30;
				targetSprite.active = true;
				beginPhase(1, 600);
				laneWidth += (600 * comboCount);
				// The inner += changes speedY before Math.min runs, so the result is capped at
				// 150000 however large the boost would make it.
				player.speedY = Math.min(15 * 10000, player.speedY += 30 * 10000);
				player.speedX += 1000 * 200;
				player.spin += 1000 * 20;
				skipExpiredCommands();
				commandBuffer[commandReadPos++ & 127] = elapsedTicks;
				commandBuffer[commandReadPos++ & 127] = 8;
				commandBuffer[commandReadPos++ & 127] = row;
				commandBuffer[commandReadPos & 127] = 0;
				if (Options.get(13) == 2) {
					bonusEnabled = true;
				}
				if (Options.get(3) == 0) {
					sound.playEffect(-1, 1);
				}
			}

			break;
		case 14:
			if (overlaps(px, py, pw, ph, sx + sw / 8, sy - 2 * sh / 3,
					sw * 3 / 4, 3 * sh / 4)) {
				updateMultiplier();
				sprite.active = false;
				beginPhase(5, 1000);
				laneWidth += (1000 * comboCount);
				sprite.speedY = sprite.speedY * 3 / 2;
				player.time = 0;
				sprite.speedX = sprite.speedX / 2;
				resetCounters();
				player.speedY += 1000 * 200;
				skipExpiredCommands();
				commandBuffer[commandReadPos++ & 127] = elapsedTicks;
				commandBuffer[commandReadPos++ & 127] = 9;
				commandBuffer[commandReadPos++ & 127] = row;
				commandBuffer[commandReadPos & 127] = 0;
				if (Options.get(13) == 9) {
					bonusEnabled = true;
				}
				if (Options.get(3) == 0) {
					sound.playEffect(-1, 1);
				}
			}

			break;
		case 15:
			if (overlaps(px, py, pw, ph, sx, sy, sw, sh)) {
				updateMultiplier();
				sprite.active = false;
				laneWidth += (900 * comboCount);
				bonusTimer = 50 * 60;
				beginPhase(4, 900);
				resetCounters();
				player.speedY = 50 * 40000;
				player.speedX = 50 * 30000;
				player.y = sprite.y + sh * 150;
				player.x = sprite.x;
				skipExpiredCommands();
				commandBuffer[commandReadPos++ & 127] = elapsedTicks;
				// This record, and the one for event 17, holds only the tick and the code, with no
				// row and no 0 terminator.
				commandBuffer[commandReadPos++ & 127] = 10;
				if (Options.get(13) == 6) {
					bonusEnabled = true;
				}
				if (Options.get(3) == 0) {
					sound.playEffect(-1, 1);
				}
			}

			break;
		case 16: {
			int cy = sprite.getCenterY();
			// The sprite.active check is needed because this branch can run for a sprite already
			// used; its else branch may still fire on such a sprite.
			if (overlaps(px, py, pw, ph, sx, cy, sw / 2, sh) && sprite.active) {
				updateMultiplier();
				recordSample();
				sprite.active = false;
				sprite.time = 0;
				player.setPosition(sx + sw / 4, py);
				launch(350, 6, true);
				skipExpiredCommands();
				commandBuffer[commandReadPos++ & 127] = elapsedTicks;
				commandBuffer[commandReadPos++ & 127] = 11;
				commandBuffer[commandReadPos++ & 127] = row;
				commandBuffer[commandReadPos & 127] = 0;
				if (Options.get(3) == 0) {
					sound.playEffect(-1, 1);
				}
			} else {
				// The lower zone is live only while sprite.time % 2000 lies strictly between 400
				// and 1600, and only once flashTimer has run down below 1. Setting flashTimer to
				// 2500 blocks a repeat until then.
				if (overlaps(px, py, pw, ph, sx + (sw >> 2), cy + sh, sw >> 1, 35)
						&& (flashTimer < 1) && (sprite.time % 2000) > 400
						&& (sprite.time % 2000) < 1600) {
					updateMultiplier();
					flashTimer = 50 * 50;
					laneWidth += (700 * comboCount);
					bonusTimer = 20 * 150;
					beginPhase(2, 700);
					player.speedY = 20000 * 50;
					player.speedX = 50 * 28000;
					// On round 3, before the bonus is unlocked, this hit also opens a message
					// dialog.
					if ((bestRound == 3) && !bonusEnabled) {
						dialogState = 4;
						showMessage(Resources.getString(125));
					}
					skipExpiredCommands();
					commandBuffer[commandReadPos++ & 127] = elapsedTicks;
					commandBuffer[commandReadPos++ & 127] = 17;

					if (Options.get(13) == 3) {
						bonusEnabled = true;
					}
					if (Options.get(3) == 0) {
						sound.playEffect(-1, 1);
					}
				}
			}

			break;
		}
		case 17:
			// Type 17 can only be hit while the player is in state 2.
			if ((player.state == 2) == true) {
				if (sprite.active
						&& overlaps(px, py, pw, ph, sx + sw / 8, sy + sh / 3,
								3 * sw / 4, sh)) {
					updateMultiplier();
					sprite.active = false;
					laneWidth += (500 * comboCount);
					bestTime = 50 * 40;
					beginPhase(0, 500);
					// speedX is raised to at least 350000 before doubling, so it ends at 700000 or
					// more. speedY is flipped and halved, then held at no less than 500000.
					player.speedX = Math.max(player.speedX, 350000);
					player.speedX = player.speedX * 2;
					player.speedY = player.speedY / -2;
					player.speedY = Math.max(player.speedY, 10 * 50000);
					player.y = player.y * 4 / 3;
					skipExpiredCommands();
					commandBuffer[commandReadPos++ & 127] = elapsedTicks;
					commandBuffer[commandReadPos++ & 127] = 18;
					commandBuffer[commandReadPos++ & 127] = row;
					commandBuffer[commandReadPos & 127] = 0;
					if (Options.get(13) == 1) {
						bonusEnabled = true;
					}
					if (Options.get(3) == 0) {
						sound.playEffect(-1, 1);
					}
				}
			}

			break;
		case 18: {
			int cy = sprite.getCenterY();
			overlap = 5 * sh / 6;
			// Only the right half of the player box (px + pw / 2, width pw / 2) is tested against
			// this sprite.
			if (overlaps(px + pw / 2, py, pw / 2, ph, sx, cy, sw,
					overlap) && sprite.active) {
				updateMultiplier();

				recordSample();
				sprite.active = false;
				sprite.time = 0;
				player.setPosition(sx - sw / 4, py);
				launch(250, 6, true);
				skipExpiredCommands();
				commandBuffer[commandReadPos++ & 127] = elapsedTicks;
				commandBuffer[commandReadPos++ & 127] = 13;
				commandBuffer[commandReadPos++ & 127] = row;
				commandBuffer[commandReadPos & 127] = 0;
				if (Options.get(3) == 0) {
					sound.playEffect(-1, 1);
				}
			} else {
				if (overlaps(px, py, pw, ph, sx - sw / 4, cy + overlap, sw / 3,
						sh / 3 + 2)) {
					updateMultiplier();
					sprite.active = false;
					player.time = 0;
					sprite.time = 0;
					resetCounters();
					player.speedY = 40000 * 10;
					player.speedX = 40000 * 55;
					player.setPosition(sx - sw / 8, cy + sh);
					laneWidth += (50 * 10 * comboCount);
					gearIndex = 50 * 10;
					bonusDisplay = 1000;
					skipExpiredCommands();
					commandBuffer[commandReadPos++ & 127] = elapsedTicks;
					commandBuffer[commandReadPos++ & 127] = 14;
					commandBuffer[commandReadPos++ & 127] = row;
					commandBuffer[commandReadPos & 127] = 0;

					if (Options.get(3) == 0) {
						sound.playEffect(-1, 1);
					}
				}
			}

			break;
		}
		case 23:
			if (overlaps(px, py, pw, ph, sx + sw / 4, sy, sw * 2 / 3, sh * 4
					/ 3)) {
				updateMultiplier();

				recordSample();
				sprite.time = 0;
				player.setPosition(sx + sprite.width / 3, sy + 2 * sprite.height / 3);
				launch(600, 4, true);
				player.speedX = 50 * 30000;
				skipExpiredCommands();
				commandBuffer[commandReadPos++ & 127] = elapsedTicks;
				commandBuffer[commandReadPos++ & 127] = 16;
				commandBuffer[commandReadPos++ & 127] = row;
				commandBuffer[commandReadPos & 127] = 0;
				if (Options.get(3) == 0) {
					sound.playEffect(-1, 1);
				}
				sprite.active = false;

				if (Options.get(13) == 7) {
					bonusEnabled = true;
				}
			}

			break;
		case 24: {
			int cy = sprite.getCenterY();
			if (overlaps(px + pw / 2, py, pw / 2, ph, sx, cy, sw,
					sh) && sprite.active) {
				updateMultiplier();
				recordSample();
				sprite.active = false;
				sprite.speedX = 0;
				sprite.frame = 4;

				player.setPosition(sx + sw / 2, sh);
				launch(800, 5, true);
				skipExpiredCommands();
				commandBuffer[commandReadPos++ & 127] = elapsedTicks;
				commandBuffer[commandReadPos++ & 127] = 15;
				commandBuffer[commandReadPos++ & 127] = row;
				commandBuffer[commandReadPos & 127] = 0;
				if (Options.get(13) == 10) {
					bonusEnabled = true;
				}
				if (Options.get(3) == 0) {
					sound.playEffect(-1, 1);
				}
			}

			break;
		}
		case 25: {
			int cy = sprite.getCenterY();
			if (overlaps(px + pw / 2, py, pw / 2, ph, sx + sw / 6, cy,
					2 * sw / 3, 5 * sh / 6)
					&& sprite.active) {
				updateMultiplier();

				recordSample();

				player.setPosition(sx, cy + sh / 2);
				sprite.active = false;
				launch(700, 5, true);
				skipExpiredCommands();
				commandBuffer[commandReadPos++ & 127] = elapsedTicks;
				commandBuffer[commandReadPos++ & 127] = 2;
				commandBuffer[commandReadPos++ & 127] = row;
				commandBuffer[commandReadPos & 127] = 0;
				if (Options.get(13) == 8) {
					bonusEnabled = true;
				}
				if (Options.get(3) == 0) {
					sound.playEffect(-1, 1);
				}
			}

			break;
		}
		case 26: {
			int cy = sprite.getCenterY();
			if (overlaps(px, py, pw, ph, sx, cy, 3 * sw / 4, sh)
					&& sprite.active) {
				updateMultiplier();
				recordSample();
				sprite.active = false;

				player.setPosition(sx + 1, cy + 3 * sh / 4);

				launch(900, 7, true);
				skipExpiredCommands();
				commandBuffer[commandReadPos++ & 127] = elapsedTicks;
				commandBuffer[commandReadPos++ & 127] = 3;
				commandBuffer[commandReadPos++ & 127] = row;
				commandBuffer[commandReadPos & 127] = 0;
				if (Options.get(13) == 11) {
					bonusEnabled = true;
				}
				if (Options.get(3) == 0) {
					sound.playEffect(-1, 1);
				}
			}

			break;
		}
		case 27:
			if (overlaps(px, py, pw, ph, sx, sy, sw, sh) && sprite.active) {
				updateMultiplier();
				recordSample();
				sprite.spin = -1200;
				// The knocked sprite's vertical speed is the smaller of a randomised value based
				// on its y and the player's forward or upward speed. It then loses a fifth of the
				// player's speedY.
				sprite.speedY = Math.min((4 + nextRandom(4) + sy) * 1024 * 50,
						Math.max(player.speedX, -player.speedY));
				sprite.speedY -= player.speedY / 5;
				sprite.active = false;
				player.speedX /= 2;
				player.speedY = Math.min(player.speedY, 0);
				sprite.speedX = (5 + nextRandom(10)) * player.speedX / 8;
				launch(100, 2, false);
				skipExpiredCommands();
				commandBuffer[commandReadPos++ & 127] = elapsedTicks;
				commandBuffer[commandReadPos++ & 127] = 5;
				commandBuffer[commandReadPos++ & 127] = row;
				// This record carries two more words, the sprite's new speeds, ahead of the 0
				// terminator, so readers must expect six entries for code 5.
				commandBuffer[commandReadPos++ & 127] = sprite.speedX;
				commandBuffer[commandReadPos++ & 127] = sprite.speedY;
				commandBuffer[commandReadPos & 127] = 0;
				if (Options.get(3) == 0) {
					sound.playEffect(-1, 1);
				}
			}
			break;
		case 28: {
			int cy = sprite.getCenterY();
			if (overlaps(px, py, pw, ph, sx, cy, 4 * sw / 5, sh)
					&& sprite.active) {
				updateMultiplier();
				recordSample();
				player.setPosition(sx + sw / 3, cy + 3 * sh / 4);
				sprite.speedX = 0;
				sprite.active = false;
				launch(500, 4, true);
				// Here the record is written after the sound, unlike the other cases; the order
				// within commandBuffer is unchanged.
				sprite.time = 0;
				if (Options.get(13) == 5) {
					bonusEnabled = true;
				}
				if (Options.get(3) == 0) {
					sound.playEffect(-1, 1);
				}

				skipExpiredCommands();
				commandBuffer[commandReadPos++ & 127] = elapsedTicks;
				commandBuffer[commandReadPos++ & 127] = 4;
				commandBuffer[commandReadPos++ & 127] = row;
				commandBuffer[commandReadPos & 127] = 0;
			}
			break;
		}
		default:
			break;
		}

	}

	// Rectangle overlap test: (x1, y1, w1, h1) against (x2, y2, w2, h2).
	private static boolean overlaps(int x1, int y1, int w1, int h1, int x2,
			int y2, int w2, int h2) {
		// The test uses strict comparisons, so boxes that only touch at an edge do not overlap,
		// and a box with zero width or height never overlaps anything.
		return (x1 > (x2 - w1) && x1 < (x2 + w2) && y1 > (y2 - h1) && y1 < (y2 + h2)) == true;
	}

	private void updateMultiplier() {
		// Combos build only past round 3, or on round 3 once bonusEnabled is set; elsewhere every
		// hit resets the count to 1.
		boolean inTestZone = (bestRound > 3 || (bestRound == 3 && bonusEnabled)) == true;

		if (inTestZone) {
			// The combo is capped at 8, so a single hit multiplies its points by at most 8.
			comboCount = Math.min(8, comboCount + 1);
		} else {
			comboCount = 1;
		}

		if (comboCount > 1) {
			// comboTimer is set only while a combo is running, at twice distance2.
			comboTimer = 2 * distance2;
		}

		freezeTimer = 20 * 50;
	}

	protected final void handleInput() {
		int keyA = Options.get(3);
		sound.setEnabled(keyA == 0);
		// Option 3 equal to 0 means sound is on. pendingAction 1 marks the menu music as playing;
		// the music is restarted only when pendingAction holds some value other than -1, 0 or 1.
		if (Options.get(3) == 0) {
			if (pendingAction != 0 && pendingAction != 1
					&& pendingAction != (-1)) {
				sound.stop();
				sound.playMusic(95, -1);
				pendingAction = 1;
			}
		}
		if (Options.get(3) != 0) {
			sound.stop();
			pendingAction = 3;
		}
		boolean oldSound = GameMIDlet.fullScreen;
		keyA = Options.get(12);
		// Option 12 equal to 0 selects full screen. The canvas and hudBaseY are updated only when
		// the flag actually changes.
		if (keyA == 0) {
			GameMIDlet.fullScreen = true;
		} else {
			GameMIDlet.fullScreen = false;
		}
		if (oldSound != GameMIDlet.fullScreen) {
			if (oldSound) {
				canvas.setFullScreen(true);
			} else {
				canvas.setFullScreen(false);
			}
			hudBaseY = GameMIDlet.screenHeight - 66;
			if (Menu.shown) {
				// The menu rectangle is swapped with the stored area rather than copied, so
				// switching the mode back swaps the first layout back in.
				int tmp = Menu.x;
				Menu.x = areaX;
				areaX = tmp;

				tmp = Menu.y;
				Menu.y = areaY;
				areaY = tmp;

				tmp = Menu.width;
				Menu.width = areaWidth;
				areaWidth = tmp;

				tmp = Menu.height;
				Menu.height = areaHeight;
				areaHeight = tmp;
			}
		}
		int newState = Options.get(2);
		// A change of option 2 only sets dirty; the redraw is left to the code that reads dirty.
		if (keyState != newState) {
			dirty = true;
			keyState = newState;
		}

	}

	private void loadAssets() {
		try {
			Resources.gc();
			int savedState = gameState;
			gameState = 0;
			setFrameState(0);
			lastScreen = 14;
			frame.setup(0, 13, null);
			Menu.init(13, null, Resources.getString(30), 0, 0,
					0, -1, -1, null);

			// Entry 0 is the first menu item, and entries 1 to 12 match the twelve rounds, so the
			// array has 13 slots.
			checkpointHit = new boolean[13];
			advanceTimer();
			if (barrierImage == null) {
				barrierImage = Resources.loadImage(-2147483588);
			}
			Image image = barrierImage;

			Menu.setItem(0, null, Resources.getString(65), 0);
			advanceTimer();

			checkpointHit[0] = false;
			for (int i = 0; i < 12; i++) {
				try {
					int rating = 0;
					checkpointHit[i + 1] = false;
					// A round beyond bestRound is marked as hit and given rating 2.
					if (i > bestRound) {
						rating = 2;
						checkpointHit[i + 1] = true;
					}
					// A round gets the image only when its stored best equals its difficulty level
					// plus 3.
					if (bestScores2[i] == difficultyLevels[i] + 3) {
						Menu.setItem(i + 1, image, Resources.getString(hintIds[i]), rating);
					} else {
						Menu.setItem(i + 1, null, Resources.getString(hintIds[i]), rating);
					}
					advanceTimer();
				} catch (Exception exception) {
					// A failed item is retried by stepping i back, so the loop only moves on once
					// setItem succeeds for that round.
					i--;
				}
			}

			nextState = 8;

			Resources.gc();
			gameState = savedState;

			Options.set(6, 1);
			Options.cursor = 0;
			canvas.addCommand(cancelCommand, null);
			canvas.addCommand(okCommand, null);
			Menu.select(0);

		} catch (Exception exception1) {
			// Any failure restarts the whole load from the top through a recursive call.
			loadAssets();
			return;
		}
	}

	private void showResultScreen(int i) {
		canvas.removeCommand(backCommand);
		canvas.removeCommand(okCommand);

		String s = null;

		if (i == 1) {
			resultMode = 1;
			Options.setScreen(19);
			frame.setup(1, 0, null);
			Menu.initText(null, Resources.getString(42), 0, 0, 0, -1, -1, null);

			totalScore = altitude + laneWidth + bonus;
			// Option 13 indexes pointValues, which has 13 entries, so it must lie between 0 and
			// 12.
			int modId = pointValues[Options.get(13)];
			s = Resources.format(86, new String[] { String.valueOf(altitude),
					String.valueOf(laneWidth), String.valueOf(bonus),
					String.valueOf(totalScore) })
					+ "\\n\\n"
					+ Resources.format(87, new String[] { String.valueOf(modId) });

			Menu.setText(s);
		} else if (i == 2) {
			resultMode = 2;
			Options.setScreen(25);
			frame.setup(1, 0, null);
			Menu.initText(null, Resources.getString(42), 0, 0, 0, -1, -1, null);
			totalScore = altitude + laneWidth + bonus;

			// At most MAX_PLAYERS scores are kept; later attempts are still shown but not stored
			// or ranked.
			if (attemptCount < MAX_PLAYERS) {
				playerSlots[attemptCount] = totalScore;
				if (totalScore > bestScore) {
					bestScore = totalScore;
					bestIndex = attemptCount;
				}
			}

			s = Resources.format(86, new String[] { String.valueOf(altitude),
					String.valueOf(laneWidth), String.valueOf(bonus),
					String.valueOf(totalScore) });

			Menu.setText(s);
		} else if (i == 3) {
			// With one player there is no ranking, so the menu is shown instead.
			if (Options.get(14) == 1) {
				showMenu(2);
				return;
			}
			Options.setScreen(26);
			frame.setup(1, 0, null);
			Menu.initText(null, Resources.getString(45), 0, 0, 0, -1, -1, null);
			int plsId[] = { 0, 1, 2, 3 };
			// Order the player indices by score, highest first.
			for (int pos = 1; pos < Options.get(14); pos++) {
				for (int other = 0; other < pos; other++) {
					if (playerSlots[plsId[pos]] > playerSlots[plsId[other]]) {
						plsId[pos] = plsId[pos] ^ plsId[other];
						plsId[other] = plsId[other] ^ plsId[pos];
						plsId[pos] = plsId[pos] ^ plsId[other];
					}
				}

			}

			s = Resources.getString(119).toUpperCase()
					+ "\\n";
			for (int rank = 0; rank < Options.get(14); rank++) {

				if (rank != 0) {
					s += "\\n";
				}
				int slot = plsId[rank];
				int slotScore = playerSlots[slot];
				s = s
						+ Resources.format(109,
								new String[] { String.valueOf(slot + 1),
										String.valueOf(slotScore) });
			}

			s += "\\n\\n"
					+ Resources.format(110,
							new String[] { String.valueOf(bestIndex + 1),
									String.valueOf(bestScore) });

			Menu.setText(s);
		}
		nextState = 8;

		canvas.addCommand(continueCommand, null);
		canvas.addCommand(backCommand, null);
		// The menu music restarts only if sound is on and it is not already marked as playing.
		if (Options.get(3) == 0 && pendingAction != 1) {
			sound.stop();
			sound.playMusic(95, -1);
			pendingAction = 1;
		}
	}

}
