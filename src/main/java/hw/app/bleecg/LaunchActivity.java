package hw.app.bleecg;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The launcher. Until the user agrees, it shows the consent step; once privacy_agree is stored in
 * the sp_privacy preferences, it goes straight on to the main screen.
 */
public class LaunchActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSharedPreferences("sp_privacy", MODE_PRIVATE).getBoolean("privacy_agree", false)) {
            openMainScreen();
            return;
        }
        setContentView(R.layout.launch_activity);
        findViewById(R.id.btn_agree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getSharedPreferences("sp_privacy", MODE_PRIVATE).edit().putBoolean("privacy_agree", true).apply();
                openMainScreen();
            }
        });
        findViewById(R.id.btn_disagree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void openMainScreen() {
        startActivity(new Intent(this, DeviceControlActivity.class));
        finish();
    }
}
