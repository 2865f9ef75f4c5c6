/*
 * Lists CodeMaster entries as tappable rows, each showing the bold Code followed by its
 * Description, and reports taps to a listener the caller sets. The RecyclerView creates a holder
 * per visible row in onCreateViewHolder and fills it in onBindViewHolder. setOnClickListner must
 * be called before any row is tapped, because the row's click handler calls the listener directly.
 */
package com.solrinix.gendopicking.view.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solrinix.gendopicking.R;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.CodeMaster;

import java.util.List;

public class RecyclerCodeMasterSelAdapter 
        extends RecyclerView.Adapter<RecyclerCodeMasterSelAdapter.CustomViewHolder> {
    private final List<CodeMaster> feedItemList;
    private RecyclerCodeMasterSelAdapter.ClickListener clickListener;

    public RecyclerCodeMasterSelAdapter(List<CodeMaster> feedItemList) {

        this.feedItemList = feedItemList;
    }

    @Override
    public RecyclerCodeMasterSelAdapter.CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // The view is inflated without a parent, so the root's layout parameters from XML are not
        // applied; the next line sets full width and content height instead.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.select_item_title,null);
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return new RecyclerCodeMasterSelAdapter.CustomViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerCodeMasterSelAdapter.CustomViewHolder customViewHolder, final int position) {
        try {
            final CodeMaster codeMaster = feedItemList.get(position);
            // For code "A1" and description "Red", the row shows A1 in bold, then " - Red".
            customViewHolder.edtTitle.setText(Utils.fromHtml("<b>" + codeMaster.Code + "</b> - " + codeMaster.Description));
            // The listener receives the position as it was when this row was bound.
            customViewHolder.itemView.setOnClickListener(v -> clickListener.onItemClick(v,position));
        } catch (Exception e) {
            e.fillInStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty rather than failing.
        return (null != feedItemList ? feedItemList.size() : 0);
    }

    public static class CustomViewHolder extends RecyclerView.ViewHolder {
        protected TextView edtTitle;

        public CustomViewHolder(View customView) {
            super(customView);
            this.edtTitle = customView.findViewById(R.id.txtTitle);
        }
    }

    public void setOnClickListner(RecyclerCodeMasterSelAdapter.ClickListener clickListener) {
        this.clickListener = clickListener;
    }


    public interface ClickListener {
        void onItemClick(View v, int position);
    }
}
