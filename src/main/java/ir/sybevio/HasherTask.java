/*
 * Computes an MD5 for each given file name off the main thread, after onPreExecute has cleared the
 * current hashes in Products3. Each name and hash are published as a progress pair, and the host's
 * onReceiveMD5 receives them on the main thread. When the loop ends, onHasherFinished is called.
 * The host is held weakly, so the task does not keep it alive, and callbacks are dropped once it
 * is gone.
 */
package ir.sybevio;

import android.os.AsyncTask;

import ir.sybevio.inside.sharedlibs.AppBase;
import ir.sybevio.inside.sharedlibs.Loge;
import ir.sybevio.inside.sharedlibs.connect.MD5;
import ir.sybevio.products.Products3;

import java.io.File;
import java.lang.ref.WeakReference;

public class HasherTask extends AsyncTask<String, String, String>
{
	private WeakReference<HasherHost> hostRef;

	public HasherTask(HasherHost host)
	{
		this.hostRef = new WeakReference<HasherHost>(host);
	}

	@Override
	protected String doInBackground(String... strings)
	{
		// With no input the loop is skipped, but onPostExecute still reports that hashing
		// finished.
		if (strings == null || strings.length == 0) {
			return null;
		}
		for (String fileName : strings) {
			File file = AppBase.getExistingFile(fileName);
			String md5 = "";
			// A missing or zero-length file gets "" as its hash instead of being skipped, so the
			// host still receives every name.
			if (file != null && file.length() != 0) {
				md5 = MD5.calculateMD5(file);
			}
			this.publishProgress(fileName, md5);
		}
		return null;
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		Loge.v(this, "onPreExecute");
		Products3 products3 = null;
		try {
			products3 = new Products3();
			products3.clearCurrentHashes();
			products3.release();
		} catch (Products3.RealmError e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPostExecute(String s)
	{
		HasherHost host = null;
		if (this.hostRef != null) {
			host = this.hostRef.get();
		}
		if (host != null) {
			host.onHasherFinished();
		}
	}

	@Override
	protected void onProgressUpdate(String... values)
	{
		HasherHost host = null;
		if (this.hostRef != null) {
			host = this.hostRef.get();
		}
		if (host != null) {
			// values is always the pair [name, md5] published in doInBackground.
			host.onReceiveMD5(values[0], values[1]);
		}
	}

	public interface HasherHost
	{
		void onReceiveMD5(String name, String md5);

		void onHasherFinished();
	}
}
