/*
 * Hosts the IPv6 planner as two tabs in a ViewPager: position 0, titled "Select", and IPSixFrag1,
 * titled "Subnet". As the fragments' listener, the activity passes each valid address to
 * IPSixFrag1. For an invalid address it stores the error number, resets the subnet tab to the
 * default address, and shows the matching message when the Subnet tab is selected. onCreate
 * records this activity as the last one used, which MainWrapperActivity reads at the next launch.
 * The options menu offers an about dialog and a switch to the IPv4 planner.
 */
package com.gardetor.ipaddrcalc;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.AlarmClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

public class IPSixPlannerActivity extends AppCompatActivity implements IPFragmentListener {

    /**
     * These preference keys hold the names of the three subnet levels, which IPSixFrag1 reads.
     */
    public static final String LEVEL_TOP_SUBNET_NAME = "pref_level1_label";
    public static final String LEVEL_MID_SUBNET_NAME = "pref_level2_label";
    public static final String LEVEL_BASE_SUBNET_NAME = "pref_level3_label";

    private IPSixFrag0 frag0;
    private IPSixFrag1 frag1;
    /**
     * 0 means the last address was valid. Any other value is an index into addressError.
     */
    private int addressErrorValue = 0;
    private String[] addressError;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ipsix);
        // New fragment objects are created on every onCreate. After recreation,
        // onRestoreInstanceState points frag1 at the fragment the manager restored under the saved
        // id.
        frag0 = IPSixFrag0.newInstance("");
        frag1 = IPSixFrag1.newInstance(IPAddressUtilities.DEFAULT_IP6_ADDR_STR);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Create the adapter that will return a fragment for each of the two
        // sections of the activity.
        /**
         * The {@link android.support.v4.view.PagerAdapter} that will provide
         * fragments for each of the sections. We use a
         * {@link FragmentPagerAdapter} derivative, which will keep every
         * loaded fragment in memory.
         */
        SectionsPagerAdapter mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());


        // Set up the ViewPager with the sections adapter.
        ViewPager mViewPager = findViewById(R.id.container);
        assert mViewPager != null;
        mViewPager.setAdapter(mSectionsPagerAdapter);

        TabLayout tabLayout = findViewById(R.id.tabs);
        assert tabLayout != null;
        tabLayout.setupWithViewPager(mViewPager);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // Page 1 is the Subnet tab. The stored error is only shown when the user arrives
                // there.
                if (i == 1) {
                    if (addressErrorValue > 0) {
                        frag1.displaySnack(addressError[addressErrorValue]);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        //noinspection ConstantConditions
        getSupportActionBar().setIcon(R.mipmap.ic_launcher);
        // Mode 0 is private mode. The same file and the "ActivityPref" key are read by
        // MainWrapperActivity to decide which planner to start.
        SharedPreferences sharedPref = getSharedPreferences("com.gardetor.ipaddrcalc.PREF_FILE_KEY", 0);
        SharedPreferences.Editor editor = sharedPref.edit();
        // remember this activity as the last one used
        editor.putString("ActivityPref", getClass().getCanonicalName());
        editor.apply();


        // setup the string array for error reporting
        addressError = getResources().getStringArray(R.array.ip_four_subnet_err);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Relabel the switch item to point to IPv4
        MenuItem menuItem = menu.findItem(R.id.menu_item_switch);
        // The shared main menu is reused, so only the title of its switch item is changed here.
        menuItem.setTitle("IPv4");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal;
        switch (item.getItemId()) {


            case R.id.menu_item_about:
                AboutDialog about = new AboutDialog(this);
                about.setTitle(R.string.about_app);
                about.show();
                retVal = true;
                break;

            case R.id.menu_item_switch:

                // finish() removes this planner, so Back does not return to it from the IPv4
                // planner.
                Intent intent = new Intent(this, IPFourPlannerActivity.class);
                intent.putExtra(AlarmClock.EXTRA_MESSAGE, "something to be shared");
                startActivity(intent);
                finish();
                retVal = true;
                break;

            default:
                retVal = super.onOptionsItemSelected(item);
                break;
        }
        return retVal;
    }

    @Override
    public void onValidAddressSet(String address) {
        // Clearing the error stops the Subnet tab from showing a stale message.
        addressErrorValue = 0;
        if (frag1 != null) {
            frag1.setAddr(address);
        }
    }

    @Override
    public void onInvalidAddressSet(int err) {
        addressErrorValue = err;
        if (frag1 != null) {
            // The subnet tab falls back to the default address instead of keeping the previous
            // one.
            frag1.setAddr(IPAddressUtilities.DEFAULT_IP6_ADDR_STR);
        }
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    private class SectionsPagerAdapter extends FragmentPagerAdapter {

        SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // getCount limits the pager to positions 0 and 1. Any other position would return
            // null.
            Fragment rf = null;
            switch (position) {
                case 0:
                    rf = frag0;
                    break;

                case 1:
                    rf = frag1;
                    break;
            }

            return rf;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title = null;
            switch (position) {
                case 0:
                    title = "Select";
                    break;

                case 1:
                    title = "Subnet";
                    break;
            }
            return title;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (frag1 != null) {
            // The fragment id is saved so that frag1 can be re-linked after recreation, because
            // onCreate replaces it with a fresh instance.
            outState.putInt("FRAG6ID", frag1.getId());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The id is looked up only when it was saved, that is, when frag1 existed at save time.
        if (savedInstanceState.containsKey("FRAG6ID")) {
            int id = savedInstanceState.getInt("FRAG6ID");
            frag1 = (IPSixFrag1) getSupportFragmentManager().findFragmentById(id);
        }
    }
}
