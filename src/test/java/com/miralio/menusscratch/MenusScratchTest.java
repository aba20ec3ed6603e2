package com.miralio.menusscratch;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.google.android.gcm.GCMBaseIntentService;
import com.miralio.GCMIntentService;
import com.miralio.MiraLioApplication;
import com.miralio.TestServer;
import com.miralio.activities.*;
import com.miralio.fragments.UserLoginFragment;
import com.miralio.helpers.MenuHelper;
import com.miralio.models.NavigationModel;
import com.miralio.models.NotificationModel;
import com.miralio.preview.R;
import com.miralio.util.ApiRequestManager;
import com.miralio.util.NotificationUtil;
import com.miralio.views.EmptyFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MenusScratchTest {

    public static class BarAct extends AppCompatActivity {
        @Override protected void onCreate(Bundle b) { setTheme(R.style.AppTheme); super.onCreate(b); }
    }

    NavigationModel nav;

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        nav = MenuHelper.checkNavItems(new ApiRequestManager().getNavigationJSON("demo@miralio.com", RuntimeEnvironment.getApplication()), RuntimeEnvironment.getApplication());
    }

    Intent menuIntent(Class<?> c) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), c);
        i.putExtra("localObj", nav);
        i.putExtra("introMsg", false);
        return i;
    }

    static void settle() throws Exception {
        for (int k = 0; k < 40; k++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void actionBarUnderAppCompat() {
        BarAct a = Robolectric.buildActivity(BarAct.class).setup().get();
        System.out.println("platform getActionBar=" + a.getActionBar() + " support=" + a.getSupportActionBar());
        assertNull(a.getActionBar());
        UserCreateAccount u = Robolectric.buildActivity(UserCreateAccount.class).setup().get();
        assertNotNull(u.getSupportActionBar());
    }

    @Test
    public void drawer() throws Exception {
        SlidingMenu m = Robolectric.buildActivity(SlidingMenu.class, menuIntent(SlidingMenu.class)).setup().get();
        settle();
        Fragment f = m.getFragmentManager().findFragmentById(R.id.frame_container);
        System.out.println("drawer fragment " + f + " items " + m.navigationItemModels.size() + " title " + m.getSupportActionBar().getTitle());
        assertNotNull(f);
        assertEquals(101, m.getIntent().getIntExtra("screenId", 0));
    }

    @Test
    public void tabs() throws Exception {
        MainActivity m = Robolectric.buildActivity(MainActivity.class, menuIntent(MainActivity.class)).setup().get();
        settle();
        LinearLayout bar = (LinearLayout) m.findViewById(R.id.tab_bar);
        Fragment f = m.getFragmentManager().findFragmentById(R.id.frame_container);
        System.out.println("tabs " + bar.getChildCount() + " fragment " + f + " title " + m.getSupportActionBar().getTitle());
        assertEquals(m.navigationItemModels.size(), bar.getChildCount());
        // tab 4 = custom screen (activity) -> EmptyFragment subclass opens it
        bar.getChildAt(4).performClick();
        settle();
        Intent next = shadowOf(m).getNextStartedActivity();
        System.out.println("tab 4 started " + next + " " + (next != null ? next.getExtras() : null));
        assertEquals(aveCustomScreenView.class.getName(), next.getComponent().getClassName());
        assertNotNull(next.getSerializableExtra("screenModel"));
        // the login-only item shows the login page
        bar.getChildAt(bar.getChildCount() - 1).performClick();
        settle();
        assertTrue(m.getFragmentManager().findFragmentById(R.id.frame_container) instanceof UserLoginFragment);
    }

    @Test
    public void grid() throws Exception {
        aveNavigationActivity m = Robolectric.buildActivity(aveNavigationActivity.class, menuIntent(aveNavigationActivity.class)).setup().get();
        GridView g = (GridView) m.findViewById(R.id.menu_grid);
        assertEquals(m.navigationItemModels.size(), g.getAdapter().getCount());
        g.performItemClick(null, 0, 0);
        settle();
        Intent next = shadowOf(m).getNextStartedActivity();
        System.out.println("grid started " + next);
        assertEquals(aveHtmlView.class.getName(), next.getComponent().getClassName());
        assertEquals(101, next.getIntExtra("screenId", 0));
        int last = g.getAdapter().getCount() - 1;
        g.performItemClick(null, last, last);
        settle();
        next = shadowOf(m).getNextStartedActivity();
        System.out.println("grid login started " + next + " " + next.getExtras());
        assertEquals(UserLogin.class.getName(), next.getComponent().getClassName());
        UserLogin ul = Robolectric.buildActivity(UserLogin.class, next).setup().get();
        settle();
        assertTrue(ul.getFragmentManager().findFragmentById(R.id.frame_container) instanceof UserLoginFragment);
    }

    @Test
    public void list() throws Exception {
        ListMenu m = Robolectric.buildActivity(ListMenu.class, menuIntent(ListMenu.class)).setup().get();
        RecyclerView r = (RecyclerView) m.findViewById(R.id.menu_list);
        r.measure(0, 0); r.layout(0, 0, 480, 2000);
        System.out.println("list children " + r.getChildCount() + " adapter " + r.getAdapter().getItemCount());
        r.getChildAt(1).performClick();
        settle();
        Intent next = shadowOf(m).getNextStartedActivity();
        System.out.println("list started " + next);
        assertEquals(102, next.getIntExtra("screenId", 0));
    }

    @Test
    public void appStartLogin() throws Exception {
        ((MiraLioApplication) RuntimeEnvironment.getApplication()).setUserLoginRegistrationActive(RuntimeEnvironment.getApplication(), true);
        ActivityController<UserLogin> c = Robolectric.buildActivity(UserLogin.class, menuIntent(UserLogin.class)).setup();
        UserLogin ul = c.get();
        settle();
        Button b = (Button) ul.findViewById(R.id.user_login_create_account);
        assertEquals(android.view.View.VISIBLE, b.getVisibility());
        b.performClick();
        assertEquals(UserCreateAccount.class.getName(), shadowOf(ul).getNextStartedActivity().getComponent().getClassName());
        ul.onGuest();
        Intent next = shadowOf(ul).getNextStartedActivity();
        assertEquals(SlidingMenu.class.getName(), next.getComponent().getClassName());
        assertNotNull(next.getSerializableExtra("localObj"));
        assertTrue(ul.isFinishing());
        // login success path: the login page puts its target fragment in the frame
        UserLogin ul2 = Robolectric.buildActivity(UserLogin.class, menuIntent(UserLogin.class)).setup().get();
        settle();
        Fragment ef = new EmptyFragment();
        Bundle args = new Bundle(); args.putString("class", "com.miralio.activities."); args.putInt("screenId", 0);
        ef.setArguments(args);
        ul2.getFragmentManager().beginTransaction().replace(R.id.frame_container, ef).commit();
        settle();
        next = shadowOf(ul2).getNextStartedActivity();
        System.out.println("after login " + next);
        assertEquals(SlidingMenu.class.getName(), next.getComponent().getClassName());
        assertNull(shadowOf(ul2).getNextStartedActivity());
    }

    @Test
    public void stage() throws Exception {
        aveStageView s = Robolectric.buildActivity(aveStageView.class).setup().get();
        ((EditText) s.findViewById(R.id.stage_account_email)).setText("bad");
        s.findViewById(R.id.stage_open_button).performClick();
        assertNull(shadowOf(s).getNextStartedActivity());
        ((EditText) s.findViewById(R.id.stage_account_email)).setText("demo@miralio.com");
        s.findViewById(R.id.stage_open_button).performClick();
        settle();
        Intent next = shadowOf(s).getNextStartedActivity();
        System.out.println("stage " + next + " " + next.getExtras().keySet());
        assertEquals(StageSplashActivity.class.getName(), next.getComponent().getClassName());
        assertNotNull(next.getSerializableExtra("liveObj"));
        assertNotNull(next.getSerializableExtra("navObj"));
        assertNotNull(next.getSerializableExtra("introObj"));
    }

    @Test
    public void push() throws Exception {
        Intent msg = new Intent(GCMBaseIntentService.ACTION_RECEIVE);
        msg.putExtra("message", "Hello push");
        msg.putExtra("screenId", "105");
        msg.putExtra("screenType", "aveCustomScreenView");
        Robolectric.buildIntentService(GCMIntentService.class, msg).handleIntent();
        assertEquals(1, NotificationUtil.getDb(RuntimeEnvironment.getApplication()).size());
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        Intent saved = shadowOf(n.contentIntent).getSavedIntent();
        System.out.println("push intent " + saved + " " + saved.getExtras());
        assertEquals(SplashActivity.class.getName(), saved.getComponent().getClassName());
        assertEquals("105", saved.getStringExtra("pushScreenID"));

        Intent i = menuIntent(ListMenu.class);
        i.putExtra("pushNotified", true);
        i.putExtra("pushScreenID", "105"); i.putExtra("pushScreenType", "aveCustomScreenView"); i.putExtra("pushMessage", "Hello push");
        ListMenu m = Robolectric.buildActivity(ListMenu.class, i).setup().get();
        settle();
        Dialog d = ShadowDialog.getLatestDialog();
        System.out.println("popup " + d);
        assertNotNull(d);
        d.findViewById(R.id.layout_custom_review_button).performClick();
        settle();
        Intent next = shadowOf(m).getNextStartedActivity();
        System.out.println("review " + next);
        assertTrue(next.getSerializableExtra("screenModel") instanceof com.miralio.models.ScreenModel);
    }

    @Test
    public void introRateExit() throws Exception {
        MiraLioApplication app = (MiraLioApplication) RuntimeEnvironment.getApplication();
        app.setIntroMessage(new com.miralio.models.IntroModel("<EN>Welcome!<EN><TR>Hos<TR>"));
        app.setDeviceLang(app);
        Intent i = menuIntent(ListMenu.class);
        i.putExtra("introMsg", true);
        ListMenu m = Robolectric.buildActivity(ListMenu.class, i).setup().get();
        android.app.AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("intro: " + shadowOf(d).getMessage());
        app.setRateApp(true);
        for (int k = 1; k <= 5; k++) {
            Robolectric.buildActivity(ListMenu.class, menuIntent(ListMenu.class)).setup();
        }
        d = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("rate: " + shadowOf(d).getTitle());
        app.setAskBeforeExit(true);
        m.onBackPressed();
        d = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("exit: " + shadowOf(d).getMessage());
        d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(m.isFinishing());
        Thread.sleep(1000);
        String rec = TestServer.records();
        System.out.println("records: " + rec);
        assertTrue(rec.contains("api/sessionclose"));
        assertTrue(rec.contains("api/session\""));
    }

    @Test
    public void roles() throws Exception {
        MiraLioApplication app = (MiraLioApplication) RuntimeEnvironment.getApplication();
        java.lang.reflect.Field f = com.miralio.models.NavigationItemModel.class.getDeclaredField("roleIDs");
        f.setAccessible(true);
        f.set(nav.getNavigationItems().get(0), "2, 3");
        ListMenu m = Robolectric.buildActivity(ListMenu.class, menuIntent(ListMenu.class)).setup().get();
        int all = nav.getNavigationItems().size();
        assertEquals(all - 1, m.navigationItemModels.size());
        app.setUserRole("3");
        m = Robolectric.buildActivity(ListMenu.class, menuIntent(ListMenu.class)).setup().get();
        assertEquals(all, m.navigationItemModels.size());
        for (com.miralio.models.NavigationItemModel it : nav.getNavigationItems()) f.set(it, "7");
        app.setUserRole("");
        m = Robolectric.buildActivity(ListMenu.class, menuIntent(ListMenu.class)).setup().get();
        System.out.println("role msg: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }
}
