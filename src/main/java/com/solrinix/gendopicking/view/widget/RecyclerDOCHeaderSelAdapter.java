/*
 * Lists DOCHeader records as selectable cards. The title shows the document number. The body is an
 * HTML block built line by line from the header's type, the optional branch, account, name and
 * reference, the status, the transaction date and time, and the detail line count. Taps go to the
 * listener set through setOnClickListner together with the bound position, so the listener must be
 * set before a card is tapped.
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
import com.solrinix.genesis_core.model.DOCHeader;

import java.util.List;

public class RecyclerDOCHeaderSelAdapter 
        extends RecyclerView.Adapter<RecyclerDOCHeaderSelAdapter.CustomViewHolder> {
    private final List<DOCHeader> feedItemList;
    private ClickListener clickListener;

    public RecyclerDOCHeaderSelAdapter(List<DOCHeader> feedItemList) {

        this.feedItemList = feedItemList;
    }

    @Override
    public RecyclerDOCHeaderSelAdapter.CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // The view is inflated with no parent, so the next line supplies full-width,
        // content-height layout parameters.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.select_card,null);
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return new RecyclerDOCHeaderSelAdapter.CustomViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerDOCHeaderSelAdapter.CustomViewHolder customViewHolder, final int position) {
        try {
            DOCHeader dh = feedItemList.get(position);
            String Title = dh.DOCNO;
            StringBuilder Body = new StringBuilder();

            // The three known type codes get a readable label; any other code is shown as it
            // stands, in bold.
            switch (dh.TXTP) {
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
                    Body.append("Type. <b>").append(dh.TXTP).append("</b><br>");
                    break;
            }

            // Each of these four lines is added only when its field is not empty. A null field
            // throws, which ends the bind and leaves the card as it was.
            if (!dh.BRANCH.isEmpty())  Body.append("Branch <b>").append(dh.BRANCH).append("</b><br>");
            if (!dh.ACCOUNT.isEmpty())  Body.append("Account <b>").append(dh.ACCOUNT).append("</b><br>");
            if (!dh.NAME.isEmpty())  Body.append("Name <b>").append(dh.NAME).append("</b><br>");
            if (!dh.REFERENCE.isEmpty())  Body.append("Doc Ref. <b>").append(dh.REFERENCE).append("</b><br>");

            // Status codes outside the six listed, such as "4", add no status line at all.
            switch (dh.STATUS) {
                case "0":
                    Body.append("Status. <b>OPEN</b><br>");
                    break;
                case "1":
                    Body.append("Status. <b>READY TO PICK</b><br>");
                    break;
                case "2":
                    Body.append("Status. <b>PICKING</b><br>");
                    break;
                case "3":
                    Body.append("Status. <b>INVOICING</b><br>");
                    break;
                case "5":
                    Body.append("Status. <b>PARTIAL INV.</b><br>");
                    break;
                case "9":
                    Body.append("Status. <b>CLOSED</b><br>");
                    break;
            }
            // Date and time are joined with a single space inside one bold span.
            Body.append("Time <b>").append(dh.TRANDATE).append(" ").append(dh.TRANTIME).append("</b><br>");
            Body.append("Lines <b>");
            Body.append(dh.DETAILLINES).append("</b><br>");
            // The body and title are set only after the whole body is built, so an exception while
            // building leaves the card's previous text in place.
            customViewHolder.edtBody.setText((Utils.fromHtml(Body.toString())));
            customViewHolder.edtTitle.setText((Utils.fromHtml("NO: <b>" + Title + "<b>")));
            // The listener gets the position captured when this card was bound.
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
     * Holds the title and body text views, looked up once for each created card.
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
