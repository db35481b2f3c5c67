// Stand-in for RealmRecyclerView: base view holder of RealmBasedRecyclerViewAdapter, written for this project;
// not the real library.
package io.realm;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class RealmViewHolder extends RecyclerView.ViewHolder {
    public RealmViewHolder(View itemView) {
        super(itemView);
    }
}
