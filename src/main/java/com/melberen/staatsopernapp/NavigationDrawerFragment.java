/*
 * Shows the drawer titles from the drawer_titles string array in a ListView, keeps one row checked
 * and passes each tap to the host activity. onAttach takes the host as callbacks, and onCreateView
 * builds the list. The host then calls setUp with the drawer's container id and DrawerLayout,
 * which adds the action-bar toggle. Before setUp a tap only reaches the callbacks and isDrawerOpen
 * answers false. A position set before the view exists is kept for onCreateView, but a name passed
 * to updateTitles then is dropped.
 */
package com.melberen.staatsopernapp;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The navigation drawer's list. It only marks the screen's own entry and calls back for the
 * user's taps, never for the initial selection.
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * Implemented by the host activity; position is the tapped row's index in the list.
     */
    public static interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);
    }

    ActionBarDrawerToggle mDrawerToggle;
    private NavigationDrawerCallbacks mCallbacks;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerListView;
    private View mFragmentContainerView;
    private DrawerListAdapter mAdapter;
    /**
     * Stays 0 until setCurrentSelectedPosition is called, and is checked in the list when
     * onCreateView builds it.
     */
    private int mCurrentSelectedPosition = 0;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host does not implement
        // NavigationDrawerCallbacks.
        mCallbacks = (NavigationDrawerCallbacks) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needed so that onOptionsItemSelected is called and the toggle can handle the home
        // button.
        setHasOptionsMenu(true);
        mDrawerListView = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Closes the drawer before the callback runs; mDrawerLayout stays null until
                // setUp.
                if (mDrawerLayout != null)
                    mDrawerLayout.closeDrawer(mFragmentContainerView);
                if (mCallbacks != null)
                    mCallbacks.onNavigationDrawerItemSelected(position);
            }
        });
        // Starts with the unchanged resource titles, because an empty name keeps entry 1.
        mAdapter = new DrawerListAdapter(getActivity(), R.layout.drawer_item, getTitles(""), this);
        mDrawerListView.setAdapter(mAdapter);
        mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);
        return mDrawerListView;
    }

    public void setCurrentSelectedPosition(int position) {
        // Stored so that onCreateView can apply it when the list does not exist yet.
        mCurrentSelectedPosition = position;
        if (mDrawerListView != null)
            mDrawerListView.setItemChecked(position, true);
    }

    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // closeDrawer and isDrawerOpen address this container view.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        // Requires an AppCompatActivity host with a support action bar, because the calls below
        // use the bar directly.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Rebuilds the options menu so it can follow the drawer state.
                getActivity().supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                getActivity().supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // With animateBurg off, an offset of 0 keeps the toggle icon in its closed look
                // while the drawer slides.
                super.onDrawerSlide(drawerView, DrawerUtil.animateBurg ? slideOffset : 0);
            }
        };
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        // Matches the icon to whether the drawer is open right now.
        mDrawerToggle.syncState();
    }

    /**
     * Entry 1 shows the user's name while one is known.
     */
    public void updateTitles(String userName) {
        // Before onCreateView there is no adapter, so the name is not applied.
        if (mAdapter != null)
            mAdapter.updateTitles(getTitles(userName));
    }

    private ArrayList<String> getTitles(String userName) {
        // The resource array is copied into a new list so that one slot can be replaced.
        ArrayList<String> titles = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.drawer_titles)));
        // For titles A, B, C and name N the list becomes A, N, C; an empty name keeps B, and
        // userName must not be null.
        if (!userName.equals(""))
            titles.set(1, userName);
        return titles;
    }

    public boolean isDrawerOpen() {
        // Answers false before setUp, when there is no DrawerLayout yet.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mDrawerToggle != null)
            mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home-button tap and opens or closes the drawer.
        if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item))
            return true;
        return super.onOptionsItemSelected(item);
    }
}
