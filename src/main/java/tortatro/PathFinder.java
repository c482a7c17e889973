/*
 * Finds a four-way path across GameManager's tile map from a pixel start to a pixel target.
 * findPath seeds one node at the start and repeatedly takes an open node and tests it against the
 * tile-snapped target. Otherwise it passes each walkable up, down, left or right neighbour one
 * tile away to relaxNeighbor, which adds or improves open nodes. heuristic and isWalkable supply
 * the distance estimate and the passability test. The open and closed lists and the snapped target
 * are static and cleared at the start of each call, so one search runs at a time.
 */
package tortatro;

import java.util.Vector;

// Tile-grid A* search, limited to 200 node expansions.
public final class PathFinder {
   /**
    * Target rounded down to a multiple of the tile size; the heuristic and the goal test both
    * measure from here. Example: tileSizeX 16 and targetX 37 give originX 32.
    */
   private static int originX;
   private static int originY;
   /**
    * Holds expanded nodes during the search; after success both lists are reused for coordinate
    * strings.
    */
   private static Vector closedNodes = new Vector();
   private static Vector openNodes = new Vector();

   private PathFinder() {
   }

   // Returns the turning points packed as x | y << 15, ending with the target, or null if none was found.
   public static int[] findPath(int startX, int startY, int targetX, int targetY) {
      closedNodes.removeAllElements();
      openNodes.removeAllElements();
      originX = targetX / GameManager.tileSizeX * GameManager.tileSizeX;
      originY = targetY / GameManager.tileSizeY * GameManager.tileSizeY;
      PathNode start;
      (start = new PathNode()).bottom = startX;
      start.cost = startY;
      start.top = 0;
      start.right = heuristic(start.bottom, start.cost);
      start.left = start.top + start.right;
      openNodes.addElement(start);

      // At most 200 nodes are expanded; running out returns null.
      for (int step = 0; step < 200; ++step) {
         PathNode current = null;

         // Takes the first open node, in insertion order, whose left is below 999999999; it does
         // not search for the smallest left.
         for (int index = 0; index < openNodes.size(); ++index) {
            if (((PathNode)openNodes.elementAt(index)).left < 999999999) {
               current = (PathNode)openNodes.elementAt(index);
               break;
            }
         }

         // No qualifying open node means the search has nothing left to expand.
         if (current == null) {
            closedNodes.removeAllElements();
            openNodes.removeAllElements();
            return null;
         }

         // Goal test against the snapped target, passing one tile plus 6 pixels per axis to
         // GameManager.isNear.
         if (GameManager.isNear(current.bottom, current.cost, originX, originY, GameManager.tileSizeX + 6, GameManager.tileSizeY + 6)) {
            closedNodes.removeAllElements();
            openNodes.removeAllElements();
            // The two lists are reused here to collect the x and y coordinates of the turning points
            PathNode node = current;
            int cornerX = node.bottom;
            int cornerY = node.cost;
            closedNodes.addElement(String.valueOf(cornerX));
            openNodes.addElement(String.valueOf(cornerY));

            byte vertical;
            PathNode parent;
            // Walks parents from the goal to the start. cornerX and cornerY follow the current
            // run. Whenever the step direction changes between horizontal and vertical, the corner
            // reached so far is inserted at the front, so the lists end in start-to-goal order
            // with the goal node last.
            for (vertical = 0; node.parent != null; node = node.parent) {
               if ((parent = node.parent).bottom != cornerX) {
                  if (parent.cost == cornerY) {
                     if (vertical != 0) {
                        closedNodes.insertElementAt(String.valueOf(cornerX), 0);
                        openNodes.insertElementAt(String.valueOf(cornerY), 0);
                     }

                     vertical = 0;
                     cornerX = parent.bottom;
                  }
               } else {
                  if (vertical == 0) {
                     closedNodes.insertElementAt(String.valueOf(cornerX), 0);
                     openNodes.insertElementAt(String.valueOf(cornerY), 0);
                  }

                  cornerY = parent.cost;
                  vertical = 1;
               }
            }

            int count;
            // Packs each corner as x | y << 15, so x must stay below 32768 to be recovered.
            // Example: x 40 and y 100 give 40 | 3276800 = 3276840.
            int[] path = new int[count = openNodes.size()];

            for (int index = 0; index < count - 1; ++index) {
               path[index] = Integer.parseInt((String)closedNodes.elementAt(index)) | Integer.parseInt((String)openNodes.elementAt(index)) << 15;
            }

            // The goal node's tile position, last in the lists, is replaced by the exact target
            // pixel.
            path[count - 1] = targetX | targetY << 15;
            closedNodes.removeAllElements();
            openNodes.removeAllElements();
            return path;
         }

         // Neighbours lie one tile away in the order up, down, left, right; diagonal moves are
         // never generated.
         byte stepX = GameManager.tileSizeX;
         byte stepY = GameManager.tileSizeY;
         if (isWalkable(current.bottom, current.cost - stepY)) {
            relaxNeighbor(current, current.bottom, current.cost - stepY);
         }

         if (isWalkable(current.bottom, current.cost + stepY)) {
            relaxNeighbor(current, current.bottom, current.cost + stepY);
         }

         if (isWalkable(current.bottom - stepX, current.cost)) {
            relaxNeighbor(current, current.bottom - stepX, current.cost);
         }

         if (isWalkable(current.bottom + stepX, current.cost)) {
            relaxNeighbor(current, current.bottom + stepX, current.cost);
         }

         // The node is closed only after its neighbours are relaxed; relaxNeighbor skips closed
         // positions.
         closedNodes.addElement(current);
         openNodes.removeElement(current);
      }

      return null;
   }

   /**
    * Adds the position as a new open node or shortens the route to an existing one. Both lists are
    * scanned linearly, so each call costs time in proportion to their size.
    */
   private static void relaxNeighbor(PathNode from, int x, int y) {
      // Every step adds 1 to top regardless of tile size.
      int distance = from.top + 1;
      boolean closed = false;

      PathNode node;
      for (int index = 0; index < closedNodes.size(); ++index) {
         if ((node = (PathNode)closedNodes.elementAt(index)).bottom == x && node.cost == y) {
            closed = true;
            break;
         }
      }

      if (!closed) {
         PathNode existing = null;

         for (int index = 0; index < openNodes.size(); ++index) {
            if ((node = (PathNode)openNodes.elementAt(index)).bottom == x && node.cost == y) {
               existing = (PathNode)openNodes.elementAt(index);
               break;
            }
         }

         if (existing != null) {
            // An existing open node is re-parented only when this route to it is shorter. Closed
            // positions are never updated.
            if (existing.top > distance) {
               existing.parent = from;
               existing.top = distance;
               existing.left = distance + existing.right;
            }

         } else {
            PathNode created;
            (created = new PathNode()).parent = from;
            created.top = distance;
            created.right = heuristic(x, y);
            created.left = created.top + created.right;
            created.bottom = x;
            created.cost = y;
            openNodes.addElement(created);
         }
      }
   }

   /**
    * Manhattan distance in pixels to the snapped target. Example: originX 32, originY 48, x 64 and
    * y 16 give 32 + 32 = 64.
    */
   private static int heuristic(int x, int y) {
      return Math.abs(originX - x) + Math.abs(originY - y);
   }

   /**
    * Rejects positions below 8 pixels, at or past the map's pixel size, and every position while
    * no tile grid is loaded. Otherwise the tile value yields two 1-based object indexes, where 0
    * means none, and the position is blocked if either referenced map object has passable 0.
    * Example: a primary index of 3 checks mapObjects[2].
    */
   private static boolean isWalkable(int x, int y) {
      if (x < 8 || x >= GameManager.mapWidthPx || y < 8 || y >= GameManager.mapPixelH || GameManager.tileGrid == null) {
         return false;
      } else {
         int tile = GameManager.tileGrid[GameManager.tileIndexAt(x, y)];
         int primary = GameManager.getTileIndex(tile) - 1;
         int secondary = GameManager.getTileFlag(tile) - 1;
         if (primary != -1 && GameManager.mapObjects[primary].passable == 0) {
            return false;
         } else if (secondary != -1 && GameManager.mapObjects[secondary].passable == 0) {
            return false;
         } else {
            return true;
         }
      }
   }
}
