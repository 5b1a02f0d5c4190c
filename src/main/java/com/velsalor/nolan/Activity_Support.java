/*
 * Shows the support menu: touching Commands and releasing on it starts Support_Fragment_Container
 * for a result, Email hands off to Email.sendEmail, and Privacy opens a web page through an
 * ACTION_VIEW intent. The two touch-driven buttons share tempItem, so that only a press which
 * starts and ends on the same button reaches switchActivity. When the container returns RESULT_OK,
 * onActivityResult starts it again with the returned device extras. The activity publishes itself
 * through a static reference while alive, and static helpers Base64-decode strings and map a
 * country code to a contact address.
 */
package com.velsalor.nolan;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.velsalor.support.Email;
import com.velsalor.support.Support_Fragment_Container;

import java.io.UnsupportedEncodingException;

public class Activity_Support extends Activity {

    /**
     * Set in onResume and cleared in onDestroy, so getInstance returns null before the first
     * resume and after destruction.
     */
    private static Activity_Support mContext;
    private Handler mHandler;

    private ImageButton imgBtn_Commands, imgBtn_Email, imgBtn_Privacy;
    /**
     * Shared by both touch listeners. It holds the button that took the first ACTION_DOWN until an
     * ACTION_UP or ACTION_CANCEL arrives on that same button.
     */
    private ImageButton tempItem = null;
    private ImageView imgView_home;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Must run before setContentView, because window features cannot be requested once content
        // has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_support);

        imgBtn_Commands = findViewById(R.id.imgBtn_Commands);
        imgBtn_Email = findViewById(R.id.imgBtn_Email);
        imgBtn_Privacy = findViewById(R.id.imgBtn_Privacy);

        // Privacy is left out here: it reacts to a plain click rather than to the down/up pairing.
        setButtonListener(imgBtn_Commands);
        setButtonListener(imgBtn_Email);

        // Get Home Button
        imgView_home = findViewById(R.id.btn_Home);
        imgView_home.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        imgBtn_Privacy.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent privacy = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://www.helmet-maker.example/en/privacy-policy"));
                startActivity(privacy);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        mContext = this;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // when other screen is shown, do not show animation
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onDestroy() {

        // release context
        mContext = null;
        super.onDestroy();
    }

    /**
     * A down only claims tempItem when it is free. For example, a down on Commands followed by a
     * down on Email leaves tempItem as Commands. An up on Email then does nothing, and tempItem
     * stays claimed until an up or cancel arrives on Commands.
     */
    private void setButtonListener(final ImageButton item) {

        /*
         * Set Listener on button Down and Up: if Up have same id of Down -> press
         */

        item.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {

                int action = event.getAction();

                if (action == MotionEvent.ACTION_DOWN) {

                    if (tempItem == null) {

                        // store the item on which there have been the first "ACTION_DOWN"
                        tempItem = item;
                    }

                } else if (action == MotionEvent.ACTION_UP) {

                    // if there is an item on which there was an "ACTION_DOWN"
                    if (tempItem != null) {

                        // if "ACTION_UP" received on the same item ("ACTION_DOWN")
                        if (item.getId() == tempItem.getId()) {
                            switchActivity(tempItem.getId());
                            // clear listener item
                            tempItem = null;
                        }
                    }
                } else if (action == MotionEvent.ACTION_CANCEL) {

                    // a cancelled gesture gives up its item, so the next press can take over
                    if (tempItem == item) {
                        tempItem = null;
                    }
                }

                // continue
                return false;
            }
        });
    }

    /**
     * Matches the id against each button. Only Commands builds an intent. Email calls the helper
     * directly, so no transition override happens for it, and an unknown id does nothing.
     */
    private void switchActivity(int id) {

        Intent intentSwitch = null;

        if (id == imgBtn_Commands.getId()) {

            intentSwitch = new Intent(this, Support_Fragment_Container.class);
        }

        if (id == imgBtn_Email.getId()) {

            Email.sendEmail(this);
        }


        if (intentSwitch != null) {
            // Request code 1 is the value onActivityResult checks before relaunching the
            // container.
            startActivityForResult(intentSwitch, 1);

            // when other screen is shown, do not show animation
            overridePendingTransition(0, 0);
        }
    }

    public static Activity_Support getInstance() {
        return mContext;
    }

    public Handler getHandler() {
        return mHandler;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The zero repeat count makes a held Back key finish the activity once instead of on every
        // auto-repeat event.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Copies deviceFamily and deviceVersion from the result into a fresh container launch
        // under the same request code. Each RESULT_OK therefore reopens the container with those
        // values, until it returns any other result.
        if (requestCode == 1 && resultCode == RESULT_OK) {

            String deviceFamily = data.getStringExtra("deviceFamily");
            String deviceVersion = data.getStringExtra("deviceVersion");

            Intent intent = new Intent(this, Support_Fragment_Container.class);
            intent.putExtra("deviceFamily", deviceFamily);
            intent.putExtra("deviceVersion", deviceVersion);

            startActivityForResult(intent, 1);

            // when other screen is shown, do not show animation
            overridePendingTransition(0, 0);
        }
    }

    /**
     * Decodes each argument from Base64 and reads the bytes as UTF-8, then joins the two with one
     * space, so two empty decodes still give " ". Only UnsupportedEncodingException yields "";
     * malformed Base64 makes Base64.decode throw IllegalArgumentException, which is not caught.
     */
    public static String getUsername(String userName1, String userName2) {

        String userName1Decode = "";
        String userName2Decode = "";

        try {

            byte[] data1 = Base64.decode(userName1, Base64.DEFAULT);
            userName1Decode = new String(data1, "UTF-8");

            byte[] data2 = Base64.decode(userName2, Base64.DEFAULT);
            userName2Decode = new String(data2, "UTF-8");

        } catch (UnsupportedEncodingException e) {
            return "";
        }

        return userName1Decode + " " + userName2Decode;
    }

    /**
     * Matches exact, case-sensitive codes, and country must be non-null because equals is called
     * on it. NL, BE and LU share one address, DE and AT return the same address, and any other
     * code, such as "de", falls through to the general support address.
     */
    public static String getEmail(String country) {

        if (country.equals("NL") || country.equals("BE") || country.equals("LU")) {
            return "contact@distributor-a.example";
        } else if (country.equals("AU")) {
            return "contact@distributor-b.example";
        } else if (country.equals("FR")) {
            return "contact@distributor-c.example";
        } else if (country.equals("UK")) {
            return "contact@distributor-d.example";
        } else if (country.equals("US")) {
            return "contact@distributor-e.example";
        } else if (country.equals("SI")) {
            return "contact@distributor-f.example";
        } else if (country.equals("CH")) {
            return "contact@distributor-g.example";
        } else if (country.equals("DE")) {
            return "contact@distributor-h.example";
        } else if (country.equals("AT")) {
            return "contact@distributor-h.example";
        } else {
            return "support@helmet-maker.example";
        }
    }

    /**
     * Same decoding as getUsername for a single value, with "" returned only on an encoding
     * exception.
     */
    public static String getCountry(String country) {

        String countryDecode = "";

        try {

            byte[] data = Base64.decode(country, Base64.DEFAULT);
            countryDecode = new String(data, "UTF-8");

        } catch (UnsupportedEncodingException e) {
            return "";
        }

        return countryDecode;
    }
}
