/*
 * Records when a book was opened, and by which user, as an ORMLite row with indexed foreign keys
 * to both; the synced flag comes from ReadingStatistic.
 */
package com.velmetix.model;

import com.j256.ormlite.field.DatabaseField;

import java.util.Date;

/**
 * A book-opened statistics event that points to the book and user it is about.
 */
public class BookOpenedStatistic extends ReadingStatistic {

  @DatabaseField
  private Date openedTime;

  /**
   * ORMLite stores only the book's id in this column, so a loaded statistic's book holds just that
   * id until it is refreshed.
   */
  @DatabaseField(foreign = true, index = true)
  private Book book;

  @DatabaseField(foreign = true, index = true)
  private User user;

  public Date getOpenedTime() {
    return openedTime;
  }

  public void setOpenedTime(Date openedTime) {
    this.openedTime = openedTime;
  }

  public Book getBook() {
    return book;
  }

  public void setBook(Book book) {
    this.book = book;
  }

  public User getUser() {
    return user;
  }

  public void setUser(User user) {
    this.user = user;
  }
}
