/*
 * Backs a list view of receivers with two lists. original_items holds every receiver given through
 * the constructor or setList, and items holds the rows now shown, which the text filter narrows.
 * Filtering runs on a worker thread against a copy of original_items taken under the adapter's
 * lock, and publishResults then copies the matches into items. The adapter also reads and writes
 * receiver rows in the DBHelper table through the database handle it is given, matching rows by IP
 * and SSID. After release both lists are null, so the adapter must not be used again.
 */
package com.dradania.cassist;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.telverel.wifidocutil.TypeSetting;

import java.util.ArrayList;

import jp.co.casio.cassist.R;

/**
 * Adapter for data list to show receiver list
 */
public class DeviceListAdapter extends BaseAdapter implements Filterable {

  /**
   * For filter text search
   */
  private class DeviceFilter extends Filter {
    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
      // Both this text and each candidate are lower-cased, so the match ignores case. An empty
      // constraint takes the first branch and restores the full list.
      String filterString = constraint.toString().toLowerCase();
      FilterResults results = new FilterResults();
      ArrayList<ReceiverHolder> receiverList = new ArrayList<>();
      if (filterString == null || filterString.toString().length() <= 0) {
        synchronized (DeviceListAdapter.this) {
          // This branch hands over original_items itself, not a copy; publishResults then copies
          // its entries into items.
          results.values = original_items;
          results.count = original_items.size();
        }
      } else {
        final ArrayList<ReceiverHolder> snapshot;
        synchronized (DeviceListAdapter.this) {
          // Copying under the lock lets the loop run without holding it while setList or
          // removeItem change original_items.
          snapshot = new ArrayList<>(original_items);
        }
        final int count = snapshot.size();
        for (int i = 0; i < count; i++) {
          try {
            final ReceiverHolder receiverHolder = snapshot.get(i);
            String receiver_information = "";
            if (receiverHolder != null) {
              receiver_information = receiverHolder.getSSID() + receiverHolder.getIP();
            }
            // A null entry leaves the text empty and is skipped, so null receivers never survive a
            // non-empty filter.
            if (receiver_information.length() > 0) {
              if (receiver_information.toLowerCase().contains(filterString)) {
                receiverList.add(receiverHolder);
              }
            }
          } catch (Exception e) {
            // A failure on one entry is logged and that entry is left out; filtering goes on with
            // the rest.
            e.printStackTrace();
            Log.e(TAG, "DeviceListAdapter " + e);
          }
        }
        results.count = receiverList.size();
        results.values = receiverList;
      }
      return results;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
      // Both branches of performFiltering store an ArrayList of receivers, so this cast holds.
      ArrayList<ReceiverHolder> receiverList = (ArrayList<ReceiverHolder>) results.values;
      notifyDataSetChanged();
      // If release has already set items to null, the results are dropped.
      if (items != null) {
        items.clear();
        for (int i = 0; i < receiverList.size(); i++) {
          items.add(receiverList.get(i));
        }
      }
      notifyDataSetInvalidated();
    }
  }

  public interface OnFavoriteSelectedListener {
    public void onFavoriteSelected();
  }

  /**
   * Caches a row's child views and the IP and SSID last bound to it. It is stored as the row
   * view's tag, so recycled rows skip the findViewById lookups.
   */
  private class ViewHolder {
    ImageView check;
    TextView device_ip;
    TextView device_name;
    ImageView icon;
    String ip = "";
    String ssid = "";

  }

  private Context m_Context = null;
  private String AppName = "";
  private Filter mFilter = null;
  private String TAG = "ReceiverSearch";
  SQLiteDatabase m_ReceiverDB = null;
  OnFavoriteSelectedListener m_FavoriteListener = null;

  private TypeSetting mTypeSetting = null;

  private int mDeviceNameColorID = 0;
  private int mDeviceNameColorIDNotExist = 0;
  /**
   * Index into items of the row that shows the check mark; -1 means none. Because it is a position
   * in the shown list, it points at a different receiver once filtering or removal shifts the
   * rows.
   */
  private int mSelectedPosition = -1;
  private LayoutInflater mInflater;
  /**
   * Rows now shown. The filter narrows this list, and getCount, getItem and getView read it.
   */
  private ArrayList<ReceiverHolder> items;
  /**
   * Every receiver last given. The filter searches this list and isExist reads it; the filter
   * thread reads it under the adapter's lock.
   */
  private ArrayList<ReceiverHolder> original_items;
  private Bitmap mIconCasio;

  public DeviceListAdapter(
          Context context, ArrayList<ReceiverHolder> _Items,
          SQLiteDatabase ReceiverDB,
          int _DeviceNameColorID,
          int _DeviceNameColorIDNotExist) {
    mInflater = LayoutInflater.from(context);
    m_Context = context;
    // Both lists copy the caller's entries, so later changes to the caller's list do not reach the
    // adapter. The receiver objects themselves are shared.
    items = new ArrayList<>();
    items.addAll(_Items);
    original_items = new ArrayList<>();
    original_items.addAll(_Items);

    // Every non-null row shows this one decoded bitmap; release recycles it.
    mIconCasio = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_select_projecter);
    AppName = context.getString(R.string.app_name);
    m_ReceiverDB = ReceiverDB;
    mFilter = new DeviceFilter();
    mTypeSetting = new TypeSetting(m_Context);
    // The passed color ids are ignored; fixed system colors are used instead
    int defaultColorID = android.R.color.black;
    int defaultColorIDNotExist = android.R.color.darker_gray;
    if (defaultColorID != 0) {
      mDeviceNameColorID = defaultColorID;
    }
    if (defaultColorIDNotExist != 0) {
      mDeviceNameColorIDNotExist = defaultColorIDNotExist;
    }
  }

  /**
   * Set new receiver list info and refresh adapter
   */
  public void setList(ArrayList<ReceiverHolder> _Items) {
    // After release both lists are null, and the call only notifies.
    if (items != null) {
      items.clear();
      items.addAll(_Items);
    }

    if (original_items != null) {
      // original_items is replaced under the lock, so a filter running at the same time copies
      // either the whole old list or the whole new one.
      synchronized (this) {
        original_items.clear();
        original_items.addAll(_Items);
      }
    }
    notifyDataSetChanged();
  }

  /**
   * Set selected position
   */
  public void setSelectedPosition(int _position) {
    // Redraws the list so the check mark moves to the new row; passing -1 clears the mark.
    mSelectedPosition = _position;
    notifyDataSetChanged();
  }

  /**
   * Return receiver list
   */
  public ArrayList<ReceiverHolder> getList() {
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
    // The id is the position, so ids change whenever filtering or removal shifts rows.
    return position;
  }

  /**
   * Remove item
   */
  public void removeItem(int position) {
    // The database row is deleted before the in-memory entries. The entry is removed from the
    // shown list by index and from the full list by matching entry. An exception is only logged.
    try {
      // An out-of-range position throws here, before anything is deleted, and the catch below
      // handles it.
      String ip = items.get(position).getIP();
      String ssid = items.get(position).getSSID();
      delete(ip,ssid);
      ReceiverHolder removed = items.remove(position);
      synchronized (this) {
        // remove(Object) drops the first equal entry. If no entry is equal, original_items is left
        // unchanged.
        original_items.remove(removed);
      }
      notifyDataSetChanged();
    } catch (Exception e) {
      e.printStackTrace();
      Log.e(TAG, "DeviceLisAdapter::removeItem" + e);
    }
  }

  @SuppressLint("ResourceAsColor")
  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
    final ViewHolder holder;
    final ReceiverHolder receiverHolder_Item = items.get(position);
    if (convertView == null) {
      convertView = mInflater.inflate(R.layout.device_item, null);
      holder = new ViewHolder();
      holder.device_name = (TextView) convertView.findViewById(R.id.device_name);
      holder.device_ip = (TextView) convertView.findViewById(R.id.device_ip);
      holder.check = (ImageView) convertView.findViewById(R.id.ib_check);
      try {
        holder.icon = (ImageView) convertView.findViewById(R.id.icon);
      } catch (Exception e) {
        Log.e(TAG, e.toString());
      }
      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }

    // A null entry gives a blank row with the icon and check mark hidden. holder.ip and
    // holder.ssid keep the values of whatever receiver was last bound to a recycled view.
    if (receiverHolder_Item == null) {
      holder.device_name.setSingleLine(false);
      holder.device_name.setText("");
      holder.device_name.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
      holder.icon.setImageBitmap(null);
      holder.icon.setVisibility(View.GONE);
      if (holder.check != null) {
        holder.check.setVisibility(View.GONE);
      }
    } else {
      holder.ip = receiverHolder_Item.getIP();
      holder.ssid = receiverHolder_Item.getSSID();
      holder.icon.setImageBitmap(mIconCasio);
      holder.device_name.setText(holder.ssid);
      // An SSID that reads "no projector name" in any letter case is drawn in light gray, and
      // every other SSID in black. A null SSID throws here.
      if (holder.ssid.toLowerCase().equals("no projector name")) {
        holder.device_name.setTextColor(Color.rgb(184, 184, 184));
      } else {
        holder.device_name.setTextColor(Color.BLACK);
      }
      holder.device_ip.setText(holder.ip);
      holder.device_name.setTextSize(mTypeSetting.getReceiverItemTitleTextSize());
      holder.device_ip.setTextSize(mTypeSetting.getReceiverItemIPTextSize());
      // The check mark is hidden first, so a recycled row shows it only when its position is the
      // selected one.
      holder.check.setVisibility(View.GONE);
      if (mSelectedPosition == position) {
        holder.check.setVisibility(View.VISIBLE);
      }
    }
    return convertView;
  }

  /**
   * Query the given columns of the receiver record matching ip and ssid
   */
  public Cursor get(String[] column, String ip, String ssid) throws SQLException {
    Cursor mCursor = null;
    // Single quotes are removed here just as insert removes them, so the SSID "Bob's" finds the
    // row stored as "Bobs". A null SSID throws.
    if (ssid.contains("'")) {
      ssid = ssid.replace("'", "");
    }
    try {
      String cmd = DBHelper.FIELD_IP + " = ? and " + DBHelper.FIELD_SSID + " = ?";
      // IP and SSID are passed as bound selection arguments. A failed query is logged and returns
      // null. The caller must close the returned cursor, which is already moved to its first row.
      mCursor = m_ReceiverDB.query(true, DBHelper._TableName,
              column,
              cmd, new String[]{String.valueOf(ip), ssid}, null, null, null, null);

      if (mCursor != null) {
        mCursor.moveToFirst();
      }
    } catch (Exception e) {
      e.printStackTrace();
      Log.e(TAG, "DeviceListAdapter::get()" + e);
      mCursor = null;
    }
    return mCursor;
  }

  /**
   * Insert receiver record
   */
  public void insert(
          String ip, String ssid, int favorite,
          long last, int counter) {
    // insert strips quotes the same way get, delete and update do, so the stored SSID is the key
    // those lookups build.
    if (ssid.contains("'")) {
      ssid = ssid.replace("'", "");
    }
    ContentValues cv = new ContentValues();
    cv.put(DBHelper.FIELD_IP, ip);
    cv.put(DBHelper.FIELD_SSID, ssid);
    cv.put(DBHelper.FIELD_FAVORITE, favorite);
    cv.put(DBHelper.FIELD_LAST, last);
    cv.put(DBHelper.FIELD_COUNTER, counter);
    // Because SSID and IP form the primary key, inserting a pair that is already stored adds no
    // row. SQLiteDatabase.insert reports this by returning -1 rather than by throwing.
    m_ReceiverDB.insert(DBHelper._TableName, null, cv);
  }

  /**
   * Delete receiver record
   */
  public void delete(String ip, String ssid) {
    if (ssid.contains("'")) {
      ssid = ssid.replace("'", "");
    }
    String strWhere = DBHelper.FIELD_IP + " = ? and "
            + DBHelper.FIELD_SSID + " = ?";
    int ret = 0;
    // delete returns the number of rows removed. The primary key allows at most one matching row,
    // so the count is 0 or 1, and 0 is only logged.
    ret = m_ReceiverDB.delete(DBHelper._TableName, strWhere, new String[]{String.valueOf(ip), ssid});
    if (ret > 0) {
      Log.i(TAG, "DeviceListAdapter:: delete data success");
    } else {
      Log.e(TAG, "DeviceListAdapter:: delete data fail");
    }
  }

  /**
   * Update receiver record
   */
  public void update(ContentValues cv, String ip, String ssid) {
    if (ssid.contains("'")) {
      ssid = ssid.replace("'", "");
    }
    String strWhere = DBHelper.FIELD_IP + " = ? and "
            + DBHelper.FIELD_SSID + " = ?";
    // cv may set any of DBHelper's columns. The row count returned only decides which log line is
    // written.
    int ret = m_ReceiverDB.update(DBHelper._TableName, cv, strWhere, new String[]{String.valueOf(ip), ssid});
    if (ret > 0) {
      Log.i(TAG, "DeviceListAdapter:: update data success");
    } else {
      Log.e(TAG, "DeviceListAdapter:: update data fail");
    }
  }

  /**
   * Return filter
   */
  @Override
  public Filter getFilter() {
    if (mFilter == null) {
      mFilter = new DeviceFilter();
    }
    return mFilter;
  }

  /**
   * Check whether the receiver is marked as favorite
   */
  public boolean isFavorite(String ip, String ssid) {

    // Without a database, every receiver reads as not favorite.
    if (m_ReceiverDB != null) {
      if (ssid.contains("'")) {
        ssid = ssid.replace("'", "");
      }
      Cursor c = null;
      try {
        c = get(new String[]{DBHelper.FIELD_FAVORITE}, ip, ssid);
        // get has already moved to the first row; calling moveToFirst again returns false for an
        // empty result, so a receiver with no row is not a favorite. Any nonzero favorite value
        // counts as true.
        if (c != null && c.moveToFirst()) {
          int i_favorite = c.getInt(0);
          if (i_favorite == 0) {
            return false;
          }
          return true;
        } else {
          return false;
        }
      } catch (Exception e) {
        e.printStackTrace();
        Log.e(TAG, "DeviceListAdapter::isFavorite()" + e);
      } finally {
        // The cursor is closed on every path, including the early returns above.
        if (c != null) {
          c.close();
        }
      }
    }
    return false;
  }

  /**
   * Check whether the provided receiver exists
   *
   * @param ssid SSID
   * @return TRUE = Exits
   */
  public boolean isExist(String ip, String ssid) {
    // Only the in-memory full list is searched, not the database, and the SSID is compared without
    // stripping quotes. With no database, every receiver is reported as existing. Otherwise the
    // first entry with an equal IP and SSID supplies its own isExits flag, and an unknown pair
    // gives false.
    if (m_ReceiverDB != null) {
      for (int i = 0; i < original_items.size(); i++) {
        String tempSSID = original_items.get(i).getSSID();
        if (original_items.get(i).getIP().equals(ip) && tempSSID.equals(ssid)) {
          return original_items.get(i).isExits();
        }
      }
    } else {
      return true;
    }
    return false;
  }

  /**
   * Release resources
   */
  public void release() {
    // After release, getCount would throw on the null items list, so the adapter must not be
    // attached to a view any more.
    if (mIconCasio != null) {
      mIconCasio.recycle();
    }

    if (items != null) {
      items.clear();
    }

    if (original_items != null) {
      original_items.clear();
    }

    items = null;
    original_items = null;
  }

  /**
   * Set favorite listener
   */
  public void setOnFavoriteSelectedListener(OnFavoriteSelectedListener _OnFavoriteSelectedListener) {
    m_FavoriteListener = _OnFavoriteSelectedListener;
  }

}
