/*
 * RecyclerView adapter that shows one drawable per row from a list of resource ids and forwards
 * taps and long presses to one optional listener. Handlers are attached once when a holder is
 * created and read the position at tap time, so a recycled row reports its current position.
 */
package com.lordavia.instaqrcode.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lordavia.instaqrcode.R;

import java.util.List;

/**
 * 样式选项列表：每行一张 drawable 图片。
 */
public class ImageRecyclerAdapter extends RecyclerView.Adapter<ImageRecyclerAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }

    private final LayoutInflater inflater;
    private final List<Integer> resIds;
    private ItemClickListener listener;

    public ImageRecyclerAdapter(Context context, List<Integer> resIds) {
        this.inflater = LayoutInflater.from(context);
        // The list is kept by reference; after changing it the caller must notify the adapter for
        // rows to update.
        this.resIds = resIds;
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(inflater.inflate(R.layout.item_image_option, parent, false));
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                // getAdapterPosition can be NO_POSITION (-1) when the row was removed but not yet
                // laid out; the listener receives that value unchanged.
                listener.onItemClick(v, holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnLongClickListener(v -> {
            if (listener != null) {
                listener.onItemLongClick(v, holder.getAdapterPosition());
            }
            // Returning true consumes the long press even with no listener, so no ordinary click
            // follows it.
            return true;
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The list holds drawable resource ids, one per row.
        holder.image.setImageResource(resIds.get(position));
    }

    @Override
    public int getItemCount() {
        return resIds.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;

        ViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.item_image);
        }
    }
}
