package cn.ralnevan.g13000341;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the domain list as JSON and hands its "domains" array to doResponse, or calls onFailed
 * on timeout, a non-200 status, an IO error or a parse error.
 */
public abstract class DomainListTask extends AsyncTask<String, Void, byte[]> 
	implements DialogInterface.OnCancelListener{
	/**
	 * The handler and timeout runnable are static: a task arms the timeout unless one is pending,
	 * and clears it when it ends.
	 */
	private static Handler handler = new Handler();
	private static Runnable runnable = null;
	public static int TIMEOUT_MSEC = 20000;
	private static String WHITE_LIST_CACHE_DATE_FORMAT = "yyyyMMddHH";
	private Context context = null;
	private Throwable error;
	private boolean isProgressing = false;
	private boolean isCanceled = false;

	public DomainListTask(Context con) {
		context = con;
	}
	
	@Override
	protected void onPreExecute() {
		isProgressing = true;
		showDialog();
		if (runnable == null) {
		    runnable = new Runnable(){
		        public void run() {
		            // After TIMEOUT_MSEC (20000 ms, 20 s) the task is marked failed and cancelled;
		            // onCancelled is also called directly here, and the later call is skipped.
		            isCanceled = true;
		            DomainListTask.this.cancel(true);
		            onCancelled();
		        }
		    };
		    handler.postDelayed(runnable, TIMEOUT_MSEC);
		}
	}

	@Override
	protected byte[] doInBackground(String... params) {
		byte[] results = null;
		DefaultHttpClient client = new DefaultHttpClient();
	
		try {
	
			long timeMillis = System.currentTimeMillis();
	
			SimpleDateFormat sdf = new SimpleDateFormat(
					WHITE_LIST_CACHE_DATE_FORMAT);
			
			// The "t" parameter changes once per hour (format yyyyMMddHH, e.g. 2024031509), so
			// responses can be cached for at most an hour.
			String whiteListUrl = AbstractConfig.getInstance(context).getWhiteListURL() + "?t="
					+ sdf.format(new Date(timeMillis)) + "&appid="
					+ AbstractConfig.getInstance(context).getAppId();
			HttpGet method = new HttpGet(whiteListUrl);
	
			HttpResponse response = client.execute(method);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			
	
			// The body is read before the status is checked, so a non-200 response is still
			// downloaded and then discarded.
			response.getEntity().writeTo(stream);
			
			Log.v("DomainListTask", Integer.toString(response.getStatusLine().getStatusCode()));
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				results = stream.toByteArray();
			} else {
	            // A non-200 status sets isCanceled so that onPostExecute takes the onFailed path
	            // instead of parsing a null result.
	            isCanceled = true;
	            this.cancel(true);
			}
			
			stream.close();
		} catch (IOException e) {
			error = e;
            isCanceled = true;
            this.cancel(true);
		} finally {
			client.getConnectionManager().shutdown();
		}
		

		return results;
	}

	@Override
	protected void onPostExecute(final byte[] results) {
		clearTimeout();
		
		ArrayList<String> domainList = new ArrayList<String>();
		
	    // When the task was not cancelled, results is non-null here, because every path that
	    // leaves it null also sets isCanceled.
	    if (!isCanceled) {
		    try {
		    	JSONObject jobj = new JSONObject(new String(results));
		    	JSONArray jArray = jobj.getJSONArray("domains");
		    	
		    	int count = jArray.length();
		    	for (int i = 0; i < count; ++i) {
		    		try {
						domainList.add(jArray.getString(i));
					} catch (JSONException e) {
						error = e;
			            isCanceled = true;
			            // A bad entry sets isCanceled; the loop keeps going, and the task fails.
			            this.cancel(true);
					}
		    	}
		    	
		    } catch (Exception e) {
				error = e;
	            isCanceled = true;
	            this.cancel(true);
		    }
	    }

	    // A parse error inside the try block fails the task too.
	    if (isCanceled) {
	    	onFailed(error);
	    } else {
	    	doResponse(domainList);
	    }
		
		dismissDialog();
		isProgressing = false;
	}

	public void onCancel(DialogInterface di) {
        isCanceled = true;
        this.cancel(true);
	}

	@Override
	protected void onCancelled() {
		// A task that has already ended doesn't fail again.
		if (!isProgressing) {
			return;
		}
		// A cancel from the dialog also removes the timeout.
		clearTimeout();
		dismissDialog();
		isProgressing = false;
		onFailed(error);
	}
	
	private static void clearTimeout() {
		if (runnable != null) {
			// Passing null drops every pending callback on the shared handler, not only this
			// task's timeout.
			handler.removeCallbacksAndMessages(null);
			runnable = null;
		}
	}

	public boolean isProgress() {
		return isProgressing; 
	}
	
	protected abstract void showDialog();
	protected abstract void dismissDialog();
	protected abstract void doResponse(ArrayList<String> domainList);
	protected abstract void onFailed(Throwable t);

}
