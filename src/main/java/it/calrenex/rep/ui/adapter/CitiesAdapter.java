/*
 * Backs a list or autocomplete view with City entries, showing each as "city (area)" in a one-line
 * row and narrowing the entries by a case-insensitive prefix match on the city name. The
 * constructor stores one list reference as both the full data and the shown data. Each filter pass
 * reads the full list and publishes a new list that replaces the shown one. After that, the count,
 * item and view lookups all go through the shown list. Rows are reused: createView inflates a row
 * once and tags it with a holder, and bindView reads that tag back.
 */
package it.calrenex.rep.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import it.calrenex.rep.model.meteo.City;

import java.util.ArrayList;
import java.util.List;

public class CitiesAdapter extends BaseAdapter implements Filterable {
    /**
     * Entries currently displayed; starts as the very list given to the constructor and is swapped
     * for each filter result.
     */
    private List<City> itemsList;
    /**
     * Unfiltered source that every filter pass scans, so deleting typed characters widens the
     * results again.
     */
    private List<City> originalData;
    private Context context;

    public CitiesAdapter(Context context, List<City> list) {
        this.context = context;
        itemsList = list;
        originalData = list;
    }

    @Override
    public int getCount() {
        // A null list is reported as zero rows instead of failing.
        return itemsList != null ? itemsList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return itemsList != null ? itemsList.get(position) : null;
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so an entry's id changes when filtering moves it.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflate only when no recycled row is offered; recycled rows already carry the
            // CityViewHolder tag set in createView.
            convertView = createView(parent, position);
        }
        bindView(itemsList.get(position), position, convertView);
        return convertView;
    }

    protected View createView(ViewGroup parent, int position) {
        View view = new View(context);
        // create view
        view = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
        // The holder rides on the view so bindView reaches the TextViews without searching the
        // layout again.
        view.setTag(new CityViewHolder(view));
        return view;
    }

    protected void bindView(City item, int position, View view) {
        // The tag was set in createView; for a city "Roma" with area "RM" the row text becomes
        // "Roma (RM)".
        BaseViewHolderForm viewHolderForm = (BaseViewHolderForm) view.getTag();

        // bind view
        if (viewHolderForm instanceof CityViewHolder) {
            ((CityViewHolder) viewHolderForm).title.setText(item.getCity() + " (" + item.getArea() + ")");
        }
    }

    private static class BaseViewHolderForm {
        BaseViewHolderForm(View view) {}
    }

    protected static class CityViewHolder extends BaseViewHolderForm {
        TextView detail;
        TextView title;

        CityViewHolder(View view) {
            super(view);
            // text1 is the TextView that simple_list_item_1 provides.
            title = view.findViewById(android.R.id.text1);
            detail = view.findViewById(android.R.id.text2);
        }
    }

    public Filter getFilter() {
        return mFilter;
    }

    /**
     * One filter instance is shared by every getFilter call.
     */
    private ItemFilter mFilter = new ItemFilter();

    private class ItemFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            // Both sides are lowercased, so "ro" matches "Roma" and "ROVIGO" but not "Varese"; an
            // empty constraint matches every city.
            String filterString = constraint.toString().toLowerCase();

            FilterResults results = new FilterResults();

            final List<City> list = originalData;

            int count = list.size();
            // Sized for the worst case, in which every entry matches.
            final ArrayList<City> nlist = new ArrayList<City>(count);

            City filterableMeteo;

            for (int i = 0; i < count; i++) {
                filterableMeteo = list.get(i);
                if (filterableMeteo.getCity().toLowerCase().startsWith(filterString)) {
                    nlist.add(list.get(i));
                }
            }

            results.values = nlist;
            results.count = nlist.size();

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread; replacing the shown list and notifying makes getCount and
            // getView reflect the new matches.
            itemsList = (ArrayList<City>) results.values;
            notifyDataSetChanged();
        }

    }

    /**
     * Out-of-range positions past the end give null instead of throwing; with 3 entries, pos 3
     * returns null.
     */
    public City getItemAtPosition(int pos) {
        if (itemsList == null)
            return null;
        if (itemsList.size() <= pos)
            return null;
        return itemsList.get(pos);
    }
}
