package hw.app.bleecg;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The user manual, a scrolling text.
 */
public class HelpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_activity);
    }
}
