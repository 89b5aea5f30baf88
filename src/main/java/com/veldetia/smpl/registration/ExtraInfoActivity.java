/*
 * Shows a fixed informational step of the registration flow and waits for the user to confirm it.
 * onCreate wires two fading text switchers and the confirm button, then fills them from Message
 * objects built from string resources. Confirming posts an EXTRA_INFO_CHECK report and hands
 * control to RegistrationFlow. Back presses are swallowed, and every onStart posts an
 * EXTRA_INFO_SCREEN report.
 */
package com.veldetia.smpl.registration;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.TextSwitcher;
import android.widget.ViewSwitcher;

import bo.com.viva.comptelfwd.smpl.R;

import com.veldetia.smpl.pojo.RFReport;
import com.veldetia.smpl.util.Message;
import com.veldetia.smpl.util.MessageFactory;

import org.greenrobot.eventbus.EventBus;

public class ExtraInfoActivity extends AppCompatActivity {

    private final Handler handler = new Handler();
    private TextSwitcher titleSwitcher;
    private TextSwitcher bodySwitcher;
    private Button confirmButton;
    private Message titleText;
    private Message bodyText;
    private Message confirmButtonText;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration_extra_info);

        //configure the fade in/out text switchers for strings
        titleSwitcher = (TextSwitcher) findViewById(R.id.text_switcher_activity_registration_extra_info_title);
        // The offset is set on the switcher's in-animation object, so it delays every later text
        // change on this switcher.
        applyAnimationOffset(titleSwitcher);
        titleSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                // attachToRoot is false because the switcher adds each view produced by the
                // factory itself.
                return LayoutInflater.from(titleSwitcher.getContext()).inflate(R.layout.text_view_activity_registration_extra_info_title_template, titleSwitcher, false);
            }
        });
        bodySwitcher = (TextSwitcher) findViewById(R.id.text_switcher_activity_registration_extra_info_body);
        applyAnimationOffset(bodySwitcher);
        bodySwitcher.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                return LayoutInflater.from(bodySwitcher.getContext()).inflate(R.layout.text_view_activity_registration_extra_info_body_template, bodySwitcher, false);
            }
        });

        confirmButton = (Button) findViewById(R.id.button_activity_registration_extra_info_button);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The report is posted before RegistrationFlow takes over; this activity does not
                // finish itself here.
                EventBus.getDefault().post(new RFReport(RFReport.Type.EXTRA_INFO_CHECK));
                RegistrationFlow.getInstance(ExtraInfoActivity.this).complete();
            }
        });

        // Each Message is created only when its field is still null, and its text is read through
        // getText below.
        if (titleText == null) {
            titleText = MessageFactory.create(this, R.string.text_registration_extra_info_title);
        }
        if (bodyText == null) {
            bodyText = MessageFactory.create(this, R.string.text_registration_extra_info_body);
        }
        if (confirmButtonText == null) {
            confirmButtonText = MessageFactory.create(this, R.string.text_registration_extra_info_button_confirm);
        }
        // setCurrentText replaces the text without running the fade animations, so the first text
        // appears at once.
        titleSwitcher.setCurrentText(titleText.getText());
        bodySwitcher.setCurrentText(bodyText.getText());
        confirmButton.setText(confirmButtonText.getText());
    }

    @Override
    public void onBackPressed() {
        //intentionally nothing happens - unable to go back
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Posted in onStart rather than onCreate, so the report repeats each time the screen
        // becomes visible again.
        EventBus.getDefault().post(new RFReport(RFReport.Type.EXTRA_INFO_SCREEN));
    }

    @Override
    protected void onStop() {

        super.onStop();
    }

    /**
     * Delays the in-animation by the anim_rotating_strings_ms resource; a switcher with no
     * in-animation is left as it is.
     */
    private void applyAnimationOffset(TextSwitcher switcher) {
        Animation anim = switcher.getInAnimation();
        if (anim != null) {
            anim.setStartOffset(getResources().getInteger(R.integer.anim_rotating_strings_ms));
        }
    }

}
