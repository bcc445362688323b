/*
 * Holds one item's text fields, two integer coordinates and an encoded image string; both
 * constructors fill the fields through init and start imageData empty, and createImage turns
 * imageData into a displayable Image.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ItemDetails 
{
    public String title, description;
    public int x, y;
    public String imageData;    
    public String address, phone, categories;    

    public ItemDetails() throws Exception
    {
        init("","","","","",0,0);
        imageData = "";
    }

    public ItemDetails(String title, String description, String address, String phone, String categories, int x, int y) throws Exception
    {
        init(title,description,address,phone,categories,x,y);
        imageData = "";
    }
    
    private void init(String title, String description, String address, String phone, String categories, int x, int y) throws Exception
    {
        this.title = title;
        this.description = description;
        this.address = address;
        this.phone = phone;
        this.categories = categories;
        this.x = x;
        this.y = y;
    }

    public final Image createImage() throws Exception 
    {
        try
        {
            // imageData is decoded by Base64Codec, and the resulting bytes are handed whole to
            // Image.createImage.
            byte[] bytes = Base64Codec.decode(imageData);
            Image img = null;                       
            img = Image.createImage(bytes,0,bytes.length);
                       
            return img;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            throw new Exception();
        }
    }
}
