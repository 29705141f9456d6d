/*
 * Shows a screen with a toolbar and a navigation drawer. onCreate sets the layout, then
 * initToolbar installs the toolbar as the action bar before initDrawer ties a toggle to it;
 * picking any drawer item only closes the drawer.
 */
package org.alvenex.android.talk;

import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.alvenex.R;

public class MainActivity extends AppCompatActivity{

    private Toolbar toolbar;
    private DrawerLayout drawerLayout;

    private void initToolbar(){
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Must run after the toolbar field is set, because the drawer toggle is built from that
        // toolbar.
        initDrawer();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mainz);
        initToolbar();
    }

    private void initDrawer(){
        drawerLayout = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.app_name, R.string.app_name);
        drawerLayout.setDrawerListener(drawerToggle);
        // Brings the toggle's icon in line with the drawer's current open or closed state.
        drawerToggle.syncState();
        ((NavigationView) findViewById(R.id.nav_view)).setNavigationItemSelectedListener(drawerItemListener);
    }
    private NavigationView.OnNavigationItemSelectedListener drawerItemListener = new NavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            // No item opens anything; every selection just closes the drawer and is reported as
            // handled.
            drawerLayout.closeDrawers();
            return true;
        }
    };
}
