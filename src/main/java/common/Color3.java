/*
 * Unpacks a packed 0xRRGGBB integer into red, green and blue floats from 0 to 1, ignoring the top
 * byte.
 */
package common;

public final class Color3 {
    public float red, green, blue;

    public Color3(int color) {
        setRgb(color);
    }

    public void setRgb(int color) {
        red = ((color >>> 16) & 255) / 255.0f;
        green = ((color >>> 8) & 255) / 255.0f;
        blue = ((color >>> 0) & 255) / 255.0f;
    }
}
