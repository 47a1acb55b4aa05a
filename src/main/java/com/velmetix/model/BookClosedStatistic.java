/*
 * Records when a reader closed a book and whether it was finished, linked to that Book and User.
 * Both links are foreign columns that store the related row's id. They are indexed along with
 * finished, so rows can be looked up by book, user or finished state.
 */
package com.velmetix.model;

import com.j256.ormlite.field.DatabaseField;

import java.util.Date;

/**
 * A book-closed statistics event that points to the book and user it is about.
 */
public class BookClosedStatistic extends ReadingStatistic {

  @DatabaseField
  private Date closedTime;

  @DatabaseField (index=true)
  private Boolean finished;

  @DatabaseField(foreign = true, index = true)
  private Book book;

  @DatabaseField(foreign = true, index = true)
  private User user;

  public Date getClosedTime() {
    return closedTime;
  }

  public void setClosedTime(Date closedTime) {
    this.closedTime = closedTime;
  }

  public Boolean getFinished() {
    return finished;
  }

  public void setFinished(Boolean finished) {
    this.finished = finished;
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
