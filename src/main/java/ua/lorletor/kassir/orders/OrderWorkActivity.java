/*
 * Only sets the doc_order_activity layout; being a FragmentActivity lets that layout hold
 * support-library fragments.
 */
package ua.lorletor.kassir.orders;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import ua.lorletor.kassir.R;

public class OrderWorkActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.doc_order_activity);


    }

}
