import javax.microedition.lcdui.Image;

final class ImageUtils {

    /**
     * Returns a width x height image in one colour. argb carries the alpha in its top byte, e.g.
     * 0x99000000 gives a translucent black. With opaque the alpha byte is ignored.
     */
    static Image createFilledImage(int argb, short width, short height, boolean opaque) {
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = argb;
        }
        return Image.createRGBImage(pixels, width, height, !opaque);
    }
}
