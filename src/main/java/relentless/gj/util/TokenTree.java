package relentless.gj.util;

/**
   A simple Token tree.

   <p> This class implements a simple search tree that
   works on equality of tokens only, much like a regular-expression
   matcher.
*/
public class TokenTree {

    /**
       A token tree node.

       <p> A TokenTreeNode may have children, leaves or both.
    */
    public static class TokenTreeNode {
	// token stored with this node
	public Object token;
	// depth in the tree
	public int depth;
	// list of child nodes
	public TokenTreeNode[] children = new TokenTreeNode[0];
	// a list of objects per above token sequence
	public Object[] leaves = new Object[0];
    }
    /**
       Constructor of an empty TokenTree.
    */
    public TokenTree () {
	rootNode = new TokenTreeNode ();
	// Root depth -1 means a node of depth d is reached after d+1 matched tokens. The root's own
	// token is never compared.
	rootNode.depth = -1;
	rootNode.token = "[root]";
    }


    /**
       Insert a new token list.
    */
    public void insert (TokenList k) {
	TokenTreeNode i = lookup (k);
	// lookup returns the deepest node matching a prefix of k. Its depth is length-1 only if every
	// token matched. An empty list matches the root, so its model becomes a root leaf. A model
	// already present by equals is not added twice. Otherwise the unmatched tail becomes a new
	// chain, so sibling tokens stay distinct.
	if (i.depth == (k.length ()-1) &&
	    hasLeaf (i, k.getModel ())) {
	    return;
	} else if (i.depth == (k.length ()-1)) {
	    // append k to leaves list of i
	    i.leaves = addToLeafList (i.leaves, k.getModel ());
	} else {
	    // create new node
	    i.children = addToNodeList (i.children, createNode (k, i.depth+1));
	}
    }


    /**
       Lookup a token list to see if any of the contents appear in this tree.
    */
    public TokenTreeNode lookup (TokenList k) {
	Object[] l = new Object[k.length ()];
	for (int i=0;i<k.length ();i++) {
	    l[i] = k.getToken (i);
	}
	return lookup (l);
    }
    /**
       Lookup token list.
       Here's the actual lookup routine.
    */
    public TokenTreeNode lookup (Object[] k) {
	int offset = 0;
	TokenTreeNode pos = rootNode;
	while (offset < k.length) {
	    boolean found = false;
	    for (int i=0;i<pos.children.length;i++) {
		TokenTreeNode c = pos.children[i];
		// The first equal child is taken. A null token in k throws NullPointerException.
		if (k[offset].equals (c.token)) {
		    pos = c;
		    offset++;
		    found = true;
		    break;
		}
	    }
	    // no child matches: deepest matching node reached
	    if (!found) return pos;
	} // end of while
	return pos;
    }


    /**
       Traverse the tree with a tree node task.
    */
    public void traverse (TokenTreeNodeTask t) {
	traverse (t, rootNode);
    }
    /**
       Traverse the tree with a tree node task.
    */
    public void traverse (TokenTreeNodeTask t, TokenTreeNode n) {
	// This is a preorder walk. A false return skips the children of n, but its siblings are still
	// visited.
	if (t.processNode (n)) {
	    for (int i=0;i<n.children.length;i++) {
		traverse (t, n.children[i]);
	    }
	} else {
	    return;
	}
    }

    /**
       Retrieve root node.
    */
    public final TokenTreeNode getRoot () {
	return rootNode;
    }

    /**
       <b> Private Methods </b>
    */
    /**
       Create token tree node by hand.
    */
    private final static TokenTreeNode createNode (TokenList k, int offset) {
	System.err.println ("TokenTree.createNode -- offset: "+
			    offset + " token: "+k.getToken (offset));
	System.err.println ("TokenTree.createNode -- list.length: "+ k.length ());
	TokenTreeNode t = new TokenTreeNode ();
	t.token = k.getToken (offset);
	t.depth = offset;
	// Precondition: offset < k.length(). Only the node for the last token gets the model as a
	// leaf.
	if (offset == k.length ()-1) {
	    t.leaves = addToLeafList (t.leaves, k.getModel ());
	} else {
	    t.children = addToNodeList (t.children, createNode (k, offset+1));
	}
	return t;
    }
    private final static boolean hasLeaf (TokenTreeNode t, Object o) {
	for (int i=0;i<t.leaves.length;i++) {
	    if (t.leaves[i].equals (o)) return true;
	}
	return false;
    }
    /**
       Handle associated list of (leaf) objects. 
    */
    private final static TokenTreeNode[] addToNodeList (TokenTreeNode[] a, TokenTreeNode b) {
	// Returns a new array one longer and leaves a unchanged, so callers must store the result.
	TokenTreeNode[] c = new TokenTreeNode[a.length + 1];
	System.arraycopy(a, 0, c, 0, a.length);
	c[a.length] = b;
	return c;
    }
    /**
       A version of addToNodeList() above that works for Objects.
    */
    private final static Object[] addToLeafList (Object[] a, Object b) {
	Object[] c = new Object[a.length + 1];
	System.arraycopy(a, 0, c, 0, a.length);
	// O(n^2) !!
	c[a.length] = b;
	return c;
    }

    /**
       <b> Member variables of a token tree </b>
    */

    // root node for this tree
    private TokenTreeNode rootNode = null;
}
