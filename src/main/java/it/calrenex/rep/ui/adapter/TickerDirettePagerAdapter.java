/*
 * Feeds a ViewPager with one page per sports result, each page showing date and time, both team
 * names and the score, and passes taps on a page to a listener. setItems copies the given results
 * into the adapter's own list and refreshes the pager. Because getItemPosition answers
 * POSITION_NONE for every page, each refresh makes the pager destroy and rebuild its existing
 * pages instead of keeping stale ones.
 */
package it.calrenex.rep.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import it.calrenex.rep.R;
import it.calrenex.rep.model.sport.Risultato;

import java.util.ArrayList;
import java.util.List;

public class TickerDirettePagerAdapter extends PagerAdapter {

	final Context mContext;
	final LayoutInflater inflater;
	/**
	 * Owned list: setItems copies into it, so later edits to the caller's list are not seen until
	 * setItems runs again.
	 */
	List<Risultato> mItems;
	private TickerDiretteListener listener;
	
	public TickerDirettePagerAdapter(Context context){
		
		inflater = LayoutInflater.from(context);
		mItems = new ArrayList<>();
		mContext = context;
	}
	
	public void setItems(List<Risultato> items){
		
		// Clearing first means a null argument leaves the pager with no pages.
		mItems.clear();
		if(items != null)
		mItems.addAll(items);
		notifyDataSetChanged();
	}

    public void setTickerDiretteListener(TickerDiretteListener listener){
		this.listener = listener;
	}
	
	@Override
	//return the number of pages
	public int getCount() {
		
		return mItems.size();
	}

	
	@Override
	//Is the view the given page object
	public boolean isViewFromObject(View view, Object object) {

		// The page object is the inflated view itself, as instantiateItem returns it.
		return view == ((View)object);
	}

	@Override
	public void destroyItem(ViewGroup container, int position,
			Object object) {

	    container.removeView((View) object);
	}
	
	@Override
	public int getItemPosition(Object object) {
	    
	    // Forces every page to be recreated on notifyDataSetChanged, so new results always replace
	    // the old ones.
	    return POSITION_NONE;
	}
	
	@Override
	//return the current view
	public Object instantiateItem(final ViewGroup container, final int position) {

		// Inflated without a parent, so the view is attached to the container by hand further
		// down.
		final View itemView = inflater.inflate(R.layout.entry_sport_risultato_in_home, null);
		// Held in a final variable so the click listener reports the result that this page shows.
		final Risultato ris = mItems.get(position);
		
		itemView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The listener is read at tap time, so one set after the page was built still gets
				// events; with none set, taps do nothing.
				if(listener != null)
				listener.onDiretteSelected(ris);
				
			}
		});
		
		TextView times = itemView.findViewById(R.id.date);
		TextView casa = itemView.findViewById(R.id.risultato_home_team);
		TextView fuori = itemView.findViewById(R.id.risultato_away_team);
		TextView risultato = itemView.findViewById(R.id.risultato_score);
		
		// Date and time joined by one space, for example "12/05 20:45".
		times.setText(ris.getDataEvento() + " " + ris.getOraEvento());
		risultato.setText(ris.getResultString());
		
		casa.setText(ris.getNomeCasa());
		fuori.setText(ris.getNomeFuori());
		
		// The container tag ends up holding the position of the page instantiated last.
		container.setTag(Integer.valueOf(position));
		container.addView(itemView);
		
		return itemView;
	}
	
	public interface TickerDiretteListener{
		
		void onDiretteSelected(Risultato ris);
	}
}
