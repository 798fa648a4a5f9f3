/*
 * Callback that TokenTree.traverse calls on each node it visits, parent before children, starting
 * at the root.
 */
package relentless.gj.util;

public interface TokenTreeNodeTask {

    /**
     * Return true to visit this node's children; false skips only this subtree.
     */
    public boolean processNode (TokenTree.TokenTreeNode t);
}
