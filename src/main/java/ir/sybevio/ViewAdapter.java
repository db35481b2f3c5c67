/*
 * Adapts Realm query results to a RecyclerView list that shows either German entries (DicItem) or
 * Persian entries (DicFaToDe). The constructor decides the mode once from the type of the first
 * result, and that mode selects the row layout and which views each holder looks up. onBind fills
 * text, tag, color and button visibility for each row. Click listeners climb the view tree to find
 * the row's word TextView and pass it to the owning MainListFragment, held through a weak
 * reference.
 */
package ir.sybevio;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.realm.RealmBasedRecyclerViewAdapter;
import io.realm.RealmModel;
import io.realm.RealmResults;
import io.realm.RealmViewHolder;

import ir.sybevio.database.DicFaToDe;
import ir.sybevio.database.DicItem;
import ir.sybevio.dolphinenglishdic.MainListFragment;
import ir.sybevio.dolphinenglishdic.MyApp;
import ir.sybevio.germandic.R;
import ir.sybevio.inside.sharedlibs.$;
import ir.sybevio.models.AudioItem;

import java.lang.ref.WeakReference;

public class ViewAdapter<T extends RealmModel> extends RealmBasedRecyclerViewAdapter<T, RealmViewHolder> {
	/**
	 * Resolved once from resources; setPremium picks one of them per row.
	 */
	private int normalColor, premiumColor;
	/**
	 * A weak reference lets the fragment be collected while the adapter is alive, so getMainList
	 * may return null and callers check it.
	 */
	private WeakReference<MainListFragment> mainListFragmentWeakReference;
	private boolean isFarsiToGerman;

	public ViewAdapter(
			Context context,
			MainListFragment mainListFragment,
			RealmResults<T> realmResults,
			boolean automaticUpdate,
			boolean animateResults,
			String animateExtraColumnName) {
		super(context, realmResults, automaticUpdate, animateResults, animateExtraColumnName);
		mainListFragmentWeakReference = new WeakReference<>(mainListFragment);
		Resources resources = context.getResources();
		normalColor = resources.getColor(R.color.main_text);
		premiumColor = resources.getColor(R.color.main_text_premium);
		// Empty results leave isFarsiToGerman false, so the German layout is used. The mode is
		// never recomputed when the results change.
		if ( ! realmResults.isEmpty() )
			isFarsiToGerman = (realmResults.get(0) instanceof DicFaToDe );
	}
	public MainListFragment getMainList() {
		return mainListFragmentWeakReference == null ? null : mainListFragmentWeakReference.get();
	}

	public class ViewHolder extends RealmViewHolder {
		public RelativeLayout container;
		public TextView item, meta;
		public Button button, talkButton, robotTalkButton;

		ViewHolder(RelativeLayout container) {
			super(container);
			this.container = container;
			this.item = (TextView) container.findViewById(R.id.item);
			this.button = (Button) container.findViewById(R.id.button);
			// meta and both talk buttons are only looked up in German mode, while onBind uses them
			// for DicItem rows, so DicItem rows need German mode.
			if ( ! isFarsiToGerman ) {
				this.meta = (TextView) container.findViewById(R.id.row_meta);
				talkButton = (Button) container.findViewById(R.id.talk);
				robotTalkButton = (Button) container.findViewById(R.id.talk_robot);
				this.talkButton.setOnClickListener(talkClick);
				robotTalkButton.setOnClickListener(robotTalkClick);
			}
			this.item.setTypeface(MyApp.font);
			this.button.setOnClickListener(onWordClick);
		}

		void setPremium(boolean premium) {
			item.setTextColor(premium ? premiumColor : normalColor);
		}
	}

	@Override
	public ViewHolder onCreateRealmViewHolder(ViewGroup viewGroup, int viewType) {
		int layout = isFarsiToGerman ? R.layout.row_farsi : R.layout.row;
		View v = inflater.inflate(layout, viewGroup, false);
		return new ViewHolder((RelativeLayout) v);
	}

	@Override
	public void onBindRealmViewHolder(RealmViewHolder realmViewHolder, int position) {
		final ViewHolder holder = (ViewHolder) realmViewHolder;
		T obj = realmResults.get(position);
		if ( obj instanceof DicItem ) {
			DicItem item = (DicItem) obj;
			holder.item.setText(item.getWord());
			// The tag carries the entry id on the item TextView that onWordClick hands to the
			// fragment.
			holder.item.setTag(item.getID());
			holder.meta.setText(item.getMetas());
			holder.setPremium(item.isPremium());
			ViewGroup parent = (ViewGroup) holder.talkButton.getParent();
			String voice = item.getVoice();
			// Exactly one talk button's container is shown: the recorded-voice button when a voice
			// filename exists, otherwise the robot-voice button.
			parent.setVisibility($.notEmpty(voice) ? View.VISIBLE : View.GONE);
			parent = (ViewGroup) holder.robotTalkButton.getParent();
			parent.setVisibility($.notEmpty(voice) ? View.GONE : View.VISIBLE);
		}
		else if( obj instanceof DicFaToDe ) {
			DicFaToDe item = (DicFaToDe) obj;
			holder.item.setTag(item.getID());
			holder.item.setText(item.getPersian());
		}
	}

	private View.OnClickListener onWordClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The word button and the item TextView share the same parent in the row layout.
			ViewGroup parent = (ViewGroup) v.getParent();
			MainListFragment frag = getMainList();
			if(frag != null) {
				frag.onWordClick((TextView) parent.findViewById(R.id.item));
			}
		}
	};
	private View.OnClickListener talkClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The talk button sits three levels below the view that holds the item TextView. The
			// word's displayed text is what gets played.
			ViewGroup parent = (ViewGroup) v.getParent().getParent().getParent();
			TextView tv = (TextView) parent.findViewById(R.id.item);
			String wordText = tv.getText().toString();
			MainListFragment frag = getMainList();
			if(frag != null)
				frag.playSound(new AudioItem(wordText, true));
		}
	};
	private View.OnClickListener robotTalkClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Uses the same three-level climb as talkClick, but sends the text to speech synthesis
			// instead of recorded audio.
			ViewGroup parent = (ViewGroup) v.getParent().getParent().getParent();
			TextView wordView = (TextView) parent.findViewById(R.id.item);
			MainListFragment frag = getMainList();
			if(frag != null)
				frag.speak(wordView.getText().toString());
		}
	};
}
