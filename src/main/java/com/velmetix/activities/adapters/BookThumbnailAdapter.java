/*
 * Supplies grid cells for the book repository, each with a title, a status line and a cover. A
 * cover comes from the first source that has it: the book's cropped-cover bytes, then a file
 * cached in the app's private Books directory, then a download started once per book. The download
 * handler writes the file, stores the bytes on the book and saves it through AppState. It draws
 * the cover only if the cell's tag still holds the book's ID. Every cover passes through
 * applyBackgroundImage, which may gray it out while offline, and books flagged for insufficient
 * storage show a fixed image instead.
 */
package com.velmetix.activities.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velmetix.MyONApplication;
import com.velmetix.R;
import com.velmetix.activities.BookRepositoryActivity;
import com.velmetix.dataservice.ContextResultHandler;
import com.velmetix.dataservice.ImageService;
import com.velmetix.model.AppState;
import com.velmetix.model.Book;
import com.velmetix.util.NetworkUtils;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

public class BookThumbnailAdapter extends BaseAdapter
{
	private List<Book> books;
	/**
	 * Books whose cover download has been started; never cleared here, so each book is requested
	 * at most once per adapter.
	 */
	private Set<Book> requestedImages;
	private BookRepositoryActivity repoActivity;

	public BookThumbnailAdapter( List<Book> books, BookRepositoryActivity repoActivity )
	{
		this.books = books;
		this.repoActivity = repoActivity;
		this.requestedImages = new HashSet<Book>();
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
	public View getView( final int position, View convertView, ViewGroup parent )
	{
		if ( convertView == null )
		{
			LayoutInflater li = (LayoutInflater)this.repoActivity.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
			convertView = li.inflate( R.layout.book_grid_item, parent, false );
		}
		final Book book = (Book)getItem( position );
		
		TextView labelView = (TextView)convertView.findViewById( R.id.bgi_title_label );
		TextView statusView = (TextView)convertView.findViewById( R.id.bgi_title_status );
		ImageView coverView = (ImageView)convertView.findViewById( R.id.bgi_cover_view );
		
		// The status is empty unless the book is downloading ("Downloading ", green once loaded,
		// orange before) or, when not downloading, upgrading ("Wait for upgrading" in black).
		String statusMsg = "";
		if( book.getDownloading() )
		{
			statusMsg = statusMsg + "Downloading ";	
			if( book.getLoaded() )
			{
				statusView.setTextColor(Color.parseColor("#00CC00"));  //green
			}
			else
			{
				statusView.setTextColor(Color.parseColor("#FF4500"));  //orange
			}
		}
		else{
			statusView.setTextColor(Color.parseColor("#000000")); 
			if( book.getUpgrading() )
			{
				statusMsg = statusMsg + "Wait for upgrading";	
			}
		}
		
		labelView.setText( book.getTitle() );
		statusView.setText( statusMsg );
		// The cell remembers which book it now shows, so a cover that arrives after the cell was
		// recycled is not set on it.
		coverView.setTag( book.getBookID() );
		// With insufficient storage no cover is looked up or requested.
		if ( book.getInsufficientStorage() )
		{
			coverView.setImageResource( R.drawable.not_enough_space );
		}
		else
		{
			MyONApplication application = (MyONApplication)this.repoActivity.getApplication();
			final AppState appState = application.getAppState();
			final byte[] imageBytes = book.getCroppedCover();
			//runs if not already downloaded
			if ( imageBytes == null )
			{
				// The cache path is built from the cover URL: for a URL ending in "/c/123.jpg" and
				// book ID 7, the file is "123.jpg" inside "jpg" inside "book_7" inside the Books
				// directory.
				final String filePathComponent = StringUtils.substringAfterLast( book.getCroppedCoverURL(), "/" );
				final String extensionComponent = StringUtils.substringAfterLast( filePathComponent, "." );
				final File booksDirectory = appState.getContext().getDir( "Books", android.content.Context.MODE_PRIVATE );
				final File bookDirectory = new File( booksDirectory, "book_" + book.getBookID() );
				final File extensionDirectory = new File( bookDirectory, extensionComponent );
				final File outputFile = new File( extensionDirectory, filePathComponent );
				if( outputFile.exists() )
				{
					// The whole file is read into an array sized to its length and decoded, so a
					// cached cover is shown without touching the network.
					int size = (int)outputFile.length();
					byte[] fileBytes = new byte[size];
					try
					{
						BufferedInputStream bis = new BufferedInputStream( new FileInputStream( outputFile ) );						
						bis.read(fileBytes, 0, fileBytes.length);
						bis.close();
					}
					catch( FileNotFoundException e )
					{
						e.printStackTrace();
					}
					catch( IOException e )
					{
						e.printStackTrace();
					}
					
					Bitmap loadedBitmap = BitmapFactoryInstrumentation.decodeByteArray( fileBytes, 0, fileBytes.length );
					applyBackgroundImage( book, loadedBitmap, coverView );
				} else {
					// We have a book thumbnail entry but we don't have the thumbnail
					coverView.setImageDrawable( null );
					// The view is blanked just above so a recycled cell does not show another book
					// while the download runs; the set check keeps a second request from starting
					// for the same book.
					if( !this.requestedImages.contains( book ) )
					{
						this.requestedImages.add( book );
						ImageService imageService = new ImageService( book.getCroppedCoverURL(), this.repoActivity.getResources().getDisplayMetrics(), new ContextResultHandler<ImageService.ImageServiceResult>( this.repoActivity )
						{
							@Override
							public void handleSuccess( ImageService.ImageServiceResult result, Context appContext )
							{
								try
								{
									// The file is written before the bytes are set on the book, so
									// a later cell finds the cover either on the book or in the
									// file.
									BufferedOutputStream bos = new BufferedOutputStream( new FileOutputStream( outputFile ) );						
									bos.write( result.bitmapBytes );
									bos.close();
								}
								catch( FileNotFoundException e )
								{
									e.printStackTrace();
								}
								catch( IOException e )
								{
									e.printStackTrace();
								}
								book.setCroppedCover( result.bitmapBytes );
								appState.saveBook(book);
								// Writing and saving happen regardless of this check, so for a
								// cell that now shows another book only the drawing is skipped.
								if( book.getBookID().equals( coverView.getTag() ) )
								{
									applyBackgroundImage( book, result.bitmap, coverView );
								}
							}
						} );					
						this.repoActivity.getRequestServiceManager().startRequest( imageService, this.repoActivity.getRequestTag() );
					}
				}
			}
			else
			{
				Bitmap loadedBitmap = BitmapFactoryInstrumentation.decodeByteArray( imageBytes, 0, imageBytes.length );
				applyBackgroundImage( book, loadedBitmap, coverView );
			}
		}
		
		return convertView;
	}

	/**
	 * Wraps the bitmap in a drawable and grays it when the device has no network connection and
	 * the book is not loaded, has 3 or more content-XML failures, or was renewed more than 3456000
	 * seconds (40 days) ago. A renewTimeStamp of 0 skips the age test. For example, renewed at
	 * 1000000 and now 4500000 gives a difference of 3500000, which is over the limit, so the cover
	 * turns gray offline.
	 */
	private void applyBackgroundImage( Book book, Bitmap bitmap, ImageView coverImageView )
	{
		// The current time is converted from milliseconds to whole seconds before renewTimeStamp
		// is subtracted from it.
		String currentTimeStamp = String.valueOf ( TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) );
		BitmapDrawable imageDrawable = new BitmapDrawable( bitmap );
		int diffSeconds =  Integer.parseInt(currentTimeStamp) - book.renewTimeStamp;
		//grayscale while offline if the book is not loaded, its content.xml repeatedly failed, or it expired
		if( ( (!book.getLoaded() || book.contentXmlFailureCount > 2 || (book.renewTimeStamp != 0 && diffSeconds > 3456000)) && 
				!NetworkUtils.haveNetworkConnection(repoActivity)))
		{
			convertToGrayscale(imageDrawable);
		}
		coverImageView.setImageDrawable( imageDrawable );
	}
	
	/**
	 * A color matrix with saturation 0 maps every pixel to its gray level. The filter is set on
	 * the drawable, not the bitmap, so the bitmap's pixels stay unchanged.
	 */
	private void convertToGrayscale( Drawable drawable )
	{
		ColorMatrix matrix = new ColorMatrix();
		matrix.setSaturation( 0 );
		
		ColorMatrixColorFilter cmcf = new ColorMatrixColorFilter( matrix );
		drawable.setColorFilter( cmcf );
	}
}
