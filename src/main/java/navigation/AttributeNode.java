/*
 * Holds a mutable tree of typed nodes, each with a key/value attribute map and an ordered child
 * list. addChild and insertAfter keep the parent links in step with the children lists, and
 * toString renders the subtree as indented text.
 */
package navigation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Node of a generic tree with a type, attribute values and child nodes.
 * Attributes can be read, deleted and written. Parent and child access is
 * supported.
 */

public final class AttributeNode
{
  public String type;
  /**
   * Keys and values may be any objects, but appendTo casts both to String, so rendering needs
   * String entries.
   */
  private Map attributes;
  public ArrayList children;
  private AttributeNode parent;

  // default constructor
  //
  private AttributeNode()
  {
  }

  // constructors
  //
  public AttributeNode(final String type) {
    this.type = type;
    this.attributes = new HashMap();
    this.children = new ArrayList();
    this.parent = null;
  }

  // attribute handler methods:
  //
  public final void setAttribute(final Object attribute, final Object value) {
    this.attributes.put(attribute, value);
  }

  public final void removeAttribute(final Object attribute) {
    this.attributes.remove(attribute);
  }

  public final Object getAttribute(final Object attribute) {
    return this.attributes.get(attribute);
  }

  // tree access:
  //
  public final void addChild(final AttributeNode child) {
    child.parent = this;
    this.children.add(child);
  }

  /**
   * Places followingNode directly after this node among its parent's children, e.g. siblings [a,
   * b] become [a, c, b] after a.insertAfter(c); this node must have a parent.
   */
  public final void insertAfter(final AttributeNode followingNode) {
    followingNode.parent = this.parent;
    final int position = this.parent.children.indexOf(this);
    this.parent.children.add(position+1, followingNode);
  }
  
  // simple builder:
  //
  public final AttributeNode setType(final String type) {
    this.type = type;
    return this;
  }

  // standard
  //
  public final String toString() {
    return appendTo(new StringBuffer(), "", true);
  }

  private String appendTo(final StringBuffer buffer, final String indent,
      final boolean seeChildren) {
    final String newLine = System.getProperty("line.separator");
    buffer.append(indent);
    buffer.append("Type= ");
    buffer.append(this.type);
    buffer.append(newLine);
    // Attributes print in HashMap iteration order, not insertion order.
    final Iterator atts = this.attributes.keySet().iterator();
    while (atts.hasNext()) {
      final String key = (String) atts.next();
      final String value = (String) this.attributes.get(key);
      buffer.append(indent);
      buffer.append(" Att:");
      buffer.append(key);
      buffer.append("= ");
      buffer.append(value);
      buffer.append(newLine);
    }
    final Iterator current = this.children.iterator();
    while (current.hasNext()) {
      final AttributeNode child = (AttributeNode) current.next();
      // Each level adds three spaces, so a grandchild's lines start with six.
      final String childIndent = indent + "   ";
      // seeChildren is passed on unchanged, so true renders the whole subtree, while false lists
      // only the direct children by type, ending with "..."; toString always passes true.
      if (seeChildren) {
        child.appendTo(buffer, childIndent, seeChildren);
      } else {
        buffer.append(childIndent);
        buffer.append("Type= ");
        buffer.append(child.type);
        buffer.append("...");
        buffer.append(newLine);
      }
    }
    return buffer.toString();
  }
  
}
