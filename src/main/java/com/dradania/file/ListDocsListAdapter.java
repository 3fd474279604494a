/*
 * Lists document file names, each with an icon chosen by extension and with header letters for an
 * alphabetical fast-scroll index. getPositionForSection finds the first item whose first character
 * matches a section character, and the last section collects names that do not start with an ASCII
 * letter. getView shows a header only on the row that is the first position of a section. The five
 * icons are decoded once in the constructor and freed by releaseBitmap.
 */
package com.dradania.file;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.List;

import jp.co.casio.cassist.R;

public class ListDocsListAdapter extends BaseAdapter implements SectionIndexer {

   private LayoutInflater mInflater;
   private List<String> items;
   private Bitmap mIconDoc;
   private Bitmap mIconExl;
   private Bitmap mIconPpt;
   private Bitmap mIconTxt;
   private Bitmap mIconPdf;

   private Context mContext = null;

   private class ViewHolder {
      TextView text;
      TextView header;
      ImageView icon;
   }

   /**
    * Every row shares these five decoded icons instead of decoding an icon per row.
    */
   public ListDocsListAdapter(Context context, List<String> items ) {

      mInflater = LayoutInflater.from(context);
      this.items = items;
      mIconDoc = BitmapFactory.decodeResource(context.getResources(), R.drawable.wp_doc_icon_doc );
      mIconExl = BitmapFactory.decodeResource(context.getResources(), R.drawable.wp_doc_icon_xls);
      mIconPpt = BitmapFactory.decodeResource(context.getResources(), R.drawable.wp_doc_icon_ppt);
      mIconTxt = BitmapFactory.decodeResource(context.getResources(), R.drawable.wp_doc_icon_txt);
      mIconPdf = BitmapFactory.decodeResource(context.getResources(), R.drawable.wp_doc_icon_pdf);

      mContext = context;

   }

   public int getCount() {
      return items.size();
   }

   public Object getItem(int i) {
      return items.get(i);
   }

   public long getItemId(int i) {
      return i;
   }

   public View getView(int position, View convertView, ViewGroup parent) {
      ViewHolder holder;
      // General ListView optimization code.
      if (convertView == null) {
         convertView = mInflater.inflate(R.layout.file_item, null);
         holder = new ViewHolder();

         holder.text = (TextView) convertView.findViewById(R.id.text);
         holder.header = (TextView) convertView.findViewById(R.id.header);

         try {
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
         } catch (Exception e) {
            Log.e("AWSENDER", e.toString());
         }

         convertView.setTag(holder);
      } else {
         holder = (ViewHolder) convertView.getTag();
      }

      // This uses contains, not endsWith, and the first match wins. "a.docx" already matches
      // ".doc", and "notes.doc.pdf" gets the doc icon.
      if (items.get(position).toString().toLowerCase().contains(".doc") || items.get(position).toString().toLowerCase().contains(".docx")) {
         // Text and icon are set only inside these branches, so a name with none of the extensions
         // keeps what the reused view showed, or stays empty in a freshly inflated view.
         holder.text.setText(" " + items.get(position));
         holder.icon.setImageBitmap(mIconDoc);
      } else if (items.get(position).toString().toLowerCase().contains(".xls") || items.get(position).toString().toLowerCase().contains(".xlsx")) {
         holder.text.setText(" " + items.get(position));
         holder.icon.setImageBitmap(mIconExl);
      } else if (items.get(position).toString().toLowerCase().contains(".ppt") || items.get(position).toString().toLowerCase().contains(".pptx") ||items.get(position).toString().toLowerCase().contains(".pps") ) {
         holder.text.setText(" " + items.get(position));
         holder.icon.setImageBitmap(mIconPpt);
      } else if (items.get(position).toString().toLowerCase().contains(".pdf")) {
         holder.text.setText(" " + items.get(position));
         holder.icon.setImageBitmap(mIconPdf);
      } else if (items.get(position).toString().toLowerCase().contains(".txt") ) {
         holder.text.setText(" " + items.get(position));
         holder.icon.setImageBitmap(mIconTxt);
      }

      // The header is hidden first because reused views may still show one from an earlier row.
      holder.header.setVisibility(View.GONE);
      // Each section calls getPositionForSection, which scans all items, so a row costs up to 37
      // scans. For items "1a","2b","Cat", row 0 gets header "1", row 1 gets "2" and row 2 gets
      // "C".
      for (int i = 0; i < mSections.length(); i++) {
         if (position == getPositionForSection(i)) {

            String iName = (String) getItem(position);
            String cur = String.valueOf(iName.charAt(0));
            String head = String.valueOf(mSections.charAt(i));

            String firstLetter = ((String) getItem(position)).substring(0, 1);

            // A name that does not start with a letter shows the header of the first matching
            // section without a comparison; a name starting with a letter shows it only on a
            // case-insensitive match.
            if (!isEnglish(firstLetter)) {
               holder.header.setVisibility(View.VISIBLE);
               holder.header.setText(head);
               break;
            }

            if (cur.toUpperCase().equals(head.toUpperCase())) {
               holder.header.setVisibility(View.VISIBLE);
               holder.header.setText(head);
               break;
            }
         }
      }
      return convertView;
   }
   

   
   /**
    * Also true for an empty string, since the pattern allows zero characters.
    */
   private boolean isDigital(String str) {
       return str.matches("[0-9]*");
   }
   
   /**
    * Only ASCII letters count, so "é" is false; an empty string is true.
    */
   private boolean isEnglish(String str) {
       return str.matches("[a-zA-Z]*");
   }

   /**
    * The fields are nulled afterwards, so rows bound later get no icon.
    */
   public void releaseBitmap(){
      if(mIconDoc!=null){
         mIconDoc.recycle();
      }
      if(mIconExl!=null){
         mIconExl.recycle();
      }
      if(mIconPpt!=null){
         mIconPpt.recycle();
      }
      if(mIconPpt!=null){
         mIconPpt.recycle();
      }
      if(mIconTxt!=null){
         mIconTxt.recycle();
      }
      if(mIconPdf!=null){
         mIconPdf.recycle();
      }
      mIconDoc = null ;
      mIconExl = null;
      mIconPpt = null;
      mIconTxt = null;
      mIconPdf = null; 
   }
   
   /**
    * 索引列表
    */
   private String mSections = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ#";

   /**
    * 返回首字母与该分类相符的第一个位置，最后一个分类对应非英文字母开头的项
    */
   public int getPositionForSection(int section) {
      // A name starting with 'a' or 'A' matches section 10 ('A'). An empty name throws at
      // charAt(0). When nothing matches, -1 is returned, which no row position equals.
      for (int i = 0; i < getCount(); i++) {
         if(section ==mSections.length()-1 ){
            String firstLetter = String.valueOf(((String) getItem(i)).charAt(0));
            if (!isEnglish(firstLetter)) {
               return i;
            }
         }else{
            String firstLetter = String.valueOf(((String) getItem(i)).charAt(0));
            String cur = String.valueOf(mSections.charAt(section));
            
            if(firstLetter.toUpperCase().equals(cur.toUpperCase())){
               return i;
            }
         }
      }
      return -1;
   }

   /**
    * 总是返回 0
    */
   public int getSectionForPosition(int position) {  
      return 0;
   }

   /**
    * 获取索引列表的标题
    */
   public Object[] getSections() {
      // One single-character string per index character, 37 in all, in the same order as the
      // section numbers.
      String[] sections = new String[mSections.length()];
      for (int i = 0; i < mSections.length(); i++)
         sections[i] = String.valueOf(mSections.charAt(i));
      return sections;
   }
   

}
