package com.bravano.vvportal.viewer.pdf.search;

import com.bravano.vvportal.logs.LogTool;

import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public class SearchTaskManager
{

    private LinkedList<SearchTask> tasks = new LinkedList<SearchTask>();
    private boolean isRunning = false;
    ExecutorService mService;
    private SearchTask mLastTask = null;

    public SearchTaskManager()
    {
        super();
        // A single thread runs the loop that drains the queue.
        mService = Executors.newFixedThreadPool(1);
    }

    public void deleteTasks()
    {
        tasks.clear();
    }

    public void destroy()
    {
        if (!mService.isShutdown())
            mService.shutdown();
    }

    public void addTask(SearchTask task)
    {
        try
        {
            // offer on a LinkedList does not throw RejectedExecutionException; only the submit
            // below goes to the executor.
            tasks.offer(task);
        } catch (RejectedExecutionException e)
        {
            e.printStackTrace();
        }

        // A drain loop is submitted only when none is running and the pool is still open; after
        // destroy, tasks stay queued.
        if (isRunning == false && !mService.isShutdown())
            mService.submit(new DoTask());
    }

    public int size()
    {
        return tasks.size();
    }

    public SearchTask getmLastTask()
    {
        return mLastTask;
    }

    class DoTask implements Runnable
    {
        @Override
        public void run()
        {
            try
            {
                isRunning = true;
                // Spins without sleeping while a task is active, polling until isAvailable turns
                // true.
                while (!tasks.isEmpty())
                {
                    if (SearchTask.isAvailable())
                    {
                        SearchTask task = tasks.poll();
                        task.execute();
                        // Records the task that emptied the queue so callers can tell via isTask
                        // whether the final search still runs.
                        if (tasks.peek() == null)
                            mLastTask = task;
                    }
                }
                isRunning = false;
            } catch (Exception e)
            {
                LogTool.error(e);
            }
        }
    }

}
