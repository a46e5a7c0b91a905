/*
 * Runs queued SearchTasks one after another on a single-thread executor. addTask puts a task on a
 * queue guarded by the queue's own lock and submits one DoTask runner if none is active. The
 * runner takes tasks off the queue only while SearchTask.isAvailable is true and records the task
 * it started when the queue became empty, so callers can see whether the last search is still
 * running. deleteTasks empties the queue, and destroy shuts the executor down, after which tasks
 * can still be queued but no runner is submitted.
 */
package com.bravano.vvportal.viewer.pdf.search;

import com.bravano.vvportal.logs.LogTool;

import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public class SearchTaskManager
{

    private LinkedList<SearchTask> tasks = new LinkedList<SearchTask>();
    /**
     * Read and written only under the tasks lock, so at most one DoTask is submitted at a time.
     */
    private boolean isRunning = false;
    ExecutorService mService;
    private SearchTask mLastTask = null;

    public SearchTaskManager()
    {
        super();
        mService = Executors.newFixedThreadPool(1);
    }

    /**
     * Drops only waiting tasks; a task already started keeps running.
     */
    public void deleteTasks()
    {
        synchronized (tasks)
        {
            tasks.clear();
        }
    }

    public void destroy()
    {
        if (!mService.isShutdown())
            mService.shutdown();
    }

    public void addTask(SearchTask task)
    {
        synchronized (tasks)
        {
            try
            {
                tasks.offer(task);
            } catch (RejectedExecutionException e)
            {
                e.printStackTrace();
            }

            // The first task after an idle period starts a runner; later calls just queue, because
            // the active runner keeps polling until the queue is empty.
            if (isRunning == false && !mService.isShutdown())
            {
                isRunning = true;
                mService.submit(new DoTask());
            }
        }
    }

    public int size()
    {
        synchronized (tasks)
        {
            return tasks.size();
        }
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
                // The loop ends only when it sees an empty queue; while no slot is free it does
                // not wait but checks again straight away.
                while (true)
                {
                    SearchTask task = null;
                    synchronized (tasks)
                    {
                        if (tasks.isEmpty())
                        {
                            isRunning = false;
                            break;
                        }
                        if (SearchTask.isAvailable())
                            task = tasks.poll();
                    }
                    if (task != null)
                    {
                        task.execute();
                        synchronized (tasks)
                        {
                            // mLastTask is updated only when no task remains queued right after
                            // this one started, so it names the final task of a batch.
                            if (tasks.peek() == null)
                                mLastTask = task;
                        }
                    }
                }
            } catch (Exception e)
            {
                LogTool.error(e);
                // The loop ended without finding the queue empty, so the flag is cleared here.
                synchronized (tasks)
                {
                    isRunning = false;
                }
            }
        }
    }

}
