/*
 * On start, reads the downloaded file list from Products3 and either runs a HasherTask over it or
 * tells MainActivity that no files exist. Each file's MD5 arrives through onReceiveMD5 and is
 * saved both in Products3 and in the "settings" preferences, together with the file's
 * last-modified time. When hashing ends, the task reference is dropped and MainActivity is told,
 * while onDestroy cancels a task still running. The hasherTask field also acts as a guard: onStart
 * does not start a second task while one is held.
 */
package ir.sybevio;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ir.sybevio.dolphinenglishdic.Dictionaries;
import ir.sybevio.dolphinenglishdic.MainActivityBase;
import ir.sybevio.dolphinenglishdic.OurFragments;
import ir.sybevio.germandic.R;
import ir.sybevio.inside.sharedlibs.$;
import ir.sybevio.inside.sharedlibs.AppBase;
import ir.sybevio.inside.sharedlibs.widgets.BBString;
import ir.sybevio.inside.sharedlibs.widgets.TextViewEx;
import ir.sybevio.products.Products3;

import java.io.File;

/**
 * This fragment will start hasher task and build needed hashes on device and then notify
 * main activity.
 */
public class HasherFragment extends Fragment
		implements OurFragments, HasherTask.HasherHost
{

	Context context;
	private HasherTask hasherTask;

	public static HasherFragment newInstance()
	{
		HasherFragment myFragment = new HasherFragment();
		Bundle args = new Bundle();
		myFragment.setArguments(args);
		return myFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_hasher, container, false);
		TextViewEx textViewEx = (TextViewEx) rootView.findViewById(R.id.textView);
		BBString bbString = new BBString(getString(R.string.hasher_text));
		textViewEx.setContent(bbString);
		return rootView;
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		this.context = context;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// onStart runs again after every stop, so this check keeps a task that is already held
		// from being started twice.
		if (this.hasherTask == null) {
			Products3 products3;
			try {
				products3 = new Products3();
			} catch (Products3.RealmError e) {
				e.printStackTrace();
				return;
			}
			String[] files = products3.getDownloadedFiles();
			// The store is released before the task runs, because the task and onReceiveMD5 each
			// open their own Products3 instance.
			products3.release();
			// An empty or missing file list goes to onFilesNotExist, but only when the attached
			// context is a MainActivity.
			if ($.notEmpty(files)) {
				this.hasherTask = new HasherTask(this);
				this.hasherTask.execute(files);
			} else if (this.context instanceof MainActivity) {
				((MainActivity)this.context).onFilesNotExist();
			}
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		// Once detached, the instanceof check in onHasherFinished fails on null, so a late finish
		// no longer reaches the activity.
		this.context = null;
	}

	@Override
	public MainActivityBase.AttachedFragment whichFragment()
	{
		return MainActivityBase.AttachedFragment.ACTIVATION;
	}

	@Override
	public boolean onBackPressed()
	{
		return false;
	}

	@Override
	public Dictionaries getLanguage()
	{
		return null;
	}

	@Override
	public int getStyleID()
	{
		return 0;
	}

	@Override
	public void onReceiveMD5(String name, String md5)
	{
		// This fragment maybe detached before this line.
		if (this.hasherTask != null) {
			// A file that no longer exists on disk is skipped, so no hash is stored for it.
			File file = AppBase.getExistingFile(name);
			if (file == null) {
				return;
			}
			Products3 products;
			try {
				products = new Products3();
			} catch (Products3.RealmError e) {
				e.printStackTrace();
				return;
			}
			products.updateCurrentHash(name, md5, file);
			products.release();
			// Keys carry the file name as a suffix, so a file "a.db" is saved under
			// "hashes_file_a.db" and "hash_last_modified_a.db".
			AppBase.getAppContext().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
					.putString("hashes_file_" + name, md5)
					.putLong("hash_last_modified_" + name, file.lastModified()).apply();
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (this.hasherTask != null) {
			try {
				// cancel(true) may interrupt the background thread, and any exception is caught so
				// that onDestroy always clears the field.
				this.hasherTask.cancel(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			this.hasherTask = null;
		}
	}

	@Override
	public void onHasherFinished()
	{
		if(this.hasherTask != null) {
			// Clearing the field makes later onReceiveMD5 calls do nothing and lets a later
			// onStart launch a new task.
			this.hasherTask = null;
		}
		if (this.context instanceof MainActivity) {
			((MainActivity)this.context).onHasherFinished();
		}
	}
}
