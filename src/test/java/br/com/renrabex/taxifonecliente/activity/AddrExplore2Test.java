package br.com.renrabex.taxifonecliente.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import br.com.renrabex.taxifonecliente.AppTestSupport;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.repository.FavoriteAddressRepository;
import br.com.renrabex.taxifonecliente.util.StringUtils;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AddrExplore2Test {

    static String get(String u) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(u).openConnection();
        try (Scanner s = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A")) { return s.hasNext() ? s.next() : ""; }
    }

    @Test
    public void explore() throws Exception {
        AppTestSupport.startStandins();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(-19.9678); loc.setLongitude(-44.1983); loc.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(loc);

        String email = "fav" + System.nanoTime() + "@betim.example";
        String hash = StringUtils.toSha1Hash("senha123").substring(0, 20).toUpperCase();
        System.out.println(get("http://taxifone.example:8887/login?action=registry&name=Fav&mobile=3198" + (System.nanoTime() % 10000000) + "&email=" + email + "&password=" + hash));
        System.out.println(get("http://taxifone.example:8887/pinValidated?email=" + email + "&password=" + hash));

        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        Intent tabs = AppTestSupport.nextStartedActivity(20000);
        Activity login = Robolectric.buildActivity(LoginTabsActivity.class, tabs).setup().get();
        AppTestSupport.runUntil(() -> false, 1000);
        ((EditText) login.findViewById(R.id.emailEditText)).setText(email);
        ((EditText) login.findViewById(R.id.passwordEditText)).setText("senha123");
        login.findViewById(R.id.authenticateButton).performClick();
        Intent next = AppTestSupport.nextStartedActivity(15000);
        System.out.println("after login: " + next);
        MapActivity map = Robolectric.buildActivity(MapActivity.class, next).setup().get();
        AppTestSupport.runUntil(() -> false, 3000);
        map.findViewById(R.id.originLayout).performClick();
        Intent search = AppTestSupport.nextStartedActivity(5000);
        AddressSearchActivity s = Robolectric.buildActivity(AddressSearchActivity.class, search).setup().get();
        AppTestSupport.runUntil(() -> false, 3000);
        ((EditText) s.findViewById(R.id.addressEditText)).setText("Rua Minas Gerais, 300");
        ListView lv = s.findViewById(R.id.listView);
        AppTestSupport.runUntil(() -> lv.getAdapter().getCount() > 0, 5000);
        shadowOf(lv).performItemClick(0);
        AppTestSupport.runUntil(() -> s.isFinishing(), 8000);
        shadowOf(map).receiveResult(search, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        AppTestSupport.runUntil(() -> false, 2000);
        map.findViewById(R.id.callTaxiButton).performClick();
        Intent call = AppTestSupport.nextStartedActivity(8000);
        System.out.println("call: " + call + " toast " + ShadowToast.getTextOfLatestToast());
        CallTaxiActivity ct = Robolectric.buildActivity(CallTaxiActivity.class, call).setup().get();
        AppTestSupport.runUntil(() -> false, 2000);
        ((CheckBox) ct.findViewById(R.id.checkBoxFavorite)).setChecked(true);
        ((EditText) ct.findViewById(R.id.text_favorite_name)).setText("Casa");
        ((EditText) ct.findViewById(R.id.text_reference)).setText("Portão azul");
        ct.findViewById(R.id.radioPerson).performClick();
        ct.findViewById(R.id.paymentLayout).performClick();
        Intent pay = AppTestSupport.nextStartedActivity(3000);
        System.out.println("pay: " + pay);
        Activity pa = Robolectric.buildActivity(CallTaxiPaymentActivity.class, pay).setup().get();
        AppTestSupport.runUntil(() -> false, 1000);
        Spinner sp = pa.findViewById(R.id.spinner_payment);
        for (int i = 0; i < sp.getCount(); i++) System.out.println("pay opt " + i + " " + sp.getItemAtPosition(i));
        sp.setSelection(0);
        AppTestSupport.runUntil(() -> false, 500);
        pa.findViewById(R.id.okButton).performClick();
        shadowOf(ct).receiveResult(pay, shadowOf(pa).getResultCode(), shadowOf(pa).getResultIntent());
        AppTestSupport.runUntil(() -> false, 500);
        ct.findViewById(R.id.btnNext).performClick();
        AppTestSupport.runUntil(() -> false, 500);
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        System.out.println("dialog: " + shadowOf(d).getMessage());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.runUntil(() -> false, 3000);
        System.out.println("favorites: " + new FavoriteAddressRepository().list() + " next " + shadowOf(app).getNextStartedActivity() + " toast " + ShadowToast.getTextOfLatestToast());
    }
}
