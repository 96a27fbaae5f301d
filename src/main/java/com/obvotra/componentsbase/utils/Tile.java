/*
 * Records labelled grid positions (i, j) in a static list shared by the whole process. addTileIJ
 * logs each position, then appends a new Tile, keeping insertion order and duplicates.
 */
package com.obvotra.componentsbase.utils;

import java.util.LinkedList;
import java.util.List;

import common.Logger;

public class Tile {
    public static List<Tile> tiles = new LinkedList<>();

    public final int i;
    public final int j;
    public final String label;

    public Tile(int i, int j, String label) {
        this.i = i;
        this.j = j;
        this.label = label;
    }

    public static void addTileIJ(int i, int j, String label) {
        Logger.verbose("Tile", "Tile added " + i + "," + j + " " + label);
        tiles.add(new Tile(i, j, label));
    }
}
