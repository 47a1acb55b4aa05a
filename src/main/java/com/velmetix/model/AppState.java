/*
 * Gives the app one place to read and write its stored state. A domain string and a domain title
 * live in a private SharedPreferences file. Users, languages, books, pages, categories and three
 * kinds of reading statistics are handled through ORMLite DAOs taken from the DatabaseHelper. Most
 * lookups catch SQLException and return null, zero, an empty list or the private EmptyIterator, so
 * callers see "nothing found" and never an error. Deleting a user or book first counts its
 * unsynced statistics: records with pending statistics are only flagged hidden and saved, and the
 * rest have their statistics, pages and own row removed, children first.
 */
package com.velmetix.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.velmetix.util.AesGcmCryptor;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.DatabaseResults;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class AppState {

	/**
	 * Used only to open the "domain" SharedPreferences file; every domain getter and setter
	 * reopens it by that name.
	 */
	private Context context;
	/**
	 * Source of every DAO and of the connection source used for table clearing; all database
	 * methods below go through it.
	 */
	private DatabaseHelper databaseHelper;

	/**
	 * Format pattern with one %s slot that receives the host name in buildMobileAPIRoot.
	 */
	private static final String MOBILE_API_ROOT="https://%s/api/mobile/3";
	public static final String DEFAULT_DOMAIN = "reader.example";
	/**
	 * 15 * 60 * 1000 = 900,000 milliseconds, i.e. fifteen minutes.
	 */
	public static final int TIMEOUT_STEP = 15 * 60 * 1000;
	public static final int TIMEOUT = TIMEOUT_STEP;
	/**
	 * Key material passed as a char array to AesGcmCryptor when the authentication token is
	 * encrypted for lookup.
	 */
	public static final String PASSWORD = "PLACEHOLDER_PASSWORD";

	public AppState(Context context, DatabaseHelper databaseHelper) {
		this.context = context;
		this.databaseHelper = databaseHelper;
	}

	public Context getContext() {
		return context;
	}

	// methods for managing various application state

	public String buildMobileAPIRoot(String domain) {
		// A null argument falls back to the stored domain; if none is stored either, String.format
		// writes the text "null" into the host slot.
		if (domain == null)
			domain = getDomain();
		domain = String.format(MOBILE_API_ROOT, domain);
		return domain;
	}

	public String getDomain() {

		// MODE_PRIVATE keeps the file readable only by this app; the same file name is used by all
		// four domain accessors.
		SharedPreferences domainSettings = context.getSharedPreferences("domain", Context.MODE_PRIVATE);

		String domain = domainSettings.getString("myonDomain", null);

		// No stored domain returns null before any rewriting, so the lowercase check never sees a
		// null.
		if (null == domain)
			return null;
		else if (domain.toLowerCase().contains("readerchina"))
		{
			// The whole value is lowercased, not just the matched part, and the rewritten value is
			// saved, so the next read finds nothing to replace and returns the stored string
			// unchanged.
			domain = domain.toLowerCase().replace("readerchina", "readerlibrary");
			setDomain(domain);
		}
		return domain;
	}

	public void setDomain(String domain) {
		SharedPreferences domainSettings = context.getSharedPreferences("domain", Context.MODE_PRIVATE);

		SharedPreferences.Editor domainEditor = domainSettings.edit();
		
		domainEditor.putString("myonDomain", domain);

		// commit writes synchronously, so a getDomain call right after this sees the new value;
		// the boolean result is not checked.
		domainEditor.commit();

	}

	public String getDomainTitle() {

		SharedPreferences domainSettings = context.getSharedPreferences("domain", Context.MODE_PRIVATE);

		// Returns null until setDomainTitle has stored a title.
		return domainSettings.getString("myonDomainTitle", null);
	}

	public void setDomainTitle(String domainTitle) {
		SharedPreferences domainSettings = context.getSharedPreferences("domain", Context.MODE_PRIVATE);

		SharedPreferences.Editor domainEditor = domainSettings.edit();
		
		domainEditor.putString("myonDomainTitle", domainTitle);

		domainEditor.commit();

	}
	
	

	public void saveUser(User user) {
		try {
			// createOrUpdate inserts when the id is not yet present and updates otherwise; a
			// failure is dropped silently and the caller cannot tell.
			databaseHelper.getUserDao().createOrUpdate(user);
		} catch (SQLException e) {
		}

	}

	public void refreshUser(User user) {
		try {
			// Reloads the fields of the passed object from its database row in place; on failure
			// the object keeps its current values.
			databaseHelper.getUserDao().refresh(user);
		} catch (SQLException e) {
		}
	}

	public void selectUser(User selectedUser) {
		// mark the currently active user as inactive
		User currentActiveUser = this.getActiveUser();
		if (currentActiveUser != null) {

			currentActiveUser.setActive(false);
			saveUser(currentActiveUser);

		}
		if (selectedUser != null) {
			selectedUser.setActive(true);
			saveUser(selectedUser);
		}
	}

	public User getUserWithID(int userID) {
		Log.d("myON", "getUserWithID");
		User user = null;
		try {
			// Returns null both when no row has this id and when the query throws.
			user = databaseHelper.getUserDao().queryForId(userID);
		} catch (SQLException e) {
		}
		return user;
	}

	public User getUserWithAuthenticationToken(String authenticationToken) {
		Log.d("myON", "getUserWithAuthenticationToken");
		User user = null;
		try {
			QueryBuilder<User, Integer> userQB = databaseHelper.getUserDao()
					.queryBuilder();
			// tokens are stored encrypted with AES/GCM from API level 19 on
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				AesGcmCryptor cryptor = new AesGcmCryptor();
				try {

					String encryptedAuthenticationToken = cryptor
							.encryptString(PASSWORD.toCharArray(),
									authenticationToken);
					authenticationToken = encryptedAuthenticationToken;

				} catch (AesGcmCryptor.CryptoException e) {

					// If encryption throws, the plain token is kept and the query still runs with
					// it.
					e.printStackTrace();
				}
			}
			userQB.where().eq("authenticationToken", authenticationToken);
			// Only the first matching row is fetched; the iterator is closed right after and the
			// user object is kept.
			userQB.limit(1L);
			CloseableIterator<User> itUsers = databaseHelper.getUserDao()
					.iterator(userQB.prepare());
			if (itUsers.hasNext())
				user = itUsers.next();
			itUsers.close();
		} catch (Exception e) {
		}

		return user;

	}

	public User getActiveUser() {
		Log.d("myON", "getActiveUser");
		User user = null;
		try {
			QueryBuilder<User, Integer> userQB = databaseHelper.getUserDao().queryBuilder();
			// Looks for any user flagged active; limit 1 means that if several rows are flagged,
			// only the first the database returns is used.
			userQB.where().eq("active", true);
			userQB.limit(1L);
			CloseableIterator<User> itUsers = databaseHelper.getUserDao().iterator(userQB.prepare());
			if (itUsers.hasNext())
				user = itUsers.next();
			itUsers.close();
		} catch (Exception e) {
		}
		return user;
	}
	
	public Language getLanguage(String langCode) {
		Log.d("myON", "getCurrentLange");
		Language lang = null;
		try {
			QueryBuilder<Language, String> langQB = databaseHelper.getLanguagesDao().queryBuilder();
			// Matches on the code column; an unknown code or a query failure both return null.
			langQB.where().eq("code", langCode);
			langQB.limit(1L);
			CloseableIterator<Language> itLangs = databaseHelper.getLanguagesDao().iterator(langQB.prepare());
			if (itLangs.hasNext())
				lang = itLangs.next();
			itLangs.close();
		} catch (Exception e) {
		}
		return lang;
	}
	
	public List<Language> getLanguageList(String domain) {
		Log.d("myON", "getLanguageList");
		List<Language> languageList = new ArrayList<Language>();
		try {
			QueryBuilder<Language, String> languageQB = databaseHelper.getLanguagesDao().queryBuilder();
			// Sorting by enTitle in the query means the filtered list below keeps alphabetical
			// order.
			languageQB.orderBy("enTitle", true);
			List<Language> allDbLang = databaseHelper.getLanguagesDao().query(languageQB.prepare());
			if (allDbLang == null)
				return new ArrayList<Language>();
			// keep only the languages enabled for the active user; none without one
			User activeUser = this.getActiveUser();
			for (int i= 0; i< allDbLang.size(); i++)
			{
				Language language = allDbLang.get(i);
				// Inclusion is a substring test on the user's language JSON text. For example, if
				// that text contains "Spanish", a language whose enTitle is "Spanish" is kept. Any
				// enTitle that appears inside the text matches, even as part of a longer word.
				if (activeUser != null && activeUser.getLangJson() != null && activeUser.getLangJson().contains(language.getEnTitle()))
					languageList.add(language);
			}
		} catch (SQLException e) {
		}
		return languageList;
	}


	public void deleteAllCategories() {
		Log.d("myON", "deleteAllCats");
		try {
			// Clears both tables so that no relationship row is left pointing at a deleted
			// category; a failure in the first call skips the second.
			TableUtils.clearTable(databaseHelper.getConnectionSource(), Category.class);
			TableUtils.clearTable(databaseHelper.getConnectionSource(), CategoryRelationship.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public User getAuthenticatedUser() {
		Log.d("myON", "getAuthenticatedUser");
		User user = null;
		try {
			QueryBuilder<User, Integer> userQB = databaseHelper.getUserDao().queryBuilder();
			// Requires all three: a non-null token, not hidden, and active. getAUser uses the same
			// filter without the active condition.
			userQB.where().isNotNull("authenticationToken").and().eq("hidden", false).and().eq("active", true);
			userQB.limit(1L);
			CloseableIterator<User> itUsers = databaseHelper.getUserDao().iterator(userQB.prepare());
			if (itUsers.hasNext())
				user = itUsers.next();
			itUsers.close();
		} catch (Exception e) {
		}
		return user;
	}
	
	public User getAUser() {
		Log.d("myON", "getAuthenticatedUser");
		User user = null;
		try {
			QueryBuilder<User, Integer> userQB = databaseHelper.getUserDao().queryBuilder();
			// Same filter as getAuthenticatedUser except that the active flag is ignored, so any
			// visible user with a token can be returned.
			userQB.where().isNotNull("authenticationToken").and().eq("hidden", false);
			userQB.limit(1L);
			CloseableIterator<User> itUsers = databaseHelper.getUserDao().iterator(userQB.prepare());
			if (itUsers.hasNext())
				user = itUsers.next();
			itUsers.close();
		} catch (Exception e) {
		}
		return user;
	}

	// this version is for daily sync
	public List<User> getSyncEligibleUsersDaily(int olderThanMilliseconds) {
		Log.d("myON", "getSyncEligibleUsers");
			// Cutoff is now minus the argument. For example, 86,400,000 ms picks users last synced
			// 24 hours ago or earlier. Being an int, the argument can reach about 24.8 days at
			// most.
			Date cutoff = new Date((new Date()).getTime() - olderThanMilliseconds);
			
			// build the query that fetches visible users that were never synced
			// or were last synced before the supplied cutoff
			List<User> users = null;
			try {
				QueryBuilder<User, Integer> userQB = databaseHelper.getUserDao().queryBuilder();
				Where<User, Integer> userWhere = userQB.where();
				// The nested and/or calls build hidden = false AND (lastSyncTimestamp IS NULL OR
				// lastSyncTimestamp <= cutoff), so users never synced are always eligible.
				userWhere.and(
						userWhere.eq("hidden", false),
						userWhere.or(
								userWhere.isNull("lastSyncTimestamp"),
								userWhere.le("lastSyncTimestamp", cutoff)));
				users = databaseHelper.getUserDao().query(userQB.prepare());
			} catch (SQLException e) {
			}	
			// Both a failed query and a null result give an empty mutable list, so callers can
			// iterate without a null check.
			if (users == null)
				return new ArrayList<User>();
			else
				return users;
	}
	
	public List<User> getUserList() {
		Log.d("myON", "getUserList");
		List<User> users = null;
		try {
			QueryBuilder<User, Integer> userQB = databaseHelper.getUserDao().queryBuilder();
			// Hidden users, kept only to preserve unsynced statistics, are left out of this list.
			userQB.where().eq("hidden", false);
			users = databaseHelper.getUserDao().query(userQB.prepare());
		} catch (SQLException e) {
		}	
		if (users == null)
			return new ArrayList<User>();
		else
			return users;
}
	public CloseableIterator<User> getHiddenUsers() {
		Log.d("myON", "getHiddenUsers");
		CloseableIterator<User> users = null;
		try {
			QueryBuilder<User, Integer> userQB = databaseHelper.getUserDao().queryBuilder();
			userQB.where().eq("hidden", true);
			// Returns an open database cursor that the caller must close; EmptyIterator is
			// returned only if building or running the query failed.
			users = databaseHelper.getUserDao().iterator(userQB.prepare());
		} catch (SQLException e) {
		}
		if (users == null)
			return new EmptyIterator<User>();
		else
			return users;
}
	public void deleteUserFromDB(User user) {
		// deletes all of the user's statistics, then the user
		try {
			// Each kind of statistic for the user is deleted one row at a time before the user
			// row, so no statistic is left referring to a removed user.
			CloseableIterator<BookOpenedStatistic> bookOpenedStatistics = user.getBookOpenedStatistics();
			
			while (bookOpenedStatistics.hasNext())
				this.deleteBookOpenedStatistic(bookOpenedStatistics.next());
			
			CloseableIterator<PageReadStatistic> pageReadStatistics = user.getPageReadStatistics();
			
			while (pageReadStatistics.hasNext())
				this.deletePageReadStatistic(pageReadStatistics.next());
			
			CloseableIterator<BookClosedStatistic> bookClosedStatistics = user.getBookClosedStatistics();
			
			while (bookClosedStatistics.hasNext())
				this.deleteBookClosedStatistic(bookClosedStatistics.next());
			
			// Reached only if every statistic deletion loop finished; an SQLException from the
			// iterators stops here and the user row stays.
			databaseHelper.getUserDao().delete(user);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void deleteUser(User user) {
		
		// if the user has unsynced statistics then we will set a 'hidden' flag to
		// preserve them, otherwise we will simply delete the user.

		if (user.isActive())
			user.setActive(false);
		
		// Counts use synced = false, so "removable" is true when at least one statistic is still
		// pending upload. Example: 0 opened, 2 closed and 0 page-read unsynced gives true, and the
		// user is hidden. Short-circuiting skips the later counts once one is positive.
		boolean removable = getBookOpenedStatisticsCount(user, false) > 0
				|| getBookClosedStatisticsCount(user, false) > 0
				|| getPageReadStatisticsCount(user, false) > 0;

		if (removable) {
			// marking the user as 'hidden' will suppress display but preserve
			// the statistics
			user.setHidden(true);
			// Saving persists both hidden = true and the cleared active flag in one update.
			this.saveUser(user);
		} else
			// deletes all of the user's statistics as well
			deleteUserFromDB(user);
	}
	
public void deleteAllUsers() {		

		// users with unsynced statistics are hidden, all others are deleted
		
		List<User> allUsers = this.getUserList();
		
		
	// getUserList never returns null, so the null test is a guard only; hidden users are not in
	// that list and are not touched.
	if (allUsers != null && allUsers.size() > 0)
	{
		for (User user : allUsers) {
		this.deleteUser(user);
		}
	}

	}
	
	public void saveBook(Book book) {
		try {
			databaseHelper.getBookDao().createOrUpdate(book);
		} catch (SQLException e) {
		}
	}
	public void saveLanguage(Language lang) {
		try {
			databaseHelper.getLanguagesDao().createOrUpdate(lang);
		} catch (SQLException e) {
		}
	}
	public void refreshBook(Book book) {
		try {
			databaseHelper.getBookDao().refresh(book);
		} catch (SQLException e) {
		}
	}

	public Book getBookWithID(int bookID) {
		Book book = null;
		Log.d("myON", "getBookWithID");
		try {
			book = databaseHelper.getBookDao().queryForId(bookID);
		} catch (SQLException e) {
		}
		return book;
	}

	public CloseableIterator<Book> getBooks(boolean hidden) {
		
		Log.d("myON", "getBooks");
		CloseableIterator<Book> books = null;
		
		try {
			QueryBuilder<Book, Integer> bookQB = databaseHelper.getBookDao().queryBuilder();
			// Ordered by title; as with the other iterator methods, the caller owns the returned
			// cursor and must close it.
			bookQB.orderBy("title", true);
			bookQB.where().eq("hidden", hidden);
			books = databaseHelper.getBookDao().iterator(bookQB.prepare());
			
		} catch (SQLException e) {
		}
		
		// A query failure returns an iterator whose hasNext is false at once.
		if (books == null)
			return new EmptyIterator<Book>();
		else
			return books;		
		
	}

	public List<Book> getBookList(boolean hidden, String orderby) {
		Log.d("myON", "getBookList");
		List<Book> books = null;
		try {
			QueryBuilder<Book, Integer> bookQB = databaseHelper.getBookDao().queryBuilder();
			// The orderby argument is passed straight through as the sort column; only books
			// whose hidden flag matches the argument are returned.
			bookQB.orderBy(orderby, true);
			bookQB.where().eq("hidden", hidden);
			books = databaseHelper.getBookDao().query(bookQB.prepare());
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		if (books == null)
			return new ArrayList<Book>();
		else
			return books;
		
	}
	
	public boolean allBooksExpired() {
		Log.d("myON", "allBooksExpired");
		List<Book> books = null;
		try {
			QueryBuilder<Book, Integer> bookQB = databaseHelper.getBookDao().queryBuilder();
			// Loads every book regardless of the hidden flag.
			books = databaseHelper.getBookDao().query(bookQB.prepare());
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		// A failed query yields false, not true.
		if (books == null)
			return false;
		else
		{
			Iterator<Book> it = books.iterator();
			while (it.hasNext()) {
				Book book = it.next();
				// Returns false on the first book with a failure count above 1. All other cases,
				// including an empty table, return true. Example: counts [0, 2] give false; counts
				// [1, 1] give true.
				if (book.contentXmlFailureCount > 1)
					return false;
			}
			return true;
		}
		
	}
	public List<Book> getBookUpgradeList(boolean hidden, String orderby, boolean upgrading) {
		Log.d("myON", "getBookUpgradeList");
		List<Book> books = null;
		try {
			QueryBuilder<Book, Integer> bookQB = databaseHelper.getBookDao().queryBuilder();
			bookQB.orderBy(orderby, true);
			Where<Book, Integer> bookWhere = bookQB.where();
			// Both flags must match the arguments; the orderby string is used as the sort column,
			// as in getBookList.
			bookWhere.and(
					bookWhere.eq("hidden", hidden),
					bookWhere.eq("upgrading", upgrading));
			books = databaseHelper.getBookDao().query(bookQB.prepare());
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		if (books == null)
			return new ArrayList<Book>();
		else
			return books;
		
	}
	public Book getDownloadingBook(String orderby) {
		Log.d("myON", "getDownloadingBook");
		List<Book> books = null;
		try {
			QueryBuilder<Book, Integer> bookQB = databaseHelper.getBookDao().queryBuilder();
			Where<Book, Integer> bookWhere = bookQB.where();
			// Only visible books marked as downloading are considered; the first one under the
			// given sort column is returned, or null if none or on failure.
			bookWhere.and(
					bookWhere.eq("hidden", false),
					bookWhere.eq("downloading", true));
			bookQB.orderBy(orderby, true);
			books = databaseHelper.getBookDao().query(bookQB.prepare());
			
			if (books != null && books.size() > 0)
				return books.get(0);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return null;
		
	}

	public long getBookCount(boolean hidden) {
		Log.d("myON", "getBookCount");
		long bookCount = 0;
		try {
			QueryBuilder<Book, Integer> bookQB = databaseHelper.getBookDao()
					.queryBuilder();
			bookQB.where().eq("hidden", hidden);
			// setCountOf makes the prepared query a COUNT, which countOf needs; 0 is returned on
			// failure, the same as for an empty result.
			bookQB.setCountOf(true);
			bookCount = databaseHelper.getBookDao().countOf(bookQB.prepare());
		} catch (SQLException e) {
		}

		return bookCount;
	}

	public void deleteBook(Book book) {

		// if there are unsynced statistics for a book, or any of its pages we
		// will set a 'hidden' flag to preserve them, otherwise we will simply
		// delete the book from the local data store.

		// check for a positive count of either opened or closed statistics on
		// book
		boolean removable = getBookOpenedStatisticsCount(book, false) > 0
				|| getBookClosedStatisticsCount(book, false) > 0;

		// check for any pending page read statistics on the pages of the book
		if (!removable) {
			CloseableIterator<Page> pages = book.getPages();

			// The scan stops at the first page with an unsynced read statistic, so not every page
			// may be visited.
			while (pages.hasNext() && !removable)
				removable = getPageReadStatisticsCount(pages.next(), false) > 0;
			try
			{
			// The page cursor is closed whether or not the scan ended early, before a fresh page
			// iterator is opened for deletion.
			pages.close();
			}
			catch (Exception e) {
				Log.d("Appstate", "deleteBook: cannot deleter page "+e.getStackTrace());					
			}
		}
		
		if (!removable) {
			try {
			// delete all of the statistics
			CloseableIterator<BookOpenedStatistic> bookOpenedStatistics = book.getOpenedStatistics();

			while (bookOpenedStatistics.hasNext())
				this.deleteBookOpenedStatistic(bookOpenedStatistics.next());

			CloseableIterator<BookClosedStatistic> bookClosedStatistics = book.getClosedStatistics();

			while (bookClosedStatistics.hasNext())
				this.deleteBookClosedStatistic(bookClosedStatistics.next());

			CloseableIterator<Page> pages = book.getPages();

			while (pages.hasNext()) {

					Page page = pages.next();

					CloseableIterator<PageReadStatistic> pageReadStatistics = page
							.getReadStatistics();

					while (pageReadStatistics.hasNext())
						this.deletePageReadStatistic(pageReadStatistics.next());

					this.deletePage(page);

			}
			// Reached only if no SQLException came from the iterators above; otherwise the book
			// row remains.
			databaseHelper.getBookDao().delete(book);

		} catch (SQLException e) {
			Log.d("Appstate", "deleteBook: cannot deleter page and book "+e.getStackTrace());					
		}
	}
		else {
			// Hiding keeps the book and its pending statistics in the store while getBooks(false)
			// and getBookCount(false) no longer include it.
			book.setHidden(true);
			this.saveBook(book);
		}
	}

	public void savePage(Page page) {
		try {
			databaseHelper.getPageDao().createOrUpdate(page);
		} catch (SQLException e) {
		}
	}

	public void refreshPage(Page page) {
		try {
			databaseHelper.getPageDao().refresh(page);
		} catch (SQLException e) {
		}
	}

	public void deletePage(Page page) {
		try {

			// A failed delete is ignored, so deleteBook goes on to the next page either way.
			databaseHelper.getPageDao().delete(page);

		} catch (SQLException e) {
		}
	}

	public Category getCategoryWithID(int categoryID) {
		Log.d("myON", "getCategoryWithID");
		Category category = null;
		try {
			// Returns null both for an unknown id and for a failed query.
			category = databaseHelper.getCategoryDao().queryForId(categoryID);
		} catch (SQLException e) {

		}
		return category;
	}

	public void saveCategory(Category category) {
		try {
			databaseHelper.getCategoryDao().createOrUpdate(category);
		} catch (SQLException e) {
		}
	}

	public void saveCategoryRelationship(
			CategoryRelationship categoryRelationship) {
		try {
			// Relationship rows link a parent category id to a child category id; the child
			// lookups and top-level lookups below read them.
			databaseHelper.getCategoryRelationshipDao().createOrUpdate(
					categoryRelationship);
		} catch (SQLException e) {
		}
	}

	public CategoryRelationship getCategoryRelationship(int parentID,
			int childID) {
		Log.d("myON", "getCategoryRelationship");
		CategoryRelationship categoryRelationship = null;
		try {
			QueryBuilder<CategoryRelationship, Integer> categoryRelationshipQB = databaseHelper
					.getCategoryRelationshipDao().queryBuilder();
			// Both ids must match; returns the first such row or null.
			categoryRelationshipQB.where().eq("parent_id", parentID).and()
					.eq("child_id", childID);
			categoryRelationshipQB.limit(1L);
			CloseableIterator<CategoryRelationship> itCategoryRelationships = databaseHelper
					.getCategoryRelationshipDao().iterator(
							categoryRelationshipQB.prepare());

			if (itCategoryRelationships.hasNext())
				categoryRelationship = itCategoryRelationships
						.next();
			itCategoryRelationships.close();
		} catch (Exception e) {

		}
		return categoryRelationship;
	}

	public List<Category> getChildCategoryList(Category category) {
		Log.d("myON", "getChildCategoryList");
		List<Category> categories = null;
		try {
			QueryBuilder<CategoryRelationship, Integer> categoryRelationshipQB = databaseHelper
					.getCategoryRelationshipDao().queryBuilder();
			// The inner query picks only child ids, for use in the in() clause of the outer
			// category query.
			categoryRelationshipQB.selectColumns("child_id");
			// SelectArg leaves the parent value as a placeholder, filled after preparing so that
			// one prepared query holds the bound value.
			SelectArg selectArg = new SelectArg();
			categoryRelationshipQB.where().eq("parent_id", selectArg);
			PreparedQuery<Category> preparedQuery = databaseHelper
					.getCategoryDao().queryBuilder().orderByRaw("title")
					.where().in("category_id", categoryRelationshipQB)
					.prepare();
			// Index 0 is the only placeholder in the prepared statement, the parent_id SelectArg;
			// the category object is supplied as its value.
			preparedQuery.setArgumentHolderValue(0, category);
			categories = databaseHelper.getCategoryDao().query(preparedQuery);
		} catch (SQLException e) {

		}
		if (categories == null)
			return new ArrayList<Category>();
		else
			return categories;
	}

	public CloseableIterator<Category> getTopLevelCategories() {
		Log.d("myON", "getTopLevelCategories");
		CloseableIterator<Category> categories = null;
		try {
			QueryBuilder<CategoryRelationship, Integer> categoryRelationshipQB = databaseHelper
					.getCategoryRelationshipDao().queryBuilder();

			// A category is top level when its id never appears as a child. Example: with
			// relationships 1→2 and 1→3, categories 2 and 3 are excluded and 1 is returned.
			categoryRelationshipQB.selectColumns("child_id");

			PreparedQuery<Category> preparedQuery = databaseHelper
					.getCategoryDao().queryBuilder().where()
					.notIn("category_id", categoryRelationshipQB).prepare();

			// Unlike getTopLevelCategoryList, no order is applied, and the open cursor must be
			// closed by the caller.
			categories = databaseHelper.getCategoryDao().iterator(preparedQuery);

		} catch (SQLException e) {

		}

		if (categories == null)
			return new EmptyIterator<Category>();
		else
			return categories;
	}

	public List<Category> getTopLevelCategoryList() {
		Log.d("myON", "getTopLevelCategoryList");
		List<Category> categories = null;
		try {
			QueryBuilder<CategoryRelationship, Integer> categoryRelationshipQB = databaseHelper
					.getCategoryRelationshipDao().queryBuilder();

			categoryRelationshipQB.selectColumns("child_id");

			PreparedQuery<Category> preparedQuery = databaseHelper
					.getCategoryDao().queryBuilder().orderByRaw("title").where()
					.notIn("category_id", categoryRelationshipQB).prepare();

			categories = databaseHelper.getCategoryDao().query(preparedQuery);

		} catch (SQLException e) {

		}

		if (categories == null)
			return new ArrayList<Category>();
		else
			return categories;
	}

	public void saveBookOpenedStatistic(BookOpenedStatistic bookOpenedStatistic) {

		try {

			databaseHelper.getBookOpenedStatisticDao().createOrUpdate(
					bookOpenedStatistic);

		} catch (SQLException e) {
		}

	}

	public long getBookOpenedStatisticsCount(Book book, boolean synced) {
		
		Log.d("myON", "getBookOpenedStatisticsCount");
		long bookOpenedStatisticsCount = 0;
		try {
			QueryBuilder<BookOpenedStatistic, Integer> bookOpenedStatisticQB = databaseHelper
					.getBookOpenedStatisticDao().queryBuilder();
			// The Book overload counts by book_id; the User overload below counts by user_id.
			// Passing synced = false gives the pending count used by deleteUser and deleteBook.
			bookOpenedStatisticQB.where().eq("book_id", book.getBookID())
					.and().eq("synced", synced);
			bookOpenedStatisticQB.setCountOf(true);
			bookOpenedStatisticsCount = databaseHelper
					.getBookOpenedStatisticDao().countOf(
							bookOpenedStatisticQB.prepare());
		} catch (SQLException e) {
		}
		return bookOpenedStatisticsCount;
	}

	public CloseableIterator<BookOpenedStatistic> getBookOpenedStatistics(
			User user, boolean synced) {
		Log.d("myON", "getBookOpenedStatistics");
		CloseableIterator<BookOpenedStatistic> bookOpenedStatistics = null;

		try {

			QueryBuilder<BookOpenedStatistic, Integer> bookOpenedStatisticQB = databaseHelper
					.getBookOpenedStatisticDao().queryBuilder();
			// Filters by user id and sync flag; the result is an open cursor or EmptyIterator on
			// failure.
			bookOpenedStatisticQB.where().eq("user_id", user.getUserID())
					.and().eq("synced", synced);
			bookOpenedStatistics = databaseHelper.getBookOpenedStatisticDao()
					.iterator(bookOpenedStatisticQB.prepare());

		} catch (SQLException e) {
		}

		if (bookOpenedStatistics == null)
			return new EmptyIterator<BookOpenedStatistic>();
		else
			return bookOpenedStatistics;
	}

	public long getBookOpenedStatisticsCount(User user, boolean synced) {
		Log.d("myON", "getBookOpenedStatisticsCount");
		long bookOpenedStatisticsCount = 0;
		try {
			QueryBuilder<BookOpenedStatistic, Integer> bookOpenedStatisticQB = databaseHelper
					.getBookOpenedStatisticDao().queryBuilder();
			bookOpenedStatisticQB.where().eq("user_id", user.getUserID())
					.and().eq("synced", synced);
			bookOpenedStatisticQB.setCountOf(true);
			bookOpenedStatisticsCount = databaseHelper
					.getBookOpenedStatisticDao().countOf(
							bookOpenedStatisticQB.prepare());
		} catch (SQLException e) {
		}
		return bookOpenedStatisticsCount;
	}

	public CloseableIterator<BookOpenedStatistic> getBookOpenedStatistics(
			boolean synced) {
		Log.d("myON", "getBookOpenedStatistics");
		CloseableIterator<BookOpenedStatistic> bookOpenedStatistics = null;

		try {

			QueryBuilder<BookOpenedStatistic, Integer> bookOpenedStatisticQB = databaseHelper
					.getBookOpenedStatisticDao().queryBuilder();
			// With no user filter this covers all users, e.g. every pending statistic when synced
			// is false.
			bookOpenedStatisticQB.where().eq("synced", synced);

			bookOpenedStatistics = databaseHelper.getBookOpenedStatisticDao()
					.iterator(bookOpenedStatisticQB.prepare());

		} catch (SQLException e) {
		}
		if (bookOpenedStatistics == null)
			return new EmptyIterator<BookOpenedStatistic>();
		else
			return bookOpenedStatistics;
	}

	public void deleteBookOpenedStatistic(BookOpenedStatistic statistic) {
		try {

			// Deletes by the statistic's id; failures are dropped, so the delete loops in
			// deleteUserFromDB and deleteBook keep going.
			databaseHelper.getBookOpenedStatisticDao().delete(statistic);

		} catch (SQLException e) {
		}
	}

	public void savePageReadStatistic(PageReadStatistic pageReadStatistic) {
		try {

			databaseHelper.getPageReadStatisticDao()
					.createOrUpdate(pageReadStatistic);

		} catch (SQLException e) {
		}
	}

	public PageReadStatistic getMostRecentPageReadStatistic(User user, Book book) {
		Log.d("myON", "getMostRecentPageReadStatistic");
		PageReadStatistic mostRecentPageReadStatistic = null;
		try {

			QueryBuilder<Page, Integer> pageQB = databaseHelper.getPageDao().queryBuilder();
			// The inner query lists the page ids of the given book for the in() filter below.
			pageQB.selectColumns("pageID");
			pageQB.where().eq("book_id", book.getBookID());

			QueryBuilder<PageReadStatistic, Integer> pageReadStatisticQB = databaseHelper.getPageReadStatisticDao().queryBuilder();
			// Descending finishedTime with limit 1 keeps the single latest statistic this user
			// finished on any page of the book.
			pageReadStatisticQB.orderBy("finishedTime", false);
			pageReadStatisticQB.limit(1L);
			pageReadStatisticQB
					.where()
					.eq("user_id", user.getUserID())
					.and().in("page_id", pageQB);

			CloseableIterator<PageReadStatistic> itPageReadStatistics = databaseHelper.getPageReadStatisticDao().iterator(pageReadStatisticQB.prepare());

			if (itPageReadStatistics.hasNext())
				mostRecentPageReadStatistic = itPageReadStatistics.next();
			// closeQuietly releases the cursor without throwing, so a close failure cannot replace
			// the result.
			itPageReadStatistics.closeQuietly();

		} catch (SQLException e) {

		}
		return mostRecentPageReadStatistic;

	}

	public PageReadStatistic getFurthestPageReadStatistic(User user, Book book) {
		Log.d("myON", "getFurthestPageReadStatistic");
		PageReadStatistic furthestPageReadStatistic = null;

		try {

			QueryBuilder<Page, Integer> pageQB = databaseHelper.getPageDao()
					.queryBuilder();
			// This query carries the book filter and a descending page-number order into the join,
			// so with limit 1 the first row returned is this user's statistic on the
			// highest-numbered page of the book.
			pageQB.orderBy("pageNumber", false);
			pageQB.where().eq("book_id", book.getBookID());

			QueryBuilder<PageReadStatistic, Integer> pageReadStatisticQB = databaseHelper
					.getPageReadStatisticDao().queryBuilder();
			pageReadStatisticQB.join(pageQB);
			pageReadStatisticQB.where().eq("user_id", user.getUserID());
			pageReadStatisticQB.limit(1L);

			CloseableIterator<PageReadStatistic> itPageReadStatistics = databaseHelper
					.getPageReadStatisticDao().iterator(
							pageReadStatisticQB.prepare());

			if (itPageReadStatistics.hasNext())
				furthestPageReadStatistic = itPageReadStatistics
						.next();
			itPageReadStatistics.closeQuietly();

		} catch (SQLException e) {

		}
		return furthestPageReadStatistic;

	}

	public long getPageReadStatisticsCount(Page page, boolean synced) {
		Log.d("myON", "getPageReadStatisticsCount");
		long pageReadStatisticsCount = 0;
		try {
			QueryBuilder<PageReadStatistic, Integer> pageReadStatisticQB = databaseHelper
					.getPageReadStatisticDao().queryBuilder();
			// Counts one page's statistics by sync flag; deleteBook calls it with false for each
			// page until one is positive.
			pageReadStatisticQB.where().eq("page_id", page.getPageID()).and()
					.eq("synced", synced);
			pageReadStatisticQB.setCountOf(true);
			pageReadStatisticsCount = databaseHelper.getPageReadStatisticDao()
					.countOf(pageReadStatisticQB.prepare());
		} catch (SQLException e) {

		}
		return pageReadStatisticsCount;
	}

	public CloseableIterator<PageReadStatistic> getPageReadStatistics(
			User user, boolean synced) {
		Log.d("myON", "getPageReadStatistics");
		CloseableIterator<PageReadStatistic> pageReadStatistics = null;
		try {
			QueryBuilder<PageReadStatistic, Integer> pageReadStatisticQB = databaseHelper
					.getPageReadStatisticDao().queryBuilder();
			// Open cursor over this user's page-read statistics with the given sync flag; the
			// caller closes it.
			pageReadStatisticQB.where().eq("user_id", user.getUserID()).and()
					.eq("synced", synced);

			pageReadStatistics = databaseHelper.getPageReadStatisticDao()
					.iterator(pageReadStatisticQB.prepare());

		} catch (SQLException e) {

		}

		if (pageReadStatistics == null)
			return new EmptyIterator<PageReadStatistic>();
		else
			return pageReadStatistics;
	}

	public long getPageReadStatisticsCount(User user, boolean synced) {
		Log.d("myON", "getPageReadStatisticsCount");
		long pageReadStatisticsCount = 0;
		try {
			QueryBuilder<PageReadStatistic, Integer> pageReadStatisticQB = databaseHelper
					.getPageReadStatisticDao().queryBuilder();
			// Pending page-read count for a user, one of the three counts deleteUser checks.
			pageReadStatisticQB.where().eq("user_id", user.getUserID()).and()
					.eq("synced", synced);
			pageReadStatisticQB.setCountOf(true);
			pageReadStatisticsCount = databaseHelper.getPageReadStatisticDao()
					.countOf(pageReadStatisticQB.prepare());
		} catch (SQLException e) {

		}
		return pageReadStatisticsCount;
	}

	public CloseableIterator<PageReadStatistic> getPageReadStatistics(
			boolean synced) {
		Log.d("myON", "getPageReadStatistics");
		CloseableIterator<PageReadStatistic> pageReadStatistics = null;
		try {
			QueryBuilder<PageReadStatistic, Integer> pageReadStatisticQB = databaseHelper
					.getPageReadStatisticDao().queryBuilder();
			// Covers all users; the caller owns the returned cursor.
			pageReadStatisticQB.where().eq("synced", synced);

			pageReadStatistics = databaseHelper.getPageReadStatisticDao()
					.iterator(pageReadStatisticQB.prepare());

		} catch (SQLException e) {

		}
		if (pageReadStatistics == null)
			return new EmptyIterator<PageReadStatistic>();
		else
			return pageReadStatistics;

	}

	public void deletePageReadStatistic(PageReadStatistic pageReadStatistic) {
		try {

			// Deletion failures are ignored, as in the other statistic delete methods.
			databaseHelper.getPageReadStatisticDao().delete(pageReadStatistic);

		} catch (SQLException e) {
		}
	}
	 
	
	public void saveBookClosedStatistic(BookClosedStatistic bookClosedStatistic) {

		try {

			// Inserts a new closed statistic or updates the existing row with the same id.
			databaseHelper.getBookClosedStatisticDao().createOrUpdate(
					bookClosedStatistic);

		} catch (SQLException e) {
		}
	}

	public long getBookClosedStatisticsCount(Book book, boolean synced) {
		Log.d("myON", "getBookClosedStatisticsCount");
		long bookClosedStatisticsCount = 0;

		try {

			QueryBuilder<BookClosedStatistic, Integer> bookClosedStatisticQB = databaseHelper
					.getBookClosedStatisticDao().queryBuilder();
			// Pending closed-statistic count for a book when synced is false; deleteBook's first
			// check uses it.
			bookClosedStatisticQB.where().eq("book_id", book.getBookID())
					.and().eq("synced", synced);
			bookClosedStatisticQB.setCountOf(true);
			bookClosedStatisticsCount = databaseHelper
					.getBookClosedStatisticDao().countOf(
							bookClosedStatisticQB.prepare());
		} catch (SQLException e) {
		}
		return bookClosedStatisticsCount;
	}

	public CloseableIterator<BookClosedStatistic> getBookClosedStatistics(
			User user, boolean synced) {
		Log.d("myON", "getBookClosedStatistics");
		CloseableIterator<BookClosedStatistic> bookClosedStatistics = null;
		try {
			QueryBuilder<BookClosedStatistic, Integer> bookClosedStatisticQB = databaseHelper
					.getBookClosedStatisticDao().queryBuilder();
			// Cursor over one user's closed statistics by sync flag, or EmptyIterator on failure.
			bookClosedStatisticQB.where().eq("user_id", user.getUserID()).and()
					.eq("synced", synced);

			bookClosedStatistics = databaseHelper.getBookClosedStatisticDao()
					.iterator(bookClosedStatisticQB.prepare());
		} catch (SQLException e) {
		}

		if (bookClosedStatistics == null)
			return new EmptyIterator<BookClosedStatistic>();
		else
			return bookClosedStatistics;
	}

	public long getBookClosedStatisticsCount(User user, boolean synced) {
		Log.d("myON", "getBookClosedStatisticsCount");
		long bookClosedStatisticsCount = 0;

		try {
			QueryBuilder<BookClosedStatistic, Integer> bookClosedStatisticQB = databaseHelper
					.getBookClosedStatisticDao().queryBuilder();
			// Counts closed statistics by user and sync flag; deleteUser uses it with false.
			bookClosedStatisticQB.where().eq("user_id", user.getUserID()).and()
					.eq("synced", synced);
			bookClosedStatisticQB.setCountOf(true);
			bookClosedStatisticsCount = databaseHelper
					.getBookClosedStatisticDao().countOf(
							bookClosedStatisticQB.prepare());
		} catch (SQLException e) {
		}
		return bookClosedStatisticsCount;
	}

	public CloseableIterator<BookClosedStatistic> getBookFinishedStatistics(
			boolean synced) {
		Log.d("myON", "getFinishedStatistics");
		CloseableIterator<BookClosedStatistic> bookClosedStatistics = null;
		try {

			QueryBuilder<BookClosedStatistic, Integer> bookClosedStatisticQB = databaseHelper
					.getBookClosedStatisticDao().queryBuilder();
			// Only closed statistics flagged finished are returned, across all users, filtered by
			// sync flag.
			bookClosedStatisticQB.where().eq("finished", true).and()
					.eq("synced", synced);

			bookClosedStatistics = databaseHelper.getBookClosedStatisticDao()
					.iterator(bookClosedStatisticQB.prepare());
		} catch (SQLException e) {
		}
		if (bookClosedStatistics == null)
			return new EmptyIterator<BookClosedStatistic>();
		else
			return bookClosedStatistics;
	}

	public void deleteBookClosedStatistic(BookClosedStatistic statistic) {
		try {

			// Removes one closed statistic by id; an SQLException is discarded.
			databaseHelper.getBookClosedStatisticDao().delete(statistic);

		} catch (SQLException e) {
		}
	}

	private class EmptyIterator<T> implements CloseableIterator<T> {

		public EmptyIterator() {

		}

		@Override
		public void close() throws SQLException {

		}

		@Override
		public void closeQuietly() {

		}

		@Override
		public T current() throws SQLException {

			return null;
		}

		@Override
		public T first() throws SQLException {

			return null;
		}

		@Override
		public DatabaseResults getRawResults() {

			return null;
		}

		@Override
		public boolean hasNext() {

			// Returning false is what ends every caller loop over this iterator without reading
			// any element.
			return false;
		}

		@Override
		public T moveRelative(int offset) throws SQLException {

			return null;
		}

		@Override
		public T moveAbsolute(int position) throws SQLException {

			return null;
		}

		@Override
		public void moveToNext() {

		}

		@Override
		public T next() {

			return null;
		}

		@Override
		public T nextThrow() throws SQLException {

			return null;
		}

		@Override
		public T previous() throws SQLException {

			return null;
		}

		@Override
		public void remove() {

		}

	}
}
