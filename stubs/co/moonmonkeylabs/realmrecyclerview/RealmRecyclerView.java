// Stand-in for RealmRecyclerView: a frame holding a vertical RecyclerView, written for this project; not the
// real library.
package co.moonmonkeylabs.realmrecyclerview;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import io.realm.RealmBasedRecyclerViewAdapter;

public class RealmRecyclerView extends FrameLayout {
    private final RecyclerView recyclerView;

    public RealmRecyclerView(Context context) {
        this(context, null);
    }

    public RealmRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        recyclerView = new RecyclerView(context);
        // The layout is always a vertical list here, since the XML attributes are ignored; the
        // library picks the layout manager from its attributes.
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        addView(recyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public RecyclerView getRecycleView() {
        return recyclerView;
    }

    public void setAdapter(RealmBasedRecyclerViewAdapter adapter) {
        recyclerView.setAdapter(adapter);
    }
}
