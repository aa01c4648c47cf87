/*
 * Simple XML mapping of one category: id, pos, title and the ws-url attribute as strings, plus
 * optional name, label and copertina elements.
 */
package it.calrenex.rep.model.newsfeed.fastsearch;

import android.text.TextUtils;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class Category implements Serializable {

	private static final long serialVersionUID = 1L;

	@Element(required = false)
	private String name;

	@Attribute(required = false)
	public String id;

	/**
	 * Kept as a string, so Asset's sort by pos orders it lexically.
	 */
	@Attribute(required = false)
	public String pos;

	@Attribute(required = false)
	public String title;

	@Attribute(name = "ws-url", required = false)
	public String url;

	@Element(required = false)
	public String label;

	@Element(required = false)
	public String copertina;

	/**
	 * Returns an empty string when name is null or empty, so callers never get null.
	 */
	public String getName() {
		if (TextUtils.isEmpty(name)) return "";
		return name;
	}
}
