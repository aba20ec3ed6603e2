/*
 * Displays notes in a RecyclerView and tracks which rows are selected, by position, in a
 * SparseBooleanArray. toggleSelection and clearSelections change the selection and redraw the
 * affected rows, and onBindViewHolder reads it to pick each row's color. removeItem drops a note
 * from the shared list along with that position's selection entry, and getSelectedItems and
 * getSelectedItemCount report the selection for the caller's bulk delete.
 */
package com.miralio.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miralio.models.NoteModel;
import com.miralio.preview.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Rows of a note screen: title, text and date of each note. Rows can be selected for a bulk
 * delete; a selected row is shown on a gray background.
 */
public class NoteAdapter extends RecyclerView.Adapter<NoteAdapter.NoteViewHolder> {

    private Context context;
    /**
     * The caller's list itself, so removing a row here also removes it from the caller's list.
     */
    private ArrayList<NoteModel> list;
    /**
     * Keyed by row position; only selected rows have entries, because toggling off deletes the key
     * instead of storing false, so size() equals the number of selected rows.
     */
    private SparseBooleanArray selectedItems = new SparseBooleanArray();

    public NoteAdapter(Context context, ArrayList<NoteModel> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public NoteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.note_row, parent, false);
        return new NoteViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(NoteViewHolder holder, int position) {
        NoteModel note = list.get(position);
        holder.title.setText(note.getTitle());
        holder.text.setText(note.getText());
        // Notes with no text hide the text line, and visibility is set both ways because holders
        // are recycled.
        holder.text.setVisibility(TextUtils.isEmpty(note.getText()) ? View.GONE : View.VISIBLE);
        // getDate() is treated as milliseconds since the epoch and shown as a medium date with a
        // short time in the default locale.
        holder.date.setText(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(note.getDate())));
        holder.foreground.setBackgroundColor(ContextCompat.getColor(context, selectedItems.get(position, false) ? R.color.gray : R.color.white));
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public ArrayList<NoteModel> getList() {
        return list;
    }

    public void removeItem(int position) {
        list.remove(position);
        selectedItems.delete(position);
        // notifyItemRemoved lets the RecyclerView animate just this removal instead of rebinding
        // every row.
        notifyItemRemoved(position);
    }

    public void toggleSelection(int position) {
        if (selectedItems.get(position, false)) {
            selectedItems.delete(position);
        } else {
            selectedItems.put(position, true);
        }
        notifyItemChanged(position);
    }

    public void clearSelections() {
        selectedItems.clear();
        // Any row may have been gray, so all rows are rebound to go back to white.
        notifyDataSetChanged();
    }

    public int getSelectedItemCount() {
        return selectedItems.size();
    }

    /**
     * Positions of the selected rows, in ascending order.
     */
    public List<Integer> getSelectedItems() {
        List<Integer> items = new ArrayList<Integer>(selectedItems.size());
        // SparseBooleanArray keeps its keys sorted, which is why the positions come out in
        // ascending order.
        for (int i = 0; i < selectedItems.size(); i++) {
            items.add(selectedItems.keyAt(i));
        }
        return items;
    }

    class NoteViewHolder extends RecyclerView.ViewHolder {
        View foreground;
        TextView title;
        TextView text;
        TextView date;

        NoteViewHolder(View v) {
            super(v);
            foreground = v.findViewById(R.id.foregroundView);
            title = (TextView) v.findViewById(R.id.note_row_title);
            text = (TextView) v.findViewById(R.id.note_row_text);
            date = (TextView) v.findViewById(R.id.note_row_date);
        }
    }
}
