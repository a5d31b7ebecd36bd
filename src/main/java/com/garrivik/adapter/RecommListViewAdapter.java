package com.garrivik.adapter;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.bean.Drugs;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.widget.DelDrgusDialog;
import com.garrivik.widget.DrgusInputDialog;

import java.util.List;

/**
 * Editable list of Drugs shown as "name:dosage". When the list becomes empty, listView is hidden
 * and textView is shown in its place.
 */
public class RecommListViewAdapter extends BaseAdapter {
private List<Drugs> list;
private Activity activity;
private ListView listView;
private TextView textView;
	public RecommListViewAdapter(Activity activity,List<Drugs> list,ListView listView,TextView textView){
		this.list=list;
		this.activity=activity;
		this.listView=listView;
		this.textView=textView;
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
		final ViewHolder viewHolder;
		final Drugs d=list.get(position);
		if(convertView==null){
			viewHolder=new ViewHolder();
			convertView = activity.getLayoutInflater().inflate(
					R.layout.recomm_list_item, null);	
		   viewHolder.drugs=(EditText)convertView.findViewById(R.id.drugs);
		   viewHolder.modify=(ImageView)convertView.findViewById(R.id.modify);
		   viewHolder.del=(ImageView)convertView.findViewById(R.id.del);	
			convertView.setTag(viewHolder);
		}else{
			viewHolder=(ViewHolder)convertView.getTag();
		}
		// Listeners are set on every bind so a recycled row acts on the Drugs it now shows, not
		// the one it was built for.
		viewHolder.modify.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showServiceSetDialog(d);
			}
		});
		viewHolder.del.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				delDrugsDialog(d,listView,textView);
			}
		});
		// For example, name "A" and dosage "5mg" show as "A:5mg".
		viewHolder.drugs.setText(d.getName()+":"+d.getDosage());
		return convertView;
	}

	static final class ViewHolder{
		EditText drugs;
		ImageView modify;
		ImageView del;
	}
	
	/**
	 * The edit dialog is prefilled with the current values. OK changes the Drugs object in place
	 * and then rebinds the list.
	 */
	private void showServiceSetDialog(final Drugs d){
		   DrgusInputDialog.Builder builder = new DrgusInputDialog.Builder(activity);
		   builder.setTitle(R.string.add_drugs);
			   builder.setContent01(d.getName());
			   builder.setContent02(d.getDosage());
		   builder.setNegativeButton(R.string.cancel, null);
		   builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			   
			   @Override
			   public void onClick(DialogInterface dialog, int which) {		

					String temp1=((DrgusInputDialog)dialog).getContent01();
					String temp2=((DrgusInputDialog)dialog).getContent02();
					
					// If either field is empty, it returns before the setters and dismiss, so the
					// entry stays unchanged.
					if(TextUtils.isEmpty(temp1)||TextUtils.isEmpty(temp2)){
						toastInfo(activity.getString(R.string.content_is_null));
						return;
					}
                    d.setName(temp1);
                    d.setDosage(temp2);
				    dialog.dismiss();
				   notifyDataSetChanged();		   
			   }
		   });
		   builder.show();
	}
	
	private void delDrugsDialog(final Drugs d,final ListView listView,final TextView textView){
		DelDrgusDialog.Builder builder = new DelDrgusDialog.Builder(activity);
		builder.setTitle(R.string.del_drugs_dialog);
		   builder.setNegativeButton(R.string.cancel, null);
		   builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			   @Override
			   public void onClick(DialogInterface dialog, int which) {
				   // Removes the first element equal to d.
				   list.remove(d);
				   notifyDataSetChanged();
				   dialog.dismiss();
				   // After the last entry goes, the list is hidden and textView is shown instead.
				   if(list.size()==0){
					 listView.setVisibility(View.GONE);
					 textView.setVisibility(View.VISIBLE);
				   }
			   }
		   });
		   builder.show();
	}
	
	private void toastInfo(String str) {
		Toast toast = Toast.makeText(activity, str, Toast.LENGTH_LONG);
		toast.show();
	}


}
