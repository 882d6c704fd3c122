/*
 * Shows the devices handed to newInstance as a titled list of their names and reports the outcome
 * to the listener handed in with them. A tap dismisses the dialog, then passes the device at the
 * tapped position. Cancelling reports the cancellation instead. The names are built in the order
 * of devices_, so a list position indexes devices_ directly.
 */
package com.galvirix.tizi;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Lets the user pick one of the known devices, listed by name in the given order.
 */
public class DeviceChooserDialogFragment extends DialogFragment
{
	public interface ListenerInterface
	{
		public void onDeviceSelected(TiziDevice device);
		public void onDeviceSelectionCancelled();
	}

	private ArrayList<TiziDevice> devices_;
	private ListenerInterface listener_;

	/**
	 * Both values go straight into fields that onCreateView and the callbacks read, so a null
	 * device list or listener fails only once the dialog is shown or used.
	 */
	public static DeviceChooserDialogFragment newInstance(ArrayList<TiziDevice> devices, ListenerInterface listener)
	{
		DeviceChooserDialogFragment fragment = new DeviceChooserDialogFragment();
		fragment.devices_ = devices;
		fragment.listener_ = listener;
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		getDialog().setTitle(R.string.titel_device_chooser);
		View view = inflater.inflate(R.layout.device_chooser, container, false);

		ArrayList<String> names = new ArrayList<String>();
		for (TiziDevice device : devices_)
			names.add(device.getName());

		ListView list = (ListView) view.findViewById(R.id.device_list);
		list.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, names));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View item, int position, long id)
			{
				// The dialog is dismissed before the listener runs, so whatever the listener does
				// next happens with the chooser already closed.
				dismiss();
				listener_.onDeviceSelected(devices_.get(position));
			}
		});
		return view;
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		super.onCancel(dialog);
		listener_.onDeviceSelectionCancelled();
	}
}
