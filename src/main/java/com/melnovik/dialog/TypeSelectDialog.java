/*
 * Shows the given NamedCode items as a tappable list under a title chosen by the caller. On a tap
 * it reports the position, together with the type value the dialog was opened with, and then
 * closes. onCreate reads the type, title and items from the arguments, so they survive recreation.
 * Callbacks come only from a host activity implementing TypeSelectCallbacks.
 */
package com.melnovik.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.melnovik.R;
import com.melnovik.adapter.TypeListAdapter;
import com.melnovik.model.NamedCode;

import java.util.ArrayList;
import java.util.List;

/**
 * List dialog for picking one NamedCode; the chosen position is returned together with the type
 * the dialog was opened for.
 */
public class TypeSelectDialog extends DialogFragment implements TypeListAdapter.TypeAdapterListener {
	/**
	 * Not interpreted here; it is passed back unchanged so the host can tell which request this
	 * dialog answers.
	 */
	private int type;
	private int titleResId;
	private List<NamedCode> items;
	private RecyclerView recyclerView;
	private TypeSelectCallbacks callbacks;
	private TypeListAdapter adapter;

	public static TypeSelectDialog newInstance(int type, int titleResId, ArrayList<NamedCode> items) {
		TypeSelectDialog dialog = new TypeSelectDialog();
		Bundle args = new Bundle();
		args.putInt("type", type);
		args.putInt("title_resid", titleResId);
		args.putParcelableArrayList("itemlist", items);
		dialog.setArguments(args);
		return dialog;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.type = getArguments().getInt("type");
		this.titleResId = getArguments().getInt("title_resid");
		this.items = getArguments().getParcelableArrayList("itemlist");
	}
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// A host that does not implement TypeSelectCallbacks is accepted without error and leaves
		// callbacks null, so onItemClick needs an implementing host.
		if(context instanceof TypeSelectCallbacks) {
			callbacks = (TypeSelectCallbacks)context;
		}
	}
	
	@SuppressLint("InflateParams")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View v = inflater.inflate(R.layout.dialog_select_shortcut_type,null);
		recyclerView = (RecyclerView) v.findViewById(R.id.rv_list);
		recyclerView.setHasFixedSize(true);
		recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		recyclerView.setVerticalScrollBarEnabled(true);
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
		recyclerView.setLayoutManager(linearLayoutManager);
		
		
		// The adapter gets the same list, so the positions it reports index items in the order
		// they were passed in.
		adapter = new TypeListAdapter(getActivity(),items,this);
		recyclerView.setAdapter(adapter);
		return new MaterialDialog.Builder(getActivity())
			.title(titleResId)
			.customView(v,false)
			.build();
	}
	
	@Override
	public void onItemClick(int position) {
		// The position is returned, not the NamedCode itself, so the host must map it back to its
		// own copy of the list.
		callbacks.onTypeSelected(type, position);
		dismiss();
	}
	
	public interface TypeSelectCallbacks {
		public void onTypeSelected(int type,int position);
	}
}
