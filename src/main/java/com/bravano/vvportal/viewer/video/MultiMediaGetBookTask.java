/*
 * Loads a Book by id from BookStoreAndSetDAO in the background and delivers it to a
 * ViewerBaseActivity through multiMediaGetNewBook. The result is kept after completion, so an
 * activity attached later through setActivity still receives it.
 */
package com.bravano.vvportal.viewer.video;

import android.os.AsyncTask;

import com.bravano.vvportal.database.dao.BookStoreAndSetDAO;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.viewer.activity.ViewerBaseActivity;

import java.sql.SQLException;

public class MultiMediaGetBookTask extends AsyncTask<Integer, Void, Book> {

    ViewerBaseActivity activity;
    private Book book;

    private boolean isCompleted;

    public MultiMediaGetBookTask(ViewerBaseActivity activity) {
        this.activity = activity;
    }

    @Override
    protected Book doInBackground(Integer... id) {
        Book book = null;
        try {
            // An empty argument list or a SQLException both leave book null, and a null book is
            // never delivered.
            if (id.length > 0) {
                book = BookStoreAndSetDAO.getInstance().getMyBookForViewer(id[0]);
            }
        } catch (SQLException ignored) {
        }
        return book;
    }

    @Override
    protected void onPostExecute(Book book) {
        this.book = book;
        isCompleted = true;
        notifyActivityTaskCompleted();
    }

    public void setActivity(ViewerBaseActivity activity) {
        this.activity = activity;
        // Delivery repeats on each setActivity call after completion, even when the same activity
        // is set again.
        if (isCompleted) {
            notifyActivityTaskCompleted();
        }
    }

    private void notifyActivityTaskCompleted() {
        if (activity != null && book != null) {
            activity.multiMediaGetNewBook(book);
        }
    }
}
