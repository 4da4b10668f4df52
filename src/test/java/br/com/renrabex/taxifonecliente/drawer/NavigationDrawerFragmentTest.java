/*
 * Drives MapActivity's navigation drawer as a logged-in passenger. It draws frames so the drawer's
 * animations advance, opens the drawer from the toolbar, and checks the booking badge, the email
 * and the version text. It then clicks each row and checks which activity the next started intent
 * targets and which extras it carries. After the close row finishes the activity, the test edits
 * the "config" object held in PreferencesUtils, and a fresh MapActivity built from it must hide
 * the PayPal row and open the new menu address from the header.
 */
package br.com.renrabex.taxifonecliente.drawer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import br.com.renrabex.taxifonecliente.AppTestSupport;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.activity.CreditCardListActivity;
import br.com.renrabex.taxifonecliente.activity.FavoriteListActivity;
import br.com.renrabex.taxifonecliente.activity.HistoryListActivity;
import br.com.renrabex.taxifonecliente.activity.HomeActivityTest;
import br.com.renrabex.taxifonecliente.activity.MapActivity;
import br.com.renrabex.taxifonecliente.activity.PartnerListActivity;
import br.com.renrabex.taxifonecliente.activity.PaypalSetupActivity;
import br.com.renrabex.taxifonecliente.activity.SignupActivity;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.zenrodex.commons.utils.PreferencesUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NavigationDrawerFragmentTest {

    /** Draws the screen frame by frame (20 ms of the main loop each), as the device does, so the drawer's slides run. */
    private static void showFrames(Activity activity, long ms) {
        View decor = activity.getWindow().getDecorView();
        // draw needs a target canvas, so a bitmap the size of the decor view is made. createBitmap
        // throws if the decor still has zero width or height.
        Canvas frame = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        for (long t = 0; t < ms; t += 20) {
            decor.draw(frame);
            // Advancing the main looper's clock by 20 ms runs the callbacks and animation steps
            // due in that span; 3000 ms gives 150 frames.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private static Intent clickAndNext(View drawer, int id) {
        drawer.findViewById(id).performClick();
        // Each click is paired with the next started intent, so the rows are clicked one at a
        // time.
        return AppTestSupport.nextStartedActivity(2000);
    }

    @Test
    public void eachEntryTheConfigTurnsOnOpensItsScreenAndOneTurnedOffIsHidden() throws Exception {
        String email = HomeActivityTest.loginOnLoginScreen(true, false);
        MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
        showFrames(map, 3000); // the drawer opens by itself on the first launch, and closes after 2 s
        View drawer = map.findViewById(R.id.fragment_drawer);

        // the action bar's item "Abrir menu"; opening the drawer shows the one booking on the badge
        Toolbar toolbar = map.findViewById(R.id.actionbar_toolbar);
        // performIdentifierAction returns true only if the menu found and handled the item.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.menu_open_drawer, 0));
        showFrames(map, 1000);
        ImageView badge = drawer.findViewById(R.id.requestsMarkerImageView);
        assertEquals(View.VISIBLE, badge.getVisibility());
        // getCreatedFromResId shows which drawable resource was loaded; it must be the single-ride
        // badge, matching the one booking made at login.
        assertEquals(R.drawable.ic_marcador_corridas_um, shadowOf(badge.getDrawable()).getCreatedFromResId());
        assertEquals(email, ((TextView) drawer.findViewById(R.id.emailTextView)).getText().toString());
        assertEquals("Versão 2.0.1", ((TextView) drawer.findViewById(R.id.versionTextView)).getText().toString());

        // rows and screens are parallel arrays, and index i of one goes with index i of the other,
        // so a new row needs an entry in both. The two history rows both open HistoryListActivity
        // and differ only in the cancelAgenda extra checked below.
        int[] rows = {R.id.meusDadosLayout, R.id.enderecosFavoritosLayout, R.id.historicoDePedidosLayout,
                R.id.cancelarAgendamentosLayout, R.id.cartoesDeCreditoLayout, R.id.paypalLayout, R.id.partnersLayout};
        Class<?>[] screens = {SignupActivity.class, FavoriteListActivity.class, HistoryListActivity.class,
                HistoryListActivity.class, CreditCardListActivity.class, PaypalSetupActivity.class, PartnerListActivity.class};
        Intent[] opened = new Intent[rows.length];
        for (int i = 0; i < rows.length; i++) {
            opened[i] = clickAndNext(drawer, rows[i]);
            assertEquals(screens[i].getName(), opened[i].getComponent().getClassName());
        }
        // Each default is the opposite of the expected value, so an intent missing the extra fails
        // the check.
        assertFalse(opened[0].getBooleanExtra("EXTRA_IN_IS_NEW_USER_REGISTRATION", true));
        assertFalse(opened[2].getBooleanExtra("cancelAgenda", true));
        assertTrue(opened[3].getBooleanExtra("cancelAgenda", false));

        // The header and the site link both open the same company address from the config.
        assertEquals("https://company-host.example/betim", clickAndNext(drawer, R.id.headerRelativeLayout).getDataString());
        Intent share = clickAndNext(drawer, R.id.shareLayout);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Central Táxi Betim"));
        assertEquals("https://company-host.example/betim", clickAndNext(drawer, R.id.clientSiteTextView).getDataString());
        assertEquals("https://terms-host.example/portal/termos/exibir?companyId=3101",
                clickAndNext(drawer, R.id.termsTextView).getDataString());
        drawer.findViewById(R.id.closeLayout).performClick();
        // The result of runUntil is ignored; the assertion on the next line reports the failure.
        AppTestSupport.runUntil(map::isFinishing, 2000);
        assertTrue(map.isFinishing());

        // a company whose config has no PayPal account, and whose menu page's path has capitals
        ConfigResponse config = PreferencesUtils.getObject("config", ConfigResponse.class);
        // An empty PayPal user is what hides the PayPal row in the next activity.
        config.setPaypalUser("");
        config.setUrlMenu("https://company-host.example/Betim/Menu?Aba=Inicio");
        // The changed config is written back so that the new activity reads it during setup.
        PreferencesUtils.setObject("config", config);
        MapActivity withoutPaypal = Robolectric.buildActivity(MapActivity.class).setup().get();
        assertEquals(View.GONE, withoutPaypal.findViewById(R.id.paypalLayout).getVisibility());
        assertEquals(View.VISIBLE, withoutPaypal.findViewById(R.id.partnersLayout).getVisibility());
        // The menu address is passed through with its capitals and query unchanged.
        assertEquals("https://company-host.example/Betim/Menu?Aba=Inicio",
                clickAndNext(withoutPaypal.findViewById(R.id.fragment_drawer), R.id.headerRelativeLayout).getDataString());
    }
}
