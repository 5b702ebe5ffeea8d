/*
 * Builds one RouteFinder from 0 and a fixed route string, then checks findPath by turning the list
 * it fills into "row,column" pairs joined by spaces. Toward the start, the list keeps the origin
 * and leaves out the target. Away from it, the list leaves out the origin and keeps the target. A
 * null origin lists from (0,0).
 */
package com.bf.route;

import static org.junit.Assert.assertEquals;

import com.bf.hint.MapNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

/**
 * The path list a chapter route hands to the walker: forward into children, back along parents.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class RouteFinderTest {
    private final RouteFinder route = new RouteFinder(0, new StringBuilder("0,0,0,1,2,A"));

    @Test
    public void pathTowardTheStartListsTheNodesLeftOnTheWay() {
        assertEquals("0,2 0,1", path(route.nodeAt(0, 2), route.nodeAt(0, 0)));
        // From a branch back over its head: row 1 hangs below (0,5).
        assertEquals("1,1 1,0 0,5", path(route.nodeAt(1, 1), route.nodeAt(0, 4)));
    }

    @Test
    public void pathAwayFromTheStartListsTheNodesToEnter() {
        assertEquals("0,1 0,2", path(route.nodeAt(0, 0), route.nodeAt(0, 2)));
        assertEquals("0,0 0,1", path(null, route.nodeAt(0, 1)));
        assertEquals("0,0", path(null, route.nodeAt(0, 0)));
    }

    /**
     * Each call uses a new list, so nothing from an earlier call carries over.
     */
    private String path(MapNode from, MapNode to) {
        ArrayList<MapNode> list = new ArrayList<>();
        route.findPath(from, to, list);
        StringBuilder s = new StringBuilder();
        for (MapNode m : list) {
            s.append(s.length() > 0 ? " " : "").append(m.row).append(',').append(m.column);
        }
        return s.toString();
    }
}
