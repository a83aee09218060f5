/*
 * Base activity for the screens with a navigation drawer. A subclass calls onCreateDrawer after
 * setContentView; that call finds the drawer fragment, preselects the entry from getNavDrawerPos,
 * attaches the fragment to the drawer layout and writes the user's name into the header. Item
 * selection and action-bar restoring are passed to DrawerUtil, which receives aktAktion as the
 * title text that subclasses set. Subclasses customise behaviour by overriding getNavDrawerPos,
 * checkUpdate, setActionbarLayout and setAnimateBurg.
 */
package com.melberen.staatsopernapp;

import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;

import com.melberen.culturalllibrary.CultLogger;
import com.melberen.culturalllibrary.UserUtils;

public class NavigationDrawerActivity extends AppCompatActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks{

    /**
     * Fragment managing the behaviors, interactions and presentation of the
     * navigation drawer.
     */
    protected NavigationDrawerFragment mNavigationDrawerFragment;

    /**
     * Title text handed to DrawerUtil.restoreActionBar. Subclasses assign it, as
     * MitteilungslisteActivity does from its "aktion" extra.
     */
    protected String aktAktion;
    public static String userAgentStr = " StaatsoperAPP 1.1.3 (Android)";

    /**
     * Must run after setContentView, since it looks up views by id. The selected position is set
     * before setUp so the drawer opens with that entry marked.
     */
    protected void onCreateDrawer() {
        try {
            mNavigationDrawerFragment = (NavigationDrawerFragment)getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
            mNavigationDrawerFragment.setCurrentSelectedPosition(getNavDrawerPos());
            mNavigationDrawerFragment.setUp(R.id.navigation_drawer,(DrawerLayout)findViewById(R.id.drawer_layout));
            updateDrawerTitles();

            setActionbarLayout();
            setAnimateBurg();
        }catch (Exception e) {
            CultLogger.addRecordToLog("NavigationDrawer Exception = "+e, "INFO",
                    Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1),
                    Thread.currentThread().getStackTrace()[2].getMethodName(),
                    Thread.currentThread().getStackTrace()[2].getLineNumber(), this);
        }
    }
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        try {
            super.onPostCreate(savedInstanceState);
            // If onCreateDrawer failed, mNavigationDrawerFragment is null here, and the resulting
            // exception is logged rather than crashing the screen.
            mNavigationDrawerFragment.mDrawerToggle.syncState();
        }catch (Exception e) {
            CultLogger.addRecordToLog("NavigationDrawer Exception = "+e, "INFO",
                    Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1),
                    Thread.currentThread().getStackTrace()[2].getMethodName(),
                    Thread.currentThread().getStackTrace()[2].getLineNumber(), this);
        }
    }

    public void onSectionAttached(int number) {
        switch (number) {

        }
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        try {
            DrawerUtil.onNavigationDrawerItemSelected(this,position);
        }catch (Exception e) {
            CultLogger.addRecordToLog("NavigationDrawer Exception = "+e, "INFO",
                    Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1),
                    Thread.currentThread().getStackTrace()[2].getMethodName(),
                    Thread.currentThread().getStackTrace()[2].getLineNumber(), this);
        }
    }

    public void restoreActionBar() {
        DrawerUtil.restoreActionBar(this, aktAktion);
    }

    public void setActionbarLayout(){
        DrawerUtil.setActionbarlayout(R.layout.common_actionbar);
    }

    public void setAnimateBurg(){
        DrawerUtil.setAnimateBurg(false);
    }

    /**
     * With the drawer closed, the action bar is restored and true is returned without calling
     * super. With the drawer open, the action text is removed and super decides the result. Any
     * exception is ignored and also falls through to super.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            // Only show items in the action bar relevant to this screen
            // if the drawer is not showing. Otherwise, let the drawer
            // decide what to show in the action bar.
            if (mNavigationDrawerFragment != null) {
                if (!mNavigationDrawerFragment.isDrawerOpen()) {
                    restoreActionBar();

                    return true;
                } else {
                    DrawerUtil.removeAktionTextFromActionBar(this);
                }
            } else {
                restoreActionBar();
            }
        }catch (Exception e) {
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Calls checkUpdate on every touch or key press. The base version does nothing, so only
     * subclasses that override checkUpdate react.
     */
    @Override
    public void onUserInteraction() {
        try {
            checkUpdate();
        } catch (Exception e) {
        }
    }

    /**
     * Reads the name into UserUtils' static fields and shows "vorname nachname", or an empty title
     * when nachname is empty. The null check makes this call harmless before onCreateDrawer has
     * run.
     */
    public void updateDrawerTitles(){
        try {
            UserUtils.readVorNachName(this);
            if(mNavigationDrawerFragment != null) {
                if (!UserUtils.nachname.equals(""))
                    mNavigationDrawerFragment.updateTitles(UserUtils.vorname + " " + UserUtils.nachname);
                else
                    mNavigationDrawerFragment.updateTitles("");
            }
        }catch (Exception e) {
            CultLogger.addRecordToLog("NavigationDrawer Exception = "+e, "INFO",
                    Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1),
                    Thread.currentThread().getStackTrace()[2].getMethodName(),
                    Thread.currentThread().getStackTrace()[2].getLineNumber(), this);
        }
    }

    public void checkUpdate() {
    }

    /**
     * Position preselected in the drawer; subclasses override it to mark their own entry.
     */
    protected int getNavDrawerPos(){

        return 0;
    }

}
