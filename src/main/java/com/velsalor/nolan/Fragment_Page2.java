package com.velsalor.nolan;

import android.os.Handler;

import androidx.fragment.app.Fragment;

public class Fragment_Page2 extends Fragment {

	public static Handler mHandlerPage2;
}
