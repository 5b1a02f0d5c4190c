/*
 * Runs the Bluetooth link to a paired device as an Android service. A state machine picks a paired
 * device and opens an RFCOMM socket, then passes commands one at a time between the app's screens
 * and the device. Screens post Messages to the service's Handler: a negative arg1 drives
 * processFSM, and any other value goes to processMessages. processMessages builds the outgoing
 * bytes in the shared slot TX_MESSAGE_BYTE and wakes the writer loop through sem_write. The writer
 * SLIP-encodes and sends them, then waits on sem_read, which the ReadThread releases for a
 * matching reply. After connecting, a chain of configuration reads runs, each reply posting the
 * next step. A timeout, write failure, power save or user exit sets destroyedBy and leads to
 * stopSelf, whose onDestroy reports the reason.
 */
package com.velsalor.nolan;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.velsalor.graphics.PairedDevice;
import com.velsalor.protocol.Bluetooth;
import com.velsalor.protocol.Slip;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Screens reach the running service through the static getInstance and its Handler, not by
 * binding. The request codes, state codes and FSM codes declared below all travel as Message.arg1,
 * and the sign of that value decides which of the two dispatch methods handles it.
 */
public class Service_Bluetooth extends Service {
	
	public static final String TAG = "APPLOG";
	/**
	 * These ids travel as Message.what to name the sending or receiving screen group.
	 * processMessages switches on them to pick the command group, and the battery reply compares
	 * foregroundActivity with them to choose which screen's handler gets the level.
	 */
	public static final int 	ServiceBluetooth_Id		=	0x00;
	public static final int 	B2b_Id				=	0x01;
	public static final int 	ShowingDevice_Id	=	0x02;
	public static final int 	Info_Id					=	0x03;
	public static final int 	Keypad_Id				=	0x04;
	public static final int 	Phone_Id				=	0x05;
	public static final int 	Presentation_Id		=	0x06;
	public static final int 	Radio_Id				=	0x07;
	public static final int 	Settings_Id				=	0x08;
	public static final int 	A2dp_Id				=	0x0a;
	public static final int 	Battery_Id			=	0x0b;
	public static final int 	Main_Id				=	0x0c;
	public static final int 	Frame_Id				=	0x0d;
	public static final int 	SwitchOff_Id		=	0x0e;
	public static final int 	End_Id				=	0x11;
	public static final int 	Retry_Id			=	0x10;
	public static final int 	Alert_Id			=	0x0f;
	public static final int 	Brake_Id			=	0x12;

	//SET MENU
	public static final int		SET_RADIOFM = 0;	//RADIOFM
	public static final int		SET_A2DP = 1;		//A2DP
	public static final int		SET_MICPHONE = 2;	//PHONE
	public static final int		SET_MICINTERPHONE = 3;	//INTERPHONE
	public static final int		SET_BTAUDIO = 4;	//BTAUDIO
	public static final int		SET_RADIOSEARCH = 5;	//Radio search
	public static final int		SET_VOX = 6;		//VOX

	/* Generic states */
	public static final int BT_STATE_KO = 0;
	public static final int BT_STATE_OK = 1;
	public static final int BT_STATE_NOT_ENABLED = 2;
	public static final int BT_STATE_NOT_WORKING = 3;

	/* Radio commands and states */
	public static final int BT_COMMAND_RADIO_SET_CH = 1;
	/**
	 * A screen posts a command value as arg1. When the reply arrives, processAnswer posts the
	 * paired state value back to the screen, and in most pairs the state is the command plus one.
	 */
	public static final int BT_STATE_RADIO_SET_CH = 2;
	public static final int BT_COMMAND_RADIO_SAVE_CH = 3;
	public static final int BT_STATE_RADIO_SAVE_CH = 4;
	public static final int BT_COMMAND_RADIO_RESET_CH = 5;
	public static final int BT_STATE_RADIO_RESET_CH = 6;
	public static final int BT_COMMAND_RADIO_SCAN_AUTO = 7;
	public static final int BT_STATE_RADIO_SCAN_AUTO = 8;
	public static final int BT_COMMAND_RADIO_SCAN_UP = 9;
	public static final int BT_STATE_RADIO_SCAN_UP = 10;
	public static final int BT_COMMAND_RADIO_SCAN_DOWN = 11;
	public static final int BT_STATE_RADIO_SCAN_DOWN = 12;
	public static final int BT_COMMAND_RADIO_SET_FROM_EDIT_BOX = 13;
	public static final int BT_STATE_RADIO_SET_FROM_EDIT_BOX = 14;
	public static final int BT_COMMAND_RADIO_SET_FREQ = 15;
	public static final int BT_STATE_RADIO_SET_FREQ = 16;
	public static final int BT_COMMAND_RADIO_GET_MEMORY = 17;
	public static final int BT_STATE_RADIO_GET_MEMORY = 18;
	public static final int BT_COMMAND_RADIO_GET_INFO = 19;
	public static final int BT_STATE_RADIO_GET_INFO = 20;
	public static final int BT_STATE_RADIO_RDS = 22;
	public static final int BT_COMMAND_RADIO_TURNON = 23;
	public static final int BT_STATE_RADIO_TURNON = 24;
	public static final int BT_COMMAND_RADIO_TURNOFF = 25;
	public static final int BT_STATE_RADIO_TURNOFF = 26;
	public static final int BT_STATE_RADIO_SCAN_PROGRESS = 27;
	public static final int BT_COMMAND_RADIO_DATA_FLOW_ON = 28;
	public static final int BT_STATE_RADIO_DATA_FLOW_ON = 29;
	public static final int BT_COMMAND_RADIO_DATA_FLOW_OFF = 30;
	public static final int BT_STATE_RADIO_DATA_FLOW_OFF = 31;

	/* Phone commands and states */
	public static final int BT_COMMAND_PHONE_VOICE_CALL = 128;
	public static final int BT_STATE_PHONE_VOICE_CALL = 129;
	public static final int BT_COMMAND_PHONE_LAST_CALL = 130;
	public static final int BT_STATE_PHONE_LAST_CALL = 131;
	public static final int BT_COMMAND_PHONE_FRIENDNUMBER_GET = 132;
	public static final int BT_STATE_PHONE_FRIENDNUMBER_GET = 133;
	public static final int BT_COMMAND_PHONE_FRIENDNUMBER_SET = 134;
	public static final int BT_STATE_PHONE_FRIENDNUMBER_SET = 135;
	public static final int BT_STATE_PHONE_NOFRIEND = 137;

	/* Settings commands and states */
	public static final int BT_COMMAND_SETTINGS_SETVOLUME_RADIO_FM = 192;
	public static final int BT_STATE_SETTINGS_SETVOLUME_RADIO_FM = 193;
	public static final int BT_COMMAND_SETTINGS_GETVOLUMES = 194;
	public static final int BT_STATE_SETTINGS_GETVOLUMES = 195;
	public static final int BT_COMMAND_SETTINGS_SETVOLUMES = 196;
	public static final int BT_STATE_SETTINGS_SETVOLUMES = 197;
	public static final int BT_COMMAND_SETTINGS_GETVOLUME_RADIO_FM = 198;
	public static final int BT_STATE_SETTINGS_GETVOLUME_RADIO_FM = 199;
	public static final int BT_COMMAND_SETTINGS_SETVOLUME_AD2P = 200;
	public static final int BT_STATE_SETTINGS_SETVOLUME_AD2P = 201;
	public static final int BT_COMMAND_SETTINGS_GETVOLUME_AD2P = 202;
	public static final int BT_STATE_SETTINGS_GETVOLUME_AD2P = 203;
	public static final int BT_COMMAND_SETTINGS_SETMICSENSITIVITY_PHONE = 204;
	public static final int BT_STATE_SETTINGS_SETMICSENSITIVITY_PHONE = 205;
	public static final int BT_COMMAND_SETTINGS_GETMICSENSITIVITY_PHONE = 206;
	public static final int BT_STATE_SETTINGS_GETMICSENSITIVITY_PHONE = 207;
	public static final int BT_COMMAND_SETTINGS_SETMICSENSITIVITY_INTERPHONE = 208;
	public static final int BT_STATE_SETTINGS_SETMICSENSITIVITY_INTERPHONE = 209;
	public static final int BT_COMMAND_SETTINGS_GETMICSENSITIVITY_INTERPHONE = 210;
	public static final int BT_STATE_SETTINGS_GETMICSENSITIVITY_INTERPHONE = 211;
	public static final int BT_COMMAND_SETTINGS_SETVOLUME_AUDIO_BLUETOOTH = 212;
	public static final int BT_STATE_SETTINGS_SETVOLUME_AUDIO_BLUETOOTH = 213;
	public static final int BT_COMMAND_SETTINGS_GETVOLUME_AUDIO_BLUETOOTH = 214;
	public static final int BT_STATE_SETTINGS_GETVOLUME_AUDIO_BLUETOOTH = 215;
	public static final int BT_COMMAND_SETTINGS_SETRADIOSEARCH_SENSITIVITY = 216;
	public static final int BT_STATE_SETTINGS_SETRADIOSEARCH_SENSITIVITY = 217;
	public static final int BT_COMMAND_SETTINGS_GETRADIOSEARCH_SENSITIVITY = 218;
	public static final int BT_STATE_SETTINGS_GETRADIOSEARCH_SENSITIVITY = 219;
	public static final int BT_COMMAND_SETTINGS_SETRDS = 220;
	public static final int BT_STATE_SETTINGS_SETRDS = 221;
	public static final int BT_COMMAND_SETTINGS_GETRDS = 222;
	public static final int BT_STATE_SETTINGS_GETRDS = 223;
	public static final int BT_COMMAND_SETTINGS_SETMONO = 224;
	public static final int BT_STATE_SETTINGS_SETMONO = 225;
	public static final int BT_COMMAND_SETTINGS_GETMONO = 226;
	public static final int BT_STATE_SETTINGS_GETMONO = 227;
	public static final int BT_COMMAND_SETTINGS_SETSINGLE = 228;
	public static final int BT_STATE_SETTINGS_SETSINGLE = 229;
	public static final int BT_COMMAND_SETTINGS_GETSINGLE = 230;
	public static final int BT_STATE_SETTINGS_GETSINGLE = 231;
	public static final int BT_COMMAND_SETTINGS_SETB2B = 232;
	public static final int BT_STATE_SETTINGS_SETB2B = 233;
	public static final int BT_COMMAND_SETTINGS_GETB2B = 234;
	public static final int BT_STATE_SETTINGS_GETB2B = 235;
	public static final int BT_COMMAND_SETTINGS_SETFRIENDS = 236;
	public static final int BT_STATE_SETTINGS_SETFRIENDS = 237;
	public static final int BT_COMMAND_SETTINGS_GETFRIENDS = 238;
	public static final int BT_STATE_SETTINGS_GETFRIENDS = 239;

	/* Info commands and states */
	public static final int BT_COMMAND_INFO_GETFWVERSION = 1024;
	public static final int BT_STATE_INFO_GETFWVERSION = 1025;
	public static final int BT_COMMAND_INFO_GETHWVERSION = 1026;
	public static final int BT_STATE_INFO_GETHWVERSION = 1027;
	public static final int BT_STATE_INFO_RESET = 1029;
	public static final int BT_COMMAND_INFO_GETPAIREDDEVICES = 1030;
	public static final int BT_STATE_INFO_GETPAIREDDEVICES = 1031;
	public static final int BT_COMMAND_INFO_GETDEVICENAME = 1032;
	public static final int BT_STATE_INFO_GETDEVICENAME = 1033;
	public static final int BT_COMMAND_INFO_SETDEVICENAME = 1034;
	public static final int BT_STATE_INFO_SETDEVICENAME = 1035;
	public static final int BT_COMMAND_INFO_SETPRIMARYPHONE = 1036;
	public static final int BT_STATE_INFO_SETPRIMARYPHONE = 1037;
	public static final int BT_COMMAND_INFO_GETPRIMARYPHONE = 1038;
	public static final int BT_STATE_INFO_GETPRIMARYPHONE = 1039;

	/* Brake commands and states */
	public static final int BT_COMMAND_BRAKE_GETLIGHTSTATUS = 1100;
	public static final int BT_STATE_BRAKE_GETLIGHTSTATUS = 1101;
	public static final int BT_COMMAND_BRAKE_SETLIGHTSTATUS = 1102;
	public static final int BT_STATE_BRAKE_SETLIGHTSTATUS = 1103;
	public static final int BT_COMMAND_BRAKE_GETSNSSTATUS = 1104;
	public static final int BT_STATE_BRAKE_GETSNSSTATUS = 1105;
	public static final int BT_COMMAND_BRAKE_SETSNSSTATUS = 1106;
	public static final int BT_STATE_BRAKE_SETSNSSTATUS = 1107;
	public static final int BT_COMMAND_BRAKE_SETLIGHTTH = 1108;
	public static final int BT_STATE_BRAKE_SETLIGHTTH = 1109;
	public static final int BT_COMMAND_BRAKE_GETLIGHTTH = 1110;
	public static final int BT_STATE_BRAKE_GETLIGHTTH = 1111;

	/* VOX and vocal answer commands and states */
	public static final int BT_COMMAND_SETTINGS_SETVOXLEVEL = 1120;
	public static final int BT_STATE_SETTINGS_SETVOXLEVEL = 1121;
	public static final int BT_COMMAND_SETTINGS_GETVOXLEVEL = 1122;
	public static final int BT_STATE_SETTINGS_GETVOXLEVEL = 1123;
	public static final int BT_COMMAND_SETTINGS_SETVOXINTERCOMSTATUS = 1124;
	public static final int BT_STATE_SETTINGS_SETVOXINTERCOMSTATUS = 1125;
	public static final int BT_COMMAND_SETTINGS_GETVOXINTERCOMSTATUS = 1126;
	public static final int BT_STATE_SETTINGS_GETVOXINTERCOMSTATUS = 1127;
	public static final int BT_COMMAND_SETTINGS_USBSETVOCALANSWERSTATUS = 1128;
	public static final int BT_STATE_SETTINGS_USBSETVOCALANSWERSTATUS = 1129;
	public static final int BT_COMMAND_SETTINGS_USBGETVOCALANSWERSTATUS = 1130;
	public static final int BT_STATE_SETTINGS_USBGETVOCALANSWERSTATUS = 1131;

	/* B2B commands and states */
	public static final int BT_COMMAND_B2B_CALL_USER = 1152;
	public static final int BT_STATE_B2B_CALL_USER = 1153;
	public static final int BT_COMMAND_B2B_CALL_TOGGLE = 1156;
	public static final int BT_STATE_B2B_CALL_TOGGLE = 1157;
	public static final int BT_COMMAND_B2B_GET_MENU = 1158;
	public static final int BT_STATE_B2B_GET_MENU = 1159;

	/* Keypad commands and states */
	public static final int BT_COMMAND_KEYPAD_UP = 1280;
	public static final int BT_STATE_KEYPAD_UP = 1281;
	public static final int BT_COMMAND_KEYPAD_DOWN = 1282;
	public static final int BT_STATE_KEYPAD_DOWN = 1283;
	public static final int BT_COMMAND_KEYPAD_ON = 1284;
	public static final int BT_STATE_KEYPAD_ON = 1285;
	public static final int BT_COMMAND_KEYPAD_READ_GLOBAL_VOLUME = 1286;
	public static final int BT_STATE_KEYPAD_READ_GLOBAL_VOLUME = 1287;
	public static final int BT_COMMAND_KEYPAD_GET_MENU = 1288;
	public static final int BT_STATE_KEYPAD_GET_MENU = 1289;
	public static final int BT_COMMAND_KEYPAD_SET_VOLUME_M5 = 1290;
	public static final int BT_STATE_KEYPAD_SET_VOLUME_M5 = 1291;

	/* A2DP commands and states */
	public static final int BT_COMMAND_A2DP_PLAY = 1408;
	public static final int BT_STATE_A2DP_PLAY = 1409;
	public static final int BT_COMMAND_A2DP_PAUSE = 1410;
	public static final int BT_STATE_A2DP_PAUSE = 1411;
	public static final int BT_COMMAND_A2DP_SKIP = 1412;
	public static final int BT_STATE_A2DP_SKIP = 1413;
	public static final int BT_COMMAND_A2DP_SKIP_RW = 1414;
	public static final int BT_STATE_A2DP_SKIP_RW = 1415;

	/* Battery and connection */
	public static final int BT_COMMAND_BATTERY_LEVEL = 1536;
	public static final int BT_STATE_BATTERY_LEVEL = 1537;
	public static final int BT_STATE_CONNECTION = 1538;

	/* Menu commands and states */
	public static final int BT_COMMAND_MENU_SET_GENERAL = 1664;
	public static final int BT_STATE_MENU_SET_GENERAL = 1165;
	public static final int BT_COMMAND_MENU_SET_A2DP = 1666;
	public static final int BT_STATE_MENU_SET_A2DP = 1667;
	public static final int BT_COMMAND_MENU_SET_RADIOFM = 1668;
	public static final int BT_STATE_MENU_SET_RADIOFM = 1669;
	public static final int BT_COMMAND_MENU_SET_B2B = 1670;
	public static final int BT_STATE_MENU_SET_B2B = 1671;
	public static final int BT_COMMAND_MENU_GET = 1672;
	public static final int BT_STATE_MENU_GET = 1673;

	/* Application and termination */
	public static final int BT_STATE_USER_APP_CLOSE = 1921;
	public static final int BT_COMMAND_USER_APP_CLOSE = 1922;
	public static final int BT_STATE_DEVICEFAMILY = 1923;
	public static final int BT_COMMAND_TERMINATE_BYUSER = 1930;
	public static final int BT_COMMAND_TERMINATE_BYNCOM = 1932;
	public static final int BT_COMMAND_TERMINATE_BYPOWERSAVE = 1936;
	/**
	 * BT_COMMAND_TERMINATE has the same value, 1936, as BT_COMMAND_TERMINATE_BYPOWERSAVE, so a
	 * single switch cannot list both as separate cases.
	 */
	public static final int BT_COMMAND_TERMINATE = 1936;

	/* Internal configuration reading sequence */
	public static final int BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION = 2176;
	/**
	 * These are the steps of the configuration read that runs after connecting. processMessages
	 * maps each step to a request, and processAnswer posts the next step when that step's reply
	 * arrives. The branches in processAnswer, not the numeric values, decide which steps run and
	 * in what order.
	 */
	public static final int BT_STATE_TRANSCEIVER_READINTERNALCONFIGURATION = 2177;
	public static final int BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_2 = 2178;
	public static final int BT_STATE_TRANSCEIVER_READINTERNALCONFIGURATION_2 = 2179;
	public static final int BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_3 = 2180;
	public static final int BT_STATE_TRANSCEIVER_READINTERNALCONFIGURATION_3 = 2181;
	public static final int BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_4 = 2182;
	public static final int BT_STATE_TRANSCEIVER_READINTERNALCONFIGURATION_4 = 2183;
	public static final int BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_5 = 2184;
	public static final int BT_STATE_TRANSCEIVER_READINTERNALCONFIGURATION_5 = 2185;
	public static final int BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_6 = 2186;
	public static final int BT_STATE_TRANSCEIVER_READINTERNALCONFIGURATION_6 = 2187;
	public static final int BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_7 = 2188;
	public static final int BT_STATE_TRANSCEIVER_READINTERNALCONFIGURATION_7 = 2189;
	public static final int BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_8 = 2190;
	public static final int BT_STATE_TRANSCEIVER_READINTERNALCONFIGURATION_8 = 2191;
	public static final int BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_9 = 2192;
	public static final int BT_STATE_TRANSCEIVER_READINTERNALCONFIGURATION_9 = 2193;
	public static final int BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_10 = 2194;
	public static final int BT_STATE_TRANSCEIVER_READINTERNALCONFIGURATION_10 = 2195;
	public static final int BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_11 = 2196;
	public static final int BT_STATE_TRANSCEIVER_READINTERNALCONFIGURATION_11 = 2197;
	public static final int BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_12 = 2198;
	public static final int BT_STATE_TRANSCEIVER_READINTERNALCONFIGURATION_12 = 2199;
	public static final int BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_13 = 2200;
	public static final int BT_STATE_TRANSCEIVER_READINTERNALCONFIGURATION_13 = 2201;
	public static final int BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_14 = 2202;
	public static final int BT_STATE_TRANSCEIVER_READINTERNALCONFIGURATION_14 = 2203;
	/**
	 * The _M5 steps replace steps 7 to 13 for the M5, B5, X5 and B5L families. They add three
	 * reads for VOX and vocal answer settings, then rejoin the common chain at step 14.
	 */
	public static final int BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_7_M5 = 2204;
	public static final int BT_STATE_TRANSCEIVER_READINTERNALCONFIGURATION_7_M5 = 2205;
	public static final int BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_8_M5 = 2206;
	public static final int BT_STATE_TRANSCEIVER_READINTERNALCONFIGURATION_8_M5 = 2207;
	public static final int BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_9_M5 = 2208;
	public static final int BT_STATE_TRANSCEIVER_READINTERNALCONFIGURATION_9_M5 = 2209;
	public static final int BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_10_M5 = 2210;
	public static final int BT_STATE_TRANSCEIVER_READINTERNALCONFIGURATION_10_M5 = 2211;
	public static final int BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_11_M5 = 2212;
	public static final int BT_STATE_TRANSCEIVER_READINTERNALCONFIGURATION_11_M5 = 2213;
	public static final int BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_12_M5 = 2214;
	public static final int BT_STATE_TRANSCEIVER_READINTERNALCONFIGURATION_12_M5 = 2215;
	public static final int BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_13_M5 = 2216;
	public static final int BT_STATE_TRANSCEIVER_READINTERNALCONFIGURATION_13_M5 = 2217;
	public static final int BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_14_M5 = 2218;
	public static final int BT_STATE_TRANSCEIVER_READINTERNALCONFIGURATION_14_M5 = 2219;
	public static final int BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_15_M5 = 2220;
	public static final int BT_STATE_TRANSCEIVER_READINTERNALCONFIGURATION_15_M5 = 2221;
	public static final int BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_16_M5 = 2222;
	public static final int BT_STATE_TRANSCEIVER_READINTERNALCONFIGURATION_16_M5 = 2223;
	/**
	 * Steps 15 to 24 have values above the _M5 steps but run after step 14, so their numeric order
	 * is not their run order.
	 */
	public static final int BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_15 = 2250;
	public static final int BT_STATE_TRANSCEIVER_READINTERNALCONFIGURATION_15 = 2251;
	public static final int BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_16 = 2252;
	public static final int BT_STATE_TRANSCEIVER_READINTERNALCONFIGURATION_16 = 2253;
	public static final int BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_17 = 2254;
	public static final int BT_STATE_TRANSCEIVER_READINTERNALCONFIGURATION_17 = 2255;
	public static final int BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_18 = 2256;
	public static final int BT_STATE_TRANSCEIVER_READINTERNALCONFIGURATION_18 = 2257;
	public static final int BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_19 = 2258;
	public static final int BT_STATE_TRANSCEIVER_READINTERNALCONFIGURATION_19 = 2259;
	public static final int BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_20 = 2260;
	public static final int BT_STATE_TRANSCEIVER_READINTERNALCONFIGURATION_20 = 2261;
	public static final int BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_21 = 2262;
	public static final int BT_STATE_TRANSCEIVER_READINTERNALCONFIGURATION_21 = 2263;
	public static final int BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_22 = 2264;
	public static final int BT_STATE_TRANSCEIVER_READINTERNALCONFIGURATION_22 = 2265;
	public static final int BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_23 = 2266;
	public static final int BT_STATE_TRANSCEIVER_READINTERNALCONFIGURATION_23 = 2267;
	public static final int BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_24 = 2268;
	public static final int BT_STATE_TRANSCEIVER_READINTERNALCONFIGURATION_24 = 2269;
	

	/**
	* Boolean Radio settings variable SINGLE - Global settings
	*/
	public boolean setting_single = false;

	/**
	* Boolean variable for Mono playing mode - Global setting
	*/
	public boolean setting_mono = false;


	/**
	* Boolean variable for RDS enabled - Global Setting
	*/
	public boolean setting_rdsEnabled = false;

	/**
	* Boolean variable for B2B enabled - Global Setting
	*/
	public boolean setting_b2bEnabled = false;

	
	/**
	* Boolean variable for Radio enabled - Global Setting
	*/
	public boolean setting_radioEnabled = true;	


	/**
	* Boolean variable for VOX enabled - Radio FM Settings
	*/
	public boolean setting_voxEnabled = false;


	/**
	* Boolean variable for VOCAL ANSWER enabled - Global Setting
	*/
	public boolean setting_vocalAnswerEnabled = false;

	/**
	* Friends feature enabled
	*/
	public static boolean setting_friendsEnabled;

	/**
	* Radio search sensitivity and RDS threshold bytes
	*/
	public int setting_radioSearchSensitivity = 0;
	public int setting_rds_Th_MSB = 0;
	public int setting_rds_Th_LSB = 0;


	/**
	* Array for each setting volume - Global Setting
	*/
	public int[] setting_volumesDecoded = new int[]{0, 0, 0, 0, 0, 0, 0};


	/**
	 * Holds the volume message. Its entries 3 to 19 are laid into bytes 2 to 18 of every
	 * SETVOLUMES request, so changing one volume resends all the other values exactly as they are
	 * held here.
	 */
	public int[] setting_arrayVolumeMessage = new int[20];


	/**
	* String variable for device name - B2B Setting
	*/
	public String device_b2b_name = "defaultName";


	
	/**
	* String variable for device type
	*/
	private String device_family = "B4";

	
	private String device_version = "S";
	
	
	/**
	* Array list for Paired device list
	*/
	public ArrayList<PairedDevice> setting_listPairedDevices = new ArrayList<PairedDevice>();
	
	/**
	* Variable String for Username Setting
	*/
	public String setting_username = "";
	
	public String setting_username4Display = "";
	

	/**
	* Variable String for Harware Version Setting
	*/
	public String setting_hardwareVersion = "";
	public boolean setting_hardwareSpecialChar_d = false;
	
	
	/**
	* Variable Boolean for Firmware Version at start - Global Setting
	*/
	public static boolean setting_firmwareNewAvailable = false;
	public String setting_firmwareVersion = "";
	public String setting_firmwareVersionLite4Display = "";
	public String setting_firmwareVersionNumber = "";
	
	
	/**
	* Variables for Phone management
	*/
	public int info_primaryphone = -1;

	public static String[] caller_name = {null, "", "", "", "", "", ""};
	public static String[] caller_phoneNumber = {null, "", "", "", "", "", ""};
	
	/**
	* Variables for Radio management
	*/
	public String radio_freq = "";
	public boolean radio_isActive = false;
	public int radio_freq_MSB = 0;
	public int radio_freq_LSB = 0;

	/**
	 * Radio memory n (1 to 6) lives at indices 2(n-1) and 2(n-1)+1. BT_COMMAND_RADIO_SET_FREQ
	 * takes that even index itself as its parameter, while BT_COMMAND_RADIO_SAVE_CH takes n.
	 */
	public int[] radio_freqMemByte = new int[12];			// [0]MSB1, [1]LSB1, [2]MSB2, [3]LSB2, ..., [10]MSB6, [11]LSB6

	public String[] radio_freqMemDecoded = {"", "", "", "", "", ""};	// [0]RadioMem1, [1]RadioMem2, ...,[5]RadioMem6 


	/**
	* Variables for Phone management
	*/
	public static String friend_phoneNumber = "";

	/**
	* Variables for Brake management
	*/
	public static short brake_light_th;
	public static boolean brake_sns_status;
	public static boolean brake_status;

	
	public boolean writedRdsOnce = false;
	
	/**
	* Variables for A2DP management
	*/
	public int a2dp_globalVolume = 0;
	public boolean toggleIsPending = false;


	/**
	* Variable for reconnection procedure
	*/
	private int reconnectionTempativeNo;
	
	/**
	* Variables for B2B menu get messages management
	* current menu and counting the number of menu_get 
	*/
	public int currentMenu = Nolan.NOLAN_COMMAND_MENU_SET_GENERAL[1];
	public int numberGetMenuCommandWroteWithNoResponse = 0;


	/**
	 * Used on the _M5 configuration path. Step 7_M5 clears this list and sets
	 * setting_listPairedDevices_m5_cnt to 0 before it asks for paired index 0.
	 */
	public ArrayList<PairedDevice> setting_listPairedDevices_m5= new ArrayList<PairedDevice>();
	public int setting_listPairedDevices_m5_cnt = 0;


	/**
	* Variables for taking track of which activity is in foreground
	*/
	public int foregroundActivity = -1;
	/**
	 * When this is false, two consecutive answered battery requests make the writer loop end the
	 * link with the power-save reason.
	 */
	public boolean appIsForeground = true;


	

	/**
	* Thread for monitoring the battery level
	*/
	private Battery batteryThread;

	/**
	 * processFSM sets this before the FSM reaches FSM_END, and onDestroy reads it to pick the end
	 * message. If it is left at 0, onDestroy takes its default branch and shows the no-connection
	 * reason.
	 */
	private int destroyedBy;

	/* Service FSMs parameters */
	private int fsm_state;
	private Bluetooth bT;
	/**
	 * fsm_state moves from FSM_INIT to FSM_ACTIVE when the configuration read ends, and to FSM_END
	 * on any termination. spp_Connection sets it back to FSM_INIT for each connection attempt.
	 */
	private static final int FSM_INIT = 0;
	private static final int FSM_ACTIVE = 1;
	private static final int FSM_END = 2;


	/**
	 * Every one of these codes is negative, which is what routes a Message to processFSM instead
	 * of processMessages. Once fsm_state is FSM_END, any of them posted to mHandler only reaches
	 * the stopSelf branch, which is why each termination posts one more code.
	 */
	public static final int FSM_COMMAND_TRANSCEIVER_INITIALIZE =           	    -1;
	public static final int FSM_STATE_TRANSCEIVER_INITIALIZED =                	    -2;
	public static final int FSM_COMMAND_TRANSCEIVER_CONFIGURE =                 	-3;
	public static final int FSM_STATUS_TRANSCEIVER_CONFIGURED =                		-4;
	public static final int FSM_COMMAND_TRANSCEIVER_CONNECT =                   	-5;
	public static final int FSM_STATE_TRANSCEIVER_CONNECTED =                    	-6;
	public static final int FSM_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_END = -7;
	public static final int FSM_STATE_TRANSCEIVER_READINTERNALCONFIGURATION_END =   -8;
	public static final int FSM_SERVICE_STATE_STARTED 							=          -256;
	public static final int FSM_SERVICE_COMMAND_START 							=          -255;
	public static final int FSM_COMMAND_POWERSAVE_EXIT 							=          -11;
	public static final int FSM_SERVICE_STATE_TERMINATED_BYNCOM 				=          -258;
	public static final int FSM_SERVICE_COMMAND_TERMINATE_BYNCOM 				=          -257;
	public static final int FSM_SERVICE_STATE_TERMINATED_BYUSER 				=          -260;
	public static final int FSM_SERVICE_COMMAND_TERMINATE_BYUSER 				=          -259;
	public static final int FSM_SERVICE_STATE_TERMINATED_BYBLUETOOTH 			=          -262;
	public static final int FSM_SERVICE_STATE_TERMINATE_BYPOWERSAVE 			=          -266;
	public static final int FSM_SERVICE_COMMAND_TERMINATE_BYPOWERSAVE 			=          -265;
	public static final int FSM_SERVICE_STATE_TERMINATED_BYNOPAIRED 			=          -264;
	public static final int FSM_SERVICE_COMMAND_EXIT 							=          -269;
	public static final int FSM_SERVICE_STATE_TERMINATED_ONLYB901R 				=          -268;
	public static final int FSM_SERVICE_COMMAND_TERMINATED_BYNOSUPPORTED 		=          -271;
	public static final int FSM_SERVICE_STATE_TERMINATED_BYNOSUPPORTED 			=          -272;



	/**
	 * Holds the running instance: set in onCreate and cleared in onDestroy, so getInstance returns
	 * null before creation and after destruction. It is also the Context passed to the Utility
	 * calls.
	 */
	private static Service_Bluetooth mContext;
	
	/**
	 * Returning null refuses binding. Other components reach the service only through getInstance
	 * and getHandler.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	

	/**
	 * The socket of the current attempt. spp_Connection replaces it for each device it tries, and
	 * onDestroy closes whatever socket is left.
	 */
	private BluetoothSocket bluSock = null;
	/**
	 * Created in onStartCommand with the no-argument constructor, so it runs on the main thread of
	 * the started service. processFSM and processMessages therefore run on that one thread and
	 * never at the same time.
	 */
	private Handler mHandler;
	// Runs the connection task; cancelled in onDestroy so that its thread ends with the service.
	private Timer connectionTimer;

	/*--VARIABLES DECLARATION FOR SPP COMMUNICATION--*/

	private boolean found = false;
	/**
	 * Filled by the configure step with the paired devices. The connect step hands it to
	 * connectionTimer_callback, which works on its own copy.
	 */
	private List<BluetoothDevice> deviceList = new ArrayList<BluetoothDevice>();


	/**
	 * sem_cmdPending is a one-permit lock shared through the static cmd_* methods. sem_write and
	 * sem_read start at zero: processMessages releases sem_write for each request and the writer
	 * acquires it. The ReadThread releases sem_read for a matching reply, and the writer waits on
	 * it for up to 2000 ms.
	 */
	private static Semaphore sem_cmdPending = new Semaphore(1);
	private Semaphore sem_write = new Semaphore(0, false);
	private Semaphore sem_read = new Semaphore(0, false);

	/**
	 * Holds the bytes most recently sent. The ReadThread compares the echoed command byte of each
	 * reply with LAST_COMMAND[0] to decide whether to release sem_read.
	 */
	private byte[] LAST_COMMAND;

	/**
	 * processMessages fills this on the handler thread and the writer reads it; null means nothing
	 * to send. Many cases point it at a Nolan template array and then write their parameters into
	 * that same array, so the template keeps the last parameter until it is written again.
	 */
	private byte[] TX_MESSAGE_BYTE;

	/**
	 * The accessor pair below is synchronized on the service, so a read sees the latest write
	 * whichever thread made it.
	 */
	private int battery_level = 4;
	public synchronized int battery_level()
	{
		return battery_level;
	}
	
	public synchronized void battery_level(int battery_level)
	{
		this.battery_level = battery_level;
	}
	
	public synchronized String device_family()
	{
		return device_family;
	}
	
	/**
	 * The setter also hands the new value to Utility.setDeviceFamily with mContext.
	 * processMessages and processAnswer both branch on this string, and processAnswer runs on the
	 * connection thread, which is why the accessors take the lock.
	 */
	public synchronized void device_family(String device_family)
	{
		this.device_family = device_family;
		Utility.setDeviceFamily(mContext, device_family);
	}
	
	public synchronized String device_version()
	{
		return device_version;
	}
	
	public synchronized void device_version(String device_version)
	{
		this.device_version = device_version;
	}

	//==== CONNECTED THREAD VARIABLES ====================================================================================
	private boolean connectedThread_running = false;
	


	/**
	 * The app-level command code of the request in TX_MESSAGE_BYTE. processAnswer routes each
	 * reply by this code, not by the wire bytes. That is how KEYPAD_ON and B2B_CALL_TOGGLE can
	 * send the same bytes yet reach different screens.
	 */
	private int bt_cmd = 0;

	/**
	 * This flag is the stop signal for both the writer loop and the ReadThread. Clearing it ends
	 * the writer only after its next wake-up, and ends the reader only after its current read
	 * returns or fails.
	 */
	public synchronized void set_ConnectionThreadRunning(boolean status){
		connectedThread_running = status;
	}
	
	private synchronized boolean get_ConnectionThreadRunning(){
		return connectedThread_running;
	}

	/**
	 * Publishes the instance before any start command arrives, so getInstance works as soon as the
	 * service exists.
	 */
	@Override
	public void onCreate() {
		mContext = this;
		set_ConnectionThreadRunning(false);
	}

	/**
	 * Each start builds a new Handler that replaces the previous one; arg1 below zero marks an FSM
	 * code and any other value a device request. It then tells Activity_Presentation that the
	 * service started, with arg2 1. START_NOT_STICKY keeps the system from restarting the service
	 * after it is killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		mHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				if(msg.arg1<0)
					processFSM(msg);
				else
					processMessages(msg);
			}
		};

		if(Activity_Presentation.getInstance()!=null){
			Activity_Presentation.getInstance().getHandler().obtainMessage(ServiceBluetooth_Id, FSM_SERVICE_STATE_STARTED, 1, "-1").sendToTarget();
		}			

		return START_NOT_STICKY;

	}

	/**
	 * Closes the socket, drops the static instance and calls timerCancel on the battery monitor
	 * and cancel on the connection timer. It then picks the outcome from destroyedBy: a user exit
	 * finishes every screen that is still alive. Every other value, 0 included, goes to
	 * startEndActivity with a reason string.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(bluSock!=null){
			try
			{
				bluSock.close();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			bluSock = null;
		}
		
		mContext = null;


		if(batteryThread!=null)
			batteryThread.timerCancel();
		if(connectionTimer!=null)
			connectionTimer.cancel();

		switch(destroyedBy){
		case FSM_SERVICE_STATE_TERMINATED_BYNCOM:
			startEndActivity(getString(R.string.End_Explain_Message_Not_Connect));
			break;
		case FSM_SERVICE_STATE_TERMINATED_BYUSER:
			if(Activity_A2dp.getInstance()!=null)
				Activity_A2dp.getInstance().finish();
			if(Activity_B2b_m5.getInstance()!=null)
				Activity_B2b_m5.getInstance().finish();
			if(Activity_B2b.getInstance()!=null)
				Activity_B2b.getInstance().finish();
			if(Activity_End.getInstance()!=null)
				Activity_End.getInstance().finish();
			if(Activity_Keypad.getInstance()!=null)
				Activity_Keypad.getInstance().finish();
			if(Activity_Main.getInstance()!=null)
				Activity_Main.getInstance().finish();
			if(Activity_Phone.getInstance()!=null)
				Activity_Phone.getInstance().finish();
			if(Activity_Radio.getInstance()!=null)
				Activity_Radio.getInstance().finish();
			if(Fragment_Container.getInstance()!=null)
				Fragment_Container.getInstance().finish();
			if(Activity_Login.getInstance()!=null)
				Activity_Login.getInstance().finish();
			break;
		case FSM_SERVICE_STATE_TERMINATED_BYBLUETOOTH:
			startEndActivity(getString(R.string.End_Explain_Message_Bt_Disabled));
			break;
		case FSM_SERVICE_STATE_TERMINATED_BYNOPAIRED:
			startEndActivity(getString(R.string.End_Explain_Message_Bt_No_paired_devices));
			break;
		case FSM_SERVICE_STATE_TERMINATED_ONLYB901R:
			startEndActivity(getString(R.string.End_Explain_Message_B901R));
			break;
		case FSM_SERVICE_STATE_TERMINATED_BYNOSUPPORTED:
			startEndActivity(getString(R.string.notsupported));
			break;
		case FSM_SERVICE_STATE_TERMINATE_BYPOWERSAVE:
			startEndActivity(getString(R.string.powersave));
			break;
		default:
			startEndActivity(getString(R.string.End_Explain_Message_Not_Connect));
			break;
		}

	}



	/**
	 * Tries one device and, if it connects, serves the whole session before returning. It returns
	 * false when the socket cannot be created or the connect fails, which lets the caller's
	 * iterator move to the next device. It returns true once the session loop has ended. The
	 * preferred address is stored only after a successful connect, so the next run tries that
	 * device first.
	 */
	private boolean spp_Connection(BluetoothDevice newDevice){

		// Resetting to FSM_INIT means that the READINTERNALCONFIGURATION_END code finishing this
		// session's configuration read is accepted by the FSM_INIT branch.
		fsm_state = FSM_INIT;

		try
		{
			bluSock = newDevice.createInsecureRfcommSocketToServiceRecord(Bluetooth.device_UUID);
			try
			{
				bluSock.connect();

				Utility.setPrefDev(mContext, newDevice.getAddress());
				// Once this is set, connectionTimer_callback stops trying the remaining devices.
				found = true;

				// runs the connection loop on the calling thread until the link ends
				ConnectedThread connThread = new ConnectedThread(bluSock);
				connThread.run();

				if(bluSock!=null)
				{
					bluSock.close();
				}

				return true;
			}
			catch(IOException e)
			{
				// A failed connect closes the socket here, so the next device starts with a fresh
				// one. An IOException thrown by this close reaches the outer catch and also
				// returns false.
				if(bluSock!=null)
					bluSock.close();
				return false;
			}
		}
		catch(IOException e)
		{
			return false;
		}

	}

	/**
	 * A null result means the service has not been created yet or has already been destroyed.
	 */
	public static Service_Bluetooth getInstance()
	{
		return mContext;
	}

	public Handler getHandler()
	{
		return mHandler;
	}

	/**
	 * Advances the connection state machine on the handler thread. The outer switch is the current
	 * state and the inner one is the posted code, so a code that arrives in a state with no case
	 * for it is ignored. Terminations set destroyedBy and FSM_END and post one more negative code.
	 * Handling that code in FSM_END calls stopSelf, and with it onDestroy.
	 */
	private void processFSM(Message msg){
		int cmd = msg.arg1;
		// processFSM never releases sem_write, so clearing the slot here means the writer sends
		// nothing because of an FSM message.
		TX_MESSAGE_BYTE = null;
		bt_cmd = 0;

		switch(fsm_state)
		{
		case FSM_INIT:
			switch(cmd)
			{
			case FSM_COMMAND_TRANSCEIVER_INITIALIZE:
				bT = new Bluetooth();
				// Results 0 and -1 both record the Bluetooth-disabled reason, but only result 0
				// posts the follow-up code that reaches stopSelf. Result 1 goes on to the
				// configure step, and any other value leaves the FSM where it is.
				int res = bT.Bluetooth_Init();
				switch(res)
				{
				case 0: 
					//HW do not enabled
					destroyedBy = FSM_SERVICE_STATE_TERMINATED_BYBLUETOOTH;
					fsm_state = FSM_END;
					bt_cmd = FSM_SERVICE_STATE_TERMINATED_BYBLUETOOTH;
					mHandler.obtainMessage(ServiceBluetooth_Id, FSM_SERVICE_STATE_TERMINATED_BYBLUETOOTH, -1, "-1").sendToTarget();
					break;
				case 1:
					//HW enabled
					mHandler.obtainMessage(ServiceBluetooth_Id, FSM_COMMAND_TRANSCEIVER_CONFIGURE, -1, "-1").sendToTarget();
					break;
				case -1:
					destroyedBy = FSM_SERVICE_STATE_TERMINATED_BYBLUETOOTH;
					fsm_state = FSM_END;
					break;					
				default:
					break;
				}
				break;
			case FSM_COMMAND_TRANSCEIVER_CONFIGURE:
				
				// A null or empty paired list ends with the no-paired reason. A list holding
				// exactly one device whose name starts with "B9" ends with the ONLYB901R reason.
				// That same device listed together with a second device still goes on to the
				// connect step.
				deviceList = bT.get_PairedDevice();
				if(deviceList==null)
				{
					//NO PAIRED DEVICE
					terminateNoPaired();
				}else{		
					if (deviceList.size() > 0)
					{
						if (deviceList.size() == 1 && (deviceList.get(0).getName().startsWith("B9"))){
							fsm_state = FSM_END;
							bt_cmd = FSM_SERVICE_STATE_TERMINATED_ONLYB901R;
							destroyedBy = FSM_SERVICE_STATE_TERMINATED_ONLYB901R;
							mHandler.obtainMessage(ServiceBluetooth_Id, FSM_SERVICE_STATE_TERMINATED_ONLYB901R, -1, "-1").sendToTarget(); 
						}else{
							mHandler.obtainMessage(ServiceBluetooth_Id, FSM_COMMAND_TRANSCEIVER_CONNECT, -1, "-1").sendToTarget();
						}			
					}else{
						//NO PAIRED DEVICE
						fsm_state = FSM_END;
						bt_cmd = FSM_SERVICE_STATE_TERMINATED_BYNOPAIRED;
						destroyedBy = FSM_SERVICE_STATE_TERMINATED_BYNOPAIRED;
						mHandler.obtainMessage(ServiceBluetooth_Id, FSM_SERVICE_STATE_TERMINATED_BYNOPAIRED, -1, "-1").sendToTarget();
					}
				}

				break;


				
			// Runs the device loop on a new Timer thread with delay 0. spp_Connection blocks for
			// the whole session, so it must stay off the handler thread.
			case FSM_COMMAND_TRANSCEIVER_CONNECT:


				if(deviceList==null)
				{
					//NO PAIRED DEVICE
					terminateNoPaired();
				}

				if (deviceList.size() > 0){
					connectionTimer = new Timer();
					connectionTimer.schedule(new connectionTimer_callback(deviceList), 0);
				}else{
					//NO PAIRED DEVICE
					fsm_state = FSM_END;
					bt_cmd = FSM_SERVICE_STATE_TERMINATED_BYNOPAIRED;
					destroyedBy = FSM_SERVICE_STATE_TERMINATED_BYNOPAIRED;
					mHandler.obtainMessage(ServiceBluetooth_Id, FSM_SERVICE_STATE_TERMINATED_BYNOPAIRED, -1, "-1").sendToTarget();
				}


				break;
			// processAnswer posts this at the end of the configuration chain. It moves the FSM to
			// FSM_ACTIVE, the only state that handles the user, power-save and no-communication
			// terminations. It then tells Activity_Presentation with
			// BT_STATE_TRANSCEIVER_READINTERNALCONFIGURATION.
			case FSM_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_END:
				fsm_state = FSM_ACTIVE;
				if (Activity_Presentation.getInstance() != null)
				{
					Activity_Presentation.getInstance().getHandler().obtainMessage(ServiceBluetooth_Id, BT_STATE_TRANSCEIVER_READINTERNALCONFIGURATION, -1, "-1").sendToTarget();
				}
				break;
			// The posted code is negative, and fsm_state is already FSM_END, so handling it calls
			// stopSelf with the not-supported reason.
			case FSM_SERVICE_COMMAND_TERMINATED_BYNOSUPPORTED:
				destroyedBy = FSM_SERVICE_STATE_TERMINATED_BYNOSUPPORTED;
				fsm_state = FSM_END;
				mHandler.obtainMessage(ServiceBluetooth_Id, FSM_SERVICE_COMMAND_TERMINATED_BYNOSUPPORTED, -1, "-1").sendToTarget();
				break;
			// connectionTimer_callback posts this after its pass over the devices, and the
			// ReadThread posts it when decoding fails. Arriving before the configuration read
			// ends, it records the no-communication reason.
			case FSM_SERVICE_COMMAND_EXIT:
				destroyedBy = FSM_SERVICE_STATE_TERMINATED_BYNCOM;
				fsm_state = FSM_END;
				mHandler.obtainMessage(ServiceBluetooth_Id, FSM_SERVICE_COMMAND_TERMINATE_BYNCOM, -1, "-1").sendToTarget();
				break;
			default:
				break;
			}
			break;
		case FSM_ACTIVE:
			switch(cmd)
			{
			// Each of these clears the running flag and posts a positive terminate code, which
			// processMessages turns into NOLAN_COMMAND_FAKE before it releases sem_write to wake
			// the writer. stopSelf then waits for the FSM_SERVICE_COMMAND_EXIT that
			// connectionTimer_callback posts once spp_Connection returns.
			case FSM_SERVICE_COMMAND_TERMINATE_BYPOWERSAVE:
				destroyedBy = FSM_SERVICE_STATE_TERMINATE_BYPOWERSAVE;
				fsm_state = FSM_END;
				set_ConnectionThreadRunning(false);
				mHandler.obtainMessage(ServiceBluetooth_Id, BT_COMMAND_TERMINATE_BYPOWERSAVE, -1, "-1").sendToTarget();
				break;
			case FSM_SERVICE_COMMAND_TERMINATE_BYNCOM:
				destroyedBy = FSM_SERVICE_STATE_TERMINATED_BYNCOM;
				fsm_state = FSM_END;
				set_ConnectionThreadRunning(false);
				mHandler.obtainMessage(ServiceBluetooth_Id, BT_COMMAND_TERMINATE_BYNCOM, -1, "-1").sendToTarget();
				break;
			case FSM_SERVICE_COMMAND_TERMINATE_BYUSER:	
				destroyedBy = FSM_SERVICE_STATE_TERMINATED_BYUSER;
				fsm_state = FSM_END;
				set_ConnectionThreadRunning(false);
				mHandler.obtainMessage(ServiceBluetooth_Id, BT_COMMAND_TERMINATE_BYUSER, -1, "-1").sendToTarget();
				break;
			case FSM_SERVICE_COMMAND_EXIT:
				destroyedBy = FSM_SERVICE_STATE_TERMINATED_BYNCOM;
				fsm_state = FSM_END;
				set_ConnectionThreadRunning(false);
				mHandler.obtainMessage(ServiceBluetooth_Id, FSM_SERVICE_COMMAND_TERMINATE_BYNCOM, -1, "-1").sendToTarget();
				break;	
			default:
				break;
			}
			break;	
		// Any negative code handled in this state stops the service; onDestroy then reads
		// destroyedBy to choose the message.
		case FSM_END:
			stopSelf();
			break;
		default:
			break;
		}	
	}

	
	/**
	 * Turns a screen request into outgoing bytes. msg.what names the screen group, arg1 the
	 * command, arg2 an int parameter and obj a string parameter. obj must be non-null because
	 * toString is called on it. Each branch either leaves TX_MESSAGE_BYTE null or points it at
	 * bytes to send. Every message sets bt_cmd and releases sem_write, so an unmatched command
	 * still wakes the writer, which skips a null slot.
	 */
	private void processMessages(Message msg)
	{


		int cmd = msg.arg1;
		int cmdParamInt = msg.arg2;
		String cmdParamCh = msg.obj.toString();


		

		TX_MESSAGE_BYTE = null;

		switch(msg.what)
		{
		case Radio_Id:
			switch(cmd)
			{
			case BT_COMMAND_RADIO_SET_CH:
				TX_MESSAGE_BYTE = Nolan.NOLAN_COMMAND_RADIO_MEMORY_SELECT;
				// Byte.valueOf parses decimal text in the range -128 to 127 and throws
				// NumberFormatException for anything else, so cmdParamCh must be a number in text
				// form, such as "3". The same rule holds for every Byte.valueOf parameter below.
				TX_MESSAGE_BYTE[1] = Byte.valueOf(cmdParamCh);
				break;
			case BT_COMMAND_RADIO_SCAN_AUTO:
				TX_MESSAGE_BYTE = Nolan.NOLAN_COMMAND_RADIO_SCAN_AUTO;
				break;
			case BT_COMMAND_RADIO_SCAN_UP:
				TX_MESSAGE_BYTE = Nolan.NOLAN_COMMAND_RADIO_SCAN_UP;
				break;
			case BT_COMMAND_RADIO_SCAN_DOWN:
				TX_MESSAGE_BYTE = Nolan.NOLAN_COMMAND_RADIO_SCAN_DOWN;
				break;
			case BT_COMMAND_RADIO_SET_FROM_EDIT_BOX:
				// "-1" is the placeholder obj used throughout this class; here it means no
				// frequency was given, so the slot stays null and nothing is sent.
				if(!cmdParamCh.equals("-1"))
				{
					TX_MESSAGE_BYTE = Nolan.NOLAN_COMMAND_RADIO_TUNE_CHANNEL;
					byte[] devFreq = Nolan.encodeFMFrequency(cmdParamCh);
					TX_MESSAGE_BYTE[1] = devFreq[0];
					TX_MESSAGE_BYTE[2] = devFreq[1];
				}
				break;
			case BT_COMMAND_RADIO_SET_FREQ:
				TX_MESSAGE_BYTE = Nolan.NOLAN_COMMAND_RADIO_TUNE_CHANNEL;
				// cmdParamCh is the even index of the MSB in radio_freqMemByte, not the memory
				// number. For example, "4" sends bytes 4 and 5, which hold the third memory in
				// that array's layout.
				TX_MESSAGE_BYTE[1] = (byte) (Service_Bluetooth.getInstance().radio_freqMemByte[Integer.valueOf(cmdParamCh)] & 0xFF);
				TX_MESSAGE_BYTE[2] = (byte) (Service_Bluetooth.getInstance().radio_freqMemByte[Integer.valueOf(cmdParamCh) + 1] & 0xFF);
				break;
			case BT_COMMAND_RADIO_SAVE_CH:
				// Sends all six memories with the one being saved replaced. Bytes 2 to 13 take
				// radio_freqMemByte 0 to 11 and byte 1 is the count 12. Then memory n =
				// cmdParamInt (1 to 6) is overwritten at bytes 2n and 2n+1: n = 1 gives bytes 2
				// and 3, and n = 6 gives bytes 12 and 13.
				TX_MESSAGE_BYTE = Nolan.NOLAN_COMMAND_RADIO_MEMORY_SAVE_ALL;
				for(int i = 0; i < 12; i = i + 2){
					TX_MESSAGE_BYTE[2+i] = (byte) radio_freqMemByte[i];
					TX_MESSAGE_BYTE[3+i] = (byte) radio_freqMemByte[i+1];
				}
				byte[] devFreq = Nolan.encodeFMFrequency(cmdParamCh);
				TX_MESSAGE_BYTE[1] = 12;
				TX_MESSAGE_BYTE[cmdParamInt*2] = devFreq[0];
				TX_MESSAGE_BYTE[(cmdParamInt*2)+1] = devFreq[1];
				break;
			case BT_COMMAND_RADIO_GET_MEMORY:
				TX_MESSAGE_BYTE = Nolan.NOLAN_COMMAND_RADIO_MEMORY_READ_ALL;
				break;
			case BT_COMMAND_RADIO_GET_INFO:
				TX_MESSAGE_BYTE = Nolan.NOLAN_COMMAND_RADIO_STATUS_GENERAL_GET;
				break;
			case BT_COMMAND_RADIO_TURNON:
				TX_MESSAGE_BYTE = Nolan.NOLAN_COMMAND_RADIO_TURNON;
				break;
			case BT_COMMAND_RADIO_TURNOFF:
				TX_MESSAGE_BYTE = Nolan.NOLAN_COMMAND_RADIO_TURNOFF;
				break;
			case BT_COMMAND_RADIO_DATA_FLOW_ON:
				TX_MESSAGE_BYTE = Nolan.NOLAN_COMMAND_RADIO_DATA_FLOW;
				TX_MESSAGE_BYTE[1] = 1;
				break;
			case BT_COMMAND_RADIO_DATA_FLOW_OFF:
				TX_MESSAGE_BYTE = Nolan.NOLAN_COMMAND_RADIO_DATA_FLOW;
				TX_MESSAGE_BYTE[1] = 0;
				break;
			case BT_COMMAND_MENU_SET_RADIOFM:
				TX_MESSAGE_BYTE = Nolan.NOLAN_COMMAND_MENU_SET_RADIOFM;
				break;
			}

			break;
		case A2dp_Id:
			switch(cmd)
			{
			case BT_COMMAND_MENU_SET_A2DP:
				TX_MESSAGE_BYTE = Nolan.NOLAN_COMMAND_MENU_SET_A2DP;
				break;
			case BT_COMMAND_A2DP_PLAY:
				TX_MESSAGE_BYTE = Nolan.NOLAN_COMMAND_A2DP_PLAY;
				break;
			case BT_COMMAND_A2DP_PAUSE:
				TX_MESSAGE_BYTE = Nolan.NOLAN_COMMAND_A2DP_PAUSE;
				break;
			case BT_COMMAND_A2DP_SKIP:
				TX_MESSAGE_BYTE = Nolan.NOLAN_COMMAND_A2DP_SKIP;
				break;
			case BT_COMMAND_A2DP_SKIP_RW:
				TX_MESSAGE_BYTE = Nolan.NOLAN_COMMAND_A2DP_SKIP_RW;
				break;
			}

			break;
		case Keypad_Id:
			switch(cmd)
			{
			case BT_COMMAND_KEYPAD_UP:
				// The step value from arg2 is cast to a byte, which keeps only its low 8 bits (300
				// becomes 44). It is written into the shared template before the slot points at
				// it.
				Nolan.NOLAN_COMMAND_KEYPAD_UP[1] = (byte)cmdParamInt;
				TX_MESSAGE_BYTE = Nolan.NOLAN_COMMAND_KEYPAD_UP;
				break;
			case BT_COMMAND_KEYPAD_DOWN:
				Nolan.NOLAN_COMMAND_KEYPAD_DOWN[1] = (byte)cmdParamInt;
				TX_MESSAGE_BYTE = Nolan.NOLAN_COMMAND_KEYPAD_DOWN;
				break;
			case BT_COMMAND_KEYPAD_ON:
				// Sends the B2B toggle bytes. Because bt_cmd stays BT_COMMAND_KEYPAD_ON,
				// processAnswer reports the reply to Activity_Keypad as BT_STATE_KEYPAD_ON.
				TX_MESSAGE_BYTE = Nolan.NOLAN_COMMAND_B2B_CALL_TOGGLE;
				break;
			case BT_COMMAND_KEYPAD_READ_GLOBAL_VOLUME:
				TX_MESSAGE_BYTE =  Nolan.NOLAN_COMMAND_KEYPAD_READ_GLOBAL_VOLUME;
				break;
			case BT_COMMAND_KEYPAD_SET_VOLUME_M5:
				  TX_MESSAGE_BYTE =  Nolan.NOLAN_COMMAND_KEYPAD_SET_VOLUME_M5;
				  TX_MESSAGE_BYTE[1] = Byte.valueOf(cmdParamCh);
				  break;
			case BT_COMMAND_KEYPAD_GET_MENU:
				// Uses the same request bytes as BT_COMMAND_B2B_GET_MENU; only the reply routing
				// differs. A MENU_GET reply that never comes does not end the link, unlike a
				// missing reply to any other command.
				TX_MESSAGE_BYTE = Nolan.NOLAN_COMMAND_MENU_GET;
				break;
			}
			break;
		case Phone_Id:
			switch(cmd)
			{
			case BT_COMMAND_PHONE_VOICE_CALL:
				TX_MESSAGE_BYTE = Nolan.NOLAN_COMMAND_PHONE_VOICE_CALL;
				break;
			case BT_COMMAND_PHONE_LAST_CALL:
				TX_MESSAGE_BYTE = Nolan.NOLAN_COMMAND_PHONE_LAST_CALL;
				break;
			case BT_COMMAND_PHONE_FRIENDNUMBER_SET:
				// Builds [command byte, length, digits], so "123" gives 5 bytes, each character
				// cast to a byte. A length above 127 wraps when cast: 200 becomes -56. With no
				// characters, the length byte is 19 and the 19 payload bytes keep the zero fill of
				// a new Java array, because the copy loop runs only in the else branch.
				char[] devNumberChar = cmdParamCh.toCharArray();
				if (devNumberChar.length == 0)
				{
					char[] devPhoneNumberFake = "0000000000000000000".toCharArray();
					TX_MESSAGE_BYTE = new byte[(devPhoneNumberFake.length)+2];
					TX_MESSAGE_BYTE[0] = Nolan.NOLAN_COMMAND_PHONE_FRIEND_NUMBERLAST_SET[0];
					TX_MESSAGE_BYTE[1] = (byte) (devPhoneNumberFake.length);
				}
				else
				{
					TX_MESSAGE_BYTE = new byte[(devNumberChar.length)+2];
					TX_MESSAGE_BYTE[0] = Nolan.NOLAN_COMMAND_PHONE_FRIEND_NUMBERLAST_SET[0];
					TX_MESSAGE_BYTE[1] = (byte) (devNumberChar.length);
					for (int j=2; j<(2+devNumberChar.length); j++)
					{
						TX_MESSAGE_BYTE[j] = (byte) devNumberChar[j-2];
					}
				}
				break;
			case BT_COMMAND_PHONE_FRIENDNUMBER_GET:
				TX_MESSAGE_BYTE = Nolan.NOLAN_COMMAND_PHONE_FRIEND_NUMBERLAST_GET;
				break;
			case BT_COMMAND_MENU_SET_GENERAL:
				TX_MESSAGE_BYTE = Nolan.NOLAN_COMMAND_MENU_SET_GENERAL;
				break;
			}

			break;
		case Info_Id:
			switch(cmd)
			{
			case BT_COMMAND_INFO_GETFWVERSION:
				TX_MESSAGE_BYTE = Nolan.NOLAN_COMMAND_INFO_GETFWVERSION;
				break;
			case BT_COMMAND_INFO_GETHWVERSION:
				TX_MESSAGE_BYTE = Nolan.NOLAN_COMMAND_INFO_GETHWVERSION;
				break;
			case BT_COMMAND_INFO_GETDEVICENAME:
				TX_MESSAGE_BYTE = Nolan.NOLAN_COMMAND_INFO_GETUSERNAME;
				break;
			case BT_COMMAND_INFO_SETDEVICENAME:
				// Builds [command byte, characters] with no length byte, so "Ann" gives 4 bytes. A
				// character above 255 keeps only its low 8 bits.
				char[] devNameChar = cmdParamCh.toCharArray();
				TX_MESSAGE_BYTE = new byte[(devNameChar.length)+1];
				TX_MESSAGE_BYTE[0] = Nolan.NOLAN_COMMAND_INFO_SETUSERNAME[0];
				for (int j=1; j<(1+devNameChar.length); j++)
				{
					TX_MESSAGE_BYTE[j] = (byte) devNameChar[j-1];
				}
				break;
			case BT_COMMAND_INFO_SETPRIMARYPHONE:
				TX_MESSAGE_BYTE = Nolan.NOLAN_COMMAND_INFO_SETPRIMARYPHONE;
				TX_MESSAGE_BYTE[1] = Byte.valueOf(cmdParamCh);
				break;
			case BT_COMMAND_INFO_GETPRIMARYPHONE:
				TX_MESSAGE_BYTE = Nolan.NOLAN_COMMAND_INFO_GETPRIMARYPHONE;
				break;
			}
			break;
		case Settings_Id:
			switch (cmd)
			{
			case BT_COMMAND_SETTINGS_SETVOLUME_RADIO_FM:
				
				TX_MESSAGE_BYTE = Nolan.NOLAN_COMMAND_SETTINGS_SETVOLUME_RADIOFM;
				// Nolan.encodeRadioVolume turns the text level into two bytes, which go into
				// positions 1 and 2 of the shared template.
				byte[] newArrayByte = Nolan.encodeRadioVolume(cmdParamCh);
				TX_MESSAGE_BYTE[1] = newArrayByte[0];
				TX_MESSAGE_BYTE[2] = newArrayByte[1];
				break;
			case BT_COMMAND_SETTINGS_SETVOLUME_AUDIO_BLUETOOTH:

				// Starts from the held volume message, copying entries 3 to 19 into bytes 2 to 18,
				// and overwrites the three bytes of volume index 3 at bytes 12 to 14, so the other
				// volumes go back unchanged. When Utility.checkIfCvcHaveToChange accepts the
				// firmware number and family, byte 5 is also set from Nolan.CVC, indexed by the
				// same level.
				TX_MESSAGE_BYTE = Nolan.NOLAN_COMMAND_SETTINGS_SETVOLUMES;
				for(int i=3; i < setting_arrayVolumeMessage.length ;i++){
					TX_MESSAGE_BYTE[i-1]=(byte) setting_arrayVolumeMessage[i];
				}
				newArrayByte = Nolan.encodeArrayVolumes(Integer.valueOf(cmdParamCh), 3);
				TX_MESSAGE_BYTE[12] = newArrayByte[0];
				TX_MESSAGE_BYTE[13] = newArrayByte[1];
				TX_MESSAGE_BYTE[14] = newArrayByte[2];

				if (Utility.checkIfCvcHaveToChange(setting_firmwareVersionNumber, device_family()) == true)
				{
					TX_MESSAGE_BYTE[5] = (byte) Nolan.CVC[Integer.valueOf(cmdParamCh)];
				}
				break;

			case BT_COMMAND_SETTINGS_SETVOLUME_AD2P:
				// The A2DP volume is index 0 and takes a single byte at position 8; the rest of
				// the message is the held copy.
				TX_MESSAGE_BYTE = Nolan.NOLAN_COMMAND_SETTINGS_SETVOLUMES;
				for(int i=3; i < setting_arrayVolumeMessage.length ;i++){
					TX_MESSAGE_BYTE[i-1]=(byte) setting_arrayVolumeMessage[i];
				}
				newArrayByte = Nolan.encodeArrayVolumes(Integer.valueOf(cmdParamCh), 0);
				TX_MESSAGE_BYTE[8] = newArrayByte[0];
				break;


			case BT_COMMAND_SETTINGS_GETVOLUME_RADIO_FM:
				TX_MESSAGE_BYTE = Nolan.NOLAN_COMMAND_SETTINGS_GETVOLUME_RADIOFM;
				break;
			case BT_COMMAND_SETTINGS_GETVOLUME_AUDIO_BLUETOOTH:
			// All volume reads send the same GETVOLUMES request; only the reply routing, which
			// follows bt_cmd, tells them apart.
			case BT_COMMAND_SETTINGS_GETVOLUME_AD2P:
				TX_MESSAGE_BYTE = Nolan.NOLAN_COMMAND_SETTINGS_GETVOLUMES;
				break;

			case BT_COMMAND_SETTINGS_GETVOLUMES:
				TX_MESSAGE_BYTE = Nolan.NOLAN_COMMAND_SETTINGS_GETVOLUMES;
				break;

			case BT_COMMAND_SETTINGS_SETMICSENSITIVITY_PHONE:
				// The phone microphone is index 1 and takes bytes 18 to 20, and the interphone
				// below is index 2 at bytes 15 to 17. The SETVOLUMES template must therefore hold
				// at least 21 bytes.
				TX_MESSAGE_BYTE = Nolan.NOLAN_COMMAND_SETTINGS_SETVOLUMES;
				for(int i=3; i < setting_arrayVolumeMessage.length ;i++){
					TX_MESSAGE_BYTE[i-1]=(byte) setting_arrayVolumeMessage[i];
				}
				newArrayByte = Nolan.encodeArrayVolumes(Integer.valueOf(cmdParamCh), 1);
				TX_MESSAGE_BYTE[18] = newArrayByte[0];
				TX_MESSAGE_BYTE[19] = newArrayByte[1];
				TX_MESSAGE_BYTE[20] = newArrayByte[2];
				break;
			case BT_COMMAND_SETTINGS_SETMICSENSITIVITY_INTERPHONE:
				TX_MESSAGE_BYTE = Nolan.NOLAN_COMMAND_SETTINGS_SETVOLUMES;
				for(int i=3; i < setting_arrayVolumeMessage.length ;i++){
					TX_MESSAGE_BYTE[i-1]=(byte) setting_arrayVolumeMessage[i];
				}
				newArrayByte = Nolan.encodeArrayVolumes(Integer.valueOf(cmdParamCh), 2);
				TX_MESSAGE_BYTE[15] = newArrayByte[0];
				TX_MESSAGE_BYTE[16] = newArrayByte[1];
				TX_MESSAGE_BYTE[17] = newArrayByte[2];
				break;
			case BT_COMMAND_SETTINGS_GETMICSENSITIVITY_PHONE:
			case BT_COMMAND_SETTINGS_GETMICSENSITIVITY_INTERPHONE:
				TX_MESSAGE_BYTE = Nolan.NOLAN_COMMAND_SETTINGS_GETVOLUMES;
				break;
			case BT_COMMAND_SETTINGS_SETMONO:
				// SETMONO and SETSINGLE both send two flags: byte 1 is mono and byte 2 is single.
				// The flag not being changed comes from setting_single or setting_mono, so those
				// fields must match the device before either command is sent.
				TX_MESSAGE_BYTE = Nolan.NOLAN_COMMAND_SETTINGS_SETMONO;
				TX_MESSAGE_BYTE[1] = Byte.valueOf(cmdParamCh);
				if(setting_single)
					TX_MESSAGE_BYTE[2] = 1;
				else
					TX_MESSAGE_BYTE[2] = 0;
				break;
			case BT_COMMAND_SETTINGS_GETMONO:
				TX_MESSAGE_BYTE = Nolan.NOLAN_COMMAND_SETTINGS_GETMONO;
				break;
			case BT_COMMAND_SETTINGS_SETSINGLE:
				TX_MESSAGE_BYTE = Nolan.NOLAN_COMMAND_SETTINGS_SETSINGLE;
				if(setting_mono)
					TX_MESSAGE_BYTE[1] = 1;
				else
					TX_MESSAGE_BYTE[1] = 0;
				TX_MESSAGE_BYTE[2] = Byte.valueOf(cmdParamCh);
				break;
			case BT_COMMAND_SETTINGS_GETSINGLE:
				TX_MESSAGE_BYTE = Nolan.NOLAN_COMMAND_SETTINGS_GETSINGLE;
				break;
			case BT_COMMAND_SETTINGS_SETB2B:
				TX_MESSAGE_BYTE = Nolan.NOLAN_COMMAND_SETTINGS_SETB2B;
				TX_MESSAGE_BYTE[1] = Byte.valueOf(cmdParamCh);
				break;
			case BT_COMMAND_SETTINGS_GETB2B:
				TX_MESSAGE_BYTE = Nolan.NOLAN_COMMAND_SETTINGS_GETB2B;
				break;
			case BT_COMMAND_SETTINGS_GETVOXLEVEL:
				TX_MESSAGE_BYTE = Nolan.NOLAN_COMMAND_SETTINGS_GETVOXLEVEL;
				break;
			case BT_COMMAND_SETTINGS_SETVOXLEVEL:
				TX_MESSAGE_BYTE = Nolan.NOLAN_COMMAND_SETTINGS_SETVOXLEVEL;
				// Integer.valueOf throws NumberFormatException for text that is not a decimal
				// integer. The parsed level goes through Nolan.encodeVoxSensitivity into byte 1.
				TX_MESSAGE_BYTE[1] = Nolan.encodeVoxSensitivity(Integer.valueOf(cmdParamCh));
				break;
			case BT_COMMAND_SETTINGS_GETVOXINTERCOMSTATUS:
				TX_MESSAGE_BYTE = Nolan.NOLAN_COMMAND_SETTINGS_GETVOXINTERCOMSTATUS;
				break;
			case BT_COMMAND_SETTINGS_SETVOXINTERCOMSTATUS:
				TX_MESSAGE_BYTE = Nolan.NOLAN_COMMAND_SETTINGS_SETVOXINTERCOMSTATUS;
				TX_MESSAGE_BYTE[1] = Byte.valueOf(cmdParamCh);
				break;
			case BT_COMMAND_SETTINGS_USBSETVOCALANSWERSTATUS:
				TX_MESSAGE_BYTE = Nolan.NOLAN_COMMAND_SETTINGS_USBSETVOCALANSWERSTATUS;
				TX_MESSAGE_BYTE[1] = Byte.valueOf(cmdParamCh);
				break;
			case BT_COMMAND_SETTINGS_USBGETVOCALANSWERSTATUS:
				TX_MESSAGE_BYTE = Nolan.NOLAN_COMMAND_SETTINGS_USBGETVOCALANSWERSTATUS;
				break;
			case BT_COMMAND_SETTINGS_SETFRIENDS:
				TX_MESSAGE_BYTE = Nolan.NOLAN_COMMAND_SETTINGS_SETFRIENDS;
				TX_MESSAGE_BYTE[1] = Byte.valueOf(cmdParamCh);
				break;
			case BT_COMMAND_SETTINGS_GETFRIENDS:
				TX_MESSAGE_BYTE = Nolan.NOLAN_COMMAND_SETTINGS_GETFRIENDS;
				break;
			case BT_COMMAND_SETTINGS_SETRADIOSEARCH_SENSITIVITY:
				// Search sensitivity shares the SETRDS request: byte 1 is the RDS flag from
				// setting_rdsEnabled and byte 2 is the sensitivity. BT_COMMAND_SETTINGS_SETRDS
				// below fills the same two bytes the other way round and takes the sensitivity
				// from setting_radioSearchSensitivity.
				TX_MESSAGE_BYTE = Nolan.NOLAN_COMMAND_SETTINGS_SETRDS;
				if(setting_rdsEnabled)
					TX_MESSAGE_BYTE[1] = 1;
				else
					TX_MESSAGE_BYTE[1] = 0;
				TX_MESSAGE_BYTE[2] = Byte.valueOf(cmdParamCh);
				break;
			case BT_COMMAND_SETTINGS_GETRADIOSEARCH_SENSITIVITY:
				TX_MESSAGE_BYTE = Nolan.NOLAN_COMMAND_SETTINGS_GETRDS;
				break;
			case BT_COMMAND_SETTINGS_SETRDS:
				TX_MESSAGE_BYTE = Nolan.NOLAN_COMMAND_SETTINGS_SETRDS;
				TX_MESSAGE_BYTE[1] = Byte.valueOf(cmdParamCh);
				TX_MESSAGE_BYTE[2] = (byte) setting_radioSearchSensitivity;
				break;
			case BT_COMMAND_SETTINGS_GETRDS:
				TX_MESSAGE_BYTE = Nolan.NOLAN_COMMAND_SETTINGS_GETRDS;
				break;
			}
			break;

		case Battery_Id:
			switch (cmd)
			{
			case BT_COMMAND_BATTERY_LEVEL:
				// The writer counts these requests. Two in a row, both answered while
				// appIsForeground is false, end the link for power save.
				TX_MESSAGE_BYTE =  Nolan.NOLAN_COMMAND_BATTERY_LEVEL;
				break;
			}
			break;

		case Brake_Id:
			switch (cmd)
			{
			case BT_COMMAND_BRAKE_GETLIGHTSTATUS:
				TX_MESSAGE_BYTE =  Nolan.NOLAN_COMMAND_BRAKE_LIGHT_STATUS_GET;
				break;
			case BT_COMMAND_BRAKE_SETLIGHTSTATUS:
				TX_MESSAGE_BYTE =  Nolan.NOLAN_COMMAND_BRAKE_LIGHT_STATUS_SET;
				TX_MESSAGE_BYTE[1] = Byte.valueOf(cmdParamCh);
				break;
			case BT_COMMAND_BRAKE_GETSNSSTATUS:
				TX_MESSAGE_BYTE =  Nolan.NOLAN_COMMAND_BRAKE_SNS_STATUS_GET;
				break;
			case BT_COMMAND_BRAKE_SETSNSSTATUS:
				TX_MESSAGE_BYTE =  Nolan.NOLAN_COMMAND_BRAKE_SNS_STATUS_SET;
				TX_MESSAGE_BYTE[1] = Byte.valueOf(cmdParamCh);
				break;
			case BT_COMMAND_BRAKE_GETLIGHTTH:
				TX_MESSAGE_BYTE =  Nolan.NOLAN_COMMAND_BRAKE_BRAKE_TH_GET;
				break;
			case BT_COMMAND_BRAKE_SETLIGHTTH:
				TX_MESSAGE_BYTE =  Nolan.NOLAN_COMMAND_BRAKE_BRAKE_TH_SET;
				TX_MESSAGE_BYTE[1] = Byte.valueOf(cmdParamCh);
				break;
			}
			break;
			
		case B2b_Id:
			switch (cmd)
			{
			case BT_COMMAND_B2B_CALL_TOGGLE:
				TX_MESSAGE_BYTE = Nolan.NOLAN_COMMAND_B2B_CALL_TOGGLE;
				break;
			case BT_COMMAND_B2B_GET_MENU:
				TX_MESSAGE_BYTE = Nolan.NOLAN_COMMAND_MENU_GET;
				break;
			case BT_COMMAND_MENU_SET_B2B:
				TX_MESSAGE_BYTE = Nolan.NOLAN_COMMAND_MENU_SET_B2B;
				break;
			case BT_COMMAND_B2B_CALL_USER:
				TX_MESSAGE_BYTE = Nolan.NOLAN_COMMAND_B2B_CALL_USER;
				// The user index comes from cmdParamCh and is written into byte 1 of the shared
				// template.
				TX_MESSAGE_BYTE[1] = Byte.valueOf(cmdParamCh);
				break;


			}
			break;
		case Presentation_Id:
			switch (cmd)
			{
			case BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION:
				// Step 1 asks for the firmware version. Each later step is posted by processAnswer
				// only after the previous step's reply, so at most one configuration request is
				// pending at a time.
				TX_MESSAGE_BYTE = Nolan.NOLAN_COMMAND_INFO_GETFWVERSION;
				break;
			case BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_2:
				TX_MESSAGE_BYTE = Nolan.NOLAN_COMMAND_INFO_GETHWVERSION;
				break;
			case BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_3:
				// For M5, B5, X5 and B5L the firmware version is read a second time at this step;
				// other families set the general menu instead.
				if(getInstance().device_family().equals("M5") ||
					getInstance().device_family().equals("B5") ||
					getInstance().device_family().equals("X5") ||
					getInstance().device_family().equals("B5L"))
					TX_MESSAGE_BYTE = Nolan.NOLAN_COMMAND_INFO_GETFWVERSION;
				else 
					TX_MESSAGE_BYTE = Nolan.NOLAN_COMMAND_MENU_SET_GENERAL;
				break;
			case BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_4:
				TX_MESSAGE_BYTE = Nolan.NOLAN_COMMAND_SETTINGS_GETVOLUMES;
				break;
			case BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_5:
				TX_MESSAGE_BYTE = Nolan.NOLAN_COMMAND_SETTINGS_GETMONO;
				break;
			case BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_6:
				TX_MESSAGE_BYTE = Nolan.NOLAN_COMMAND_INFO_GETUSERNAME;
				break;
			case BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_7:
				// The non-M5 paired list is cleared at index 0, the first request of its series,
				// so entries from an earlier read do not remain.
				setting_listPairedDevices.clear();
				TX_MESSAGE_BYTE = Nolan.NOLAN_COMMAND_INFO_GETPAIREDDEVICES;
				TX_MESSAGE_BYTE[1] = 0;
				break;
			case BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_8:
				TX_MESSAGE_BYTE = Nolan.NOLAN_COMMAND_INFO_GETPAIREDDEVICES;
				TX_MESSAGE_BYTE[1] = 1;
				break;
			case BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_9:
				TX_MESSAGE_BYTE = Nolan.NOLAN_COMMAND_INFO_GETPAIREDDEVICES;
				TX_MESSAGE_BYTE[1] = 2;
				break;
			case BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_10:
				TX_MESSAGE_BYTE = Nolan.NOLAN_COMMAND_INFO_GETPAIREDDEVICES;
				TX_MESSAGE_BYTE[1] = 3;
				break;
			case BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_11:
				TX_MESSAGE_BYTE = Nolan.NOLAN_COMMAND_INFO_GETPAIREDDEVICES;
				TX_MESSAGE_BYTE[1] = 4;
				break;
			case BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_12:
				TX_MESSAGE_BYTE = Nolan.NOLAN_COMMAND_INFO_GETPAIREDDEVICES;
				TX_MESSAGE_BYTE[1] = 5;
				break;
			case BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_13:
				TX_MESSAGE_BYTE = Nolan.NOLAN_COMMAND_INFO_GETPAIREDDEVICES;
				TX_MESSAGE_BYTE[1] = 6;
				break;		
			case BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_14:			
				TX_MESSAGE_BYTE = Nolan.NOLAN_COMMAND_INFO_GETPAIREDDEVICES;
				TX_MESSAGE_BYTE[1] = 7;
				break;
/********************************M5***********************************************/
			case BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_7_M5:
				// The M5 paired list and its counter are reset at index 0, the first request of
				// the _M5 series.
				setting_listPairedDevices_m5.clear();
				setting_listPairedDevices_m5_cnt = 0;
				TX_MESSAGE_BYTE = Nolan.NOLAN_COMMAND_INFO_GETPAIREDDEVICES_M5;
				TX_MESSAGE_BYTE[1] = 0;
				break;
			case BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_8_M5:
				TX_MESSAGE_BYTE = Nolan.NOLAN_COMMAND_INFO_GETPAIREDDEVICES_M5;
				TX_MESSAGE_BYTE[1] = 1;
				break;
			case BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_9_M5:
				TX_MESSAGE_BYTE = Nolan.NOLAN_COMMAND_INFO_GETPAIREDDEVICES_M5;
				TX_MESSAGE_BYTE[1] = 2;
				break;
			case BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_10_M5:
				TX_MESSAGE_BYTE = Nolan.NOLAN_COMMAND_INFO_GETPAIREDDEVICES_M5;
				TX_MESSAGE_BYTE[1] = 3;
				break;
			case BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_11_M5:
				TX_MESSAGE_BYTE = Nolan.NOLAN_COMMAND_INFO_GETPAIREDDEVICES_M5;
				TX_MESSAGE_BYTE[1] = 4;
				break;
			case BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_12_M5:
				TX_MESSAGE_BYTE = Nolan.NOLAN_COMMAND_INFO_GETPAIREDDEVICES_M5;
				TX_MESSAGE_BYTE[1] = 5;
				break;
			case BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_13_M5:
				TX_MESSAGE_BYTE = Nolan.NOLAN_COMMAND_INFO_GETPAIREDDEVICES_M5;
				TX_MESSAGE_BYTE[1] = 6;
				break;
			case BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_14_M5:
				// Steps 14_M5 to 16_M5 read the VOX level, the VOX intercom status and the vocal
				// answer status; the non-M5 path asks for none of these.
				TX_MESSAGE_BYTE = Nolan.NOLAN_COMMAND_SETTINGS_GETVOXLEVEL;
				break;
			case BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_15_M5:
				TX_MESSAGE_BYTE = Nolan.NOLAN_COMMAND_SETTINGS_GETVOXINTERCOMSTATUS;
				break;
			case BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_16_M5:
				TX_MESSAGE_BYTE = Nolan.NOLAN_COMMAND_SETTINGS_USBGETVOCALANSWERSTATUS;
				break;
/******************************************************************************************************/
			case BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_15:	
				TX_MESSAGE_BYTE = Nolan.NOLAN_COMMAND_RADIO_STATUS_RDS_GET;
				break;
			case BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_16:	
				TX_MESSAGE_BYTE = Nolan.NOLAN_COMMAND_SETTINGS_GETVOLUME_RADIOFM;
				break;
			case BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_17:	
				// M5, B5 and X5 read the friends setting at this step. Other families, B5L
				// included, read the B2B setting instead.
				if(getInstance().device_family().equals("M5") ||
					getInstance().device_family().equals("B5") ||
					getInstance().device_family().equals("X5"))
					TX_MESSAGE_BYTE = Nolan.NOLAN_COMMAND_SETTINGS_GETFRIENDS;
				else
					TX_MESSAGE_BYTE = Nolan.NOLAN_COMMAND_SETTINGS_GETB2B;
				break;
			case BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_18:	
				TX_MESSAGE_BYTE = Nolan.NOLAN_COMMAND_RADIO_MEMORY_READ_ALL;
				break;
			case BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_19:	
				TX_MESSAGE_BYTE = Nolan.NOLAN_COMMAND_RADIO_STATUS_GENERAL_GET;
				break;
			case BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_20:
				// This request counts toward battery_command_history like any other battery
				// request. For families whose chain ends here, the next battery request is
				// therefore the second in a row.
				TX_MESSAGE_BYTE =  Nolan.NOLAN_COMMAND_BATTERY_LEVEL;
				
				break;
			case BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_21:
				TX_MESSAGE_BYTE =  Nolan.NOLAN_COMMAND_BRAKE_LIGHT_STATUS_GET;
				break;
			case BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_22:
				TX_MESSAGE_BYTE =  Nolan.NOLAN_COMMAND_BRAKE_SNS_STATUS_GET;
				break;
			case BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_23:
				TX_MESSAGE_BYTE =  Nolan.NOLAN_COMMAND_BRAKE_BRAKE_TH_GET;
				break;
			case BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_24:
				TX_MESSAGE_BYTE = Nolan.NOLAN_COMMAND_INFO_GETPRIMARYPHONE;
				break;
			}

			break;
		case ServiceBluetooth_Id:
			switch(cmd)
			{
			case BT_COMMAND_TERMINATE_BYUSER:
				// The running flag is already cleared by processFSM; this gives the woken writer
				// one last message, NOLAN_COMMAND_FAKE, which it sends before its loop test fails.
				// Setting reconnectionTempativeNo to 1 also keeps the while test in
				// connectionTimer_callback false.
				reconnectionTempativeNo = 1;
				TX_MESSAGE_BYTE = Nolan.NOLAN_COMMAND_FAKE;
				break;
			case BT_COMMAND_TERMINATE_BYPOWERSAVE:
				reconnectionTempativeNo = 1;
				TX_MESSAGE_BYTE = Nolan.NOLAN_COMMAND_FAKE;	
				break;
			case BT_COMMAND_TERMINATE_BYNCOM:
				TX_MESSAGE_BYTE = Nolan.NOLAN_COMMAND_FAKE;
				break;
			}
			break;
		default:
			break;
		}

		// Releasing sem_write after both writes means the writer, which acquires it, sees the slot
		// and its code together.
		bt_cmd = cmd;
		sem_write.release();
	}

	/**
	 * Does not block. It takes the single permit of sem_cmdPending and returns true, or returns
	 * false at once when another caller holds it.
	 */
	public static synchronized boolean cmd_lockTry()
	{
		if(sem_cmdPending.tryAcquire())
			return true;
		else
			return false;
	}

	/**
	 * Semaphore.release does not check ownership; each call adds a permit, so calls must pair with
	 * successful cmd_lockTry calls to keep the count at one. processAnswer calls this for every
	 * battery reply.
	 */
	public static synchronized void cmd_release()
	{
		sem_cmdPending.release();
	}

	/**
	 * Reports whether the permit is free without taking it, so the answer can change before the
	 * caller acts on it.
	 */
	public static synchronized boolean cmd_isNotBusy()
	{
		if(sem_cmdPending.availablePermits()>=1)
			return true;
		else
			return false;
	}


	/**
	 * Owns one session: the output stream, the ReadThread, and the reply state that the reader
	 * sets and processAnswer passes on to screens.
	 */
	private class ConnectedThread extends Thread {

		private ReadThread read;
		private OutputStream mmOutStream = null;
		private BluetoothSocket mmSocket;
		/**
		 * The ReadThread sets this before it releases sem_read: 1 for a 0x21 frame with status 0
		 * or above, 0 for a 0x30 frame. processAnswer passes it to screens as arg2.
		 */
		private int state;

		/**
		 * Counts consecutive sends of the battery request; any other request resets it to 0.
		 */
		private int battery_command_history=0;
		/**
		 * Counts consecutive failed writes. A successful write resets it, and the third failure in
		 * a row ends the link.
		 */
		private int retryWriteNumber = 0;

		/**
		 * An IOException from getOutputStream is swallowed here, and the ReadThread is built on
		 * the same socket.
		 */
		public ConnectedThread(BluetoothSocket socket){
			mmSocket = socket;
			try{
				mmOutStream = socket.getOutputStream();
			}catch (IOException e){ }	

			read = new ReadThread(mmSocket);
		}

		@Override
		public void run() {

			// Marks the session running before starting the reader, whose loop tests the same
			// flag. The battery monitor is created only when the field is empty, and
			// Activity_Presentation is told of the connection with arg2 1.
			set_ConnectionThreadRunning(true);
			read.start();

			if (batteryThread == null) batteryThread = new Battery();
			if(Activity_Presentation.getInstance()!=null){
				Activity_Presentation.getInstance().getHandler().obtainMessage(ServiceBluetooth_Id, FSM_STATE_TRANSCEIVER_CONNECTED, 1, "-1").sendToTarget();			
			}
			while(get_ConnectionThreadRunning()){


				try {
					// Blocks until processMessages releases a permit.
					sem_write.acquire();
				} catch (InterruptedException e) {
				}

				// TX_MESSAGE_BYTE and bt_cmd are single shared slots filled on the handler thread.
				// If two requests are posted before this loop wakes, the later one overwrites the
				// earlier, and only the later one is sent: the permits of the others go here.
				sem_write.drainPermits();
				if(TX_MESSAGE_BYTE !=null){

					LAST_COMMAND = TX_MESSAGE_BYTE;
					// A request posted while this one waits for its reply sets bt_cmd again, so
					// the reply is passed on with the command that was sent.
					int lastCmd = bt_cmd;
					// Reset before each send, so a reply that never sets it is reported with 0.
					state = 0;

					// counts consecutive battery requests
					if(LAST_COMMAND[0] == Nolan.NOLAN_COMMAND_BATTERY_LEVEL[0]){
						battery_command_history++;
					}else
					{
						battery_command_history=0;
					}


					// Slip.encode frames the bytes for the link. On success the writer waits for
					// the reply; on failure only retryWriteNumber changes for this request.
					if(write(Slip.encode(LAST_COMMAND))){
						retryWriteNumber = 0;
						try {
							// The reader releases sem_read only for a reply whose echoed command
							// byte equals LAST_COMMAND[0], or for any 0x30 frame. Any other reply
							// leaves this wait to run out after 2000 ms. A request posted during
							// the wait keeps its permit and is sent on the next pass.
							if(sem_read.tryAcquire(2000, TimeUnit.MILLISECONDS)){
								processAnswer(lastCmd, state);

								// Checked only after an answered request. A battery request
								// answered while appIsForeground is false leaves the count at 1; a
								// second one in a row makes it 2 and ends the link with the
								// power-save reason.
								if(battery_command_history >=2 && appIsForeground==false){
									set_ConnectionThreadRunning(false);
									mHandler.obtainMessage(ServiceBluetooth_Id, FSM_SERVICE_COMMAND_TERMINATE_BYPOWERSAVE, -1, "-1").sendToTarget();
								}

							}else{
								// A missing reply ends the link with the no-communication reason,
								// except for MENU_GET. For MENU_GET the timeout becomes a
								// BT_STATE_B2B_GET_MENU report with arg2 48 and the held
								// currentMenu, sent to Activity_B2b and Activity_Keypad but not to
								// Activity_B2b_m5.
								if(LAST_COMMAND[0] != Nolan.NOLAN_COMMAND_MENU_GET[0]){
									set_ConnectionThreadRunning(false);
									mHandler.obtainMessage(ServiceBluetooth_Id, FSM_SERVICE_COMMAND_TERMINATE_BYNCOM, -1, "-1").sendToTarget();
								}else{
									if(Activity_B2b.getInstance()!=null)
										Activity_B2b.getInstance().getHandler().obtainMessage(ServiceBluetooth_Id, BT_STATE_B2B_GET_MENU, 48, String.valueOf(currentMenu)).sendToTarget();
									if(Activity_Keypad.getInstance()!=null)
										Activity_Keypad.getInstance().getHandler().obtainMessage(ServiceBluetooth_Id, BT_STATE_B2B_GET_MENU, 48, String.valueOf(currentMenu)).sendToTarget();
								}
							}
						} catch (InterruptedException e) {}

					}else{
						retryWriteNumber++;
						if(retryWriteNumber > 2){
							set_ConnectionThreadRunning(false);
							mHandler.obtainMessage(ServiceBluetooth_Id, FSM_SERVICE_COMMAND_TERMINATE_BYNCOM, -1, "-1").sendToTarget();
						}
					}
				}
			}

			// stopThread only clears the shared flag, so a reader blocked in read leaves its loop
			// once that read returns or fails.
			if(read.isAlive()){
				read.stopThread();
			}

			// The field keeps the battery monitor object after timerCancel, so the next session's
			// run finds it set and creates no new one.
			if (batteryThread != null)	batteryThread.timerCancel();




		}


		/**
		 * Writes and flushes the whole frame. Any IOException returns false, which counts toward
		 * retryWriteNumber.
		 */
		private boolean write(byte[] msgBuffer) {
			try{
				mmOutStream.write(msgBuffer);
				mmOutStream.flush();
				return true;
			}catch (IOException e){
				return false;
			}
		}	

		/**
		 * Runs on the writer's thread after each answered request, keyed by the app command code.
		 * For screen commands it posts the matching state with err as arg2 to whichever screen
		 * instance exists, and drops it if none does. For configuration steps it posts the next
		 * step to mHandler.
		 */
		private void processAnswer(int cmd, int err)
		{

			switch(cmd){
			case BT_COMMAND_RADIO_SET_CH:
				if(Activity_Radio.getInstance()!=null)
					Activity_Radio.getInstance().getHandler().obtainMessage(ServiceBluetooth_Id, BT_STATE_RADIO_SET_CH, err, "-1").sendToTarget();
				break;
			case BT_COMMAND_RADIO_SCAN_AUTO:
				if(Activity_Radio.getInstance()!=null)
					Activity_Radio.getInstance().getHandler().obtainMessage(ServiceBluetooth_Id, BT_STATE_RADIO_SCAN_AUTO, err, "-1").sendToTarget();
				break;
			case BT_COMMAND_RADIO_SCAN_UP:
				if(Activity_Radio.getInstance()!=null)
					Activity_Radio.getInstance().getHandler().obtainMessage(ServiceBluetooth_Id, BT_STATE_RADIO_SCAN_UP, err, "-1").sendToTarget();
				break;
			case BT_COMMAND_RADIO_SCAN_DOWN:
				if(Activity_Radio.getInstance()!=null)
					Activity_Radio.getInstance().getHandler().obtainMessage(ServiceBluetooth_Id, BT_STATE_RADIO_SCAN_DOWN, err, "-1").sendToTarget();
				break;
			case BT_COMMAND_RADIO_SET_FROM_EDIT_BOX:
				if(Activity_Radio.getInstance()!=null)
					Activity_Radio.getInstance().getHandler().obtainMessage(ServiceBluetooth_Id, BT_STATE_RADIO_SET_FROM_EDIT_BOX, err, "-1").sendToTarget();
				break;
			case BT_COMMAND_RADIO_SET_FREQ:
				if(Activity_Radio.getInstance()!=null)
					Activity_Radio.getInstance().getHandler().obtainMessage(ServiceBluetooth_Id, BT_STATE_RADIO_SET_FREQ, err, "-1").sendToTarget();
				break;	
			case BT_COMMAND_RADIO_SAVE_CH:
				if(Activity_Radio.getInstance()!=null)
					Activity_Radio.getInstance().getHandler().obtainMessage(ServiceBluetooth_Id, BT_STATE_RADIO_SAVE_CH, err, "-1").sendToTarget();
				break;
			case BT_COMMAND_RADIO_GET_MEMORY: 
				if(Activity_Radio.getInstance()!=null)
					Activity_Radio.getInstance().getHandler().obtainMessage(ServiceBluetooth_Id, BT_STATE_RADIO_GET_MEMORY, err, "-1").sendToTarget();
				break;
			case BT_COMMAND_RADIO_GET_INFO: 
				if(Activity_Radio.getInstance()!=null)
					Activity_Radio.getInstance().getHandler().obtainMessage(ServiceBluetooth_Id, BT_STATE_RADIO_GET_INFO, err, "-1").sendToTarget();
				break;
			case BT_COMMAND_RADIO_TURNON: 
				if(Activity_Radio.getInstance()!=null)
					Activity_Radio.getInstance().getHandler().obtainMessage(ServiceBluetooth_Id, BT_STATE_RADIO_TURNON, err, "-1").sendToTarget();
				break;
			case BT_COMMAND_RADIO_TURNOFF: 
				if(Activity_Radio.getInstance()!=null)
					Activity_Radio.getInstance().getHandler().obtainMessage(ServiceBluetooth_Id, BT_STATE_RADIO_TURNOFF, err, "-1").sendToTarget();
				break;

			case BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION:
				mHandler.obtainMessage(Presentation_Id, BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_2, err, "-1").sendToTarget();	
				break;
			case BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_2:
				mHandler.obtainMessage(Presentation_Id, BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_3, err, "-1").sendToTarget();	
				// Activity_Presentation also gets BT_STATE_DEVICEFAMILY at this point, before the
				// family-dependent steps 3 and 6 run.
				if(Activity_Presentation.getInstance()!=null)
					Activity_Presentation.getInstance().getHandler().obtainMessage(ServiceBluetooth_Id, BT_STATE_DEVICEFAMILY, -1, "-1").sendToTarget();
				break;
			case BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_3:
				mHandler.obtainMessage(Presentation_Id, BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_4, err, "-1").sendToTarget();
				break;
			case BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_4:
				mHandler.obtainMessage(Presentation_Id, BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_5, err, "-1").sendToTarget();
				break;
			case BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_5:
				mHandler.obtainMessage(Presentation_Id, BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_6, err, "-1").sendToTarget();								
				break;
			case BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_6:
				{
					// M5, B5, X5 and B5L read paired devices through the _M5 steps; other families
					// use steps 7 to 14.
					String family = getInstance().device_family();
					if(family.equals("M5") ||
							family.equals("B5") ||
							family.equals("X5") ||
							family.equals("B5L"))
						mHandler.obtainMessage(Presentation_Id, BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_7_M5, err, "-1").sendToTarget();
					else
						mHandler.obtainMessage(Presentation_Id, BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_7, err, "-1").sendToTarget();
				}				
				break;
			case BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_7:
				mHandler.obtainMessage(Presentation_Id, BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_8, err, "-1").sendToTarget();								
				break;
			case BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_8:
				mHandler.obtainMessage(Presentation_Id, BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_9, err, "-1").sendToTarget();	
				break;
			case BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_9:
				mHandler.obtainMessage(Presentation_Id, BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_10, err, "-1").sendToTarget();	
				break;
			case BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_10:
				mHandler.obtainMessage(Presentation_Id, BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_11, err, "-1").sendToTarget();	
				break;				
			case BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_11:
				mHandler.obtainMessage(Presentation_Id, BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_12, err, "-1").sendToTarget();	
				break;
			case BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_12:
				mHandler.obtainMessage(Presentation_Id, BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_13, err, "-1").sendToTarget();	
				break;			
			case BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_13:
				mHandler.obtainMessage(Presentation_Id, BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_14, err, "-1").sendToTarget();	
				break;
			case BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_14:
				// B1-4, B1-3, BX1, M1 and B1v04 skip steps 15 to 19 and go straight to the battery
				// step 20.
				if(device_family().equals("B1-4") ||
						device_family().equals("B1-3") ||
						device_family().equals("BX1") ||			
						device_family().equals("M1") ||				
						device_family().equals("B1v04"))
					mHandler.obtainMessage(Presentation_Id, BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_20, err, "-1").sendToTarget();
				else
					mHandler.obtainMessage(Presentation_Id, BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_15, err, "-1").sendToTarget();	
				break;     
			case BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_15:
				mHandler.obtainMessage(Presentation_Id, BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_16, err, "-1").sendToTarget();	
				break;
			case BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_16:
				mHandler.obtainMessage(Presentation_Id, BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_17, err, "-1").sendToTarget();	
				break;
			case BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_17:
				mHandler.obtainMessage(Presentation_Id, BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_18, err, "-1").sendToTarget();	
				break;
			case BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_18:
				mHandler.obtainMessage(Presentation_Id, BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_19, err, "-1").sendToTarget();	
				break;
			case BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_19:
				mHandler.obtainMessage(Presentation_Id, BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_20, err, "-1").sendToTarget();
				break;
			case BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_20:
				{
				// Only M5, B5 and X5 go on to steps 21 to 24; other families, B5L included, end
				// here. FSM_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_END is negative, so it
				// reaches processFSM.
				String family = getInstance().device_family();
				if(family.equals("M5") ||
						family.equals("B5") ||
						family.equals("X5"))
					mHandler.obtainMessage(Presentation_Id, BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_21, err, "-1").sendToTarget();
				else
					mHandler.obtainMessage(Presentation_Id, FSM_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_END, err, "-1").sendToTarget();
				}
				
				break;
			case BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_21:
				mHandler.obtainMessage(Presentation_Id, BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_22, err, "-1").sendToTarget();	
				break;
			case BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_22:
				mHandler.obtainMessage(Presentation_Id, BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_23, err, "-1").sendToTarget();	
				break;
			case BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_23:
				mHandler.obtainMessage(Presentation_Id, BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_24, err, "-1").sendToTarget();	
				break;
			case BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_24:
				mHandler.obtainMessage(Presentation_Id, FSM_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_END, err, "-1").sendToTarget();	
				break;

/********************************M5***********************************************/
			case BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_7_M5:
				mHandler.obtainMessage(Presentation_Id, BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_8_M5, err, "-1").sendToTarget();	
				break;
			case BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_8_M5:
				mHandler.obtainMessage(Presentation_Id, BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_9_M5, err, "-1").sendToTarget();	
				break;
			case BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_9_M5:
				mHandler.obtainMessage(Presentation_Id, BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_10_M5, err, "-1").sendToTarget();	
				break;
			case BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_10_M5:
				mHandler.obtainMessage(Presentation_Id, BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_11_M5, err, "-1").sendToTarget();	
				break;				
			case BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_11_M5:
				mHandler.obtainMessage(Presentation_Id, BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_12_M5, err, "-1").sendToTarget();	
				break;
			case BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_12_M5:
				mHandler.obtainMessage(Presentation_Id, BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_13_M5, err, "-1").sendToTarget();	
				break;			
			case BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_13_M5:
				mHandler.obtainMessage(Presentation_Id, BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_14_M5, err, "-1").sendToTarget();	
				break;
			case BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_14_M5:
				mHandler.obtainMessage(Presentation_Id, BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_15_M5, err, "-1").sendToTarget();	
				break;     
			case BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_15_M5:
				mHandler.obtainMessage(Presentation_Id, BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_16_M5, err, "-1").sendToTarget();
				break;
			case BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_16_M5:
				// 16_M5 jumps to step 14, so the M5 path also asks for paired index 7 with the
				// non-M5 request before joining the common steps. A B5L, for example, runs 1 to 6,
				// then 7_M5 to 16_M5, then 14 to 20, and then ends.
				mHandler.obtainMessage(Presentation_Id, BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION_14, err, "-1").sendToTarget();	
				break;
/******************************************************************************************************/
				
			case BT_COMMAND_PHONE_VOICE_CALL:
				// Phone results go to Activity_Phone only; with no instance alive the result is
				// dropped.
				if(Activity_Phone.getInstance()!=null)
					Activity_Phone.getInstance().getHandler().obtainMessage(ServiceBluetooth_Id, BT_STATE_PHONE_VOICE_CALL, err, "-1").sendToTarget();
				break;
			case BT_COMMAND_PHONE_LAST_CALL:
				if(Activity_Phone.getInstance()!=null)
					Activity_Phone.getInstance().getHandler().obtainMessage(ServiceBluetooth_Id, BT_STATE_PHONE_LAST_CALL, err, "-1").sendToTarget();
				break;
			case BT_COMMAND_PHONE_FRIENDNUMBER_GET:
				if(Activity_Phone.getInstance()!=null)
					Activity_Phone.getInstance().getHandler().obtainMessage(ServiceBluetooth_Id, BT_STATE_PHONE_FRIENDNUMBER_GET, err, "-1").sendToTarget();
				break;
			case BT_COMMAND_PHONE_FRIENDNUMBER_SET:
				if(Activity_Phone.getInstance()!=null)
					Activity_Phone.getInstance().getHandler().obtainMessage(ServiceBluetooth_Id, BT_STATE_PHONE_FRIENDNUMBER_SET, err, "-1").sendToTarget();
				break;
			case BT_COMMAND_MENU_SET_GENERAL:
				if(Activity_Phone.getInstance()!=null)
					Activity_Phone.getInstance().getHandler().obtainMessage(ServiceBluetooth_Id, BT_STATE_MENU_SET_GENERAL, err, "-1").sendToTarget();
				break;
			case BT_COMMAND_MENU_SET_A2DP:
				if(Activity_A2dp.getInstance()!=null)
					Activity_A2dp.getInstance().getHandler().obtainMessage(ServiceBluetooth_Id, BT_STATE_MENU_SET_A2DP, err, "-1").sendToTarget();
				break;
			case BT_COMMAND_MENU_SET_B2B:
				if(Activity_B2b_m5.getInstance()!=null)
					Activity_B2b_m5.getInstance().getHandler().obtainMessage(ServiceBluetooth_Id, BT_STATE_MENU_SET_B2B, err, "-1").sendToTarget();
				if(Activity_B2b.getInstance()!=null)
					Activity_B2b.getInstance().getHandler().obtainMessage(ServiceBluetooth_Id, BT_STATE_MENU_SET_B2B, err, "-1").sendToTarget();
				break;
			case BT_COMMAND_MENU_SET_RADIOFM:
				if(Activity_Radio.getInstance()!=null)
					Activity_Radio.getInstance().getHandler().obtainMessage(ServiceBluetooth_Id, BT_STATE_MENU_SET_RADIOFM, err, "-1").sendToTarget();
				break;
			case BT_COMMAND_B2B_CALL_TOGGLE:
				if(Activity_B2b_m5.getInstance()!=null)
					Activity_B2b_m5.getInstance().getHandler().obtainMessage(ServiceBluetooth_Id, BT_STATE_B2B_CALL_TOGGLE, err, "-1").sendToTarget();
				if(Activity_B2b.getInstance()!=null)
					Activity_B2b.getInstance().getHandler().obtainMessage(ServiceBluetooth_Id, BT_STATE_B2B_CALL_TOGGLE, err, "-1").sendToTarget();
				break;
			case BT_COMMAND_B2B_CALL_USER:
				if(Activity_B2b_m5.getInstance()!=null)
					Activity_B2b_m5.getInstance().getHandler().obtainMessage(ServiceBluetooth_Id, BT_STATE_B2B_CALL_USER, err, "-1").sendToTarget();
				if(Activity_B2b.getInstance()!=null)
					Activity_B2b.getInstance().getHandler().obtainMessage(ServiceBluetooth_Id, BT_STATE_B2B_CALL_USER, err, "-1").sendToTarget();
				break;
			case BT_COMMAND_B2B_GET_MENU:
				if(Activity_B2b_m5.getInstance()!=null)
					Activity_B2b_m5.getInstance().getHandler().obtainMessage(ServiceBluetooth_Id, BT_STATE_B2B_GET_MENU, err, String.valueOf(currentMenu)).sendToTarget();
				if(Activity_B2b.getInstance()!=null)
					Activity_B2b.getInstance().getHandler().obtainMessage(ServiceBluetooth_Id, BT_STATE_B2B_GET_MENU, err, String.valueOf(currentMenu)).sendToTarget();
				if(Activity_Keypad.getInstance()!=null)
					Activity_Keypad.getInstance().getHandler().obtainMessage(ServiceBluetooth_Id, BT_STATE_B2B_GET_MENU, err, String.valueOf(currentMenu)).sendToTarget();
				break;



			case BT_COMMAND_RADIO_DATA_FLOW_ON:
			case BT_COMMAND_RADIO_DATA_FLOW_OFF:
							if(Activity_Radio.getInstance()!=null)
								Activity_Radio.getInstance().getHandler().obtainMessage(ServiceBluetooth_Id, cmd == BT_COMMAND_RADIO_DATA_FLOW_OFF ? BT_STATE_RADIO_DATA_FLOW_OFF : BT_STATE_RADIO_DATA_FLOW_ON, err, "-1").sendToTarget();
							break;	
			case BT_COMMAND_INFO_GETFWVERSION:
							if(Fragment_Container.getInstance() !=null)
								Fragment_Container.getInstance().getHandlerInfo().obtainMessage(ServiceBluetooth_Id, BT_STATE_INFO_GETFWVERSION, err, "-1").sendToTarget();
							break;
			case BT_COMMAND_INFO_GETHWVERSION:
							if(Fragment_Container.getInstance()!=null)
								Fragment_Container.getInstance().getHandlerInfo().obtainMessage(ServiceBluetooth_Id, BT_STATE_INFO_GETHWVERSION, err, "-1").sendToTarget();
							break;
			case BT_COMMAND_INFO_GETDEVICENAME: 
							if(Fragment_Container.getInstance()!=null)
								Fragment_Container.getInstance().getHandlerInfo().obtainMessage(ServiceBluetooth_Id, BT_STATE_INFO_GETDEVICENAME, err, "-1").sendToTarget();
							break;
			case BT_COMMAND_INFO_GETPRIMARYPHONE: 
							if(Fragment_Container.getInstance()!=null)
								Fragment_Container.getInstance().getHandlerInfo().obtainMessage(ServiceBluetooth_Id, BT_STATE_INFO_GETPRIMARYPHONE, err, "-1").sendToTarget();
							break;
			case BT_COMMAND_INFO_GETPAIREDDEVICES:
							if(Fragment_Container.getInstance()!=null)
								Fragment_Container.getInstance().getHandlerInfo().obtainMessage(ServiceBluetooth_Id, BT_STATE_INFO_GETPAIREDDEVICES, err, "-1").sendToTarget();
							break;
			case BT_COMMAND_INFO_SETDEVICENAME:
							if(Fragment_Container.getInstance() !=null)
								Fragment_Container.getInstance().getHandlerInfo().obtainMessage(ServiceBluetooth_Id, BT_STATE_INFO_SETDEVICENAME, err, "-1").sendToTarget();
							break;
			case BT_COMMAND_INFO_SETPRIMARYPHONE:
							if(Fragment_Container.getInstance()!=null)
								Fragment_Container.getInstance().getHandlerInfo().obtainMessage(ServiceBluetooth_Id, BT_STATE_INFO_SETPRIMARYPHONE, err, "-1").sendToTarget();
							break;
			case BT_COMMAND_SETTINGS_SETVOLUMES:
							if(Fragment_Container.getInstance()!=null)
								Fragment_Container.getInstance().getHandlerSettings().obtainMessage(ServiceBluetooth_Id, BT_STATE_SETTINGS_SETVOLUMES, err, "-1").sendToTarget();
							break;
			case BT_COMMAND_SETTINGS_SETVOLUME_AUDIO_BLUETOOTH: 
							if(Fragment_Container.getInstance()!=null)
								Fragment_Container.getInstance().getHandlerSettings().obtainMessage(ServiceBluetooth_Id, BT_STATE_SETTINGS_SETVOLUME_AUDIO_BLUETOOTH, err, "-1").sendToTarget();
							break;
			case BT_COMMAND_SETTINGS_SETVOLUME_AD2P:
							if(Fragment_Container.getInstance()!=null)
								Fragment_Container.getInstance().getHandlerSettings().obtainMessage(ServiceBluetooth_Id, BT_STATE_SETTINGS_SETVOLUME_AD2P, err, "-1").sendToTarget();
							break;
		case BT_COMMAND_SETTINGS_SETMICSENSITIVITY_PHONE: 
				if(Fragment_Container.getInstance()!=null)
					Fragment_Container.getInstance().getHandlerSettings().obtainMessage(ServiceBluetooth_Id, BT_STATE_SETTINGS_SETMICSENSITIVITY_PHONE, err, "-1").sendToTarget();
				break;
		case BT_COMMAND_SETTINGS_SETMICSENSITIVITY_INTERPHONE:
				if(Fragment_Container.getInstance()!=null)
					Fragment_Container.getInstance().getHandlerSettings().obtainMessage(ServiceBluetooth_Id, BT_STATE_SETTINGS_SETMICSENSITIVITY_INTERPHONE, err, "-1").sendToTarget();
				break;		
		case BT_COMMAND_SETTINGS_GETVOLUMES:
				// Forwarded only while Settings is in front: to Fragment_Container when it exists,
				// otherwise to Activity_Presentation. Configuration step 4 sends the same bytes
				// under its own code, so it does not come through this case.
				if(foregroundActivity == Settings_Id){
					if(Fragment_Container.getInstance()!=null)
						Fragment_Container.getInstance().getHandlerSettings().obtainMessage(ServiceBluetooth_Id, BT_STATE_SETTINGS_GETVOLUMES, err, "-1").sendToTarget();
					else
						if(Activity_Presentation.getInstance()!=null)
							Activity_Presentation.getInstance().getHandler().obtainMessage(ServiceBluetooth_Id, BT_STATE_SETTINGS_GETVOLUMES, err, "-1").sendToTarget();
				}
				break;
		case BT_COMMAND_SETTINGS_SETVOLUME_RADIO_FM:
				if(Fragment_Container.getInstance()!=null)
					Fragment_Container.getInstance().getHandlerSettings().obtainMessage(ServiceBluetooth_Id, BT_STATE_SETTINGS_SETVOLUME_RADIO_FM, err, "-1").sendToTarget();
				break;
		case BT_COMMAND_SETTINGS_GETVOLUME_RADIO_FM: 
				if(Fragment_Container.getInstance()!=null)
					Fragment_Container.getInstance().getHandlerSettings().obtainMessage(ServiceBluetooth_Id, BT_STATE_SETTINGS_GETVOLUME_RADIO_FM, err, "-1").sendToTarget();
				break;
		case BT_COMMAND_SETTINGS_SETRADIOSEARCH_SENSITIVITY: 
				if(Fragment_Container.getInstance()!=null)
					Fragment_Container.getInstance().getHandlerSettings().obtainMessage(ServiceBluetooth_Id, BT_STATE_SETTINGS_SETRADIOSEARCH_SENSITIVITY, err, "-1").sendToTarget();
				break;
		case BT_COMMAND_SETTINGS_GETRADIOSEARCH_SENSITIVITY: 
				if(Fragment_Container.getInstance()!=null)
					Fragment_Container.getInstance().getHandlerSettings().obtainMessage(ServiceBluetooth_Id, BT_STATE_SETTINGS_GETRADIOSEARCH_SENSITIVITY, err, "-1").sendToTarget();
				break;
		case BT_COMMAND_SETTINGS_SETRDS: 
				if(Fragment_Container.getInstance()!=null)
					Fragment_Container.getInstance().getHandlerSettings().obtainMessage(ServiceBluetooth_Id, BT_STATE_SETTINGS_SETRDS, err, "-1").sendToTarget();
				break;
		case BT_COMMAND_SETTINGS_GETRDS: 
				if(Fragment_Container.getInstance()!=null)
					Fragment_Container.getInstance().getHandlerSettings().obtainMessage(ServiceBluetooth_Id, BT_STATE_SETTINGS_GETRDS, err, "-1").sendToTarget();
				break;
		case BT_COMMAND_SETTINGS_GETMONO: 
				if(Fragment_Container.getInstance()!=null)
					Fragment_Container.getInstance().getHandlerSettings().obtainMessage(ServiceBluetooth_Id, BT_STATE_SETTINGS_GETMONO, err, "-1").sendToTarget();
				break;
		case BT_COMMAND_SETTINGS_SETMONO: 
				if(Fragment_Container.getInstance()!=null)
					Fragment_Container.getInstance().getHandlerSettings().obtainMessage(ServiceBluetooth_Id, BT_STATE_SETTINGS_SETMONO, err, "-1").sendToTarget();
				break;
		case BT_COMMAND_SETTINGS_GETSINGLE: 
				if(Fragment_Container.getInstance()!=null)
					Fragment_Container.getInstance().getHandlerSettings().obtainMessage(ServiceBluetooth_Id, BT_STATE_SETTINGS_GETSINGLE, err, "-1").sendToTarget();
				break;
		case BT_COMMAND_SETTINGS_SETSINGLE: 
				if(Fragment_Container.getInstance()!=null)
					Fragment_Container.getInstance().getHandlerSettings().obtainMessage(ServiceBluetooth_Id, BT_STATE_SETTINGS_SETSINGLE, err, "-1").sendToTarget();
				break;
		case BT_COMMAND_SETTINGS_SETB2B: 
				if(Fragment_Container.getInstance()!=null)
					Fragment_Container.getInstance().getHandlerSettings().obtainMessage(ServiceBluetooth_Id, BT_STATE_SETTINGS_SETB2B, err, "-1").sendToTarget();
				break;
		case BT_COMMAND_SETTINGS_GETB2B: 
				if(Fragment_Container.getInstance()!=null)
					Fragment_Container.getInstance().getHandlerSettings().obtainMessage(ServiceBluetooth_Id, BT_STATE_SETTINGS_GETB2B, err, "-1").sendToTarget();
				break;
		case BT_COMMAND_SETTINGS_SETVOXLEVEL: 
				if(Fragment_Container.getInstance()!=null)
					Fragment_Container.getInstance().getHandlerSettings().obtainMessage(ServiceBluetooth_Id, BT_STATE_SETTINGS_SETVOXLEVEL, err, "-1").sendToTarget();
				break;
		case BT_COMMAND_SETTINGS_GETVOXLEVEL: 
				if(Fragment_Container.getInstance()!=null)
					Fragment_Container.getInstance().getHandlerSettings().obtainMessage(ServiceBluetooth_Id, BT_STATE_SETTINGS_GETVOXLEVEL, err, "-1").sendToTarget();
				break;
		case BT_COMMAND_SETTINGS_GETVOXINTERCOMSTATUS: 
				if(Fragment_Container.getInstance()!=null)
					Fragment_Container.getInstance().getHandlerSettings().obtainMessage(ServiceBluetooth_Id, BT_STATE_SETTINGS_GETVOXINTERCOMSTATUS, err, "-1").sendToTarget();
				break;
		case BT_COMMAND_SETTINGS_SETVOXINTERCOMSTATUS: 
				if(Fragment_Container.getInstance()!=null)
					Fragment_Container.getInstance().getHandlerSettings().obtainMessage(ServiceBluetooth_Id, BT_STATE_SETTINGS_SETVOXINTERCOMSTATUS, err, "-1").sendToTarget();
				break;
		case BT_COMMAND_SETTINGS_USBGETVOCALANSWERSTATUS: 
				if(Fragment_Container.getInstance()!=null)
					Fragment_Container.getInstance().getHandlerSettings().obtainMessage(ServiceBluetooth_Id, BT_STATE_SETTINGS_USBGETVOCALANSWERSTATUS, err, "-1").sendToTarget();
				break;
		case BT_COMMAND_SETTINGS_USBSETVOCALANSWERSTATUS: 
				if(Fragment_Container.getInstance()!=null)
					Fragment_Container.getInstance().getHandlerSettings().obtainMessage(ServiceBluetooth_Id, BT_STATE_SETTINGS_USBSETVOCALANSWERSTATUS, err, "-1").sendToTarget();
				break;
		case BT_COMMAND_SETTINGS_SETFRIENDS: 
				if(Fragment_Container.getInstance()!=null)
					Fragment_Container.getInstance().getHandlerSettings().obtainMessage(ServiceBluetooth_Id, BT_STATE_SETTINGS_SETFRIENDS, err, "-1").sendToTarget();
				break;
		case BT_COMMAND_SETTINGS_GETFRIENDS: 
				if(Fragment_Container.getInstance()!=null)
					Fragment_Container.getInstance().getHandlerSettings().obtainMessage(ServiceBluetooth_Id, BT_STATE_SETTINGS_GETFRIENDS, err, "-1").sendToTarget();
				break;

		case BT_COMMAND_BRAKE_GETLIGHTSTATUS:
				if(Fragment_Container.getInstance()!=null)
					Fragment_Container.getInstance().getHandlerBrake().obtainMessage(ServiceBluetooth_Id, BT_STATE_BRAKE_GETLIGHTSTATUS, err, "-1").sendToTarget();
				break;
		case BT_COMMAND_BRAKE_SETLIGHTSTATUS:
				if(Fragment_Container.getInstance()!=null)
					Fragment_Container.getInstance().getHandlerBrake().obtainMessage(ServiceBluetooth_Id, BT_STATE_BRAKE_SETLIGHTSTATUS, err, "-1").sendToTarget();
				break;
		case BT_COMMAND_BRAKE_GETSNSSTATUS:
				if(Fragment_Container.getInstance()!=null)
					Fragment_Container.getInstance().getHandlerBrake().obtainMessage(ServiceBluetooth_Id, BT_STATE_BRAKE_GETSNSSTATUS, err, "-1").sendToTarget();
				break;
		case BT_COMMAND_BRAKE_SETSNSSTATUS:
				if(Fragment_Container.getInstance()!=null)
					Fragment_Container.getInstance().getHandlerBrake().obtainMessage(ServiceBluetooth_Id, BT_STATE_BRAKE_SETSNSSTATUS, err, "-1").sendToTarget();
				break;
		case BT_COMMAND_BRAKE_SETLIGHTTH:
				if(Fragment_Container.getInstance()!=null)
					Fragment_Container.getInstance().getHandlerBrake().obtainMessage(ServiceBluetooth_Id, BT_STATE_BRAKE_SETLIGHTTH, err, "-1").sendToTarget();
				break;
		case BT_COMMAND_BRAKE_GETLIGHTTH:
				if(Fragment_Container.getInstance()!=null)
					Fragment_Container.getInstance().getHandlerBrake().obtainMessage(ServiceBluetooth_Id, BT_STATE_BRAKE_GETLIGHTTH, err, "-1").sendToTarget();
				break;

		case BT_COMMAND_KEYPAD_UP:
				if(Activity_Keypad.getInstance()!=null)
					Activity_Keypad.getInstance().getHandler().obtainMessage(ServiceBluetooth_Id, BT_STATE_KEYPAD_UP, err, "-1").sendToTarget();
				break;
		case BT_COMMAND_KEYPAD_DOWN:
				if(Activity_Keypad.getInstance()!=null)
					Activity_Keypad.getInstance().getHandler().obtainMessage(ServiceBluetooth_Id, BT_STATE_KEYPAD_DOWN, err, "-1").sendToTarget();
				break;
		case BT_COMMAND_KEYPAD_ON:
				if(Activity_Keypad.getInstance()!=null)
					Activity_Keypad.getInstance().getHandler().obtainMessage(ServiceBluetooth_Id, BT_STATE_KEYPAD_ON, err, "-1").sendToTarget();
				break;
		case BT_COMMAND_KEYPAD_READ_GLOBAL_VOLUME:
				if(Activity_Keypad.getInstance()!=null)
					Activity_Keypad.getInstance().getHandler().obtainMessage(ServiceBluetooth_Id, BT_STATE_KEYPAD_READ_GLOBAL_VOLUME, err, "-1").sendToTarget();
				break;
		case BT_COMMAND_KEYPAD_GET_MENU:
				if(Activity_Keypad.getInstance()!=null)
					Activity_Keypad.getInstance().getHandler().obtainMessage(ServiceBluetooth_Id, BT_STATE_KEYPAD_GET_MENU, err, String.valueOf(currentMenu)).sendToTarget();
				break;
		case BT_COMMAND_KEYPAD_SET_VOLUME_M5:
				if(Activity_Keypad.getInstance()!=null)
					Activity_Keypad.getInstance().getHandler().obtainMessage(ServiceBluetooth_Id, BT_STATE_KEYPAD_SET_VOLUME_M5, err, "-1").sendToTarget();
				break;
	
		case BT_COMMAND_A2DP_PLAY: 
				if(Activity_A2dp.getInstance()!=null)
					Activity_A2dp.getInstance().getHandler().obtainMessage(ServiceBluetooth_Id, BT_STATE_A2DP_PLAY, err, "-1").sendToTarget();
				if(Activity_Keypad.getInstance()!=null)
					Activity_Keypad.getInstance().getHandler().obtainMessage(ServiceBluetooth_Id, BT_STATE_A2DP_PLAY, err, "-1").sendToTarget();
				break;
		case BT_COMMAND_A2DP_PAUSE: 
				if(Activity_A2dp.getInstance()!=null)
					Activity_A2dp.getInstance().getHandler().obtainMessage(ServiceBluetooth_Id, BT_STATE_A2DP_PAUSE, err, "-1").sendToTarget();
				break;
		case BT_COMMAND_A2DP_SKIP: 
				if(Activity_A2dp.getInstance()!=null)
					Activity_A2dp.getInstance().getHandler().obtainMessage(ServiceBluetooth_Id, BT_STATE_A2DP_SKIP, err, "-1").sendToTarget();
				break;
		case BT_COMMAND_A2DP_SKIP_RW: 
				if(Activity_A2dp.getInstance()!=null)
					Activity_A2dp.getInstance().getHandler().obtainMessage(ServiceBluetooth_Id, BT_STATE_A2DP_SKIP_RW, err, "-1").sendToTarget();
				break;

		case BT_COMMAND_BATTERY_LEVEL:
			// Only replies whose bt_cmd is BT_COMMAND_BATTERY_LEVEL reach this case, so
			// configuration step 20 returns no permit. The handler is chosen by
			// foregroundActivity. With both B2B screens alive, Activity_B2b wins because it is
			// checked last, and an unmatched foregroundActivity drops the level report.
			Service_Bluetooth.cmd_release();
			//send the updated battery level to the screen in foreground

			Handler batteryHandler = null;
			switch(foregroundActivity){		

			case Main_Id:
					if(Activity_Main.getInstance()!=null){
						batteryHandler = Activity_Main.getInstance().getHandler();
					}
				break;
			case Phone_Id:
					if(Activity_Phone.getInstance()!=null)
						batteryHandler = Activity_Phone.getInstance().getHandler();
				break;
			case Radio_Id:
					if(Activity_Radio.getInstance()!=null)
						batteryHandler = Activity_Radio.getInstance().getHandler();
				break;
			case A2dp_Id:
					if(Activity_A2dp.getInstance()!=null)
						batteryHandler = Activity_A2dp.getInstance().getHandler();
				break;
			case B2b_Id:
					if(Activity_B2b_m5.getInstance()!=null)
						batteryHandler = Activity_B2b_m5.getInstance().getHandler();
					if(Activity_B2b.getInstance()!=null)
						batteryHandler = Activity_B2b.getInstance().getHandler();
				break;
			case Keypad_Id:
					if(Activity_Keypad.getInstance()!=null)
						batteryHandler = Activity_Keypad.getInstance().getHandler();
				break;
			case Settings_Id:
					if(Fragment_Container.getInstance()!=null)
						batteryHandler = Fragment_Container.getInstance().getHandlerSettings();
				break;
			default:
				break;
			}

			if(batteryHandler!=null)
				batteryHandler.obtainMessage(ServiceBluetooth_Id, BT_STATE_BATTERY_LEVEL, err, "-1").sendToTarget();
				break;

		default:
			break;
		}


	}

		/**
		 * Reads SLIP frames from the socket and, for replies that match the last request, wakes
		 * the writer through sem_read. It also writes the ConnectedThread's state field.
		 */
		private class ReadThread extends Thread {
			private BluetoothSocket mmSocket;
			private InputStream mmInStream;

			public ReadThread(BluetoothSocket socket) {
				mmSocket = socket;
				try
				{
					// An IOException from getInputStream is swallowed.
					mmInStream = mmSocket.getInputStream();			
				} 
				catch (IOException e) 
				{

				}
			}

			@Override
			public void run() {	
				int rxCh;
				List<Integer> rawBytes = new ArrayList<Integer>();


				while (get_ConnectionThreadRunning()) {
					try
					{
						// skip up to the SLIP frame delimiter
						rxCh = mmInStream.read();
						// Bytes before a delimiter are dropped. The collecting loop below consumes
						// a frame's closing delimiter, so the next pass starts reading right after
						// it and waits for another delimiter.
						while( (byte) rxCh != Slip.startByte )
						{
							rxCh = mmInStream.read();

						}
						rawBytes.clear();
						rxCh = mmInStream.read();
						// Collects the bytes up to the closing delimiter.
						while( (byte) rxCh != Slip.startByte )
						{
							rawBytes.add(rxCh);
							rxCh = mmInStream.read();
						}

						// Slip.decode returns ints; frame[0] selects the frame type.
						int[] frame = Slip.decode(rawBytes);

						switch(frame[0]){
						case 0x21: //response frame
							// A response carries its status at index 1 and the echoed command byte
							// at index 2. A status above 0 also passes the whole frame to
							// Nolan.decodeMessageRx; a status of 0 only sets state.
							int status = frame[1];
							int cmd = frame[2];
							try
							{
								if(status > 0x00){
									ConnectedThread.this.state = 1;
									Nolan.decodeMessageRx(frame);
								}else if(status == 0x00){
									ConnectedThread.this.state = 1;
								}

								if(cmd != Nolan.NOLAN_NOTIFICATION && cmd == LAST_COMMAND[0]){
									sem_read.release();
								}
							}catch(Exception e){
								// An exception here, from decoding or from comparing against a
								// LAST_COMMAND that is still null, ends the link through
								// FSM_SERVICE_COMMAND_EXIT.
								set_ConnectionThreadRunning(false);
								mHandler.obtainMessage(ServiceBluetooth_Id, FSM_SERVICE_COMMAND_EXIT, -1, "-1").sendToTarget();
							}

							break;
						case 0x30:
							// Releases sem_read whatever the last command was, with state set to
							// 0.
							ConnectedThread.this.state = 0;
							int versionSw_MSB = frame[1];
							int versionSw_LSB = frame[2];
							sem_read.release();
							break;
						default:
							break;
						}
					}
					catch (IOException e) 
					{
						// A failed read clears the running flag and posts a positive code with
						// what ServiceBluetooth_Id. processMessages has no case for that code
						// there, so it leaves the slot null and releases sem_write. That wakes a
						// writer blocked in acquire so it can see the cleared flag.
						set_ConnectionThreadRunning(false);
						mHandler.obtainMessage(ServiceBluetooth_Id, BT_COMMAND_BATTERY_LEVEL, -1, "-1").sendToTarget();
					}
				}
			}

			public void stopThread()
			{
				set_ConnectionThreadRunning(false);
			}
		}

	}

/**
 * Sends the end reason as BT_STATE_CONNECTION with arg2 0 to Activity_Main when it exists,
 * otherwise to Activity_Presentation; with neither screen alive the reason is dropped.
 */
private void startEndActivity(String explainMessage)
{

	if(Activity_Main.getInstance()!=null)
	{
		Handler mainHandler = Activity_Main.getInstance().getHandler();
		if(mainHandler!=null)
			mainHandler.obtainMessage(ServiceBluetooth_Id, BT_STATE_CONNECTION, 0, explainMessage).sendToTarget();		
	}
	else
		if(Activity_Presentation.getInstance()!=null)
		{
			Handler mainHandler = Activity_Presentation.getInstance().getHandler();
			if(mainHandler!=null)
				mainHandler.obtainMessage(ServiceBluetooth_Id, BT_STATE_CONNECTION, 0, explainMessage).sendToTarget();
		}
}


/**
 * Runs once on the connection Timer thread. It puts the preferred device first and tries devices
 * in order until one connects, then lives through that session inside spp_Connection. Afterwards
 * it posts FSM_SERVICE_COMMAND_EXIT so the service stops.
 */
private class connectionTimer_callback extends TimerTask
{
	private List<BluetoothDevice> mDeviceList;
	private int firstPosition = 0;
	private BluetoothDevice mDev;

	connectionTimer_callback(List<BluetoothDevice> dev)
	{
		// Works on a copy of the list, so the reordering below leaves deviceList as it was. The
		// constructor also resets the attempt counter and found.
		mDeviceList = new ArrayList<BluetoothDevice>(dev);
		reconnectionTempativeNo = 0;
		found = false;
	}

	@Override
	public void run()
	{
		String prevDev = Utility.getPrefDev(mContext);
		int i = 0;
		int devListLen = mDeviceList.size();
		// Swaps the device whose address matches the stored one into position 0; with [A, B, C]
		// and C stored, i = 2 turns the list into [C, B, A]. When Utility.getPrefDev gives no
		// address, the order stays as given.
		if (!prevDev.equals(""))
		{
			// move the preferred device to the head of the list
			while (i < devListLen)
			{
				if (mDeviceList.get(i).getAddress().equals(prevDev))
				{
					Collections.swap(mDeviceList, i, firstPosition);
				}
				i++;
			}
		}
		// The counter starts at 0, and the post-increment makes it 1 before the body runs, so the
		// next test fails and the body runs once. found is false from the constructor, so the
		// iterator branch is the one taken.
		while( reconnectionTempativeNo++ < 1)
		{
			if (found)
			{
				spp_Connection(mDev);
			}
			else
			{
				Iterator<BluetoothDevice> mDevIterator = mDeviceList.iterator();
				// Stops at the first device whose spp_Connection got past connect. The devices
				// after it are not tried, even after its session ends.
				while(mDevIterator.hasNext() && !found)
				{
					mDev = mDevIterator.next();
					spp_Connection(mDev);
				}
			}
			try
			{
				Thread.sleep(0);
			}
			catch (InterruptedException e) 
			{

			}
		}
		
		// Posted whether or not any device connected. In FSM_INIT or FSM_ACTIVE it records the
		// no-communication reason; in FSM_END it reaches stopSelf directly.
		mHandler.obtainMessage(ServiceBluetooth_Id, FSM_SERVICE_COMMAND_EXIT, -1, "-1").sendToTarget();	
	}
}

/**
 * Performs the same steps as the inline no-paired branches: FSM_END, the reason code, and a
 * negative code whose handling in FSM_END stops the service.
 */
private void terminateNoPaired()
{
	fsm_state = FSM_END;
	bt_cmd = FSM_SERVICE_STATE_TERMINATED_BYNOPAIRED;
	destroyedBy = FSM_SERVICE_STATE_TERMINATED_BYNOPAIRED;
	mHandler.obtainMessage(ServiceBluetooth_Id, FSM_SERVICE_STATE_TERMINATED_BYNOPAIRED, -1, "-1").sendToTarget();
}

}
