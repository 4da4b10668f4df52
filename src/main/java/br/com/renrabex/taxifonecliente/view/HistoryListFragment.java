/*
 * Shows the user's ride history as a list fetched from the remote service and opens a detail
 * screen for a tapped entry. onCreateView inflates the layout, then onActivityCreated wires the
 * views and starts the request, so the views exist before any callback touches them. The items
 * field is shared between the success callback, which replaces it with the response list, and the
 * click listener, which reads it to pick the tapped entry. The chosen ride's code is passed on
 * through the host activity's intent rather than through fragment arguments.
 */
package br.com.renrabex.taxifonecliente.view;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import br.com.zenrodex.commons.utils.AppUtils;
import br.com.zenrodex.commons.utils.PreferencesUtils;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.remote.model.AgendaItem;
import br.com.renrabex.taxifonecliente.remote.model.LoginRequest;
import br.com.renrabex.taxifonecliente.remote.model.TaxiAgendaRequest;
import br.com.renrabex.taxifonecliente.remote.model.TaxiAgendaResponse;
import br.com.renrabex.taxifonecliente.remote.service.OriginalServiceResultHandler;
import br.com.renrabex.taxifonecliente.service.TaxifoneServiceClientFactory;
import br.com.renrabex.taxifonecliente.view.adapter.AgendaItemAdapter;

import java.util.ArrayList;
import java.util.List;

public class HistoryListFragment extends Fragment {

    /**
     * Null until the first successful response; the click listener checks for that before
     * indexing.
     */
    public List<AgendaItem> items;
    private ListView listView;
    private TextView textDataLoading;
    private TextView textEmptyList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.generic_list, container, false);
    }

    @Override
    public void onActivityCreated(final Bundle savedState) {
        super.onActivityCreated(savedState);
        // setUpLayout must run first, because getData shows textDataLoading and its callbacks use
        // listView and textEmptyList.
        setUpLayout();
        getData();
    }

    private void setUpLayout() {
        // Views are looked up through the activity, which finds these ids in the generic_list
        // layout once it is attached.
        textEmptyList = getActivity().findViewById(R.id.text_empty);
        textEmptyList.setText("Sem histórico");

        textDataLoading = getActivity().findViewById(R.id.text_loading);
        textDataLoading.setText("Carregando dados...");

        listView = getActivity().findViewById(R.id.list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped row's position indexes items directly because the adapter was built
                // from that same list.
                if (position >= 0 && items != null && items.size() >= position) {
                    AgendaItem item = items.get(position);
                    Fragment fragment = new AgendaDetailFragment();
                    // The ride code goes onto the host activity's intent under
                    // AgendaDetailFragment.EXTRA_IN_RIDE_CODE, so it outlives this fragment.
                    getActivity().getIntent().putExtra(AgendaDetailFragment.EXTRA_IN_RIDE_CODE, item.getCode());

                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.fragment_container, fragment, "history_list");
                    // Adding the transaction to the back stack lets Back return to this list.
                    transaction.addToBackStack("history_list");
                    transaction.commit();
                }
            }
        });
    }

    private void getData() {
        textDataLoading.setVisibility(View.VISIBLE);

        // The call is asynchronous, so the handler may run after the fragment has left its
        // activity; both branches check getActivity for that reason.
        TaxifoneServiceClientFactory.create().history(getRequest(), new OriginalServiceResultHandler() {
            @Override
            public void onSucess(Object response) {
                final Activity activity = HistoryListFragment.this.getActivity();
                if (activity != null) {
                    textDataLoading.setVisibility(View.GONE);

                    TaxiAgendaResponse taxiAgendaResponse = (TaxiAgendaResponse) response;
                    items = taxiAgendaResponse.getAgendaItems();

                    AgendaItemAdapter adapter = new AgendaItemAdapter(getActivity(), R.layout.agenda_list_row, items);
                    listView.setAdapter(adapter);
                    // With an adapter that has no rows, for example an empty history, the list
                    // shows textEmptyList instead.
                    listView.setEmptyView(textEmptyList);
                }
            }

            @Override
            public void onFailure(String errorMessage) {
                // As in onSucess, a detached fragment leaves the views alone.
                if (getActivity() != null) {
                    textDataLoading.setVisibility(View.GONE);
                    AppUtils.showToastLong(getActivity(), getActivity().getString(R.string.msg_service_unavailable));
                }
            }
        });
    }

    private TaxiAgendaRequest getRequest() {
        // The request identifies the user by the company id, name, re and mobile saved under the
        // "account" key.
        LoginRequest loginRequest = PreferencesUtils.getObject("account", LoginRequest.class);

        TaxiAgendaRequest request = new TaxiAgendaRequest();
        request.setVersion("201");
        request.setCompanyId(loginRequest.getCompanyid());
        request.setName(loginRequest.getName());
        request.setRe(loginRequest.getRe());
        request.setMobile(loginRequest.getMobile());

        return request;
    }

    /**
     * Returns two hard-coded AgendaItem samples, one with status ABERTA and one with CANCELADA,
     * each with a code and a full address.
     */
    private List<AgendaItem> getFakeList() {
        List<AgendaItem> list = new ArrayList<AgendaItem>();

        AgendaItem item = new AgendaItem();
        item.setStatus("ABERTA");
        item.setCode("12345");
        item.setAddress("Rua Exemplo, 120");
        item.setAddressNumber("120");
        item.setDistrict("Rio Pequeno");
        item.setCity("São Paulo");
        item.setState("SP");
        list.add(item);

        item = new AgendaItem();
        item.setStatus("CANCELADA");
        item.setCode("12346");
        item.setAddress("Rua Modelo, 59");
        item.setAddressNumber("59");
        item.setDistrict("Jd Flor do Campo");
        item.setCity("Guarulhos");
        item.setState("SP");
        list.add(item);

        return list;
    }
}
