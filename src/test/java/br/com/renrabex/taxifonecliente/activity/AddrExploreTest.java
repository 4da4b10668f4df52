package br.com.renrabex.taxifonecliente.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

import br.com.renrabex.taxifonecliente.AppTestSupport;
import br.com.renrabex.taxifonecliente.R;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AddrExploreTest {

    public static void shot(Activity a, String name) throws Exception {
        View v = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream("/tmp/addr-" + name + ".png")) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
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

        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        System.out.println("after splash: " + AppTestSupport.nextStartedActivity(20000));
        MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
        AppTestSupport.runUntil(() -> false, 4000);
        shot(map, "map");
        System.out.println("origin: " + ((TextView) map.findViewById(R.id.originTitleTextView)).getText());
        map.findViewById(R.id.originLayout).performClick();
        Intent search = AppTestSupport.nextStartedActivity(5000);
        System.out.println("search intent " + search + " extras " + (search == null ? null : search.getExtras()));
        AddressSearchActivity s = Robolectric.buildActivity(AddressSearchActivity.class, search).setup().get();
        AppTestSupport.runUntil(() -> false, 5000);
        shot(s, "search0");
        EditText e = s.findViewById(R.id.addressEditText);
        e.setText("Rua Minas Gerais, 300");
        AppTestSupport.runUntil(() -> false, 5000);
        shot(s, "search1");
        ListView lv = s.findViewById(R.id.listView);
        System.out.println("list count " + lv.getAdapter().getCount());
        shadowOf(lv).performItemClick(0);
        AppTestSupport.runUntil(() -> s.isFinishing(), 8000);
        System.out.println("finishing " + s.isFinishing() + " result " + shadowOf(s).getResultCode() + " " + shadowOf(s).getResultIntent() + " toast " + ShadowToast.getTextOfLatestToast());
        if (shadowOf(s).getResultIntent() != null) {
            System.out.println("addr " + shadowOf(s).getResultIntent().getExtras().get(AddressSearchActivity.EXTRA_OUT_ADDRESS));
            shadowOf(map).receiveResult(search, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
            AppTestSupport.runUntil(() -> false, 3000);
            System.out.println("origin: " + ((TextView) map.findViewById(R.id.originTitleTextView)).getText() + " / " + ((TextView) map.findViewById(R.id.originDescriptionTextView)).getText());
            shot(map, "map2");
        }
    }
}
