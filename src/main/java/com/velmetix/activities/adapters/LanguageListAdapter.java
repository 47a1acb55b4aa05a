/*
 * Shows the given languages as the children of one expandable group whose header row is hidden, so
 * the list looks flat. The group count is fixed at one, and child lookups ignore the group
 * position and index the language list directly. A mark image is shown only beside the language
 * flagged as the user's default.
 */
package com.velmetix.activities.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velmetix.R;
import com.velmetix.model.Language;

import java.util.List;

public class LanguageListAdapter extends BaseExpandableListAdapter
{
	private Context context;
	private List<Language> languages;

	public LanguageListAdapter( Context context, List<Language> languages )
	{
		this.context = context;
		this.languages = languages;
	}

	/**
	 * groupPosition is ignored because there is only one group; childPosition indexes the language
	 * list.
	 */
	@Override
	public Object getChild( int groupPosition, int childPosition )
	{
		return this.languages.get( childPosition );
	}

	@Override
	public long getChildId( int groupPosition, int childPosition )
	{
		return childPosition;
	}

	@Override
	public int getChildrenCount( int groupPosition )
	{
		return this.languages.size();
	}

	@Override
	public View getChildView( int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent )
	{
		// A recycled view is reused only if it contains the language title view; a group row or
		// any other layout is replaced by a freshly inflated language row.
		if ( convertView == null || convertView.findViewById( R.id.language_title_text_view) == null)
		{
			LayoutInflater li = (LayoutInflater)this.context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
			convertView = li.inflate( R.layout.language_list_row, parent, false );
		}
		TextView textView = (TextView)convertView.findViewById( R.id.language_title_text_view );
		
		ImageView imageView = (ImageView) convertView.findViewById(R.id.langauge_title_image_view);
		
		final Language lang = (Language)getChild( groupPosition, childPosition );
		if( lang.isUserDefault)
		{
			imageView.setVisibility( View.VISIBLE );
		}
		else
		{
			// INVISIBLE rather than GONE hides the mark but keeps its space in the layout.
			imageView.setVisibility( View.INVISIBLE );
		}
		
		textView.setText(lang.getEnTitle() );
		// The mark's background is set on every call, whether or not the mark is visible.
		imageView.setBackgroundResource( R.drawable.sort_button_image);
		
		return convertView;
	}

	@Override
	public Object getGroup( int groupPosition )
	{
		// The group label is fixed text and is never seen, because getGroupView hides its row.
		return "Users";
	}

	@Override
	public int getGroupCount()
	{
		return 1;
	}

	@Override
	public long getGroupId( int groupPosition )
	{
		return groupPosition;
	}

	@Override
	public View getGroupView( int groupPosition, boolean isExpanded, View convertView, ViewGroup parent )
	{
		if ( convertView == null || convertView.findViewById( R.id.ulgr_text_view ) == null)
		{
			LayoutInflater li = (LayoutInflater)this.context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
			convertView = li.inflate( R.layout.user_list_group_row, parent, false );
		}
		TextView textView = (TextView)convertView.findViewById( R.id.ulgr_text_view );
		String group = getGroup( groupPosition ).toString();
		textView.setText( group );
		// GONE hides the header row, leaving only the children visible once the group is expanded.
		convertView.setVisibility( View.GONE );
		return convertView;
	}

	@Override
	public boolean hasStableIds()
	{
		return true;
	}

	@Override
	public boolean isChildSelectable( int groupPosition, int childPosition )
	{
		return true;
	}
}
