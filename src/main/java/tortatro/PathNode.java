package tortatro;

/**
 * Rectangle with a cost and a parent link, so a chain of nodes can be walked back through parent.
 */
final class PathNode {
  int left;
  int top;
  int right;
  int bottom;
  int cost;
  PathNode parent;
}
