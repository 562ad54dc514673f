/*
 * Gives subclass screens Facebook, Twitter and email sharing through a SharingHelper, whose
 * outcomes arrive in the OnSharingHelperResult callbacks. A Facebook post needs an open session
 * and a network connection. Otherwise the message is kept and the user is offered to link
 * Facebook. After linking, the post dialog is shown again with the kept message.
 */
package com.ixvorix.pacer.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.ixvorix.pacer.networking.SharingHelper;
import com.ixvorix.pacer.utils.Utilities;
import com.facebook.Session;
import com.facebook.SessionState;

/**
 * Base Activity for sharing on Facebook and Twitter.
 */
public abstract class SocialSharingActivity extends BaseActivity implements
		SharingHelper.OnSharingHelperResult {

	/**
	 * Request code handed to the helper for Twitter; a RESULT_OK under it shows the success toast.
	 * It must fit in 16 bits, as FragmentActivity refuses larger request codes.
	 */
	private static final int CODE_SHARE_TWITTER = 39239;
	private SharingHelper sharingHelper;
	/**
	 * Request code for FacebookAttachActivity; RESULT_OK retries the post with pendingMessage.
	 */
	private static final int CODE_AUTHORIZE_FACEBOOK = 32381;

	private String pendingMessage;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created in onCreate, so the share methods rely on onCreate having run first.
		sharingHelper = new SharingHelper(this, this);
	}

	protected void shareOnTwitter(final String message) {

		sharingHelper.publishStoryOnTwitter(message, CODE_SHARE_TWITTER);
	}

	protected void showFacebookPostDialog(final String message) {
		// Without an open session or a connection no post dialog appears; the message is saved and
		// the link prompt is shown instead.
		if (Session.getActiveSession() != null
				&& Session.getActiveSession().getState() == SessionState.OPENED
				&& Utilities.isNetworkConnected(SocialSharingActivity.this)) {

			new AlertDialog.Builder(this).setTitle("Post to facebook")
					.setMessage(message)
					.setPositiveButton("Post", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(final DialogInterface dialog,
								final int which) {
							sharingHelper
									.publishStoryOnFacebook(
											message,
											"http://www.app.example/share/ic_share.png",
											"http://bit.ly/ExampleApp");
							toast("Publishing feed on Facebook");
						}
					}).setNegativeButton("Cancel", null).show();
		} else {
			// remember the message so it can be posted once facebook is linked
			this.pendingMessage = message;
			onFacebookNullSession();

		}

	}

	/**
	 * Opens a chooser of email apps through a mailto Uri with no recipient, filling in subject and
	 * body.
	 */
	protected void sendEmail(String subject, String body) {
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
				"mailto", "", null));
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(Intent.EXTRA_TEXT, body);
		startActivity(Intent.createChooser(emailIntent, "Send Email"));
	}

	@Override
	public void onFacebookShareSuccess(final String postId) {
		toast("Shared on facebook successfully!");
	}

	@Override
	public void onFacebookNullSession() {
		toast("You don't seem to have logged in with facebook.");
		new AlertDialog.Builder(this)
				.setTitle("Not logged in with facebook")
				.setMessage(
						"You don't seem to have logged in with facebook, do you want to link your Allianz Pacer account with Facebook?")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(final DialogInterface dialog,
							final int which) {
						dialog.dismiss();
						// Linking runs as a separate screen whose result comes back under
						// CODE_AUTHORIZE_FACEBOOK.
						startActivityForResult(new Intent(
								SocialSharingActivity.this,
								FacebookAttachActivity.class),
								CODE_AUTHORIZE_FACEBOOK);
					}
				}).setNegativeButton("No", null).show();
	}

	@Override
	public void onFacebookError(final String error) {
		showAlertMessage("Error posting facebook feed", error);
	}

	@Override
	public void onFacebookPermissionRequired() {
		toast("You don't seem to have given us permission to post on your wall, please check your Facebook Application Settings");
	}

	@Override
	public void onTwitterShareSuccess() {

	}

	@Override
	public void onTwitterShareFailed() {
		toast("You don't seem to have twitter installed on your phone.");

	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		// Under CODE_SHARE_TWITTER the case continues into default, which only breaks; super is
		// called after the switch for every request code.
		switch (requestCode) {
		case CODE_AUTHORIZE_FACEBOOK:
			if (resultCode == RESULT_OK) {
				showFacebookPostDialog(pendingMessage);
			}
			break;

		case CODE_SHARE_TWITTER:
			if (resultCode == RESULT_OK) {
				toast("shared on twitter successfully!");
			}
		default:
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

}
