package com.zoho.servicelauncher.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * File helpers for the service launcher. Text files are read and written as ISO-8859-1, so their
 * bytes round-trip unchanged. Helpers that declare no checked exception log their failures.
 */
public class Util {

    private static final Logger LOGGER = Logger.getLogger(Util.class.getName());

    /**
     * Fixed when the class loads. SERVER_HOME wins over server.home.
     */
    private static final String SERVER_HOME = System.getenv("SERVER_HOME") != null ? System.getenv("SERVER_HOME") : System.getProperty("server.home");

    private static final String ORG_XML = SERVER_HOME + File.separator + "conf" + File.separator + "Accounts" + File.separator + "IAM" + File.separator + "org.xml";

    /** Lays the source's keys over the target's; a missing source throws. */
    public static void mergePropertyFiles(String target, String source) throws IOException {
        // Target keys that the source lacks stay. Only reading the source throws; a failed write
        // is logged.
        writeIntoPropertyFile(target, readPropertiesFile(source), false);
    }

    /** Appends the source's text to the target. */
    public static void mergeFiles(String target, String source) {
        mergeFiles(target, source, false);
    }

    /** With onlyOnce, the source's text is appended only if the target does not already hold it. */
    public static void mergeFiles(String target, String source, boolean onlyOnce) {
        try {
            String text = readText(source);
            // The source text may appear anywhere in the target, not only at its end, for the
            // append to be skipped.
            if (onlyOnce && new File(target).exists() && readText(target).contains(text)) {
                LOGGER.log(Level.INFO, "File : {0} already holds {1}", new Object[] {target, source});
                return;
            }
            appendText(target, text);
            LOGGER.log(Level.INFO, "Merged file : {0} into {1}", new Object[] {source, target});
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Could not merge file : {0} into {1} : {2}", new Object[] {source, target, e});
        }
    }

    public static Properties readTxtFile(String path) throws IOException {
        return readPropertiesFile(path);
    }

    public static Properties readPropertiesFile(String path) throws IOException {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(path)) {
            props.load(in);
        }
        return props;
    }

    /** With overwrite the file becomes exactly props; without, props are merged into the existing file. */
    public static void writeIntoPropertyFile(String path, Properties props, boolean overwrite) {
        try {
            // A missing file starts empty, so it is created either way.
            Properties result = overwrite || !new File(path).exists() ? new Properties() : readPropertiesFile(path);
            result.putAll(props);
            try (OutputStream out = new FileOutputStream(path)) {
                // store rewrites the whole file: the old comments and key order are lost, and a
                // date comment line is written first.
                result.store(out, null);
            }
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Could not write file : {0} : {1}", new Object[] {path, e});
        }
    }

    /** Sets key to value in every file of dir named prefix*.properties. */
    public static void writeIntoIAMLangFileGroup(String dir, final String prefix, String key, String value) throws IOException {
        // listFiles returns null when dir is missing or not a folder.
        File[] files = new File(dir).listFiles((d, name) -> name.startsWith(prefix) && name.endsWith(".properties"));
        if (files == null) {
            throw new IOException("Cannot list directory " + dir);
        }
        Properties props = new Properties();
        props.setProperty(key, value);
        for (File file : files) {
            // Each file is read and written on its own. A failure is logged, and the remaining
            // files are still written.
            writeIntoPropertyFile(file.getPath(), props, false);
        }
    }

    public static boolean deleteFile(String path) {
        return new File(path).delete();
    }

    /** Overwrites dest and creates its folders; a missing source throws. */
    public static void copyFile(String src, String dest) throws IOException {
        // getAbsoluteFile gives a bare file name such as "a.txt" a parent folder to create.
        new File(dest).getAbsoluteFile().getParentFile().mkdirs();
        Files.copy(Paths.get(src), Paths.get(dest), StandardCopyOption.REPLACE_EXISTING);
    }

    public static boolean createNewFile(String path) {
        try {
            return new File(path).createNewFile();
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Could not create file : {0} : {1}", new Object[] {path, e});
            return false;
        }
    }

    /** Sets attr on every element whose matchAttr equals matchValue. */
    public static void updatePropInXMLFile(String xmlPath, String element, String matchAttr, String matchValue, String attr, String value) {
        try {
            Document doc = readXml(xmlPath);
            List<Element> matches = findElements(doc, element, matchAttr, matchValue);
            for (Element match : matches) {
                match.setAttribute(attr, value);
            }
            // With no match, the file is left untouched.
            if (matches.isEmpty()) {
                LOGGER.log(Level.WARNING, "No {0} element with {1}={2} in {3}", new Object[] {element, matchAttr, matchValue, xmlPath});
            } else {
                writeXml(doc, xmlPath);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Could not update file : {0} : {1}", new Object[] {xmlPath, e});
        }
    }

    /** Replaces every match of regex with the literal replacement. */
    public static void findAndReplaceInFile(String path, String regex, String replacement) {
        try {
            String text = readText(path);
            // quoteReplacement makes $ and \ in the replacement literal; only regex is a pattern.
            String changed = text.replaceAll(regex, Matcher.quoteReplacement(replacement));
            // An unchanged file is not written, so its modification time stays.
            if (!changed.equals(text)) {
                Files.write(Paths.get(path), changed.getBytes(StandardCharsets.ISO_8859_1));
            }
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Could not update file : {0} : {1}", new Object[] {path, e});
        }
    }

    public static void appendLinesToFile(String path, String line) {
        try {
            // appendText adds a leading newline first if the file does not end with one.
            appendText(path, line + "\n");
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Could not append to file : {0} : {1}", new Object[] {path, e});
        }
    }

    /** Replaces each key=value line of the key, or appends one; the other lines stay. */
    public static void updateKeyValuePair(String path, String key, String value) throws IOException {
        List<String> lines = Files.readAllLines(Paths.get(path), StandardCharsets.ISO_8859_1);
        boolean found = false;
        for (int i = 0; i < lines.size(); i++) {
            int eq = lines.get(i).indexOf('=');
            // eq > 0 skips lines with no '=' or a leading '='. Keys are compared trimmed, so " key
            // = v" matches, but "#key=v" does not.
            if (eq > 0 && lines.get(i).substring(0, eq).trim().equals(key)) {
                // Every matching line is replaced, duplicates included, and loses its old spacing.
                lines.set(i, key + "=" + value);
                found = true;
            }
        }
        if (!found) {
            lines.add(key + "=" + value);
        }
        // Files.write ends every line, the last one included, with the system line separator.
        Files.write(Paths.get(path), lines, StandardCharsets.ISO_8859_1);
    }

    public static void updateWrapperConf(String path, String key, String value) throws IOException {
        updateKeyValuePair(path, key, value);
    }

    public static Map readConfYamlFile(String path) throws IOException {
        try (Reader reader = Files.newBufferedReader(Paths.get(path), StandardCharsets.UTF_8)) {
            // An empty document loads as null; a top level that is not a mapping throws
            // ClassCastException.
            return (Map) new Yaml().load(reader);
        }
    }

    public static void writeIntoConfYamlFile(Map map, String path) throws IOException {
        DumperOptions options = new DumperOptions();
        // BLOCK writes nested maps and lists as indented lines instead of inline braces.
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        try (Writer writer = Files.newBufferedWriter(Paths.get(path), StandardCharsets.UTF_8)) {
            new Yaml(options).dump(map, writer);
        }
    }

    /** Adds a user element with the email to conf/Accounts/IAM/org.xml, if absent. */
    public static void addDefaultUsersInOrgXml(String userEmailId) throws Exception {
        if (userEmailId == null) {
            LOGGER.log(Level.WARNING, "No user email id, no default user added");
            return;
        }
        addOrgXmlElement("user", "email", userEmailId);
    }

    /** Adds the accounts service's app account to conf/Accounts/IAM/org.xml, if absent. */
    public static void addAppInAppAccounts() throws Exception {
        addOrgXmlElement("appaccount", "service", "AaaServer");
    }

    private static void addOrgXmlElement(String element, String attr, String value) throws Exception {
        // A missing org.xml is only logged, not thrown.
        if (!new File(ORG_XML).exists()) {
            LOGGER.log(Level.WARNING, "File : {0} does not exist, no {1} added", new Object[] {ORG_XML, element});
            return;
        }
        Document doc = readXml(ORG_XML);
        // Matching on the attribute first keeps repeated runs from adding duplicates.
        if (findElements(doc, element, attr, value).isEmpty()) {
            Element added = doc.createElement(element);
            added.setAttribute(attr, value);
            // The new element becomes the last child of the root.
            doc.getDocumentElement().appendChild(added);
            writeXml(doc, ORG_XML);
        }
    }

    private static List<Element> findElements(Document doc, String element, String attr, String value) {
        List<Element> found = new ArrayList<>();
        // Matches the tag at any depth, not only under the root.
        NodeList nodes = doc.getElementsByTagName(element);
        for (int i = 0; i < nodes.getLength(); i++) {
            // value is the receiver, so a null value throws NullPointerException.
            if (value.equals(((Element) nodes.item(i)).getAttribute(attr))) {
                found.add((Element) nodes.item(i));
            }
        }
        return found;
    }

    private static Document readXml(String path) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path));
    }

    private static void writeXml(Document doc, String path) throws Exception {
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(new File(path)));
    }

    private static String readText(String path) throws IOException {
        // ISO-8859-1 maps each byte to one char, so any file reads without decoding errors and
        // writes back byte for byte.
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.ISO_8859_1);
    }

    /** Appends text, starting a new line if the file does not end with one; creates the file if absent. */
    private static void appendText(String path, String text) throws IOException {
        String old = new File(path).exists() ? readText(path) : "";
        // For an old text "a=1" and text "b=2\n", the file becomes "a=1\nb=2\n". An empty or
        // missing file gets no separator.
        String separator = old.isEmpty() || old.endsWith("\n") ? "" : "\n";
        // CREATE with APPEND creates a missing file and otherwise only adds to its end.
        Files.write(Paths.get(path), (separator + text).getBytes(StandardCharsets.ISO_8859_1), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }
}
