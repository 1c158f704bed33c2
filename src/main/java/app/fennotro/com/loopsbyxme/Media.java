/*
 * Serializable record of one media entry with public fields: title, text, several URLs, three
 * button URL and label pairs, category, thumbnail and other text fields, with position and the
 * isFeatured and isCustomImage flags kept as strings and live as the only boolean.
 */
package app.fennotro.com.loopsbyxme;

import java.io.Serializable;

public class Media implements Serializable{
    public int id;
    public String title;
    public String text;
    public String url;
    public String scurl;
    public String scusername;
    public String scimage;
    public String btn1url;
    public String btn1text;
    public String btn2url;
    public String btn2text;
    public String btn3url;
    public String btn3text;
    public String category_id;
    public String video_thumbnail_image;
    public String position;
    public String isFeatured;
    public String isCustomImage;
    public String yid;
    public boolean live;

    private static Media instance = new Media();

    public Media(){}

}
