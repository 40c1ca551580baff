// Stand-in for cloth-basic-math's Rectangle (REI's screen areas).
package me.shedaniel.math;

/**
 * Containment includes left and top edges only.
 */
public class Rectangle {
    public int x;
    public int y;
    public int width;
    public int height;

    public Rectangle(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public boolean contains(Point point) {
        return point.x >= x && point.x < x + width && point.y >= y && point.y < y + height;
    }
}
