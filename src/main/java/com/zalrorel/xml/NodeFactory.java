/*
 * Creates empty nodes of one type; WRITABLE and READ_ONLY use no-argument constructors.
 */
package com.zalrorel.xml;

public interface NodeFactory <T extends XmlNode<T>>{

    NodeFactory<WritableXmlElement> WRITABLE = WritableXmlElement::new;
    NodeFactory<XmlElement> READ_ONLY  = XmlElement::new;
    T createInstance();

}
