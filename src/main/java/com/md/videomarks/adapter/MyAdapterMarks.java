/*
 * Shows mark items (favorites, author and user folders, video marks and authors) as rows whose
 * icon size, texts and star depend on each item's type, and tracks which row positions are
 * selected. The constructor converts the fixed dp sizes to pixels once and reads the thumbnail
 * size preference and cache folder, and getView reuses these values for every row. For video rows
 * a background task looks for a saved thumbnail by item id, otherwise fetches one through
 * YouTubeHelper and saves it, and sets it only if the row still shows that item. Selection changes
 * call notifyDataSetChanged so that rows repaint their background.
 */
package com.md.videomarks.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.md.videomarks.Consts;
import com.md.videomarks.R;
import com.md.videomarks.Utils;
import com.md.videomarks.helper.YouTubeHelper;
import com.md.videomarks.model.MarkItem;
import com.md.videomarks.model.ReceivedInfo;

import java.io.File;
import java.util.List;

public class MyAdapterMarks extends ArrayAdapter<MarkItem> {
    private Context context;
    private LayoutInflater inflater;
    private List<MarkItem> markItems;
    /**
     * Holds only selected positions, each mapped to true, because deselecting deletes the key;
     * size() is therefore the selected count.
     */
    private SparseBooleanArray mSelectedPositions;
    /**
     * Folder where fetched thumbnails are written and later read back, with the item id as the
     * key.
     */
    private File thumbnailsStorageDir;
    private int dp5;            // маленький отступ аватарки
    private int dp48;           // аватарка папки
    private int dp88;           // аватарка thumbnail 88x48
    private int dp122;          // аватарка thumbnail 122x67
    private int dp160;          // аватарка thumbnail 160x88
    private int dp67;           // аватарка thumbnail 122x67
    /**
     * Thumbnail size choice, default 2: getView maps 1 to 88x48 dp, 3 to 160x88 dp and any other
     * value to 122x67 dp.
     */
    private int thumbnailSize;

    /**
     * The list passed in is the one that getCount and getItem read and that delItem and
     * favoriteItem change.
     */
    public MyAdapterMarks(Context context, List<MarkItem> markItems) {
        super(context, R.layout.row_mark, markItems);
        this.context = context;
        this.markItems = markItems;
        this.mSelectedPositions = new SparseBooleanArray();
        this.inflater = LayoutInflater.from(context);

        Resources r = context.getResources();
        // TypedValue.COMPLEX_UNIT_DIP - dp to px
        dp5 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, r.getDisplayMetrics());
        // applyDimension multiplies by the screen density, and the cast drops the fraction; at
        // density 1.5, 67 dp gives 100.5 and is stored as 100 px.
        dp48 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, r.getDisplayMetrics());
        dp122 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 122, r.getDisplayMetrics());
        dp67 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 67, r.getDisplayMetrics());
        dp160 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 160, r.getDisplayMetrics());
        dp88 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 88, r.getDisplayMetrics());

        thumbnailsStorageDir = Utils.getThumbnailsStorageDir(context);
        // The preference is read only here, so a changed thumbnail size shows only in a newly
        // created adapter.
        thumbnailSize = Utils.readPreferenceInt(context, R.string.pref_key_thumb_size, 2);
    }

    @Override
    public int getCount() {
        return markItems.size();
    }

    @Override
    public MarkItem getItem(int position) {
        return markItems.get(position);
    }

    /**
     * Only the list changes here; rows refresh on the next notifyDataSetChanged, and stored
     * selected positions keep their old numbers.
     */
    public void delItem(int position) {
        markItems.remove(position);
    }

    /**
     * The item changes in place; the star shows or hides the next time getView draws that row.
     */
    public void favoriteItem(int position, boolean isFavorite) {
        markItems.get(position).setFavorite(isFavorite);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        MarkItem item = getItem(position);
        // Rows are recycled, so every type branch sets its own icon size and star visibility
        // rather than relying on the inflated layout. The icon's scale type and the author text,
        // which only account rows change, are reset below.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_mark, null);

            viewHolder = new MyAdapterMarks.ViewHolder();
            viewHolder.ivIcon = convertView.findViewById(R.id.iv_icon);
            viewHolder.tvName = convertView.findViewById(R.id.tv_name);
            viewHolder.tvAuthorName = convertView.findViewById(R.id.tv_author_name);
            viewHolder.ivStar = convertView.findViewById(R.id.iv_star);

            // The holder is kept in the row's tag so that a recycled row skips the findViewById
            // lookups.
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (MyAdapterMarks.ViewHolder) convertView.getTag();
        }

        LinearLayout.LayoutParams llp;
        // A thumbnail load that ends after the row shows another item leaves the icon alone.
        viewHolder.ivIcon.setTag(item);
        viewHolder.ivIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
        viewHolder.tvAuthorName.setVisibility(View.VISIBLE);
        switch (item.getType()) {
            case Consts.MARK_TYPE_FOLDER_FAVORITES:         // папка избранного
                // Folder rows use a fixed 48x48 dp icon with no margin, undoing the 5 dp margin a
                // recycled video row may have set.
                llp = new LinearLayout.LayoutParams(dp48, dp48);
                llp.setMargins(0, 0, 0, 0);
                viewHolder.ivIcon.setLayoutParams(llp);
                viewHolder.ivIcon.setImageResource(R.drawable.ic_folder_favorites);
                viewHolder.ivStar.setVisibility(View.GONE);
                viewHolder.tvName.setTextSize(16.0f);

                // The favorites count has no colon between label and number, while the author
                // folder format below adds one.
                viewHolder.tvAuthorName.setText(String.format("%s %s",
                        context.getString(R.string.count), item.getCountChildMarks()));
                viewHolder.tvAuthorName.setTextSize(10.0f);
                break;

            case Consts.MARK_TYPE_FOLDER_AUTHORS:         // папка авторов
                llp = new LinearLayout.LayoutParams(dp48, dp48);
                llp.setMargins(0, 0, 0, 0);
                viewHolder.ivIcon.setLayoutParams(llp);
                viewHolder.ivIcon.setImageResource(R.drawable.ic_folder_authors);
                viewHolder.ivStar.setVisibility(View.GONE);
                viewHolder.tvName.setTextSize(16.0f);

                viewHolder.tvAuthorName.setText(String.format("%s: %s",
                        context.getString(R.string.count), item.getCountChildMarks()));
                viewHolder.tvAuthorName.setTextSize(10.0f);
                break;

            case Consts.MARK_TYPE_FOLDER:         // папка пользователя
                llp = new LinearLayout.LayoutParams(dp48, dp48);
                llp.setMargins(0, 0, 0, 0);
                viewHolder.ivIcon.setLayoutParams(llp);
                viewHolder.ivIcon.setImageResource(R.drawable.ic_folder);
                viewHolder.ivStar.setVisibility(View.GONE);
                viewHolder.tvName.setTextSize(16.0f);

                // With 2 subfolders and 7 marks this gives the folders label, ": 2, ", the marks
                // label, then ": 7".
                viewHolder.tvAuthorName.setText(String.format("%s: %s, %s: %s",
                        context.getString(R.string.folders),
                        item.getCountChildFolders(),
                        context.getString(R.string.marks),
                        item.getCountChildMarks()));
                viewHolder.tvAuthorName.setTextSize(10.0f);
                break;

            case Consts.MARK_TYPE_VIDEO:         // закладка
                // With the default preference value 2 no case matches, so the default branch gives
                // a 122x67 dp thumbnail.
                switch (thumbnailSize) {
                    default:
                        llp = new LinearLayout.LayoutParams(dp122, dp67);
                        break;

                    case 1:
                        llp = new LinearLayout.LayoutParams(dp88, dp48);
                        break;

                    case 3:
                        llp = new LinearLayout.LayoutParams(dp160, dp88);
                        break;
                }

                // Only video thumbnails get a 5 dp margin on every side.
                llp.setMargins(dp5, dp5, dp5, dp5);
                viewHolder.ivIcon.setLayoutParams(llp);

                // A new task starts on every getView call for a video row, so scrolling can start
                // several tasks for one item. The icon keeps the recycled row's image until a task
                // finishes.
                LoadBmpTask task = new LoadBmpTask();
                task.init(item, viewHolder.ivIcon);
                task.execute();

                viewHolder.tvAuthorName.setVisibility(View.VISIBLE);
                viewHolder.tvAuthorName.setText(item.getAuthorName());

                if (item.isFavorite()) {
                    viewHolder.ivStar.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.ivStar.setVisibility(View.GONE);
                }

                viewHolder.tvName.setTextSize(14.0f);
                viewHolder.tvAuthorName.setTextSize(12.0f);
                break;

            // Author rows show the account icon unscaled in the centre and hide the second text
            // line.
            case Consts.MARK_TYPE_AUTHOR:
                llp = new LinearLayout.LayoutParams(dp48, dp48);
                llp.setMargins(0, 0, 0, 0);
                viewHolder.ivIcon.setScaleType(ImageView.ScaleType.CENTER);
                viewHolder.ivIcon.setLayoutParams(llp);
                viewHolder.ivIcon.setImageResource(R.drawable.ic_account);
                viewHolder.tvAuthorName.setVisibility(View.GONE);
                viewHolder.ivStar.setVisibility(View.GONE);
                viewHolder.tvName.setTextSize(16.0f);
                viewHolder.tvAuthorName.setTextSize(12.0f);
                break;
        }

        // Any url containing "list=" gets the "[list] " prefix. Folders built in DialogAddFolder
        // carry an empty url, which never matches.
        if (item.getUrl().contains("list=")) {
            viewHolder.tvName.setText("[list] " + item.getName());
        } else {
            viewHolder.tvName.setText(item.getName());
        }

        // A colour of 0 is fully transparent, which clears the highlight that a recycled row may
        // carry.
        convertView.setBackgroundColor(mSelectedPositions.get(position) ?
                ResourcesCompat.getColor(context.getResources(), R.color.bgListActivatedLight, null) : 0);
        convertView.setTag(viewHolder);

        return convertView;
    }

    /**
     * get returns false for a missing key, so an unselected position becomes selected.
     */
    public void toggleSelection(int position) {
        selectView(position, !mSelectedPositions.get(position));
    }

    public void removeSelection() {
        // A new array is created instead of clearing the old one. An array obtained earlier from
        // getSelectedPositions keeps its old selections.
        mSelectedPositions = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    /**
     * Storing only true values keeps getSelectedCount equal to the number of selected rows.
     */
    public void selectView(int position, boolean value) {
        if (value)
            mSelectedPositions.put(position, value);
        else
            mSelectedPositions.delete(position);
        notifyDataSetChanged();
    }

    public int getSelectedCount() {
        return mSelectedPositions.size();
    }

    /**
     * Returns the live array: later selectView calls change it, while removeSelection swaps in a
     * new one.
     */
    public SparseBooleanArray getSelectedPositions() {
        return mSelectedPositions;
    }

    /**
     * init must run before execute, because doInBackground reads markItem. As an inner class the
     * task reads the adapter's thumbnailsStorageDir.
     */
    private class LoadBmpTask extends AsyncTask<Void, Void, Bitmap> {
        private MarkItem markItem;
        private ImageView imageView;

        public void init(MarkItem item, ImageView iv) {
            this.markItem = item;
            this.imageView = iv;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            Bitmap bmp = null;

            // пробуем загрузить картинку из директории миниатюр,
            // если не получается то из Интернета и сохраняем в директорию миниатюр
            bmp = Utils.readImageFromSD(thumbnailsStorageDir, markItem.getId());
            // A null result means no cached file could be read, so the image is fetched over the
            // network.
            if (bmp == null) {
                try {
                    // getThumb is tried only when getInfo returns null, not when the info it
                    // returns has no thumbnail.
                    ReceivedInfo ri = YouTubeHelper.getInfo(markItem.getUrl());
                    if (ri != null) {
                        bmp = ri.getThumbnail();
                    } else {
                        bmp = YouTubeHelper.getThumb(markItem.getUrl());
                    }
                    if (bmp != null) {
                        // Only a fetched image is saved, so a failed fetch is tried again on the
                        // next getView for that item.
                        Utils.writeImageToSD(bmp, thumbnailsStorageDir, markItem.getId());
                    }
                } catch (Exception e) {
                    // If saving throws, bmp already holds the fetched image and is still returned.
                    Log.e("myLog", "MyAdapterMarks getView Exception: " + e);
                }
            }
            return bmp;
        }

        @Override
        protected void onPostExecute(Bitmap bmp) {
            super.onPostExecute(bmp);
            // Reference comparison with the tag set in getView: if the row has since been bound to
            // another item, the result is dropped.
            if (imageView.getTag() != markItem) return;
            if (bmp != null) {
                imageView.setImageBitmap(bmp);
            } else {
                // With no image, the icon is cleared instead of keeping another item's picture.
                imageView.setImageDrawable(null);
            }
        }
    }

    private class ViewHolder {
        ImageView ivIcon;
        TextView tvName;
        TextView tvAuthorName;
        ImageView ivStar;
    }

}
