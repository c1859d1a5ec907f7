/*
 * Parses a string array resource into color ints once, in the constructor, then hands them out by
 * index or at random.
 */
package com.ralmetro.emoney.db;

import android.content.Context;
import android.graphics.Color;

import com.ralmetro.emoney.R;

import java.util.Random;

/**
 * A list of colors loaded from a string array resource.
 */
public class Colors
{
    /* Data */
    private int colors[];
    protected Context context = null;

    /* Randomizer */
    private static Random random = new Random();

    public Colors(Context context)
    {
        this.context = context;

        String[] colorStrings = context.getResources().getStringArray(R.array.standard_icon_colors);

        colors = new int[colorStrings.length];

        for (int i = 0; i < colorStrings.length; i++)
        {
            // Color.parseColor throws on an unparseable entry, so one bad string makes the
            // constructor fail.
            colors[i] = Color.parseColor(colorStrings[i]);
        }
    }

    public int randomColor()
    {
        // nextInt returns 0 to length minus 1, and throws if the resource array is empty.
        return getColor(random.nextInt(colors.length));
    }

    public int getCount()
    {
        return colors.length;
    }

    public int getColor(int index)
    {
        // The index must lie between 0 and getCount() minus 1.
        return colors[index];
    }
}
