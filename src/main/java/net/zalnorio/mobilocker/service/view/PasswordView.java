package net.zalnorio.mobilocker.service.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import net.zalnorio.mobilocker.R;

/**
 * The number keypad of the password lock screen (layout view_lock_number): digit keys, a back key
 * that removes the last digit (a long press clears all) and an OK key. It keeps the digits typed
 * and tells its OnNumberListener about each key.
 */
public class PasswordView extends LinearLayout {

    public interface OnNumberListener {
        void onStart();

        void onOkButton();

        void onOkButtonLong();

        void onBackButton();

        void onBackButtonLong();

        void onNumberButton(String entered);
    }

    /**
     * The position in this array is the digit the key types, so NUMBER_IDS[7] types "7".
     */
    private static final int[] NUMBER_IDS = {
            R.id.password_button_0, R.id.password_button_1, R.id.password_button_2,
            R.id.password_button_3, R.id.password_button_4, R.id.password_button_5,
            R.id.password_button_6, R.id.password_button_7, R.id.password_button_8,
            R.id.password_button_9
    };

    private final StringBuilder password = new StringBuilder();
    private OnNumberListener listener;
    private boolean tactileFeedback;
    private boolean buttonsSwitched;
    private Button okButton;
    private Button backButton;
    private float fingerDistance;
    private float lastX;
    private float lastY;

    public PasswordView(Context context) {
        super(context);
    }

    public PasswordView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < NUMBER_IDS.length; i++) {
            final String digit = String.valueOf(i);
            findViewById(NUMBER_IDS[i]).setOnClickListener(v -> onNumber(v, digit));
        }
        okButton = findViewById(R.id.password_button_ok);
        backButton = findViewById(R.id.password_button_back);

        // OK leaves the digits unchanged. The listener decides what to do with them.
        okButton.setOnClickListener(v -> {
            feedback(v);
            if (listener != null) listener.onOkButton();
        });
        okButton.setOnLongClickListener(v -> {
            feedback(v);
            if (listener != null) listener.onOkButtonLong();
            return true;
        });
        backButton.setOnClickListener(v -> {
            feedback(v);
            // On an empty entry, back changes nothing but still tells the listener.
            if (password.length() > 0) {
                password.setLength(password.length() - 1);
            }
            if (listener != null) listener.onBackButton();
        });
        backButton.setOnLongClickListener(v -> {
            feedback(v);
            // The digits are cleared before the listener is told, so getPassword() inside
            // onBackButtonLong returns "".
            clearPassword();
            if (listener != null) listener.onBackButtonLong();
            return true;
        });
    }

    private void onNumber(View key, String digit) {
        feedback(key);
        password.append(digit);
        // The listener gets everything typed so far, not only the new digit.
        if (listener != null) listener.onNumberButton(getPassword());
    }

    private void feedback(View key) {
        if (tactileFeedback) {
            key.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
    }

    /**
     * Tells the listener when a finger goes down and adds up how far fingers moved.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Handled in dispatchTouchEvent, so touches are seen even when a key consumes them.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                if (listener != null) listener.onStart();
                break;
            case MotionEvent.ACTION_MOVE:
                // fingerDistance is only ever added to, so it sums the movement of every gesture
                // on this view.
                fingerDistance += (float) Math.hypot(event.getX() - lastX, event.getY() - lastY);
                lastX = event.getX();
                lastY = event.getY();
                break;
            default:
                break;
        }
        // The event is still passed on, so the keys receive their clicks.
        return super.dispatchTouchEvent(event);
    }

    public void setListener(OnNumberListener listener) {
        this.listener = listener;
    }

    public String getPassword() {
        return password.toString();
    }

    /**
     * null leaves the entry empty.
     */
    public void setPassword(String value) {
        password.setLength(0);
        if (value != null) {
            password.append(value);
        }
    }

    public void clearPassword() {
        password.setLength(0);
    }

    public float getFingerDistance() {
        return fingerDistance;
    }

    public void setOkButtonVisibility(int visibility) {
        // Needs onFinishInflate to have run first, since okButton is null until then.
        okButton.setVisibility(visibility);
    }

    public void setTactileFeedbackEnabled(boolean enabled) {
        tactileFeedback = enabled;
    }

    /**
     * Puts the OK key where the back key is and the other way round.
     */
    public void setSwitchButtons(boolean switched) {
        // Calling again with the same value does nothing, so the keys are not swapped back.
        if (switched == buttonsSwitched) {
            return;
        }
        buttonsSwitched = switched;
        ViewGroup row = (ViewGroup) okButton.getParent();
        int okIndex = row.indexOfChild(okButton);
        int backIndex = row.indexOfChild(backButton);
        row.removeView(okButton);
        row.removeView(backButton);
        // Both keys must share one parent. The lower index is filled first so that the higher
        // index still points to the right slot. For example, in [OK, 0, back] removing both leaves
        // [0], then [back, 0], then [back, 0, OK].
        if (okIndex < backIndex) {
            row.addView(backButton, okIndex);
            row.addView(okButton, backIndex);
        } else {
            row.addView(okButton, backIndex);
            row.addView(backButton, okIndex);
        }
    }
}
