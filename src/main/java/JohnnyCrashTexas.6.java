import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class JohnnyCrashTexas extends GameMIDlet implements GameEventListener, CommandListener {
    private int distance2;
    private int[] itemIds = new int[8];
    private int[] itemCounts = new int[8];
    private boolean paused = false;
    private Image backgroundImage;
    private int cannonY;
    private int gameState;
    int lapA;//渐变起始色 R
    int lapB;//渐变起始色 G
    int carHeight;//渐变起始色 B
    int groundLevel;//渐变中间色 R
    int frontOffset;//渐变中间色 G
    int lapF;//渐变中间色 B
    int horizonGray;//渐变末端灰度
    private Image grassTile;
    private Image ridgeImageTwo;
    private Image ridgeImageZero;
    private Image groundImage2;
    private Image cloudTile;
    private int cameraX;
    private int cameraY;
    private Sprite player;//车辆实体精灵
    private Image[] carFrames = new Image[7];//按倾角选择的车辆帧
    private Image[] bodyFrames = new Image[7];//按倾角选择的车辆帧
    private Image iconPause;
    private Image iconPlay;
    private Image iconSound;
    private Image explosionImage;
    private Sprite targetSprite;
    private int bestTime = 0;
    private int flashTimer = 0;
    private static final int[] frameOffsetX = new int[]{2, 9, 9, 11, 11, 11, 2};//各倾角帧的叠加图偏移
    private static final int[] frameOffsetY = new int[]{-13, -7, -3, -1, 3, 8, 11};//各倾角帧的叠加图偏移
    private Sprite[] cachedSprites = null;
    private Image alertImage;
    private Image hazardImage;
    private Image barrelImage;
    private Image bigCrateImage;
    private Image frameBImage;
    private Image dashImage;
    private Image explosionImageA;
    private Image blockImage;
    private Image brakePedalImage;
    private Image crashImage;
    private Image fuelGaugeImage;
    private Image gearImage;
    private Image frameImage;
    private Image fenceGateImage;
    private Image buttonImage;
    private int cameraX2;//绘制物体的起始索引
    private int cameraY2;//绘制物体的结束索引（不含）
    private int cooldown;
    private int nitroTicks;
    private Image barrierImage;
    private Image debrisImage;
    private Image bridgeImage2;
    private Image cloudImage;
    private Image bigCloudImage;
    private int cooldown2;
    private int[] particleX = new int[10];
    private int[] particleY = new int[10];
    private int[] particleLife = new int[10];
    private boolean aimingEnabled = false;
    private int aimX;
    private int aimY;
    private Sprite[] cars = new Sprite[5];
    private int displayValue = 0;

    private void drawHorizon(Graphics graphics, int terrain) {
        int row;
        // The gradient starts above the stacked heights of the cloud tile, the second ground image
        // and one terrain-specific ridge or grass image, so it sits directly on top of those
        // layers.
        int offset = (row = this.cloudTile.getHeight()) + this.groundImage2.getHeight();
        if (terrain == 0) {
            offset += this.ridgeImageZero.getHeight();
        } else if (terrain == 1) {
            offset += this.grassTile.getHeight();
        } else {
            offset += this.ridgeImageTwo.getHeight();
        }

        // Moving the camera up lowers the starting point by cameraY, so the gradient scrolls
        // together with the ground.
        offset -= this.cameraY;

        // 自下而上按 4 像素一条绘制两段渐变色带
        for (row = 0; row < 100; ++row) {
            offset += 4;
            // A band is only filled when some of its 4 rows fall on screen; offset up to
            // screenHeight + 3 still leaves part of the band visible at the top.
            if (offset > 0 && offset < GameMIDlet.screenHeight + 4) {
                // Row runs 0..99, so the colour moves from the start colour toward the middle
                // colour without ever fully reaching it; at row 50 with lapA 0 and groundLevel 200
                // the red is 0 + 50 * 200 / 100 = 100.
                graphics.setColor(this.lapA + row * (this.groundLevel - this.lapA) / 100,
                        this.lapB + row * (this.frontOffset - this.lapB) / 100,
                        this.carHeight + row * (this.lapF - this.carHeight) / 100);
                graphics.fillRect(0, GameMIDlet.screenHeight - offset, GameMIDlet.screenWidth, 4);
            }
        }

        for (row = 0; row < 100; ++row) {
            offset += 4;
            if (offset > 0 && offset < GameMIDlet.screenHeight + 4) {
                // The second band fades from the middle colour toward the single gray value
                // horizonGray, so the sky ends neutral.
                graphics.setColor(this.groundLevel + row * (this.horizonGray - this.groundLevel) / 100,
                        this.frontOffset + row * (this.horizonGray - this.frontOffset) / 100,
                        this.lapF + row * (this.horizonGray - this.lapF) / 100);
                graphics.fillRect(0, GameMIDlet.screenHeight - offset, GameMIDlet.screenWidth, 4);
            }
        }

        // After both passes, whatever is left above the top band is filled flat with the final
        // gray; when offset is at or beyond screenHeight the bands already reach the top and
        // nothing is filled.
        if (offset > 0 && offset < GameMIDlet.screenHeight) {
            graphics.setColor(this.horizonGray, this.horizonGray, this.horizonGray);
            graphics.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight - offset);
        }

    }

    private void drawPlayerScene(Graphics graphics) {
        int carX = this.player.getX();
        int carY = GameMIDlet.screenHeight - this.player.getY();
        int frame = 0;
        // speedX is clamped to at least 1 on the sprite itself, so this draw call changes player
        // state; it also keeps the slope division below from ever dividing by zero.
        this.player.speedX = Math.max(1, this.player.speedX);
        int slope;
        // Slope is speedY per speedX scaled by 100, for example speedY 50 with speedX 99 gives 100
        // * 50 / 100 = 50, which selects frame 2; steeper climbs pick lower frame indices and
        // steeper descents higher ones, from 0 to 6.
        if ((slope = 100 * this.player.speedY / (this.player.speedX + 1)) > 200) {
            frame = 0;
        } else if (slope > 60) {
            frame = 1;
        } else if (slope > 30) {
            frame = 2;
        } else if (slope > -10) {
            frame = 3;
        } else if (slope > -60) {
            frame = 4;
        } else if (slope > -200) {
            frame = 5;
        } else {
            frame = 6;
        }

        Image image = null;
        if (this.player.state == 1 || this.player.state == 2) {
            image = this.bodyFrames[frame];
            // In state 1 the image switches between body and car frames every 200 timer units,
            // which makes it flash; the null check keeps the body frame when the car frames were
            // never loaded.
            if (this.player.state == 1 && (this.player.timer / 200 & 1) == 0 && this.carFrames[0] != null) {
                image = this.carFrames[frame];
            }
        }

        if (this.player.state == 3) {
            image = this.iconPlay;
        } else if (this.player.state == 4) {
            image = this.iconSound;
        } else if (this.player.state == 7) {
            // In state 7 the timer goes through three phases: under 2000 the car blinks on frame
            // 4, from 2000 to 7999 the game is moved to state 3 once and the timer jumps to 8000,
            // and from 8000 on the sprite drifts left faster each tick.
            if (this.player.timer > 7999) {
                // The drift grows with the timer and, once distance2 is above 20, with an extra
                // 100 per unit of distance2.
                this.player.fixedX -= this.player.timer - 8000 + Math.max(0, (this.distance2 - 20) * 100);
                image = this.explosionImage;
            } else if (this.player.timer > 2000) {
                // This branch only sets up state 3 and leaves image null, so nothing is drawn for
                // the car in that frame.
                this.gameState = 3;
                this.player.speedY = 500000;
                this.player.timer = 8000;
                this.resetCounters();
                this.cooldown = 1000;
                this.nitroTicks = 400;
            } else if (this.player.timer % 500 > 250) {
                frame = 4;
                image = this.carFrames[4];
            } else {
                frame = 4;
                image = this.bodyFrames[4];
            }
        } else if (this.player.state == 5) {
            image = this.explosionImage;
        } else if (this.player.state == 6) {
            image = this.explosionImage;
            // In state 6 the sprite falls while it is below cell row 15 and past 1000 timer units;
            // once it is back above row 16 early, it is pinned to row 15 and the timer is moved to
            // 4500 so this reset only runs once.
            if (this.player.getCellY() > 15 && this.player.timer > 1000) {
                this.player.fixedY -= this.player.timer / 2 + Math.max(0, (this.distance2 - 20) * 100);
            } else if (this.player.getCellY() < 16 && this.player.timer < 4000) {
                this.resetCounters();
                this.player.setCell(this.player.getCellX(), 15);
                this.player.timer = 4500;
                this.cooldown = 4000;
                this.nitroTicks = 400;
            }
        }

        if (image != null) {
            // Only the iconPause sheet is treated as an atlas; every other image is drawn centred
            // (anchor 3) at the car position.
            if (image != this.iconPause) {
                graphics.drawImage(image, carX - this.cameraX, carY + this.cameraY, 3);
            } else {
                // 从 25x25 的帧图集中裁出当前帧
                graphics.setClip(carX - this.cameraX - 12, carY - 12 + this.cameraY, 25, 25);
                // The frame index picks a column by frame / 7 and a row by frame % 7 in the
                // 25-pixel grid; the clip must be reset afterwards or every later draw would be
                // cut to this 25x25 box.
                graphics.drawImage(image, carX - 12 - this.cameraX - 25 * (frame / 7), carY - 12 + this.cameraY - 25 * (frame % 7), 0);
                graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
                // Reducing frame modulo 7 keeps it inside the 7-entry offset tables used below.
                frame %= 7;
            }

            // bestTime above 500 draws the button fixed at the frame offset; between 1 and 500 it
            // slides in from 50 pixels left and 25 pixels down, for example bestTime 250 gives -25
            // in x and +13 in y.
            if (this.bestTime > 500) {
                graphics.drawImage(this.buttonImage, carX - this.cameraX + frameOffsetX[frame], carY + this.cameraY + frameOffsetY[frame], 3);
            } else if (this.bestTime > 0) {
                graphics.drawImage(this.buttonImage, carX - this.cameraX + frameOffsetX[frame] - 50 + this.bestTime / 10, carY + this.cameraY + frameOffsetY[frame] + 25 - this.bestTime / 20, 3);
            } else if (this.flashTimer > 500) {
                graphics.drawImage(this.bigCloudImage, carX - this.cameraX + frameOffsetX[frame], carY + this.cameraY + frameOffsetY[frame], 3);
                // The two small clouds loop every 50 steps of timer / 20 and are half a cycle
                // apart through the +500 shift, moving 2 pixels down for each pixel left.
                graphics.drawImage(this.cloudImage, carX - this.cameraX + frameOffsetX[frame] - this.player.timer / 20 % 50, carY + this.cameraY + frameOffsetY[frame] + 2 * (this.player.timer / 20 % 50), 3);
                graphics.drawImage(this.cloudImage, carX - this.cameraX + frameOffsetX[frame] - (this.player.timer + 500) / 20 % 50, carY + this.cameraY + frameOffsetY[frame] + 2 * ((this.player.timer + 500) / 20 % 50), 3);
            } else if (this.flashTimer > 0) {
                if (image == this.explosionImage) {
                    graphics.drawImage(this.bigCloudImage, carX - this.cameraX, carY + this.cameraY - image.getHeight() / 2, 3);
                    // Adding half of distance2 while the explosion is shown makes the flash timer
                    // count up inside the draw call, so drawing also advances this effect.
                    this.flashTimer += this.distance2 / 2;
                } else {
                    graphics.drawImage(this.bigCloudImage, carX - this.cameraX + frameOffsetX[frame] + this.flashTimer / 10 - 50, carY + this.cameraY + frameOffsetY[frame] - this.flashTimer / 10 + 50, 3);
                }
            }
        }

        boolean hasParticles = false;

        int i;
        for (i = 0; i < 10; ++i) {
            if (this.particleLife[i] > 0) {
                // particleLife is split into thirds of 1000 units: phase 0 and 2 draw debris,
                // phase 1 draws the bridge image, and from 1000 up nothing is drawn even though
                // the particle is still counted as alive.
                int phase = this.particleLife[i] * 3 / 1000;
                Image particle = null;
                if (phase == 1) {
                    particle = this.bridgeImage2;
                }

                if (phase == 0 || phase == 2) {
                    particle = this.debrisImage;
                }

                if (particle != null) {
                    // Particle y is stored shifted left by 10 bits and is scaled back to pixels
                    // here.
                    graphics.drawImage(particle, this.particleX[i] - this.cameraX, GameMIDlet.screenHeight - (this.particleY[i] >> 10) + this.cameraY, 3);
                }

                hasParticles = true;
            }
        }

        if (hasParticles) {
            // Smoke puffs are only drawn while some particle is alive, one per cooldown2 unit,
            // each jittered by -10..10 pixels around the car's centre.
            for (i = 0; i < this.cooldown2; ++i) {
                int smokeX = this.player.getX() + this.player.width / 2 + this.nextRandom(21) - 10;
                int smokeY = this.player.getY() + this.nextRandom(21) - 10;
                int drawX = smokeX - this.cameraX;
                int drawY = GameMIDlet.screenHeight - smokeY + this.cameraY;
                graphics.drawImage(this.barrierImage, drawX, drawY, 3);
            }
        }

        for (i = 0; i < 5; ++i) {
            if (this.cars[i].active) {
                int drawX = this.cars[i].getX() - this.cameraX;
                int drawY = GameMIDlet.screenHeight - this.cars[i].getY() + this.cameraY;
                graphics.drawImage(this.barrierImage, drawX, drawY, 3);
            }
        }

    }

    private void drawObjects(Graphics graphics, int layer) {
        int index;
        if (this.aimingEnabled && layer != 3) {
            // In state 4 displayValue is set to the player's fixedY during the bolt and then put
            // back, so the value outside this block stays as it was.
            int savedValue = this.displayValue;
            if (this.gameState == 4) {
                this.displayValue = this.player.fixedY;
            }

            // 绘制带分叉的闪电
            int startX = this.aimX - this.cameraX;
            int startY = GameMIDlet.screenHeight - this.aimY + this.cameraY;
            graphics.setColor(16776960);
            int endX = startX + this.nextRandom(9);
            int endY = startY + 45;
            int midX = (startX + endX >> 1) + this.nextRandom(13) - 6;
            int midY = (startY + endY >> 1) + this.nextRandom(13) - 6;
            int forkX = endX + midX >> 1;
            int forkY = endY + midY >> 1;
            int forkEndX = forkX + this.nextRandom(23) - 11;
            int forkEndY = forkY + this.nextRandom(23) - 11;
            graphics.drawLine(startX, startY, midX, midY);
            graphics.drawLine(midX, midY, endX, endY);
            graphics.drawLine(forkX, forkY, forkEndX, forkEndY);
            graphics.drawLine(startX + 1, startY, midX + 1, midY);
            graphics.drawLine(midX + 1, midY, endX + 1, endY);
            graphics.drawLine(forkX + 1, forkY, forkEndX + 1, forkEndY);
            if (this.gameState == 4) {
                this.displayValue = savedValue;
            }
        }

        // Objects are drawn from the end index down to the start index, so lower indices are drawn
        // last and end up on top; layer 0 draws every layer.
        for (index = this.cameraY2 - 1; index >= this.cameraX2; --index) {
            Sprite object;
            if ((object = this.cachedSprites[index]).layer == layer || layer == 0) {
                int x = object.getX() - this.cameraX;
                int y = GameMIDlet.screenHeight - object.getY() + this.cameraY;
                int height = object.height;
                int width = object.width;
                Image image = null;
                switch (object.type) {
                    case 2:
                        image = this.hazardImage;
                        // The alert marker is pinned 3 pixels above the bottom of the screen and
                        // shows only when the hazard's y mod 10 is below 5.
                        if (object.getY() % 10 < 5) {
                            graphics.drawImage(this.alertImage, x, GameMIDlet.screenHeight - 3 + this.cameraY, 33);
                        }
                        break;
                    case 3:
                        image = this.bigCrateImage;
                        if (object.timer % 400 > 200) {
                            image = this.frameBImage;
                        }

                        if (!object.active) {
                            image = this.dashImage;
                        }
                        break;
                    case 11:
                        y = y - 1 + this.nextRandom(3);
                        graphics.setColor(0);
                        if (object.active) {
                            // The four sparks follow a 15000-unit cycle of fixedX; each opens a
                            // window shifted 1500 later, so they light up one after another along
                            // the object's width.
                            if (15000 - object.fixedX % 15000 < 6000) {
                                graphics.drawImage(this.debrisImage, x + width * 15 / 30 - 1 + this.nextRandom(3), y - height * 15 / 40 + this.nextRandom(3), 0);
                            }

                            if (15000 - object.fixedX % 15000 < 7500 && 15000 - object.fixedX % 15000 > 1500) {
                                graphics.drawImage(this.debrisImage, x + width * 19 / 30 - 1 + this.nextRandom(3), y - height * 14 / 40 + this.nextRandom(3), 0);
                            }

                            if (15000 - object.fixedX % 15000 < 9000 && 15000 - object.fixedX % 15000 > 3000) {
                                graphics.drawImage(this.debrisImage, x + width * 23 / 30 - 1 + this.nextRandom(3), y - height * 13 / 40 + this.nextRandom(3), 0);
                            }

                            if (15000 - object.fixedX % 15000 < 10500 && 15000 - object.fixedX % 15000 > 4500) {
                                graphics.drawImage(this.bridgeImage2, x + width * 29 / 30 - 1 + this.nextRandom(3), y - height * 13 / 40 + this.nextRandom(3), 0);
                            }

                            // The vertical line grows and shrinks as a triangle wave of timer / 3
                            // with a period of 16 steps.
                            graphics.drawLine(x - width / 2 + 1, y - height / 2 + 16 - Math.abs(16 - object.timer / 3 % 16 * 2) - 1,
                                    x - width / 2 + 1, y - height / 2 + 16 + Math.abs(16 - object.timer / 3 % 16 * 2) + 1);
                        } else {
                            if (object.timer % 100 < 37) {
                                graphics.drawImage(this.debrisImage, x - width * 13 / 30 + 1 + this.nextRandom(3), y - height * 38 / 40 - this.nextRandom(3), 0);
                            }

                            if (object.timer % 100 < 48 && object.timer % 100 > 10) {
                                graphics.drawImage(this.debrisImage, x - width * 11 / 30 + 1 + this.nextRandom(3), y - height * 47 / 40 - this.nextRandom(3), 0);
                            }

                            if (object.timer % 100 < 60 && object.timer % 100 > 20) {
                                graphics.drawImage(this.debrisImage, x - width * 9 / 30 + 1 + this.nextRandom(3), y - height * 55 / 40 - this.nextRandom(3), 0);
                            }

                            if (object.timer % 100 < 70 && object.timer % 100 > 30) {
                                graphics.drawImage(this.bridgeImage2, x - width * 6 / 30 + 1 + this.nextRandom(3), y - height * 65 / 40 - this.nextRandom(3), 0);
                            }

                            graphics.drawLine(x - width / 2 + object.timer / 50, y - height / 2 + object.timer / 40,
                                    x - width / 2 + object.timer / 50 + 16, y - height / 2 + object.timer / 40 - 1 + this.nextRandom(3));
                        }

                        graphics.drawImage(this.gearImage, x, y, 3);
                        break;
                    case 12:
                        image = this.barrelImage;
                        break;
                    case 13:
                        if (object.active) {
                            // The 800-unit timer cycle is split into five 160-unit slices: the
                            // middle slice shows the explosion image, the two outer slices the
                            // brake pedal image, and the rest the block image.
                            if (object.timer % 800 > 320 && object.timer % 800 < 480) {
                                graphics.drawImage(this.explosionImageA, x, y, 3);
                            } else if (object.timer % 800 > 640 || object.timer % 800 < 160) {
                                graphics.drawImage(this.brakePedalImage, x, y, 3);
                            } else {
                                graphics.drawImage(this.blockImage, x, y, 3);
                            }
                        }
                        break;
                    case 14:
                        graphics.setColor(4210752);
                        if (!object.active) {
                            graphics.drawLine(x - (width >> 2), y + (height >> 1), x - (width >> 2) - 1 + this.nextRandom(3), y + height * 7 / 10);
                            graphics.drawLine(x + (width >> 2), y + (height >> 1), x + (width >> 2) - 1 + this.nextRandom(3), y + height * 7 / 10);
                            graphics.setColor(0);
                            // When inactive, the parts move down and right with the player's
                            // timer, so they fall away from the gate.
                            graphics.fillRect(x - 1 + this.player.timer / 30, y + (height >> 1) + this.player.timer / 15, 3, height / 10);
                            graphics.fillRect(x - (width >> 3) + this.player.timer / 15, y + height * 7 / 10 + this.player.timer / 10, width >> 2, 2);
                            graphics.drawImage(this.frameImage, x, y + (height << 3) / 10 + this.player.timer / 15, 17);
                            graphics.drawImage(this.fenceGateImage, x, y, 3);
                        } else {
                            graphics.drawLine(x - (width >> 2), y + (height >> 1), x - (width >> 3), y + height * 7 / 10);
                            graphics.drawLine(x + (width >> 2), y + (height >> 1), x + (width >> 3), y + height * 7 / 10);
                            graphics.drawLine(x - (width >> 3) + 2, y + height * 7 / 10 + 2, x - (width >> 3) + 2, y + (height << 3) / 10 + 3);
                            graphics.drawLine(x + (width >> 3) - 2, y + height * 7 / 10 + 2, x + (width >> 3) - 2, y + (height << 3) / 10 + 3);
                            graphics.setColor(0);
                            graphics.fillRect(x - 1, y + 3 * height / 5, 3, height / 10);
                            graphics.fillRect(x - (width >> 3), y + 7 * height / 10, width >> 2, 2);
                            graphics.drawImage(this.frameImage, x, y + (height << 3) / 10, 17);
                            graphics.drawImage(this.fenceGateImage, x, y, 3);
                        }
                        break;
                    case 15:
                        if (object.timer % 200 > 100) {
                            graphics.drawImage(this.fuelGaugeImage, x - 1 + this.nextRandom(3), y, 3);
                        } else {
                            graphics.drawImage(this.crashImage, x - 1 + this.nextRandom(3), y, 3);
                        }

                        graphics.setColor(7169638);
                        this.displayValue = object.timer / 200;

                        for (int k = 0; k < 10; ++k) {
                            // Ten short random strokes are scattered across 1.5 times the width
                            // and the full height around the object; displayValue is updated from
                            // this object's timer on every draw.
                            int lineX = x - 3 * width / 4 + this.nextRandom(3 * width / 2);
                            int lineY = y - 3 * height / 4 + this.nextRandom(height);
                            graphics.drawLine(lineX, lineY, lineX - 3 + this.nextRandom(7), lineY - 1 + this.nextRandom(3));
                        }
                        break;
                    case 16:
                        graphics.setColor(6566400);
                        graphics.fillArc(x - 24, y - 2, width, 4, 0, 360);
                        if (object.active || this.player.timer < 5000) {
                            graphics.setColor(4210752);
                            graphics.fillRect(x - 2, y - height - 3, 5, height + 3);
                            this.drawTimedSprites(graphics, x, y - height - 3, 2, object.timer);
                        }

                        graphics.setColor(0);
                        graphics.drawLine(x - 2, y - 125, x - 24, y - 2);
                        graphics.drawLine(x - 2 - 1, y - 125, x - 24 - 1, y - 2);
                        graphics.drawLine(x + 2, y - 125, x + 24, y - 2);
                        graphics.drawLine(x + 2 + 1, y - 125, x + 24 + 1, y - 2);
                        graphics.drawLine(x - 9, y - 83, x + 9, y - 83);
                        graphics.drawLine(x - 9, y - 83 + 1, x + 9, y - 83 + 1);
                        graphics.drawLine(x - 16, y - 42, x + 16, y - 42);
                        graphics.drawLine(x - 16, y - 42 + 1, x + 16, y - 42 + 1);
                        graphics.drawLine(x - 6, y - 110, x + 9, y - 83 + 1);
                        graphics.drawLine(x + 6, y - 110, x - 9, y - 83 + 1);
                        graphics.drawLine(x - 9, y - 83, x + 16, y - 42 + 1);
                        graphics.drawLine(x + 9, y - 83, x - 16, y - 42 + 1);
                        graphics.drawLine(x - 16, y - 42, x + 19, y - 25 + 1);
                        graphics.drawLine(x + 16, y - 42, x - 19, y - 25 + 1);
                        // The pole falls over 90 degrees during the 1350 timer units after 5000,
                        // one degree every 15 units; after that it lies flat.
                        if (!object.active && this.player.timer > 5000 && (this.player.timer - 5000) / 15 < 90) {
                            // 倒下中的杆子，角度随时间增加
                            int degrees = (this.player.timer - 5000) / 15;
                            // Degrees are mapped to a 4096-step circle, so 90 degrees gives 1024;
                            // sineValue is then scaled by height and divided by 65536.
                            int angle = degrees * 4096 / 360;
                            int drop = sineValue(angle) * height / 65536;
                            graphics.setColor(4210752);
                            graphics.drawLine(x + 1, y - 4, x + drop + 1, y - height + drop - 4);
                            graphics.drawLine(x + 1, y - 3, x + drop + 1, y - height + drop - 3);
                            graphics.drawLine(x + 2, y - 3, x + drop + 2, y - height + drop - 3);
                            graphics.drawLine(x + 2, y - 2, x + drop + 2, y - height + drop - 2);
                            graphics.drawLine(x + 3, y - 2, x + drop + 3, y - height + drop - 2);
                            graphics.drawLine(x + 3, y - 1, x + drop + 3, y - height + drop - 1);
                            graphics.drawLine(x + 4, y - 1, x + drop + 4, y - height + drop - 1);
                        } else if (!object.active && this.player.timer > 5000) {
                            graphics.setColor(4210752);
                            graphics.fillRect(x + 4, y - 1 - 4, height, 5);
                            graphics.fillRect(x - 2, y - 1 - 4, 5, 5);
                            this.drawTimedSprites(graphics, x - 1, y - 16, 2, object.timer);
                            // Once the pole is down, debris rises from 6200 and the bridge image
                            // rises from 7000, six pieces spread evenly along the pole's length.
                            if (this.player.timer > 7000) {
                                for (int k = 0; k < 6; ++k) {
                                    graphics.drawImage(this.bridgeImage2, x + k * height / 6 + this.nextRandom(3) + 3, y - 40 - (this.player.timer - 7100) / 30, 0);
                                }
                            } else if (this.player.timer > 6200) {
                                for (int k = 0; k < 6; ++k) {
                                    graphics.drawImage(this.debrisImage, x + k * height / 6 + this.nextRandom(3) + 3, y - (this.player.timer - 6200) / 20, 0);
                                }
                            }
                        }
                        break;
                    case 17:
                        graphics.setColor(4210752);
                        graphics.fillRect(x - width / 2 - 3, y - height - 5, 3, height + 5);
                        graphics.fillRect(x + width / 2, y - height - 5, 3, height + 5);
                        if (object.active) {
                            graphics.setColor(0);
                            graphics.drawArc(x - width / 2 - 3, y - height - 2, width + 5, height / 5, 180, 180);
                            graphics.drawImage(this.buttonImage, x - width / 8, y - height + 3, 0);
                        } else {
                            graphics.setColor(0);
                            int arcHeight;
                            // arcHeight cycles down through height / 2 values; 0 is bumped to 1
                            // and negative values are drawn by their absolute size, so the arc
                            // always has a height.
                            if ((arcHeight = height / 4 - object.timer / 10 % (height / 2)) == 0) {
                                arcHeight = 1;
                            }

                            graphics.drawArc(x - width / 2 - 5, y - height - 2, width + 8, Math.abs(arcHeight), 180, 180);
                        }
                        break;
                    default:
                        break;
                }

                if (image != null) {
                    graphics.drawImage(image, x, y, 3);
                }
            }
        }

        // The target is drawn after every object so it stays on top, switching between the two
        // images every 100 timer units and lifted by half of the image height.
        if (this.targetSprite != null && this.targetSprite.active) {
            int drawX = this.targetSprite.getX() - this.cameraX;
            int drawY = GameMIDlet.screenHeight - this.targetSprite.getY() + this.cameraY;
            if (this.targetSprite.timer % 200 > 100) {
                graphics.drawImage(this.explosionImageA, drawX, drawY - this.explosionImageA.getHeight() / 2, 3);
            } else {
                graphics.drawImage(this.blockImage, drawX, drawY - this.blockImage.getHeight() / 2, 3);
            }
        }

    }
}
