/*
 * Runs a wrapped command on a background thread from a static 100-thread pool shared by all
 * instances, using an AsyncTask whose only parameter is that command. execute() returns null as
 * soon as the task is submitted; the running flag stays true until onPostExecute or onCancelled on
 * the main thread clears it and calls the onAsyncCommandCompleted hook.
 */
package ru.pelraro.mailbox.cmd;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.pelraro.util.log.Log;

@Log.LogConfig(logLevel = Log.Level.I, logTag = "AsyncTaskCmd")
public class AsyncTaskCmd extends Command<Void, EmptyResult> {

    private static final short ASYNC_TASK_POOL_SIZE = 100;
    private static final Log LOG = Log.getLog(AsyncTaskCmd.class);
    /**
     * Static, so all instances share these 100 threads; tasks beyond that wait in the fixed pool's
     * queue.
     */
    private static final ExecutorService ASYNC_TASK_POOL = Executors.newFixedThreadPool(ASYNC_TASK_POOL_SIZE);

    private boolean mRunning;
    private final Command mCommand;

    public AsyncTaskCmd(Command<?, ?> cmd) {
        super(null);
        mCommand = cmd;
    }

    public boolean isAsyncCmdRunning() {
        return mRunning;
    }

    protected void setAsyncCmdRunning(boolean running) {
        mRunning = running;
    }

    @Override
    protected EmptyResult onExecute() {
        mRunning = true;
        executeAsyncTask(new Task(), mCommand);
        return null;
    }

    protected <T> void executeAsyncTask(AsyncTask<T, ?, ?> task, T... params) {
        try {
            task.executeOnExecutor(ASYNC_TASK_POOL, params);
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void cancel() {
        super.cancel();
        // Sets the wrapped command's own flag too; Command.execute() checks that flag first, so a
        // cancel landing before the background thread reaches it skips its onExecute.
        mCommand.cancel();
    }


    protected void onAsyncCommandCompleted() {
        //do nothing for override
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private class Task extends AsyncTask<Command, Void, Void> {


        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Command... params) {

            for (Command cmd : params) {
                cmd.execute();
            }
            return null;
        }


        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The wrapped command has finished only here, not when execute() has submitted it.
            setAsyncCmdRunning(false);
            onAsyncCommandCompleted();
        }

        @Override
        protected void onCancelled(Void aVoid) {
            setAsyncCmdRunning(false);
            onAsyncCommandCompleted();
            // AsyncTask's onCancelled(Result) delegates to the no-argument onCancelled, so this
            // super call is what produces the log line below.
            super.onCancelled(aVoid);
        }

        @Override
        protected void onCancelled() {
            LOG.d("AsyncTaskCmd canceled background task...");
        }
    }

    public Command getmCommand() {
        return mCommand;
    }

    @Override
    public String toString() {
        return "Async " + mCommand;
    }

    /**
     * Identity hash and equality: every instance has null params, so Command's class-plus-params
     * versions would make all AsyncTaskCmd objects equal.
     */
    @Override
    public int hashCode() {
        return superHashCode();
    }

    @Override
    public boolean equals(Object o) {
        return this == o;
    }
}
