package com.zalrorel.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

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
}
