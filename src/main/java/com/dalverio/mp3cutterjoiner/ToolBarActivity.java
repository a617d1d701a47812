/*
 * Base activity that installs the layout's toolbar as the support action bar whenever
 * setContentView is called, and sets its icon and the app-name title. onCreateOptionsMenu is
 * final, so subclasses override onCreateOpMenu instead. The created menu is kept for later access
 * through getOptionsMenu.
 */
package com.dalverio.mp3cutterjoiner;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import java.util.Locale;

public class ToolBarActivity extends AppCompatActivity {

    Toolbar mToolbar;

    @Override
    public void setContentView(int layoutId) {
        super.setContentView(layoutId);

        // Every layout using this activity provides a toolbar with this id
        mToolbar=findViewById(R.id.toolbar);
        // Runs after the layout is inflated and the toolbar is looked up, so the toolbar exists
        // when it becomes the action bar.
        setCustomActionBar();

    }


    private void setCustomActionBar() {
        setSupportActionBar(mToolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setIcon(R.drawable.actionbar_logo);
            // Formats the app name through %s with a fixed locale, so the title equals the string
            // resource.
            getSupportActionBar().setTitle(String.format(Locale.US, "%s", getString(R.string.app_name)));
        }


    }

    /**
     * Sets the toolbar title directly, and does nothing if called before setContentView has found
     * a toolbar.
     */
    public void setTitle(String title) {
        if (mToolbar != null)
            mToolbar.setTitle(title);
    }

    private Menu mOptionsMenu;

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        boolean retValue = onCreateOpMenu(menu);
        // Stored after the subclass hook returns. getOptionsMenu returns null until the system
        // first creates the menu.
        mOptionsMenu = menu;
        return retValue;
    }

    public Menu getOptionsMenu() {
        return mOptionsMenu;
    }

    /**
     * The default returns false, which tells the system not to show the menu.
     */
    public boolean onCreateOpMenu(Menu menu) {
        return false;
    }
}
