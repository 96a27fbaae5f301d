package com.obvotra.components.utils;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * A rendered tile of the result grid: its grid position (x, y, also i and j), the tile's source
 * path and the processed image (also the label). The renderer queues finished tiles in
 * pendingTiles with addTile; the running task takes them from there one by one.
 */
public class Tile extends com.obvotra.componentsbase.utils.Tile {

    /** Finished tiles not yet taken by the task, oldest first. */
    public static List<Tile> pendingTiles = Collections.synchronizedList(new LinkedList<Tile>());

    public final int x;
    public final int y;
    public final String path;
    public final String processed;

    public Tile(int x, int y, String path, String processed) {
        super(x, y, processed);
        this.x = x;
        this.y = y;
        this.path = path;
        this.processed = processed;
    }

    /**
     * Queues the finished tile at (x, y) whose processed image is processed.
     */
    public static void addTile(int x, int y, String path, String processed) {
        Logger.verbose("Tile", "Tile done " + x + "," + y + " " + processed);
        pendingTiles.add(new Tile(x, y, path, processed));
    }
}
