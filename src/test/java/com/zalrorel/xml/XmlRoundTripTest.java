package com.zalrorel.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;

class XmlRoundTripTest {

    private static final String IDX = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<Index><Documents><Document Id=\"1\"/><Document Id=\"2\"/></Documents>"
            + "<FileGroup><File Name=\"a.pdf\"/></FileGroup></Index>";

    /** The idx.xml job of ZipArchive: parse writable, set attributes, add a child, write, read again. */
    @Test
    void idxIsChangedWrittenAndReadBack() throws Exception {
        XmlElement2 doc = XmlReader.parseStream(NodeFactory.WRITTABLE,
                new ByteArrayInputStream(IDX.getBytes(StandardCharsets.UTF_8)));
        XmlElement2 documents = doc.getChildByName("Documents");
        documents.getChildAt(0).setAttribute("DownloadDate", "2026-12-17");
        documents.getChildAt(1).setAttribute("Id", "22");
        XmlElement2 file = new XmlElement2("File");
        file.setAttribute("Name", "a & b.txt");
        doc.getChildByName("FileGroup").addChild(file);
        assertSame(doc.getChildByName("FileGroup"), file.getParent());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XmlWriter.writeStream(out, doc, "UTF-8", true, true, true, true);
        XmlElement again = XmlReader.parseStream(NodeFactory.READ_ONLY, new ByteArrayInputStream(out.toByteArray()));

        XmlElement first = again.getChildByName("Documents").getChildAt(0);
        assertEquals("2026-12-17", first.getAttributeValue("DownloadDate"));
        assertEquals("1", first.getAttributeValue("Id"));
        assertEquals("22", again.getChildByName("Documents").getChildAt(1).getAttributeValue("Id"));
        assertEquals(2, again.getChildByName("FileGroup").getChildCount());
        assertEquals("a & b.txt", again.getChildByName("FileGroup").getChildAt(1).getAttributeValue("Name"));
    }

    @Test
    void createChildAndInsertChildLinkTheParent() {
        XmlElement2 root = new XmlElement2("root");
        XmlElement2 created = root.createChild("c");
        assertSame(root, created.getParent());
        XmlElement2 inserted = root.insertChild(new XmlElement2("i"), 0);
        assertSame(root, inserted.getParent());
        root.removeChild(inserted);
        assertEquals(null, inserted.getParent());
    }

    @Test
    void normalizerDecodesKnownEntitiesAndKeepsUnknown() {
        assertEquals("a&b<c> &unknown; &", EncodingNormalizer.normalize("a&amp;b&#60;c&#x3E; &unknown; &"));
    }

    @Test
    void whitespaceBeforeEqualsBelongsToTheAttribute() throws Exception {
        XmlElement e = XmlReader.parseString(NodeFactory.READ_ONLY, "<a b = \"1\"/>");
        assertEquals("a", e.getName());
        assertEquals("1", e.getAttributeValue("b"));
    }

    /** The written file is all in its declared encoding, read back by this reader and by the JDK's. */
    @Test
    void otherEncodingsAreWrittenWholeInThatEncoding() throws Exception {
        for (String encoding : new String[] { "UTF-16", "ISO-8859-1" }) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            XmlWriter.writeStream(out, new XmlElement2("a", "\u00e9t\u00e9"), encoding, true, true, true, true);
            assertTrue(new String(out.toByteArray(), encoding).startsWith("<?xml"));
            assertEquals("\u00e9t\u00e9", XmlReader.parseStream(NodeFactory.READ_ONLY,
                    new ByteArrayInputStream(out.toByteArray())).getText());
            assertEquals("\u00e9t\u00e9", DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(out.toByteArray())).getDocumentElement().getTextContent());
        }
    }

    @Test
    void treesWithDifferentChildNamesDiffer() {
        XmlElement2 first = new XmlElement2("r");
        first.addNewChild("a");
        XmlElement2 second = new XmlElement2("r");
        second.addNewChild("b");
        assertFalse(first.equals(second));
    }

    @Test
    void readFromKeepsTheNodeInItsTreeAndAdoptsTheChildren() throws Exception {
        XmlElement2 root = new XmlElement2("root");
        XmlElement2 node = root.addNewChild("n");
        node.readFrom("<n><c/></n>");
        assertSame(root, node.getParent());
        assertSame(node, node.getChildAt(0).getParent());
    }

    /** A node is serialized as its XML, so a node taken out of a tree arrives alone. */
    @Test
    void serializationStoresTheSubtreeAsXml() throws Exception {
        XmlElement2 node = new XmlElement2("root").addNewChild("n");
        node.setAttribute("k", "v");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(node);
        }
        XmlElement2 read = (XmlElement2) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertNull(read.getParent());
        assertEquals(node, read);
    }

    @Test
    void specifiableAttributeIsRead() {
        XmlElement2 e = new XmlElement2("e");
        e.setAttribute("specifiable", "true");
        assertTrue(XmlUtils.isSpecifiable(e));
    }

    @Test
    void childlessElementsCanDropOtherInformationsAndReplaceChildren() {
        XmlElement2 e = new XmlElement2("e");
        e.setAttribute("k", "v");
        e.removeOtherInformations();
        assertFalse(e.hasAttributes());
        XmlElement2 other = new XmlElement2("o");
        other.addNewChild("c");
        e.replaceChildren(other);
        assertEquals("c", e.getChildAt(0).getName());
        e.replaceChildren(new XmlElement2("none"));
        assertEquals(0, e.getChildCount());
    }
}
