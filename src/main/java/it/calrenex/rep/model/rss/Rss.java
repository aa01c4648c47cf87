/*
 * Root rss element with an optional channel; pk has no annotation, so parsing never sets it.
 */
package it.calrenex.rep.model.rss;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "rss", strict = false)
public class Rss {

    @Element(required = false)
    public Channel channel;

    public Integer pk;
}
