/*
 * Shows stock master records as rows with a title and an HTML body. The title is the link code or
 * stock code plus the description, and the body lists pack size, units, a price and a colour-coded
 * on-hand figure. Row taps go to one listener and taps on the row's Info button go to another. The
 * VAT indicator, fixed at construction, chooses the exclusive or inclusive price for every row.
 * onBindViewHolder builds the body with a StringBuilder and renders it through Utils.fromHtml, and
 * each click handler catches exceptions from its listener.
 */
package com.solrinix.gendopicking.view.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solrinix.gendopicking.R;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.StkMaster;

import java.util.List;

public class RecyclerStockSelAdapter extends RecyclerView.Adapter<RecyclerStockSelAdapter.CustomViewHolder> {

    private ClickListener clickListener;
    private ViewListener viewListener;
    private final List<StkMaster> feedItemList;
    /**
     * "E", in any case, selects the Excl price; every other value selects Incl.
     */
    private final String VAT_Indicator;


    public RecyclerStockSelAdapter(List<StkMaster> feedItemList, String VAT_Indicator) {
        this.feedItemList = feedItemList;
        this.VAT_Indicator=VAT_Indicator;
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflate the layout, initialize the View Holder
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.select_item_button, null);
        // The row is inflated without a parent, so width and height are set here to full width and
        // content height.
        view.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        return new CustomViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CustomViewHolder holder, final int position) {
        try{
            StkMaster masterFile= feedItemList.get(position);
            String label=masterFile.StockCode;
            // A non-empty link code replaces the stock code in the title.
            if(!masterFile.LinkCode.isEmpty()){
                label=masterFile.LinkCode;
            }
            // The body reads "Size. <b>pack</b><br>Units. <b>units</b><br/>Price. <b>price</b>",
            // followed by the on-hand line.
            StringBuilder desTxt=new StringBuilder("Size. <b>");
            desTxt.append(masterFile.PackSize);
            desTxt.append("</b><br>Units. <b>");
            desTxt.append(masterFile.Units);
            desTxt.append("</b><br/>");
            if(VAT_Indicator.equalsIgnoreCase("E")){
                desTxt.append("Price. <b>");
                // The price is formatted with the record's own SellDecimal, so decimal places can
                // differ from row to row.
                desTxt.append(Utils.formatDecimal(masterFile.Excl ,masterFile.SellDecimal));
                desTxt.append("</b>");
            }else {
                desTxt.append("Price. <b>");
                desTxt.append(Utils.formatDecimal(masterFile.Incl ,masterFile.SellDecimal));
                desTxt.append("</b>");
            }
            // Stock on hand colour: green when positive, red when negative, blue when zero
            int OnHand= (int) Math.ceil(masterFile.OnHand);
            String color="#0000ff";
            if(OnHand>0){
                color="#00ff00";
            }else if(OnHand<0){
                color="#ff0000";
            }
            // The rounded on-hand count is printed as "** [count] **" in the chosen colour,
            // formatted by Utils.formatWeight.
            desTxt.append("<br><strong><font color=");
            desTxt.append(color);
            desTxt.append(" size=2>**");
            desTxt.append( " [");
            desTxt.append(Utils.formatWeight(OnHand));
            desTxt.append("] **</font>");
            desTxt.append(" </strong>");
            holder.edtBody.setText(Utils.fromHtml(desTxt.toString()));
            // The title is the chosen code followed by the description in bold.
            holder.edtTitle.setText(Utils.fromHtml(label + " - <b>" + masterFile.Description1 + "<b>"));
            Button theBtn=holder.btnSelect;
            // The icon and "Info" text are set again on every bind, so a recycled row always shows
            // the same button.
            theBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.info_48px, 0, 0);
            theBtn.setText("Info");

            // A row tap goes to clickListener with the bound position, and any exception it throws
            // is caught and not rethrown.
            holder.itemView.setOnClickListener(view -> {
                try {
                    clickListener.onItemClick(view, position);
                } catch (Exception e) {
                    e.fillInStackTrace();
                }
            });
            // A tap on the Info button goes to viewListener instead of clickListener.
            holder.btnSelect.setOnClickListener(view -> {
                try{
                    viewListener.onItemView(view,position);
                }catch (Exception e) {
                    e.fillInStackTrace();
                }
            });
        }catch (Exception ex){
            // A failure partway through leaves the later views untouched, so a recycled holder can
            // keep text from its previous record.
            ex.fillInStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty.
        return (null != feedItemList ? feedItemList.size() : 0);
    }

    public void setOnClickListner(ClickListener clickListner) {
        this.clickListener = clickListner;
    }

    public void setOnViewListner(ViewListener viewListner) {
        this.viewListener = viewListner;
    }

    /**
     * Holds the title, body and button views, looked up once per inflated row.
     */
    public static class CustomViewHolder extends RecyclerView.ViewHolder{

        protected TextView edtTitle;
        protected TextView edtBody;
        protected Button btnSelect;

        public CustomViewHolder(View view) {
            super(view);
            this.edtTitle = view.findViewById(R.id.txtTitle);
            this.edtBody =view.findViewById(R.id.txtBody);
            this.btnSelect=view.findViewById(R.id.btnSelect);
        }
    }

    public interface ClickListener {
        void onItemClick(View v, int position);
    }
    public interface ViewListener {
        void onItemView(View v, int position);
    }
}
