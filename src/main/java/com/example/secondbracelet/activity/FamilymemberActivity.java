/*
 * Grid screen of family member names. onCreate sets up the title bar and an adapter over
 * memberNames, then starts GetMemberTask. Its callback appends names and calls
 * notifyDataSetChanged, so the grid shows only the add slot at first and fills in when the task
 * returns.
 */
package com.example.secondbracelet.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.belratro.runnable.GetMemberTask;
import com.custom.util.MemberBean;
import com.example.kidproject.R;
import com.example.push.DemoApplication;
import com.r0adkll.slidr.Slidr;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A grid of family member names plus one trailing add slot. memberNames is filled with the
 * current watch's guardian members from GetMemberTask.
 */
public class FamilymemberActivity extends Activity {

	private GridView gridView;
	private MyAdapter adapter;
	private ArrayList<String> familyList;
	private ArrayList<String> memberNames=new ArrayList<String>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_familymember);
		Slidr.attach(this, 0,0);
		familyList=new ArrayList<String>();
		familyList.add("父亲");
		initTitleBar();
		gridView=(GridView) this.findViewById(R.id.gridView_family);
		adapter=new MyAdapter();
		gridView.setAdapter(adapter);
		GetMemberTask task = new GetMemberTask(getBaseContext(), DemoApplication.getInstance().deviceId);
		task.setOnGetMembers(new GetMemberTask.OnGetMembers() {
			@Override
			public void getMember(int status, String pid, String currentAccount, HashMap<String, MemberBean> memberHashMap) {
				// Only a 200 status adds names; they are appended without clearing, so each result
				// adds to the names already there.
				if (status == 200) {
					for (MemberBean bean : memberHashMap.values()) {
						if (!bean.isCanEdit()) memberNames.add(bean.getRelation());
					}
					adapter.notifyDataSetChanged();
				}
			}
		});
		task.execute();
		
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				memberNames.size();
			}
		});
	}
	
	/**
	 * 初始化标题栏
	 */
	private void initTitleBar() {
		TextView tvTitle = (TextView) findViewById(R.id.titlebar_title);
		ImageView back = (ImageView) findViewById(R.id.titlebar_back);
		TextView edit = (TextView) findViewById(R.id.titlebar_edit);
		// The back icon is hidden, and the edit text is shown with a new label and a click
		// listener.
		back.setVisibility(View.INVISIBLE);
		edit.setVisibility(View.VISIBLE);
		tvTitle.setText("家庭成员");
		edit.setText("邀请");
		edit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
	}
	
	class MyAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			// Names plus one cell, so with no names yet the grid holds just one cell.
			return memberNames.size()+1;
		}

		@Override
		public Object getItem(int position) {
			// Items are not looked up by object or id here; getView reads memberNames directly.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new view is inflated on every call, and convertView is not reused.
			View view=LayoutInflater.from(getBaseContext()).inflate(R.layout.familymember_gridview_item, null);
			TextView tv_familymemberdetail=(TextView) view.findViewById(R.id.tv_familymemberdetail);
			if (position<memberNames.size()) tv_familymemberdetail.setText(memberNames.get(position));
			// the extra last item is the "add member" slot
			if (position>=memberNames.size()) {
				tv_familymemberdetail.setText("添加成员");
			}
			return view;
		}
		
		
	}

}
