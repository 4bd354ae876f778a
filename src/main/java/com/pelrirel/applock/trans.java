/*
 * Shows the tost layout as a screen of its own and finishes when its root layout,
 * toast_layout_root, is tapped; that id must exist in the layout, or findViewById returns null.
 */
package com.pelrirel.applock;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

public class trans extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tost);
        RelativeLayout toastLayout = findViewById(R.id.toast_layout_root);
        toastLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               finish();
            }
        });
    }
}
