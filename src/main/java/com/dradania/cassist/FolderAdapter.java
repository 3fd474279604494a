/*
 * Supplies grid cells for a list of folders, each showing a folder bitmap with the folder's name
 * below it. The folder type given to the constructor decides which of the two bitmaps every cell
 * shows. The constructor decodes both bitmaps, and releaseFolderBitmap frees them; after that,
 * cells bound by getView show no image.
 */
package com.dradania.cassist;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telverel.wifidocutil.CusImageView;
import com.dradania.file.FolderInfoList;

import java.util.List;

import jp.co.casio.cassist.R;

public class FolderAdapter extends BaseAdapter {
    public static final int VIEW_TYPE_GRIDE_VIEW = 0;

    public static final int PHOTO_FOLDER = 0;
    public static final int DOCUMENT_FOLDER = 1;

    private int mFolderType = PHOTO_FOLDER;
    private int mViewType = VIEW_TYPE_GRIDE_VIEW;

    private LayoutInflater inflater = null;
    private Activity activity;

    private List<FolderInfoList> mFolderList;
    public List<String> names;

    int mGalleryItemBackground;

    /**
     * Folder adapter constructor
     *
     * @param folderType PHOTO_FOLDER or DOCUMENT_FOLDER
     * @param viewType   view type
     */
    public FolderAdapter(Activity context, List<?> folderList, int folderType, int viewType) {
        activity = context;
        // This cast is unchecked: elements are treated as FolderInfoList only when getView reads
        // them, so a list of another type fails there rather than here.
        mFolderList = (List<FolderInfoList>) folderList;
        mFolderType = folderType;
        mViewType = viewType;
        // A failure in any step is logged, and the remaining steps are skipped. inflater may then
        // be null, and getView would throw when it inflates a new cell.
        try {
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            TypedArray typedArray = context.obtainStyledAttributes(R.styleable.HelloGallery);
            mGalleryItemBackground = typedArray.getResourceId(0, 0);
            typedArray.recycle();
            // Both bitmaps decode the same drawable, so the two folder types show the same image.
            docFolder = BitmapFactory.decodeResource(context.getResources(), R.drawable.img_folder);
            photoFolder = BitmapFactory.decodeResource(context.getResources(), R.drawable.img_folder);
        } catch (Exception e) {
            Log.w(Global.szLogTag, "FolderAdapter::FolderAdapter " + e);
        }
    }

    public int getCount() {
        // A null list gives an empty grid.
        return mFolderList != null ? mFolderList.size() : 0;
    }

    public Object getItem(int position) {
        // Returns the position itself, not the folder entry.
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public static class ViewHolder {
        public String text;

        public CusImageView image;
        public TextView tv;
    }

    /**
     * Folder icon bitmaps
     */
    Bitmap docFolder = null;
    Bitmap photoFolder = null;

    public void releaseFolderBitmap() {
        if (docFolder != null) {
            docFolder.recycle();
        }
        if (photoFolder != null) {
            photoFolder.recycle();
        }
        docFolder = null;
        photoFolder = null;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();

            vi = inflater.inflate(R.layout.folder_item_gride, null);
            holder.text = "";
            holder.tv = (TextView) vi.findViewById(R.id.pageText);
            holder.image = (CusImageView) vi.findViewById(R.id.image);
            vi.setTag(holder);
        } else {
            holder = (ViewHolder) vi.getTag();
        }

        holder.tv.setMaxLines(1);
        // Color 0 is fully transparent, which clears any background left on a recycled cell.
        holder.image.setBackgroundColor(0);

        String[] pathSegments = null;
        String FileName = "";
        if (mFolderType == PHOTO_FOLDER) {
            // The last '/'-separated segment is kept in holder.text; for "/sdcard/DCIM/Camera" it
            // is "Camera". A trailing '/' still yields "Camera" because split drops trailing empty
            // strings, but a path made only of slashes yields an empty array and throws. The label
            // shown is folder_name, not this segment.
            pathSegments = mFolderList.get(position).folder_path.split("/");
            FileName = pathSegments[pathSegments.length - 1];
            holder.text = FileName;
            // Tagging the image view with the full path ties the cell to its folder.
            holder.image.setTag(mFolderList.get(position).folder_path);
            holder.image.setScaleType(ImageView.ScaleType.FIT_XY);
            holder.image.setImageBitmap(photoFolder);
            holder.tv.setText(mFolderList.get(position).folder_name);
        } else if (mFolderType == DOCUMENT_FOLDER) {
            pathSegments = mFolderList.get(position).folder_path.split("/");
            FileName = pathSegments[pathSegments.length - 1];
            holder.text = FileName;
            holder.image.setTag(mFolderList.get(position).folder_path);
            holder.image.setScaleType(ImageView.ScaleType.FIT_XY);
            holder.image.setImageBitmap(docFolder);
            holder.tv.setText(mFolderList.get(position).folder_name);
        }

        holder.tv.setTextColor(Color.BLACK);
        return vi;
    }
}
