/*
 * Exercises the XML classes: parsing into writable or read-only trees through NodeFactory, editing
 * writable elements, writing with XmlWriter and parsing the output again, entity decoding, Java
 * serialization and some tree helpers. Several tests build trees by hand with WritableXmlElement
 * and check that parent links follow each way a child is attached, filled in or removed. Round
 * trips compare values after reparsing, not bytes, so the writer's layout is not under test.
 */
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

    /**
     * Two Document children under Documents and one File under FileGroup; the first test edits and
     * extends them.
     */
    private static final String IDX = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<Index><Documents><Document Id=\"1\"/><Document Id=\"2\"/></Documents>"
            + "<FileGroup><File Name=\"a.pdf\"/></FileGroup></Index>";

    /** The idx.xml job of ZipArchive: parse writable, set attributes, add a child, write, read again. */
    @Test
    void idxIsChangedWrittenAndReadBack() throws Exception {
        // Assigned to WritableXmlElement, so the WRITABLE factory gives a tree that can be edited
        // in place.
        WritableXmlElement doc = XmlReader.parseStream(NodeFactory.WRITABLE,
                new ByteArrayInputStream(IDX.getBytes(StandardCharsets.UTF_8)));
        WritableXmlElement documents = doc.getChildByName("Documents");
        // Adds a new attribute to the first Document and overwrites an existing one on the second;
        // after reparsing, the first must still have Id 1 beside the new attribute.
        documents.getChildAt(0).setAttribute("DownloadDate", "2026-12-17");
        documents.getChildAt(1).setAttribute("Id", "22");
        WritableXmlElement file = new WritableXmlElement("File");
        // The ampersand must survive writing and reading, so the writer has to escape it.
        file.setAttribute("Name", "a & b.txt");
        doc.getChildByName("FileGroup").addChild(file);
        assertSame(doc.getChildByName("FileGroup"), file.getParent());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XmlWriter.writeStream(out, doc, "UTF-8", true, true, true, true);
        // Reparsed read-only, so the checks see only what the written bytes hold.
        XmlElement again = XmlReader.parseStream(NodeFactory.READ_ONLY, new ByteArrayInputStream(out.toByteArray()));

        XmlElement first = again.getChildByName("Documents").getChildAt(0);
        assertEquals("2026-12-17", first.getAttributeValue("DownloadDate"));
        assertEquals("1", first.getAttributeValue("Id"));
        assertEquals("22", again.getChildByName("Documents").getChildAt(1).getAttributeValue("Id"));
        // Two files: the original a.pdf and the added one, appended after it at index 1.
        assertEquals(2, again.getChildByName("FileGroup").getChildCount());
        assertEquals("a & b.txt", again.getChildByName("FileGroup").getChildAt(1).getAttributeValue("Name"));
    }

    @Test
    void createChildAndInsertChildLinkTheParent() {
        WritableXmlElement root = new WritableXmlElement("root");
        WritableXmlElement created = root.createChild("c");
        assertSame(root, created.getParent());
        // Inserting at index 0 places i ahead of the created child c. Its parent must then be
        // root, and removing it must clear that link again.
        WritableXmlElement inserted = root.insertChild(new WritableXmlElement("i"), 0);
        assertSame(root, inserted.getParent());
        root.removeChild(inserted);
        assertEquals(null, inserted.getParent());
    }

    @Test
    void normalizerDecodesKnownEntitiesAndKeepsUnknown() {
        // &amp;, decimal &#60; and hex &#x3E; decode to &, < and >, while an unknown entity and a
        // bare trailing & pass through as written.
        assertEquals("a&b<c> &unknown; &", EncodingNormalizer.normalize("a&amp;b&#60;c&#x3E; &unknown; &"));
    }

    @Test
    void whitespaceBeforeEqualsBelongsToTheAttribute() throws Exception {
        // Spaces on both sides of = are legal XML; the attribute must still be found under the
        // plain name b.
        XmlElement e = XmlReader.parseString(NodeFactory.READ_ONLY, "<a b = \"1\"/>");
        assertEquals("a", e.getName());
        assertEquals("1", e.getAttributeValue("b"));
    }

    /** The written file is all in its declared encoding, read back by this reader and by the JDK's. */
    @Test
    void otherEncodingsAreWrittenWholeInThatEncoding() throws Exception {
        for (String encoding : new String[] { "UTF-16", "ISO-8859-1" }) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            XmlWriter.writeStream(out, new WritableXmlElement("a", "\u00e9t\u00e9"), encoding, true, true, true, true);
            // Decoding the whole output with the declared charset and finding <?xml at its start
            // shows that the declaration itself is in that encoding too.
            assertTrue(new String(out.toByteArray(), encoding).startsWith("<?xml"));
            assertEquals("\u00e9t\u00e9", XmlReader.parseStream(NodeFactory.READ_ONLY,
                    new ByteArrayInputStream(out.toByteArray())).getText());
            // The JDK's own parser checks the same bytes independently of XmlReader.
            assertEquals("\u00e9t\u00e9", DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(out.toByteArray())).getDocumentElement().getTextContent());
        }
    }

    @Test
    void treesWithDifferentChildNamesDiffer() {
        WritableXmlElement first = new WritableXmlElement("r");
        first.addNewChild("a");
        WritableXmlElement second = new WritableXmlElement("r");
        second.addNewChild("b");
        // Same root name and same child count; only the child names differ, so equals must compare
        // the children by content.
        assertFalse(first.equals(second));
    }

    @Test
    void readFromKeepsTheNodeInItsTreeAndAdoptsTheChildren() throws Exception {
        WritableXmlElement root = new WritableXmlElement("root");
        WritableXmlElement node = root.addNewChild("n");
        // Parsing XML into an existing node must keep that node's own parent and make the node the
        // parent of the parsed child.
        node.readFrom("<n><c/></n>");
        assertSame(root, node.getParent());
        assertSame(node, node.getChildAt(0).getParent());
    }

    /** A node is serialized as its XML, so a node taken out of a tree arrives alone. */
    @Test
    void serializationStoresTheSubtreeAsXml() throws Exception {
        WritableXmlElement node = new WritableXmlElement("root").addNewChild("n");
        node.setAttribute("k", "v");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            // The node still has root as its parent when written.
            out.writeObject(node);
        }
        WritableXmlElement read = (WritableXmlElement) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertNull(read.getParent());
        // Equal although one has a parent and the other has none, so equals does not compare
        // parents.
        assertEquals(node, read);
    }

    @Test
    void specifiableAttributeIsRead() {
        WritableXmlElement e = new WritableXmlElement("e");
        e.setAttribute("specifiable", "true");
        // isSpecifiable must see the attribute named specifiable with the value true.
        assertTrue(XmlUtils.isSpecifiable(e));
    }

    @Test
    void childlessElementsCanDropOtherInformationsAndReplaceChildren() {
        WritableXmlElement e = new WritableXmlElement("e");
        e.setAttribute("k", "v");
        // On an element with no children, dropping other informations must also remove its
        // attributes.
        e.removeOtherInformations();
        assertFalse(e.hasAttributes());
        WritableXmlElement other = new WritableXmlElement("o");
        other.addNewChild("c");
        // e takes over the children of other, so c becomes its first child; a source with no
        // children then leaves e with none.
        e.replaceChildren(other);
        assertEquals("c", e.getChildAt(0).getName());
        e.replaceChildren(new WritableXmlElement("none"));
        assertEquals(0, e.getChildCount());
    }
}
