package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A canvas that displays an image at the top left that can be panned around.
 */
public final class ImageScrollCanvas extends Canvas
{
    private int canvasWidth;
    private int canvasHeight;
    private int imageWidth;
    private int imageHeight;
    private int offsetX;
    private int offsetY;
    private Image image;

    /**
     * Creates an image-scroll canvas.
     * 
     * @param title
     *            The title to use for this screen.
     */
    public ImageScrollCanvas(String title)
    {
        setTitle(title);
        try
        {
            // Initialise the canvas' width and height settings.
            canvasWidth = this.getWidth();
            canvasHeight = this.getHeight();
            offsetX = 0;
            offsetY = 0;
            imageWidth = 0;
            imageHeight = 0;
        }
        catch (Exception err)
        {
        }
    }

    public final void paint(Graphics graphics)
    {
        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, 0, canvasWidth, canvasHeight);
        // If the image to display is defined, draw it.
        if (image != null)
        {
            graphics.drawImage(image, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Sets the image to be displayed.
     * 
     * @param image
     *            The image to show.
     */
    public final void setImage(Image image)
    {
        this.image = image;
        if (this.image != null)
        {
            // Define the width and height of the image.
            imageWidth = this.image.getWidth();
            imageHeight = this.image.getHeight();
            // Reset the scroll position.
            offsetX = 0;
            offsetY = 0;
        }
    }

    public final void keyPressed(int keyCode)
    {

        int gameAction = this.getGameAction(keyCode);
        if (keyCode == KEY_NUM4 || gameAction == Canvas.LEFT) // Left arrow
        {
            scrollBy(10, 1);
            repaint();
        }
        else
        {
            if (keyCode == KEY_NUM6 || gameAction == Canvas.RIGHT) // Right
                                                                   // arrow
            {
                scrollBy(-10, 1);
                repaint();
            }
            else
            {
                if (keyCode == KEY_NUM2 || gameAction == Canvas.UP) // Up arrow
                {
                    scrollBy(10, 2);
                    repaint();
                }
                else
                {
                    if (keyCode == KEY_NUM8 || gameAction == Canvas.DOWN) // Down
                                                                          // arrow
                    {
                        scrollBy(-10, 2);
                        repaint();
                    }
                }
            }
        }
    }

    /**
     * Scrolls the viewport by the specified increment along the specified
     * axis.
     * 
     * @param scroll
     *            The number of pixels to scroll by.
     * @param direction
     *            1 for horizontal movement, 2 for vertical movement.
     */
    private void scrollBy(int scroll, int direction)
    {
        // Conditional movement on the horizontal axis.
        if (direction == 1)
        {
            // Clamp so the image's right edge stops at the canvas' right
            // edge and its left edge never moves right of 0.
            if (offsetX + scroll - canvasWidth < -imageWidth)
            {
                offsetX += -(imageWidth + offsetX - canvasWidth);
            }
            else
            {
                if (offsetX + scroll > 0)
                {
                    offsetX = 0;
                }
                else
                {
                    offsetX += scroll;
                }
            }
        }
        else
        {
            if (direction == 2)
            {
                // Clamp so the image's bottom edge stops at the canvas'
                // bottom edge and its top edge never moves below 0.
                if ((offsetY + scroll) - canvasHeight < -imageHeight)
                {
                    offsetY += -(imageHeight + offsetY - canvasHeight);
                }
                else
                {
                    if (offsetY + scroll > 0)
                    {
                        offsetY = 0;
                    }
                    else
                    {
                        offsetY += scroll;
                    }
                }
            }
        }
    }
}
