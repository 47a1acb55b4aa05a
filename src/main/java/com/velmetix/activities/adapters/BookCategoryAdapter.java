/*
 * Supplies grid cells for a list of categories, each showing the category title and its cover. A
 * cover already held as bytes on the category is decoded at once. Otherwise the cell is blanked
 * and one download is started through the activity's request manager, under the activity's request
 * tag. On success the handler stores the compressed bytes on the category and saves it through the
 * application's AppState. It fills the cell only if the cell still shows that category, and later
 * calls to getView find the bytes and skip the network.
 */
package com.velmetix.activities.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velmetix.MyONApplication;
import com.velmetix.R;
import com.velmetix.activities.BookCategoryActivity;
import com.velmetix.dataservice.ContextResultHandler;
import com.velmetix.dataservice.ImageService;
import com.velmetix.model.AppState;
import com.velmetix.model.Category;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BookCategoryAdapter extends BaseAdapter
{
	private List<Category> categories;
	private BookCategoryActivity categoryActivity;
	/**
	 * Categories whose cover download has been started. Entries are added and never removed here,
	 * so scrolling a cell out and back in does not start a second request for the same category.
	 */
	private Set<Category> requestedCategories;
	
	public BookCategoryAdapter( List<Category> categories, BookCategoryActivity categoryActivity )
	{
		this.categories = categories;
		this.categoryActivity = categoryActivity;
		this.requestedCategories = new HashSet<Category>();
	}
	
	@Override
	public int getCount()
	{
		return this.categories.size();
	}

	@Override
	public Object getItem( int position )
	{
		return this.categories.get( position );
	}

	@Override
	public long getItemId( int position )
	{
		return position;
	}

	@Override
	public View getView( int position, View convertView, ViewGroup parent )
	{
		// A null convertView means no recycled cell is available, so a fresh one is inflated; a
		// recycled cell is reused and every field below is overwritten.
		if ( convertView == null )
		{
			LayoutInflater li = (LayoutInflater)this.categoryActivity.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
			convertView = li.inflate( R.layout.book_category_grid_item, parent, false );
		}
		
		TextView labelView = (TextView)convertView.findViewById( R.id.bcgi_title_label );
		ImageView coverView = (ImageView)convertView.findViewById( R.id.bcgi_cover_view );
		final Category category = (Category)getItem( position );
		byte[] imageBytes = category.getImage();

		labelView.setText( category.getTitle() );
		// The cell remembers which category it now shows, so a cover that arrives after the cell
		// was recycled is not set on it.
		coverView.setTag( category.getCategoryID() );
		if ( imageBytes == null )
		{
			// Clearing the image keeps a recycled cell from showing the previous category's cover
			// while this one loads.
			coverView.setImageDrawable( null );
			if ( !this.requestedCategories.contains( category ) )
			{
				this.requestedCategories.add( category );
				if ( category.getImage()!= null && category.getImage().length > 0 )
				{
					coverView.setImageBitmap(ImageService.convertCompressedByteArrayToBitmap( category.getImage() ));
				}
				else
				{
					ImageService imageService = new ImageService( category.getImageURL(), this.categoryActivity.getResources().getDisplayMetrics(), new ContextResultHandler<ImageService.ImageServiceResult>( this.categoryActivity )
					{
						@Override
						public void handleSuccess( ImageService.ImageServiceResult result, Context appContext )
						{
							MyONApplication application = (MyONApplication)BookCategoryAdapter.this.categoryActivity.getApplication();
							AppState appState = application.getAppState();
							// The bytes are stored and saved before the tag check, so the cover is
							// kept even when the cell has moved on to another category.
							category.setImage( result.bitmapBytes );
							appState.saveCategory( category );
							if ( category.getCategoryID().equals( coverView.getTag() ) )
							{
								coverView.setImageBitmap( ImageService.convertCompressedByteArrayToBitmap( category.getImage() ));
							}
						}
					} );
					this.categoryActivity.getRequestServiceManager().startRequest( imageService, this.categoryActivity.getRequestTag() );
				}
			}
		}
		else
		{
			// Bytes are decoded on every call, since no Bitmap is kept between calls.
			Bitmap loadedBitmap = BitmapFactoryInstrumentation.decodeByteArray( imageBytes, 0, imageBytes.length );
			coverView.setImageBitmap( loadedBitmap );
		}
		return convertView;
	}
}
