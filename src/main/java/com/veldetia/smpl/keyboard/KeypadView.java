package com.veldetia.smpl.keyboard;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import bo.com.viva.comptelfwd.smpl.R;

/**
 * Numeric keypad of the registration screens: digits 0-9, erase and continue. Presses go to an
 * OnKeypadListener as codes (0-9 digits, 101 erase, 102 continue) and to a KeypadListener as
 * digit strings and deletes. Without a listener the keypad ignores presses.
 */
public class KeypadView extends LinearLayout
{
	public static final int CODE_ERASE = 101;

	public static final int CODE_CONTINUE = 102;

	/**
	 * Receives every key as a code.
	 */
	public interface OnKeypadListener
	{
		void onKeyPressed(int code);
	}

	/**
	 * Receives digits and erase; continue is not passed on.
	 */
	public interface KeypadListener
	{
		void onKeyPress(String key);

		void onDeletePress();
	}

	private static final int[] DIGIT_IDS = {
			R.id.button_keypad_0, R.id.button_keypad_1, R.id.button_keypad_2, R.id.button_keypad_3,
			R.id.button_keypad_4, R.id.button_keypad_5, R.id.button_keypad_6, R.id.button_keypad_7,
			R.id.button_keypad_8, R.id.button_keypad_9 };

	private final View continueButton;

	private OnKeypadListener onKeypadListener;

	private KeypadListener keypadListener;

	public KeypadView(Context context)
	{
		this(context, null);
	}

	public KeypadView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setOrientation(VERTICAL);
		inflate(context, R.layout.view_keypad, this);

		for (int i = 0; i < DIGIT_IDS.length; ++i) {
			setKey(findViewById(DIGIT_IDS[i]), i);
		}

		setKey(findViewById(R.id.button_keypad_erase), CODE_ERASE);
		continueButton = findViewById(R.id.button_keypad_continue);
		setKey(continueButton, CODE_CONTINUE);
	}

	private void setKey(View key, final int code)
	{
		key.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				press(code);
			}
		});
	}

	private void press(int code)
	{
		if (onKeypadListener != null) {
			onKeypadListener.onKeyPressed(code);
		}

		if (keypadListener != null) {
			if (code >= 0 && code <= 9) {
				keypadListener.onKeyPress(Integer.toString(code));
			} else if (code == CODE_ERASE) {
				keypadListener.onDeletePress();
			}
		}
	}

	/**
	 * Sets the code listener; the continue key is shown, as only this listener receives it.
	 */
	public void setOnKeypadListener(OnKeypadListener listener)
	{
		onKeypadListener = listener;
		continueButton.setVisibility(listener != null ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Sets the digit listener; null makes the keypad ignore presses.
	 */
	public void setOnKeypadListener(KeypadListener listener)
	{
		keypadListener = listener;
	}

	public void setEnableContinue(boolean enable)
	{
		continueButton.setEnabled(enable);
	}
}
