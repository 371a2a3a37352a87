/*
 * Activity that lists the saved sites and returns the chosen one's url to its caller. onCreate
 * sets up the toolbar and attaches a SiteListAdapter to the RecyclerView. It then starts
 * SqlOfflineSite, which reads the sites off the main thread and swaps them into the adapter; until
 * that happens the list is empty.
 */
package at.tbd.offlinebrowser.siteListClasses;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import at.tbd.offlinebrowser.R;

public class OfflineSiteList extends AppCompatActivity {

    protected SiteListAdapter mSiteListAdapter;

    @Override
     protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline_sites_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }


        mSiteListAdapter = new SiteListAdapter(this, getApplicationContext());
        RecyclerView mRecyclerView = (RecyclerView) findViewById(R.id.SiteList);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getBaseContext()));
        mRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(getApplicationContext()));
        mRecyclerView.setAdapter(mSiteListAdapter);

        // This must run after mSiteListAdapter is set, because the task's onPostExecute reaches
        // the adapter through that field. The string is the prefix for each site's index.html url.
        new SqlOfflineSite(this, getApplicationContext()).execute(getString(R.string.appFilesFolderUrl));
    }

    /**
     * SiteListAdapter calls this when a downloaded site's title is tapped. The caller receives the
     * url as the "url" extra with RESULT_OK.
     */
    public void SwitchToMainWithUrl(String url){
        Intent resultIntent = new Intent();
        resultIntent.putExtra("url", url);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the toolbar up arrow, closes the list without setting a
        // result.
        finish();
        return true;
    }
}
