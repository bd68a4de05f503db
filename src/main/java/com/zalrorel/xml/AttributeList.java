/*
 * Holds an element's attributes in a list that XmlNode fills through getList, renders as attribute
 * text and compares without regard to order. The iterator walks the list by index and treats any
 * change in size as concurrent modification. copy makes a copy of each attribute and returns null
 * for an empty list.
 */
package com.zalrorel.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class AttributeList implements Serializable, Cloneable, Iterable<XmlAttribute> {

    private final List<XmlAttribute> attributes;

    AttributeList(int nbAttributes) {
        this.attributes = new ArrayList<XmlAttribute>(nbAttributes);
    }

    /**
     * Stores the given list itself rather than a copy, so this object and the caller see each
     * other's changes. The list may be null, and size and attributesToXml treat that as empty.
     */
    AttributeList(List<XmlAttribute> list) {
        this.attributes = list;
    }

    @SuppressWarnings("unchecked")
    public XmlAttribute getAttribute(int pos) {
        if (pos > attributes.size()) {
            throw new IndexOutOfBoundsException("Attribute index out of range:" + pos + " greater than attributes count="
                    + attributes.size());
        }
        return attributes.get(pos);

    }

    public boolean isEmpty() {
        return (size() == 0);
    }

    public int size() {
        if (attributes == null) {
            return 0;
        }
        return attributes.size();
    }

    public String attributesToXml(boolean escape) {
        if (attributes == null) {
            return "";
        }
        StringBuilder toRet = new StringBuilder();
        for (XmlAttribute attr : attributes) {
            toRet.append(attr.toXmlString(escape));
        }
        return toRet.toString();
    }

    /**
     * Compare AttributeList for equality. Two list are equal if they contain
     * the same attributes, it does not matter in which order they are in each
     * list.
     */
    @SuppressWarnings("unchecked")
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof AttributeList)) {
            return false;
        }

        // Each attribute of the other list must be found here through contains, so attribute
        // equality decides the result and order is ignored.
        List<XmlAttribute> other = ((AttributeList) obj).attributes;

        if (attributes.size() != other.size()) {
            // Not same number of attributes.
            return false;
        }

        for (XmlAttribute att : other) {
            if (!attributes.contains(att)) {
                return false;
            }
        }
        return true;
    }

    @Override
	public int hashCode() {
		// Uses only the count, which stays consistent with the order-insensitive equals.
		return attributes.size();
	}

    private class AttributeIterator implements Iterator<XmlAttribute> {
        private int cursor = 0;
        private int lastReturned = -1;
        /**
         * Size recorded when the iterator was made; a later mismatch with size() means the list
         * changed outside this iterator.
         */
        private int expectedSize;

        private AttributeIterator() {
            super();
            expectedSize = size();
        }

        public boolean hasNext() {
            if (expectedSize != size()) {
                throw new ConcurrentModificationException();
            }
            return (cursor < expectedSize);
        }

        public XmlAttribute next() {
            if (expectedSize != size()) {
                throw new ConcurrentModificationException();
            }

            lastReturned = cursor++;
            if ((lastReturned < 0) || (lastReturned >= size())) {
                throw new NoSuchElementException();
            }

            return attributes.get(lastReturned);
        }

        public void remove() {
            if (expectedSize != size()) {
                throw new ConcurrentModificationException();
            }
            if ((lastReturned < 0) || (lastReturned >= size())) {
                throw new NoSuchElementException();
            }

            attributes.remove(lastReturned);
            expectedSize--;
            // Reset so that a second remove without a call to next fails with
            // NoSuchElementException.
            lastReturned = -1;
            // Steps back so the element that shifted into the removed slot comes next. For
            // example, after returning index 1 the cursor is 2; removing index 1 sets it back to
            // 1.
            cursor--;
        }
    }

    public Iterator<XmlAttribute> iterator() {
        return new AttributeIterator();
    }

    public AttributeList copy() {
        int size = size();
        if (size > 0) {
            AttributeList toRet = new AttributeList(size);
            for (XmlAttribute att : attributes) {
                toRet.attributes.add(att.copyAttribute());
            }
            return toRet;
        }
        // An empty list copies to null, and clone returns the same.
        return null;
    }

    /**
     * Returns the live backing list; XmlNode.addAttribute appends through it.
     */
    public List<XmlAttribute> getList() {
        return attributes;
    }
    
    @Override
    public Object clone() {
        return copy();
    }
}
