/*
 * Static string, list and image helpers: substring replacement, UTF-8 percent-encoding, joining
 * and splitting on a separator, an in-place string sort, fixed error texts for result codes, and
 * nearest-neighbour image scaling. The methods share no state and can be called in any order.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class MiscUtils
{
    /**
     * Trims the input first and trims the result again before returning. Example: " a-b-c " with
     * "-" replaced by "+" finds index 1, giving "a+b-c" and resuming at 2, then finds index 3,
     * giving "a+b+c", then finds no match and returns "a+b+c".
     */
    public static String replaceAll(String text, String target, String replacement)
    {
        String result = text.trim();
        String current = result;
        int from = 0;
        do
        {
            String work = current;
            from = work.indexOf(target, from);
            if(from <= -1) {
                return result.trim();
            }
            current = (new StringBuffer()).append(work.substring(0, from)).append(replacement).append(work.substring(from + target.length(), work.length())).toString();
            // search on after the replacement, which may hold the target itself
            from += replacement.length();
            result = current;
        } while(true);
    }

    // percent-encodes a value for a URL query (UTF-8)
    public static String urlEncode(String text)
    {
        StringBuffer buffer = new StringBuffer();
        byte bytes[];
        try {
            bytes = text.getBytes("UTF-8");
        } catch(java.io.UnsupportedEncodingException e) {
            // Falls back to the platform default charset if UTF-8 is not supported.
            bytes = text.getBytes();
        }
        for(int i = 0; i < bytes.length; i++)
        {
            // Masking with 0xff turns the signed byte into 0 to 255, so high bytes index the hex
            // table correctly: byte -61 becomes 195, written as %C3.
            int c = bytes[i] & 0xff;
            if((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '-' || c == '_' || c == '.') {
                buffer.append((char)c);
            } else {
                // Everything except letters, digits, '-', '_' and '.' is escaped, including space,
                // which becomes %20.
                buffer.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
            }
        }
        return buffer.toString();
    }

    /**
     * Appends each element's string form with '|' between neighbours and none after the last; an
     * empty vector yields an empty string.
     */
    public static String join(Vector vector)
    {
        int i;
        i = 0;
        StringBuffer buffer = new StringBuffer();
        do {
            if(i >= vector.size()) {
                break;
            }
            buffer.append(vector.elementAt(i));
            if(i < vector.size() - 1) {
                buffer.append("|");
            }
            i++;
        } while(true);
        return buffer.toString();
    }

    /**
     * Bubble sort in place by String.compareTo on each element's toString(), running size - 1 full
     * passes; swapped elements are stored back as strings. A vector of zero or one element is
     * returned untouched.
     */
    public static Vector sortStrings(Vector vector)
    {
        int last = vector.size() - 1;
        for(int pass = 0; pass < last; pass++)
        {
            for(int index = 0; index < last; index++)
            {
                if(vector.elementAt(index).toString().compareTo(vector.elementAt(index + 1).toString()) > 0) {
                    String swapped = vector.elementAt(index).toString();
                    vector.setElementAt(vector.elementAt(index + 1).toString(), index);
                    vector.setElementAt(swapped, index + 1);
                }
            }
        }
        return vector;
    }

    /**
     * Returns every piece trimmed and always at least one element; a trailing separator adds an
     * empty last piece, so "a | b|" split on "|" yields "a", "b" and "".
     */
    public static Vector split(String text, String separator)
    {
        Vector vector = new Vector(1);
        int next = 0;
        int start;
        do
        {
            start = next;
            if((next = text.indexOf(separator, start)) < 0) {
                break;
            }
            vector.addElement(text.substring(start, next).trim());
            next += separator.length();
        } while(true);
        vector.addElement(text.substring(start, text.length()).trim());
        System.gc();
        return vector;
    }

    /**
     * Mode 0 covers codes 1 to 3 and mode 1 only code 1; any other combination gets the generic
     * message.
     */
    public static String getErrorMessage(String code, int mode)
    {
        if(mode == 0) {
            if(code.compareTo("1") == 0) {
                return "Invalid username. This username already exists";
            }
            if(code.compareTo("2") == 0) {
                return "Invalid email address. This email address is already registered";
            }
            if(code.compareTo("3") == 0) {
                return "Invalid mobile number. This mobile number is already registered";
            }
        } else if(mode == 1 && code.compareTo("1") == 0) {
            return "Invalid username. This username does not exist";
        }
        return "Invalid parameter.";
    }

    /**
     * Copies the image's ARGB pixels, resamples them to the requested size and builds a new image
     * with alpha kept.
     */
    public static Image scaleImage(Image image, int width, int height)
    {
        int pixels[] = new int[image.getWidth() * image.getHeight()];
        image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        pixels = resamplePixels(pixels, image.getWidth(), image.getHeight(), width, height);
        return Image.createRGBImage(pixels, width, height, true);
    }

    // Nearest-neighbour resampling of an ARGB pixel array
    private static int[] resamplePixels(int source[], int sourceWidth, int sourceHeight, int targetWidth, int targetHeight)
    {
        int target[] = new int[targetWidth * targetHeight];
        int row = 0;
        while(row < targetHeight)
        {
            // Each target pixel copies the source pixel at the proportional position, rounded
            // down: shrinking 4 columns to 2 maps target column 0 to source 0 and column 1 to
            // source 2.
            int sourceRow = (row * sourceHeight) / targetHeight;
            int column = 0;
            while(column < targetWidth)
            {
                target[column + row * targetWidth] = source[(column * sourceWidth) / targetWidth + sourceRow * sourceWidth];
                column++;
            }
            row++;
        }
        return target;
    }
}
