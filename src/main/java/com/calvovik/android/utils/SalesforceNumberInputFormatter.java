/*
 * Reformats an EditText's number as the user types, given the field's Editable from a text-change
 * callback. The integer part goes through the context's number format from StringUtil. The
 * fractional part is formatted separately with a locale formatter that has grouping off, so typed
 * decimals are kept rather than rounded. It also swaps the key listener so a second decimal
 * separator can't be typed. It then stores the parsed value, writes the text back and shifts the
 * cursor by the change in length.
 */
package com.calvovik.android.utils;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.widget.EditText;

import com.calvovik.android.data.CrashLogger;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;

public class SalesforceNumberInputFormatter {
	private Context mContext;
	private EditText mEditText;
	private BigDecimal mLastValue;
	/**
	 * Created once with the locale current at class load. Parsing returns BigDecimal, so long
	 * fractions keep every digit.
	 */
	private static DecimalFormat sDecimalFormat;
	static {
		sDecimalFormat = (DecimalFormat) NumberFormat.getInstance(StringUtil.getLocale());
		sDecimalFormat.setGroupingUsed(false);
		sDecimalFormat.setParseBigDecimal(true);
	}
	

	public SalesforceNumberInputFormatter(Context context, EditText editText) {
		mEditText = editText;
		mContext = context;
	}

	public BigDecimal getLastValue() {
		return mLastValue;
	}

	public void formatNumberInput(Editable s) {

		if (TextUtils.isEmpty(s)) {
			return;
		}

		int actualLength = s.length();
		int newPos = mEditText.getSelectionEnd();

		DecimalFormatSymbols formatSymbols = DecimalFormatSymbols.getInstance(StringUtil.getLocale());
		char decimalSeparator = formatSymbols.getDecimalSeparator();
		String decimalSeparatorString = null;
		String decimals = null;
		String number = s.toString();

		// check if the user typed the decimal separator yet
		if (number.contains(String.valueOf(decimalSeparator))) {
			// Only the first separator splits. A trailing separator such as "12." leaves decimals
			// null, and the separator alone is appended back.
			int decimalPosition = number.indexOf(decimalSeparator);
			decimalSeparatorString = String.valueOf(decimalSeparator);
			if ((decimalPosition + 1) < number.length()) {
				decimals = number.substring(decimalPosition + 1);
			}
			number = number.substring(0, decimalPosition);
			// Once a separator is present only digits are accepted; without one the separator is
			// also allowed.
			mEditText.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
		} else {
			mEditText.setKeyListener(DigitsKeyListener.getInstance("0123456789" + decimalSeparator));
		}

		try {
			BigDecimal parsedNumber = (BigDecimal) StringUtil.getSalesforceNumberFormat(mContext).parse(number);
			String formattedNumber = StringUtil.getSalesforceNumberFormat(mContext).format(parsedNumber);

			if (!TextUtils.isEmpty(decimalSeparatorString)) {
				// user had typed decimal separator already
				// we can't just format the entire number since rounding of decimals happen by default
				// add the decimal separator
				formattedNumber += decimalSeparatorString;
				if (!TextUtils.isEmpty(decimals)) {
					BigDecimal parsedDecimals = (BigDecimal) sDecimalFormat.parse(decimals);
					String formattedDecimals = sDecimalFormat.format(parsedDecimals);
					// Parsing "05" gives 5, which formats as "5". The pattern %01d%s then prints 0
					// before it, restoring "05"; "00" is restored the same way.
					if (formattedDecimals.length() < decimals.length()) {
						// add back the 0's that were eaten
						formattedDecimals = String.format(StringUtil.getLocale(), "%0" + (decimals.length() - formattedDecimals.length()) + "d%s", 0, formattedDecimals);
					}
					formattedNumber += formattedDecimals;
				}
			}

			BigDecimal newValue = (BigDecimal) StringUtil.getSalesforceNumberFormat(mContext).parse(formattedNumber);
			mLastValue = newValue;
			// On a parse failure this line is skipped, so the field keeps the typed text and the
			// last value stays as it was.
			mEditText.setText(formattedNumber);
		} catch (ParseException e) {

			CrashLogger.log("Error formatting number with locale " + StringUtil.getLocale() + " " + s.toString());
			CrashLogger.reportException(e);
			Log.e("SFNumberInputFormatter", "error in parsing decimal format", e);
		}

		// If formatting turns "1234" into "1,234" with the cursor at 4, the length grows by one
		// and the cursor moves to 5. The result is clamped at 0.
		newPos += mEditText.getText().length() - actualLength;
		newPos = Math.max(newPos, 0);
		mEditText.setSelection(newPos);
	}
}
