/*
 * Lists a table of contents with one row per page label, built once from an array of pages in the
 * constructor. Each row shows its label, and getItem returns the pair, so a caller can tell which
 * page a tapped row belongs to.
 */
package com.velmetix.activities.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velmetix.R;
import com.velmetix.model.Page;

import java.util.ArrayList;
import java.util.List;

public class ContentsListAdapter extends BaseAdapter
{
	private Context mContext;
	/**
	 * Flattened in page order: a page with three labels adds three rows, and one with null labels
	 * adds none.
	 */
	private List<PageLabelPair> mPageLabelPairs;
	
	
	public ContentsListAdapter( Page[] pages, Context context )
	{
		mContext = context;
		mPageLabelPairs = new ArrayList<PageLabelPair>();
		for( Page p:pages )
		{
			String[] labels = p.getLabels();
			if( labels != null )
			{
				for( String label:labels )
				{
					mPageLabelPairs.add(new PageLabelPair(p, label));
				}				
			}
		}
	}
	
	@Override
	public int getCount()
	{
		return mPageLabelPairs.size();
	}

	@Override
	public Object getItem( int position )
	{
		return mPageLabelPairs.get( position );
	}

	@Override
	public long getItemId( int position )
	{
		return position;
	}

	@Override
	public View getView( int position, View convertView, ViewGroup parent )
	{
		if ( convertView == null )
		{
			LayoutInflater li = (LayoutInflater)mContext.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
			convertView = li.inflate( R.layout.contents_list_row,
					parent, false );
		}
		PageLabelPair pageLabelPair = (PageLabelPair)getItem( position );
		TextView textView = (TextView)convertView.findViewById( R.id.clr_text_view);
		textView.setText( pageLabelPair.label  );
		return convertView;
	}
	/**
	 * Links a label to the page it came from; both are fixed at construction.
	 */
	public class PageLabelPair
	{
		public final Page page;
		public final String label;
		public PageLabelPair( Page page, String label )
		{
			this.page = page;
			this.label = label;
		}
	}
}
