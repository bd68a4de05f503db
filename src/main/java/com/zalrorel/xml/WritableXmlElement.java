/*
 * Mutable XML tree node that edits its name, text, attribute list and child list in place, on top
 * of the parse and serialise logic it inherits. Inserting a child sets the child's parent link,
 * and the removal methods that clear a link do so on the instance passed in or the one removed.
 * The child list is created lazily, and several removals set it back to null once it is empty, so
 * callers should test getChildCount() rather than the list itself. Two whole-subtree edits are
 * provided: pruneEmpty works depth-first by recursion, and removeOtherInformations works
 * breadth-first with a deque.
 */
package com.zalrorel.xml;

import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Writable node type. The overrides only narrow XmlNode's return types to WritableXmlElement, so calls
 * can be chained without casts.
 */
public class WritableXmlElement
extends XmlNode<WritableXmlElement>
{
	public WritableXmlElement()
	{
		super();
	}

	public WritableXmlElement(final String name)
	{
		super(name);
	}

	public WritableXmlElement(final String name, final String text)
	{
		super(name, text);
	}

	@Override
	public WritableXmlElement addNewChild(final String elementName)
	{
		return super.addNewChild(elementName);
	}

	@Override
	public WritableXmlElement addChild(final WritableXmlElement element)
	{
		return super.addChild(element);
	}

	@Override
	public void addAttribute(final String name, final String value)
	{
		super.addAttribute(name, value);
	}

	/**
	 * The index must lie between 0 and the current size; otherwise ArrayList.add throws
	 * IndexOutOfBoundsException. When there is no list yet, only 0 is accepted.
	 */
	public WritableXmlElement insertChild(final WritableXmlElement element, final int index)
	{
		if (this.children == null)
		{
			this.children = new ArrayList<WritableXmlElement>(1);
		}
		this.children.add(index, element);

		element.setParent(this);
		return element;
	}

	public void setName(final String value)
	{
		this.name = value;
	}

	public void setText(final String value)
	{
		this.text = value;
	}

	public void clearAttributes()
	{
		this.attributes = null;
	}

	/**
	 * An index at or beyond the size returns null and changes nothing; a negative index reaches
	 * ArrayList.remove, which throws.
	 */
	public WritableXmlElement removeChildAt(final int index)
	{
		// Check for children
		if ((this.children != null) && (this.children.size() > index))
		{
			final WritableXmlElement child = this.children.remove(index);
			child.setParent(null);
			if (this.children.isEmpty())
			{
				// Last child removed - drop the list
				clearChildren();
			}
			return child;
		}
		return null;
	}

	/**
	 * Post-order: each child is pruned before it is tested. For a/b/c where c has no text and no
	 * children, c is removed first, which leaves b childless and textless, so b goes too. The
	 * receiver itself is never removed.
	 */
	public void pruneEmpty()
	{
		// Check for any children.
		if (getChildCount() == 0) { return; }

		// Go through all children.
		final Iterator<WritableXmlElement> iter = this.children.iterator();
		WritableXmlElement child;

		while (iter.hasNext())
		{
			child = iter.next();
			child.pruneEmpty();
			if ((child.getChildCount() == 0) && (child.getTextOrEmpty().isEmpty()))
			{
				iter.remove();
			}
		}
	}

	public void clearValue()
	{
		this.text = null;
	}

	public void clearChildren()
	{
		this.children = null;
	}

	/**
	 * A null value is ignored. The first attribute with an equal name gets the new value; if none
	 * matches, a new attribute is appended.
	 */
	public void setAttribute(final String attribName, final String newValue)
	{
		if (newValue == null) { return; }

		// 1. Go through the attributes and find if one with such name exists.
		// 2. If we have attribute with such name, replace value.
		// 3. Else create new attribute.

		if (this.attributes == null) // We don't have attributes at all, so add new one.
		{
			addAttribute(attribName, newValue);
		}
		else
		// If we have attributes, check for presence of the desired one.
		{
			for (final XmlAttribute attribute : this.attributes)
			{
				if (attribute.getName().equals(attribName))
				{
					attribute.setValue(newValue);
					return;
				}
			}

			addAttribute(attribName, newValue);
		}
	}

	public WritableXmlElement removeChildNamed(final String name)
	{
		if (getChildCount() == 0) { return null; }

		WritableXmlElement child;
		WritableXmlElement removed = null;
		final Iterator<WritableXmlElement> iter = this.children.iterator();
		while (iter.hasNext())
		{
			child = iter.next();
			if (child.name.equals(name))
			{
				removed = child;
				iter.remove();
				child.setParent(null);
				break;
			}
		}
		return removed;
	}

	/**
	 * List.remove uses equals(), which compares whole trees, so it removes the first child that is
	 * structurally equal to the argument.
	 */
	public boolean removeChild(final WritableXmlElement child)
	{
		if (this.children == null) { return false; }

		final boolean removed = this.children.remove(child);
		if (removed)
		{
			child.setParent(null);
		}
		if (this.children.isEmpty())
		{
			clearChildren();
			return removed;
		}

		return removed;
	}

	@Override
	public WritableXmlElement createInstance()
	{
		return new WritableXmlElement();
	}

	@Override
	public boolean equals(final Object obj)
	{
		// Equality means tree equality through isEqualTree, not identity.
		return (obj instanceof WritableXmlElement) && isEqualTree(this, (WritableXmlElement) obj);
	}

	@Override
	public int hashCode()
	{
		return super.hashCode();
	}

	/**
	 * Only the parent link is set; the child is not put in this node's list until addChild or
	 * insertChild adds it.
	 */
	@Override
	public WritableXmlElement createChild(final String childName)
	{
		final WritableXmlElement child = new WritableXmlElement(childName);
		child.setParent(this);
		return child;

	}

	/**
	 * Every node not named OtherInformations loses its attributes and has its children queued. An
	 * OtherInformations node is neither stripped nor descended into, and only the first direct
	 * child with that name is then removed.
	 */
	public void removeOtherInformations()
	{
		final Deque<WritableXmlElement> deque = new LinkedList<WritableXmlElement>();
		deque.add(this);

		while (!deque.isEmpty())
		{
			final WritableXmlElement current = deque.removeFirst();

			if (!"OtherInformations".equals(current.getName()))
			{
				current.attributes = null;

				if (current.children != null)
				{
					deque.addAll(current.children);
				}
			}
		}

		final int length = getChildCount();
		for (int i = 0; i < length; i++)
		{
			if ("OtherInformations".equals(children.get(i).getName()))
			{
				children.remove(i);
				break;
			}
		}

	}

	/**
	 * Copies the other node's child references into this list. The other node is left unchanged,
	 * and the parent links of the copied children are not updated.
	 */
	public void replaceChildren(final WritableXmlElement another)
	{
		if (children == null)
		{
			children = new ArrayList<WritableXmlElement>();
		}
		children.clear();
		if (another.children != null)
		{
			children.addAll(another.children);
		}
	}

}
