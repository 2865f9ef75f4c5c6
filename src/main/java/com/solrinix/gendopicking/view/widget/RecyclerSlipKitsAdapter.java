/*
 * Shows the component items of one kit line as RecyclerView rows and turns quantity entry on a row
 * into onUpdateClick calls on the listener the screen sets. Each bind fills a row from a
 * TempKitItem and colours the target quantity by whether the captured quantity matches it. It also
 * wires Enter, Done and the +/- buttons to work out a new quantity from the field text. The
 * adapter never changes an item's quantities itself: the screen applies them and hands the changed
 * item back through updateItem, which replaces it in the same list the constructor received.
 */
package com.solrinix.gendopicking.view.widget;

import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.solrinix.gendopicking.R;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.TempKitItem;

import java.util.List;
import java.util.Objects;

/**
 * Binds the component items of one kit line to rows that show the quantity needed, the
 * description and the captured quantity, which can be typed or stepped with +/-.
 */
public class RecyclerSlipKitsAdapter extends RecyclerView.Adapter<RecyclerSlipKitsAdapter.CustomViewHolder> {

    private static final String TAG = "RecyclerSlipKitsAdapter";
    /**
     * The caller's list is kept, not copied, so updateItem changes it for the caller as well.
     */
    private final List<TempKitItem> feedItemList;
    private final Context mContext;
    /**
     * Set by setOnItemClickListener. The description, target quantity, edit and delete clicks skip
     * the call when it is null.
     */
    private ItemClickListener itemClickListener;
    private boolean validate_before_edit = false;

    public RecyclerSlipKitsAdapter(Context context, List<TempKitItem> feedItemList) {
        this.feedItemList = feedItemList;
        this.mContext = context;
        // When branch parameter 187 is "Y" the quantity field is disabled and the +/- buttons stay
        // hidden on every row; quantities then go through the quantity dialog.
        validate_before_edit = Utils.Number_Map_String(GLOBAL_SESSION.BR_Param, 187).equalsIgnoreCase("Y");
    }

    @NonNull
    @Override
    public CustomViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflating with a null parent drops the layout's root params, so full-width params are
        // set here to keep each row as wide as the list.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.trolley_item_pick, null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        view.setLayoutParams(params);
        return new CustomViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CustomViewHolder customViewHolder, int position) {
        // Holders are reused, so every visibility and enabled state is reset at the start of each
        // bind.
        try {
            // Delete and edit stay hidden on every row; only their listeners are set further down.
            customViewHolder.btnDelete.setVisibility(View.GONE);
            customViewHolder.btnEdit.setVisibility(View.GONE);
            customViewHolder.btnQtyAdd.setVisibility(View.GONE);
            customViewHolder.btnQtyMinus.setVisibility(View.GONE);
            customViewHolder.vwControls.setVisibility(View.VISIBLE);
            customViewHolder.txtQtyInput.setEnabled(!validate_before_edit);

            if (!validate_before_edit) {
                customViewHolder.btnQtyAdd.setVisibility(View.VISIBLE);
                customViewHolder.btnQtyMinus.setVisibility(View.VISIBLE);
            }

            TempKitItem item = feedItemList.get(position);

            // The target shows green only when the captured quantity equals it exactly, e.g. 2
            // against 2. A capture of 1.5 or 3 against a target of 2 shows red.
            String statusColor = (item.QUANTITY == item.CAPTURE_QTY) ? "#00bb00" : "#b00000";
            String qtyHeader = "<font color='" + statusColor + "'>Target Qty. <b>"
                    + Utils.formatDecimal(item.QUANTITY, 4) + "</b></font>";

            // LINKCODE, when it is not empty, is shown in place of STOCKCODE.
            String code = item.STOCKCODE;
            if (!item.LINKCODE.isEmpty()) code = item.LINKCODE;

            customViewHolder.edtSub.setText(Utils.fromHtml(qtyHeader));
            customViewHolder.edtDesc.setText(Utils.fromHtml("<b>" + code + "</b> - " + item.DESCRIPTION1.trim()));
            customViewHolder.txtSubDesc.setText("");
            customViewHolder.txtSubDesc.setVisibility(View.GONE);
            // The field and the hidden label both show the captured quantity with four decimals.
            customViewHolder.txtQtyInput.setText(Utils.fromHtml(Utils.formatDecimal(item.CAPTURE_QTY, 4)));
            customViewHolder.lblTot.setText(Utils.fromHtml(Utils.formatDecimal(item.CAPTURE_QTY, 4)));

            // Kit items are always captured here, so the inputs show and the fixed label does not.
            customViewHolder.vwInputs.setVisibility(View.VISIBLE);
            customViewHolder.lblTot.setVisibility(View.GONE);

            // Every listener set in this bind receives the position of this bind.
            customViewHolder.btnDelete.setOnClickListener(view -> {
                if (itemClickListener != null) itemClickListener.onDeleteClick(view, position);
            });

            customViewHolder.btnEdit.setOnClickListener(view -> {
                if (itemClickListener != null) itemClickListener.onItemClick(view, position);
            });

            customViewHolder.edtDesc.setOnClickListener(view -> {
                if (itemClickListener != null) itemClickListener.onItemClick(view, position);
            });

            customViewHolder.edtSub.setOnClickListener(view -> {
                if (itemClickListener != null) itemClickListener.onItemClick(view, position);
            });

            // ── Qty input listeners (read current editText values) ────────────────────────────
            customViewHolder.txtQtyInput.setOnKeyListener((view, keyCode, keyEvent) -> {
                // Only ACTION_DOWN is handled, so one Enter press submits the quantity once.
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    try {
                        // The field text is parsed. A value of 0 or more goes to the listener,
                        // while a negative one only resets the field to 0 without calling it. The
                        // field is then enabled or disabled again by branch parameter 187.
                        float input_qty = Utils.String2Float(Objects.requireNonNull(customViewHolder.txtQtyInput.getText()).toString());
                        if (input_qty >= 0) itemClickListener.onUpdateClick(view, position, input_qty);
                        else customViewHolder.txtQtyInput.setText("0");
                        customViewHolder.txtQtyInput.setEnabled(!validate_before_edit);
                    } catch (Exception ex) {
                        Toast.makeText(mContext, "[Qty Key] " + (ex.getMessage() != null ? ex.getMessage() : ex.getClass().getSimpleName()), Toast.LENGTH_LONG).show();
                        Log.e(TAG, "[Qty Key] error", ex);
                    }
                    return true;
                }
                return false;
            });

            // Done on the soft keyboard follows the same steps as Enter in the key listener above.
            customViewHolder.txtQtyInput.setOnEditorActionListener((textView, actionId, keyEvent) -> {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    try {
                        float input_qty = Utils.String2Float(Objects.requireNonNull(customViewHolder.txtQtyInput.getText()).toString());
                        if (input_qty >= 0) itemClickListener.onUpdateClick(textView, position, input_qty);
                        else customViewHolder.txtQtyInput.setText("0");
                        customViewHolder.txtQtyInput.setEnabled(!validate_before_edit);
                    } catch (Exception ex) {
                        Toast.makeText(mContext, "[Qty Done] " + (ex.getMessage() != null ? ex.getMessage() : ex.getClass().getSimpleName()), Toast.LENGTH_LONG).show();
                        Log.e(TAG, "[Qty Done] error", ex);
                    }
                    return true;
                }
                return false;
            });

            customViewHolder.btnQtyAdd.setOnClickListener(view -> {
                try {
                    // No upper bound is checked here. The limit is left to onUpdateClick.
                    float new_qty = Utils.String2Float(Objects.requireNonNull(customViewHolder.txtQtyInput.getText()).toString()) + 1;
                    itemClickListener.onUpdateClick(view, position, new_qty);
                } catch (Exception ex) {
                    Toast.makeText(mContext, "[Qty +] " + (ex.getMessage() != null ? ex.getMessage() : ex.getClass().getSimpleName()), Toast.LENGTH_LONG).show();
                    Log.e(TAG, "[Qty +] error", ex);
                }
            });

            customViewHolder.btnQtyMinus.setOnClickListener(view -> {
                try {
                    // The result is sent only when it is not negative. A field of 3 sends 2, while
                    // 0.5 would give -0.5 and nothing is sent.
                    float new_qty = Utils.String2Float(Objects.requireNonNull(customViewHolder.txtQtyInput.getText()).toString()) - 1;
                    if (new_qty >= 0) itemClickListener.onUpdateClick(view, position, new_qty);
                } catch (Exception ex) {
                    Toast.makeText(mContext, "[Qty -] " + (ex.getMessage() != null ? ex.getMessage() : ex.getClass().getSimpleName()), Toast.LENGTH_LONG).show();
                    Log.e(TAG, "[Qty -] error", ex);
                }
            });

        } catch (Exception e) {
            // A failure while binding leaves the row as far as it got and shows a toast instead of
            // stopping the list.
            Log.e(TAG, "[Bind] error", e);
            Toast.makeText(mContext, "[Bind] " + (e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return (null != feedItemList ? feedItemList.size() : 0);
    }

    public void updateItem(TempKitItem newItem) {
        // indexOf finds the slot through TempKitItem's equals. A match is replaced in place and
        // redrawn, while an item that is not found is appended as a new last row.
        int slotPosition = feedItemList.indexOf(newItem);
        if (slotPosition >= 0) {
            feedItemList.remove(slotPosition);
            feedItemList.add(slotPosition, newItem);
            notifyItemChanged(slotPosition);
        } else {
            feedItemList.add(newItem);
            notifyItemInserted(feedItemList.size() - 1);
        }
    }

    public void setOnItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * onUpdateClick carries the requested quantity. The row shows it only after the listener
     * changes the item and the row is bound again, for example through updateItem.
     */
    public interface ItemClickListener {
        void onItemClick(View view, int position);
        void onDeleteClick(View view, int position);
        void onUpdateClick(View view, int position, float qty);
    }

    /**
     * Holds a row's views, looked up once per inflated row. edtSub holds the target quantity view,
     * and lblTot is the fixed total label, which this adapter keeps hidden.
     */
    public static class CustomViewHolder extends RecyclerView.ViewHolder {
        TextView edtDesc;
        TextView edtSub;
        TextView lblTot;
        Button btnDelete;
        Button btnEdit;
        final Button btnQtyAdd;
        final Button btnQtyMinus;
        final View vwInputs;
        final View vwControls;
        TextInputEditText txtQtyInput;
        TextView txtSubDesc;

        CustomViewHolder(View view) {
            super(view);
            this.edtDesc = view.findViewById(R.id.txtDesc);
            this.edtSub = view.findViewById(R.id.txtQty);
            this.txtSubDesc = view.findViewById(R.id.txtSubDesc);
            this.btnDelete = view.findViewById(R.id.btnDelete);
            this.btnEdit = view.findViewById(R.id.btnEdit);
            this.txtQtyInput = view.findViewById(R.id.txtQtyInput);
            this.btnQtyAdd = view.findViewById(R.id.btnQtyAdd);
            this.btnQtyMinus = view.findViewById(R.id.btnQtyMinus);
            this.lblTot = view.findViewById(R.id.lblTot);
            this.vwInputs = view.findViewById(R.id.vwInputs);
            this.vwControls = view.findViewById(R.id.vwControls);
        }
    }
}
