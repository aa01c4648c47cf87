/*
 * Simple XML mapping of a list of category elements read inline, with getServices turning each one
 * into a Service for the RepTV storyboard.
 */
package it.calrenex.rep.model.newsfeed.fastsearch;

import it.calrenex.rep.model.remoteConfig.Service;

import java.io.Serializable;
import java.util.ArrayList;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementListUnion;
import org.simpleframework.xml.Root;

@Root()
public class Categories implements Serializable {

	private static final long serialVersionUID = 1L;

	@ElementListUnion(
			@ElementList(entry = "category", type = Category.class, inline = true, required = false))
	public ArrayList<Category> categories;

	/**
	 * Builds one Service per category from its title, url and id. The id goes through
	 * Integer.parseInt, so a null or non-numeric id throws. A null list gives an empty result.
	 */
	public ArrayList<Service> getServices() {
		ArrayList<Service> result = new ArrayList<Service>();
		if (categories != null) {
			for (Category item : categories) {
				result.add(new Service(item.title, Service.Storyboard.RepTV,
						new Integer[0], Integer.parseInt(item.id),
						Service.Type.reptv, false, null, item.url,
						null, null, null, null, null,
						null, null, null, null, null,
						null, true, null, null));
			}
		}
		return result;
	}
}
