/*
 * Shows the status of the first challenge the server returns and lets the user accept it. Each
 * resume calls refreshViews. Outside a fixed calendar window it marks the challenge expired.
 * Inside the window it fetches the challenge list and sets the accepted label, the accept button
 * and the secondary message from the first challenge's status. The accept button sends
 * currentChallengeId to the server and switches the same three views to the accepted state, or
 * back on failure. The challenges field is kept between loads, so only the first load shows a
 * progress dialog.
 */
package com.ixvorix.pacer.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixvorix.pacer.R;
import com.ixvorix.pacer.model.Challenge;
import com.ixvorix.pacer.networking.ChallengesResponse;
import com.ixvorix.pacer.networking.OnWebApiListener;
import com.ixvorix.pacer.networking.PacerAPI;
import com.ixvorix.pacer.utils.MyLog;
import com.ixvorix.pacer.utils.Utilities;

import java.io.IOException;
import java.util.Calendar;
import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;

public class ChallengesActivity extends BaseActivity implements View.OnClickListener
{

	private Button btnAccept;
	private TextView tvChallengeAccepted, tvSecondaryMessage;
	/**
	 * Sent by the accept button; a null or empty value stops the request before any dialog opens.
	 */
	String currentChallengeId = "1";
	/**
	 * Null until the first successful parse; later resumes keep the old list while a new request
	 * runs.
	 */
	private List<Challenge> challenges;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_challenges);
		initViews();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Refreshing here rather than in onCreate reloads the status every time the screen comes
		// back to the front, for example after another activity closes.
		refreshViews();

	}

	private void refreshViews()
	{
		if (Calendar.getInstance().get(Calendar.YEAR) == 2014 && Calendar.getInstance().get(Calendar.MONTH) == Calendar.APRIL && Calendar.getInstance().get(Calendar.DAY_OF_MONTH) <= 21)
		{
			// Integer division of the day of month by 7 counts whole weeks gone. Day 10 gives 3 -
			// 1 = 2 ("Ends in 2 weeks"); day 21 gives 3 - 3 = 0, so "Ends this week".
			int weeksRemaining = 3 - Calendar.getInstance().get(Calendar.DAY_OF_MONTH) / 7;
			((TextView) findViewById(R.id.item_dashboard_tv_line2)).setText(weeksRemaining > 0 ? String.format("Ends in %d weeks", weeksRemaining) : "Ends this week");

			if (!Utilities.isNetworkConnected(this))
			{
				toast("You are not connected to the internet");
				finish();
			}
			else
			{
				final AlertDialog dialog = getProgressDialog();
				// Only the first load, with no list yet, blocks the screen with the dialog; later
				// refreshes run behind the views already shown.
				if (challenges == null)
					dialog.show();

				PacerAPI.getAllChallenges(this, new OnWebApiListener()
				{
					@Override
					public void onSuccess(Object response, String data)
					{
						// The dialog is hidden before parsing; a parse failure in the catch below
						// is handled as a failed load.
						hideAlertDialog(dialog);
						ObjectMapper mapper = new ObjectMapper();
						try
						{
							ChallengesResponse challengesResponse = mapper.readValue(data, ChallengesResponse.class);
							if (challengesResponse != null)
							{
								challenges = challengesResponse.response_data;

								// A response without response_data leaves the views hidden as
								// initViews set them, with the dialog already closed. Otherwise
								// the view changes are posted through runOnUiThread, since views
								// may only be changed on the main thread.
								if (challenges != null)
									runOnUiThread(new Runnable()
									{
										@Override
										public void run()
										{
											if (challenges.size() > 0)
											{
												Challenge challenge = challenges.get(0);
												// Status 0 offers the accept button and 1 shows the
												// accepted label. Status 2 shows "Completed" with
												// the completion text, and 3 relabels the button
												// "Retry" with an expiry message. Any other value
												// leaves the views unchanged.
												switch (challenge.status)
												{
												case 0:
													tvChallengeAccepted.setVisibility(View.GONE);
													btnAccept.setVisibility(View.VISIBLE);
													tvSecondaryMessage.setVisibility(View.VISIBLE);
													break;
												case 1:
													tvChallengeAccepted.setVisibility(View.VISIBLE);
													btnAccept.setVisibility(View.GONE);
													tvSecondaryMessage.setVisibility(View.INVISIBLE);
													break;
												case 2:
													tvChallengeAccepted.setText("Completed");
													tvChallengeAccepted.setVisibility(View.VISIBLE);
													btnAccept.setVisibility(View.GONE);
													((TextView) findViewById(R.id.item_dashboard_tv_line3)).setText(getString(R.string.challenge_complete_text));
													tvSecondaryMessage.setVisibility(View.INVISIBLE);
													break;
												case 3:
													tvChallengeAccepted.setVisibility(View.GONE);
													btnAccept.setText("Retry");
													btnAccept.setVisibility(View.VISIBLE);
													tvSecondaryMessage.setText("Oops, the challenge has expired. But you can always try again!");
													tvSecondaryMessage.setVisibility(View.VISIBLE);
													break;
												}

											}
											else
											{
												// An empty list closes the screen after the toast.
												toast("No challenges available at the moment.");
												finish();
											}
										}
									});
							}
						}
						catch (IOException e)
						{
							e.printStackTrace();
							onFailed(e.getMessage());
						}
					}

					@Override
					public void onFailed(String errorMsg)
					{
						hideAlertDialog(dialog);
						toast("Challenges loading failed");
						ChallengesActivity.this.finish();
						MyLog.e("ChallengesActivity", errorMsg);
					}
				});
			}
		}
		else
		{
			// Outside the window no request is made and only the "Expired" label stays visible.
			tvChallengeAccepted.setText("Expired");
			tvChallengeAccepted.setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.item_dashboard_tv_line2)).setVisibility(View.INVISIBLE);
			btnAccept.setVisibility(View.GONE);
			tvSecondaryMessage.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected void initViews()
	{
		super.initViews();
		btnAccept = (Button) findViewById(R.id.challenge_btn_accept);
		btnAccept.setOnClickListener(this);
		tvChallengeAccepted = (TextView) findViewById(R.id.challenge_tv_accepted);
		tvSecondaryMessage = (TextView) findViewById(R.id.challenges_tv_stock);
		
		// All three views start hidden, so nothing can be tapped until refreshViews has chosen a
		// state.
		tvChallengeAccepted.setVisibility(View.GONE);
		btnAccept.setVisibility(View.INVISIBLE);
		tvSecondaryMessage.setVisibility(View.INVISIBLE);

	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
		case R.id.challenge_btn_accept:
			if (currentChallengeId == null || currentChallengeId.equalsIgnoreCase(""))
			{
				toast("Please check your internet connection");
				break;
			}
			final AlertDialog dialog = showProgressDialog();

			PacerAPI.acceptChallenge(this, currentChallengeId, new OnWebApiListener()
			{

				@Override
				public void onSuccess(Object response, String data)
				{
					hideAlertDialog(dialog);
					runOnUiThread(new Runnable()
					{

						@Override
						public void run()
						{
							tvChallengeAccepted.setVisibility(View.VISIBLE);
							btnAccept.setVisibility(View.GONE);
							tvSecondaryMessage.setVisibility(View.INVISIBLE);
						}
					});

				}

				@Override
				public void onFailed(String errorMsg)
				{
					hideAlertDialog(dialog);
					MyLog.e("ChallengesActivity", errorMsg);
					runOnUiThread(new Runnable()
					{

						@Override
						public void run()
						{
							// A failed accept restores the not-yet-accepted state, so the user can
							// tap again.
							tvChallengeAccepted.setVisibility(View.GONE);
							btnAccept.setVisibility(View.VISIBLE);
							tvSecondaryMessage.setVisibility(View.VISIBLE);
							hideAlertDialog(dialog);
							toast("Challenges loading failed");
						}
					});

				}
			});
			break;
		}
	}

}
