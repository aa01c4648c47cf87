/*
 * Holds five optional string levels, videolivello1 to videolivello5, each read from the child
 * element of the same name. Any level missing from the element stays null.
 */
package it.calrenex.rep.model.newsfeed.fastsearch;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class WebtrekkTree implements Serializable
{
    @Element(name = "videolivello1", required = false)
    public String videolivello1;

    @Element(name = "videolivello2", required = false)
    public String videolivello2;

    @Element(name = "videolivello3", required = false)
    public String videolivello3;

    @Element(name = "videolivello4", required = false)
    public String videolivello4;

    @Element(name = "videolivello5", required = false)
    public String videolivello5;
}
