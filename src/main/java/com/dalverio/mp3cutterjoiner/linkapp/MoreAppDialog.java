/*
 * Dialog that lists apps read once from Firebase and asks the user to confirm leaving. The
 * constructor builds everything: it sets the layout and attaches a horizontal RecyclerView whose
 * adapter shares the apps list with the database callback. It then starts a single read of the
 * app_cutter node and wires the two buttons. No dismisses only the dialog, while Yes ends the
 * owner activity and then the process.
 */
package com.dalverio.mp3cutterjoiner.linkapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.dalverio.mp3cutterjoiner.R;

import java.util.ArrayList;
import java.util.List;

public class MoreAppDialog extends Dialog {
    private DatabaseReference mDatabase;


    public MoreAppDialog(@NonNull Context context) {
        super(context);
        // Yes closes the owner, which is the activity that opens this dialog.
        if (context instanceof Activity) setOwnerActivity((Activity) context);

        // A window feature must be requested before setContentView, otherwise the framework
        // throws.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_exist_app);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.suggestion_apps);
        recyclerView.setLayoutManager(new LinearLayoutManager(getOwnerActivity(), LinearLayoutManager.HORIZONTAL, false));

        mDatabase = FirebaseDatabase.getInstance().getReference();


        // Reads the children of app_cutter sorted by their index field, keeping at most the first
        // 100.
        Query categoryQuery = mDatabase.child("app_cutter").orderByChild("index")
                .limitToFirst(100);


        final List<App> apps = new ArrayList<>();
        final AppAdapter adapter = new AppAdapter(apps, context);
        recyclerView.setAdapter(adapter);


        // A one-time read, so later database changes are not pushed to this dialog. Results are
        // appended to the list the adapter already holds, then the adapter is notified; when the
        // node is absent the list stays empty.
        categoryQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    for (DataSnapshot ds : dataSnapshot.getChildren()) {
                        apps.add(ds.getValue(App.class));
                    }
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });

        final Button btnYes = (Button) findViewById(R.id.bt_yes);
        final Button btnNo = (Button) findViewById(R.id.bt_no);

        btnNo.setOnClickListener(v -> MoreAppDialog.this.dismiss());

        // finish closes the owner set in the constructor, then System.exit ends the whole process.
        btnYes.setOnClickListener(v -> {
          getOwnerActivity().finish();
                    System.exit(0);
        });
    }


}
