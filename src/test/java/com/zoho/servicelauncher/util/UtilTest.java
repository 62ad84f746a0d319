/*
 * Tests three Util file helpers on files in a temporary folder, written and read as ISO-8859-1:
 * rewriting or merging a properties file, appending one file to another, and setting an attribute
 * on matching XML elements.
 */
package com.zoho.servicelauncher.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class UtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * With true, the file is expected to hold only the given properties, so a is dropped and b
     * becomes 3. With false, the entries are merged, so b=3 stays and c=4 is added.
     */
    @Test
    public void writeIntoPropertyFileReplacesOrMerges() throws Exception {
        String path = file("a.properties", "a=1\nb=2\n");
        Properties props = new Properties();
        props.setProperty("b", "3");
        Util.writeIntoPropertyFile(path, props, true);
        assertEquals(props, Util.readPropertiesFile(path));

        Properties added = new Properties();
        added.setProperty("c", "4");
        Util.writeIntoPropertyFile(path, added, false);
        props.setProperty("c", "4");
        assertEquals(props, Util.readPropertiesFile(path));
    }

    /**
     * The two-argument form appends on every call. The form with true appends only when the text
     * is not there yet, so the second call adds nothing. A line break is expected only where the
     * target does not already end with one: "t{}\n" plus "s{}" gives no blank line.
     */
    @Test
    public void mergeFilesAppendsEachTimeOrOnlyOnce() throws Exception {
        String source = file("source.css", "s{}");
        String always = file("always.css", "t{}\n");
        String once = file("once.css", "t{}\n");
        for (int i = 0; i < 2; i++) {
            Util.mergeFiles(always, source);
            Util.mergeFiles(once, source, true);
        }
        assertEquals("t{}\ns{}\ns{}", text(always));
        assertEquals("t{}\ns{}", text(once));
    }

    /**
     * Only url elements whose path is /a should get the attribute. url /b and file /a stay without
     * it, and DOM's getAttribute returns "" for an absent attribute. Indexes 0 to 2 are valid only
     * because the XML has no whitespace between elements.
     */
    @Test
    public void updatePropInXMLFileSetsOnlyTheNamedElement() throws Exception {
        String path = file("security.xml", "<r><url path=\"/a\"/><url path=\"/b\"/><file path=\"/a\"/></r>");
        Util.updatePropInXMLFile(path, "url", "path", "/a", "threshold", "100");
        NodeList all = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path))
                .getDocumentElement().getChildNodes();
        assertEquals("100", ((Element) all.item(0)).getAttribute("threshold"));
        assertEquals("", ((Element) all.item(1)).getAttribute("threshold"));
        assertEquals("", ((Element) all.item(2)).getAttribute("threshold"));
    }

    private String file(String name, String text) throws Exception {
        File file = tmp.newFile(name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
        return file.getPath();
    }

    private static String text(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.ISO_8859_1);
    }
}
