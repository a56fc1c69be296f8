/*
 * Shows the splash layout, makes sure a country is set, then refreshes the stored user or
 * professional and, after a fixed delay, opens UpgradeActivity and closes itself. A stored country
 * skips the lookup; otherwise the lookup either returns one country or a list the user picks from
 * in a dialog. Each country failure shows an error whose dismissal restarts the country step, so
 * the screen stays until a country is set. The profile refresh result is ignored, so both success
 * and failure move on to the timer.
 */
package com.pelmemex.timbrit.ui.splash;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.pelmemex.timbrit.R;
import com.pelmemex.timbrit.models.Country;
import com.pelmemex.timbrit.models.LoopbackClient;
import com.pelmemex.timbrit.models.Professional;
import com.pelmemex.timbrit.models.User;
import com.pelmemex.timbrit.ui.components.TimbritDialog;
import com.pelmemex.timbrit.ui.upgrade.UpgradeActivity;
import com.strongloop.android.loopback.callbacks.ListCallback;
import com.strongloop.android.loopback.callbacks.ObjectCallback;

import java.util.List;

public class SplashActivity extends AppCompatActivity {
	/**
	 * 3000 ms is counted from the end of the profile refresh, not from launch.
	 */
	private static final int AUTO_HIDE_DELAY_MILLIS = 3000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_splash);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// The country comes first; findCurrent then starts the hand-off timer.
		initCountrySelector();
	}

	/**
	 * A chosen or found country is stored through LoopbackClient before findCurrent runs.
	 */
	private void initCountrySelector() {
		Country country = Country.getCurrent();

		if (country != null) {
			findCurrent();
		} else {
			Country.findCurrentCountry(new ObjectCallback<Country>() {
				@Override
				public void onSuccess(Country object) {
					LoopbackClient.getInstance().updateCountry(object);
					findCurrent();
				}

				@Override
				public void onError(Throwable t) {
					showCountryError();
				}
			}, new ListCallback<Country>() {
				@Override
				public void onSuccess(List<Country> objects) {
					TimbritDialog.showCountries(SplashActivity.this, objects, new ObjectCallback<Country>() {
						@Override
						public void onSuccess(Country object) {
							LoopbackClient.getInstance().updateCountry(object);
							findCurrent();
						}

						@Override
						public void onError(Throwable t) {
							showCountryError();
						}
					});
				}

				@Override
				public void onError(Throwable t) {
					showCountryError();
				}
			});
		}
	}

	private void showCountryError() {
		// Dismissing the error retries the whole country step, so repeated failures loop through
		// this dialog.
		TimbritDialog.with(SplashActivity.this).showError(R.string.error_country).setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				initCountrySelector();
			}
		});
	}

	/**
	 * A user is checked before a professional, and at most one is refreshed; both callbacks lead
	 * to the timer, so a failed refresh never blocks the splash.
	 */
	private void findCurrent() {
		if (User.hasCurrent()) {
			User.findCurrent(new ObjectCallback<User>() {
				@Override
				public void onSuccess(User object) {
					startMainActivity();
				}

				@Override
				public void onError(Throwable t) {
					startMainActivity();
				}
			});
		} else if (Professional.hasCurrent()) {
			Professional.findCurrentProfessional(new ObjectCallback<Professional>() {
				@Override
				public void onSuccess(Professional object) {
					startMainActivity();
				}

				@Override
				public void onError(Throwable t) {
					startMainActivity();
				}
			});
		} else {
			startMainActivity();
		}
	}

	// Opens the upgrade screen once the splash delay has passed, even if the wait is interrupted.
	private void startMainActivity() {
		// The wait runs on its own thread so the UI thread is not blocked during the delay.
		Thread timerThread = new Thread() {
			public void run() {
				try {
					sleep(AUTO_HIDE_DELAY_MILLIS);
				} catch (InterruptedException e) {
					e.printStackTrace();
				} finally {
					Intent intent = new Intent(SplashActivity.this, UpgradeActivity.class);
					startActivity(intent);
					// Finishing removes the splash from the back stack, so Back from the next
					// screen does not return here.
					finish();
				}
			}
		};
		timerThread.start();
	}
}
