package ua.lorletor.kassir.utils;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Pattern;

/**
 * Lets through a number with at most the given digits before and after the point.
 */
public class DecimalDigitsInputFilter implements InputFilter {

	private final Pattern mPattern;

	public DecimalDigitsInputFilter(int digitsBefore, int digitsAfter) {
		mPattern = Pattern.compile("-?[0-9]{0," + digitsBefore + "}(\\.[0-9]{0," + digitsAfter + "})?");
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
				+ dest.subSequence(dend, dest.length());
		return mPattern.matcher(result).matches() ? null : "";
	}
}
