package com.veldetia.smpl.registration;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import bo.com.viva.comptelfwd.smpl.R;

import com.veldetia.smpl.interaction.SimStateMonitor;
import com.veldetia.smpl.util.NetworkUtil;

/**
 * Bottom sheet of the number screen listing what keeps registration from working: no network, no
 * registered SIM, or a SIM of another operator. The number screen shows it while hasWarnings is
 * true and hides it otherwise.
 */
public class WarningsBottomSheet extends BottomSheetDialogFragment
{
	private View	offlineView;
	private View	noSimView;
	private View	invalidOperatorView;
	
	public static boolean hasWarnings(Context context)
	{
		return isOffline(context) || isSimMissing(context) || isOperatorInvalid(context);
	}
	
	/**
	 * Dismisses the sheet shown under the tag, if any.
	 */
	public static void hide(FragmentManager fragmentManager, String tag)
	{
		Fragment fragment = fragmentManager.findFragmentByTag(tag);
		if (fragment instanceof DialogFragment)
			((DialogFragment) fragment).dismissAllowingStateLoss();
	}
	
	/**
	 * The number screen calls show on every re-check: a sheet already showing only updates its
	 * texts.
	 */
	@Override
	public void show(FragmentManager manager, String tag)
	{
		if (isAdded() || manager.findFragmentByTag(tag) != null)
		{
			updateWarnings();
			return;
		}
		super.showNow(manager, tag);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.bottom_sheet_registration_warnings, container, false);
		offlineView = view.findViewById(R.id.text_view_bottom_sheet_registration_warnings_offline);
		noSimView = view.findViewById(R.id.text_view_bottom_sheet_registration_warnings_no_sim);
		invalidOperatorView = view.findViewById(R.id.text_view_bottom_sheet_registration_warnings_invalid_operator);
		updateWarnings();
		return view;
	}
	
	@Override
	public void onDestroyView()
	{
		offlineView = null;
		noSimView = null;
		invalidOperatorView = null;
		super.onDestroyView();
	}
	
	private void updateWarnings()
	{
		Context context = getContext();
		if (context == null || offlineView == null)
			return;
		
		offlineView.setVisibility(isOffline(context) ? View.VISIBLE : View.GONE);
		noSimView.setVisibility(isSimMissing(context) ? View.VISIBLE : View.GONE);
		invalidOperatorView.setVisibility(isOperatorInvalid(context) ? View.VISIBLE : View.GONE);
	}
	
	private static boolean isOffline(Context context)
	{
		return !NetworkUtil.isConnected(context);
	}
	
	private static boolean isSimMissing(Context context)
	{
		return !SimStateMonitor.getInstance(context).registered.get();
	}
	
	private static boolean isOperatorInvalid(Context context)
	{
		// An operator can only be judged with a registered SIM.
		return !isSimMissing(context) && !SimStateMonitor.getInstance(context).isOperatorValid();
	}
}
