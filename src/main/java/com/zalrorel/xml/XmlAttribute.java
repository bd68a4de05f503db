/*
 * Name and value pair that renders itself as one XML attribute, with the name as the first element
 * and the value as the second. Copy and clone both go through copyAttribute.
 */
package com.zalrorel.xml;

import com.util.pair.StringPair;

public class XmlAttribute extends StringPair {

    private static final String ATTR_VALUE_START = "=\"";
    private static final char QUOTE = '"';
    private static final char SPACE_CHAR = ' ';

    public XmlAttribute(String x, String y) {
        super(x, y);
    }

    /**
     * The leading space lets AttributeList concatenate results directly after a tag name. For
     * example, name id and value 7 without escaping gives ` id="7"`.
     */
    public String toXmlString(boolean escape) {
        StringBuilder sb = new StringBuilder();
        sb.append(SPACE_CHAR);
        sb.append(getFirst()).append(ATTR_VALUE_START);
        if(escape){
            sb.append(XmlUtils.escapeXml(getSecond()));
        }else{
            sb.append(getSecond());
        }
        return sb.append(QUOTE).toString();
    }

    public boolean isNamed(String key) {
        return getFirst().equals(key);
    }

    public XmlAttribute copyAttribute() {
        return (XmlAttribute) super.copy();
    }

    public String getName() {
        return getFirst();
    }

    public void setName(String name) {
        setFirst(name);
    }

    public String getValue() {
        return getSecond();
    }

    public void setValue(String value) {
        setSecond(value);
    }

    public boolean hasValue(String value) {
        return getSecond().equals(value);
    }
    
    /**
     * copyAttribute calls the superclass copy directly, so this override does not recurse.
     */
    @Override
    public StringPair copy() {
        return copyAttribute();
    }
    
    @Override
    public Object clone() {
        return copyAttribute();
    }

}
