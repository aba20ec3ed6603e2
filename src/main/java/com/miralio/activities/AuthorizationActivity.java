/*
 * Runs the Twitter OAuth 1.0a sign-in inside a WebView. onCreate fetches a request token on a
 * background thread and loads the authorization page for it. When the page redirects to
 * CALLBACK_URL, the WebViewClient passes the verifier to getAccessToken. That method trades the
 * verifier for the access token on another thread and saves it. Every outcome the code handles
 * ends in finishWithMessage, or, when the user denies access, in a plain finish.
 */
package com.miralio.activities;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.miralio.MiraLioApplication;
import com.miralio.preview.R;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Twitter sign-in (OAuth 1.0a): shows the authorization page of a new request token, catches the
 * redirect to CALLBACK_URL, exchanges its verifier for the user's access token and stores that
 * with MiraLioApplication.setUserToken.
 */
public class AuthorizationActivity extends AveActivity {

    private static final String CALLBACK_URL = "miralio://twitter-callback";

    private Twitter twitter;
    /**
     * Written by the request-token thread and read by getAccessToken, which runs only after the
     * page built from this token has redirected.
     */
    private RequestToken requestToken;
    private WebView webView;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.twitter_authorization);
        setToolbarTitle(getResources().getString(R.string.twitter_sign_in));
        progressBar = (ProgressBar) findViewById(R.id.twitter_authorization_progress);
        webView = (WebView) findViewById(R.id.twitter_authorization_web);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation passes through here. Only the callback is intercepted, because
                // the WebView cannot load that custom scheme; all other pages load normally.
                if (url.startsWith(CALLBACK_URL)) {
                    Uri uri = Uri.parse(url);
                    String verifier = uri.getQueryParameter("oauth_verifier");
                    if (verifier == null) {
                        // The user denied the access.
                        finish();
                    } else {
                        getAccessToken(verifier);
                    }
                    return true;
                }
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Hides the spinner after any page finishes, including the first authorization
                // page.
                progressBar.setVisibility(View.GONE);
            }
        });

        // Taken before sign-in, so this client starts without an access token.
        twitter = ((MiraLioApplication) getApplication()).getTwitter();
        // Android forbids network calls on the UI thread, so the token is fetched here and the URL
        // is loaded back on the UI thread.
        new Thread() {
            @Override
            public void run() {
                try {
                    requestToken = twitter.getOAuthRequestToken(CALLBACK_URL);
                    // RequestToken.getAuthorizationURL reads twitter4j's global configuration, not
                    // this client's, so the URL is built from the client's own.
                    final String authorizationUrl = twitter.getConfiguration().getOAuthAuthorizationURL() + "?oauth_token=" + requestToken.getToken();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl(authorizationUrl);
                        }
                    });
                } catch (TwitterException e) {
                    e.printStackTrace();
                    finishWithMessage(R.string.twitter_sign_in_failed);
                }
            }
        }.start();
    }

    private void getAccessToken(final String verifier) {
        // Shown again for the token exchange, a second network call made after the pages have
        // finished loading.
        progressBar.setVisibility(View.VISIBLE);
        new Thread() {
            @Override
            public void run() {
                try {
                    AccessToken accessToken = twitter.getOAuthAccessToken(requestToken, verifier);
                    // The token is saved before the activity finishes, so whatever resumes next
                    // can call getTwitter and get a signed-in client.
                    MiraLioApplication.setUserToken(AuthorizationActivity.this, accessToken.getToken(), accessToken.getTokenSecret());
                    finishWithMessage(R.string.twitter_sign_in_success);
                } catch (TwitterException e) {
                    e.printStackTrace();
                    finishWithMessage(R.string.twitter_sign_in_failed);
                }
            }
        }.start();
    }

    private void finishWithMessage(final int message) {
        // Called from the worker threads, so the toast and finish are posted to the UI thread. The
        // application context keeps the toast on screen after this activity is gone.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                finish();
            }
        });
    }
}
