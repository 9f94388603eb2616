/*
 * Lets the user set an unlock pattern by drawing it twice. Both drawings must match and have at
 * least four points. count tracks the step: odd for the first drawing, even for the confirmation.
 * On a match, the view stores the pattern under the current user name, and a flag named
 * <username>key is set in the "key" preferences.
 */
package com.example.secondbracelet.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.custom.util.LocusPassWordView;
import com.example.kidproject.R;
import com.example.kidproject.ToastUtil;
import com.example.welcome.SharedConfig;

public class SettingLocker extends Fragment {

	
	private String pw="";
	private int count=1;
	private LocusPassWordView patternView;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View layout=inflater.inflate(R.layout.layout_fragment_loker, null);
		patternView=(LocusPassWordView) layout.findViewById(R.id.mLocusPassWordView);
		layout.findViewById(R.id.key_layout_point).setVisibility(View.GONE);
		patternView.setOnCompleteListener(new LocusPassWordView.OnCompleteListener() {
			
			@Override
			public void onComplete(String password) {
				Log.e("pw:"+pw, "password:"+password);
				
				// A short pattern sends the user back to the first drawing, even during
				// confirmation.
				if(password.length()<4)
				{
					ToastUtil.show(getActivity(), "密码至少四个点");
					count=1;
					patternView.clearPassword();
				}
				// 第一次输入，记下图形并等待确认
				else if(count%2!=0)
				{
					pw=password;
					ToastUtil.show(getActivity(), "请再次确认您的图形");
					patternView.clearPassword();
					++count;
				}
				else
				{	
					if(pw.equals(password))
					{
						count=1;
						// If UserI is unset, username is null and the flag key becomes "nullkey".
						String username = new SharedConfig(getActivity())
						.GetConfig().getString("UserI", null);
						//储存密码设置转态
						patternView.resetPassWord(password,username);
						SharedPreferences preferences=getActivity().getSharedPreferences("key",getActivity().MODE_PRIVATE);
						SharedPreferences.Editor editor=preferences.edit();
						editor.putBoolean(username+"key", true);
						editor.commit();
						ToastUtil.show(getActivity(), "密码设置成功");
					}
					else
					{
						// A mismatch clears pw and count, so the next drawing counts as a new
						// first entry.
						count=1;
						ToastUtil.show(getActivity(), "两次密码不同");
						patternView.clearPassword();
						pw="";
					}
				}
			}
		});
		return layout;
	};
	
	
}
