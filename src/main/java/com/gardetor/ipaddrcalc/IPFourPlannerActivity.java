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


/**
 * Calculate IPv4 subnets - main activity screen.
 */
public class IPFourPlannerActivity extends AppCompatActivity implements IPFragmentListener {

    private IPFourFrag0 frag0;

    private IPFourFrag1 frag1;
    private int addressErrorValue = 0;
    private String[] addressError;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ipfour);
        // Fresh fragments are made on every create; after a restore, onRestoreInstanceState
        // replaces frag1 with the recreated one.
        frag0 = new IPFourFrag0();
        // Default address shown until the select page reports one.
        frag1 = IPFourFrag1.newInstance(IPAddressUtilities.DEFAULT_IP4_ADDR_STR);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Create the adapter that will return a fragment for each of the two
        // primary sections of the activity.
        SectionsPagerAdapter mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());


        ViewPager mViewPager = findViewById(R.id.container);
        assert mViewPager != null;
        mViewPager.setAdapter(mSectionsPagerAdapter);

        TabLayout tabLayout = findViewById(R.id.tabs);
        assert tabLayout != null;
        tabLayout.setupWithViewPager(mViewPager);

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Page 1 is the Subnet tab.
                if (position == 1) {
                    // Code 0 means no error, so entry 0 of the error array is never shown.
                    if (addressErrorValue > 0 ) {
                        frag1.displaySnack(addressError[addressErrorValue]);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        getSupportActionBar().setIcon(R.mipmap.ic_launcher);

        // Save preferences to determine what to display in settings
        SharedPreferences sharedPref = getSharedPreferences(
                "com.gardetor.ipaddrcalc.PREF_FILE_KEY", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("ActivityPref", getClass().getCanonicalName());
        editor.apply();

         // Loaded here; the page listener only reads it when a page is selected later.
         addressError = getResources().getStringArray(R.array.ip_four_subnet_err);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        // Modify the menu item for this application
        MenuItem switchMenuItem = menu.findItem(R.id.menu_item_switch);
        switchMenuItem.setTitle("IPv6");

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_item_switch:
                Intent intent = new Intent(this, IPSixPlannerActivity.class);
                intent.putExtra(AlarmClock.EXTRA_MESSAGE, "something to be shared");
                startActivity(intent);
                // Finishing keeps only one planner activity on the back stack.
                finish();
                return true;
            case R.id.menu_item_about:
                AboutDialog about = new AboutDialog(this);
                about.setTitle(R.string.about_app);
                about.show();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * A valid address has been entered and communicated from fragment
     * @param address String containing address as 192.168.1.1/24
     */
    public void onValidAddressSet(String address){
        // A valid address clears any earlier error so no message appears on the Subnet tab.
        addressErrorValue = 0;
        if(frag1 != null) {
            frag1.setAddr(address);
        }
    }

    /**
     * An invalid address has been entered and communicated from fragment
     * @param err Error code
     */
    public void onInvalidAddressSet(int err){
        // The code is kept until a valid address arrives and is shown when the Subnet tab is
        // opened.
        addressErrorValue = err;
        if(frag1 != null) {
            // The Subnet tab falls back to the default address while the entered one is invalid.
            frag1.setAddr(IPAddressUtilities.DEFAULT_IP4_ADDR_STR);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (frag1 != null) {
            // The id lets the restore step find the recreated fragment instead of using the new
            // instance made in onCreate.
            outState.putInt("FRAG4ID", frag1.getId());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState.containsKey("FRAG4ID")) {
            // Restore value of members from saved state
            int id = savedInstanceState.getInt("FRAG4ID");
            // The cast assumes the id still belongs to an IPFourFrag1.
            frag1 = (IPFourFrag1) getSupportFragmentManager().findFragmentById(id);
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
            // getItem is called to instantiate the fragment for the given page.
            Fragment fragment;
            // Returns the same instances on each call; positions above 1 never occur because
            // getCount is 2.
            switch (position) {
                case 0:
                    fragment = frag0;
                    break;
                case 1:
                    fragment = frag1;
                    break;
                default:
                    fragment = null;
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Show 2 total pages.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String str;
            switch (position) {
                case 0:
                    str = "Select";
                    break;
                case 1:
                    str = "Subnet";
                    break;
                default:
                    str = null;
            }
            return str;
        }
    }
}
