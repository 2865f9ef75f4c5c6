/*
 * Shows the lines of a document as coloured rows. For each DOCDetails entry it builds HTML text
 * for the ordered, invoiced and balance quantities, a code-and-description line with an optional
 * barcode, and the picked quantity. Rows whose balance equals the picked quantity turn green, and
 * all others turn yellow. Row content is written in a task posted to the main looper from
 * onBindViewHolder. Edit and delete taps go, with the bound position, to listeners set through the
 * two setters.
 */
package com.solrinix.gendopicking.view.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.solrinix.gendopicking.R;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.DOCDetails;

import java.util.List;

public class RecyclerDOCDetailsAdapter extends RecyclerView.Adapter<RecyclerDOCDetailsAdapter.CustomViewHolder> {
    private final List<DOCDetails> feedItemList;
    private EditClickListener editClickListener;
    private DeleteClickListener deleteClickListener;
    /**
     * Used for resource colours and for the error toast.
     */
    private final Context mContext;

    public RecyclerDOCDetailsAdapter(Context context, List<DOCDetails> feedItemList) {

        this.feedItemList = feedItemList;
        this.mContext = context;
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.trolley_item_till,null);
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return new CustomViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CustomViewHolder customViewHolder, final int position) {
        try {
            // Both buttons are hidden at bind time and again in the posted task, so the row never
            // shows them.
            customViewHolder.btnDelete.setVisibility(View.GONE);
            customViewHolder.btnEdit.setVisibility(View.GONE);
            // The line is read now; row content is filled on a later pass of the main looper, so
            // until then the holder still shows its previous item. The surrounding try covers the
            // read and the posting, not the code that runs inside the block.
            DOCDetails dd = feedItemList.get(position);
            new Handler(Looper.getMainLooper()).post(() -> {
                // Each quantity is rounded to the nearest whole number, so 2.5 shows as 3 and 2.4
                // shows as 2.
                String Qty = "Order Quantity <b>" + Math.round(dd.QUANTITY) + "</b>";
                Qty += "<br/>Invoiced Quantity <b>" + Math.round(dd.QTYINVOICE) + "</b>";
                Qty += "<br/>Balance Quantity <b>" + Math.round(dd.QTYBALANCE) + "</b>";
                // When a link code is present, it is shown in place of the stock code.
                String showStockCode = dd.STOCKCODE;
                if (!dd.LINKCODE.isEmpty())
                    showStockCode =  dd.LINKCODE ;

                customViewHolder.edtQty.setText(Utils.fromHtml(Qty));

                StringBuilder desc = new StringBuilder("<b>" + showStockCode + "</b> - " + dd.DESCRIPTION1.trim());
                if (!dd.BARCODE.isEmpty()) {
                    desc.append("<br>BARCODE:<b>").append(dd.BARCODE).append("</b>");
                }
                if (!"".isEmpty()) {
                    desc.append("<br>");
                }
                customViewHolder.edtDesc.setText(Utils.fromHtml(desc.toString()));
                // The picked quantity goes in the field held as edtCost, formatted by
                // Utils.formatDecimal.
                customViewHolder.edtCost.setText(Utils.fromHtml(Utils.formatDecimal(dd.PickQty)));
                // Each listener receives the position captured at bind time; its setter must have
                // run before its button is tapped.
                customViewHolder.btnDelete.setOnClickListener(v -> deleteClickListener.onItemClick(v,position));
                customViewHolder.btnDelete.setVisibility(View.GONE);
                customViewHolder.btnEdit.setVisibility(View.GONE);
                customViewHolder.btnEdit.setOnClickListener(v -> editClickListener.onItemClick(v,position));

                // With a balance of 5 and 5 picked, the difference is 0 and the row is green; with
                // 3 picked it is yellow. The text is black in both cases.
                if (dd.QTYBALANCE - dd.PickQty == 0) {
                    customViewHolder.itemView.setBackgroundColor(mContext.getResources().getColor(R.color.colorGreenLight));
                    customViewHolder.edtDesc.setTextColor(mContext.getResources().getColor(R.color.colorBlack));
                    customViewHolder.edtCost.setTextColor(mContext.getResources().getColor(R.color.colorBlack));
                    customViewHolder.edtQty.setTextColor(mContext.getResources().getColor(R.color.colorBlack));
                } else {
                    customViewHolder.itemView.setBackgroundColor(mContext.getResources().getColor(R.color.colorYellow));
                    customViewHolder.edtDesc.setTextColor(mContext.getResources().getColor(R.color.colorBlack));
                    customViewHolder.edtCost.setTextColor(mContext.getResources().getColor(R.color.colorBlack));
                    customViewHolder.edtQty.setTextColor(mContext.getResources().getColor(R.color.colorBlack));
                }
            });

        } catch (Exception e) {
            e.fillInStackTrace();
            // Errors from reading the line or posting the task are shown to the user as a long
            // toast with the exception message.
            Toast.makeText(mContext, "Error:"+ e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return (null != feedItemList ? feedItemList.size() : 0);
    }

    /**
     * Holds the row's three text fields and two buttons, looked up once when the row view is
     * created.
     */
    public static class CustomViewHolder extends RecyclerView.ViewHolder {
        TextView edtCost;
        TextView edtDesc;
        TextView edtQty;
        Button btnDelete;
        Button btnEdit;

        CustomViewHolder(View customView) {
            super(customView);
            edtCost = customView.findViewById(R.id.txtCost);
            edtDesc = customView.findViewById(R.id.txtDesc);
            edtQty = customView.findViewById(R.id.txtQty);
            btnDelete = customView.findViewById(R.id.btnDelete);
            btnEdit = customView.findViewById(R.id.btnEdit);
        }
    }

    public void setOnEditClickListner(EditClickListener editClickListener) {
        this.editClickListener = editClickListener;
    }

    public void setOnDeleteClickListner(DeleteClickListener deleteClickListener) {
        this.deleteClickListener = deleteClickListener;
    }


    public interface EditClickListener {
        void onItemClick(View v,int position);
    }

    public interface DeleteClickListener {
        void onItemClick(View v,int position);
    }
}
