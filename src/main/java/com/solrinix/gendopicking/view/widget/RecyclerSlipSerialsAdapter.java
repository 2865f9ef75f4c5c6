/*
 * Turns a list of pick-slip serial records into rows that show the serial number and either the
 * link code or the stock code. Row taps and delete-button taps are handed, with the row position,
 * to listeners the caller sets. onCreateViewHolder inflates a row and the holder looks up its
 * three views once. onBindViewHolder reads the record at the position and posts the text and click
 * wiring to the main looper. Each click handler reads its listener field at tap time, so the
 * setters only need to run before the first tap.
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
import com.solrinix.genesis_core.model.ORDPickSlipSerials;

import java.util.List;

public class RecyclerSlipSerialsAdapter extends RecyclerView.Adapter<RecyclerSlipSerialsAdapter.CustomViewHolder> {

    private  DeleteClickListener deleteClickListener;
    private  EditClickListener editClickListener;
    /**
     * The caller's list is kept as given, and positions index straight into it.
     */
    private final List<ORDPickSlipSerials> feedItemList;
    private final Context mContext;
    String APPID="";
    String MODULE="";
    String USERCODE="";

    /**
     * Keeps the list reference and the three identifier strings exactly as passed, with no checks.
     */
    public RecyclerSlipSerialsAdapter(final Context context, final List<ORDPickSlipSerials> feedItemList,String APPID,String MODULE,String USERCODE) {
        this.feedItemList = feedItemList;
        this.mContext = context;
        this.APPID=APPID;
        this.MODULE=MODULE;
        this.USERCODE=USERCODE;


    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflate the layout, initialize the View Holder
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.trolley_item_serial, null);
        // The row is inflated with a null parent, so the root layout's own size attributes are not
        // applied; these params make each row full width and as tall as its content.
        view.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        return new CustomViewHolder(view);

    }

    @Override
    public void onBindViewHolder(final CustomViewHolder customViewHolder, final int position) {
        try{
            // The serial is read now, inside the try; the row is filled only when the posted
            // runnable runs, not during this call.
            ORDPickSlipSerials serial = feedItemList.get(position);
            Handler mainHandler = new Handler(Looper.getMainLooper());

            // Bind on the main thread; the link code is shown in place of the stock code when present
            Runnable myRunnable = () -> {
                String label = serial.StockCode;
                // Example: StockCode "A100" with an empty LinkCode shows "A100", while LinkCode
                // "L7" shows "L7".
                if(!serial.LinkCode.isEmpty()) {
                    label = serial.LinkCode;
                }
                customViewHolder.txtSubDesc.setText(Utils.fromHtml(serial.SerialNo));
                customViewHolder.edtDesc.setText(Utils.fromHtml(label));
                // Both listeners receive the position captured when this bind ran.
                customViewHolder.btnDelete.setOnClickListener(view -> deleteClickListener.onItemClick(view,position));
                customViewHolder.itemView.setOnClickListener(view -> editClickListener.onItemClick(view,position));
            };
            mainHandler.post(myRunnable);
        }catch (Exception ex) {
            ex.fillInStackTrace();
            Toast.makeText(mContext, "Error:" + ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the list shows no rows.
        return (null != feedItemList ? feedItemList.size() : 0);
    }

    public void setOnEditClickListner(EditClickListener editClickListner) {
        this.editClickListener = editClickListner;
    }

    public void setOnDeleteClickListner(DeleteClickListener deleteClickListner) {
        this.deleteClickListener = deleteClickListner;
    }

    /**
     * Holds the row's views, found by id once per inflated row; edtDesc is bound to R.id.txtDesc.
     */
    public static class CustomViewHolder extends RecyclerView.ViewHolder {
        TextView edtDesc;
        TextView txtSubDesc;
        Button btnDelete;
        CustomViewHolder(View view) {
            super(view);
            this.edtDesc = view.findViewById(R.id.txtDesc);
            this.txtSubDesc=view.findViewById(R.id.txtSubDesc);
            this.btnDelete=view.findViewById(R.id.btnDelete);

        }
    }

    public interface EditClickListener {
        void onItemClick(View v, int position);
    }
    public interface DeleteClickListener {
        void onItemClick(View v, int position);
    }
}
