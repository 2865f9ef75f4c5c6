/*
 * Lists pick-slip headers as selectable cards, using the same card layout as the document header
 * list. The title is the slip number. The body is HTML built from the type, document number,
 * status, the creation, closing and import stamps, the branch and the picker. A tap calls the
 * listener set through setOnClickListner with the bound position, so that listener must be in
 * place before a card is tapped.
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
import com.solrinix.genesis_core.model.ORDPickSlipHdr;

import java.util.List;

public class RecyclerSlipHDRSelAdapter 
        extends RecyclerView.Adapter<RecyclerSlipHDRSelAdapter.CustomViewHolder> {
    private final List<ORDPickSlipHdr> feedItemList;
    private ClickListener clickListener;

    public RecyclerSlipHDRSelAdapter(List<ORDPickSlipHdr> feedItemList) {

        this.feedItemList = feedItemList;
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // The view is inflated without a parent, and the layout parameters set next make the card
        // full width with content height.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.select_card,null);
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return new CustomViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CustomViewHolder customViewHolder, final int position) {
        try {
            ORDPickSlipHdr ps = feedItemList.get(position);

            String Title = String.valueOf(ps.PickSlipNo);
            StringBuilder Body = new StringBuilder();

            // Known type codes map to labels; any other code appears as it stands.
            switch (ps.TxTp) {
                case "DEBSOR":
                    Body.append("Type. <b>SALES ORDER</b><br>");
                    break;
                case "DEBQOT":
                    Body.append("Type. <b>QUOTATION</b><br>");
                    break;
                case "DEBQOD":
                    Body.append("Type. <b>DELIVERY ORDER</b><br>");
                    break;
                default:
                    Body.append("Type. <b>").append(ps.TxTp).append("</b><br>");
                    break;
            }

            if (!ps.DocNo.isEmpty())  Body.append("Doc No. <b>").append(ps.DocNo).append("</b><br>");

            // This status mapping differs from the document header list: here "5" reads CLOSED and
            // "9" reads INVOICED, and any other code adds no line.
            switch (ps.Status) {
                case "0":
                    Body.append("Status. <b>OPEN</b><br>");
                    break;
                case "5":
                    Body.append("Status. <b>CLOSED</b><br>");
                    break;
                case "9":
                    Body.append("Status. <b>INVOICED</b><br>");
                    break;
            }


            // Creation is always shown as date, time and user, in the form "date time | user". The
            // closing and import lines follow only when their date is not empty.
            Body.append("Create Time <b>").append(ps.CreateDate).append(" ").append(ps.CreateTime).append(" | ").append(ps.CreateUser).append("</b><br>");
            if (!ps.CloseDate.isEmpty()) {
                Body.append("Close Time <b>").append(ps.CloseDate).append(" ").append(ps.CloseTime).append(" | ").append(ps.CloseUser).append("</b><br>");
            }
            if (!ps.ImportDate.isEmpty()) {
                Body.append("Import Time <b>").append(ps.ImportDate).append(" ").append(ps.ImportTime).append(" | ").append(ps.ImportUser).append("</b><br>");
            }
            if (!ps.Branch.isEmpty())  Body.append("Branch <b>").append(ps.Branch).append("</b><br>");
            // The picker line is always added, even when the value is empty.
            Body.append("Picker <b>").append(ps.Picker).append("</b><br>");
            // Text is set only after the body is complete, so any exception leaves the card's
            // earlier text and listener unchanged.
            customViewHolder.edtBody.setText((Utils.fromHtml(Body.toString())));
            customViewHolder.edtTitle.setText(Utils.fromHtml("NO: <b>" + Title + "<b>"));
            customViewHolder.itemView.setOnClickListener(v -> clickListener.onItemClick(v,position));
        } catch (Exception e) {
            e.fillInStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return (null != feedItemList ? feedItemList.size() : 0);
    }

    /**
     * Holds the title and body text views found in the shared card layout.
     */
    public static class CustomViewHolder extends RecyclerView.ViewHolder {
        protected TextView edtBody;
        protected TextView edtTitle;

        public CustomViewHolder(View customView) {
            super(customView);
            this.edtTitle = customView.findViewById(R.id.txtTitle);
            this.edtBody = customView.findViewById(R.id.txtBody);
        }
    }

    public void setOnClickListner(ClickListener clickListener){
        this.clickListener = clickListener;
    }

    public interface ClickListener {
        void onItemClick(View v, int position);
    }
}
