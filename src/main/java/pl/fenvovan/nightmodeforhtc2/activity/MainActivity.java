package pl.fenvovan.nightmodeforhtc2.activity;

import android.app.Activity;

public class MainActivity extends Activity {
}
