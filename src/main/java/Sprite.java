/**
 * A moving object of the game. The position is kept in fixed point, 256 to a world unit, with y
 * pointing up. Velocity is added to the position as velocity * ms >> 15, and acceleration to the
 * velocity as acceleration * ms. A pixel is 170/256 of a world unit.
 */
public class Sprite {
    int type;
    boolean active = true;
    int width;
    int height;
    int state;
    int layer;
    int timer;
    int posX;
    int posY;
    int velX;
    int velY;
    int accelX;
    int accelY;

    public Sprite(int type) {
        this.type = type;
    }

    /**
     * Moves the sprite by dt milliseconds. scroll is the camera movement of this frame in pixels
     * with 9 fraction bits; the far layers 1 and 2 are carried along by it, layer 1 fully and
     * layer 2 by half, so they lag behind the near ones.
     */
    void update(int dt, int scroll) {
        // Multiplied in long, since velocity times dt can pass the int range. velX 32768 for 30 ms
        // adds 30, which is 30/256 of a world unit.
        posX += (int) ((long) velX * dt >> 15);
        posY += (int) ((long) velY * dt >> 15);
        // The velocity changes after the move, so this frame moves at the old velocity.
        velX += accelX * dt;
        velY += accelY * dt;
        timer += dt;
        if (layer == 1 || layer == 2) {
            // scroll * 170 >> 9 turns pixels with 9 fraction bits into position units. One pixel
            // (scroll 512) adds 170 on layer 1 and 85 on layer 2.
            posX += (scroll * 170 >> 9) / layer;
        }
    }

    int getX() {
        // The shift rounds toward minus infinity, while getScreenX divides toward zero. At posX
        // -1, getX is -1 but getScreenX is 0.
        return posX >> 8;
    }

    int getY() {
        return posY >> 8;
    }

    void setPosition(int x, int y) {
        posX = x << 8;
        posY = y << 8;
    }

    int getScreenX() {
        return posX / 170;
    }

    int getScreenY() {
        return posY / 170;
    }

    void setScreenPosition(int x, int y) {
        posX = x * 170;
        posY = y * 170;
    }
}
