/*
 * Decides when to ask for an app rating and runs the prompt flow, keeping its state in shared
 * preferences: a launch date, a launch count and a last-rated timestamp. appLaunched counts calls
 * outside the 120-day quiet period after a rating or refusal. It prompts only from the main or
 * launcher activity, once ten days have passed since the stored launch date and the count has
 * reached ten. Rate and refusal restart all three values, while remind-later and cancel only move
 * the launch date.
 */
package com.calvovik.android.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.calvovik.android.R;
import com.calvovik.android.crm.LauncherActivity;
import com.calvovik.android.crm.MainActivity;
import com.calvovik.android.crm.prefs.RIQDefaultSharedPreferences;
import com.calvovik.android.ui.RIQTextView;
import com.calvovik.tracking.TrackingClient;

public class RateApp {

	private static final long RATE_APP_LAUNCH_THRESHOLD = 10 * DateUtils.DAY_IN_MILLIS;
	private static final int RATE_APP_LAUNCH_COUNT = 10;
	/**
	 * Rating or refusing on day 0 stops counting and prompts until day 120.
	 */
	private static final long RATE_REMIND_INTERVAL = 120 * DateUtils.DAY_IN_MILLIS;

	public interface Listener {
		void showRateAppWarningMessage(String warningMsg, int colorId);
	}

	public static void appLaunched(final Activity activity, final Listener listener) {

		RIQDefaultSharedPreferences prefs = RIQDefaultSharedPreferences.getInstance(activity);

		long now = System.currentTimeMillis();

		// If the user has recently rated the app, don't show rate app.
		long lastRated = prefs.getRateAppLastRatedTimestamp();
		if (now - lastRated < RATE_REMIND_INTERVAL) {
			return;
		}

		long launchDate = prefs.getRateAppLaunchDate();
		// Zero means no date was stored yet, so the first counted launch starts the ten-day
		// window.
		if (launchDate == 0) {
			launchDate = now;
			prefs.updateRateAppLaunchDate(launchDate);
		}

		int launchCount = prefs.getRateAppLaunchCount();
		launchCount++;
		prefs.updateRateAppLaunchCount(launchCount);

		boolean isMainActivity = activity.getClass().equals(MainActivity.class);
		boolean isLauncherActivity = activity.getClass().equals(LauncherActivity.class);
		// The count is saved before this check, so launches of other activities still count toward
		// ten.
		if (!(isMainActivity || isLauncherActivity)) {
			return;
		}

		// For example, count 12 on day 9 shows nothing, while on day 10 it prompts. Only the
		// launch date moves, so the next prompt needs another ten days but no new launches.
		if (now - launchDate >= RATE_APP_LAUNCH_THRESHOLD && launchCount >= RATE_APP_LAUNCH_COUNT) {
			// Reset last launch date to now
			remindLater(activity);

			showEnjoyingDialog(activity, listener);
		}
	}

	/**
	 * Public, so callers can show it directly without the thresholds. Answering no counts as a
	 * refusal and starts the 120-day quiet period.
	 */
	public static void showEnjoyingDialog(final Activity activity, final Listener listener) {
		new AlertDialog.Builder(activity).setTitle(R.string.rate_app_enjoying_inbox).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				TrackingClient.logClick("enjoy_app_yes", "RateApp");
				showRateAppDialog(activity, listener);
			}
		}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				TrackingClient.logClick("enjoy_app_no", "RateApp");
				dontRateApp(activity);
				FeedbackUtil.sendFeedback(activity, "inbox-feedback@mail.example");
			}
		}).show();
	}

	/**
	 * Buttons are wired in onShow because findViewById on the dialog finds the inflated content
	 * only once it is shown. Any button missing from the layout is skipped. Back or outside-touch
	 * cancel acts as remind later, while dismiss() after a button press does not trigger the
	 * cancel listener.
	 */
	@SuppressLint("InflateParams")
	private static void showRateAppDialog(final Activity activity, final Listener listener) {
		// Use a dummy view so the default title doesn't render
		View title = new View(activity);
		title.setVisibility(View.GONE);

		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View content = inflater.inflate(R.layout.dialog_rate_app, null, false);

		final AlertDialog alertDialog = new AlertDialog.Builder(activity).setCustomTitle(title).setView(content).create();

		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				TrackingClient.logClick("rate_app_cancel", "RateApp");
				remindLater(activity);
			}
		});

		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			public void onShow(final DialogInterface dialog) {

				RIQTextView rateBtn = (RIQTextView) alertDialog.findViewById(R.id.rate_button);
				if (rateBtn != null) {
					rateBtn.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							TrackingClient.logClick("rate_app", "RateApp");
							try {
								// If no app handles the market link, the exception is thrown
								// before preferences are reset, so they stay unchanged and the
								// listener shows a warning. The dialog is dismissed either way.
								rateApp(activity);
							} catch (ActivityNotFoundException e) {
								if (listener != null) {
									listener.showRateAppWarningMessage(activity.getString(R.string.rate_app_warning_message_install_play_service), R.color.coral_minus1);
								}
							}
							alertDialog.dismiss();
						}
					});
				}

				RIQTextView remindLaterBtn = (RIQTextView) alertDialog.findViewById(R.id.remind_later_button);
				if (remindLaterBtn != null) {
					remindLaterBtn.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							TrackingClient.logClick("remind_later", "RateApp");
							remindLater(activity);
							alertDialog.dismiss();
						}
					});
				}

				RIQTextView noThanksBtn = (RIQTextView) alertDialog.findViewById(R.id.no_thanks_button);
				if (noThanksBtn != null) {
					noThanksBtn.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							TrackingClient.logClick("dont_rate_app", "RateApp");
							dontRateApp(activity);
							alertDialog.dismiss();
						}
					});
				}
			}
		});
		alertDialog.show();
	}

	private static void rateApp(Context context) {
		Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		context.startActivity(goToMarket);

		// Reset rate app last rate timestamp
		resetRateAppPreferences(context);
	}

	/**
	 * Leaves the count untouched, so only the ten-day date window delays the next prompt.
	 */
	private static void remindLater(Context context) {
		long now = System.currentTimeMillis();
		RIQDefaultSharedPreferences.getInstance(context).updateRateAppLaunchDate(now);
	}

	private static void dontRateApp(Context context) {
		resetRateAppPreferences(context);
	}

	private static void resetRateAppPreferences(Context context) {
		long now = System.currentTimeMillis();

		RIQDefaultSharedPreferences prefs = RIQDefaultSharedPreferences.getInstance(context);
		prefs.updateRateAppLastRatedTimestamp(now);
		prefs.updateRateAppLaunchDate(now);
		// The count restarts at 1, not 0.
		prefs.updateRateAppLaunchCount(1);
	}
}
