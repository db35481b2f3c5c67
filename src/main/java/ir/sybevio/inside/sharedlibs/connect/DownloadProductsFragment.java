/*
 * Builds the list of product files the user may download and hands the chosen ones to the host
 * activity. startFetch either rebuilds the list from a cached JSON response or asks the host to
 * query. onProductsQuery then turns the response into Titles by comparing each offered file with
 * the registered product and with the file on disk. updateState runs a small state machine whose
 * states turn the spinner, retry button and list on or off, while the error callbacks only move
 * FETCH_NET to FETCH_FAILED. The host must implement OnActivityFragmentInteraction, and the cached
 * JSON and state name survive recreation through the saved-instance Bundle.
 */
package ir.sybevio.inside.sharedlibs.connect;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import ir.sybevio.inside.sharedlibs.$;
import ir.sybevio.inside.sharedlibs.AppBase;
import ir.sybevio.inside.sharedlibs.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadProductsFragment extends Fragment implements IConnectFragment {

	/**
	 * Bundle keys under which onSaveInstanceState stores the state name and the last products
	 * JSON.
	 */
	private static final String BUNDLE_OUT_STATE = "downloadfragment_state";
	private static final String BUNDLE_OUT_JSON = "downloadfragment_json";

	private int mShortAnimationDuration;
	ProgressBar loadingProgress;
	Button retryButton;
	Button startDownload;
	ViewGroup listContainer;
	RecyclerView recyclerView;
	ViewGroup loadingProgressParent;
	private Context context;

	/**
	 * Read by the click listeners and callbacks; updateState is its only writer and uses the
	 * previous value to undo that state's views.
	 */
	private volatile State current = State.START;

	/**
	 * Filled by onProductsQuery and handed to the list adapter, so checkbox changes land in the
	 * same Title objects that the download button reads.
	 */
	private Titles currentTitles = null;
	/**
	 * Last products response as text; when present, startFetch rebuilds the list from it instead
	 * of asking the host to query again.
	 */
	private String jsonString = null;
	private OnActivityFragmentInteraction mListener;

	public DownloadProductsFragment() {
	}

	public static DownloadProductsFragment newInstance() {
		DownloadProductsFragment fragment = new DownloadProductsFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restoring the JSON here, before onCreateView calls startFetch, lets a recreated fragment
		// skip the network round trip.
		if(savedInstanceState != null)
			jsonString = savedInstanceState.getString(BUNDLE_OUT_JSON, null);
		mShortAnimationDuration = getResources().getInteger(
				android.R.integer.config_shortAnimTime);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate( R.layout.activation_fragment_download, container, false);

		recyclerView = (RecyclerView) view.findViewById(R.id.download_files_list);
		recyclerView.setVisibility(View.GONE);

		listContainer = (ViewGroup) view.findViewById(R.id.activation_download_list_container);
		listContainer.setVisibility(View.GONE);

		loadingProgress = (ProgressBar) view.findViewById(R.id.loading_spinner);
		loadingProgressParent = (ViewGroup) loadingProgress.getParent();
		loadingProgressParent.setVisibility(View.GONE);

		// Uses the context stored in onAttach, which runs before onCreateView.
		IconDrawable refreshIcon = new IconDrawable(context, FontAwesomeIcons.fa_refresh)
				.colorRes(R.color.black)
				.actionBarSize();

		retryButton = (Button) view.findViewById(R.id.retry_button);
		retryButton.setCompoundDrawablesWithIntrinsicBounds(null, null, refreshIcon, null);
		retryButton.setVisibility(View.GONE);
		retryButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Clicks in any other state are ignored, so a retry can't start a second query
				// while the spinner is showing.
				if(current == State.FETCH_FAILED)
					startFetch();
			}
		});

		startDownload = (Button) view.findViewById(R.id.activation_download_start_download);
		startDownload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Titles start selected when created, and the ViewHolder checkbox toggles the
				// flag; the host is called only when at least one title is still checked.
				Titles selected = new Titles();
				for(Title title : currentTitles)
					if(title.selected)
						selected.add(title);
				if(selected.size() > 0 && mListener != null)
					mListener.attemptDownload(selected);
			}
		});

		// The enum's toString returns the constant's own name, so valueOf reverses the saved
		// string; without a saved name the view starts from START.
		State newState = State.START;
		if(savedInstanceState != null) {
			String savedState = savedInstanceState.getString(BUNDLE_OUT_STATE);
			if($.notEmpty(savedState))
				newState = State.valueOf(savedState);
		}

		// Applies the restored state's views first; startFetch right after moves on to CHOOSE,
		// NOTHING_TO_CHOOSE or FETCH_NET, depending on whether cached JSON exists.
		updateState(newState);

		startFetch();
		return view;
	}

	/**
	 * If the cached text fails to parse, it is dropped and the method calls itself once more,
	 * which then takes the network branch because jsonString is now null.
	 */
	private void startFetch() {
		if($.notEmpty(jsonString))
			try {
				onProductsQuery(new JSONObject(jsonString));
			} catch (JSONException e) {
				e.printStackTrace();
				jsonString = null;
				startFetch();
			}
		else {
			// The spinner stays visible until onProductsQuery or one of the error callbacks
			// changes the state.
			updateState(State.FETCH_NET);
			if (mListener != null)
				mListener.attemptQueryActivated();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the state name; the JSON is stored only once a response has been received.
		outState.putString(BUNDLE_OUT_STATE, current.toString());
		if($.notEmpty(jsonString))
			outState.putString(BUNDLE_OUT_JSON, jsonString);
	}

	/**
	 * Undoes the previous state's views, then applies the new state's views. Only FETCH_NET's
	 * spinner and FETCH_FAILED's retry button are hidden again, so a list once shown stays
	 * visible.
	 */
	private void updateState(final State newState) {
		State prevState = current;
		current = newState;
		switch (prevState) {
			case START:
				break;
			case FETCH_NET:
				loadingProgressParent.setVisibility(View.GONE);
				break;
			case FETCH_FAILED:
				retryButton.setVisibility(View.GONE);
				break;
			case CHOOSE:
				break;
			case NOTHING_TO_CHOOSE:
				break;
			case SELECTED:
				break;
		}
		switch (newState) {
			case START:
				break;
			case FETCH_NET:
				loadingProgressParent.setVisibility(View.VISIBLE);
				break;
			case FETCH_FAILED:
				retryButton.setVisibility(View.VISIBLE);
				break;
			case CHOOSE:
				// An empty or missing list leaves the view as it is; otherwise the list gets a
				// fresh adapter over currentTitles and fades in from alpha 0 over the platform's
				// short animation time.
				if (currentTitles != null && currentTitles.size() > 0) {
					listContainer.setVisibility(View.VISIBLE);
					recyclerView.setAdapter(new DownloadListAdapter(currentTitles));
					recyclerView.setLayoutManager(new LinearLayoutManager(context));
					recyclerView.setAlpha(0f);
					recyclerView.setVisibility(View.VISIBLE);
					recyclerView.animate().alpha(1f).setDuration(mShortAnimationDuration).setListener(null);
				}
				break;
			case NOTHING_TO_CHOOSE:
				// Tells the host that no file needs downloading.
				mListener.onNoNewDownload();
				break;
			case SELECTED:
				break;
		}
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
	public void onDetach() {
		super.onDetach();
		// Cleared so the fragment keeps no reference to a detached host; startFetch and the
		// download button check mListener for null before calling it.
		context = null;
		mListener = null;
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}

	@Override
	public void onConnectionError(int errorCode) {
		// Only a failure during FETCH_NET changes the state, to FETCH_FAILED, which shows the
		// retry button; the toast is shown in every state.
		switch (current) {
			case START:
				break;
			case FETCH_NET:
				updateState(State.FETCH_FAILED);
				break;
			case FETCH_FAILED:
				break;
			case CHOOSE:
				break;
			case NOTHING_TO_CHOOSE:
				break;
			case SELECTED:
				break;
		}
		Toast.makeText(context, getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onBadResponse(int errorCode) {
		switch(current) {
			case START:
				break;
			case FETCH_NET:
				updateState(State.FETCH_FAILED);
				break;
			case FETCH_FAILED:
				break;
			case CHOOSE:
				break;
			case NOTHING_TO_CHOOSE:
				break;
			case SELECTED:
				break;
		}
		Toast.makeText(context, getString(R.string.connect_bad_response), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Caches the raw response first, then treats each top-level key as a product id whose value
	 * must be a JSON object; a key whose value is not an object raises JSONException and is
	 * skipped.
	 */
	public void onProductsQuery(JSONObject products) {
		jsonString = products.toString();
		Iterator<String> keys = products.keys();
		ArrayList<Product> all = new ArrayList<>();
		while (keys.hasNext()) {
			String pid = keys.next();
			try {
				JSONObject data = products.getJSONObject(pid);
				all.add(new Product(data, pid));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		Activation activation = Activation.Builder(context);

		Titles titles = new Titles();
		for(Product prod : all) {
			// Products for which shouldNewProductBeInstalled returns false are left out entirely.
			if (!CurrentSingleton.getInstance().getCurrent().shouldNewProductBeInstalled(prod.getPid()))
				continue;
			// A product that can't be registered is reported by id in a toast and skipped.
			Product registered = activation.register(prod);
			if(registered == null) {
				Toast.makeText(context, getString(R.string.download_fragment_register_fail)
					+ " " + prod.getPid(), Toast.LENGTH_SHORT).show();
				continue;
			}

			// A file is queued unless all of these hold: a registered entry with the same filename
			// exists, the file is on disk, its version is not newer, its size matches, and its
			// upper-cased MD5 equals the offered hash. checkHash, passed on as the update flag, is
			// true only when an existing local copy is replaced. For example, offered version 4
			// over registered version 3 gives true, while a file with no registered entry is
			// queued with false.
			for(Product.FileItem fileItem : prod.getFiles()) {
				boolean doCheck = true;
				boolean newVersion = false;
				boolean newSize = false;
				boolean checkHash = false;
				String localHash = null;

				Product.FileItem regFileItem = null;
				for (Product.FileItem regItem : registered.getFiles())
					if(regItem.filename.equals(fileItem.filename)) {
						regFileItem = regItem;
						break;
					}

				if (regFileItem != null) {
					// A null result is treated as the file being absent, so the file is queued as
					// new.
					File fileOnDisk = AppBase.getExistingFile(fileItem.getFileWithBase());
					if(fileOnDisk != null) {
						newVersion = (fileItem.version > regFileItem.version);
						newSize = (fileOnDisk.length() != fileItem.size);
						checkHash = (newVersion || newSize);

						// same version and size: only a hash mismatch forces a download
						if (!checkHash) {
							try {
								// A failed or empty hash counts as a mismatch; because of the
								// upper-casing, the offered hash must be upper-case hex to match.
								localHash = MD5.calculateMD5(fileOnDisk);
								if($.notEmpty(localHash))
									localHash = localHash.toUpperCase();
							} catch (Exception e) {
								e.printStackTrace();
							}
							if($.empty(localHash) || !localHash.equals(fileItem.hash))
								checkHash = true;
						}

						if (!checkHash)
							doCheck = false;
					}
				}

				if (doCheck) {
					titles.addFile(fileItem, prod.getPid(), checkHash);
				}
			}
		}
		// Replaces any earlier list; a non-empty list goes to CHOOSE and an empty one to
		// NOTHING_TO_CHOOSE.
		currentTitles = titles;

		if(currentTitles.size() > 0)
			updateState(State.CHOOSE);
		else
			updateState(State.NOTHING_TO_CHOOSE);

	}

	/**
	 * Groups files by their title text with a linear search. A new Title is created selected and
	 * takes the pid of the first file with that title, even if later files with the same title
	 * come from another product.
	 */
	public static class Titles extends ArrayList<Title> {
		public Titles() {super();}

		public void addFile(Product.FileItem fileItem, String pid, boolean newVersion) {
			Title title = null;
			for(Title t : this) {
				if(t.getTitle().equals(fileItem.title)) {
					title = t;
					break;
				}
			}
			if(title == null) {
				title = new Title(fileItem.title, pid);
				this.add(title);
				title.setSelected(true);
			}
			title.addFile(fileItem, newVersion);
		}
	}

	/**
	 * One row of the list: the summed byte size of its files, a selected flag, and an update flag.
	 * The update flag starts true and turns false as soon as any added file is not a replacement;
	 * for example, files added with true and then false leave it false.
	 */
	public static class Title {
		private String title;
		private String pid;
		/**
		 * Stays null until the first addFile call.
		 */
		private ArrayList<Product.FileItem> fileItems = null;
		private long size;
		private boolean update;
		private boolean selected;

		public Title(String title, String pid) {
			this.title = title;
			this.pid = pid;
			this.size = 0;
			this.update = true;
		}

		public String getTitle() {
			return title;
		}

		public String getPid() {
			return pid;
		}

		public ArrayList<Product.FileItem> getFileItems() {
			return fileItems;
		}

		public long getSize() {
			return size;
		}

		public boolean isUpdate() {
			return update;
		}

		public void addFile(Product.FileItem item, boolean newVersion) {
			if(fileItems == null)
				fileItems = new ArrayList<>();
			fileItems.add(item);
			size += item.size;
			if(! newVersion)
				update = false;
		}

		public boolean isSelected() {
			return selected;
		}

		public void setSelected(boolean selected) {
			this.selected = selected;
		}
	}

	/**
	 * Keeps the list reference passed in by updateState, not a copy, so selections made here are
	 * what the download button reads.
	 */
	public class DownloadListAdapter extends RecyclerView.Adapter<DownloadListAdapter.ViewHolder> {

		private ArrayList<Title> titles;

		public DownloadListAdapter(ArrayList<Title> titles) {
			this.titles = titles;
		}

		@Override
		public DownloadListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.activation_download_list_item, parent, false);
			return new ViewHolder(view);
		}

		@Override
		public void onBindViewHolder(final DownloadListAdapter.ViewHolder holder, int position) {
			final Title data = titles.get(position);

			// The holder's data is set before setChecked, since setChecked may fire
			// onCheckedChanged, which writes into the holder's current Title. In the other order,
			// a recycled holder would write into the title it showed before.
			holder.setData(data);
			holder.title.setText(data.title);
			holder.title.setChecked(data.isSelected());
			holder.update.setVisibility(data.update ? View.VISIBLE : View.GONE);

			// Bytes become megabytes rounded up to two decimals. These are shown with two decimals
			// below 3 MB, one below 10 MB and none above. For 5,000,000 bytes, 4.768 rounds up to
			// 4.77 and prints as 4.8 in the default locale's format.
			double mb = (double) data.getSize() / (1024 * 1024);
			mb = Math.ceil( mb * 100.0 ) / 100.0;
			String fmt = "%.0f";
			if (mb < 3.0)
				fmt = "%.2f";
			else if (mb < 10.0)
				fmt = "%.1f";

			holder.filesize.setText(getString(R.string.download_fragment_size, String.format(fmt, mb)));
		}

		@Override
		public int getItemCount() {
			return titles.size();
		}

		public class ViewHolder extends RecyclerView.ViewHolder implements CompoundButton.OnCheckedChangeListener {

			public CheckBox title;
			public TextView filesize;
			public TextView update;
			private Title data;

			public ViewHolder(View itemView) {
				super(itemView);
				title = (CheckBox) itemView.findViewById(R.id.activation_download_list_checkbox);
				filesize = (TextView) itemView.findViewById(R.id.activation_download_list_filesize);
				update = (TextView) itemView.findViewById(R.id.activation_download_list_update);

				title.setOnCheckedChangeListener(this);
			}

			public void setData(Title data) {
				this.data = data;
			}

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				data.setSelected(isChecked);
			}
		}
	}

	/**
	 * Each constant's string equals its own name, which is what lets onCreateView restore it with
	 * valueOf.
	 */
	private enum State {
		START("START"), FETCH_NET("FETCH_NET"), FETCH_FAILED("FETCH_FAILED"),
		CHOOSE("CHOOSE"), NOTHING_TO_CHOOSE("NOTHING_TO_CHOOSE"), SELECTED("SELECTED");

		private final String name;
		State(String name) {
			this.name = name;
		}
		@Override
		public String toString() {
			return this.name;
		}
	}
}
