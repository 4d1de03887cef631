/*
 * Builds a tree of non-null elements in which each node's children sit in a TreeSet ordered by the
 * elements' own compareTo, called through reflection. Parent links drive depth, root, ancestry
 * tests and the slash-separated path string. iterator walks a subtree in preorder: the node first,
 * then each child's subtree in sorted order. NavMenu builds its menus on these operations.
 */
package navigation;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

public final class TreeNode implements Comparable 
{
	public TreeNode parent;

	// parent item if any

	public
	Object element;

	// element of this node

	public Set children;

	// children nodes if any

	public TreeNode (Object element)
	{	if (element == null)
		throw new NullPointerException("null elements not "
			+"supported in OrderedTrees");
		this.element = element;
		// TreeSet keeps siblings sorted and drops any child whose element compares equal to an
		// existing sibling.
		children = new TreeSet();
		parent = null;
	}

	private TreeNode (Object element, TreeNode parent)
	{	this(element);
		this.parent = parent;
	}

	/**
	 * The returned node always links to this parent, but if a sibling compares equal the set keeps
	 * the old one, so the returned node is not among children.
	 */
	public final TreeNode addChild (Object childElement)
	{	TreeNode child = new TreeNode(childElement, this);
		children.add(child);
		return child;
	}

	public final int depth ()
	{	if (parent == null)
		return 0;
		// Counts parent links: the root is 0, its children 1.
		return 1 + parent.depth();
	}

	public final TreeNode root ()
	{	if (parent == null) return this;
		return parent.root();
	}

	/**
	 * Walks up from node, so a.isAncestorOrSelf(b) is true when a is b or any ancestor of b.
	 */
	public final boolean isAncestorOrSelf (TreeNode node)
	{	if (this == node) return true;
		if (node.parent == null) return false; // "this" never equals null
		return isAncestorOrSelf(node.parent);
	}

	public final String toString ()
	{	if (parent == null) return element.toString()+"/";
		// Joins the elements from the root down, each followed by a slash, e.g. root "site" with
		// child "news" gives "site/news/".
		return parent.toString() + element.toString()+"/";
	}

	// ORDERING BY THE ELEMENTS' compareTo()
	//
	public final int compareTo (Object treenode)
	{
		// Deal with element value:
		//
		Class elementClass = element.getClass();
		Object otherElement = ((TreeNode) treenode).element;
		Integer result = null;
		try
		{
			Class[] methodargs =
			{	Object.class // parameter to compareTo() method
			};
			// The element class needs a public compareTo(Object); any reflective failure is
			// printed and then ends in a ClassCastException.
			Method compareTo = elementClass.getMethod("compareTo", methodargs);
			Object[] args = { otherElement };
			result = (Integer) compareTo.invoke(element, args);
		} catch (SecurityException e)
		{
			System.out.println("OrderedTree cannot access compareTo() method "
				+ "on treeElement");
			e.printStackTrace();
		} catch (NoSuchMethodException e)
		{
			System.out.println("OrderedTree cannot access"
				+	" compareTo() method "
				+	"on treeElement - implement comparable");
			e.printStackTrace();
		} catch (IllegalArgumentException e)
		{
			System.out.println("OrderedTree cannot access compareTo() method "
				+ "on treeElement");
			e.printStackTrace();
		} catch (IllegalAccessException e)
		{
			System.out.println("OrderedTree cannot access compareTo() method "
				+ "on treeElement");
			e.printStackTrace();
		} catch (InvocationTargetException e)
		{
			System.out.println("OrderedTree cannot access compareTo() method "
				+ "on treeElement");
			e.printStackTrace();
		}
		if (result != null) return result.intValue();
		// If compareTo could not be called, this comparison fails.
		throw new ClassCastException("OrderedTree cannot compare treeElements");
	}

	// ITERATOR

	public final Iterator iterator ()
	{	return new Iterator()
		{
			private TreeNode node = TreeNode.this;
			private boolean started = false; // at context start or mid-way?
			private Iterator children;
			private Iterator current;

			public final Object next()
			{
				if (!this.started)
				{
					this.started = true;
					// root
					this.children = this.node.children.iterator();
					if (this.children.hasNext())
					{	TreeNode child1 = (TreeNode) this.children.next();
						// current iterates the first child's subtree; the remaining children stay
						// in children for later.
						current = child1.iterator();
					}
					else current = null;
					return this.node; // root first
				} else
				{
					// deeper find nodes
					if (this.current == null || !this.current.hasNext())
					{
						// start with next child if any
						TreeNode nextChild =
							(TreeNode) this.children.next();
						this.current = nextChild.iterator();
					}
					// continue in the current child's subtree
					return this.current.next();
				}
			}

			public final boolean hasNext()
			{	if (!this.started) return true;
				// current is null only when the node had no children, so only the node itself is
				// returned.
				if (this.current == null) return false;
				if (this.current.hasNext()) return true;
				// repeat with next or break
				return this.children.hasNext();
			}

			public final void remove()
			{	throw new UnsupportedOperationException(
					"OrderedTree iterator does not support remove()");
			}
		};
	}
}
