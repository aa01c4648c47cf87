/*
 * Maps one RSS item for Simple XML: the plain title, link, description and category elements, plus
 * extra elements under the ge and kw-oroscopo prefixes. Each value is copied as a raw string into
 * a public field. Every element is optional, so a missing one leaves its field null, and elements
 * not listed here are ignored because the root is not strict.
 */
package it.calrenex.rep.model.rss;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "item", strict = false)
public class Item implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * data = true marks these four for CDATA output when the object is written back as XML;
     * reading takes their text either way.
     */
    @Element(data = true, required = false)
    public String title;

    @Element(data = true, required = false)
    public String link;

    @Element(data = true, required = false)
    public String description;

    @Element(data = true, required = false)
    public String category;

    @Namespace(prefix = "ge")
    @Element(name = "author-name", required = false)
    public String author;

    @Namespace(prefix = "ge")
    @Element(name = "author-thumb-image", required = false)
    public String blogAuthorImage;

    @Namespace(prefix = "ge")
    @Element(name = "source-url", required = false)
    public String blogContentUrl;

    /**
     * These fields take their XML element names from the annotation, so the Java field name need
     * not match the XML.
     */
    @Namespace(prefix = "kw-oroscopo")
    @Element(name = "qualita", required = false)
    public String qualita;

    @Namespace(prefix = "kw-oroscopo")
    @Element(name = "elemento", required = false)
    public String elemento;

    @Namespace(prefix = "kw-oroscopo")
    @Element(name = "pianeta", required = false)
    public String pianeta;

    @Namespace(prefix = "kw-oroscopo")
    @Element(name = "colore", required = false)
    public String colore;

    @Namespace(prefix = "kw-oroscopo")
    @Element(name = "periodo", required = false)
    public String periodo;

    @Namespace(prefix = "kw-oroscopo")
    @Element(name = "pietra", required = false)
    public String pietra;

}
