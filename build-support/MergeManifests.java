/*
 * Merges the AndroidManifest.xml files of the app's libraries (AARs) into the app's manifest, as the Android Gradle
 * plugin does for an apk: their permissions and the components and meta-data of their <application> (providers
 * that start an SDK, services, receivers, activities, the meta-data an SDK checks for). An element the app already
 * declares, by tag and android:name, keeps the app's form; its children from the libraries are added to it, as
 * Firebase's ComponentDiscoveryService needs. ${applicationId} becomes the app's package.
 * Run with Java's single-file launcher: java MergeManifests.java APP_MANIFEST OUTPUT LIBRARY_MANIFEST...
 */
import java.io.File;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class MergeManifests {
    static final String ANDROID = "http://schemas.android.com/apk/res/android";
    static final String TOOLS = "http://schemas.android.com/tools";

    public static void main(String[] args) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document app = factory.newDocumentBuilder().parse(new File(args[0]));
        Element manifest = app.getDocumentElement();
        String applicationId = manifest.getAttribute("package");
        Element application = first(manifest, "application");
        for (int i = 2; i < args.length; i++) {
            Element library = factory.newDocumentBuilder().parse(new File(args[i])).getDocumentElement();
            for (Node node = library.getFirstChild(); node != null; node = node.getNextSibling()) {
                if (node instanceof Element && ((Element) node).getTagName().equals("uses-permission")) {
                    merge(app, manifest, (Element) node, applicationId);
                }
            }
            Element libraryApplication = first(library, "application");
            if (libraryApplication == null) continue;
            for (Node node = libraryApplication.getFirstChild(); node != null; node = node.getNextSibling()) {
                if (node instanceof Element) merge(app, application, (Element) node, applicationId);
            }
        }
        var transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.transform(new DOMSource(app), new StreamResult(new File(args[1])));
    }

    static Element first(Element parent, String tag) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && ((Element) node).getTagName().equals(tag)) return (Element) node;
        }
        return null;
    }

    /** Adds [element] to [parent] unless parent has one of the same tag and name; then merges the children. */
    static void merge(Document app, Element parent, Element element, String applicationId) {
        if ("remove".equals(element.getAttributeNS(TOOLS, "node"))) return;
        String name = element.getAttributeNS(ANDROID, "name");
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && ((Element) node).getTagName().equals(element.getTagName())
                    && !name.isEmpty() && name.equals(((Element) node).getAttributeNS(ANDROID, "name"))) {
                for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
                    if (child instanceof Element) merge(app, (Element) node, (Element) child, applicationId);
                }
                return;
            }
        }
        Element copy = (Element) app.importNode(element, true);
        substitute(copy, applicationId);
        parent.appendChild(copy);
    }

    static void substitute(Element element, String applicationId) {
        var attributes = element.getAttributes();
        for (int i = attributes.getLength() - 1; i >= 0; i--) {
            var attribute = attributes.item(i);
            if (TOOLS.equals(attribute.getNamespaceURI())) {
                element.removeAttributeNode((org.w3c.dom.Attr) attribute);
            } else {
                attribute.setNodeValue(attribute.getNodeValue().replace("${applicationId}", applicationId));
            }
        }
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) substitute((Element) node, applicationId);
        }
    }
}
