package com.velsalor.nolan;

import android.content.Context;

import com.velsalor.graphics.PairedDevice;
import com.velsalor.web.MyHTTP;

import java.io.IOException;
import java.util.List;

/**
 * The unit's protocol: one frame per request (byte 0 is the opcode, then its parameters), the
 * encoders for the values the service writes into them, the decoding of the unit's replies into
 * Service_Bluetooth's fields, and the firmware check.
 *
 * A reply is [0x21, status, echoed opcode, data...]. Data is decoded only when status is above 0;
 * a status of 0 acknowledges a request with nothing to report. Notifications the unit sends on its
 * own echo NOLAN_NOTIFICATION, and data[0] names what they are about.
 */
public class Nolan {

	/* Opcodes. All stay at or below 0x7F, so the signed frame byte equals the unsigned echo. */
	private static final int OP_INFO_GETFWVERSION = 0x01;
	private static final int OP_INFO_GETHWVERSION = 0x02;
	private static final int OP_INFO_GETUSERNAME = 0x03;
	private static final int OP_INFO_SETUSERNAME = 0x04;
	private static final int OP_INFO_GETPAIREDDEVICES = 0x05;
	private static final int OP_INFO_GETPAIREDDEVICES_M5 = 0x06;
	private static final int OP_INFO_SETPRIMARYPHONE = 0x07;
	private static final int OP_INFO_GETPRIMARYPHONE = 0x08;

	private static final int OP_RADIO_MEMORY_SELECT = 0x10;
	private static final int OP_RADIO_SCAN_AUTO = 0x11;
	private static final int OP_RADIO_SCAN_UP = 0x12;
	private static final int OP_RADIO_SCAN_DOWN = 0x13;
	private static final int OP_RADIO_TUNE_CHANNEL = 0x14;
	private static final int OP_RADIO_MEMORY_SAVE_ALL = 0x15;
	private static final int OP_RADIO_MEMORY_READ_ALL = 0x16;
	private static final int OP_RADIO_STATUS_GENERAL_GET = 0x17;
	private static final int OP_RADIO_STATUS_RDS_GET = 0x18;
	private static final int OP_RADIO_TURNON = 0x19;
	private static final int OP_RADIO_TURNOFF = 0x1A;
	private static final int OP_RADIO_DATA_FLOW = 0x1B;

	private static final int OP_SETTINGS_SETVOLUME_RADIOFM = 0x22;
	private static final int OP_SETTINGS_GETVOLUME_RADIOFM = 0x23;
	private static final int OP_SETTINGS_SETVOLUMES = 0x24;
	private static final int OP_SETTINGS_GETVOLUMES = 0x25;
	private static final int OP_SETTINGS_SETMONO = 0x26;
	private static final int OP_SETTINGS_GETMONO = 0x27;
	private static final int OP_SETTINGS_SETSINGLE = 0x28;
	private static final int OP_SETTINGS_GETSINGLE = 0x29;
	private static final int OP_SETTINGS_SETRDS = 0x2A;
	private static final int OP_SETTINGS_GETRDS = 0x2B;
	private static final int OP_SETTINGS_SETB2B = 0x2C;
	private static final int OP_SETTINGS_GETB2B = 0x2D;
	private static final int OP_SETTINGS_SETFRIENDS = 0x2E;
	private static final int OP_SETTINGS_GETFRIENDS = 0x2F;
	private static final int OP_SETTINGS_SETVOXLEVEL = 0x31;
	private static final int OP_SETTINGS_GETVOXLEVEL = 0x32;
	private static final int OP_SETTINGS_SETVOXINTERCOMSTATUS = 0x33;
	private static final int OP_SETTINGS_GETVOXINTERCOMSTATUS = 0x34;
	private static final int OP_SETTINGS_USBSETVOCALANSWERSTATUS = 0x35;
	private static final int OP_SETTINGS_USBGETVOCALANSWERSTATUS = 0x36;

	private static final int OP_PHONE_VOICE_CALL = 0x40;
	private static final int OP_PHONE_LAST_CALL = 0x41;
	private static final int OP_PHONE_FRIEND_NUMBERLAST_SET = 0x42;
	private static final int OP_PHONE_FRIEND_NUMBERLAST_GET = 0x43;

	private static final int OP_B2B_CALL_USER = 0x48;
	private static final int OP_B2B_CALL_TOGGLE = 0x49;

	private static final int OP_KEYPAD_UP = 0x50;
	private static final int OP_KEYPAD_DOWN = 0x51;
	private static final int OP_KEYPAD_READ_GLOBAL_VOLUME = 0x52;
	private static final int OP_KEYPAD_SET_VOLUME_M5 = 0x53;

	private static final int OP_A2DP_PLAY = 0x54;
	private static final int OP_A2DP_PAUSE = 0x55;
	private static final int OP_A2DP_SKIP = 0x56;
	private static final int OP_A2DP_SKIP_RW = 0x57;

	private static final int OP_MENU_SET = 0x58;
	private static final int OP_MENU_GET = 0x5B;
	private static final int OP_BATTERY_LEVEL = 0x5F;

	private static final int OP_BRAKE_LIGHT_STATUS_GET = 0x60;
	private static final int OP_BRAKE_LIGHT_STATUS_SET = 0x61;
	private static final int OP_BRAKE_SNS_STATUS_GET = 0x62;
	private static final int OP_BRAKE_SNS_STATUS_SET = 0x63;
	private static final int OP_BRAKE_BRAKE_TH_GET = 0x64;
	private static final int OP_BRAKE_BRAKE_TH_SET = 0x65;

	private static final int OP_FAKE = 0x7E;

	/** Echoed by frames the unit sends on its own; never the answer to a request. */
	public static final int NOLAN_NOTIFICATION = 0x3D;

	/* Menu ids, byte 1 of the MENU_SET frames and the value a menu get reports. */
	public static final int MENU_GENERAL = 0;
	public static final int MENU_A2DP = 1;
	public static final int MENU_RADIOFM = 2;
	public static final int MENU_B2B = 3;

	public static final byte[] NOLAN_COMMAND_INFO_GETFWVERSION = {OP_INFO_GETFWVERSION};
	public static final byte[] NOLAN_COMMAND_INFO_GETHWVERSION = {OP_INFO_GETHWVERSION};
	public static final byte[] NOLAN_COMMAND_INFO_GETUSERNAME = {OP_INFO_GETUSERNAME};
	public static final byte[] NOLAN_COMMAND_INFO_SETUSERNAME = {OP_INFO_SETUSERNAME};
	public static final byte[] NOLAN_COMMAND_INFO_GETPAIREDDEVICES = {OP_INFO_GETPAIREDDEVICES, 0};
	public static final byte[] NOLAN_COMMAND_INFO_GETPAIREDDEVICES_M5 = {OP_INFO_GETPAIREDDEVICES_M5, 0};
	public static final byte[] NOLAN_COMMAND_INFO_SETPRIMARYPHONE = {OP_INFO_SETPRIMARYPHONE, 0};
	public static final byte[] NOLAN_COMMAND_INFO_GETPRIMARYPHONE = {OP_INFO_GETPRIMARYPHONE};

	public static final byte[] NOLAN_COMMAND_RADIO_MEMORY_SELECT = {OP_RADIO_MEMORY_SELECT, 0};
	public static final byte[] NOLAN_COMMAND_RADIO_SCAN_AUTO = {OP_RADIO_SCAN_AUTO};
	public static final byte[] NOLAN_COMMAND_RADIO_SCAN_UP = {OP_RADIO_SCAN_UP};
	public static final byte[] NOLAN_COMMAND_RADIO_SCAN_DOWN = {OP_RADIO_SCAN_DOWN};
	public static final byte[] NOLAN_COMMAND_RADIO_TUNE_CHANNEL = {OP_RADIO_TUNE_CHANNEL, 0, 0};
	public static final byte[] NOLAN_COMMAND_RADIO_MEMORY_SAVE_ALL = new byte[14];
	public static final byte[] NOLAN_COMMAND_RADIO_MEMORY_READ_ALL = {OP_RADIO_MEMORY_READ_ALL};
	public static final byte[] NOLAN_COMMAND_RADIO_STATUS_GENERAL_GET = {OP_RADIO_STATUS_GENERAL_GET};
	public static final byte[] NOLAN_COMMAND_RADIO_STATUS_RDS_GET = {OP_RADIO_STATUS_RDS_GET};
	public static final byte[] NOLAN_COMMAND_RADIO_TURNON = {OP_RADIO_TURNON};
	public static final byte[] NOLAN_COMMAND_RADIO_TURNOFF = {OP_RADIO_TURNOFF};
	public static final byte[] NOLAN_COMMAND_RADIO_DATA_FLOW = {OP_RADIO_DATA_FLOW, 0};

	public static final byte[] NOLAN_COMMAND_SETTINGS_SETVOLUME_RADIOFM = {OP_SETTINGS_SETVOLUME_RADIOFM, 0, 0};
	public static final byte[] NOLAN_COMMAND_SETTINGS_GETVOLUME_RADIOFM = {OP_SETTINGS_GETVOLUME_RADIOFM};
	/** Byte 1 is the payload length (19); bytes 2 to 20 are the levels, see decodeVolumes. */
	public static final byte[] NOLAN_COMMAND_SETTINGS_SETVOLUMES = new byte[21];
	public static final byte[] NOLAN_COMMAND_SETTINGS_GETVOLUMES = {OP_SETTINGS_GETVOLUMES};
	public static final byte[] NOLAN_COMMAND_SETTINGS_SETMONO = {OP_SETTINGS_SETMONO, 0, 0};
	public static final byte[] NOLAN_COMMAND_SETTINGS_GETMONO = {OP_SETTINGS_GETMONO};
	public static final byte[] NOLAN_COMMAND_SETTINGS_SETSINGLE = {OP_SETTINGS_SETSINGLE, 0, 0};
	public static final byte[] NOLAN_COMMAND_SETTINGS_GETSINGLE = {OP_SETTINGS_GETSINGLE};
	public static final byte[] NOLAN_COMMAND_SETTINGS_SETRDS = {OP_SETTINGS_SETRDS, 0, 0};
	public static final byte[] NOLAN_COMMAND_SETTINGS_GETRDS = {OP_SETTINGS_GETRDS};
	public static final byte[] NOLAN_COMMAND_SETTINGS_SETB2B = {OP_SETTINGS_SETB2B, 0};
	public static final byte[] NOLAN_COMMAND_SETTINGS_GETB2B = {OP_SETTINGS_GETB2B};
	public static final byte[] NOLAN_COMMAND_SETTINGS_SETFRIENDS = {OP_SETTINGS_SETFRIENDS, 0};
	public static final byte[] NOLAN_COMMAND_SETTINGS_GETFRIENDS = {OP_SETTINGS_GETFRIENDS};
	public static final byte[] NOLAN_COMMAND_SETTINGS_SETVOXLEVEL = {OP_SETTINGS_SETVOXLEVEL, 0};
	public static final byte[] NOLAN_COMMAND_SETTINGS_GETVOXLEVEL = {OP_SETTINGS_GETVOXLEVEL};
	public static final byte[] NOLAN_COMMAND_SETTINGS_SETVOXINTERCOMSTATUS = {OP_SETTINGS_SETVOXINTERCOMSTATUS, 0};
	public static final byte[] NOLAN_COMMAND_SETTINGS_GETVOXINTERCOMSTATUS = {OP_SETTINGS_GETVOXINTERCOMSTATUS};
	public static final byte[] NOLAN_COMMAND_SETTINGS_USBSETVOCALANSWERSTATUS = {OP_SETTINGS_USBSETVOCALANSWERSTATUS, 0};
	public static final byte[] NOLAN_COMMAND_SETTINGS_USBGETVOCALANSWERSTATUS = {OP_SETTINGS_USBGETVOCALANSWERSTATUS};

	public static final byte[] NOLAN_COMMAND_PHONE_VOICE_CALL = {OP_PHONE_VOICE_CALL};
	public static final byte[] NOLAN_COMMAND_PHONE_LAST_CALL = {OP_PHONE_LAST_CALL};
	public static final byte[] NOLAN_COMMAND_PHONE_FRIEND_NUMBERLAST_SET = {OP_PHONE_FRIEND_NUMBERLAST_SET};
	public static final byte[] NOLAN_COMMAND_PHONE_FRIEND_NUMBERLAST_GET = {OP_PHONE_FRIEND_NUMBERLAST_GET};

	public static final byte[] NOLAN_COMMAND_B2B_CALL_USER = {OP_B2B_CALL_USER, 0};
	public static final byte[] NOLAN_COMMAND_B2B_CALL_TOGGLE = {OP_B2B_CALL_TOGGLE};

	public static final byte[] NOLAN_COMMAND_KEYPAD_UP = {OP_KEYPAD_UP, 0};
	public static final byte[] NOLAN_COMMAND_KEYPAD_DOWN = {OP_KEYPAD_DOWN, 0};
	public static final byte[] NOLAN_COMMAND_KEYPAD_READ_GLOBAL_VOLUME = {OP_KEYPAD_READ_GLOBAL_VOLUME};
	public static final byte[] NOLAN_COMMAND_KEYPAD_SET_VOLUME_M5 = {OP_KEYPAD_SET_VOLUME_M5, 0};

	public static final byte[] NOLAN_COMMAND_A2DP_PLAY = {OP_A2DP_PLAY};
	public static final byte[] NOLAN_COMMAND_A2DP_PAUSE = {OP_A2DP_PAUSE};
	public static final byte[] NOLAN_COMMAND_A2DP_SKIP = {OP_A2DP_SKIP};
	public static final byte[] NOLAN_COMMAND_A2DP_SKIP_RW = {OP_A2DP_SKIP_RW};

	public static final byte[] NOLAN_COMMAND_MENU_SET_GENERAL = {OP_MENU_SET, MENU_GENERAL};
	public static final byte[] NOLAN_COMMAND_MENU_SET_A2DP = {OP_MENU_SET, MENU_A2DP};
	public static final byte[] NOLAN_COMMAND_MENU_SET_RADIOFM = {OP_MENU_SET, MENU_RADIOFM};
	public static final byte[] NOLAN_COMMAND_MENU_SET_B2B = {OP_MENU_SET, MENU_B2B};
	public static final byte[] NOLAN_COMMAND_MENU_GET = {OP_MENU_GET};

	public static final byte[] NOLAN_COMMAND_BATTERY_LEVEL = {OP_BATTERY_LEVEL};

	public static final byte[] NOLAN_COMMAND_BRAKE_LIGHT_STATUS_GET = {OP_BRAKE_LIGHT_STATUS_GET};
	public static final byte[] NOLAN_COMMAND_BRAKE_LIGHT_STATUS_SET = {OP_BRAKE_LIGHT_STATUS_SET, 0};
	public static final byte[] NOLAN_COMMAND_BRAKE_SNS_STATUS_GET = {OP_BRAKE_SNS_STATUS_GET};
	public static final byte[] NOLAN_COMMAND_BRAKE_SNS_STATUS_SET = {OP_BRAKE_SNS_STATUS_SET, 0};
	public static final byte[] NOLAN_COMMAND_BRAKE_BRAKE_TH_GET = {OP_BRAKE_BRAKE_TH_GET};
	public static final byte[] NOLAN_COMMAND_BRAKE_BRAKE_TH_SET = {OP_BRAKE_BRAKE_TH_SET, 0};

	/** Filler frame: written once while the link shuts down. */
	public static final byte[] NOLAN_COMMAND_FAKE = {OP_FAKE};

	static {
		NOLAN_COMMAND_RADIO_MEMORY_SAVE_ALL[0] = OP_RADIO_MEMORY_SAVE_ALL;
		NOLAN_COMMAND_RADIO_MEMORY_SAVE_ALL[1] = 12;
		NOLAN_COMMAND_SETTINGS_SETVOLUMES[0] = OP_SETTINGS_SETVOLUMES;
		NOLAN_COMMAND_SETTINGS_SETVOLUMES[1] = 19;
	}

	/** Noise-cancellation level sent with each Bluetooth audio volume 0..7 (B4, X4 and BT3 from 4.0). */
	public static final int[] CVC = {0, 0, 1, 1, 2, 2, 3, 3};

	/** Server that answers the firmware check; a run may point the "firmware_url" setting elsewhere. */
	public static final String FIRMWARE_URL = "http://www.firmware-server.example/firmware/check";

	private static final String NAME_PREFIX = "N-Com ";

	/* ======================================================================================== */
	/* Encoders                                                                                 */

	/**
	 * A frequency in MHz ("87.5", "99.95", "108") as {MSB, LSB} of its value in 10 kHz steps.
	 * Text that is not a number (an empty slot) gives {0, 0}.
	 */
	public static byte[] encodeFMFrequency(String freq) {
		int steps;
		try {
			steps = Math.round(Float.parseFloat(freq) * 100);
		} catch (Exception e) {
			steps = 0;
		}
		return new byte[]{(byte) (steps >> 8), (byte) steps};
	}

	/** The inverse of encodeFMFrequency: "" for 0, else the MHz value in String.valueOf(float) form. */
	public static String decodeFMFrequency(int msb, int lsb) {
		int steps = ((msb & 0xFF) << 8) | (lsb & 0xFF);
		return steps == 0 ? "" : String.valueOf(steps / 100f);
	}

	/** An FM volume "0".."10" as {MSB, LSB}. */
	public static byte[] encodeRadioVolume(String volume) {
		int level = Integer.parseInt(volume.trim());
		return new byte[]{(byte) (level >> 8), (byte) level};
	}

	/**
	 * A level as the three bytes of its channel's field in the volumes frame (channel 0 A2DP uses
	 * only [0]): a 24-bit big-endian value.
	 */
	public static byte[] encodeArrayVolumes(int level, int channel) {
		if (channel == 0)
			return new byte[]{(byte) level, 0, 0};
		return new byte[]{(byte) (level >> 16), (byte) (level >> 8), (byte) level};
	}

	/** VOX sensitivity 0..10; the unit takes the threshold, which falls as sensitivity rises. */
	public static byte encodeVoxSensitivity(int sensitivity) {
		return (byte) (10 - sensitivity);
	}

	/* ======================================================================================== */
	/* Reply decoding                                                                           */

	/**
	 * Decodes one reply or notification (the SLIP-decoded frame, escaped bytes may be negative)
	 * into the running service's fields. Runs on the service's reader thread.
	 */
	public static int decodeMessageRx(int[] frame) {
		Service_Bluetooth sb = Service_Bluetooth.getInstance();
		if (sb == null || frame.length < 3)
			return -1;
		int[] data = new int[frame.length - 3];
		for (int i = 0; i < data.length; i++)
			data[i] = frame[i + 3] & 0xFF;

		switch (frame[2] & 0xFF) {
		case NOLAN_NOTIFICATION:
			if (data.length > 0 && data[0] == OP_RADIO_DATA_FLOW && Activity_Radio.getInstance() != null)
				Activity_Radio.getInstance().getHandler().obtainMessage(0, Service_Bluetooth.BT_STATE_RADIO_RDS, 1,
						text(data, 1, data.length).trim()).sendToTarget();
			break;
		case OP_INFO_GETFWVERSION: {
			String fw = text(data, 0, data.length).trim();
			sb.setting_firmwareVersion = fw;
			String number = fw.replaceAll("^[^0-9]*([0-9]+(\\.[0-9]+)?).*$", "$1");
			sb.setting_firmwareVersionNumber = number.matches("[0-9]+(\\.[0-9]+)?") ? number : "0";
			sb.setting_firmwareVersionLite4Display = "v" + sb.setting_firmwareVersionNumber;
			if (isM5Group(sb.device_family())) {
				// Friends firmware ends in F; it picks the manual the support screen shows.
				String version = fw.endsWith("F") ? "F" : "S";
				sb.device_version(version);
				Utility.setDeviceVersion(sb, version);
			}
			break;
		}
		case OP_INFO_GETHWVERSION: {
			// "<family> <hardware revision>", e.g. "M5 2.1d".
			String hw = text(data, 0, data.length).trim();
			int space = hw.indexOf(' ');
			String family = space < 0 ? hw : hw.substring(0, space);
			sb.setting_hardwareVersion = hw;
			sb.setting_hardwareSpecialChar_d = space >= 0 && hw.substring(space).contains("d");
			sb.device_family(family);
			break;
		}
		case OP_INFO_GETUSERNAME: {
			String name = text(data, 0, data.length).trim();
			sb.setting_username = name;
			String prefix = NAME_PREFIX + sb.device_family() + " ";
			sb.setting_username4Display = name.startsWith(prefix) ? name.substring(prefix.length()) : name;
			break;
		}
		case OP_INFO_GETPAIREDDEVICES:
		case OP_INFO_GETPAIREDDEVICES_M5: {
			// [index, attribute, device id, name...]
			if (data.length < 3)
				break;
			PairedDevice device = new PairedDevice(text(data, 3, data.length).trim(), data[1], data[2], data[0]);
			if ((frame[2] & 0xFF) == OP_INFO_GETPAIREDDEVICES_M5) {
				sb.setting_listPairedDevices_m5.add(device);
				sb.setting_listPairedDevices_m5_cnt++;
			} else {
				sb.setting_listPairedDevices.add(device);
			}
			break;
		}
		case OP_INFO_GETPRIMARYPHONE: {
			// The unit names one of its paired slots; the screens want its place in the list the
			// start-up read fills for the family.
			sb.info_primaryphone = -1;
			List<PairedDevice> devices = isM5Group(sb.device_family()) ? sb.setting_listPairedDevices_m5 : sb.setting_listPairedDevices;
			for (int i = 0; data.length > 0 && i < devices.size(); i++)
				if (devices.get(i).getPosition() == data[0])
					sb.info_primaryphone = i;
			break;
		}
		case OP_SETTINGS_GETVOLUMES:
			decodeVolumes(sb, frame);
			break;
		case OP_SETTINGS_GETVOLUME_RADIOFM:
			if (data.length >= 2)
				sb.setting_volumesDecoded[Service_Bluetooth.SET_RADIOFM] = (data[0] << 8) | data[1];
			break;
		case OP_SETTINGS_GETMONO:
		case OP_SETTINGS_GETSINGLE:
			if (data.length >= 2) {
				sb.setting_mono = data[0] != 0;
				sb.setting_single = data[1] != 0;
			}
			break;
		case OP_RADIO_STATUS_RDS_GET:
		case OP_SETTINGS_GETRDS:
			// [RDS on, search sensitivity, RDS threshold MSB, LSB]
			if (data.length >= 4) {
				sb.setting_rdsEnabled = data[0] != 0;
				sb.setting_radioSearchSensitivity = data[1];
				sb.setting_volumesDecoded[Service_Bluetooth.SET_RADIOSEARCH] = data[1];
				sb.setting_rds_Th_MSB = data[2];
				sb.setting_rds_Th_LSB = data[3];
			}
			break;
		case OP_SETTINGS_GETB2B:
			if (data.length > 0)
				sb.setting_b2bEnabled = data[0] != 0;
			break;
		case OP_SETTINGS_GETFRIENDS:
			if (data.length > 0)
				Service_Bluetooth.setting_friendsEnabled = data[0] != 0;
			break;
		case OP_SETTINGS_GETVOXLEVEL:
			if (data.length > 0)
				sb.setting_volumesDecoded[Service_Bluetooth.SET_VOX] = 10 - (byte) data[0];
			break;
		case OP_SETTINGS_GETVOXINTERCOMSTATUS:
			if (data.length > 0)
				sb.setting_voxEnabled = data[0] != 0;
			break;
		case OP_SETTINGS_USBGETVOCALANSWERSTATUS:
			if (data.length > 0)
				sb.setting_vocalAnswerEnabled = data[0] != 0;
			break;
		case OP_RADIO_MEMORY_READ_ALL:
			for (int i = 0; i < 6 && 2 * i + 1 < data.length; i++) {
				sb.radio_freqMemByte[2 * i] = data[2 * i];
				sb.radio_freqMemByte[2 * i + 1] = data[2 * i + 1];
				sb.radio_freqMemDecoded[i] = decodeFMFrequency(data[2 * i], data[2 * i + 1]);
			}
			break;
		case OP_RADIO_STATUS_GENERAL_GET:
			// [frequency MSB, LSB, on]
			if (data.length >= 3) {
				sb.radio_freq_MSB = data[0];
				sb.radio_freq_LSB = data[1];
				sb.radio_freq = decodeFMFrequency(data[0], data[1]);
				sb.radio_isActive = data[2] != 0;
			}
			break;
		case OP_BATTERY_LEVEL:
			if (data.length > 0)
				sb.battery_level(data[0]);
			break;
		case OP_BRAKE_LIGHT_STATUS_GET:
			if (data.length > 0)
				Service_Bluetooth.brake_status = data[0] != 0;
			break;
		case OP_BRAKE_SNS_STATUS_GET:
			if (data.length > 0)
				Service_Bluetooth.brake_sns_status = data[0] != 0;
			break;
		case OP_BRAKE_BRAKE_TH_GET:
			if (data.length > 0)
				Service_Bluetooth.brake_light_th = (short) data[0];
			break;
		case OP_KEYPAD_READ_GLOBAL_VOLUME:
			if (data.length > 0)
				sb.a2dp_globalVolume = data[0];
			break;
		case OP_MENU_GET:
			if (data.length > 0)
				sb.currentMenu = (byte) data[0];
			break;
		case OP_PHONE_FRIEND_NUMBERLAST_GET: {
			// [length, digits...]; a number of 0x00 bytes means none.
			String number = data.length > 0 ? text(data, 1, Math.min(data.length, 1 + data[0])).replace("\0", "") : "";
			Service_Bluetooth.friend_phoneNumber = number.isEmpty() ? "" : number;
			break;
		}
		default:
			break;
		}
		return 0;
	}

	/**
	 * The volumes reply carries the same 19 level bytes as SETVOLUMES bytes 2 to 20, from frame
	 * byte 3: A2DP at 9, CVC at 6, Bluetooth audio 13-15, mic interphone 16-18, mic phone 19-21.
	 */
	private static void decodeVolumes(Service_Bluetooth sb, int[] frame) {
		if (frame.length < 22)
			return;
		for (int i = 3; i < sb.setting_arrayVolumeMessage.length; i++)
			sb.setting_arrayVolumeMessage[i] = frame[i] & 0xFF;
		NOLAN_COMMAND_SETTINGS_SETVOLUMES[19] = (byte) frame[20];
		NOLAN_COMMAND_SETTINGS_SETVOLUMES[20] = (byte) frame[21];
		sb.setting_volumesDecoded[Service_Bluetooth.SET_A2DP] = frame[9] & 0xFF;
		sb.setting_volumesDecoded[Service_Bluetooth.SET_BTAUDIO] = field(frame, 13);
		sb.setting_volumesDecoded[Service_Bluetooth.SET_MICINTERPHONE] = field(frame, 16);
		sb.setting_volumesDecoded[Service_Bluetooth.SET_MICPHONE] = field(frame, 19);
	}

	private static int field(int[] frame, int at) {
		return ((frame[at] & 0xFF) << 16) | ((frame[at + 1] & 0xFF) << 8) | (frame[at + 2] & 0xFF);
	}

	private static String text(int[] data, int from, int to) {
		StringBuilder s = new StringBuilder();
		for (int i = from; i < to; i++)
			s.append((char) data[i]);
		return s.toString();
	}

	private static boolean isM5Group(String family) {
		return family.equals("M5") || family.equals("B5") || family.equals("X5") || family.equals("B5L");
	}

	/* ======================================================================================== */
	/* Firmware check                                                                           */

	/**
	 * Posts the unit's firmware and hardware versions to the firmware server. The answer always
	 * comes back as a NolanFirmwareCheckExceptions, whose message ends in "NF" when a newer
	 * firmware exists.
	 */
	public static void checkFirmware(Context ctx, String[] versions) throws IOException, NolanFirmwareCheckExceptions {
		String url = ctx.getSharedPreferences("nolan_pref_server", 0).getString("firmware_url", FIRMWARE_URL);
		String[] credentials = {BuildConfig.APPLICATION_ID, BuildConfig.VERSION_NAME};
		MyHTTP.HttpPostProcess(ctx, url, credentials, versions);
	}

	/** The firmware server's answer: the body for a 200, the server-error text otherwise. */
	public static class NolanFirmwareCheckExceptions extends Exception {
		public NolanFirmwareCheckExceptions(Context ctx, int status, String body) {
			super(status == 200 ? body : ctx.getString(R.string.Info_Popup_Error_ServerError));
		}
	}

	/** A failed registration lookup: the HTTP status (-1 for no answer) and the body, if any. */
	public static class NolanRegistrationExceptions extends Exception {
		private final int status;
		private final String body;

		public NolanRegistrationExceptions(int status, String body) {
			super("registration lookup failed: " + status);
			this.status = status;
			this.body = body;
		}

		public int getStatus() {
			return status;
		}

		public String getBody() {
			return body;
		}
	}
}
