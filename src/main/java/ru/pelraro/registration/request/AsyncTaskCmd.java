/*
 * Runs a Request's executeRequest on a background thread through AsyncTask and calls
 * onAsyncCommandCompleted on the UI thread, whether the task finishes normally or is cancelled.
 */
package ru.pelraro.registration.request;

import android.os.AsyncTask;

import ru.pelraro.auth.request.Request;
import ru.pelraro.util.log.Log;

@Log.LogConfig(logLevel = Log.Level.V, logTag = "AsyncTaskCmd")
public class AsyncTaskCmd extends AsyncTask<Void, Void, Void>
{
	private static final Log LOG = Log.getLog(AsyncTaskCmd.class);
	private final Request mRequest;

	public AsyncTaskCmd(Request request)
	{
		mRequest = request;
	}

	@Override
	protected Void doInBackground(Void... voids)
	{
		mRequest.executeRequest();
		return null;
	}

	@Override
	protected void onPostExecute(Void aVoid)
	{
		super.onPostExecute(aVoid);
		// Both completion and cancellation funnel into one hook, so subclasses need to handle only
		// one callback.
		onAsyncCommandCompleted();
	}

	@Override
	protected void onCancelled()
	{
		super.onCancelled();
		onAsyncCommandCompleted();
	}

	/**
	 * Empty by default; subclasses override it to react once the request has ended.
	 */
	protected void onAsyncCommandCompleted()
	{

	}
}
