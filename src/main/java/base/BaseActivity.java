package base;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Common parent of the app's screens. The screens use only what AppCompatActivity offers
 * (getSupportActionBar, getSupportFragmentManager), so nothing is added here.
 */
public class BaseActivity extends AppCompatActivity {
}
