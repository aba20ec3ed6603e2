/*
 * Collects a name, an e-mail address and a password entered twice, checks them on the UI thread,
 * and then submits a registration request from an AsyncTask. Each failed check shows the shared
 * dialog with its own message and stops. When every check passes, the task sends a GET URL with
 * the URL-encoded fields, the account username and a key from resources. The server's text reply
 * picks the message: "1" means success, "2" means a duplicate, and anything else means failure. A
 * missing body or any exception shows a common error.
 */
package com.miralio.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.miralio.MiraLioApplication;
import com.miralio.preview.R;
import com.miralio.util.Constants;
import com.miralio.util.ProgressView;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import java.net.URLEncoder;

public class UserCreateAccount extends AveActivity
{
	// Defining View Variables
	private Button createAccount;
	private EditText nameSurname, email, pass, passValidate;
	/**
	 * One builder is reused for every message. The success path replaces its neutral button with
	 * one that finishes the activity, and that listener stays on the builder for any later dialog.
	 */
	private AlertDialog.Builder dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getWindow().setBackgroundDrawableResource(R.color.gray);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.create_account);

		// Defining ActionBar
		ActionBar actionBar = getSupportActionBar();
		// The back icon acts as the home button, and a press on it is routed to onBackPressed in
		// onOptionsItemSelected.
		actionBar.setIcon(R.drawable.back);
		actionBar.setHomeButtonEnabled(true);

		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.show();
		// Pans the window so the focused field stays visible above the keyboard.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		// Getting Fields
		nameSurname = (EditText) findViewById(R.id.user_create_name_surname);
		email = (EditText) findViewById(R.id.user_create_email);
		pass = (EditText) findViewById(R.id.user_create_password);
		// Resets the password fields to the default typeface.
		pass.setTypeface(Typeface.DEFAULT);
		passValidate = (EditText) findViewById(R.id.user_create_password_validation);
		passValidate.setTypeface(Typeface.DEFAULT);
		createAccount = (Button) findViewById(R.id.user_account_create_button);

		// Defining Alert Dialog For Errors
		dialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom), AlertDialog.THEME_HOLO_DARK);
		// The empty listener means this button only closes the dialog.
		dialog.setNeutralButton(getResources().getString(R.string.close), new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialogInterface, int which)
			{
			}
		});

		// Defining Button Functions
		createAccount.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{


				// Getting Fields From Edit Texts
				final String nameSurnameText = nameSurname.getText().toString().trim();
				final String emailText = email.getText().toString().trim();
				// The passwords are trimmed too, so leading and trailing spaces are dropped before
				// validation and sending.
				final String password = pass.getText().toString().trim();
				final String passwordValidate = passValidate.getText().toString().trim();
				// If all fields are filled
				if (!nameSurnameText.equals("") && !emailText.equals("") && !password.equals("") && !passwordValidate.equals(""))
				{
					// The checks run in order (all fields filled, e-mail, password rule, then
					// match), and the first failure decides the message shown.
					if (isValidEmail(emailText))
					{
						if (isValidPassword(password))
						{
							if (password.equals(passwordValidate))
							{
								new AsyncTask<Void, Void, Void>()
								{

									Boolean registrationStatus = false;

									@Override
									protected void onPreExecute()
									{
										super.onPreExecute();
										// Created before the request and dismissed in
										// onPostExecute. That runs on every path, because
										// doInBackground catches all exceptions and returns null.
										progressView = new ProgressView(
												UserCreateAccount.this);
										progressView
												.setProgressStyle(android.R.style.Widget_ProgressBar_Large);
									}

									@Override
									protected Void doInBackground(Void... unused)
									{

										try
										{
											// Defining Http Client
											HttpClient clientR = new DefaultHttpClient();

											// Defining Http Get
											String uri = Constants.MiraLio_UserLogin_RegisterUser
													+ "nameSurname="
													+ URLEncoder.encode(nameSurnameText, "UTF-8")
													+ "&username="
													+ URLEncoder.encode(emailText, "UTF-8")
													+ "&password="
													+ URLEncoder.encode(password, "UTF-8")
													+ "&accountEmail="
													+ URLEncoder.encode(MiraLioApplication.getUsername(), "UTF-8")
													+ "&key="
													+ getResources().getString(
													R.string.reg_key);
											// URLEncoder already turns a space inside a field into
											// "+", so "first last" becomes first+last. This
											// replacement therefore only affects spaces in the
											// base URL or the reg_key string.
											uri = uri.replaceAll(" ", "%20");
											HttpGet getR = new HttpGet(uri);

											// Executing Http Get
											HttpResponse resGet = clientR
													.execute(getR);
											HttpEntity entityGet = resGet
													.getEntity();

											if (entityGet != null)
											{
												String returnedResult = EntityUtils
														.toString(entityGet);
												// The whole body is compared exactly, so "1"
												// followed by a newline falls into the failure
												// branch.
												if (returnedResult.equals("1"))
												{
													// doInBackground runs on a worker thread, so every
													// dialog is shown through runOnUiThread.
													runOnUiThread(new Runnable()
													{

														@Override
														public void run()
														{

															dialog.setMessage(context.getResources()
																	.getString(
																			R.string.user_register_successful));
															dialog.setNeutralButton(
																	getResources().getString(
																			R.string.close),
																	new DialogInterface.OnClickListener()
																	{

																		@Override
																		public void onClick(
																				DialogInterface dialogInterface,
																				int which)
																		{
																			// The activity finishes only when the user closes
																			// the success dialog.
																			UserCreateAccount.this
																					.finish();
																		}
																	});
															dialog.show();
														}
													});

													registrationStatus = true;
												}
												else if (returnedResult
														.equals("2"))
												{
													runOnUiThread(new Runnable()
													{

														@Override
														public void run()
														{
															dialog.setMessage(context.getResources()
																	.getString(
																			R.string.duplicate_registration));
															dialog.show();
														}
													});
												}
												else
												{
													runOnUiThread(new Runnable()
													{

														@Override
														public void run()
														{
															dialog.setMessage(context.getResources()
																	.getString(
																			R.string.user_register_failed));
															dialog.show();
														}
													});
												}
											}
											else
											{
												runOnUiThread(new Runnable()
												{

													@Override
													public void run()
													{
														dialog.setMessage(context.getResources().getString(
																R.string.common_error));
														dialog.show();
													}
												});
											}
										}
										catch (Exception e)
										{
											// Any exception thrown while building the URL,
											// executing the request or reading the body ends here
											// with the common error message.
											runOnUiThread(new Runnable()
											{

												@Override
												public void run()
												{
													dialog.setMessage(context.getResources().getString(
															R.string.common_error));
													dialog.show();
												}
											});
											e.printStackTrace();
										}
										return null;
									}

									@Override
									protected void onPostExecute(Void unused)
									{
										super.onPostExecute(unused);
										progressView.dismiss();
									}
								}.execute();
							}
							else
							{
								dialog.setMessage(context.getResources().getString(
										R.string.passwords_not_match));
								dialog.show();
							}
						}
						else
						{
							dialog.setMessage(context.getResources().getString(
									R.string.invalid_password));
							dialog.show();
						}
					}
					else
					{
						dialog.setMessage(context.getResources().getString(
								R.string.invalid_email));
						dialog.show();
					}
				}
				else
				{
					dialog.setMessage(context.getResources().getString(
							R.string.please_fill_all_fields));
					dialog.show();
				}

			}
		});

	}

	/**
	 * Inflates main_activity_actions into the action bar.
	 */
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_activity_actions, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemID = item.getItemId();
		switch (itemID)
		{
			// Home is the only case handled. The method returns true for every item, so all items
			// count as handled here.
			case android.R.id.home:
				onBackPressed();
		}
		return true;

	}

}
