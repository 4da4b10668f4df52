package br.com.renrabex.taxifonecliente.activity;

import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import br.com.renrabex.taxifonecliente.AppTestSupport;
import static br.com.renrabex.taxifonecliente.activity.CallTaxiActivityTest.*;

@RunWith(RobolectricTestRunner.class)
public class RotTmpTest {
    @Test
    public void rot() throws Exception {
        AppTestSupport.startStandins();
        signUpAndLogIn("histrot");
        for (boolean b : new boolean[]{false, true}) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), HistoryListActivity.class);
            intent.putExtra("cancelAgenda", b);
            ActivityController<HistoryListActivity> c = Robolectric.buildActivity(HistoryListActivity.class, intent).setup();
            AppTestSupport.runUntil(() -> false, 2000);
            c.recreate();
            AppTestSupport.runUntil(() -> false, 2000);
            System.out.println("ROT " + b + " fragments " + c.get().getSupportFragmentManager().getFragments() + " title " + c.get().getTitle());
        }
    }
}
