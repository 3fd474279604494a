package com.telverel.util;

/**
 * Width and height of a frame buffer, in pixels.
 */
public class Size
{
    public int width;
    public int height;

    public Size(int width, int height)
    {
        this.width = width;
        this.height = height;
    }
}
