/*
 * Opens and versions the app's SQLite database through ORMLite and hands out one lazily created
 * DAO per model table. onCreate builds the tables on a fresh install; onUpgrade recreates the
 * category tables and adds columns for older versions; migrate resets sync and activation state of
 * visible users. DAO getters cache their result in fields, and close() shuts the helper and clears
 * some of those fields so later getters fetch new DAOs.
 */
package com.velmetix.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.List;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
    // -- constants --------------------------------------
    // name of the database file for your application -- change to something appropriate for your app
    private static final String DATABASE_NAME = "myON.db";
    // any time you make changes to your database objects, you may have to increase the database version
    private static final int   DATABASE_VERSION = 5;


    // -- properties -------------------------------------
    // the DAO object we use to access the User table
    private Dao<User, Integer> userDao = null;
    /**
     * Each DAO field starts null and is filled on first use by its getter.
     */
    private Dao<Book, Integer> bookDao = null;
    private Dao<Page, Integer> pageDao = null;
    private Dao<Category, Integer> categoryDao = null;
    private Dao<CategoryRelationship, Integer> categoryRelationshipDao = null;
    private Dao<BookOpenedStatistic, Integer> bookOpenedStatisticDao = null;
    private Dao<PageReadStatistic, Integer> pageReadStatisticDao = null;
    private Dao<BookClosedStatistic, Integer> bookClosedStatisticDao = null;

    /**
     * Keyed by String to match Language, whose code field is its id column.
     */
    private Dao<Language, String> languagesDao = null;

    private Context context;

    // -- constructors -----------------------------------
    public DatabaseHelper(Context context) {
        // With DATABASE_VERSION passed here, the Android open helper calls onCreate for a new file
        // and onUpgrade when the stored version is lower.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    // -- overrides --------------------------------------
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        // SQLException is wrapped unchecked because this override cannot declare it, so a failed
        // table creation stops the open.
        try {
            TableUtils.createTable(connectionSource, User.class);
            TableUtils.createTable(connectionSource, Book.class);
            TableUtils.createTable(connectionSource, Page.class);
            TableUtils.createTable(connectionSource, Category.class);
            TableUtils.createTable(connectionSource, CategoryRelationship.class);
            TableUtils.createTable(connectionSource, BookOpenedStatistic.class);
            TableUtils.createTable(connectionSource, BookClosedStatistic.class);
            TableUtils.createTable(connectionSource, PageReadStatistic.class);
            TableUtils.createTable(connectionSource, Language.class);
        }
        catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVer,
    int newVer) {
        try {
            // recreate the category tables
            TableUtils.dropTable(connectionSource, Category.class, true);
            TableUtils.dropTable(connectionSource, CategoryRelationship.class, true);
            TableUtils.createTable(connectionSource, Category.class);
            TableUtils.createTable(connectionSource, CategoryRelationship.class);


            // Blocks are cumulative: e.g. upgrading from 3 runs this one and the next, adding five
            // Book columns and three user columns.
            if (oldVer <= 4) {
                Dao<Book, Integer> b = this.getBookDao();
                // SQLite raises an error if the column already exists, which the catch below turns
                // into a RuntimeException.
                b.executeRaw("ALTER TABLE `Book` ADD COLUMN lowBandwidth BOOLEAN;");
                b.executeRaw("ALTER TABLE `Book` ADD COLUMN downloading BOOLEAN;");
                b.executeRaw("ALTER TABLE `Book` ADD COLUMN upgrading BOOLEAN;");

                Dao<User, Integer> u = this.getUserDao();
                u.executeRaw("ALTER TABLE `user` ADD COLUMN defaultLanguage STRING;");
                u.executeRaw("ALTER TABLE `user` ADD COLUMN langJson STRING;");

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // On API 19 or later, each user is read and saved with its own token passed
                    // back through setAuthenticationToken, so whatever that setter does to the
                    // value is applied to stored rows.
                    List<User> all = u.query(u.queryBuilder().prepare());
                    for (User user : all) {
                        user.setAuthenticationToken(user.getAuthenticationToken());
                        u.createOrUpdate(user);
                    }
                }


                // Created here only for versions 4 and lower; fresh installs get it from onCreate.
                TableUtils.createTable(connectionSource, Language.class);
            }

            // Any oldVer reaching onUpgrade is below DATABASE_VERSION of 5, so this block runs on
            // every upgrade.
            if (oldVer <= 57) {
                Dao<Book, Integer> b = this.getBookDao();
                b.executeRaw("ALTER TABLE `Book` ADD COLUMN renewTimeStamp INT;");
                b.executeRaw("ALTER TABLE `Book` ADD COLUMN contentXmlFailureCount INT;");

                Dao<User, Integer> u = this.getUserDao();
                u.executeRaw("ALTER TABLE `user` ADD COLUMN hiddenBookIDs STRING;");
            }
        }
        catch (SQLException e) {
            // Thrown as in onCreate, so the upgrade's transaction is rolled back and the old
            // version number stays; the upgrade runs again on the next open.
            Log.e(DatabaseHelper.class.getName(), "Error ", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * For every non-hidden user, clears lastSync and sets active to false, so each one needs a
     * full sync and a fresh activation. A SQLException stops the loop and is logged.
     */
    public void migrate() {
        try {
            // eq("hidden", false) in SQL leaves out rows whose hidden is null as well as those
            // that are true.
            QueryBuilder<User, Integer> query = this.getUserDao().queryBuilder();
            query.where().eq("hidden", false);
            List<User> all = this.getUserDao().query(query.prepare());
            for (User user : all) {
                user.setLastSync(null);
                if (user.isActive()) {
                    user.setActive(false);
                }
                // Written back even when active was already false, because lastSync has changed
                // for every user in the list.
                this.getUserDao().createOrUpdate(user);
            }
        } catch (SQLException e) {
            // Users saved before the failure keep their reset; later ones stay as they were.
            Log.e(DatabaseHelper.class.getName(), "Error ", e);
        }
    }

    // -- accessors --------------------------------------
    public Dao<User, Integer> getUserDao() throws SQLException {
        // The same cached DAO is returned until close() sets this field back to null.
        if (userDao == null) {
            userDao = getDao(User.class);
        }
        return userDao;
    }

    public Dao<Book, Integer> getBookDao() throws SQLException {
        if (bookDao == null) {
            bookDao = getDao(Book.class);
        }
        return bookDao;
    }

    public Dao<Page, Integer> getPageDao() throws SQLException {
        if (pageDao == null) {
            pageDao = getDao(Page.class);
        }
        return pageDao;
    }

    public Dao<Category, Integer> getCategoryDao() throws SQLException {
        if (categoryDao == null) {
            categoryDao = getDao(Category.class);
        }
        return categoryDao;
    }

    public Dao<CategoryRelationship, Integer> getCategoryRelationshipDao() throws SQLException {
        if (categoryRelationshipDao == null) {
            categoryRelationshipDao = getDao(CategoryRelationship.class);
        }
        return categoryRelationshipDao;
    }

    public Dao<BookOpenedStatistic, Integer> getBookOpenedStatisticDao() throws SQLException {
        // close() does not reset this field, so the DAO cached here outlives a close.
        if (bookOpenedStatisticDao == null) {
            bookOpenedStatisticDao = getDao(BookOpenedStatistic.class);
        }
        return bookOpenedStatisticDao;
    }

    public Dao<PageReadStatistic, Integer> getPageReadStatisticDao() throws SQLException {
        if (pageReadStatisticDao == null) {
            pageReadStatisticDao = getDao(PageReadStatistic.class);
        }
        return pageReadStatisticDao;
    }

    public Dao<BookClosedStatistic, Integer> getBookClosedStatisticDao() throws SQLException {
        if (bookClosedStatisticDao == null) {
            bookClosedStatisticDao = getDao(BookClosedStatistic.class);
        }
        return bookClosedStatisticDao;
    }
    public Dao<Language, String> getLanguagesDao() throws SQLException {
        if (languagesDao == null) {
            languagesDao = getDao(Language.class);
        }

        return languagesDao;
    }

    // -- public methods ---------------------------------
    /**
     * Close the database connections and clear the cached user, book, page and category DAOs.
     */
    @Override
    public void close() {
        // The connection is shut first and the fields cleared after, so getters called later look
        // up their DAOs again.
        super.close();
        userDao = null;
        bookDao = null;
        pageDao = null;
        categoryDao = null;
        categoryRelationshipDao = null;
    }
}
