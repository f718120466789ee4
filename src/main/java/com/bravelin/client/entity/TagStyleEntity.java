/*
 * Holds one tag style: a name and three colour strings. Color.parseColor throws
 * IllegalArgumentException on a malformed value; for example "#FF6600" parses but "#FF66" does
 * not, so code that reads these fields must be ready for that.
 */
package com.bravelin.client.entity;

/**
 * The colours of a trip tag, as strings Color.parseColor reads: text (font), frame and background.
 */
public class TagStyleEntity {

    private String name;
    private String font;
    private String frame;
    private String background;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFont() {
        return font;
    }

    public void setFont(String font) {
        this.font = font;
    }

    public String getFrame() {
        return frame;
    }

    public void setFrame(String frame) {
        this.frame = frame;
    }

    public String getBackground() {
        return background;
    }

    public void setBackground(String background) {
        this.background = background;
    }

}
