/*
 * Backs a search field with schools found by a remote search rather than by filtering local data.
 * The filter's background step sends the typed text to the buildings search endpoint under the
 * mobile API root and parses a successful JSON reply into School objects. The publish step copies
 * them into subData, which getCount and getItem read instead of the ArrayAdapter's own list.
 * Change notification is switched off, so only the filter's explicit calls refresh the list.
 */
package com.velmetix.activities.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import com.velmetix.dataservice.URLReader;
import com.velmetix.model.AppState;
import com.velmetix.model.School;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SchoolSearchAdapter extends ArrayAdapter<School>
{
	private Filter filter;
	private List<School> subData = new ArrayList<School>();
	/**
	 * Shared by every instance. Each adapter's filter takes the next value at construction and
	 * publishes only while its value equals the latest, so only the most recently built adapter
	 * updates its list.
	 */
	private static int counter = 0;
	private String domainOverride;
	
	public SchoolSearchAdapter( Context context, final AppState appState, String domainOverride, int resource)
	{
		super( context, resource);
		this.domainOverride = domainOverride;
		setNotifyOnChange( false );
		this.filter = new Filter()
		{
			private int requestId = ++SchoolSearchAdapter.counter;
			@Override
			protected FilterResults performFiltering( CharSequence constraint )
			{
				FilterResults filterResults = new FilterResults();
				if ( constraint != null )
				{
					try
					{
						// For "St Mary" the term becomes "St+Mary". domainOverride is read here,
						// so setDomainOverride affects the next search.
						URL searchURL = new URL( appState.buildMobileAPIRoot( SchoolSearchAdapter.this.domainOverride ) + "/buildings.json?term=" + URLEncoder.encode( constraint.toString(), "UTF-8" ) + "&platform=android" );
						URLReader reader = new URLReader( searchURL );
						byte[] data = reader.read();
						if ( data != null )
						{
							String jsonString = new String( data );
							JSONObject jsonObject = new JSONObject( jsonString );
							String requestStatus = jsonObject.getString( "status" );
							if ( requestStatus.equals( "success" ) )
							{
								JSONArray resultsArray = jsonObject.getJSONArray( "result" );
								List<School> schools = new ArrayList<School>();
								for ( int i = 0; i < resultsArray.length(); i++ )
								{
									JSONObject schoolObject = resultsArray.getJSONObject( i );
									School school = new School();
									school.setPropertiesFromJSON( schoolObject );
									schools.add( school );
								}
								filterResults.values = schools;
								filterResults.count = schools.size();
							}
						}
					}
					catch ( JSONException e )
					{
					}
					catch ( MalformedURLException e )
					{
					}
					catch ( UnsupportedEncodingException e )
					{
					}
				}
				
				return filterResults;
			}

			@Override
			protected void publishResults( CharSequence constraint, FilterResults results )
			{
				if ( this.requestId == counter )
				{
					// subData is cleared even when nothing was found; an empty result then
					// invalidates the list instead of reporting a change.
					SchoolSearchAdapter.this.subData.clear();
					if ( results != null && results.count > 0 )
					{
						// The cast holds because performFiltering stores an ArrayList in values.
						ArrayList<School> matches = (ArrayList<School>)results.values;
						for ( School match:matches )
						{
							subData.add( match );
						}
						notifyDataSetChanged();
					}
					else
					{
						notifyDataSetInvalidated();
					}
				}
			}
		};
	}
	
	public void setDomainOverride( String domainOverride )
	{
		this.domainOverride = domainOverride;
	}

	@Override
	public int getCount()
	{
		return subData.size();
	}
	
	@Override
	public School getItem( int position )
	{
		return subData.get( position );
	}
	
	@Override
	public Filter getFilter()
	{
		return filter;
	}
	
}
