/**
 * Holds a decoded image as a row-major int ARGB array with its width and height.
 */
public final class Frame {
    
    public int[] pixels;
    public int width;
    public int height;
    
    public Frame(int[] pixels, int width, int height) {
        this.pixels = pixels;
        this.width = width;
        this.height = height;
    }
    
}
