/*
 * Holds the text of one tag element as its value.
 */
package it.calrenex.rep.model.newsfeed.fastsearch;

import java.io.Serializable;

import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

@Root(strict = false)
public class Tag implements Serializable
{
    private static final long serialVersionUID = 1L;

    @Text(required = false)
    public String value;
}
