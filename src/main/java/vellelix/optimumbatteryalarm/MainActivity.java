/*
 * Shows the main layout and, only on a fresh start, adds a FirstFragment and a SecondFragment to
 * one container; on restore the saved fragments come back without being added again.
 */
package vellelix.optimumbatteryalarm;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

public class MainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new FirstFragment())
                    .add(R.id.container, SecondFragment.newInstance())
                    .commit();
        }
    }
}
