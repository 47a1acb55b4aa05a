/*
 * Runs after the delayed post and re-enables the contents button, reached through the dismiss
 * listener's owner.
 */
package com.velmetix.activities;

class BookViewContentsDismissRunnable implements Runnable {

    private final BookViewContentsDismissListener owner;

    BookViewContentsDismissRunnable(BookViewContentsDismissListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.owner.contentsButton.setEnabled(true);
    }
}
