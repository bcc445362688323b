package unnamed;

import javax.microedition.lcdui.Image;

public final class ItemDetails 
{
    public String title, subtitle;
    public int width, height;
    public String imageData;    
    public String category, source, language;    

    public ItemDetails() throws Exception
    {
        init("","","","","",0,0);
        imageData = "";
    }

    public ItemDetails(String title, String subtitle, String category, String source, String language, int width, int height) throws Exception
    {
        init(title,subtitle,category,source,language,width,height);
        imageData = "";
    }
    
    private void init(String title, String subtitle, String category, String source, String language, int width, int height) throws Exception
    {
        this.title = title;
        this.subtitle = subtitle;
        this.category = category;
        this.source = source;
        this.language = language;
        this.width = width;
        this.height = height;
    }

    public final Image createImage() throws Exception 
    {
        try
        {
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
