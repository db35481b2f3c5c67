/*
 * Shows download progress for the host activity. onProgress moves a bar, a percent label and a
 * smoothed speed label, and a negative percent swaps all three for a hashing spinner. showHashing
 * sends that negative value. The last percent is saved in the Bundle and replayed on recreation
 * and on every resume.
 */
package ir.sybevio.inside.sharedlibs.connect;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import ir.sybevio.inside.sharedlibs.R;

public class DownloadingFragment extends Fragment implements IConnectFragment, IDownloading {

	/**
	 * Any negative value passed to onProgress switches to the hashing view; this is the one the
	 * class itself sends.
	 */
	public static final int HASHING_PERCENT_VALUE = -1;
	public static final String BUNDLE_PUT_PERCENT = "downloading_percent";


	ProgressBar progressBar;
	ProgressBar hashingProgress;
	TextView percentText;
	TextView speedText;
	private Context context;

	private int lastPercent;
	private int lastSpeed;

	private OnActivityFragmentInteraction mListener;

	public DownloadingFragment() {
	}

	public static DownloadingFragment newInstance() {
		DownloadingFragment fragment = new DownloadingFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate( R.layout.activation_fragment_downloading, container, false);

		hashingProgress = (ProgressBar) view.findViewById(R.id.activation_downloading_hashing);
		hashingProgress.setVisibility(View.GONE);
		progressBar = (ProgressBar) view.findViewById(R.id.activation_downloading_progress);
		progressBar.setMax(ConnectingFragment.PROGRESS_MAX);
		percentText = (TextView) view.findViewById(R.id.activation_downloading_percent);
		percentText.setText("");
		speedText = (TextView) view.findViewById(R.id.activation_downloading_speed);

		IconDrawable refreshIcon = new IconDrawable(context, FontAwesomeIcons.fa_refresh)
				.colorRes(R.color.black)
				.actionBarSize();

		// Restores only the percent; the speed starts at 0 and so shows blank until a real sample
		// arrives.
		lastSpeed = 0;
		if(savedInstanceState != null)
			onProgress(savedInstanceState.getInt(BUNDLE_PUT_PERCENT), 0);

		return view;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.context = context;
		if (context instanceof OnActivityFragmentInteraction) {
			mListener = (OnActivityFragmentInteraction) context;
		} else {
			throw new RuntimeException(context.toString()
					+ " must implement OnActivityFragmentInteraction");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The hashing value is saved too, so a recreated view goes straight back to the hashing
		// spinner.
		outState.putInt(BUNDLE_PUT_PERCENT, lastPercent);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		context = null;
		mListener = null;
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}

	@Override
	public void onConnectionError(int errorCode) {}

	@Override
	public void onBadResponse(int errorCode) {}

	@Override
	public void onResume() {
		super.onResume();
		// Replaying lastSpeed leaves it unchanged, since averaging a value with itself gives the
		// same value.
		onProgress(lastPercent, lastSpeed);
	}

	@Override
	public void onProgress(int percent, int speedKBPerSec) {
		lastPercent = percent;
		if(percent >= 0) {
			Log.v("Downloading", percent + "%");
			progressBar.setProgress(percent);

			// The progress value is in tenths of a percent, and integer division drops the
			// remainder, so 457 shows as 45%.
			int wholePercent = percent / 10;
			percentText.setText(wholePercent + "%");

			// The first non-zero sample is taken as it is, and later samples are averaged with the
			// previous figure: 100 then 200 gives 150, then 50 gives 100. A result below 1 blanks
			// the label. Because integer division can yield 0, as in (1 + 0) / 2, the next sample
			// then starts over.
			if (lastSpeed == 0) {
				lastSpeed = speedKBPerSec;
			} else {
				lastSpeed = (lastSpeed + speedKBPerSec) / 2;
			}
			if (lastSpeed < 1) {
				speedText.setText("");
			} else {
				speedText.setText(lastSpeed + " KB/s");
			}
		} else {
			// The bar's whole parent is hidden, and nothing here shows it again, so the hashing
			// view lasts until a new view is inflated.
			hashingProgress.setVisibility(View.VISIBLE);
			((ViewGroup) progressBar.getParent()).setVisibility(View.GONE);
		}
	}

	@Override
	public void showHashing() {
		onProgress(HASHING_PERCENT_VALUE, 0);
	}
}
