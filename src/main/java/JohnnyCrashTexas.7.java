import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class JohnnyCrashTexas extends GameMIDlet implements GameEventListener,
        CommandListener {

    private int[] itemCounts = new int[8];

    private Image backgroundImage;

    private int stateCounter;

    private Image horizonImage;
    private Image bushImage;
    private Image cliffImage;
    private Image bridgeImage3;
    private Image fenceImage;

    private int cameraX;
    private int cameraY;

    private Sprite player;

    private int flashTimer = 0;

    private Image bigCrateImage;
    private Image frameBImage;
    private Image mirrorImage;
    private Image bridgeImage;
    private Image flagAltImage;
    private Image bombImage;
    private Image bannerImage;
    private Image roadMarkImage;
    private Image finishLineImage;

    private Sprite[] sprites = null;

    private Image crateBonusImage;
    private Image stumpImage;

    // Range of sprite indices [visibleStart, visibleEnd) that are drawn
    private int visibleStart;
    private int visibleEnd;

    private int cooldown;

    private int angle;

    private Image barrierImage;
    private Image debrisImage;
    private Image bridgeImage2;
    private Image cloudImage;
    private Image bigCloudImage;
    private Image birdImage;

    private int[] particleLife = new int[10];

    private boolean attractMode;

    private int displayValue = 0;

    /**
     * Draws a looping puff of clouds and birds around (arg1, arg2), with arg4 as the animation
     * clock. Each image shows only within its own window of the 2000-tick cycle, and randomInt
     * adds a one- or two-pixel jitter every frame. An arg3 of 2 draws the large burst; any other
     * value draws a small one.
     */
    private void drawTimedSprites(Graphics arg0, int arg1, int arg2, int arg3, int arg4) {
        // One cycle is 2000 ticks; a clock of 4350 behaves like 350. If the clock is negative, the
        // remainder is negative too, so only the windows that start at 0 (the first cloud) can
        // match.
        int tick = arg4 % 2000;

        if (tick < 400) {
            arg0.drawImage(cloudImage, arg1, arg2 - 3 - this.randomInt(2) - 1, 0);
        }

        if (tick < 500 && tick > 100) {
            arg0.drawImage(cloudImage, arg1 - 1 + this.randomInt(3), arg2 - 10 - this.randomInt(2) - 1, 0);
        }

        if (tick < 600 && tick > 200) {
            arg0.drawImage(cloudImage, arg1 - 1 + this.randomInt(3), arg2 - 16 - this.randomInt(2) - 1, 0);
        }

        if (tick < 700 && tick > 300) {
            arg0.drawImage(cloudImage, arg1 - 1 + this.randomInt(3), arg2 - 21 - this.randomInt(2) - 2, 0);
        }

        // The large variant adds bigCloudImage puffs climbing up to about 36 pixels high, plus
        // side puffs between ticks 1000 and 1750. Everything the small variant shows is covered
        // from tick 400 to 900.
        if (arg3 == 2) {
            if (tick < 900 && tick > 400) {
                arg0.drawImage(bigCloudImage, arg1 - 1 + this.randomInt(3), arg2 - 25 - this.randomInt(2) - 3,
                        0);
            }

            if (tick < 1000 && tick > 500) {
                arg0.drawImage(bigCloudImage, arg1 - 1 + this.randomInt(3), arg2 - 28 - this.randomInt(2) - 3,
                        0);
            }

            if (tick < 1100 && tick > 600) {
                arg0.drawImage(bigCloudImage, arg1 - 7 + this.randomInt(3), arg2 - 31 - this.randomInt(2) - 3,
                        0);
            }

            if (tick < 1200 && tick > 700) {
                arg0.drawImage(bigCloudImage, arg1 + 6 + this.randomInt(3), arg2 - 32 - this.randomInt(2) - 4,
                        0);
            }

            if (tick < 1500 && tick > 1000) {
                arg0.drawImage(cloudImage, arg1 - 10 + this.randomInt(3), arg2 - 18 - this.randomInt(2), 0);
            }

            if (tick < 1750 && tick > 1250) {
                arg0.drawImage(cloudImage, arg1 - 13 + this.randomInt(3), arg2 - this.randomInt(2), 0);
            }

            if (tick < 1500 && tick > 1000) {
                arg0.drawImage(cloudImage, arg1 + 10 + this.randomInt(3), arg2 - 18 - this.randomInt(2), 0);
            }

            if (tick < 1750 && tick > 1250) {
                arg0.drawImage(cloudImage, arg1 + 13 + this.randomInt(3), arg2 - this.randomInt(2), 0);
            }
        } else {
            if (tick < 900 && tick > 400) {
                arg0.drawImage(cloudImage, arg1 - 5 + this.randomInt(3), arg2 - 15 - this.randomInt(2), 0);
            }

            if (tick < 900 && tick > 400) {
                arg0.drawImage(cloudImage, arg1 + 5 + this.randomInt(3), arg2 - 16 - this.randomInt(2), 0);
            }
        }

        if (tick < 650 && tick > 150) {
            arg0.drawImage(birdImage, arg1 + 1 + this.randomInt(3), arg2 - 13 - this.randomInt(2), 0);
        }

        if (tick < 750 && tick > 250) {
            arg0.drawImage(birdImage, arg1 - 3 + this.randomInt(3), arg2 - 18 - this.randomInt(2), 0);
        }

        if (tick < 1050 && tick > 550) {
            arg0.drawImage(birdImage, arg1 - 1 + this.randomInt(3), arg2 - 30 - this.randomInt(2), 0);
        }

        if (tick < 1400 && tick > 900) {
            arg0.drawImage(birdImage, arg1 - 10 + this.randomInt(3), arg2 - 28 - this.randomInt(2) - 2, 0);
        }

        if (tick < 1400 && tick > 900) {
            arg0.drawImage(birdImage, arg1 + 9 + this.randomInt(3), arg2 - 27 - this.randomInt(2) - 2, 0);
        }

    }

    /**
     * Walks the visible slice from back to front, visibleEnd - 1 down to visibleStart, so
     * lower-index sprites are painted last and end up on top. A layerOrAll of 0 draws every layer;
     * any other value draws only sprites whose layer matches.
     */
    private void drawObjects2(Graphics graphics, int layerOrAll) {

        for (int x = this.visibleEnd - 1; x >= this.visibleStart; --x) {
            Sprite sprite = this.sprites[x];

            if (sprite.layer == layerOrAll || layerOrAll == 0) {
                int x1 = sprite.getCenterX() - this.cameraX;
                // Turns the world y, which grows upward, into screen y, which grows downward; the
                // camera offset moves the view.
                int y1 = GameMIDlet.screenHeight - sprite.getY() + this.cameraY;
                int width;
                int height;

                width = sprite.width;
                height = sprite.height;

                Image image = null;

                switch (sprite.type) {
                // Type 18 is drawn by hand: a lattice tower about 94 pixels high, with a head unit
                // at 120 pixels above the base. That head stays on while the sprite is intact or
                // the player's timer is under 5000.
                case 18:
                    graphics.setColor(6566400);

                    graphics.fillRect(x1 - 14, y1 - 3, width + 1, 3);

                    graphics.drawLine(x1 - 2, y1 - 94, x1 - 14, y1 - 3);

                    graphics.drawLine(x1 - 2 - 1, y1 - 94, x1 - 14 - 1, y1 - 3);

                    graphics.drawLine(x1 + 2, y1 - 94, x1 + 14, y1 - 3);

                    graphics.drawLine(x1 + 2 + 1, y1 - 94, x1 + 14 + 1, y1 - 3);

                    graphics.drawLine(x1 - 9, y1 - 47, x1 + 9, y1 - 47);

                    graphics.drawLine(x1 - 9, y1 - 47 + 1, x1 + 9, y1 - 47 + 1);

                    graphics.drawLine(x1 - 6, y1 - 75, x1 + 6, y1 - 75);

                    graphics.drawLine(x1 - 6, y1 - 75 + 1, x1 + 6, y1 - 75 + 1);

                    graphics.drawLine(x1 - 12, y1 - 24, x1 + 12, y1 - 24);

                    graphics.drawLine(x1 - 12, y1 - 24 + 1, x1 + 12, y1 - 24 + 1);

                    graphics.drawLine(x1 - 6, y1 - 75, x1 + 9, y1 - 47 + 1);

                    graphics.drawLine(x1 + 6, y1 - 75, x1 - 9, y1 - 47 + 1);

                    graphics.drawLine(x1 - 9, y1 - 47, x1 + 12, y1 - 24 + 1);

                    graphics.drawLine(x1 + 9, y1 - 47, x1 - 12, y1 - 24 + 1);

                    graphics.drawLine(x1 - 12, y1 - 24, x1 + 14, y1 - 3 + 1);

                    graphics.drawLine(x1 + 12, y1 - 24, x1 - 14, y1 - 3 + 1);

                    if (sprite.intact || this.player.timer < 5000) {
                        graphics.setColor(3158064);

                        graphics.fillRect(x1 - 1, y1 - 120, 3, 36);

                        graphics.fillArc(x1 - 4, y1 - 120 + 36 - 4, 8, 8, 180, 180);

                        graphics.fillRect(x1 - 7, y1 - 120 + 12, 14, 2);
                        graphics.fillRect(x1 - 7, y1 - 120 + 12 - 1, 2, 4);
                        graphics.fillRect(x1 + 7, y1 - 120 + 12 - 1, 2, 4);

                        // A triangle wave that swings between height/6 and height/6 - height/3
                        // with a period of 3 * (height / 3) timer units; for height 60 it runs
                        // from 10 down to -9. If height is below 3, height / 3 is 0 and the modulo
                        // throws.
                        int n9 = height / 6 - sprite.timer / 3 % (height / 3);

                        if (sprite.intact) {
                            graphics.setColor(0);

                            graphics.drawLine(x1 - 7 + 1, y1 - 120 + 12 - 1, x1 - 7 + 1, y1 - 120
                                    + 12 - 1 - Math.abs(n9));
                            graphics.drawLine(x1 - 7 + 1, y1 - 120 + 12 + 1, x1 - 7 + 1, y1 - 120
                                    + 12 + 1 + Math.abs(n9));

                            graphics.setColor(3158064);

                            graphics.drawLine(x1, y1 - 120, x1 + 7, y1 - 120 + 12 - 1);
                            graphics.drawLine(x1, y1 - 94, x1 + 7, y1 - 120 + 12 + 1);

                            if (n9 < 0) {
                                graphics.drawLine(x1 - 7, y1 - 120 + 12 - 4, x1 - 7, y1 - 120 + 12
                                        - 1 - Math.abs(n9));
                                graphics.drawLine(x1 - 7 + 2, y1 - 120 + 12 + 4, x1 - 7 + 2, y1
                                        - 120 + 12 + 1 + Math.abs(n9));
                            } else {
                                graphics.drawLine(x1 - 7 + 2, y1 - 120 + 12 - 4, x1 - 7 + 2, y1
                                        - 120 + 12 - 1 - Math.abs(n9));
                                graphics.drawLine(x1 - 7, y1 - 120 + 12 + 4, x1 - 7, y1 - 120 + 12
                                        + 1 + Math.abs(n9));
                            }

                            graphics.setColor(11291207);

                            // A wedge that gets one pixel wider every second column: the
                            // half-height at column i is (i + 1) >> 1, which reaches 7 at i = 13.
                            for (int i = 0; i < 14; ++i) {
                                graphics.drawLine(x1 + 7 + 1 + i, y1 - 120 + 12 - (i + 1 >> 1), x1
                                        + 7 + 1 + i, y1 - 120 + 12 + (i + 1 >> 1));
                            }
                        }
                    }

                    if (!sprite.intact) {
                        // The same wave as n9, worked out again here because n9 exists only inside
                        // the branch above.
                        int n10 = height / 6 - sprite.timer / 3 % (height / 3);

                        graphics.drawLine(x1 - 7 + (sprite.timer >> 3), y1 - 120 + 12 - 1
                                - Math.abs(n10) + sprite.timer / 20, x1 - 7 + (sprite.timer >> 3), y1
                                - 120 + 12 + 2 * Math.abs(n10) + sprite.timer / 20);

                        // Falling offset once the player's timer passes 5000
                        int n11 = 0;
                        // After the player's timer passes 5000, the head drops one pixel for every
                        // 5 timer units, up to height pixels. At a timer of 5150 the offset is 30.
                        if (this.player.timer > 5000 && (this.player.timer - 5000) / 5 < height) {
                            n11 = (this.player.timer - 5000) / 5;
                        } else if (this.player.timer > 5000) {
                            n11 = height;
                        }

                        graphics.setColor(3158064);

                        graphics.fillRect(x1 - 1, y1 - 120 + n11, 3, 36);

                        graphics.fillArc(x1 - 4, y1 - 120 + 36 - 4 + n11, 8, 8, 180, 180);

                        graphics.fillRect(x1 - 7, y1 - 120 + 12 + n11, 14, 2);
                        graphics.fillRect(x1 - 7, y1 - 120 + 12 - 1 + n11, 2, 4);
                        graphics.fillRect(x1 + 7, y1 - 120 + 12 - 1 + n11, 2, 4);

                        graphics.setColor(3158064);

                        graphics.drawLine(x1, y1 - 120 + n11, x1 + 7, y1 - 120 + 12 - 1 + n11);
                        graphics.drawLine(x1, y1 - 94 + n11, x1 + 7, y1 - 120 + 12 + 1
                                + n11);

                        graphics.setColor(11291207);

                        graphics.drawLine(x1 + 7 + 1, y1 - 120 + 12 + 1 + n11, x1 + 7 + 1, y1
                                - 120 + 12 + 14 + 1 + n11);

                        graphics.drawLine(x1 + 7 + 1, y1 - 120 + 12 + 1 + n11, x1 + 7, y1
                                - 120 + 12 + 14 + 1 + n11);

                        graphics.drawLine(x1 + 7 + 1, y1 - 120 + 12 + 1 + n11, x1 + 7 + 2, y1
                                - 120 + 12 + 14 + 1 + n11);
                    }
                    break;

                case 19:

                    image = this.bushImage;

                    break;

                case 20:

                    image = this.bridgeImage3;

                    break;

                case 21:

                    image = this.cliffImage;

                    break;

                case 22:

                    image = this.fenceImage;

                    break;

                case 23:

                    graphics.setColor(3158064);

                    graphics.drawLine(x1 + width / 6, y1 - 3 * height / 4, x1, y1);
                    graphics.drawLine(x1 + width / 6, y1 - 3 * height / 4, x1 + width / 3, y1);

                    graphics.drawLine(x1 + width / 6 - 1, y1 - 3 * height / 4, x1 - 1, y1);
                    graphics.drawLine(x1 + width / 6 + 1, y1 - 3 * height / 4, x1 + width / 3 + 1,
                            y1);

                    graphics.setColor(4210752);

                    graphics.fillRect(x1 + width / 6 - 1, y1 - 3 * height / 4, 3, 3 * height / 4);

                    graphics.setColor(3158064);

                    graphics.drawLine(x1 - width / 6, y1 - height / 4, x1 + 5 * width / 18 + 1, y1
                            - height / 4);

                    graphics.drawLine(x1 + width / 9, y1 - 2 * height / 4, x1 + width / 9, y1
                            - height / 4);
                    graphics.drawLine(x1 + 2 * width / 9, y1 - 2 * height / 4, x1 + 2 * width / 9,
                            y1 - height / 4);

                    graphics.drawLine(x1 + width / 18, y1 - height / 4, x1 + 2 * width / 9, y1);
                    graphics.drawLine(x1 + 5 * width / 18 + 1, y1 - height / 4, x1 + width / 9, y1);

                    graphics.fillRect(x1 - width / 6 - 3, y1 - height / 4, width / 12, height / 4);

                    graphics.fillRect(x1 - width / 2, y1, 9 * width / 10, 4);

                    graphics.fillRect(x1 - 2 * width / 5, y1 - 3, width / 5, 3);

                    graphics.setColor(4210752);

                    graphics.fillRect(x1 - width / 2, y1 - 2, 9 * width / 10, 2);

                    graphics.drawLine(x1 - width / 4, y1 - 2, x1 - width / 4, y1 + 1);

                    graphics.drawLine(x1, y1 - 2, x1, y1 + 1);

                    graphics.drawLine(x1 + width / 4, y1 - 2, x1 + width / 4, y1 + 1);

                    if (sprite.intact) {
                        graphics.setColor(3158064);

                        // Swing offset. The precedence is (timer / 50 % height) / 2, so the result
                        // is abs(height/4 - a value in [0, height/2)), which lies between 0 and
                        // height/4. If height is 0, the modulo throws.
                        int n12 = Math.abs(height / 4 - sprite.timer / 50 % height / 2);

                        // This draws height/13 parallel lines to give the arm some thickness; a
                        // height below 13 draws none.
                        for (int n13 = 0; n13 < height / 13; ++n13) {
                            graphics.drawLine(x1 - width / 3 + Math.abs(n12) / 2, y1 - 3 * height
                                    / 4 + n12 - 1 - n13, x1 + 5 * width / 12 - Math.abs(n12) / 4
                                    + 2, y1 - 3 * height / 5 - n12 / 2 - 1 - n13);
                        }

                        graphics.drawImage(this.bigCloudImage, x1 - this.bigCloudImage.getWidth()
                                / 2 + width / 2 - 1 + this.randomInt(3), y1
                                - this.bigCloudImage.getHeight() / 2, 0);

                        graphics.setColor(4210752);

                        graphics.drawLine(x1 + 5 * width / 12 - Math.abs(n12) / 4
                                + this.finishLineImage.getWidth(), y1 - 3 * height / 5 - n12 / 2
                                - 2, x1 + width / 2, y1);

                        graphics.fillRect(x1 - width / 6, y1 - 3 * height / 4 + n12 / 2, 2, height
                                / 2 - n12 / 2 + 2);
                        graphics.fillArc(x1 - width / 6 - 2, y1 - 3 * height / 4 + n12 / 2 - 2, 6,
                                6, 0, 360);

                        graphics.drawImage(this.roadMarkImage, x1 - width / 3 + Math.abs(n12) / 2
                                - this.roadMarkImage.getWidth() / 2, y1 - 3 * height / 4 + n12 - 2
                                - this.roadMarkImage.getHeight() / 2, 0);

                        graphics.drawImage(this.finishLineImage, x1 + 5 * width / 12
                                - Math.abs(n12) / 4, y1 - 3 * height / 5 - n12 / 2 - 2
                                - this.finishLineImage.getHeight() / 2, 0);

                        drawTimedSprites(graphics, x1 - this.bigCloudImage.getWidth() / 2 + width
                                / 2, y1, 1, sprite.timer);
                    } else {
                        graphics.setColor(0);

                        // The top part sinks one pixel for every 30 timer units until it is 5
                        // pixels above the base. During that time cooldown is held at 4000, and
                        // the player is stopped once past the right edge.
                        if (sprite.timer / 30 < 3 * height / 4 - 5) {
                            graphics.fillRect(x1 - width / 3, y1 - 3 * height / 4 + sprite.timer / 30,
                                    3 * width / 4, 3);

                            graphics.drawImage(this.roadMarkImage, x1 - width / 3
                                    - this.roadMarkImage.getWidth() / 2, y1 - 3 * height / 4
                                    + sprite.timer / 30 - this.roadMarkImage.getHeight() / 2, 0);

                            graphics.drawImage(this.finishLineImage, x1 + 5 * width / 12, y1 - 3
                                    * height / 5 + sprite.timer / 30 - this.finishLineImage.getHeight()
                                    / 2, 0);

                            drawTimedSprites(graphics, x1 - this.bigCloudImage.getWidth() / 2 + width
                                    / 2, y1, 1, sprite.timer);

                            this.cooldown = 4000;

                            if (this.player.getCenterX() > sprite.getCenterX() + width / 2 - 3) {
                                this.player.speed = 0;
                            }
                        } else {
                            // Once it has settled, the big burst plays, the player is held still,
                            // and the player bobs by up to 33 pixels on the 2000-tick cycle; at
                            // timer 1000 the offset is 0.
                            graphics.fillRect(x1 - width / 2, y1 - 5, width, 2);

                            graphics.drawImage(this.roadMarkImage, x1 - width / 2
                                    - this.roadMarkImage.getWidth() / 2, y1 - 5
                                    - this.roadMarkImage.getHeight() / 2, 0);

                            graphics.drawImage(this.finishLineImage, x1 + width / 2
                                    - this.finishLineImage.getWidth(), y1 - 5
                                    - this.finishLineImage.getHeight() / 2, 0);

                            drawTimedSprites(graphics, x1 - this.bigCloudImage.getWidth() / 2 + width
                                    / 2, y1, 2, sprite.timer);

                            this.player.speed = 0;

                            this.player.setPosition(this.player.getX(), sprite.getY() + 38
                                    - Math.abs((1000 - sprite.timer % 2000) / 30));
                        }
                    }
                    break;

                case 24:

                    if (sprite.intact) {
                        image = this.bombImage;

                        if (sprite.timer % 300 > 150) {
                            image = this.bannerImage;
                        }
                    } else {
                        // While type 24 is not intact, displayValue follows the player's timer at
                        // one unit for every 200 timer ticks, and the player shakes around the
                        // sprite.
                        this.displayValue = this.player.timer / 200;

                        graphics.drawImage(this.bannerImage, x1 - 3 + this.randomInt(10), y1 - 7
                                + this.randomInt(10), Graphics.BOTTOM | Graphics.HCENTER);

                        graphics.drawImage(this.bridgeImage2, x1 - 6 + this.randomInt(10), y1 - 4
                                + this.randomInt(7), Graphics.BOTTOM | Graphics.HCENTER);

                        graphics.drawImage(this.bridgeImage2, x1 - 6 + this.randomInt(10), y1 - height / 2
                                - 4 + this.randomInt(10), Graphics.BOTTOM | Graphics.HCENTER);

                        graphics.drawImage(this.bridgeImage2, x1 - width / 3 - 6 + this.randomInt(10), y1
                                - height / 4 - 4 + this.randomInt(10), Graphics.BOTTOM | Graphics.HCENTER);

                        graphics.drawImage(this.bridgeImage2, x1 + width / 3 - 6 + this.randomInt(10), y1
                                - height / 4 - 4 + this.randomInt(10), Graphics.BOTTOM | Graphics.HCENTER);

                        graphics.drawImage(this.barrierImage, x1 - width / 3 - 3 + this.randomInt(10), y1
                                - height / 2 - 4 + this.randomInt(7), Graphics.BOTTOM | Graphics.HCENTER);

                        graphics.drawImage(this.barrierImage, x1 + width / 3 - 6 + this.randomInt(10), y1
                                - height / 2 - 4 + this.randomInt(7), Graphics.BOTTOM | Graphics.HCENTER);

                        this.player.setPosition(sprite.getX() + 1 - this.randomInt(4), sprite.getY() + height / 2
                                + this.randomInt(10));

                        // Counters are reset only once the last particle slot has gone negative.
                        if (this.particleLife[9] < 0) {
                            this.resetCounters();
                        }
                    }
                    break;

                case 25:

                    image = this.mirrorImage;

                    if (!sprite.intact) {
                        int n14 = 0;

                        if (this.attractMode) {
                            n14 = 35;
                        }

                        if (sprite.timer % 300 <= 150) {
                            // Slides the image across the screen in step with cooldown: at 4000 it
                            // is at the right edge, and at 0 it is at x = 0. attractMode raises it
                            // by 35 pixels.
                            graphics.drawImage(this.frameBImage, GameMIDlet.screenWidth * this.cooldown / 4000,
                                    GameMIDlet.screenHeight / 2 - 3 - n14, 0);
                        } else {
                            graphics.drawImage(this.bigCrateImage, GameMIDlet.screenWidth * this.cooldown / 4000,
                                    GameMIDlet.screenHeight / 2 - 3 - n14, 0);
                        }

                        // From cooldown 1900 down to 1000 the bird drops from near screen centre.
                        // Below 1000, flashTimer follows cooldown / 4, so 800 gives 200. A
                        // cooldown of exactly 1000 matches neither branch.
                        if (this.cooldown < 1900 && this.cooldown > 1000) {
                            graphics.drawImage(this.birdImage, GameMIDlet.screenWidth / 2 - 2,
                                    GameMIDlet.screenHeight / 2 + GameMIDlet.screenHeight * (2000 - this.cooldown)
                                            / 4000 - n14, 0);
                        } else if (this.cooldown < 1000) {
                            this.flashTimer = this.cooldown >> 2;
                        }
                    }
                    break;

                case 26:

                    image = this.bridgeImage;

                    // The alternate image is used only when it has been loaded and the player's
                    // timer is past 1000.
                    if (this.flagAltImage != null && this.player.timer > 1000) {
                        image = this.flagAltImage;
                    }
                    break;

                case 27:

                    image = this.crateBonusImage;

                    break;

                case 28:

                    image = this.stumpImage;
                    // Debris phase, advancing one step for every 16 timer ticks. Both branches
                    // take it modulo width / 3 or height, so a width under 3 or a height of 0
                    // throws.
                    int c9 = sprite.timer >> 4;
                    if (sprite.intact) {
                        // While intact, the base image shakes by up to one pixel vertically; once
                        // broken, it is drawn 2 pixels lower.
                        y1 = y1 - 1 + this.randomInt(2);

                        graphics.drawImage(this.debrisImage, x1 - width / 2 - c9 % (width / 3) - 1
                                + this.randomInt(3), y1 - height / 4 + c9 % (width / 3) / 4 - 1
                                + this.randomInt(3), 0);
                    } else {
                        graphics.drawImage(this.debrisImage, x1 + width / 4 + this.randomInt(3), y1 - 3
                                * height / 4 - c9 % height - this.randomInt(2), 0);

                        if (c9 % height < height / 5) {
                            graphics.drawImage(this.bridgeImage2, x1 + width / 4 + this.randomInt(3), y1
                                    - 3 * height / 4 - height - this.randomInt(10), 0);
                        }

                        y1 += 2;
                    }
                    break;

                default:
                    break;
                }

                // Only the image-based cases get this shared bottom-centre draw; the hand-drawn
                // cases have already painted themselves.
                if (image != null) {
                    graphics.drawImage(image, x1, y1, Graphics.BOTTOM | Graphics.HCENTER);
                }
            }
        }
    }

    // Draws a rotated bar shaded from white to black using 16.16 fixed-point trigonometry
    private void drawRotatingGradient(Graphics graphics) {
        // Maps the angle onto the table index used by cosineValue/sineValue: 262144 / 4096 = 64
        // angle units per index, so an angle of 262144 gives index 4096.
        int n = this.angle * 4096 / 262144;

        // cosineValue and sineValue results are scaled by 65536 further down, so they are taken as
        // 16.16 fixed point; 45 is the bar length and 7 its half-thickness, in pixels.
        int n2 = cosineValue(n) * 45;
        int n3 = sineValue(n) * 45;

        int n4 = sineValue(n) * 7;
        int n5 = cosineValue(n) * 7;

        int n6 = 22 - this.cameraX;
        int n7 = GameMIDlet.screenHeight - 25 + this.cameraY;

        // (n8, n9) sits one half-thickness off the pivot (n6, n7), at right angles to the bar's
        // direction, which gives the first corner of the near edge.
        int n8 = n6 - n4 / 65536;
        int n9 = n7 - n5 / 65536;

        // (n10, n11) and (n12, n13) are the two corners at the far end, 45 pixels along the bar
        // and 7 pixels to either side of its axis.
        int n10 = n6 + (n2 - n4) / 65536;
        int n11 = n7 - (n3 + n5) / 65536;

        int n12 = n6 + (n2 + n4) / 65536;
        int n13 = n7 - (n3 - n5) / 65536;

        // (n14, n15) is the width vector of the far edge; the loop walks it from n10/n11 toward
        // n12/n13.
        int n14 = n12 - n10;
        int n15 = n13 - n11;

        int n16 = n10;
        int n17 = n11;
        int n18 = n8;
        int n19 = n9;

        int n20 = 255;
        int n21 = 255;
        int n22 = 255;

        // The step count is the Manhattan length of the far edge, because each step moves one
        // pixel in x or in y. If both corners round to the same pixel, abs is 0 and the divisions
        // below throw ArithmeticException.
        int abs = Math.abs(n14) + Math.abs(n15);

        // Colour step per line: a 14-pixel edge gives -255 / 14 = -18, so white fades to 255 - 14
        // * 18 = 3 rather than pure black. When abs is larger than 255 the step is 0 and the whole
        // bar stays white.
        int n23 = -255 / abs;
        int n24 = -255 / abs;
        int n25 = -255 / abs;

        // Each pass draws one line from the moving far-edge point back to the moving near-edge
        // point, and both points shift by the same pixel, so the lines sweep across the bar's
        // width like a fill.
        for (int i = 0; i < abs; ++i) {
            graphics.setColor(n20, n21, n22);

            n20 += n23;
            n21 += n24;
            n22 += n25;

            graphics.drawLine(n16, n17, n18, n19);

            int n26 = n12 - n16;
            int n27 = n13 - n17;

            // Cross product of the edge vector with the vector still left to go. Its sign tells
            // whether the walk has fallen behind in x or in y, so the step stays close to the
            // straight edge; this is a Bresenham-style choice.
            int n28 = n14 * n27;
            int n29 = n26 * n15;

            // Both ends only ever step by +1, so the sweep can only head toward increasing x and
            // y. If the far edge points the other way, the point moves away from n12/n13 instead
            // of toward it.
            if (n28 < n29) {
                int n30 = n16 + 1;
                int n31 = n18 + 1;

                n16 = n30;
                n18 = n31;
            } else if (n28 > n29) {
                int n32 = n17 + 1;
                int n33 = n19 + 1;

                n17 = n32;
                n19 = n33;
            } else if (n26 > n27) {
                int n34 = n16 + 1;
                int n35 = n18 + 1;

                n16 = n34;
                n18 = n35;
            } else {
                int n36 = n17 + 1;
                int n37 = n19 + 1;

                n17 = n36;
                n19 = n37;
            }
        }

        // The horizon image is centred 8 pixels below the pivot and is drawn after the gradient,
        // so it covers the bar's base.
        graphics.drawImage(this.horizonImage, n6, n7 + 8, Graphics.HCENTER | Graphics.VCENTER);
    }

}
