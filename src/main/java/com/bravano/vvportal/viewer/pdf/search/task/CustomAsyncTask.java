package com.bravano.vvportal.viewer.pdf.search.task;

/**
 * A minimal AsyncTask-like task for the search queue. SearchTaskManager already runs it on its own
 * worker thread, so execute runs doInBackground and then onPostExecute on the calling thread.
 */
public abstract class CustomAsyncTask<Params, Progress, Result> {

    protected abstract Result doInBackground(Params... params);

    protected void onPostExecute(Result result) {
    }

    @SafeVarargs
    public final CustomAsyncTask<Params, Progress, Result> execute(Params... params) {
        Result result = doInBackground(params);
        onPostExecute(result);
        return this;
    }
}
