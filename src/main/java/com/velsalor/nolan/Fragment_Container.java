/*
 * Hosts a swipeable pager of settings pages and routes Bluetooth responses to them. onCreate reads
 * the device family from Service_Bluetooth: the families M5, B5, X5 and B5L get a three-page
 * layout with Fragment_Page2, and every other family gets a two-page layout. Four handlers are
 * built there. The shared one switches pages, while the info, brake and settings handlers accept
 * only ServiceBluetooth_Id messages and forward listed command ids to the static page handlers of
 * Fragment_Page3, Fragment_Page2 and Fragment_Page1, retagged as Frame_Id. onResume marks this
 * screen as the Bluetooth foreground activity, or reports "not connected" and finishes when no
 * service exists.
 */
package com.velsalor.nolan;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.velsalor.graphics.Adapter_Pager;

import java.util.ArrayList;
import java.util.List;

public class Fragment_Container extends FragmentActivity {

    /**
     * Pager positions. In the two-page layout Fragment_Page3 sits at position 1, and ViewPager
     * clamps setCurrentItem(PAGE_3) to the last item, so PAGE_3 still reaches it.
     */
    private static final int PAGE_1 = 0;
    private static final int PAGE_2 = 1;
    private static final int PAGE_3 = 2;

    /**
     * Assigned in onResume and cleared in onDestroy. The settings handler passes it as the Context
     * for the battery drawable.
     */
    public static Fragment_Container mContext;

    /**
     * Replaced on every onCreate, so senders reach the newest instance's pager.
     */
    public static Handler mHandlerShared;
    private Handler mHandlerInfo;
    private Handler mHandlerSettings;
    private Handler mHandlerBrake;

    /**
     * Static so the handlers and listeners reach the pager without a reference to the activity.
     */
    static ViewPager mPager;

    private Button btn_goPage1, btn_goPage3;
    private ImageButton btn_goPage2;
    private ImageView imgView_battery_level;
    private ImageView imgView_deviceFamily;
    public ImageView imgView_home;

    public static int currentRadioItemValue;
    public static int currentRadioItemSelected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Get Family of connected device
        String deviceFamily = "";
        // Without a service the family stays "", which selects the two-page layout below.
        if(Service_Bluetooth.getInstance() != null)
            deviceFamily = Service_Bluetooth.getInstance().device_family();

        // In the other layout the button with id btn_goPage2 is a plain Button and is stored in
        // btn_goPage3, while btn_goPage2 stays null. Any use of btn_goPage2 therefore needs this
        // same family test.
        if(deviceFamily.equals("M5") || deviceFamily.equals("B5") || deviceFamily.equals("X5") || deviceFamily.equals("B5L")) {

            setContentView(R.layout.frame_swipe_m5);
            btn_goPage2 = (ImageButton) findViewById(R.id.btn_goPage2);
            btn_goPage3 = (Button) findViewById(R.id.btn_goPage3);

        } else {

            setContentView(R.layout.frame_swipe);
            btn_goPage3 = (Button) findViewById(R.id.btn_goPage2);
        }

        btn_goPage1 = (Button) findViewById(R.id.btn_goPage1);

        imgView_battery_level = (ImageView) findViewById(R.id.BatteryImg);
        imgView_deviceFamily = (ImageView) findViewById(R.id.imageFamily);
        imgView_home = (ImageView) findViewById(R.id.btn_Home);

        // Insertion order becomes pager position: Page1, then Page2 when the family qualifies,
        // then Page3.
        List<Fragment> fragments = new ArrayList<>();

        // Add Page 1
        fragments.add(new Fragment_Page1());

        if (deviceFamily.equals("M5") || deviceFamily.equals("B5") || deviceFamily.equals("X5") || deviceFamily.equals("B5L")) {

            // Add Page 2
            fragments.add(new Fragment_Page2());
        }

        // Add Page 3
        fragments.add(new Fragment_Page3());

        // Setup pager view
        mPager = (ViewPager) super.findViewById(R.id.pager);
        mPager.removeAllViews();
        mPager.setAdapter(new Adapter_Pager(super.getSupportFragmentManager(), fragments));

        // Reads getCurrentItem rather than position. The two are equal once a page is selected,
        // and setCorrectButton maps the index to the dot buttons.
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // When swiping between pages, select the
                // corresponding tab.
                setCorrectButton(mPager.getCurrentItem());
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        btn_goPage1.setOnClickListener(view -> {
            mPager.setCurrentItem(PAGE_1);
        });

        if (deviceFamily.equals("M5") || deviceFamily.equals("B5") || deviceFamily.equals("X5") || deviceFamily.equals("B5L")) {

            btn_goPage2.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    mPager.setCurrentItem(PAGE_2);
                }
            });
        }

        btn_goPage3.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                mPager.setCurrentItem(PAGE_3);
            }
        });

        // Get Home Button
        imgView_home = (ImageView) findViewById(R.id.btn_Home);
        // Releases the command channel right after finishing, the same pair of steps the Back key
        // performs in onKeyDown.
        imgView_home.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Finish Activity
                finish();
                Service_Bluetooth.cmd_release();
            }
        });

        /*
         * Shared Handlers
         */

        mHandlerShared = new Handler() {

            @Override
            public void handleMessage(Message msg) {

                // arg1 is a one-based page number mapped to the zero-based pager index, so 1 goes
                // to PAGE_1 and 3 to PAGE_3. Any other value is ignored.
                switch (msg.arg1) {
                    case 1:
                        mPager.setCurrentItem(PAGE_1);
                        break;
                    case 2:
                        mPager.setCurrentItem(PAGE_2);
                        break;
                    case 3:
                        mPager.setCurrentItem(PAGE_3);
                        break;
                }
            }
        };

        /*
         * Info Handlers
         */

        mHandlerInfo = new Handler() {

            // Created in onCreate on the main thread, so the messages it handles are processed
            // there and may touch views.
            @Override
            public void handleMessage(Message msg) {

                // if no command request, exit
                if (msg.what != Service_Bluetooth.ServiceBluetooth_Id) return;

                // get parameters
                Integer cmd_id = msg.arg1;
                Integer retry = msg.arg2;
                // msg.obj must be non-null, because toString is called before any check.
                String response = msg.obj.toString();

                // Read on each message, so the handler of whichever Fragment_Page3 instance set it
                // last receives the frame.
                Handler mHandlerPage3 = Fragment_Page3.mHandlerPage3;

                if (cmd_id == null) return;

                // Forwards ids 1033, 1035, 1037 and 1039 unchanged, with the response as obj and
                // retry as arg2. Other ids are dropped.
                switch (cmd_id) {

                    case 1033:
                        mHandlerPage3.obtainMessage(Service_Bluetooth.Frame_Id, 1033, retry, response).sendToTarget();
                        break;
                    case 1035:
                        mHandlerPage3.obtainMessage(Service_Bluetooth.Frame_Id, 1035, retry, response).sendToTarget();
                        break;
                    case 1037:
                        mHandlerPage3.obtainMessage(Service_Bluetooth.Frame_Id, 1037, retry, response).sendToTarget();
                        break;
                    case 1039:
                        mHandlerPage3.obtainMessage(Service_Bluetooth.Frame_Id, 1039, retry, response).sendToTarget();
                        break;
                }
            }
        };

        /*
         * Brake Handlers
         */

        mHandlerBrake = new Handler() {

            @Override
            public void handleMessage(Message msg) {

                // if no command request, exit
                if (msg.what != Service_Bluetooth.ServiceBluetooth_Id) return;

                // get parameters
                Integer cmd_id = msg.arg1;
                Integer retry = msg.arg2;
                // Same precondition as the info handler: obj is converted before any check.
                String response = msg.obj.toString();

                Handler mHandlerPage2 = Fragment_Page2.mHandlerPage2;

                if (cmd_id == null) return;

                // Forwards the six ids from 1101 to 1111, odd numbers only, to Fragment_Page2 in
                // the same way the info handler feeds Page3. Other ids are dropped.
                switch (cmd_id) {

                    case 1101:
                        mHandlerPage2.obtainMessage(Service_Bluetooth.Frame_Id, 1101, retry, response).sendToTarget();
                        break;
                    case 1103:
                        mHandlerPage2.obtainMessage(Service_Bluetooth.Frame_Id, 1103, retry, response).sendToTarget();
                        break;
                    case 1105:
                        mHandlerPage2.obtainMessage(Service_Bluetooth.Frame_Id, 1105, retry, response).sendToTarget();
                        break;
                    case 1107:
                        mHandlerPage2.obtainMessage(Service_Bluetooth.Frame_Id, 1107, retry, response).sendToTarget();
                        break;
                    case 1109:
                        mHandlerPage2.obtainMessage(Service_Bluetooth.Frame_Id, 1109, retry, response).sendToTarget();
                        break;
                    case 1111:
                        mHandlerPage2.obtainMessage(Service_Bluetooth.Frame_Id, 1111, retry, response).sendToTarget();
                        break;
                }

            }
        };

        /*
         * Settings Handlers
         */

        mHandlerSettings = new Handler() {

            @Override
            public void handleMessage(Message msg) {

                // if no command request, exit
                if (msg.what != Service_Bluetooth.ServiceBluetooth_Id) return;

                // get parameters
                Integer cmd_id = msg.arg1;
                if (cmd_id == null) return;
                // Unlike the info and brake handlers, this one returns before converting a null
                // obj.
                if (msg.obj == null) return;

                Integer retry = msg.arg2;
                String response = msg.obj.toString();

                // Three forwarding shapes. Ids 193 to 219, 227 and 231 pass the response with arg2
                // -1. Ids 221, 223, 233 to 239 and 1121 to 1131 pass retry with "-1" in place of
                // the response. Ids 225 and 229 pass both. Ids not listed, such as 197, are
                // dropped.
                switch (cmd_id) {

                    case 193:
                        Fragment_Page1.mHandlerPage1.obtainMessage(Service_Bluetooth.Frame_Id, 193, -1, response).sendToTarget();
                        break;
                    case 195:
                        Fragment_Page1.mHandlerPage1.obtainMessage(Service_Bluetooth.Frame_Id, 195, -1, response).sendToTarget();
                        break;
                    case 199:
                        Fragment_Page1.mHandlerPage1.obtainMessage(Service_Bluetooth.Frame_Id, 199, -1, response).sendToTarget();
                        break;
                    case 201:
                        Fragment_Page1.mHandlerPage1.obtainMessage(Service_Bluetooth.Frame_Id, 201, -1, response).sendToTarget();
                        break;
                    case 203:
                        Fragment_Page1.mHandlerPage1.obtainMessage(Service_Bluetooth.Frame_Id, 203, -1, response).sendToTarget();
                        break;
                    case 205:
                        Fragment_Page1.mHandlerPage1.obtainMessage(Service_Bluetooth.Frame_Id, 205, -1, response).sendToTarget();
                        break;
                    case 207:
                        Fragment_Page1.mHandlerPage1.obtainMessage(Service_Bluetooth.Frame_Id, 207, -1, response).sendToTarget();
                        break;
                    case 209:
                        Fragment_Page1.mHandlerPage1.obtainMessage(Service_Bluetooth.Frame_Id, 209, -1, response).sendToTarget();
                        break;
                    case 211:
                        Fragment_Page1.mHandlerPage1.obtainMessage(Service_Bluetooth.Frame_Id, 211, -1, response).sendToTarget();
                        break;
                    case 213:
                        Fragment_Page1.mHandlerPage1.obtainMessage(Service_Bluetooth.Frame_Id, 213, -1, response).sendToTarget();
                        break;
                    case 215:
                        Fragment_Page1.mHandlerPage1.obtainMessage(Service_Bluetooth.Frame_Id, 215, -1, response).sendToTarget();
                        break;
                    case 217:
                        Fragment_Page1.mHandlerPage1.obtainMessage(Service_Bluetooth.Frame_Id, 217, -1, response).sendToTarget();
                        break;
                    case 219:
                        Fragment_Page1.mHandlerPage1.obtainMessage(Service_Bluetooth.Frame_Id, 219, -1, response).sendToTarget();
                        break;
                    case 221:
                        Fragment_Page1.mHandlerPage1.obtainMessage(Service_Bluetooth.Frame_Id, 221, retry, "-1").sendToTarget();
                        break;
                    case 223:
                        Fragment_Page1.mHandlerPage1.obtainMessage(Service_Bluetooth.Frame_Id, 223, retry, "-1").sendToTarget();
                        break;
                    case 225:
                        Fragment_Page1.mHandlerPage1.obtainMessage(Service_Bluetooth.Frame_Id, 225, retry, response).sendToTarget();
                        break;
                    case 227:
                        Fragment_Page1.mHandlerPage1.obtainMessage(Service_Bluetooth.Frame_Id, 227, -1, response).sendToTarget();
                        break;
                    case 229:
                        Fragment_Page1.mHandlerPage1.obtainMessage(Service_Bluetooth.Frame_Id, 229, retry, response).sendToTarget();
                        break;
                    case 231:
                        Fragment_Page1.mHandlerPage1.obtainMessage(Service_Bluetooth.Frame_Id, 231, -1, response).sendToTarget();
                        break;
                    case 233:
                        Fragment_Page1.mHandlerPage1.obtainMessage(Service_Bluetooth.Frame_Id, 233, retry, "-1").sendToTarget();
                        break;
                    case 235:
                        Fragment_Page1.mHandlerPage1.obtainMessage(Service_Bluetooth.Frame_Id, 235, retry, "-1").sendToTarget();
                        break;
                    case 237:
                        Fragment_Page1.mHandlerPage1.obtainMessage(Service_Bluetooth.Frame_Id, 237, retry, "-1").sendToTarget();
                        break;
                    case 239:
                        Fragment_Page1.mHandlerPage1.obtainMessage(Service_Bluetooth.Frame_Id, 239, retry, "-1").sendToTarget();
                        break;
                    case 1121:
                        Fragment_Page1.mHandlerPage1.obtainMessage(Service_Bluetooth.Frame_Id, 1121, retry, "-1").sendToTarget();
                        break;
                    case 1123:
                        Fragment_Page1.mHandlerPage1.obtainMessage(Service_Bluetooth.Frame_Id, 1123, retry, "-1").sendToTarget();
                        break;
                    case 1125:
                        Fragment_Page1.mHandlerPage1.obtainMessage(Service_Bluetooth.Frame_Id, 1125, retry, "-1").sendToTarget();
                        break;
                    case 1127:
                        Fragment_Page1.mHandlerPage1.obtainMessage(Service_Bluetooth.Frame_Id, 1127, retry, "-1").sendToTarget();
                        break;
                    case 1129:
                        Fragment_Page1.mHandlerPage1.obtainMessage(Service_Bluetooth.Frame_Id, 1129, retry, "-1").sendToTarget();
                        break;
                    case 1131:
                        Fragment_Page1.mHandlerPage1.obtainMessage(Service_Bluetooth.Frame_Id, 1131, retry, "-1").sendToTarget();
                        break;

                    // Handled here instead of being forwarded. A retry of 1 refreshes the battery
                    // icon, and any other value leaves the current icon in place.
                    case 1537:

                        // refresh the battery icon only when the request succeeded
                        if (retry == 1) {

                            Drawable batteryLevelDrawable = Battery.getBatteryDrawable(Fragment_Container.mContext);
                            imgView_battery_level.setImageDrawable(batteryLevelDrawable);
                        }
                        break;
                }
            }
        };
    }

    @Override
    protected void onResume() {

        // Assigned before the service check, so the fallback path below and the battery icon both
        // have a context.
        mContext = this;

        // The service is told this screen is in the foreground under Settings_Id, and onPause
        // clears appIsForeground again.
        if (Service_Bluetooth.getInstance() != null) {

            // it is this activity that manage bluetooth
            Service_Bluetooth.getInstance().foregroundActivity = Service_Bluetooth.Settings_Id;
            Service_Bluetooth.getInstance().appIsForeground = true;

        } else {

            // Without a service, the not-connected message goes to the main activity's handler
            // when it exists. Otherwise Activity_End is started in a new task with the message as
            // an extra.
            Handler handler = null;

            if (Activity_Main.getInstance() != null) {

                handler = Activity_Main.getInstance().getHandler();
                if (handler != null)
                    handler.obtainMessage(Service_Bluetooth.ServiceBluetooth_Id,
                            Service_Bluetooth.BT_STATE_CONNECTION, 0, getString(R.string.End_Explain_Message_Not_Connect)).sendToTarget();

            } else {

                Intent intentEnd = new Intent(this, Activity_End.class);
                intentEnd.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intentEnd.putExtra("message", getString(R.string.End_Explain_Message_Not_Connect));
                startActivity(intentEnd);
            }

            // command quit
            finish();
        }

        // set device family logo
        if (Service_Bluetooth.getInstance() != null)
            imgView_deviceFamily.setImageDrawable(Utility.getLogoFooter(mContext, Service_Bluetooth.getInstance().device_family()));

        // show battery level icon
        imgView_battery_level.setImageDrawable(Battery.getBatteryDrawable(mContext));

        super.onResume();
    }

    @Override
    protected void onPause() {
        // Clearing appIsForeground here pairs with setting it in onResume.
        super.onPause();

        // this activity will not manage bluetooth anymore
        if (Service_Bluetooth.getInstance() != null)
            Service_Bluetooth.getInstance().appIsForeground = false;

        // when other screen is shown, do not show animation
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onDestroy() {

        // release context
        mContext = null;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back behaves like the Home button: finish, then release the command channel, ignoring
        // repeats of a held key.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            finish();
            Service_Bluetooth.cmd_release();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Lights the dot for the selected page and dims the others. With three pages, position 1 gives
     * page1 off, page2 on, page3 off. With two pages, position 1 is Fragment_Page3, so the else
     * branch lights btn_goPage3. Position 2 occurs only with three pages, where btn_goPage2 is
     * set.
     */
    private void setCorrectButton(int position) {

        Drawable dotOff = getResources().getDrawable(R.drawable.bullet_off);

        Drawable dotOn = getResources().getDrawable(R.drawable.bullet_on);

        // Get Family of connected device
        String deviceFamily = "";
        if(Service_Bluetooth.getInstance() != null)
            deviceFamily = Service_Bluetooth.getInstance().device_family();

        switch (position) {
            case 0:
                btn_goPage1.setCompoundDrawablesWithIntrinsicBounds(null, null, dotOn, null);
                if (deviceFamily.equals("M5") || deviceFamily.equals("B5") || deviceFamily.equals("X5") || deviceFamily.equals("B5L")) {
                    btn_goPage2.setImageDrawable(dotOff);
                    btn_goPage3.setCompoundDrawablesWithIntrinsicBounds(dotOff, null, null, null);
                } else
                    btn_goPage3.setCompoundDrawablesWithIntrinsicBounds(dotOff, null, null, null);
                break;
            case 1:
                btn_goPage1.setCompoundDrawablesWithIntrinsicBounds(null, null, dotOff, null);
                if (deviceFamily.equals("M5") || deviceFamily.equals("B5") || deviceFamily.equals("X5") || deviceFamily.equals("B5L")) {
                    btn_goPage2.setImageDrawable(dotOn);
                    btn_goPage3.setCompoundDrawablesWithIntrinsicBounds(dotOff, null, null, null);
                } else
                    btn_goPage3.setCompoundDrawablesWithIntrinsicBounds(dotOn, null, null, null);
                break;
            case 2:
                btn_goPage1.setCompoundDrawablesWithIntrinsicBounds(null, null, dotOff, null);
                btn_goPage2.setImageDrawable(dotOff);
                btn_goPage3.setCompoundDrawablesWithIntrinsicBounds(dotOn, null, null, null);
                break;
        }
    }

    /**
     * Returns null before the first onResume and after onDestroy.
     */
    public static Fragment_Container getInstance() {
        return mContext;
    }

    /**
     * These handlers are created in onCreate, so the getters return null before it runs.
     */
    public Handler getHandlerInfo() {
        return mHandlerInfo;
    }

    public Handler getHandlerSettings() {
        return mHandlerSettings;
    }

    public Handler getHandlerBrake() {
        return mHandlerBrake;
    }
}
