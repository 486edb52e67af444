/*
 * Formats relative times, dates, times, numbers and currency prefixes using locale and currency
 * settings read from RIQDefaultSharedPreferences. Each formatter getter builds its result on first
 * call and caches it in a static field; later calls return that cached object. When no locale info
 * is stored, the getters fall back to the device default locale and fixed US-style patterns. The
 * two reset methods null the caches so the next call rebuilds from the current preferences. The
 * file also has small helpers for picking and joining non-empty strings.
 */
package com.calvovik.android.utils;

import android.content.Context;
import android.text.TextUtils;

import com.calvovik.android.crm.prefs.RIQDefaultSharedPreferences;
import com.calvovik.crmprovider.dto.client.CrmUserCurrencyInfoDTO;
import com.calvovik.crmprovider.dto.client.LocaleInformationDTO;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class StringUtil {

	/**
	 * Lazily filled caches; null means "not built yet". sLocale can stay null even after
	 * initialization, and getLocale then falls back to the device default.
	 */
	private static DecimalFormat sSalesforceNumberFormat;
	private static DateFormat sDateFormat;
	private static DateFormat sTimeFormat;
	private static DateFormat sDateTimeFormat;
	private static Locale sLocale;
	private static boolean sIsOrgMultiCurrency;
	private static String sCurrencySymbol;
	private static LocaleInformationDTO sLocaleInformation;
	private static RIQDefaultSharedPreferences sSharedPrefs;

	public static String timestampToRelativeTime(final long now,
			final long timestamp) {
		// Integer division truncates to whole minutes, so a future timestamp gives a negative
		// count and returns "<1m". Example: 90 minutes gives "1h"; 10 days is 14400 minutes, which
		// is under 43200, so 14400 / 10080 gives "1w".
		final long minutes = (now - timestamp) / 60000;
		if (minutes < 1) {
			return "<1m";
		}

		if (minutes < 60) {
			return minutes + "m";
		}

		if (minutes < 24 * 60) {
			return (minutes / 60) + "h";
		}

		if (minutes < 7 * 24 * 60) {
			return (minutes / (24 * 60)) + "d";
		}

		if (minutes < 30 * 24 * 60) { // yes, this is not always true. yes, I'm
										// sorry.
			return (minutes / (7 * 24 * 60)) + "w";
		}

		// A month is counted as 30 days, so 45 days gives "1mo".
		return (minutes / (30 * 24 * 60)) + "mo";
	}

	/**
	 * The pattern comes from the stored locale info; if it fails to load, the fixed pattern is
	 * cached and used until resetLocalizationStaticVariables is called.
	 */
	public static DateFormat getDateFormat(final Context context) {
		if (sDateFormat == null) {
			if (sLocaleInformation == null) {
				initializeLocale(context);
			}
			// Both values are needed. If locale info exists but its country code is empty or
			// matches no available locale, sLocale is null and the fixed pattern is used.
			if (sLocaleInformation != null && sLocale != null) {
				sDateFormat = new SimpleDateFormat(
						sLocaleInformation.getDateFormat(), sLocale);
			} else {
				sDateFormat = new SimpleDateFormat("M/dd/yyyy",
						Locale.getDefault());
			}
		}
		return sDateFormat;
	}

	public static DateFormat getDateTimeFormat(final Context context) {
		if (sDateTimeFormat == null) {
			if (sLocaleInformation == null) {
				initializeLocale(context);
			}
			if (sLocaleInformation != null && sLocale != null) {
				sDateTimeFormat = new SimpleDateFormat(
						sLocaleInformation.getDateTimeformat(), sLocale);
			} else {
				sDateTimeFormat = new SimpleDateFormat("M/dd/yyyy h:mm a",
						Locale.getDefault());
			}
		}
		return sDateTimeFormat;
	}

	public static DateFormat getTimeFormat(final Context context) {
		if (sTimeFormat == null) {
			if (sLocaleInformation == null) {
				initializeLocale(context);
			}
			if (sLocaleInformation != null && sLocale != null) {
				sTimeFormat = new SimpleDateFormat(
						sLocaleInformation.getTimeFormat(), sLocale);
			} else {
				sTimeFormat = new SimpleDateFormat("h:mm a", Locale.getDefault());
			}
		}
		return sTimeFormat;
	}

	/**
	 * Builds a DecimalFormat for the cached locale, then overrides its separators with those found
	 * in the org's number pattern, with up to 18 fraction digits and BigDecimal parsing.
	 */
	public static DecimalFormat getSalesforceNumberFormat(final Context context) {
		if (sSalesforceNumberFormat == null) {
			if (sLocaleInformation == null) {
				initializeLocale(context);
			}
			sSalesforceNumberFormat = (DecimalFormat) NumberFormat
					.getNumberInstance(sLocale == null ? Locale.getDefault()
							: sLocale);
			// Example: the pattern "#,##0.###" yields ',' as the grouping separator and '.' as the
			// decimal separator.
			if (sLocaleInformation != null
					&& sLocaleInformation.getNumberFormat() != null) {
				final DecimalFormatSymbols decimalFormatSymbols = sSalesforceNumberFormat
						.getDecimalFormatSymbols();
				final char decimalSeparator = getDecimalSeparator(sLocaleInformation
						.getNumberFormat());
				final char groupingSeparator = getGroupingSeparator(sLocaleInformation
						.getNumberFormat());
				// '\0' means no separator was found, so the locale's own decimal separator is
				// kept.
				if (decimalSeparator != '\0') {
					decimalFormatSymbols.setDecimalSeparator(decimalSeparator);
				}
				if (groupingSeparator != '\0') {
					decimalFormatSymbols
							.setGroupingSeparator(groupingSeparator);
					sSalesforceNumberFormat.setGroupingUsed(true);
				} else {
					// A pattern with no separator between two '#' turns grouping off entirely.
					sSalesforceNumberFormat.setGroupingUsed(false);
				}
				sSalesforceNumberFormat
						.setDecimalFormatSymbols(decimalFormatSymbols);
			}

			// default will be 3 in java, allow up to 18
			sSalesforceNumberFormat.setMaximumFractionDigits(18);

			// this causes parse to get parseBigDecimal if it is appropriate. we
			// should always use parse
			sSalesforceNumberFormat.setParseBigDecimal(true);
		}
		return sSalesforceNumberFormat;
	}

	/**
	 * Returns the ISO-style code plus a space for multi-currency orgs (e.g. "EUR "), otherwise the
	 * cached symbol. The symbol can be null when no currency info is stored; in that case the
	 * preferences are re-read on every call.
	 */
	public static String getCurrencyPrefix(final Context context,
			final String code) {
		if (sCurrencySymbol == null) {
			if (sSharedPrefs == null) {
				sSharedPrefs = RIQDefaultSharedPreferences.getInstance(context);
			}
			final CrmUserCurrencyInfoDTO info = sSharedPrefs
					.getMultiCurrencyInfo();
			if (info != null) {
				sIsOrgMultiCurrency = info.isOrganizationMultiCurrency();
				sCurrencySymbol = info.getCurrencySymbol();
			}
		}
		return sIsOrgMultiCurrency ? code + " " : sCurrencySymbol;
	}

	private static void initializeLocale(final Context context) {
		// Always re-fetches the preferences instance, replacing any instance already cached by
		// getCurrencyPrefix.
		sSharedPrefs = RIQDefaultSharedPreferences.getInstance(context);
		sLocaleInformation = sSharedPrefs.getLocaleInfo();
		if (sLocaleInformation != null) {
			// The country code field is treated as an underscore-separated locale string such as
			// "en_GB".
			final String countryCode = sLocaleInformation.getCountryCode();
			if (!TextUtils.isEmpty(countryCode)) {
				sLocale = getLocaleFromString(countryCode);
			}
		}
	}

	/**
	 * Narrows the available locales by language, then country, then variant, returning as soon as
	 * exactly one candidate remains. When a step leaves no match, the device default is returned
	 * if it agrees on the fields compared so far; otherwise the first candidate from the previous
	 * step is returned. Example: "en_GB" first keeps all English locales, and the country filter
	 * then leaves just en_GB. Returns null only when no locale has the language.
	 */
	private static Locale getLocaleFromString(final String localeString) {
		final String[] locales = localeString.split("_");
		String language = null;
		String country = null;
		String variant = null;
		if (locales.length > 2) {
			language = locales[0];
			country = locales[1];
			variant = locales[2];
		} else if (locales.length > 1) {
			language = locales[0];
			country = locales[1];
		} else {
			language = locales[0];
		}
		final List<Locale> localeList = new ArrayList<Locale>();
		for (final Locale l : Locale.getAvailableLocales()) {
			if (TextUtils.equals(language, l.getLanguage())) {
				localeList.add(l);
			}
		}
		if (localeList.isEmpty()) {
      // default
			return null;
		}
		if (localeList.size() == 1) {
			return localeList.get(0);
		}
		final List<Locale> localeCountryList = new ArrayList<Locale>();
		for (final Locale l : localeList) {
			if (TextUtils.equals(country, l.getCountry())) {
				localeCountryList.add(l);
			}
		}
		if (localeCountryList.isEmpty()) {
			if (TextUtils.equals(Locale.getDefault().getLanguage(), language)) {
        // default
				return Locale.getDefault();
			} else {
        // since we already know the languages are the same, this is ok
				return localeList.get(0);
			}
		}
		if (localeCountryList.size() == 1) {
			return localeCountryList.get(0);
		}
		final List<Locale> localeVariantList = new ArrayList<Locale>();
		for (final Locale l : localeCountryList) {
			if (TextUtils.equals(variant, l.getVariant())) {
				localeVariantList.add(l);
			}
		}
		if (localeVariantList.isEmpty()) {
			if (TextUtils.equals(Locale.getDefault().getLanguage(), language)
					&& TextUtils.equals(Locale.getDefault().getCountry(),
							country)) {
        // default
				return Locale.getDefault();
			} else {
        // since we already know the languages and countries are the same,
        // this is ok
				return localeCountryList.get(0);
			}
		}
		return localeVariantList.get(0);
	}

	/**
	 * Currency fields are left alone; clear those with resetCurrencyStaticVariables.
	 */
	public static void resetLocalizationStaticVariables() {
		sLocale = null;
		sSalesforceNumberFormat = null;
		sDateFormat = null;
		sTimeFormat = null;
		sDateTimeFormat = null;
		sLocaleInformation = null;
		sSharedPrefs = null;
	}

	public static void resetCurrencyStaticVariables() {
		sIsOrgMultiCurrency = false;
		sCurrencySymbol = null;
	}

	public static Locale getLocale() {
		return sLocale == null ? Locale.getDefault() : sLocale;
	}

	/**
	 * Returns the first non-'#' character that sits between two '#' characters. Patterns shorter
	 * than three characters return '\0'.
	 */
	private static char getGroupingSeparator(final String format) {
		for (int i = 1; i < format.length() - 1; i++) {
			if (format.charAt(i) != '#' && format.charAt(i - 1) == '#'
					&& format.charAt(i + 1) == '#') {
				return format.charAt(i);
			}
		}
		return '\0';
	}

	/**
	 * Returns the first non-'#' character that follows a non-'#' and precedes a '#'. This is how
	 * '.' in "#,##0.###" is found, while a separator between two '#' is skipped.
	 */
	private static char getDecimalSeparator(final String format) {
		for (int i = 1; i < format.length() - 1; i++) {
			if (format.charAt(i) != '#' && format.charAt(i - 1) != '#'
					&& format.charAt(i + 1) == '#') {
				return format.charAt(i);
			}
		}
		return '\0';
	}

	/**
	 * Skips null and empty entries and puts the separator only between kept ones. Example: (", ",
	 * "", "a", null, "b") gives "a, b", and all-empty input gives "".
	 */
	public static String concatNonEmptyWithSeparator(final String separator,
			final String... strings) {
		final StringBuilder sb = new StringBuilder();
		for (final String one : strings) {
			if (!TextUtils.isEmpty(one)) {
				if (sb.length() > 0) {
					sb.append(separator);
				}
				sb.append(one);
			}
		}
		return sb.toString();
	}

	public static String firstNonEmpty(final String... strings) {
		for (final String one : strings) {
			if (!TextUtils.isEmpty(one)) {
				return one;
			}
		}

		// Returned when there are no arguments or every argument is null or empty.
		return null;
	}

	public static String nullToEmpty(final String string) {
		return (string == null) ? "" : string;
	}
}
