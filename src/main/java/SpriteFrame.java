import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/**
 * An image read from a data stream together with the header bytes
 * that precede it.
 */
final class SpriteFrame {

    Image image;
    int columns;
    int rows;
    int leftInset;
    int topInset;
    int rightInset;
    int bottomInset;
    int padding;

    // A size of -1 means the image length is read from the stream.
    SpriteFrame(PieceLoader loader, DataInputStream in, int size) {
        byte[] dataBuffer;
        try {
            int length;
            if (size == -1) {
                // Read as a signed short, so lengths above 32767 come out negative.
                length = in.readShort();
            } else {
                length = size;
            }
            dataBuffer = new byte[length];
            columns = in.readUnsignedByte();
            rows = in.readUnsignedByte();
            leftInset = in.readUnsignedByte();
            topInset = in.readUnsignedByte();
            rightInset = in.readUnsignedByte();
            bottomInset = in.readUnsignedByte();
            in.readUnsignedByte();
            in.readUnsignedByte();
            in.readFully(dataBuffer);
            image = Image.createImage(dataBuffer, 0, dataBuffer.length);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // A frame of its own on the same image and frame grid; the caller sets the other values.
    SpriteFrame(SpriteFrame from) {
        image = from.image;
        rightInset = from.rightInset;
        bottomInset = from.bottomInset;
    }

    /**
     * Leaves out the top two pixel rows. For example, a 16x20 image at (5, 7) gives (5, 9, 16,
     * 18).
     */
    final Rect getBounds(int x, int y) {
        Rect rect = new Rect();
        rect.x = x;
        rect.y = y + 2;
        rect.width = image.getWidth();
        rect.height = image.getHeight() - 2;
        return rect;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
