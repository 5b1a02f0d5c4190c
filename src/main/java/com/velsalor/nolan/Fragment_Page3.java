package com.velsalor.nolan;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velsalor.graphics.Adapter_PairedDevice;
import com.velsalor.graphics.MyAlert;
import com.velsalor.graphics.PairedDevice;

import java.util.ArrayList;

/**
 * Info page of every family: the device name with the rename dialog, the firmware and hardware
 * versions, and the paired devices, where a phone row can be made the primary phone. The dialogs
 * are opened under the command lock; the chain's last reply through mHandlerPage3 shows the value
 * read back and releases it.
 */
public class Fragment_Page3 extends Fragment {

	private TextView txt_DeviceName;
	private Adapter_PairedDevice adapter_PairedDevice;

	public static Handler mHandlerPage3;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		if (container == null || Service_Bluetooth.getInstance() == null) {
			return null;
		}

		final Service_Bluetooth service = Service_Bluetooth.getInstance();

		View v = inflater.inflate(R.layout.page3, container, false);

		txt_DeviceName = (TextView) v.findViewById(R.id.txt_DeviceName);
		Button btn_Rename = (Button) v.findViewById(R.id.btn_Rename);
		TextView txt_FirmwareVersion = (TextView) v.findViewById(R.id.txt_FirmwareVersion);
		TextView txt_HardwareVersion = (TextView) v.findViewById(R.id.txt_HardwareVersion);
		ListView list_PairedDevices = (ListView) v.findViewById(R.id.list_PairedDevices);

		txt_DeviceName.setText(service.setting_username4Display);
		txt_FirmwareVersion.setText(getString(R.string.info_firmware, service.setting_firmwareVersionLite4Display));
		txt_HardwareVersion.setText(getString(R.string.info_hardware, service.setting_hardwareVersion));

		// The start-up read fills one list or the other, by family.
		String family = service.device_family();
		final ArrayList<PairedDevice> devices =
				(family.equals("M5") || family.equals("B5") || family.equals("X5") || family.equals("B5L"))
				? service.setting_listPairedDevices_m5 : service.setting_listPairedDevices;
		adapter_PairedDevice = new Adapter_PairedDevice(getActivity(), R.layout.list_paired_device, devices);
		list_PairedDevices.setAdapter(adapter_PairedDevice);

		btn_Rename.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (Service_Bluetooth.cmd_lockTry()) {
					MyAlert.getInstance(getActivity(), "", MyAlert.DIALOG_INFO_NAME);
					MyAlert.show();
				}
			}
		});

		// Only phone rows (attribute 1, phone and A2DP, or 2, phone) can become the primary phone.
		list_PairedDevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				int attribute = devices.get(position).getAttribute();
				if ((attribute == 1 || attribute == 2) && Service_Bluetooth.cmd_lockTry()) {
					MyAlert.getInstance(getActivity(), "", MyAlert.DIALOG_INFO_PRINCIPALPHONE, false, position);
					MyAlert.show();
				}
			}
		});

		// Replies come as what 13: a set's reply sends the matching get, and the get's reply
		// shows the value read and releases the lock.
		mHandlerPage3 = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				if (msg.what == Service_Bluetooth.Frame_Id && Service_Bluetooth.getInstance() != null) {
					switch (msg.arg1) {
						case 1035:
							Service_Bluetooth.getInstance().getHandler().obtainMessage(Service_Bluetooth.Info_Id, 1032, -1, "-1").sendToTarget();
							break;
						case 1033:
							txt_DeviceName.setText(Service_Bluetooth.getInstance().setting_username4Display);
							Service_Bluetooth.cmd_release();
							break;
						case 1037:
							Service_Bluetooth.getInstance().getHandler().obtainMessage(Service_Bluetooth.Info_Id, 1038, -1, "-1").sendToTarget();
							break;
						case 1039:
							adapter_PairedDevice.notifyDataSetChanged();
							Service_Bluetooth.cmd_release();
							break;
					}
				}
			}
		};

		// The start-up read holds the primary phone for M5, B5 and X5 only: the others read it
		// here, and the 1039 reply marks it in the list.
		if (!(family.equals("M5") || family.equals("B5") || family.equals("X5")) && Service_Bluetooth.cmd_lockTry()) {
			service.getHandler().obtainMessage(Service_Bluetooth.Info_Id, 1038, -1, "-1").sendToTarget();
		}

		return v;
	}
}
