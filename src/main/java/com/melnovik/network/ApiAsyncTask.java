/*
 * Base AsyncTask giving subclasses a lazily created, statically shared ApiClient and an error
 * field.
 */
package com.melnovik.network;

import android.os.AsyncTask;

public abstract class ApiAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result>
{
	protected ApiException error;
	static ApiClient	  api;
	
	protected ApiClient getApi()
	{
		if (api == null)
			api = new ApiClient();
		
		return api;
	}
}
