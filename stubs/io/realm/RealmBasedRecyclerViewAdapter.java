// Stand-in for RealmRecyclerView: a RecyclerView adapter over RealmResults, one row per result, written for this
// project; not the real library.
package io.realm;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

public abstract class RealmBasedRecyclerViewAdapter<T extends RealmModel, VH extends RealmViewHolder>
        extends RecyclerView.Adapter<VH> {
    protected LayoutInflater inflater;
    protected RealmResults<T> realmResults;

    // The results are shown as given; the update and animation options are taken and not used.
    public RealmBasedRecyclerViewAdapter(Context context, RealmResults<T> realmResults, boolean automaticUpdate,
                                         boolean animateResults, String animateExtraColumnName) {
        this.inflater = LayoutInflater.from(context);
        this.realmResults = realmResults;
    }

    public abstract VH onCreateRealmViewHolder(ViewGroup viewGroup, int viewType);

    public abstract void onBindRealmViewHolder(VH holder, int position);

    @Override
    public VH onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return onCreateRealmViewHolder(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        onBindRealmViewHolder(holder, position);
    }

    @Override
    public int getItemCount() {
        return realmResults == null ? 0 : realmResults.size();
    }
}
