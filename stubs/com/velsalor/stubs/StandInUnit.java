package com.velsalor.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.media.AudioManager;

import com.velsalor.nolan.Nolan;
import com.velsalor.protocol.Slip;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * STAND-IN for the helmet intercom unit. Robolectric's Bluetooth
 * shadows pair it as a bonded device; ShadowUnitDevice hands it the socket the app connects, and
 * it answers the app's SLIP frames from a small state that the run gives it (see fromProperties).
 * Set commands change the state and get commands answer from it. Opcodes come from Nolan's frames.
 */
public class StandInUnit {

	/** The unit the next connection reaches. */
	static volatile StandInUnit paired;

	public String address = "00:1B:66:00:00:01";
	public String family = "M5";
	public String firmware = "4.1";
	public String hardware = "2.1d";
	public String name;
	/** Paired devices as "attribute,device id,name" entries; the unit's slot is the list index. */
	public List<String> pairedDevices = new ArrayList<>();
	public List<String> pairedDevicesM5 = new ArrayList<>();
	/** SETVOLUMES bytes 2 to 20, as the unit stores and reports them. */
	public byte[] volumes = new byte[19];
	public int radioVolume = 5;
	public boolean mono, single, rds = true, b2b = true, friends, vox, vocalAnswer;
	public int sensitivity = 2, voxThreshold = 5;
	/** Radio frequencies in 10 kHz steps (stations ascending); 0 is an empty memory. */
	public int frequency = 8750;
	public int[] memories = new int[6];
	public int[] stations = {8750, 9120, 9550, 9920, 10250, 10570};
	public boolean radioOn, dataFlow;
	public String rdsText = "";
	public int battery = 4, globalVolume = 5, menu = Nolan.MENU_GENERAL, primaryPhone = -1;
	public boolean brakeLight, brakeSensor, intercomOn, playing;
	public int brakeThreshold = 3, track, lastCalledUser = -1;
	public String friendNumber = "";
	/** A silent unit reads the app's frames and answers none. */
	public volatile boolean silent;
	/** A unit with this set reads menu gets and answers none of them. */
	public volatile boolean menuGetSilent;
	/** The opcode this unit refuses: it answers it with a 0x30 frame, which the app reads as a failure. */
	public volatile int refused = -1;
	/** Every opcode received, in order. */
	public final List<Integer> received = Collections.synchronizedList(new ArrayList<>());
	/** Phone actions (voice call, last call) in order. */
	public final List<String> actions = Collections.synchronizedList(new ArrayList<>());

	private String rdsSent = "";

	/**
	 * The unit's state from properties named prefix + field: family, firmware, hardware, name,
	 * paired and pairedM5 ("attr,id,name;..."), a2dp, btAudio, micPhone, micInterphone, radioVolume,
	 * mono, single, rds, sensitivity, b2b, friends, vox, voxThreshold, vocalAnswer, frequency and
	 * memories and stations (MHz, comma separated), radioOn, rdsText, battery, globalVolume, menu,
	 * brakeLight, brakeSensor, brakeThreshold, friendNumber, primaryPhone, silent.
	 */
	public static StandInUnit fromProperties(Properties p, String prefix) {
		StandInUnit u = new StandInUnit();
		u.family = p.getProperty(prefix + "family", u.family);
		u.firmware = p.getProperty(prefix + "firmware", u.firmware);
		u.hardware = p.getProperty(prefix + "hardware", u.hardware);
		u.name = p.getProperty(prefix + "name", "N-Com " + u.family + " Rider");
		u.pairedDevices = entries(p.getProperty(prefix + "paired", "2,1,Phone;5,0,N-ComB4Anna;6,1,N-ComB4Luca"));
		u.pairedDevicesM5 = entries(p.getProperty(prefix + "pairedM5", "2,0,Phone;4,1,N-ComM5Anna;4,2,N-ComM5Luca"));
		u.setLevels(num(p, prefix + "a2dp", 4), num(p, prefix + "btAudio", 3),
				num(p, prefix + "micInterphone", 5), num(p, prefix + "micPhone", 6));
		u.radioVolume = num(p, prefix + "radioVolume", u.radioVolume);
		u.mono = flag(p, prefix + "mono", u.mono);
		u.single = flag(p, prefix + "single", u.single);
		u.rds = flag(p, prefix + "rds", u.rds);
		u.sensitivity = num(p, prefix + "sensitivity", u.sensitivity);
		u.b2b = flag(p, prefix + "b2b", u.b2b);
		u.friends = flag(p, prefix + "friends", u.friends);
		u.vox = flag(p, prefix + "vox", u.vox);
		u.voxThreshold = num(p, prefix + "voxThreshold", u.voxThreshold);
		u.vocalAnswer = flag(p, prefix + "vocalAnswer", u.vocalAnswer);
		u.frequency = steps(p.getProperty(prefix + "frequency", "87.5"));
		String[] mem = p.getProperty(prefix + "memories", "87.5,91.2,95.5,,,").split(",", -1);
		for (int i = 0; i < 6; i++)
			u.memories[i] = i < mem.length ? steps(mem[i]) : 0;
		String st = p.getProperty(prefix + "stations");
		if (st != null)
			u.stations = Arrays.stream(st.split(",")).mapToInt(StandInUnit::steps).sorted().toArray();
		u.radioOn = flag(p, prefix + "radioOn", u.radioOn);
		u.rdsText = p.getProperty(prefix + "rdsText", "Radio One");
		u.battery = num(p, prefix + "battery", u.battery);
		u.globalVolume = num(p, prefix + "globalVolume", u.globalVolume);
		u.menu = num(p, prefix + "menu", u.menu);
		u.brakeLight = flag(p, prefix + "brakeLight", u.brakeLight);
		u.brakeSensor = flag(p, prefix + "brakeSensor", u.brakeSensor);
		u.brakeThreshold = num(p, prefix + "brakeThreshold", u.brakeThreshold);
		u.friendNumber = p.getProperty(prefix + "friendNumber", u.friendNumber);
		u.primaryPhone = num(p, prefix + "primaryPhone", u.primaryPhone);
		u.silent = flag(p, prefix + "silent", false);
		return u;
	}

	/** A unit of the given family with the default state. */
	public static StandInUnit of(String family) {
		Properties p = new Properties();
		p.setProperty("family", family);
		return fromProperties(p, "");
	}

	private static List<String> entries(String s) {
		return s.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(s.split(";")));
	}

	private static int num(Properties p, String key, int def) {
		return Integer.parseInt(p.getProperty(key, String.valueOf(def)).trim());
	}

	private static boolean flag(Properties p, String key, boolean def) {
		return Boolean.parseBoolean(p.getProperty(key, String.valueOf(def)).trim());
	}

	/** MHz text to 10 kHz steps; empty text is 0. */
	static int steps(String mhz) {
		return mhz.trim().isEmpty() ? 0 : Math.round(Float.parseFloat(mhz.trim()) * 100);
	}

	/** Stores the four levels as the volumes frame carries them (Nolan's field map). */
	public void setLevels(int a2dp, int btAudio, int micInterphone, int micPhone) {
		put(6, Nolan.encodeArrayVolumes(a2dp, 0), 1);
		put(10, Nolan.encodeArrayVolumes(btAudio, 3), 3);
		put(13, Nolan.encodeArrayVolumes(micInterphone, 2), 3);
		put(16, Nolan.encodeArrayVolumes(micPhone, 1), 3);
	}

	private void put(int at, byte[] value, int length) {
		System.arraycopy(value, 0, volumes, at, length);
	}

	/** The level of a volumes field starting at byte at (0 is SETVOLUMES byte 2). */
	public int level(int at, int length) {
		int v = 0;
		for (int i = 0; i < length; i++)
			v = (v << 8) | (volumes[at + i] & 0xFF);
		return v;
	}

	// ------------------------------------------------------------------ pairing and the link

	/**
	 * Enables the phone's Bluetooth adapter and bonds this unit under its name, so that the next
	 * connection to it reaches this object.
	 */
	public StandInUnit pair() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		Set<BluetoothDevice> bonded = new HashSet<>();
		bonded.add(device);
		shadowOf(adapter).setBondedDevices(bonded);
		paired = this;
		return this;
	}

	/** Serves one socket from its own thread, which lives as long as the link. */
	void attach(BluetoothSocket socket) {
		Thread t = new Thread(() -> serve(socket), "stand-in unit");
		t.setDaemon(true);
		t.start();
	}

	private void serve(BluetoothSocket socket) {
		ShadowBluetoothSocket link = shadowOf(socket);
		InputStream in = link.getOutputStreamSink();
		OutputStream out = link.getInputStreamFeeder();
		List<Integer> frame = new ArrayList<>();
		boolean inFrame = false;
		try {
			for (int wait = 0; !socket.isConnected() && wait < 2000; wait++)
				Thread.sleep(5);
			while (socket.isConnected()) {
				if (in.available() == 0) {
					notifyRds(out);
					Thread.sleep(5);
					continue;
				}
				int b = in.read();
				if ((byte) b == Slip.startByte) {
					if (inFrame && !frame.isEmpty()) {
						// Slip.decode gives nothing for a one-byte packet, so a lone opcode is taken as is.
						int[] request = frame.size() == 1 ? new int[]{frame.get(0)} : Slip.decode(frame);
						frame.clear();
						inFrame = false;
						byte[] reply = (request[0] & 0xFF) == refused ? new byte[]{0x30, 0, 0} : handle(request);
						if (reply != null && !silent)
							send(out, reply);
					} else {
						inFrame = true;
					}
				} else if (inFrame) {
					frame.add(b);
				}
			}
		} catch (IOException | InterruptedException e) {
			// the app closed the link
		}
	}

	private void send(OutputStream out, byte[] reply) throws IOException {
		out.write(Slip.encode(reply));
		out.flush();
	}

	/** While data flow is on, the radio's RDS text goes out whenever it changes. */
	private synchronized void notifyRds(OutputStream out) throws IOException {
		if (!dataFlow || !radioOn || silent || rdsText.equals(rdsSent))
			return;
		rdsSent = rdsText;
		byte[] text = rdsText.getBytes();
		byte[] frame = new byte[4 + text.length];
		frame[0] = 0x21;
		frame[1] = 1;
		frame[2] = Nolan.NOLAN_NOTIFICATION;
		frame[3] = Nolan.NOLAN_COMMAND_RADIO_DATA_FLOW[0];
		System.arraycopy(text, 0, frame, 4, text.length);
		send(out, frame);
	}

	// ------------------------------------------------------------------ requests

	private static boolean is(int op, byte[] frame) {
		return op == frame[0];
	}

	private static int at(int[] r, int i) {
		return i < r.length ? r[i] & 0xFF : 0;
	}

	private static String text(int[] r, int from) {
		StringBuilder s = new StringBuilder();
		for (int i = from; i < r.length; i++)
			if ((r[i] & 0xFF) != 0)
				s.append((char) (r[i] & 0xFF));
		return s.toString();
	}

	/** Applies one request and returns the reply frame, or null for an unknown opcode. */
	synchronized byte[] handle(int[] r) {
		int op = r[0] & 0xFF;
		received.add(op);
		// gets
		if (is(op, Nolan.NOLAN_COMMAND_INFO_GETFWVERSION)) return reply(op, firmware.getBytes());
		if (is(op, Nolan.NOLAN_COMMAND_INFO_GETHWVERSION)) return reply(op, (family + " " + hardware).getBytes());
		if (is(op, Nolan.NOLAN_COMMAND_INFO_GETUSERNAME)) return reply(op, name.getBytes());
		if (is(op, Nolan.NOLAN_COMMAND_INFO_GETPAIREDDEVICES)) return paired(op, pairedDevices, at(r, 1));
		if (is(op, Nolan.NOLAN_COMMAND_INFO_GETPAIREDDEVICES_M5)) return paired(op, pairedDevicesM5, at(r, 1));
		if (is(op, Nolan.NOLAN_COMMAND_INFO_GETPRIMARYPHONE)) return reply(op, primaryPhone);
		if (is(op, Nolan.NOLAN_COMMAND_SETTINGS_GETVOLUMES)) return reply(op, volumes);
		if (is(op, Nolan.NOLAN_COMMAND_SETTINGS_GETVOLUME_RADIOFM)) return reply(op, radioVolume >> 8, radioVolume);
		if (is(op, Nolan.NOLAN_COMMAND_SETTINGS_GETMONO) || is(op, Nolan.NOLAN_COMMAND_SETTINGS_GETSINGLE))
			return reply(op, bit(mono), bit(single));
		if (is(op, Nolan.NOLAN_COMMAND_SETTINGS_GETRDS) || is(op, Nolan.NOLAN_COMMAND_RADIO_STATUS_RDS_GET))
			return reply(op, bit(rds), sensitivity, 0, 0);
		if (is(op, Nolan.NOLAN_COMMAND_SETTINGS_GETB2B)) return reply(op, bit(b2b));
		if (is(op, Nolan.NOLAN_COMMAND_SETTINGS_GETFRIENDS)) return reply(op, bit(friends));
		if (is(op, Nolan.NOLAN_COMMAND_SETTINGS_GETVOXLEVEL)) return reply(op, voxThreshold);
		if (is(op, Nolan.NOLAN_COMMAND_SETTINGS_GETVOXINTERCOMSTATUS)) return reply(op, bit(vox));
		if (is(op, Nolan.NOLAN_COMMAND_SETTINGS_USBGETVOCALANSWERSTATUS)) return reply(op, bit(vocalAnswer));
		if (is(op, Nolan.NOLAN_COMMAND_RADIO_MEMORY_READ_ALL)) {
			byte[] data = new byte[12];
			for (int i = 0; i < 6; i++) {
				data[2 * i] = (byte) (memories[i] >> 8);
				data[2 * i + 1] = (byte) memories[i];
			}
			return reply(op, data);
		}
		if (is(op, Nolan.NOLAN_COMMAND_RADIO_STATUS_GENERAL_GET)) return reply(op, frequency >> 8, frequency, bit(radioOn));
		if (is(op, Nolan.NOLAN_COMMAND_BATTERY_LEVEL)) return reply(op, battery);
		if (is(op, Nolan.NOLAN_COMMAND_BRAKE_LIGHT_STATUS_GET)) return reply(op, bit(brakeLight));
		if (is(op, Nolan.NOLAN_COMMAND_BRAKE_SNS_STATUS_GET)) return reply(op, bit(brakeSensor));
		if (is(op, Nolan.NOLAN_COMMAND_BRAKE_BRAKE_TH_GET)) return reply(op, brakeThreshold);
		if (is(op, Nolan.NOLAN_COMMAND_KEYPAD_READ_GLOBAL_VOLUME)) return reply(op, globalVolume);
		if (is(op, Nolan.NOLAN_COMMAND_MENU_GET)) return menuGetSilent ? null : reply(op, menu);
		if (is(op, Nolan.NOLAN_COMMAND_PHONE_FRIEND_NUMBERLAST_GET)) {
			byte[] digits = friendNumber.getBytes();
			byte[] data = new byte[1 + digits.length];
			data[0] = (byte) digits.length;
			System.arraycopy(digits, 0, data, 1, digits.length);
			return reply(op, data);
		}
		// sets and actions
		if (is(op, Nolan.NOLAN_COMMAND_INFO_SETUSERNAME)) name = text(r, 1);
		else if (is(op, Nolan.NOLAN_COMMAND_INFO_SETPRIMARYPHONE)) primaryPhone = at(r, 1);
		else if (is(op, Nolan.NOLAN_COMMAND_SETTINGS_SETVOLUMES)) {
			for (int i = 0; i < volumes.length; i++)
				volumes[i] = (byte) at(r, i + 2);
		} else if (is(op, Nolan.NOLAN_COMMAND_SETTINGS_SETVOLUME_RADIOFM)) radioVolume = (at(r, 1) << 8) | at(r, 2);
		else if (is(op, Nolan.NOLAN_COMMAND_SETTINGS_SETMONO) || is(op, Nolan.NOLAN_COMMAND_SETTINGS_SETSINGLE)) {
			mono = at(r, 1) != 0;
			single = at(r, 2) != 0;
		} else if (is(op, Nolan.NOLAN_COMMAND_SETTINGS_SETRDS)) {
			rds = at(r, 1) != 0;
			sensitivity = at(r, 2);
		} else if (is(op, Nolan.NOLAN_COMMAND_SETTINGS_SETB2B)) b2b = at(r, 1) != 0;
		else if (is(op, Nolan.NOLAN_COMMAND_SETTINGS_SETFRIENDS)) friends = at(r, 1) != 0;
		else if (is(op, Nolan.NOLAN_COMMAND_SETTINGS_SETVOXLEVEL)) voxThreshold = at(r, 1);
		else if (is(op, Nolan.NOLAN_COMMAND_SETTINGS_SETVOXINTERCOMSTATUS)) vox = at(r, 1) != 0;
		else if (is(op, Nolan.NOLAN_COMMAND_SETTINGS_USBSETVOCALANSWERSTATUS)) vocalAnswer = at(r, 1) != 0;
		else if (is(op, Nolan.NOLAN_COMMAND_RADIO_MEMORY_SELECT)) {
			if (memories[at(r, 1) % 6] != 0)
				frequency = memories[at(r, 1) % 6];
		} else if (is(op, Nolan.NOLAN_COMMAND_RADIO_TUNE_CHANNEL)) frequency = (at(r, 1) << 8) | at(r, 2);
		else if (is(op, Nolan.NOLAN_COMMAND_RADIO_MEMORY_SAVE_ALL)) {
			for (int i = 0; i < 6; i++)
				memories[i] = (at(r, 2 + 2 * i) << 8) | at(r, 3 + 2 * i);
		} else if (is(op, Nolan.NOLAN_COMMAND_RADIO_SCAN_UP)) frequency = nextStation(true);
		else if (is(op, Nolan.NOLAN_COMMAND_RADIO_SCAN_DOWN)) frequency = nextStation(false);
		else if (is(op, Nolan.NOLAN_COMMAND_RADIO_SCAN_AUTO)) {
			for (int i = 0; i < 6; i++)
				memories[i] = i < stations.length ? stations[i] : 0;
		} else if (is(op, Nolan.NOLAN_COMMAND_RADIO_TURNON)) radioOn = true;
		else if (is(op, Nolan.NOLAN_COMMAND_RADIO_TURNOFF)) radioOn = false;
		else if (is(op, Nolan.NOLAN_COMMAND_RADIO_DATA_FLOW)) {
			dataFlow = at(r, 1) != 0;
			rdsSent = "";
		} else if (is(op, Nolan.NOLAN_COMMAND_PHONE_FRIEND_NUMBERLAST_SET))
			friendNumber = text(r, 2);
		else if (is(op, Nolan.NOLAN_COMMAND_PHONE_VOICE_CALL)) actions.add("voice call");
		else if (is(op, Nolan.NOLAN_COMMAND_PHONE_LAST_CALL)) actions.add("last call");
		else if (is(op, Nolan.NOLAN_COMMAND_B2B_CALL_USER)) lastCalledUser = at(r, 1);
		else if (is(op, Nolan.NOLAN_COMMAND_B2B_CALL_TOGGLE)) intercomOn = !intercomOn;
		else if (is(op, Nolan.NOLAN_COMMAND_KEYPAD_UP) || is(op, Nolan.NOLAN_COMMAND_KEYPAD_DOWN)) globalVolume = at(r, 1);
		else if (is(op, Nolan.NOLAN_COMMAND_KEYPAD_SET_VOLUME_M5))
			globalVolume = Math.max(0, Math.min(9, globalVolume + (at(r, 1) == 1 ? 1 : -1)));
		else if (is(op, Nolan.NOLAN_COMMAND_A2DP_PLAY)) music(playing = true);
		else if (is(op, Nolan.NOLAN_COMMAND_A2DP_PAUSE)) music(playing = false);
		else if (is(op, Nolan.NOLAN_COMMAND_A2DP_SKIP)) track++;
		else if (is(op, Nolan.NOLAN_COMMAND_A2DP_SKIP_RW)) track--;
		else if (is(op, Nolan.NOLAN_COMMAND_MENU_SET_GENERAL)) menu = at(r, 1);
		else if (is(op, Nolan.NOLAN_COMMAND_BRAKE_LIGHT_STATUS_SET)) brakeLight = at(r, 1) != 0;
		else if (is(op, Nolan.NOLAN_COMMAND_BRAKE_SNS_STATUS_SET)) brakeSensor = at(r, 1) != 0;
		else if (is(op, Nolan.NOLAN_COMMAND_BRAKE_BRAKE_TH_SET)) brakeThreshold = at(r, 1);
		else if (!is(op, Nolan.NOLAN_COMMAND_FAKE)) return null;
		return new byte[]{0x21, 0, (byte) op};
	}

	/** Play and pause go on to the phone's music player, whose music then starts or stops. */
	private static void music(boolean on) {
		shadowOf((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE)).setIsMusicActive(on);
	}

	private int nextStation(boolean up) {
		if (stations.length == 0)
			return frequency;
		if (up) {
			for (int s : stations)
				if (s > frequency) return s;
			return stations[0];
		}
		for (int i = stations.length - 1; i >= 0; i--)
			if (stations[i] < frequency) return stations[i];
		return stations[stations.length - 1];
	}

	private byte[] paired(int op, List<String> list, int index) {
		if (index >= list.size())
			return new byte[]{0x21, 0, (byte) op};
		String[] e = list.get(index).split(",", 3);
		byte[] n = e[2].getBytes();
		byte[] data = new byte[3 + n.length];
		data[0] = (byte) index;
		data[1] = (byte) Integer.parseInt(e[0]);
		data[2] = (byte) Integer.parseInt(e[1]);
		System.arraycopy(n, 0, data, 3, n.length);
		return reply(op, data);
	}

	private static int bit(boolean b) {
		return b ? 1 : 0;
	}

	private static byte[] reply(int op, int... data) {
		byte[] bytes = new byte[data.length];
		for (int i = 0; i < data.length; i++)
			bytes[i] = (byte) data[i];
		return reply(op, bytes);
	}

	private static byte[] reply(int op, byte[] data) {
		byte[] frame = new byte[3 + data.length];
		frame[0] = 0x21;
		frame[1] = 1;
		frame[2] = (byte) op;
		System.arraycopy(data, 0, frame, 3, data.length);
		return frame;
	}
}
