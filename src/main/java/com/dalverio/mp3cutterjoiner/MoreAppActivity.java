/*
 * Fills a ListView from a single read of the database. The adapter is set on an empty list first,
 * and the read's callback appends each child mapped to App, then notifies the adapter. The query
 * orders the node's children by their index field and keeps at most the first 100. If the node has
 * no data or the read is cancelled, the list stays empty. The up arrow acts as back.
 */
package com.dalverio.mp3cutterjoiner;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.ListView;

import com.dalverio.mp3cutterjoiner.linkapp.App;
import com.dalverio.mp3cutterjoiner.linkapp.MoreAppAdapter;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the apps of the app_cutter node, in index order as MoreAppDialog reads them, each with an
 * install button.
 */
public class MoreAppActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_app);

        // The adapter holds this same list object, so filling it in the callback and then
        // notifying is what makes rows appear.
        final List<App> apps = new ArrayList<>();
        final MoreAppAdapter adapter = new MoreAppAdapter(this, apps);
        ListView list = findViewById(R.id.list);
        list.setAdapter(adapter);

        FirebaseDatabase.getInstance().getReference().child("app_cutter").orderByChild("index")
                .limitToFirst(100)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()) {
                            // Children arrive in the query's order, so the rows follow ascending
                            // index.
                            for (DataSnapshot ds : dataSnapshot.getChildren()) {
                                // getValue maps the child's fields onto App by name.
                                apps.add(ds.getValue(App.class));
                            }
                            adapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                    }
                });

        // Shows the up arrow, which onOptionsItemSelected turns into a back press.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
