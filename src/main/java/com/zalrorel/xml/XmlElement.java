/*
 * Concrete node type whose equals compares whole subtrees through XmlNode.isEqualTree. hashCode
 * keeps the base hash of the name, so equal trees get equal hashes. newChild only sets the child's
 * parent link and does not append the child to this node's children.
 */
package com.zalrorel.xml;

public class XmlElement extends XmlNode<XmlElement> {

	public XmlElement(){}

	public XmlElement(String name, String value) {
		super(name, value);
	}

	public XmlElement(String name) {
		super(name);
	}
	
	public XmlElement newInstance() {
		return new XmlElement();
	}
	
    @Override
	public boolean equals(Object obj) {
		if(obj == null){
			return false;
		}
		if(!(obj instanceof XmlElement)){
			return false;
		}

		return XmlNode.isEqualTree(this,(XmlElement) obj);
	}
	

	@Override
	public int hashCode() {
		return super.hashCode();
	}

	public XmlElement newChild(String name){
		XmlElement child = new XmlElement(name);
		child.setParent(this);
		return child;
	}
	
	@Override
    public XmlElement createChild(String name) {
		return newChild(name);
	}

    @Override
    public XmlElement createInstance() {
        return newInstance();
    }
}
