/*
 * Shows users as the children of one expandable group whose header row is hidden. Each row has the
 * user's text and, when the user has one, a profile picture. Child lookups ignore the group
 * position and index the user list directly, and the group count is fixed at one.
 */
package com.velmetix.activities.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velmetix.R;
import com.velmetix.model.User;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;

import java.util.List;

public class UserListAdapter extends BaseExpandableListAdapter
{
	private Context context;
	private List<User> users;

	public UserListAdapter( Context context, List<User> users )
	{
		this.context = context;
		this.users = users;
	}

	@Override
	public Object getChild( int groupPosition, int childPosition )
	{
		return this.users.get( childPosition );
	}

	@Override
	public long getChildId( int groupPosition, int childPosition )
	{
		// Child IDs are simply positions in the user list.
		return childPosition;
	}

	@Override
	public int getChildrenCount( int groupPosition )
	{
		return this.users.size();
	}

	@Override
	public View getChildView( int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent )
	{
		// A recycled view is reused only if it holds the user text view; anything else, such as a
		// group row, is replaced by a fresh child row.
		if ( convertView == null || convertView.findViewById( R.id.ulcr_text_view) == null)
		{
			LayoutInflater li = (LayoutInflater)this.context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
			convertView = li.inflate( R.layout.user_list_child_row, parent, false );
		}
		TextView textView = (TextView)convertView.findViewById( R.id.ulcr_text_view );
		
		ImageView imageView = (ImageView) convertView.findViewById(R.id.ulcr_image_view);
		
		User user = (User)getChild( groupPosition, childPosition );
		byte[] profileBytes = user.getProfileImage();
		Bitmap bitmap;
				
		// The row text is the user object's toString, fetched again through getChild rather than
		// taken from the local user.
		textView.setText( getChild( groupPosition, childPosition).toString() );
		
		// With picture bytes the image is decoded and shown. Without them it is set to GONE, so
		// the text takes its space and a recycled row's old picture stays hidden.
		if( profileBytes != null )
		{
			bitmap = BitmapFactoryInstrumentation.decodeByteArray( profileBytes, 0, profileBytes.length );
			imageView.setImageBitmap( bitmap );
			imageView.setVisibility( View.VISIBLE );
		}
		else
		{
			imageView.setVisibility( View.GONE );
		}
		
		return convertView;
	}

	@Override
	public Object getGroup( int groupPosition )
	{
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
		// GONE hides the header row, so the single "Users" group shows only its children once
		// expanded.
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
