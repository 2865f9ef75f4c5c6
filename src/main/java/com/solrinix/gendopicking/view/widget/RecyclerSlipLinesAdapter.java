/*
 * Shows the lines of one pick slip as list rows and sends quantity changes back to a listener; the
 * adapter never writes a new quantity into a line itself. Each row shows the target quantity
 * (ordered minus already picked), coloured by whether the picked quantity matches it, and the
 * description and bin locations. Kit lines and serial-tracked lines also get a sub-list that is
 * loaded with RxJava on an IO thread and kept in two in-memory caches keyed by company, branch,
 * slip and stock code. Each holder keeps its pending load and the key it was last bound to, so a
 * result that arrives after the holder was rebound or recycled is thrown away. updateItem clears
 * the cached sub-lists of a line, so its next bind reloads them.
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
import com.solrinix.genesis_core.model.ORDPickSlipDet;
import com.solrinix.genesis_core.model.ORDPickSlipSerials;
import com.solrinix.genesis_core.model.STKKitMaster;
import com.solrinix.genesis_core.model.TempKitItem;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.observers.DisposableObserver;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Keeps the list reference it is given, so addItem, deleteItem and updateItem change the caller's
 * list directly, and positions passed to the listeners index into that same list.
 */
public class RecyclerSlipLinesAdapter extends RecyclerView.Adapter<RecyclerSlipLinesAdapter.CustomViewHolder> {

    private static final String TAG = "RecyclerSlipLinesAdapter";
    private final List<ORDPickSlipDet> feedItemList;
    private final Context mContext;
    /**
     * Set through setOnDeleteClickListner; the delete button is hidden on every bind, so this
     * handler is reached only if that visibility is changed.
     */
    private DeleteClickListener deleteClickListener;
    /**
     * Set through setOnEditClickListner; the row-tap handlers skip the call when it is unset.
     */
    private EditClickListener editClickListener;
    /**
     * When true, the quantity input group vwInputs is shown and the read-only total lblTot is
     * hidden; when false, the reverse.
     */
    private boolean edit_qty = false;
    /**
     * When true, the quantity field is disabled and the +/- buttons stay hidden, so a quantity can
     * only change through the edit listener's own flow.
     */
    private boolean validate_before_edit = false;

    // Kit cache key = "CO|Branch|PickSlipNo|StockCode"; serial cache key adds "|LinkCode"
    private final Map<String, List<TempKitItem>> kitItemsCache = new HashMap<>();
    /**
     * Entries are added only after a successful load for a still-bound holder, and are removed
     * only by updateItem; a failed load leaves no entry, so the next bind tries again.
     */
    private final Map<String, List<ORDPickSlipSerials>> serialsCache = new HashMap<>();

    /**
     * The setting behind validate_before_edit is read once here, so a later change to the session
     * setting does not reach an adapter that already exists.
     */
    public RecyclerSlipLinesAdapter(Context context, List<ORDPickSlipDet> feedItemList, boolean edit) {
        this.feedItemList = feedItemList;
        this.mContext = context;
        edit_qty = edit;
        validate_before_edit = Utils.Number_Map_String(GLOBAL_SESSION.BR_Param, 187).equalsIgnoreCase("Y");
    }

    /**
     * Inflates with a null parent, so no layout params come from the parent; the explicit
     * MATCH_PARENT width and WRAP_CONTENT height make each row span the list.
     */
    @NonNull
    @Override
    public CustomViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.trolley_item_pick, null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        view.setLayoutParams(params);
        return new CustomViewHolder(view);
    }

    /**
     * Binds in a fixed order: reset every control, fill the main text, wire the taps, start or
     * reuse the kit or serial sub-list, then wire the quantity controls. An exception anywhere is
     * logged and shown as a toast, and the row is left as bound up to that point.
     */
    @Override
    public void onBindViewHolder(CustomViewHolder customViewHolder, int position) {
        try {
            // A holder may come from a row of another type, so every control is first put back to
            // a default state before this line's own rules are applied.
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

            ORDPickSlipDet item = feedItemList.get(position);
            // Example: OrdQty 10 and AlreadyPicked 4 give a target of 6; a PickQty of 6 colours
            // the header green, while 5 or 7 colour it red.
            float target_qty = item.OrdQty - item.AlreadyPicked;

            // ── Main line: qty and description — available immediately ──────────────
            {
                String statusColor = (target_qty == item.PickQty) ? "#00bb00" : "#b00000";
                String qtyHeader = "<font color='" + statusColor + "'>Target Qty. <b>"
                        + Utils.formatDecimal(target_qty, 4) + "</b></font>";

                StringBuilder serialsBuilder = new StringBuilder();
                String code = item.StockCode;

                // The link code, when not empty, is shown in place of the stock code.
                if (!item.LinkCode.isEmpty()) code = item.LinkCode;

                customViewHolder.edtSub.setText(Utils.fromHtml(qtyHeader));

                StringBuilder description = new StringBuilder();
                description.append("<b>").append(code).append("</b> - ").append(item.Description1.trim());
                if (item.BinLocation != null && !item.BinLocation.isEmpty()) {
                    description.append("<br>Bin Location:<b>").append(item.BinLocation).append("</b>");
                }
                if (item.NewBinLocation != null && !item.NewBinLocation.isEmpty()) {
                    description.append("<br>Picking Bin:<b>").append(item.NewBinLocation).append("</b>");
                }
                if (!serialsBuilder.toString().isEmpty()) {
                    description.append("<br>").append(serialsBuilder);
                }

                // This placeholder is overwritten further down by the kit or serial branch, or
                // cleared for a plain line.
                customViewHolder.txtSubDesc.setText(Utils.fromHtml("Loading..."));
                customViewHolder.edtDesc.setText(Utils.fromHtml(description.toString()));
                customViewHolder.txtQtyInput.setText(Utils.fromHtml(Utils.formatDecimal(item.PickQty, 4)));
                customViewHolder.lblTot.setText(Utils.fromHtml(Utils.formatDecimal(item.PickQty, 4)));
            }

            // The position is read when the click happens, not when the row is bound, so it still
            // matches the list after inserts or removals elsewhere.
            customViewHolder.btnDelete.setOnClickListener(view -> {
                deleteClickListener.onItemClick(view, customViewHolder.getBindingAdapterPosition());
            });

            customViewHolder.btnDelete.setVisibility(View.GONE);
            customViewHolder.btnEdit.setVisibility(View.GONE);

            if (!edit_qty) {
                customViewHolder.vwInputs.setVisibility(View.GONE);
                customViewHolder.lblTot.setVisibility(View.VISIBLE);
            } else {
                customViewHolder.vwInputs.setVisibility(View.VISIBLE);
                customViewHolder.lblTot.setVisibility(View.GONE);
            }

            if (customViewHolder.btnEdit != null) {
                customViewHolder.btnEdit.setOnClickListener(view -> {
                    if (editClickListener != null) editClickListener.onItemClick(view, customViewHolder.getBindingAdapterPosition());
                });
            }

            // Taps on the description, the quantity header and the sub-list all go to the same
            // onItemClick as the edit button.
            customViewHolder.edtDesc.setOnClickListener(view -> {
                if (editClickListener != null) editClickListener.onItemClick(view, customViewHolder.getBindingAdapterPosition());
            });

            customViewHolder.edtSub.setOnClickListener(view -> {
                if (editClickListener != null) editClickListener.onItemClick(view, customViewHolder.getBindingAdapterPosition());
            });

            customViewHolder.txtSubDesc.setOnClickListener(view -> {
                if (editClickListener != null) editClickListener.onItemClick(view, customViewHolder.getBindingAdapterPosition());
            });

            // ── Kit/serial line: load async on IO thread ──────────────────────────────────────
            // Cancel any previous in-flight load for this ViewHolder
            if (customViewHolder.pendingDisposable != null && !customViewHolder.pendingDisposable.isDisposed()) {
                // Rebinding can happen before an earlier load finishes; disposing it stops its
                // callbacks from reaching this holder.
                customViewHolder.pendingDisposable.dispose();
                customViewHolder.pendingDisposable = null;
            }

            // Kit lines hide the +/- buttons and the controls group whatever validate_before_edit
            // says, so their quantity changes only through the text field or the edit listener.
            if (item.StockType.equalsIgnoreCase("K")) {
                customViewHolder.btnQtyAdd.setVisibility(View.GONE);
                customViewHolder.btnQtyMinus.setVisibility(View.GONE);
                customViewHolder.vwControls.setVisibility(View.GONE);
                customViewHolder.txtQtyInput.setEnabled(!validate_before_edit);
                customViewHolder.txtSubDesc.setVisibility(View.VISIBLE);

                // Example key: company "01", branch "B1", slip 552 and stock "KT10" give
                // "01|B1|552|KT10". The link code is not part of the key, so kit lines on one slip
                // with the same stock code share one entry.
                final String kitKey = item.CO + "|" + item.Branch + "|" + item.PickSlipNo + "|" + item.StockCode;
                // Set before the load starts, so the callbacks can compare their own key against
                // whatever the holder is bound to when they run.
                customViewHolder.boundKey = kitKey;
                List<TempKitItem> cached = kitItemsCache.get(kitKey);
                if (cached != null) {
                    // Already in memory — show immediately, no thread needed
                    customViewHolder.txtSubDesc.setText(Utils.fromHtml(formatKitItems(cached)));
                } else {
                    // Show loading placeholder, then fetch off the main thread
                    customViewHolder.txtSubDesc.setText(Utils.fromHtml("<font color='#0000b0'>Loading Kit Items...</font>"));
                    // The load runs on an IO scheduler and its result is delivered on the main
                    // thread, where the text view is updated. The disposable is kept so a rebind
                    // or onViewRecycled can cancel it.
                    customViewHolder.pendingDisposable =
                            Observable.fromCallable(() -> {
                                        List<TempKitItem> result = new ArrayList<>();
                                        try {
                                            // The local database is read first; a non-empty result
                                            // is used as it is, with its stored picked quantities.
                                            result = GLOBAL_SESSION.myDB.getKitItems(
                                                    item.CO, item.Branch, "PICKSLIP", String.valueOf(item.PickSlipNo), item.StockCode);
                                            // With no local rows, the kit definition is fetched
                                            // through the session connection and one TempKitItem
                                            // is built per component, tagged with this slip's
                                            // company, branch, document type and number, and
                                            // parent stock code.
                                            if (result.isEmpty()) {
                                                List<TempKitItem> kitItems = new ArrayList<>();
                                                List<STKKitMaster> items = GLOBAL_SESSION.connection.GetStockKits(item.CO, item.Branch, item.StockCode);
                                                for (STKKitMaster k : items) {
                                                    TempKitItem kitItem = new TempKitItem();
                                                    kitItem.CO = item.CO;
                                                    kitItem.BRANCH = item.Branch;
                                                    kitItem.TXTP = "PICKSLIP";
                                                    kitItem.DOCNO = String.valueOf(item.PickSlipNo);
                                                    kitItem.PARENT = item.StockCode;
                                                    kitItem.STOCKCODE = k.KitStockCode;
                                                    kitItem.LINKCODE = k.KitLinkCode;
                                                    kitItem.DESCRIPTION1 = k.Description1;
                                                    // Scaled to the quantity still to pick. Example:
                                                    // KitQty 2, OrdQty 10, AlreadyPicked 4 give 2 × 6 =
                                                    // 12.
                                                    kitItem.QUANTITY = k.KitQty * (item.OrdQty - item.AlreadyPicked);
                                                    // Starts at zero, so a new component shows red in
                                                    // formatKitItems until its picked quantity equals
                                                    // its required quantity.
                                                    kitItem.CAPTURE_QTY = 0;
                                                    kitItem.FIXEDCOST = k.KitFixedCost;
                                                    kitItem.PRODUCTITEM = k.KitProdItem;
                                                    kitItem.DTO = "";
                                                    kitItems.add(kitItem);
                                                }
                                                // This kit's local rows are deleted before the new
                                                // list is written; other kits of the slip keep theirs.
                                                GLOBAL_SESSION.myDB.deleteKitItems(item.CO, item.Branch, "PICKSLIP", String.valueOf(item.PickSlipNo), item.StockCode);
                                                GLOBAL_SESSION.myDB.createKitItems(kitItems);
                                                // The list built here is returned as is, without
                                                // being read back from the database.
                                                result = kitItems;
                                            }
                                        } catch (Exception e) {
                                            // The error is logged and then rethrown, so it reaches
                                            // onError instead of showing as an empty result.
                                            Log.e(TAG, "[GetStockKits] " + (e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()), e);
                                            throw e;
                                        }
                                        return result;
                                    }
                            )
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribeWith(new DisposableObserver<List<TempKitItem>>() {
                                        @Override
                                        public void onNext(List<TempKitItem> result) {
                                            // A null or different boundKey means the holder was
                                            // recycled or now shows another line; the result is
                                            // dropped and, in that case, not cached either.
                                            if (!kitKey.equals(customViewHolder.boundKey)) return;
                                            // Only results delivered to a still-bound holder reach
                                            // the cache.
                                            kitItemsCache.put(kitKey, result);
                                            customViewHolder.txtSubDesc.setText(Utils.fromHtml(formatKitItems(result)));
                                        }

                                        @Override
                                        public void onError(Throwable e) {
                                            if (!kitKey.equals(customViewHolder.boundKey)) return;
                                            // A failed load shows the same text that
                                            // formatKitItems shows for an empty list.
                                            customViewHolder.txtSubDesc.setText(Utils.fromHtml("<b><font color='#ff0000'>No Kit Items Found</font></b>"));
                                        }

                                        // fromCallable emits one value and then completes, so
                                        // there is nothing to do here.
                                        @Override
                                        public void onComplete() {
                                        }
                                    });
                }
            } else if (item.SERIALTRACK.equalsIgnoreCase("Y")) {
                customViewHolder.txtSubDesc.setVisibility(View.VISIBLE);

                // Unlike the kit key, this key includes the link code, so serial lists are kept
                // apart for each stock and link code pair.
                final String serialKey = item.CO + "|" + item.Branch + "|" + item.PickSlipNo + "|" + item.StockCode + "|" + item.LinkCode;
                customViewHolder.boundKey = serialKey;
                List<ORDPickSlipSerials> cached = serialsCache.get(serialKey);
                if (cached != null) {
                    // Already in memory — show immediately, no thread needed
                    customViewHolder.txtSubDesc.setText(Utils.fromHtml(formatSerials(cached)));
                } else {
                    // Show loading placeholder, then fetch off the main thread
                    customViewHolder.txtSubDesc.setText(Utils.fromHtml("<font color='#0000b0'>Loading Serials...</font>"));
                    customViewHolder.pendingDisposable =
                            Observable.fromCallable(() -> {
                                        List<ORDPickSlipSerials> result = new ArrayList<>();
                                        try {
                                            // Serials come only from the local database, with no
                                            // remote fallback; an empty list is shown as "No
                                            // Serial Numbers Picked".
                                            result = GLOBAL_SESSION.myDB.getORDPickSlipSerials(
                                                    item.CO, item.Branch, item.PickSlipNo, item.StockCode, item.LinkCode);
                                        } catch (Exception e) {
                                            Log.e(TAG, "[GetSerials] " + (e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()), e);
                                            throw e;
                                        }
                                        return result;
                                    })
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribeWith(new DisposableObserver<List<ORDPickSlipSerials>>() {
                                        @Override
                                        public void onNext(List<ORDPickSlipSerials> result) {
                                            if (!serialKey.equals(customViewHolder.boundKey)) return;
                                            serialsCache.put(serialKey, result);
                                            customViewHolder.txtSubDesc.setText(Utils.fromHtml(formatSerials(result)));
                                        }

                                        @Override
                                        public void onError(Throwable e) {
                                            if (!serialKey.equals(customViewHolder.boundKey)) return;
                                            // A failed read shows a different message from an
                                            // empty list, which lets the two cases be told apart
                                            // on screen.
                                            customViewHolder.txtSubDesc.setText(Utils.fromHtml("<b><font color='#ff0000'>No Serials Picked</font></b>"));
                                        }

                                        @Override
                                        public void onComplete() {
                                        }
                                    });
                }
            } else {
                // Plain lines have no sub-list; the text is cleared so a recycled holder does not
                // show another line's kit or serial list.
                customViewHolder.txtSubDesc.setText("");
                customViewHolder.txtSubDesc.setVisibility(View.GONE);
            }

            // ── Qty input listeners (read current editText values) ────────────────────────────
            customViewHolder.txtQtyInput.setOnKeyListener((view, keyCode, keyEvent) -> {
                // Enter on key-down reads the field. A value of zero or more is sent to
                // onUpdateClick; a negative value resets the field to "0" and sends nothing. Enter
                // is consumed even when parsing fails, so it never reaches the next handler.
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    try {
                        float input_qty = Utils.String2Float(Objects.requireNonNull(customViewHolder.txtQtyInput.getText()).toString());
                        if (input_qty >= 0) editClickListener.onUpdateClick(view, customViewHolder.getBindingAdapterPosition(), input_qty);
                        else customViewHolder.txtQtyInput.setText("0");
                        // Puts the enabled state back to the rule in validate_before_edit after
                        // each Enter.
                        customViewHolder.txtQtyInput.setEnabled(!validate_before_edit);
                    } catch (Exception ex) {
                        Toast.makeText(mContext, "[Qty Key] " + (ex.getMessage() != null ? ex.getMessage() : ex.getClass().getSimpleName()), Toast.LENGTH_LONG).show();
                        Log.e(TAG, "[Qty Key] error", ex);
                    }
                    return true;
                }
                return false;
            });

            // The soft keyboard's Done action follows the same rules as the hardware Enter key
            // above.
            customViewHolder.txtQtyInput.setOnEditorActionListener((textView, actionId, keyEvent) -> {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    try {
                        float input_qty = Utils.String2Float(Objects.requireNonNull(customViewHolder.txtQtyInput.getText()).toString());
                        if (input_qty >= 0) editClickListener.onUpdateClick(textView, customViewHolder.getBindingAdapterPosition(), input_qty);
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

            // Adds one to what the field shows now, not to item.PickQty. Example: "3" sends 4. The
            // field keeps showing 3 until the row is rebound.
            customViewHolder.btnQtyAdd.setOnClickListener(view -> {
                try {
                    float new_qty = Utils.String2Float(Objects.requireNonNull(customViewHolder.txtQtyInput.getText()).toString()) + 1;
                    editClickListener.onUpdateClick(view, customViewHolder.getBindingAdapterPosition(), new_qty);
                } catch (Exception ex) {
                    Toast.makeText(mContext, "[Qty +] " + (ex.getMessage() != null ? ex.getMessage() : ex.getClass().getSimpleName()), Toast.LENGTH_LONG).show();
                    Log.e(TAG, "[Qty +] error", ex);
                }
            });

            // Sends the value only when it stays zero or above. Example: "1" sends 0, while "0"
            // would give -1 and is ignored without any message.
            customViewHolder.btnQtyMinus.setOnClickListener(view -> {
                try {
                    float new_qty = Utils.String2Float(Objects.requireNonNull(customViewHolder.txtQtyInput.getText()).toString()) - 1;
                    if (new_qty >= 0) editClickListener.onUpdateClick(view, customViewHolder.getBindingAdapterPosition(), new_qty);
                } catch (Exception ex) {
                    Toast.makeText(mContext, "[Qty -] " + (ex.getMessage() != null ? ex.getMessage() : ex.getClass().getSimpleName()), Toast.LENGTH_LONG).show();
                    Log.e(TAG, "[Qty -] error", ex);
                }
            });

        } catch (Exception e) {
            // Catches anything thrown while binding, so one bad line shows a toast instead of
            // ending the whole list.
            Log.e(TAG, "[Bind] error", e);
            Toast.makeText(mContext, "[Bind] " + (e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A null list counts as empty.
     */
    @Override
    public int getItemCount() {
        return (null != feedItemList ? feedItemList.size() : 0);
    }

    /**
     * Uses equals to find duplicates; a line already in the list is ignored, so it is neither
     * added nor refreshed.
     */
    public void addItem(ORDPickSlipDet newItem) {
        if (feedItemList.contains(newItem)) return;
        feedItemList.add(newItem);
        notifyItemInserted(feedItemList.size() - 1);
    }

    /**
     * Removes only the first equal line, and does nothing when there is none. Its cached sub-lists
     * stay in memory.
     */
    public void deleteItem(ORDPickSlipDet item) {
        int slotPosition = feedItemList.indexOf(item);
        if (slotPosition != -1) {
            feedItemList.remove(slotPosition);
            notifyItemRemoved(slotPosition);
        }
    }

    /**
     * Replaces an equal line in place and redraws it, or appends it when none matches. Clearing
     * the cache happens before the notify, so the rebind that follows misses the cache and loads
     * again.
     */
    public void updateItem(ORDPickSlipDet newItem) {
        int slotPosition = feedItemList.indexOf(newItem);
        // Evict stale cache so it reloads from DB after pick changes
        kitItemsCache.remove(newItem.CO + "|" + newItem.Branch + "|" + newItem.PickSlipNo + "|" + newItem.StockCode);
        serialsCache.remove(newItem.CO + "|" + newItem.Branch + "|" + newItem.PickSlipNo + "|" + newItem.StockCode + "|" + newItem.LinkCode);
        if (slotPosition >= 0) {
            feedItemList.remove(slotPosition);
            feedItemList.add(slotPosition, newItem);
            notifyItemChanged(slotPosition);
        } else {
            feedItemList.add(newItem);
            notifyItemInserted(feedItemList.size() - 1);
        }
    }

    // ── Kit item formatter (called only after data is in memory) ──────────────
    private String formatKitItems(List<TempKitItem> kitItems) {
        // Numbers the components from 1. Example: QUANTITY 12 with CAPTURE_QTY 12 prints "[1] …
        // (12 qty.) = [12] picked" in green; with 8 picked it prints red. Exact float equality
        // decides the colour.
        StringBuilder sb = new StringBuilder();
        if (!kitItems.isEmpty()) {
            sb.append("<h4>Kit Items</h4>");
            int ln = 0;
            for (TempKitItem ki : kitItems) {
                ln++;
                String code = ki.STOCKCODE;
                // Shows the component's link code in place of its stock code when the link code is
                // not empty, as the main line does.
                if (!ki.LINKCODE.isEmpty()) code = ki.LINKCODE;
                String statusColor = (ki.QUANTITY == ki.CAPTURE_QTY) ? "#00bb00" : "#b00000";
                sb.append("<font color='#0000b0'>[<b>").append(ln).append("</b>] ")
                        .append(code).append(" - ").append(ki.DESCRIPTION1)
                        .append(" (<b>").append(Utils.formatDecimal(ki.QUANTITY, 4)).append("</b> qty.) </font>")
                        .append("&nbsp;&nbsp;&nbsp;&nbsp;= <strong><font color='").append(statusColor).append("'>")
                        .append("[").append(Utils.formatDecimal(ki.CAPTURE_QTY, 4)).append("] picked</font></strong><br/><hr/>");
            }
        } else {
            sb.append("<br><b><font color='#ff0000'>No Kit Items Found</font></b>");
        }
        return sb.toString();
    }

    // ── Serial formatter (called only after data is in memory) ────────────────
    private String formatSerials(List<ORDPickSlipSerials> serialsList) {
        // Lists the serial numbers numbered from 1, in the order given, with a rule after each.
        StringBuilder sb = new StringBuilder();
        if (!serialsList.isEmpty()) {
            sb.append("<h4>Serial Numbers</h4>");
            int ln = 0;
            for (ORDPickSlipSerials ps : serialsList) {
                ln++;
                sb.append("<font color='#0000b0'>[<b>").append(ln).append("</b>] ")
                        .append(ps.SerialNo).append("</font><br/><hr/>");
            }
        } else {
            sb.append("<br><b><font color='#ff0000'>No Serial Numbers Picked</font></b>");
        }
        return sb.toString();
    }

    /**
     * When a holder leaves the screen, its pending load is cancelled and its key is cleared, so a
     * callback that still arrives sees a null key and stops.
     */
    @Override
    public void onViewRecycled(@NonNull CustomViewHolder holder) {
        super.onViewRecycled(holder);
        // Cancel any in-flight async load for this ViewHolder when it scrolls off-screen
        if (holder.pendingDisposable != null && !holder.pendingDisposable.isDisposed()) {
            holder.pendingDisposable.dispose();
        }
        holder.pendingDisposable = null;
        holder.boundKey = null;
    }

    /**
     * Replaces any earlier listener; rows bound before the call read the field when clicked, so
     * they use the new one too.
     */
    public void setOnEditClickListner(EditClickListener editClickListener) {
        this.editClickListener = editClickListener;
    }

    public void setOnDeleteClickListner(DeleteClickListener deleteClickListener) {
        this.deleteClickListener = deleteClickListener;
    }

    /**
     * onItemClick receives taps on the row text or the edit button; onUpdateClick receives the
     * quantity proposed by the field or the +/- buttons, with the position read at the time of the
     * event.
     */
    public interface EditClickListener {
        void onItemClick(View view, int position);
        void onUpdateClick(View view, int position, float input_qty);
    }

    public interface DeleteClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * The fields hold the row's views; pendingDisposable and boundKey carry the sub-list load
     * state from one bind to the next.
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
        /** Disposable for in-flight kit/serial load on this ViewHolder's background thread */
        Disposable pendingDisposable;
        /** Tracks which cache key this ViewHolder was last bound to (guards async update race) */
        String boundKey;

        /**
         * Looks up each view by id once, so binding reuses the references; btnEdit is checked for
         * null when the row is bound.
         */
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
