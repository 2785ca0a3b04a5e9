/*
 * ListView adapter for saved QR code records; each row shows a thumbnail, the title and the
 * content. getView reuses rows through a ViewHolder kept in the row's tag. loadBitmap picks the
 * image source, preferring stored bytes over the file path, and shrinks a file by powers of two.
 */
package com.lordavia.instaqrcode.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordavia.instaqrcode.R;
import com.lordavia.instaqrcode.model.QrCodeItem;

import java.util.List;

/**
 * 历史记录列表：缩略图、标题和内容。
 */
public class QrCodeAdapter extends BaseAdapter {
    private static final int THUMB_SIZE = 200;  // 缩略图最小边长(px)

    private final LayoutInflater inflater;
    private final List<QrCodeItem> items;

    public QrCodeAdapter(Context context, List<QrCodeItem> items) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    public List<QrCodeItem> getItems() {
        return items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids come from the record ids, so items built without an id all report 0.
        return items.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated and its views found once; recycled rows carry that holder in their
        // tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_qrcode, parent, false);
            holder = new ViewHolder();
            holder.img = (ImageView) convertView.findViewById(R.id.item_img);
            holder.title = (TextView) convertView.findViewById(R.id.item_title);
            holder.content = (TextView) convertView.findViewById(R.id.item_content);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        QrCodeItem item = items.get(position);
        holder.title.setText(item.getTitle());
        holder.content.setText(item.getContent());
        // The bitmap is decoded again on every bind, including when a row is recycled.
        holder.img.setImageBitmap(loadBitmap(item));
        return convertView;
    }

    // 优先用数据库中的图片数据，否则按路径缩小读取
    private static Bitmap loadBitmap(QrCodeItem item) {
        byte[] bytes = item.getImg();
        if (bytes != null) {
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass reads only the dimensions, so no pixel memory is allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(item.getPath(), options);
        int sampleSize = 1;
        // Doubles the sample size while the smaller side would still be 200 px or more after one
        // more halving. Example: a 1000x1600 file gives 1000/2 = 500 and 1000/4 = 250, both 200 or
        // more, so the sample size reaches 4; then 1000/8 = 125 stops the loop, and the file loads
        // at 250x400.
        while (Math.min(options.outWidth, options.outHeight) / (sampleSize * 2) >= THUMB_SIZE) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(item.getPath(), options);
    }

    static class ViewHolder {
        ImageView img;
        TextView title;
        TextView content;
    }
}
