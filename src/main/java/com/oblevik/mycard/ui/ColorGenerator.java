/*
 * Stores up to capacity color ints and hands them out through an Iterator that is also its own
 * Iterable, so every loop over it shares one position. With cycle set, iteration wraps back to the
 * first color and hasNext never turns false.
 */
package com.oblevik.mycard.ui;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ColorGenerator implements Iterator<Integer>, Iterable<Integer> {

    public static final boolean CYCLE = true;
    private List<Integer> colors;
    private boolean cycle;
    private int current = 0;
    private int capacity;

    public ColorGenerator(int capacity, boolean cycle) {
        this.colors = new ArrayList<>(capacity);
        this.cycle = cycle;
        this.capacity = capacity;
    }

    public ColorGenerator(int capacity) {
        this(capacity, false);
    }

    public void addColor(int color) {
        // Colors past capacity are dropped silently.
        if (colors.size() < capacity)
            colors.add(color);
    }

    public void addColors(int ... colors) {
        for (int c : colors)
            addColor(c);
    }

    public Integer[] getColors() {
        return colors.toArray(new Integer[colors.size()]);
    }

    public String[] getHexStrings() {
        String[] hexStrings = new String[colors.size()];
        for (int i = 0; i < colors.size(); ++i)
            hexStrings[i] = Integer.toHexString(colors.get(i));
        return hexStrings;
    }

    @Override
    public boolean hasNext() {
        // In cycle mode this is always true, so a loop needs its own exit.
        return cycle || current < colors.size();
    }

    @Override
    public Integer next() {
        // With three colors, the fourth call finds current at 3, resets it to 0 and returns the
        // first color again.
        if (cycle && current >= colors.size())
            current = 0;
        return colors.get(current++);
    }

    @Override
    public void remove() {

    }

    @Override
    public Iterator<Integer> iterator() {
        // Returns itself, so a second loop continues from where the first stopped instead of
        // restarting.
        return this;
    }
}
