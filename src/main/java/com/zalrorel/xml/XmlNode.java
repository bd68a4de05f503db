package com.zalrorel.xml;

import com.a.fileutil.TextUtil;
import com.util.pair.Pair;
import java.beans.DefaultPersistenceDelegate;
import java.beans.Encoder;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.Statement;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Queue;

/**
 * Base of a mutable element tree. T is the concrete node type, so navigation methods return the
 * subclass. Parent and child links are set together only by addChild and deepCopy.
 */
public abstract class XmlNode<T extends XmlNode<T>> implements NodeFactory<T>, Serializable {

	private static final char NEWLINE = '\n';
	private static final String EMPTY = "";
	private static final String OPEN_TAG = "<";
	private static final char LT_CHAR = '<';
	private static final char GT_CHAR = '>';
	private static final String SELF_CLOSE_END = "/>"+NEWLINE;
	private static final String TAG_END = ">";
	private static final String CLOSE_TAG_START = "</";
	private static final String TAG_END_NEWLINE = TAG_END+ NEWLINE;
	private static final String COMMA = ",";
	/**
	 * Indentation source for appendXml. Its length of 50 caps the indent that can be written.
	 */
	private static final char[] SPACES =  new char[50];
	
	public static final char SLASH_CHAR = '/';
	public static final String SLASH = "/";
	
	static{
        Arrays.fill(SPACES,' ');
    }

	protected XmlNode() {
		try {
			// Registers the delegate below on the bean descriptor of the concrete class, so
			// XMLEncoder writes a node as a single readFrom call carrying its XML. The lookup is
			// repeated on every construction.
			Introspector.getBeanInfo(getClass()).getBeanDescriptor()
			            .setValue("persistenceDelegate",PERSISTENCE_DELEGATE);
		} catch (IntrospectionException e) {
			// Introspecting a node class is not expected to fail, so a failure is treated as a
			// programming error rather than a checked condition.
			throw new AssertionError(e);
		}
	}
	/**
	 * Initialize an XmlNode object with an Xml element name
	 * 
	 * @param name Xml element name
	 */
	protected XmlNode(String name){
	    this();
		this.name = name;
	}

	/**
	 * Initialize XmlNode object with element name and text value
	 * 
	 * @param name
	 *            name of the xml element
	 * @param text
	 *            value of the xml element (text enclosed between with open and closed
	 *            tags)
	 */
	protected XmlNode(String name, String text) {
	    this(name);
		this.text = text;
	}

    @SuppressWarnings("unchecked")
    private T self() {
        return (T) this;
    }

    /**
     * The whole subtree is stored as one XML string, with text, attributes, escaping and
     * OtherInformations, and empty elements written self-closing.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.writeObject(toXml(true, true, true, true, false));
    }

    private void readObject(ObjectInputStream ois)
            throws IOException, ClassNotFoundException {
        String sXML = (String) ois.readObject();
        try {
            // The parsed tree replaces this node's contents. A parse failure is rethrown as
            // IOException so the stream reports it.
            this.readFrom(sXML);
        } catch (XmlException e) {
            throw new IOException(e);
        }
    }

    /**
     * Function to read the state of this object based on toXml representation
     * 
     * @param sXML
     *            XML document representation of the state to be used to populate
     *            this object.
     * @throws XmlException
     */
    public void readFrom(String sXML) throws XmlException {
        // XmlReader builds a new tree using this node as its factory, and copyFrom then moves that
        // tree's contents into this object.
        copyFrom(XmlReader.parseString(this, sXML));
    }

    /**
     * The copy is shallow: the attribute list is wrapped, not cloned, and the children list is
     * shared, so both nodes see later changes.
     */
    private void copyFrom(T source) {
        // Copying from itself would change nothing, so it returns at once.
        if(this == source){
            return;
        }
        this.name = source.name;
        this.text = source.text;
        // When the source has no attributes or no children, this node keeps its current ones
        // rather than clearing them.
        if (source.hasAttributes()) {
            this.attributes = new AttributeList(source.attributes.getList());
        }

        if (source.hasChildren()) {
            this.children = source.children;
            // The adopted children move under this node, which keeps its own place in its tree.
            for (T child : this.children) {
                child.setParent(self());
            }
        }
    }

    /**
     * Function to perform a deep copy of the current node and its children
     * 
     * @return a copy version of this object
     */
    public T deepCopy() {

        // The node being returned (root of the new subtree)
        T myNode = createInstance();
        myNode.name = this.name;

        // Fifo queue used for breadth first traversal
        Queue<Pair<XmlNode<T>, XmlNode<T>>> nodes = new LinkedList<Pair<XmlNode<T>, XmlNode<T>>>();
        // Breadth-first walk of (copy, original) pairs. Each copy gets its text, fresh child
        // shells that are queued in turn, and cloned attributes. The copied root has no parent, so
        // it stands as a separate tree.
        nodes.add(new Pair<XmlNode<T>, XmlNode<T>>(myNode, this.self()));

        // Traverse the subtree placing new XmlElement nodes
        while (!nodes.isEmpty()) {

            Pair<XmlNode<T>, XmlNode<T>> nodesPair = nodes.poll();

            XmlNode<T> newElement = nodesPair.getFirst();
            XmlNode<T> oldElement = nodesPair.getSecond();

            newElement.text = oldElement.text;

            if (oldElement.hasChildren()) {
                // Child copies keep the original order and get the copy as parent, so the new
                // tree's links agree.
                newElement.children = new ArrayList<T>();
                for (Iterator<T> l = oldElement.children.iterator(); l
                        .hasNext();) {
                    T oldChild = l.next();

                    // Place new XmlElement into tree
                    T nextElement = createInstance();
                    nextElement.name = oldChild.name;
                    nextElement.parent = (T) newElement;

                    nodes.add(new Pair<XmlNode<T>, XmlNode<T>>(nextElement, oldChild));

                    // Save the child in the new element
                    newElement.children.add(nextElement);
                }
            }
            // Copy the attributes of the old element if they exist.
            if (oldElement.hasAttributes()) {
                // AttributeList.copy returns null for an empty list, which leaves the copy with no
                // attribute list.
                newElement.attributes = oldElement.attributes.copy();
            }
        }
        return myNode;
    }

	/**
	 * Add an attribute to an element
	 * 
	 * @param name attribute name
	 * @param value value of the attribute
	 */
	protected void addAttribute(String name, String value){
		if (attributes == null)
			attributes = new AttributeList(1);
		// Duplicate names are not rejected; getAttributeValue then returns the first one added.
		attributes.getList().add(new XmlAttribute(name, value));
	}

	/**
	 * Create a new child element, add it to this element children and return it
	 * 
	 * @param name Xml name of the new child
	 */
	protected T addNewChild(String name){
		T child = createInstance();
		child.name = name;
		return addChild(child);
	}
	
	/**
	 * The child's parent is reset to this node, but the child is not removed from any earlier
	 * parent's list.
	 */
	protected T addChild(T child) {
		if (children == null)
			children = new ArrayList<T>();
		children.add(child);
		child.setParent(self());
		return child;
	}

	/**
	 * Return an attribute value as a string based on the attribute position
	 * 
	 * @param whichAttrib
	 *            attribute index position, 0-based
	 */
	public String getAttributeValueAt(int whichAttrib){
		// With no attribute list, any index is out of range.
		if (attributes == null)
			throw new ArrayIndexOutOfBoundsException();

		return attributes.getAttribute(whichAttrib).getSecond();
	}
	
	/**
	 * Tells if this element has an attribute
	 */
	public boolean hasAttributes(){
		return (attributes != null && !attributes.isEmpty());
	}
	
	public T getParent(){
		return parent;
	}
	
	void setParent(T parent) {
		this.parent = parent;
	}

	/**
	 * Return a child element of this element based on the child position
	 * 
	 * @param whichChild
	 *            child index position
	 */
	public final T getChildAt(int whichChild){
		if (children == null)
			throw new ArrayIndexOutOfBoundsException();

		return children.get(whichChild);
	}
	
	/**
	 * Return number of children of this element
	 */
	public int getChildCount(){
		return (children == null ? 0 : children.size());
	}

	/**
	 * Breadth-first from this node, which is tested first. A node matches on a whole attribute
	 * value or on any comma-separated piece of one (see valueMatches). Returns null when nothing
	 * matches.
	 */
	public T findByAttributeValue(String attVal) {

		Queue<T> nodes = new LinkedList<T>();
		nodes.add(this.self());

		while (!nodes.isEmpty()) {

			// get the node and traverse it
			T node = nodes.poll();

			if (node.hasAttributeValue(attVal)) {

				return node;

			} else {

				if (node.hasChildren()) {
					nodes.addAll(node.children);
				}
			}
		}
		return null;
	}

	/**
	 * Returns the first element, searching breadth first from this element,
	 * whose name is the specified name
	 * 
	 * @param name name of an element
	 */
	public T findByName(String name){

		Queue<T> nodes = new LinkedList<T>();
		nodes.add(this.self());

		while (!nodes.isEmpty()) {

			// get the node and traverse it
			T node = nodes.poll();

			// Every visited node needs a non-null name; otherwise this throws
			// NullPointerException.
			if (node.name.equals(name)) {

				return node;

			} else {

				if (node.hasChildren()) {
					nodes.addAll(node.children);
				}
			}
		}
		return null;
	}

	/**
	 * Tells if one or more of the attributes of an element contains a specified
	 * value.
	 * 
	 * @param value
	 *            value to search in all attributes
	 */
	public boolean hasAttributeValue(String value){

		if(attributes == null){
			return false;
		}

		List<XmlAttribute> attributesList = attributes.getList();

		if(attributesList == null){
			return false;
		}

		for( XmlAttribute att : attributesList){

			if(valueMatches(att.getSecond(), value)){
				return true;
			}
		}

		return false;
	}

	/**
	 * Tries an exact match first, then each comma-separated piece. Pieces are not trimmed: "a, b"
	 * matches "a" but not "b", since the second piece is " b".
	 */
	private static boolean valueMatches(String realVal, String valueToFind) {

		if( (realVal == null) || (valueToFind == null) ){
			return false;
		}

		// Simple string comparison
		if(realVal.equals(valueToFind)){
			return true;
		}

		// Try comma separated list
		String[] pieces = realVal.split(COMMA);
		for(int i = 0; i < pieces.length; i++){
			if(pieces[i].equals(valueToFind)){
				return true;
			}
		}

		return false;
	}
	/**
	 * Return number of attributes belonging to this element
	 */
	final int getAttributeCount(){
		return (attributes == null ? 0 : attributes.size());
	}

	/**
	 * Return name of this element as a string
	 */
	public final String getName(){
        return name;
    }
	
	/**
	 * Returns the value of a specified attribute of this element
	 * 
	 * @param name name of the attribute
	 */
	public String getAttributeValue(String name){
		if (attributes == null)
			return null;

		for (XmlAttribute att : attributes) {
			if (name.equals(att.getFirst()))
				return att.getSecond();
		}

		return null;
	}

	/**
	 * Returns a child element based on the name provided. Note that this method
	 * doesn't do a recursive search. It returns the first element that match
	 * the specified name.
	 * 
	 * @param name name of the child element
	 */
    public T getChildByName(String name) {
        return getChildByNameOffset(name, 0);
    }
	
	/**
	 * offset counts positions after the first child with this name, not further matches, and the
	 * child at that position must also have the name. With children [a, b, a], name "a" and offset
	 * 1, index 1 holds b, so the result is null. When no child has the name, the index runs to the
	 * end and null is returned.
	 */
	public T getChildByNameOffset(String name, int offset) {
		if(children == null || children.isEmpty()){
			return null;
		}
		int childIdx = 0;
		for(T child : children){
			if(child.getName().equals(name)){
				break;
			}
			childIdx++;
		}
		T child;
        if ((childIdx + offset) < (children.size())) {
			child = children.get(childIdx + offset);
			if(child.getName().equals(name)){
			    return child;
			}
		}
		
		return null;
	}

	/**
	 * Returns a child element based on the name and attributes. Note that this method
	 * doesn't do a recursive search. It returns the first element that match
	 * the specified name.
	 * 
	 * @param name name of the child element
	 */
	public T findChildByAttribute(String name, String attrName, String attrValue) {
		// Only direct children are checked. A missing attribute never matches, even when attrValue
		// is null.
		if(children == null || children.isEmpty()){
			return null;
		}
		String value;
		for(T child : children){
			if(child.getName().equals(name)){
				value = child.getAttributeValue(attrName);
				if(value != null){
					if(value.equals(attrValue)){
						return child;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Returns a child element based on the name provided. Note that this method
	 * doesn't do a recursive search. It returns first level element with the specified name.
	 * 
	 * @param name
	 *            name of the child element
	 */
	public List<T> getChildrenByName(String name) {
		// Returns an empty list, never null, when nothing matches.
		List<T> retVal = new ArrayList<T>();
		if(children == null || children.isEmpty()){
			return retVal;
		}

		for(T child : children){
			if(child.getName().equals(name)){
				//found children
				retVal.add(child);
			}
		}
		return retVal;
	}

	/**
	 * Creates a XML representation of this element
	 * 
	 * @param includeText
	 *            tells if the XML representation must include the text
	 * @param includeAttributes
	 *            tells if the XML representation must include the attributes
	 * @param escapeData
	 *            tells if the data value must be escaped or not, meaning if is
	 *            a xml.escape pass on the data values or not.
	 * @param includeOtherInformation
	 *            should the OtherInformations tag be included or not.
	 * @param expandEmptyTags
	 *            should an empty tag (no text) be represented as a
	 *            a&lt;elem&gt;&lt;/elem&gt; or as a&lt;elem/&gt;
	 */
	public String toXml(boolean includeText, boolean includeAttributes, boolean escapeData, boolean includeOtherInformation, boolean expandEmptyTags) {

		StringBuilder sb = new StringBuilder();
		// The list works as a stack. Each entry pairs a node with a flag: true opens the element
		// and false closes it.
		LinkedList<Pair<T, Boolean>> nodes = new LinkedList<Pair<T, Boolean>>();
		nodes.add(new Pair<T, Boolean>(this.self(), true));

		while (!nodes.isEmpty()) {

			Pair<T, Boolean> nodePair = nodes.removeFirst();
			if (!nodePair.getSecond().booleanValue()) {
				sb.append(CLOSE_TAG_START).append(nodePair.getFirst().getName()).append(
						TAG_END_NEWLINE);
				continue;
			}
			T node = nodePair.getFirst();
			sb.append(LT_CHAR).append(node.name);

            if (!includeAttributes || node.getAttributeCount() <= 0) {
                // Do not include attributes
            } else {
                sb.append(node.getAttributesXml(escapeData));
            }
			boolean endTagAdded = false;
			// Text is written straight after the start tag, before any children and with no
			// newline. Empty text counts as no text.
			if(includeText && node.text != null && !node.text.isEmpty()){
				sb.append(GT_CHAR);
				sb.append(escapeData?XmlUtils.escapeXml(node.text):node.text);
				endTagAdded = true;
                if (!node.hasChildren()) {
                    // No children to process
                    sb.append(CLOSE_TAG_START).append(node.name).append(
                            TAG_END_NEWLINE);
                    continue;
                }
            }
			
            if (!node.hasChildren()) {

                if (expandEmptyTags) {
                    sb.append(TAG_END).append(CLOSE_TAG_START).append(
                            node.name).append(TAG_END_NEWLINE);
                } else {
                    sb.append(SELF_CLOSE_END);
                }
                // No children to process
                continue;
            }

            if (!endTagAdded) {
                sb.append(TAG_END_NEWLINE);
                endTagAdded = true;
            }

			// So the next four lines add the end, the children and NOT the end
			// again....
			nodes.add(0, new Pair<T, Boolean>(node, false));

			List<T> childList = node.children;
            // The close marker was pushed first and the children are pushed in reverse, so the
            // children pop in document order before the close. For children A and B, the front of
            // the stack becomes A, B, close.
            for (int i = childList.size() - 1; i >= 0; --i) {
                T child = childList.get(i);
                // OtherInformations children and their subtrees are left out unless
                // includeOtherInformation is set.
                if (!includeOtherInformation
                        && child.getName().equals("OtherInformations")) {
                    // Skip the other information...
                    continue;
                }
				nodes.add(0, new Pair<T, Boolean>(child, true));
			}
		}
		return sb.toString();
	}

    /**
     * Each attribute starts with a space, so the result can follow the element name directly.
     */
    protected String getAttributesXml(boolean escapeData) {
        if (hasAttributes()) {
            return attributes.attributesToXml(escapeData);
        }
        return EMPTY;
    }

	public final boolean hasChildren(){
		return getChildCount() > 0;
	}

	/**
	 * Look for all children element with the exact name specified, going down
	 * the tree until it finds a leaf (no child) and comparing this leaf name
	 * with the one specified
	 * 
	 * @param leafName
	 *            name of the child that is searched in all of the children
	 *            elements
	 */
	public List<T> findLeavesByName(String leafName)
	{
		// Only nodes without children can match. An OtherInformations node with children is not
		// entered, but one without children is still tested as a leaf.
		List<T> children = new ArrayList<T>();
		List<T> toCheck = new ArrayList<T>();
		toCheck.add(this.self());

		while(!toCheck.isEmpty()) {
			T node = toCheck.remove(0);
			if(node.hasChildren()) {
                //Do not search into "OtherInformations" tags
                if(!node.getName().equals("OtherInformations"))
                	toCheck.addAll(node.children);
            } else {
                //leaf
                if(leafName.equals(node.getName()))
                	children.add(node);
            }
		}
		return children;
	}

	/**
	 * Look for all children element with the exact name specified in all
	 * children elements of this element.
	 * 
	 * @param childName
	 *            name of the child that is searched in all of this element
	 *            children elements
	 */
    public List<T> findAllByName(String childName) {
        // Breadth-first from this node, which is included if it matches. The descendants of a
        // match are not searched, so a same-named node nested inside a match is not returned. An
        // OtherInformations node with children is skipped entirely, even if it has the searched
        // name.
        List<T> allChildren = new ArrayList<T>();

        List<T> toCheck = new ArrayList<T>();
        toCheck.add(this.self());

        while (!toCheck.isEmpty()) {
            T node = toCheck.remove(0);

            String nodeName = node.getName();
            if (node.hasChildren()) {
                //Do not search into "OtherInformations" tags
                if (!nodeName.equals("OtherInformations")) {
                    if (childName.equals(nodeName)) {
                        allChildren.add(node);
                    } else {
                        // no match, add children into list
                        toCheck.addAll(node.children);
                    }
                }
            } else if (childName.equals(nodeName)) {
                allChildren.add(node);
            }
        }

        return allChildren;
    }

    /**
     * Breadth-first from this node, including it, collecting every node that has an attribute of
     * that name.
     */
    public List<T> findAllWithAttribute(String key) {
        List<T> nodesFound = new ArrayList<T>();

        Queue<T> nodes = new LinkedList<T>();
        nodes.add(this.self());

        while (!nodes.isEmpty()) {
            // get the node and traverse it
            T node = nodes.poll();

            if (node.hasAttribute(key)) {
                nodesFound.add(node);
            }

            if (node.hasChildren()) {
                nodes.addAll(node.children);
            }
        }
        return nodesFound;
    }

    /**
     * This assumes that there are very few attributes.
     * 
     * @param key
     * @return true if the node have an attribute with the specified name.
     */
    public final boolean hasAttribute(String key) {
        if (attributes == null) {
            return false;
        }

        for (XmlAttribute att : attributes) {
            if (att.isNamed(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Like findAllWithAttribute, but the value must match exactly; comma-separated pieces are not
     * split here.
     */
    public List<T> findAllWithAttributeValue(String key, String value) {
        List<T> nodesFound = new ArrayList<T>();

        Queue<T> nodes = new LinkedList<T>();
        nodes.add(this.self());

        while (!nodes.isEmpty()) {

            // get the node and traverse it
            T node = nodes.poll();

            if (node.hasAttributeWithValue(key, value)) {
                nodesFound.add(node);
            }

            if (node.hasChildren()) {
                nodes.addAll(node.children);
            }
        }
        return nodesFound;
    }

    protected boolean hasAttributeWithValue(String key, String value) {
        if (attributes == null) {
            return false;
        }

        for (XmlAttribute att : attributes) {
            if (att.isNamed(key) && att.hasValue(value)) {
                return true;
            }
        }
        return false;
    }

	// ---------------------------------------------------------------------------
	/**
	 * Function to generate an array of xml element names representing the path
	 * in the xml node tree from the root to this node.
	 * 
	 * @return an array of xml element names representing the path in the xml
	 *         node tree from the root to this node
	 * 
	 */
	public String[] getPath() {

		// Root first: for c under b under a, the result is [a, b, c].
		final ArrayList<String> path = new ArrayList<String>();

		path.add(name);

		XmlNode<T> node = parent;
		while (node != null) {
			path.add(0, node.name);
			node = node.parent;
		}

		return path.toArray(new String[path.size()]);

	}
    
    /**
     * The first name is searched anywhere below this node, and the rest only among direct
     * children, taking the first child with each name. An empty path returns this node.
     */
    public T getByPath(String[] path){
        int pathLength = path.length;
        if(pathLength == 0){
            return self();
        }
        T node;
        node = findByName(path[0]);
        int depth=1;
        while(node != null && depth < pathLength){
            node = node.getChildByName(path[depth++]);
        }
        return node;
    }
    
	/**
	 * Function to find a node based on its path
	 * 
	 * @param path
	 *            array of xml element names representing the path in the xml
	 *            node tree from the root to this node
	 * 
	 * @return the element matching the path if it exists or null
	 * 
	 */
    public T findByPath(String[] path) {
        // Unlike getByPath, each step searches the whole subtree below the previous match, so
        // intermediate levels may be skipped.
        int pathLength = path.length;
        if (pathLength == 0) {
            return self();
        }
        T node;
        node = findByName(path[0]);
        int depth = 1;
        while (node != null && depth < pathLength) {
            node = node.findByName(path[depth++]);
        }
        return node;

    }
    /**
     * Function to determine if the node has some text contained in it.
     * 
     */
    public boolean hasText(){
        return (text != null) && (text.length() > 0);
    }
    
    /**
     * Select objects using xpath. Currently no predicate or wildcards is supported. 
     * @param selector xpath selector
     * @param specificMatch should we match parent node on the underlying xml.
     * @return all the object matching the selector...
     */
    public List<T> selectByPath(String selector, boolean specificMatch) {
        // A leading slash gives an empty first segment: "/a/b" splits into "", "a", "b", so the
        // search then needs a node whose name is empty.
        return selectAllByPath(selector.split(SLASH), specificMatch);
    }

    /**
     * Select objects using xpath. Currently no predicate or wildcards is supported. 
     * @param selector array representing xpath selector
     * @param specificMatch should we match parent node on the underlying xml.
     * @return all the object matching the selector...
     */
    public List<T> selectAllByPath(String[] selector, boolean specificMatch) {
        // Returns null, not an empty list, when the selector is empty or its first name is not
        // found. Later steps that find nothing give an empty list.
        if (selector.length == 0) {
            return null;
        }
        T selectFrom = findByName(selector[0]);
        if (selectFrom == null) {
            return null;
        }
        return selectAllFrom(selectFrom, selector, 1, specificMatch);
    }

    public List<T> selectAllFrom(T selectFrom, String[] selector, int depth, boolean specificMatch){

        if(selectFrom == null){
            return null;
        }
        List<T> selected = new ArrayList<T>();

        if (depth == selector.length) {
            selected.add(selectFrom);
        } else {
            // With specificMatch, only direct children are taken. Otherwise findAllByName is used,
            // which also returns selectFrom itself when it has the next name.
            List<T> tmp = specificMatch ? selectFrom.getChildrenByName(selector[depth])
                    : selectFrom.findAllByName(selector[depth]);
            for (T toSelect : tmp) {
                selected.addAll(selectAllFrom(toSelect, selector, depth + 1, specificMatch));
            }
        }
        return selected;
    }

	public String getTextOrEmpty() {
		return text == null ? EMPTY : text;
	}
	
    public String getText() {
        return text;
    }
	
	/**
	 * An unmodifiable list of children.
	 * @return the list of children.
	 */
	public List<T> getChildren(){
	    // Callers get a read-only view; children are added through addChild.
	    if (children == null) {
	        return Collections.emptyList();
	    }else{
	        return Collections.unmodifiableList(children);
	    }
	}
	
    /**
     * Child order matters, attribute order does not, and empty text is treated like no text. Both
     * trees are walked breadth-first in step, and the first difference ends the walk.
     */
    public static <X extends XmlNode<X>> boolean isEqualTree(X xn, X other) {
        if (xn == other) {
            return true;
        }
        if (xn == null || other == null) {
            return false;
        }
        if (!Objects.equals(xn.getName(), other.getName())) {
            return false;
        }

        LinkedList<Pair<X, X>> nodes = new LinkedList<Pair<X, X>>();
        nodes.add(new Pair<X, X>(xn, other));

        while (!nodes.isEmpty()) {
            Pair<X, X> currentPair = nodes.removeFirst();
            X current = currentPair.getFirst();
            X othercur = currentPair.getSecond();

            if (!Objects.equals(current.getName(), othercur.getName())) {
                return false;
            }
            if (current.hasChildren() || othercur.hasChildren()) {
                if (current.getChildCount() != othercur.getChildCount()) {
                    return false;
                }
                for (int i = 0; i < current.getChildCount(); i++) {
                    nodes.add(new Pair<X, X>(current.getChildAt(i), othercur
                            .getChildAt(i)));
                }
            }

            if (current.hasText()) {
                if (!othercur.hasText()) {
                    return false;
                }
                if (!current.getTextOrEmpty().equals(othercur.getTextOrEmpty())) {
                    return false;
                }
            } else if (othercur.hasText()) {
                return false;
            }

            if (current.getAttributeCount() != othercur.getAttributeCount()) {
                return false;
            }

            if (current.getAttributeCount() > 0) {
                if (!current.attributes.equals(othercur.attributes)) {
                    return false;
                }
            }
        }
        return true;
    }
    
	@Override
    public String toString() {
        throw new UnsupportedOperationException();
	}
	
    /**
     * Attributes are left out and text is written unescaped. Each child level is indented 3 more
     * spaces, since multiline is always true inside the loop. Level n gets 3n spaces, so level 16
     * (48 spaces) is the deepest that fits; level 17 needs 51 and exceeds SPACES, which throws.
     */
    protected StringBuilder appendXml(int numSpaces) {
        StringBuilder toRet = new StringBuilder();
        toRet.append(SPACES, 0, numSpaces).append(OPEN_TAG).append(name).append(TAG_END);

        int childCount = getChildCount();
        boolean multiline = (childCount > 0);

        if (hasText()) {
            toRet.append(getTextOrEmpty());
        } else if (childCount > 0) {
            toRet.append(NEWLINE);
        }
        if (childCount > 0) {
            for (XmlNode<T> child : children) {
                toRet.append(child.appendXml(numSpaces + 2 + (multiline ? 1 : 0)));
            }
            toRet.append(SPACES, 0, numSpaces);
        }
        toRet.append(CLOSE_TAG_START).append(name).append(TAG_END_NEWLINE);
        return toRet;
    }

    public String toXmlString() {
        return appendXml(0).toString();
    }

    public Iterator<XmlAttribute> attributeIterator() {
        if (this.attributes == null) {
            return Collections.<XmlAttribute> emptyList().iterator();
        }
        return attributes.iterator();
    }

    public Iterator<T> childIterator() {
        if (this.children == null) {
            return Collections.<T> emptyList().iterator();
        }
        return this.children.iterator();
    }
    @SuppressWarnings({ "javadoc", "unchecked" })
    public AttributeList getAttributes(){
        // A fresh empty list is returned when there are no attributes, so adding to it does not
        // change this node.
        if(this.attributes == null)
            return new AttributeList(0);
        return this.attributes;
    }

    
//--- Fields -------------------------------------------------------------------

	protected String name;                   // xml element name
	protected AttributeList attributes;     // element attributes list
	protected List<T> children;              // element children list
	protected String text;                   // element text
	protected T parent;
	private static final DefaultPersistenceDelegate PERSISTENCE_DELEGATE = new DefaultPersistenceDelegate() {
	    @Override
	    public void initialize(Class<?> type, Object oldInstance, Object newInstance, Encoder out) {
	        // DefaultPersistenceDelegate also calls initialize for each superclass. The class
	        // check emits readFrom only once, at the instance's own class.
	        if(oldInstance.getClass() == type){
	            out.writeStatement(new Statement(oldInstance, "readFrom",
	                                             new Object[]{ ((XmlNode)oldInstance).toXml(true, true, true, true, false) }));
	        }
	    }
	};

	@Override
	public int hashCode() {
		// Only the name is used, so trees that differ in text, attributes or children can share a
		// hash.
		return TextUtil.safeHash(name);
	}
	
    @Override
    public abstract T createInstance();
    
    @SuppressWarnings("unchecked")
	@Override
	public abstract boolean equals( Object o );
    
    @SuppressWarnings("unchecked")
	public abstract T createChild( String name );
    
    public int getDepth() {
        // The root counts as depth 1.
        int depth = 1;
        T n = parent;
        while (n != null) {
            n = n.parent;
            depth++;
        }
        return depth;
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public Object clone() {
        // Returns a deep copy of the subtree, detached from this node's parent.
        return deepCopy();
    }
}
