package com.miralio.activities;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.miralio.fragments.UserLoginFragment;
import com.miralio.models.NavigationModel;
import com.miralio.preview.R;
import com.miralio.views.EmptyFragment;

/**
 * Hosts the login page. Started by the splash (the account logs in at start: "localObj" extra),
 * it opens the menu once the user has logged in or goes on as a guest. Started for a login-only
 * item ("screenType", "screenId", "screenModel" extras), the login page shows that screen once the
 * user has logged in. Offers the account creation form when registration is active.
 */
public class UserLogin extends AveActivity {

    private NavigationModel navigationModel;
    private Button createAccount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_login);
        setStatusBar();

        navigationModel = (NavigationModel) getIntent().getSerializableExtra("localObj");

        createAccount = (Button) findViewById(R.id.user_login_create_account);
        if (app.getUserLoginRegistrationActive()) {
            createAccount.setVisibility(View.VISIBLE);
            createAccount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(UserLogin.this, UserCreateAccount.class));
                }
            });
        }

        if (savedInstanceState == null) {
            Bundle bundle = new Bundle();
            if (navigationModel != null) {
                // No screen waits behind the login at start: the menu opens instead.
                bundle.putString("screenType", "");
                bundle.putInt("screenId", 0);
            } else {
                bundle.putString("screenType", getIntent().getStringExtra("screenType"));
                bundle.putInt("screenId", getIntent().getIntExtra("screenId", 0));
                bundle.putSerializable("screenModel", getIntent().getSerializableExtra("screenModel"));
            }
            Fragment fragment = new UserLoginFragment();
            fragment.setArguments(bundle);
            getFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();
        }
    }

    /**
     * The login page replaces itself with the screen's fragment once the user has logged in.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (!(fragment instanceof UserLoginFragment) && createAccount != null) {
            createAccount.setVisibility(View.GONE);
            if (navigationModel != null) {
                openMenu();
            }
        }
    }

    /**
     * Called by the login page when the user goes on without an account.
     */
    public void onGuest() {
        if (navigationModel != null) {
            openMenu();
        }
    }

    /**
     * Back from a screen activity that the login opened: the login is done with.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (getFragmentManager().findFragmentById(R.id.frame_container) instanceof EmptyFragment) {
            finish();
        }
    }

    private void openMenu() {
        Class<?> menu;
        if (navigationModel.getType() == 0) {
            menu = MainActivity.class;
        } else if (navigationModel.getType() == 1) {
            menu = aveNavigationActivity.class;
        } else if (navigationModel.getType() == 2) {
            menu = SlidingMenu.class;
        } else {
            menu = ListMenu.class;
        }
        Intent intent = new Intent(this, menu);
        intent.putExtras(getIntent());
        startActivity(intent);
        finish();
    }
}
