package com.velsalor.nolan;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * Settings page of the M5, B5, X5 and B5L families: brake light status, brake sensor status and
 * brake light threshold (Brake_Id commands, replies through Fragment_Container's brake handler),
 * VOX intercom status and vocal answer status (Settings_Id commands, whose chains end in
 * Fragment_Page1's handler). Each set is read back from the unit, and the views show the read value.
 */
public class Fragment_Page2 extends Fragment {

	private CheckBox
		checkBox_BrakeLight,
		checkBox_BrakeSensor,
		checkBox_Vox,
		checkBox_VocalAnswer;

	private SeekBar seekBar_BrakeThreshold;
	private TextView txt_BrakeThreshold;

	/** True while the page's own read of the brake values runs, one get after the other. */
	private boolean reading;

	public static Handler mHandlerPage2;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		if (container == null) {
			return null;
		}

		View v = inflater.inflate(R.layout.page2, container, false);

		checkBox_BrakeLight    = (CheckBox) v.findViewById(R.id.checkBox_BrakeLight);
		checkBox_BrakeSensor   = (CheckBox) v.findViewById(R.id.checkBox_BrakeSensor);
		checkBox_Vox           = (CheckBox) v.findViewById(R.id.checkBox_Vox);
		checkBox_VocalAnswer   = (CheckBox) v.findViewById(R.id.checkBox_VocalAnswer);
		seekBar_BrakeThreshold = (SeekBar) v.findViewById(R.id.seekBar_BrakeThreshold);
		txt_BrakeThreshold     = (TextView) v.findViewById(R.id.txt_BrakeThreshold);

		// Click listeners, not change listeners, so refreshing the boxes from the unit sends nothing.
		checkBox_BrakeLight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				set(Service_Bluetooth.Brake_Id, 1102, checkBox_BrakeLight.isChecked() ? "1" : "0");
			}
		});

		checkBox_BrakeSensor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				set(Service_Bluetooth.Brake_Id, 1106, checkBox_BrakeSensor.isChecked() ? "1" : "0");
			}
		});

		checkBox_Vox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				set(Service_Bluetooth.Settings_Id, 1124, checkBox_Vox.isChecked() ? "1" : "0");
			}
		});

		checkBox_VocalAnswer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				set(Service_Bluetooth.Settings_Id, 1128, checkBox_VocalAnswer.isChecked() ? "1" : "0");
			}
		});

		seekBar_BrakeThreshold.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				set(Service_Bluetooth.Brake_Id, 1108, String.valueOf(seekBar.getProgress()));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				showThreshold(progress);
			}
		});

		// Replies come as what 13. A set's reply sends the matching get; the get's reply shows the
		// value read and releases the lock (during the page's own read, it sends the next get
		// first). The VOX and vocal answer chains are released by Fragment_Page1's handler, which
		// hands their last reply on to here.
		mHandlerPage2 = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				if (msg.what == Service_Bluetooth.Frame_Id) {
					switch (msg.arg1) {
						case 1103:
							get(1100);
							break;
						case 1107:
							get(1104);
							break;
						case 1109:
							get(1110);
							break;
						case 1101:
						case 1105:
						case 1111:
							if (reading && msg.arg1 != 1111) {
								get(msg.arg1 == 1101 ? 1104 : 1110);
								break;
							}
							reading = false;
							refresh();
							Service_Bluetooth.cmd_release();
							break;
						case 1127:
						case 1131:
							refresh();
							break;
					}
				}
			}
		};

		// The start-up read holds the brake values for M5, B5 and X5 only: B5L's are read here.
		if (Service_Bluetooth.getInstance() != null && Service_Bluetooth.getInstance().device_family().equals("B5L")
				&& Service_Bluetooth.cmd_lockTry()) {
			reading = true;
			get(1100);
		}
		refresh();

		return v;
	}

	/**
	 * Sends a set command when the command lock is free; otherwise the views go back to the
	 * stored values.
	 */
	private void set(int what, int cmd, String value) {
		if (Service_Bluetooth.cmd_lockTry()) {
			if (Service_Bluetooth.getInstance() != null) {
				Service_Bluetooth.getInstance().getHandler().obtainMessage(what, cmd, -1, value).sendToTarget();
			}
		} else {
			refresh();
		}
	}

	private void get(int cmd) {
		if (Service_Bluetooth.getInstance() != null) {
			Service_Bluetooth.getInstance().getHandler().obtainMessage(Service_Bluetooth.Brake_Id, cmd, -1, "-1").sendToTarget();
		}
	}

	private void showThreshold(int value) {
		txt_BrakeThreshold.setText(txt_BrakeThreshold.getContext().getString(R.string.settings_brake_threshold, value));
	}

	private void refresh() {
		checkBox_BrakeLight.setChecked(Service_Bluetooth.brake_status);
		checkBox_BrakeSensor.setChecked(Service_Bluetooth.brake_sns_status);
		seekBar_BrakeThreshold.setProgress(Service_Bluetooth.brake_light_th);
		showThreshold(Service_Bluetooth.brake_light_th);
		if (Service_Bluetooth.getInstance() != null) {
			checkBox_Vox.setChecked(Service_Bluetooth.getInstance().setting_voxEnabled);
			checkBox_VocalAnswer.setChecked(Service_Bluetooth.getInstance().setting_vocalAnswerEnabled);
		}
	}
}
