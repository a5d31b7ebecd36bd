/*
 * Lists medicine names ordered by an index letter, with a letter header above each row whose
 * letter differs from the row before it. getAlpha reduces each sort key to one uppercase ASCII
 * letter or "#". getView and getPositionForSection both compare those results, so the headers and
 * the side index agree only while the list is ordered by them. On the SectionIndexer side, only
 * the section-to-row mapping does work; getSections and getSectionForPosition return fixed values.
 */
package com.garrivik.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.garrivik.bean.MedicineDic;
import com.garrivik.medicalcircle.ys.R;

import java.util.List;
import java.util.regex.Pattern;

public class MedicineDicAdapter extends BaseAdapter implements SectionIndexer{
    
    /**
     * Held by reference. Header placement depends on the neighbouring item, so the list must stay
     * grouped by getAlpha of the sort key.
     */
    private List<MedicineDic> list;
    
    private Activity activity;
    
    /**
     * Cached in the row's tag so that recycled rows skip findViewById.
     */
    static final class ViewHolder {
        TextView name;
        TextView letter;
        RelativeLayout letter_layout;
        View view_line;
        View view_line2;
    }

    public static final int HEADER_VIEW_COUNT = 4;
    
    public MedicineDicAdapter(Activity activity, List<MedicineDic> list) {
        this.activity = activity;
        this.list = list;
    }
    
    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        MedicineDic md = list.get(position);

        if (convertView == null) {
            holder = new ViewHolder();

            LayoutInflater inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_contact_drugs, null);

            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.letter = (TextView) convertView.findViewById(R.id.letter);
            holder.letter_layout = (RelativeLayout) convertView
                    .findViewById(R.id.letter_layout);
            holder.view_line = convertView.findViewById(R.id.view_line);
            holder.view_line2 = convertView.findViewById(R.id.view_line2);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        String currentStr = getAlpha(md.getSortKey());
        // " " never equals a getAlpha result, which is always "#" or one uppercase letter, so row
        // 0 always shows a header.
        String previewStr = " "; // 防止角标越界问题
        if ((position - 1) >= 0) {
            MedicineDic preview = list.get(position - 1);
            previewStr = getAlpha(preview.getSortKey());
        }

        if (position == 0) {
            holder.view_line.setVisibility(View.GONE);
        }

        // Both branches set the header and divider visibility, so recycled rows drop state from
        // their earlier position. For example, keys "Aspirin", "Amoxil", "Bisacodyl" show headers
        // A, none, B, with the divider hidden on row 0 and on rows without a header.
        if (!previewStr.equals(currentStr)) {
            holder.letter_layout.setVisibility(View.VISIBLE);
            holder.letter.setText(currentStr);
            holder.view_line.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
        } else {
            holder.letter_layout.setVisibility(View.GONE);
            holder.view_line.setVisibility(View.GONE);
        }

        holder.name.setText(md.getName());
        
        return convertView;
    }

    @Override
    public Object[] getSections() {
        return null;  
    }

    /**
     * The list row (after its 3 header rows: the refresh header, find_drugs and brand_zone) of the
     * first medicine whose index letter is the section; '#' is the top; -1 when none.
     */
    @Override
    public int getPositionForSection(int section) {
        if (section == '#') {
            return 0;
        }
        for (int i = 0; i < list.size(); i++) {
            if (getAlpha(list.get(i).getSortKey()).charAt(0) == section) {
                // For example, if the first "B" medicine sits at list index 5, section 'B' returns
                // row 8. The section is compared as a character code, so only exact uppercase
                // letters match.
                return 3 + i;
            }
        }
        return -1;
    }

    @Override
    public int getSectionForPosition(int position) {
        return 0;  
    }
    
    /**
     * 判断并获取字符串首字母
     */
    @SuppressLint("DefaultLocale")
    private String getAlpha(String str) {
        // Null or blank keys, and keys whose first non-space character is not an ASCII letter
        // (such as "5-FU" or a non-Latin character), fall back to "#". " aspirin" gives "A".
        String sort = "#";

        if (str == null) {
            return sort;
        }
        if(str.trim().length()==0){
            return sort;
        }

        char c = str.trim().substring(0, 1).charAt(0);
        // 正则表达式，判断首字母是否是英文字母
        Pattern pattern = Pattern.compile("^[A-Za-z]+$");
        if (pattern.matcher(c + "").matches()) {
            sort = (c + "").toUpperCase();
        }

        return sort;
    }
    
}
