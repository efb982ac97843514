/*
 * Shows a private copy of lyrics lines with at most one highlighted row, chosen by an index where
 * -1 means none. setLines swaps in a new copy and clears the highlight; setCurrentLineIndex
 * rebinds only the row that loses the highlight and the row that gains it, so following playback
 * never redraws the whole list. The rows are built in code, so no layout file is inflated.
 */
package com.evraria.app.adapter;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evraria.app.model.LyricsLine;

import java.util.ArrayList;
import java.util.List;

/**
 * Lyrics lines for the player. Rows are plain TextViews made in code; the line that playback has
 * reached is drawn bold and dark, the others grey.
 */
public class LyricsAdapter extends RecyclerView.Adapter<LyricsAdapter.LineViewHolder> {

    private List<LyricsLine> lines = new ArrayList<>();
    /**
     * -1 means no line is highlighted; it is the value after construction and after every
     * setLines.
     */
    private int currentLineIndex = -1;

    public void setLines(List<LyricsLine> lines) {
        this.lines = new ArrayList<>(lines);
        currentLineIndex = -1;
        notifyDataSetChanged();
    }

    public void setCurrentLineIndex(int index) {
        // Calling again with the same index does nothing, so repeated calls cause no rebinds.
        if (index == currentLineIndex) return;
        int previous = currentLineIndex;
        currentLineIndex = index;
        // For example, moving from 3 to 4 rebinds rows 3 and 4, while moving to -1 only redraws
        // the old row.
        if (previous >= 0) notifyItemChanged(previous);
        if (index >= 0) notifyItemChanged(index);
    }

    @NonNull
    @Override
    public LineViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TextView tv = new TextView(parent.getContext());
        tv.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tv.setGravity(Gravity.CENTER);
        // 8 dp converted to pixels; at a density of 2.0 this gives 16 px on each side.
        int pad = (int) (8 * parent.getResources().getDisplayMetrics().density);
        tv.setPadding(pad, pad, pad, pad);
        // The single-argument setTextSize reads the value as sp.
        tv.setTextSize(18);
        return new LineViewHolder(tv);
    }

    @Override
    public void onBindViewHolder(@NonNull LineViewHolder holder, int position) {
        // Typeface and colour are set in both branches because a recycled row keeps the style of
        // the line it showed before.
        boolean current = position == currentLineIndex;
        holder.text.setText(lines.get(position).getText());
        holder.text.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.text.setTextColor(current ? Color.parseColor("#212121") : Color.parseColor("#9E9E9E"));
    }

    @Override
    public int getItemCount() {
        return lines.size();
    }

    static class LineViewHolder extends RecyclerView.ViewHolder {
        final TextView text;

        LineViewHolder(TextView itemView) {
            super(itemView);
            text = itemView;
        }
    }
}
