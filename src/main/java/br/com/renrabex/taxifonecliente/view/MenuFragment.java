/*
 * Builds the menu screen inside HomeActivity: it sets up the action bar, then wires each button
 * either to start another activity or to swap a fragment into fragment_container with a back stack
 * entry. Which optional entries appear depends on the ConfigResponse stored under "config" in
 * preferences. onResume reads that config again to refresh the badge that shows how many rides are
 * scheduled. Logout clears the saved password from the stored account and returns to
 * LoginActivity. The host must be a HomeActivity, since getActivity is cast to that type.
 */
package br.com.renrabex.taxifonecliente.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import br.com.zenrodex.commons.utils.PreferencesUtils;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.activity.HomeActivity;
import br.com.renrabex.taxifonecliente.activity.LoginActivity;
import br.com.renrabex.taxifonecliente.activity.SignupActivity;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.remote.model.LoginRequest;

public class MenuFragment extends Fragment {

    /**
     * Intent extra key, set to true when SignupActivity is opened from this menu's own-data
     * button.
     */
    public static final String IS_FROM_MENU_FRAGMENT_KEY = "isFromMenuFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.menu_fragment, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(final Bundle savedState) {
        super.onActivityCreated(savedState);

        // The cast throws ClassCastException under any other host; it is kept final so the click
        // listeners below can capture it.
        final HomeActivity activity = (HomeActivity) getActivity();

        // set up title and menu visibility.
        activity.setActionBarTitle(getResources().getString(R.string.menu));
        activity.removeMenuButton();
        activity.setActionBarLeftButtonToGoHomeFromFragmentAction();


        // As in the other lookups here, the menu_fragment views must already be attached to the
        // activity at this point.
        Button meusDadosButton = getActivity().findViewById(R.id.meusDadosButton);
        meusDadosButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                final Intent intent = new Intent(getActivity(), SignupActivity.class);
                intent.putExtra(IS_FROM_MENU_FRAGMENT_KEY, true);
                getActivity().startActivity(intent);
            }
        });

        Button favoritesButton = getActivity().findViewById(R.id.favoritosButton);
        favoritesButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                ((HomeActivity) getActivity()).setActionBarTitle(getResources().getString(R.string.favorites));

                // replace swaps the menu out, and addToBackStack(null) lets Back bring it back;
                // the buttons below follow the same pattern with their own tags.
                getFragmentManager().beginTransaction().replace(R.id.fragment_container, new FavoriteListFragment(),
                                                                "favorites").addToBackStack(null).commit();
            }
        });

        Button historyButton = getActivity().findViewById(R.id.historicoButton);
        historyButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                ((HomeActivity) getActivity()).setActionBarTitle(getResources().getString(R.string.history));

                getFragmentManager().beginTransaction().replace(R.id.fragment_container, new HistoryListFragment(),
                                                                "history").addToBackStack(null).commit();
            }
        });

        // The config must already be stored, since showAgenda and getBandeirasCCred are called on
        // it directly.
        ConfigResponse config = PreferencesUtils.getObject("config", ConfigResponse.class);

        // Corridas Agendadas pelo usuário
        Button corridasAgendadasButton = getActivity().findViewById(R.id.corridasAgendadasButton);
        // When the agenda is off, the whole surrounding layout is hidden rather than only the
        // button, so no listener is attached.
        if (config.showAgenda()) {
            corridasAgendadasButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    activity.setActionBarTitle(getResources().getString(R.string.history));

                    // The "cancelAgenda" flag travels on the host activity's intent and stays
                    // there after this fragment is replaced.
                    getActivity().getIntent().putExtra("cancelAgenda", true);

                    getFragmentManager().beginTransaction().replace(R.id.fragment_container,
                                                                    new AgendaListFragment(), "listAgenda").addToBackStack(null).commit();
                }
            });
        } else {
            FrameLayout layout = getActivity().findViewById(R.id.corridasAgendadasLayout);
            layout.setVisibility(View.GONE);
        }

        final Button creditCardsButton = getActivity().findViewById(R.id.creditCardsButton);
        // An empty list of card brands hides the credit-card entry entirely.
        if (config.getBandeirasCCred().isEmpty()) {
            creditCardsButton.setVisibility(View.GONE);
        } else {
            creditCardsButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    final HomeActivity homeActivity = (HomeActivity) getActivity();
                    homeActivity.setActionBarTitle(getResources().getString(R.string.credit_cards));

                    getFragmentManager().beginTransaction().replace(R.id.fragment_container,
                                                                    new CreditCardListFragment(), "creditCards").addToBackStack(null).commit();
                }
            });
        }

        Button logoutButton = getActivity().findViewById(R.id.logoutButton);
        logoutButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Only the password is cleared; the rest of the stored account is written back
                // unchanged under the same key.
                final LoginRequest loginRequest = PreferencesUtils.getObject("account",
                                                                             LoginRequest.class);

                // Limpa a senha do shared preferences
                loginRequest.setPassword(null);
                PreferencesUtils.setObject("account", loginRequest);

                // Volta para página inicial de login
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                activity.startActivity(intent);
                // Finishing HomeActivity removes it from the task, so Back from the login screen
                // does not return to the menu.
                activity.finish();
            }
        });

        activity.startTrackingConfig();

    }

    /**
     * Maps a count given as text to a menu icon; unparsable text counts as 0, so "abc" or "0"
     * gives ic_menu, "1" gives ic_menu_um and "3" gives ic_menu_um_mais.
     */
    private int getMarcadorCorridasResource(String qtdePedidosAgendados) {
        int qtdePedidos = 0;

        try {
            qtdePedidos = Integer.parseInt(qtdePedidosAgendados);
        } catch (Exception e) {
        }

        if (qtdePedidos < 1) {
            return R.drawable.ic_menu;
        } else if (qtdePedidos == 1) {
            return R.drawable.ic_menu_um;
        } else {
            return R.drawable.ic_menu_um_mais;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Read again on every resume so the badge follows the latest stored config rather than the
        // one read in onActivityCreated.
        ConfigResponse config = PreferencesUtils.getObject("config", ConfigResponse.class);

        if (config.showAgenda()) {
            ImageView marcadorCorridasImageView = getActivity().findViewById(R.id.marcadorCorridasImageView);

            // Null or unparsable text makes parseInt throw, which leaves the count at 0 and hides
            // the badge.
            int qtdePedidosAgendados = 0;

            try {
                qtdePedidosAgendados = Integer.parseInt(config.getQtdePedidosAgendados());
            } catch (Exception e) {
            }

            // The badge is made visible first so the one and many branches show it even if an
            // earlier resume hid it; for example "2" shows ic_marcador_corridas_um_mais.
            marcadorCorridasImageView.setVisibility(View.VISIBLE);
            if (qtdePedidosAgendados == 0) {
                marcadorCorridasImageView.setVisibility(View.GONE);
            } else if (qtdePedidosAgendados == 1) {
                marcadorCorridasImageView.setImageResource(R.drawable.ic_marcador_corridas_um);
            } else if (qtdePedidosAgendados > 1) {
                marcadorCorridasImageView.setImageResource(R.drawable.ic_marcador_corridas_um_mais);
            } else { // menor que zero?
                marcadorCorridasImageView.setVisibility(View.GONE);
            }
        }

    }


}
