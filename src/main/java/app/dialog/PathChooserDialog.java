/*
 * Reuses BaseDialog's layout to offer two destination choices for an extract or compress
 * operation. It shows the path container, hides the bottom buttons, and reports the tapped choice,
 * 0 or 1, as the payload through its own Callback before dismissing. The selection and name
 * survive recreation through two extra keys saved alongside BaseDialog's.
 */
package app.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tcl.tct.filemanager.R;

public class PathChooserDialog extends BaseDialog{
	public int selection=0;
	public Callback callback;
	public String name;

	@Override
	public BaseDialog setOperationType(int operationType){
		super.setOperationType(operationType);
		// 13 is the extract operation
		if(operationType == 13){
			setTitleRes(R.string.main_extract_to);
		}else {
			setTitleRes(R.string.main_compress_to);
		}
		return this;
	}

	/**
	 * Only callBackEnum 3 stores the callback; other values keep the current one, and 3 is also
	 * the value onResult receives.
	 */
	public PathChooserDialog setCallback(int callBackEnum, Callback callback){
		if(callBackEnum == 3){
			this.callback = callback;
		}
		return this;
	}
	
	public PathChooserDialog setName(String name){
		this.name = name;
		return this;
	}
	
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState!=null){
			selection = savedInstanceState.getInt("fm:radio", 0);
			name = savedInstanceState.getString("fm:cona");
		}
	}
	
	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Calling super first binds the views, so pathContainer and both path buttons are set
		// below.
		super.onCreateView(inflater, container, savedInstanceState);
		pathContainer.setVisibility(View.VISIBLE);
		bottomButtonLayout.setVisibility(View.GONE);
		// The payload starts as the restored selection, which is 0 on a fresh dialog.
		payload = selection;
		path1Button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selection=0;
				payload = selection;
				if (callback!=null){
					callback.onResult(name,3, operationType, payload);
				}
				dismiss();
			}
		});
		
		path2Button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selection=1;
				payload = selection;
				if (callback!=null) {
					callback.onResult(name,3, operationType, payload);
				}
				dismiss();
			}
		});
		return rootView;
	}
	
	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("fm:radio",selection);
		outState.putString("fm:cona",name);
	}
	
	public interface Callback{
		<T> void onResult(String name, int callBackEnum, int operationType, T payload);
	}
}
