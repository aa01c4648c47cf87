/*
 * Part of the local content server, a stand-in for the app's video search service ("fast search"): answers
 * searches by id, by series (asset_type, cat_id, season_id), by category, the live list and the latest videos
 * of a domain, all from data/fastsearch/assets.xml and series.xml.
 */
package contentserver;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

final class FastSearch {

    /** Attributes of the data file that only this server reads; they are not sent. */
    private static final String[] INTERNAL = {"domain", "kind", "live"};

    private final ContentServer server;

    FastSearch(ContentServer server) {
        this.server = server;
    }

    /** The search endpoint: the query decides which assets answer. */
    String search(Map<String, String> query) throws Exception {
        List<Element> assets = assets();
        String domain = query.get("domain");
        Document out = newDocument();
        Element response = out.createElement("response");
        out.appendChild(response);

        if (query.get("id") != null) {
            for (Element asset : assets) {
                if (asset.getAttribute("id").equals(query.get("id")) && inDomain(asset, domain)) add(response, asset);
            }
        } else if (query.get("asset_type") != null) {
            String type = query.get("asset_type");
            String catId = query.get("cat_id");
            String seasonId = query.get("season_id");
            for (Element asset : assets) {
                if (kind(asset).equals(type) && text(asset, "category_id").equals(catId) && inDomain(asset, domain)
                        && (type.equals("cover") || seasonId == null || seasonId.equals(seasonOf(asset)))) {
                    add(response, asset);
                }
            }
            Element series = category(catId);
            if (series != null) {
                Element categories = out.createElement("categories");
                categories.appendChild(copy(out, series));
                response.appendChild(categories);
            }
        } else if (query.get("cat_id") != null) {
            String catId = query.get("cat_id");
            Element series = category(catId);
            Element category = series != null ? copy(out, series) : out.createElement("category");
            if (series == null) category.setAttribute("cluster_type", "list");
            for (Element asset : assets) {
                if (text(asset, "category_id").equals(catId) && kind(asset).matches("list|episode") && inDomain(asset, domain)
                        && !isLive(asset)) {
                    add(category, asset);
                }
            }
            Element categories = out.createElement("categories");
            categories.appendChild(category);
            response.appendChild(categories);
        } else {
            // The latest assets of the domain, newest first; live=true asks for the live ones instead.
            boolean live = "true".equals(query.get("live"));
            List<Element> found = new ArrayList<>();
            for (Element asset : assets) {
                if (inDomain(asset, domain) && isLive(asset) == live && kind(asset).matches("list|episode")) {
                    found.add(asset);
                }
            }
            found.sort(Comparator.comparing((Element a) -> a.getAttribute("pubDateIso")).reversed());
            int skip = ContentServer.intParam(query.get("skip"), 0);
            int rows = ContentServer.intParam(query.get("rows"), 20);
            for (int i = skip; i < found.size() && i < skip + rows; i++) add(response, found.get(i));
        }
        return serialize(out);
    }

    /** Related videos: other assets of the same category. */
    String related(String catId) throws Exception {
        Document out = newDocument();
        Element response = out.createElement("response");
        out.appendChild(response);
        int count = 0;
        for (Element asset : assets()) {
            if (catId != null && text(asset, "category_id").equals(catId) && kind(asset).matches("list|episode")
                    && !isLive(asset) && count++ < 10) {
                add(response, asset);
            }
        }
        return serialize(out);
    }

    /** The video whose web page is at the address (its title and abstract, as an article page shows them), or null. */
    Map<String, Object> video(String url) throws Exception {
        for (Element asset : assets()) {
            if (text(asset, "url").equals(url)) return Map.of("title", text(asset, "title"), "summary", text(asset, "abstract"), "content", "");
        }
        return null;
    }

    private List<Element> assets() throws Exception {
        return children(server.readXml("fastsearch/assets.xml").getDocumentElement(), "asset");
    }

    /** The series description (category with seasons) of the category id, or null. */
    private Element category(String catId) throws Exception {
        for (Element category : children(server.readXml("fastsearch/series.xml").getDocumentElement(), "category")) {
            if (category.getAttribute("id").equals(catId)) return category;
        }
        return null;
    }

    private static boolean inDomain(Element asset, String domain) {
        return domain == null || domain.equals(asset.getAttribute("domain"));
    }

    private static boolean isLive(Element asset) {
        return "true".equals(asset.getAttribute("live"));
    }

    private static String kind(Element asset) {
        String kind = asset.getAttribute("kind");
        return kind.isEmpty() ? "list" : kind;
    }

    private static String seasonOf(Element asset) {
        List<Element> seasons = children(asset, "season");
        return seasons.isEmpty() ? "" : seasons.get(0).getAttribute("id");
    }

    private static String text(Element parent, String name) {
        List<Element> found = children(parent, name);
        return found.isEmpty() ? "" : found.get(0).getTextContent().trim();
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> list = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node instanceof Element && node.getNodeName().equals(name)) list.add((Element) node);
        }
        return list;
    }

    private static void add(Element parent, Element asset) {
        parent.appendChild(copy(parent.getOwnerDocument(), asset));
    }

    private static Element copy(Document out, Element element) {
        Element copy = (Element) out.importNode(element, true);
        for (String name : INTERNAL) copy.removeAttribute(name);
        if (copy.getNodeName().equals("category")) copy.removeAttribute("id");
        return copy;
    }

    private static Document newDocument() throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    }

    private static String serialize(Document document) throws Exception {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(document), new StreamResult(writer));
        return writer.toString();
    }
}
