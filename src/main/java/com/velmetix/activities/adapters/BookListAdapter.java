/*
 * Supplies grid cells for a list of books, each showing the title and a cropped cover. It receives
 * its request manager and request tag directly rather than reading them from an activity. When a
 * book has no cover bytes yet, one request per book is started. The success handler stores the
 * bytes on the book and sets the returned bitmap on the cell only while the cell's entry in
 * coverViewURLMap still holds that book's cover URL.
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

import com.velmetix.R;
import com.velmetix.dataservice.ContextResultHandler;
import com.velmetix.dataservice.ImageService;
import com.velmetix.model.BookParcel;
import com.velmetix.services.AsyncRequestServiceManager;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BookListAdapter extends BaseAdapter
{
	private List<BookParcel> books;
	private Context context;
	/**
	 * Books whose cover request has been started; a book is added before its request and never
	 * removed here, so it is requested at most once per adapter.
	 */
	private Set<BookParcel> requestedBooks;
	/**
	 * Maps each cell's cover view to the cover URL it should show now. The keys are the views
	 * themselves, so the map grows with the number of cells created, not with the number of books.
	 */
	private Map<ImageView, String> coverViewURLMap;
	private AsyncRequestServiceManager requestServiceManager;
	private String requestTag;
	
	public BookListAdapter( List<BookParcel> books, Context context, AsyncRequestServiceManager requestServiceManager, String requestTag )
	{
		this.books = books;
		this.context = context;
		this.requestedBooks = new HashSet<BookParcel>();
		this.coverViewURLMap = new HashMap<ImageView, String>();
		this.requestServiceManager = requestServiceManager;
		this.requestTag = requestTag;
	}
	
	@Override
	public int getCount()
	{
		return this.books.size();
	}

	@Override
	public Object getItem( int position )
	{
		return this.books.get( position );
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
			LayoutInflater li = (LayoutInflater)this.context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
			convertView = li.inflate( R.layout.book_list_category_grid_item, parent, false );
		}
		
		final TextView labelView = (TextView)convertView.findViewById( R.id.bcgi_title_label );
		final ImageView coverView = (ImageView)convertView.findViewById( R.id.bcgi_cover_view );
		final BookParcel book = (BookParcel)getItem( position );
		byte[] imageBytes = book.getCroppedCover();

		// Clearing first keeps a recycled cell from showing another book's cover while this one
		// loads or after its request was already made.
		coverView.setImageDrawable(null);
		// Recorded before any request starts, so a handler still pending for an earlier book on
		// this same view finds a different URL and leaves the view alone.
		coverViewURLMap.put( coverView, book.getCroppedCoverURL() );
		
		labelView.setText( book.getTitle() );
		if ( imageBytes == null )
		{
			if ( !this.requestedBooks.contains( book ) )
			{
				this.requestedBooks.add( book );
				ImageService imageService = new ImageService( book.getCroppedCoverURL(), this.context.getResources().getDisplayMetrics(), new ContextResultHandler<ImageService.ImageServiceResult>( context )
				{
					@Override
					public void handleSuccess( ImageService.ImageServiceResult result, Context appContext )
					{
						book.setCroppedCover( result.bitmapBytes );
						// coverView may have been recycled for another row by the time this runs,
						// so the bitmap is set only while it still shows this book's cover.
						if ( book.getCroppedCoverURL().equals( coverViewURLMap.get( coverView ) ) )
						{
							coverView.setImageBitmap( result.bitmap );
						}
					}
				} );
				requestServiceManager.startRequest( imageService, requestTag );
			}
		}
		else
		{
			Bitmap loadedBitmap = BitmapFactoryInstrumentation.decodeByteArray( imageBytes, 0, imageBytes.length );
			coverView.setImageBitmap( loadedBitmap );
		}
		
		return convertView;
	}

}
