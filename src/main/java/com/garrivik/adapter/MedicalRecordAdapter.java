/*
 * Renders medical records as timeline rows for a list, each with a date badge, a body chosen by
 * record type, and one inflated entry per attachment. Types 1 and 2 show a report icon and a
 * formatted hospital-report string. Any other type shows its text, with short bracketed emoticon
 * codes drawn as images, plus a thumbnail of its first image and the image count. getView stores
 * each row's position in view tags, and three shared click listeners read those tags back to open
 * detail, image preview or file screens through ClientController. The current user id is read once
 * in the constructor and only decides ownership of linked reports.
 */
package com.garrivik.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrivik.bean.Attachment;
import com.garrivik.bean.MedicalRecord;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.medicalcircle.ys.activity.MedicalExaminationReportNextActivity;
import com.garrivik.service.ClientController;
import com.garrivik.utils.AppUtils;
import com.garrivik.utils.TimeUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MedicalRecordAdapter extends BaseAdapter{
    
    /**
     * Held by reference. Rows and click listeners index it by position, so it must stay in the
     * same order as the rows on screen.
     */
    private List<MedicalRecord> list;
    
    private Activity activity;
    
    private LayoutInflater inflater;
    
    private ClientController controller;
    
    private ImageLoader imageLoader;

    private DisplayImageOptions options;  
    
    /**
     * Read once at construction from the "config" preferences, with an empty string when the key
     * is absent. Later changes to the preference are not seen by this adapter.
     */
    private String userId;
    
    /**
     * Row click handler. The position comes from the keyed tag written at the end of getView. Type
     * 2 records open the report screen with a flag that is true only when the record's user id
     * equals the stored id. All other records open the generic record detail.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            int position = (Integer) v.getTag(R.id.tag_first);
            MedicalRecord data = list.get(position);
            if(data.getType()==2){
                boolean tag = false;
                if(userId.equals(data.getUserId())){
                    //own
                    tag = true;
                }
                MedicalExaminationReportNextActivity.jump(activity, data.getReportId(),tag);
            }else{
                ClientController.getController(activity).goMedicalRecordDetailActivity(activity, list.get(position));
            } 
        }
    };
    
    /**
     * Thumbnail click handler. It reads the plain position tag on the image view and opens the
     * preview with all of that record's images, starting at the first.
     */
    private View.OnClickListener imageClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int pos = (Integer) v.getTag();
            ArrayList<String> s = list.get(pos).getImgs();
            ClientController.getController(activity).goImageMulPreviewActivity2(activity, s,0);
        }
    };
    
    /**
     * Attachment click handler. The clicked entry's tag holds its Attachment object directly, so
     * no position lookup is needed.
     */
    private View.OnClickListener fileClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Attachment f = (Attachment) v.getTag();
            ClientController.getController(activity).goFileDetailActivity(activity, f);
        }
    };
    
    /**
     * Views of one inflated row, cached in the row's plain tag so that recycled rows skip
     * findViewById.
     */
    static final class ViewHolder{
        
      LinearLayout fileLayout;
      ImageView imageView01;
      ImageView imageView02;
      TextView textView01;
      TextView textView02;
      TextView textView03;
      TextView textView04;
      
    }
    
    /**
     * Lazy match of a bracketed run with no whitespace inside it. "[a][b]" yields "[a]" and "[b]",
     * while "[a b]" yields nothing.
     */
    public static final Pattern EMOTION_URL = Pattern.compile("\\[(\\S+?)\\]");  
    
    public MedicalRecordAdapter(Activity activity,List<MedicalRecord> list){
        this.activity = activity;
        this.list = list;
        
        initImageLoader(activity);   //初始化ImageLoader
          
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        controller = ClientController.getController(activity);
        
        SharedPreferences preferences = activity.getSharedPreferences("config", Context.MODE_PRIVATE);
        userId = preferences.getString("userid", "");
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
    public View getView(int position, View view, ViewGroup parent) {
        
        ViewHolder holder = null;  
        
        MedicalRecord data = list.get(position);
        
        // A null view means there is nothing to recycle, so a new row is inflated and its holder
        // built. Otherwise the holder is read back from the plain tag.
        if (view == null) {
            holder = new ViewHolder();  
            
            view = inflater.inflate(R.layout.item_medical_record, null);
            
            holder.imageView01 = (ImageView) view.findViewById(R.id.imageView01);
            holder.imageView02 = (ImageView) view.findViewById(R.id.imageView02);
            holder.textView01 = (TextView) view.findViewById(R.id.textView01);
            holder.textView02 = (TextView) view.findViewById(R.id.textView02);
            holder.textView03 = (TextView) view.findViewById(R.id.textView03);
            holder.textView04 = (TextView) view.findViewById(R.id.textView04);
            holder.fileLayout = (LinearLayout) view.findViewById(R.id.file_layout);
            
            view.setTag(holder);
        }else {
            holder = (ViewHolder) view.getTag();
        }
        
        // Only the top row gets the filled circle. Every other row is reset to the plain circle,
        // because a recycled row may have been the top one before.
        if(position==0){
            holder.imageView02.setImageResource(R.drawable.circle_selected);
        }else{
            holder.imageView02.setImageResource(R.drawable.circle);
        }
        /*
         * 当天显示为“今天”,否则上排显示日,下排显示年/月
         */
        if(TimeUtils.isToday(data.getTime())){
            holder.textView03.setText(activity.getString(R.string.today));
            holder.textView04.setText("");
        }else{
            holder.textView03.setText(TimeUtils.getDay(data.getTime()));
            holder.textView04.setText(TimeUtils.getYear(data.getTime()) + "/"  + TimeUtils.getMonth(data.getTime()));
        }
        
        // A recycled row may still have a pending thumbnail load from another record. Cancelling
        // first keeps that load from landing on this row, including rows that then show the report
        // icon or no image.
        imageLoader.cancelDisplayTask(holder.imageView01);
        // Types 1 and 2 render the same icon and text and differ only in what the row click opens.
        if(data.getType()==1){
            holder.imageView01.setVisibility(View.VISIBLE);
            holder.imageView01.setImageResource(R.drawable.ic_report);
            holder.textView02.setVisibility(View.GONE);//图片数量隐藏
            
            holder.textView01.setText(String.format(activity.getString(R.string.from_hospital_report),data.getContent()));
            
        }else if(data.getType()==2){
            //关联报告
            holder.textView01.setText(String.format(activity.getString(R.string.from_hospital_report),data.getContent()));
            
            holder.imageView01.setVisibility(View.VISIBLE);
            holder.imageView01.setImageResource(R.drawable.ic_report);
            holder.textView02.setVisibility(View.GONE);//图片数量隐藏
            
        }else{
            //普通记录
            holder.textView01.setText(convertNormalStringToSpannableString(data.getContent()),TextView.BufferType.SPANNABLE);
            
            // Every branch sets the visibility of both the image and the count, so nothing carries
            // over from an earlier use of a recycled row.
            if(data.getImgs().size()==0){
                //无图片
                holder.imageView01.setVisibility(View.GONE);
                holder.textView02.setVisibility(View.GONE);//图片数量隐藏
            }else{
                //有图片
                holder.imageView01.setVisibility(View.VISIBLE);
                holder.textView02.setVisibility(View.VISIBLE);//显示图片数量
                
                holder.textView02.setText(String.format(activity.getString(R.string.image_total),data.getImgs().size()));
                
                //获取图片
                imageLoader.displayImage(AppUtils.getSmallImageUrl(data.getImgs().get(0)), holder.imageView01, options);
                
                // The image view's plain tag is free for the position, because the holder lives on
                // the row view, not on the image view.
                holder.imageView01.setTag(position);
                holder.imageView01.setOnClickListener(imageClick);
                
               
                // setOnClickListener switches clickability on, so this call has to come after it
                // to leave the image non-clickable.
                holder.imageView01.setClickable(false);
            }
        }
        
        //添加附件
        holder.fileLayout.removeAllViews();
        // The container is cleared just above because recycled rows keep the previous record's
        // entries. Each attachment then gets a fresh item_file2 view whose tag is its Attachment.
        for(Attachment f:data.getAttachments()){
            View file = inflater.inflate(R.layout.item_file2, null);
            
            ImageView img = (ImageView) file.findViewById(R.id.img);
            TextView name = (TextView) file.findViewById(R.id.name);
            
            img.setImageResource(getImg(f.getName()));
            
            name.setText(f.getName());
            
            holder.fileLayout.addView(file);
            file.setTag(f);
            file.setOnClickListener(fileClick);
            
            // Set after setOnClickListener for the same reason as the thumbnail: that call turns
            // clickability back on.
            file.setClickable(false);
        }
        
        // The row's plain tag already holds the ViewHolder, so the position goes under a keyed
        // tag. It is rewritten on every bind because recycled rows change position.
        view.setTag(R.id.tag_first,position);
        view.setOnClickListener(onClickListener);
       
        return view;
    }
    
    /**
     * Maps a file name to an icon by its lower-cased extension, so "Scan.PDF" gives ic_pdf. Null,
     * empty or unlisted names such as "a.zip" keep ic_unknow. Spreadsheet extensions map to
     * ic_exit.
     */
    public static int getImg(String name) {
        int rInt = R.drawable.ic_unknow; // 默认icon
        if (!TextUtils.isEmpty(name)) {
            name = name.toLowerCase();

            if (name.endsWith(".doc")
                    || name.endsWith(".docx")) {
                rInt = R.drawable.ic_word;
            } else if (name.endsWith(".xls")
                    || name.endsWith(".xlsx")) {
                rInt = R.drawable.ic_exit;
            } else if (name.endsWith(".ppt")
                    || name.endsWith(".pptx")) {
                rInt = R.drawable.ic_ppt;
            } else if (name.endsWith(".mp3") || name.endsWith(".wav")) {
                rInt = R.drawable.ic_mp3;
            } else if (name.endsWith(".mp4") || name.endsWith(".3gp")) {
                rInt = R.drawable.ic_mp4;
            } else if (name.endsWith(".pdf")) {
                rInt = R.drawable.ic_pdf;
            } else if (name.endsWith(".txt")) {
                rInt = R.drawable.ic_txt;
            }
        }

        return rInt;
    }
    
    /**
     * Uses the shared ImageLoader singleton. The options show ic_default while loading, for an
     * empty URI and on failure, and cache images both in memory and on disk.
     */
    private void initImageLoader(Context context) {

        imageLoader = ImageLoader.getInstance();
        options = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.ic_default)
                .showImageForEmptyUri(R.drawable.ic_default)
                .showImageOnFail(R.drawable.ic_default).cacheInMemory()
                .cacheOnDisc().build();
    }
    
    /**
     * Returns "" for null content. Otherwise it returns a SpannableString in which bracketed codes
     * found in the client's face map carry ImageSpans over the code text.
     */
    private CharSequence convertNormalStringToSpannableString(String content) {
        SpannableString spannableString = null;
        String hackTxt;  
        
        if(content==null){
            return "";
        }
        
        // Text bracketed at both ends gets one trailing space. For example, "[smile]" comes back
        // as 8 characters, with the span covering the first 7.
        if (content.startsWith("[") && content.endsWith("]")) {  
            hackTxt = content + " ";  
        } else {  
            hackTxt = content;  
        }  
        
        spannableString = SpannableString.valueOf(hackTxt);  
        
        Matcher localMatcher = EMOTION_URL.matcher(spannableString);  
        while (localMatcher.find()) {  
            String str2 = localMatcher.group(0);  
            int k = localMatcher.start();  
            int m = localMatcher.end();  
            // Only matches shorter than 8 characters, brackets included, are looked up. "[smile]"
            // (7) qualifies, while "[laughing]" (10) stays as plain text.
            if (m - k < 8) {  
                // The map key is the whole bracketed match. Unknown codes, and resources that
                // decode to null, stay as plain text.
                if (controller.getClientContext().getFaceMap().containsKey(str2)) {  
                    int face = controller.getClientContext().getFaceMap().get(str2);  
                    Bitmap bitmap = BitmapFactory.decodeResource( activity.getResources(), face);  
                    if (bitmap != null) {  
                        ImageSpan localImageSpan = new ImageSpan(activity, bitmap, ImageSpan.ALIGN_BASELINE);  
                        spannableString.setSpan(localImageSpan, k, m,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
                    }  
                }  
           }  
        }
        return spannableString;  
    }
}
