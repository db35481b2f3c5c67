/*
 * Supplies the choose page of the download flow: it inflates the layout, wires the action button
 * to start the download through the inherited host reference main, and shows a data checkbox that
 * cannot be unchecked. The checkbox label carries the total download size that FetchingFragment
 * stores as "total_size" in the "settings" preferences after a getbought response.
 */
package ir.sybevio;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import ir.sybevio.dolphinenglishdic.DownloadFragmentBase;
import ir.sybevio.germandic.R;

public class DownloadFragment extends DownloadFragmentBase {

    private CheckBox dbChoose;


    /**
     * The page number is stored in the argument bundle under "page".
     */
    public static DownloadFragment newInstance(int page)
    {
        DownloadFragment fragment = new DownloadFragment();
        Bundle args = new Bundle();
        args.putInt("page", page);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    protected View inflateChoosePage(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.download_choose2, container, false);
        actionButton = (Button) view.findViewById(R.id.action_button);
        actionButton.setOnClickListener(chosenClicked);

        dbChoose = (CheckBox) view.findViewById(R.id.choose_data);
        // Unchecking immediately sets the box back, so the data item always stays selected.
        dbChoose.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked)
                    dbChoose.setChecked(true);
            }
        });

        SharedPreferences settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        if (settings != null)
        {
            // Falls back to 0 when no getbought response has stored a size yet.
            long totalSize = settings.getLong("total_size", 0);
            dbChoose.setText(getString(R.string.choose_data_item, getSize(totalSize)));
        }

        return view;
    }



    /**
     * The dialog reports a failed login to the host whichever button is pressed.
     */
    private void showError()
    {
        new MaterialDialog.Builder(main)
                .title("خطا")
                .content("خطا در لیست فایلها")
                .onAny(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        main.onLoginUnsuccessful();
                    }
                })
            .build()
            .show();
    }

    /**
     * The download only starts while the host reference main is set.
     */
    View.OnClickListener chosenClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (main != null)
                main.startDownload();
        }
    };
}
