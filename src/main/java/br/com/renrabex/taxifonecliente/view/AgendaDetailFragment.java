/*
 * Shows one scheduled ride, identified by a ride code from the host Activity's intent, and lets
 * the user cancel it when the intent asks for that. onCreateView binds the views.
 * onActivityCreated reads the ride code, the stored "account" login and the cancel flag, sets up
 * the cancel button, and starts ShowAgendaItemAsyncTask. That task fetches the ride through
 * rideStatus on a background thread; on success showAgendaItem fills the views, which stay hidden
 * until then. A confirmed cancel sends a TaxiCancelRequest built from the stored login. When the
 * server accepts it, the scheduled-order count in the stored "config" goes down by one and the
 * screen closes. onDestroyView cancels a load that is still running.
 */
package br.com.renrabex.taxifonecliente.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import br.com.zenrodex.commons.utils.AppUtils;
import br.com.zenrodex.commons.utils.PreferencesUtils;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.remote.model.AgendaItem;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.remote.model.GenericRequest;
import br.com.renrabex.taxifonecliente.remote.model.LoginRequest;
import br.com.renrabex.taxifonecliente.remote.model.TaxiCancelRequest;
import br.com.renrabex.taxifonecliente.remote.model.TaxiCancelResponse;
import br.com.renrabex.taxifonecliente.remote.service.OriginalServiceResultHandler;
import br.com.renrabex.taxifonecliente.remote.util.LogUtil;
import br.com.renrabex.taxifonecliente.service.TaxifoneServiceClientFactory;
import br.com.renrabex.taxifonecliente.util.StringUtils;

import java.text.NumberFormat;

public class AgendaDetailFragment extends Fragment {
	
	/**
	 * The launching Activity must put the ride code in its intent extras under exactly this
	 * string, which is the class's full name plus a suffix.
	 */
	public static final String EXTRA_IN_RIDE_CODE = AgendaDetailFragment.class.getName() + ".EXTRA_IN_RIDE_CODE";
	
	private LinearLayout contentLinearLayout;
	
	private ProgressBar progressBar;
	
	private TextView codeTextView;
	private TextView taxiIdTextView;
	private TextView statusTextView;
	private TextView dateTextView;
	private TextView agendaTextView;
	private TextView addressTextView;
	private TextView cityTextView;
	private TextView stateTextView;
	
	private LinearLayout destinationLayout;
	private TextView destinationTextView;	
	
	private LinearLayout priceLayout;
	private TextView priceTextView;
	
	private LinearLayout discountLayout;
	private TextView discountTextView;
	
	private LinearLayout finalPriceLayout;
	private TextView finalPriceTextView;
	
	private String rideCode;
	private LoginRequest loginRequest;
	/**
	 * Written by the background task's doInBackground and read by showAgendaItem on the UI thread,
	 * which only happens after a successful fetch.
	 */
	private AgendaItem agendaItem;
	
	/**
	 * Comes from the "cancelAgenda" intent extra and defaults to false, which hides the cancel
	 * button.
	 */
	private boolean flgCancel;
	private Button cancelButton;	
	/**
	 * Kept so onDestroyView can cancel the load.
	 */
	private AsyncTask<Void, Void, Void> showAgendaItemTask;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.agenda_detail_fragment, container, false);
		
		contentLinearLayout = root.findViewById(R.id.contentLinearLayout);
		
		codeTextView = root.findViewById(R.id.codeTextView);
		taxiIdTextView = root.findViewById(R.id.taxiIdTextView);
		statusTextView = root.findViewById(R.id.statusTextView);
		dateTextView = root.findViewById(R.id.dateTextView);
		agendaTextView = root.findViewById(R.id.agendaTextView);
		addressTextView = root.findViewById(R.id.addressTextView);
		cityTextView = root.findViewById(R.id.localityTextView);
		stateTextView = root.findViewById(R.id.stateTextView);
		
		destinationLayout = root.findViewById(R.id.destinationLayout);
		destinationTextView = root.findViewById(R.id.destinationEditText);

		priceLayout = root.findViewById(R.id.priceLayout);
		priceTextView = root.findViewById(R.id.priceTextView);
		
		discountLayout = root.findViewById(R.id.discountLayout);
		discountTextView = root.findViewById(R.id.discountTextView);
		
		finalPriceLayout = root.findViewById(R.id.finalPriceLayout);
		finalPriceTextView = root.findViewById(R.id.finalPriceTextView);
		
		return root;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Content stays hidden until ShowAgendaItemAsyncTask has loaded the ride.
		contentLinearLayout.setVisibility(View.GONE);
		// The intent must carry an extras bundle, because getExtras() is dereferenced directly.
		rideCode = getActivity().getIntent().getExtras().getString(EXTRA_IN_RIDE_CODE);
		// Same "account" key as Preferences.user.getLoginRequest; its company id, re and name fill
		// the cancel request.
		loginRequest = PreferencesUtils.getObject("account", LoginRequest.class);
		flgCancel = getActivity().getIntent().getBooleanExtra("cancelAgenda", false);
		
		// Looked up in the host Activity's layout, not in this fragment's root view, so the
		// Activity layout must contain btnCancel.
		cancelButton = getActivity().findViewById(R.id.btnCancel);
		// Only the visibility changes; the click listener below is attached either way.
		if(!flgCancel)
			 cancelButton.setVisibility(View.GONE);			
		
		
		
		
		cancelButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			    builder.setMessage("Confirma o cancelamento da corrida?");
			    builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			      dialog.dismiss();
			      
			      //cancel ride			      
				
			      TaxiCancelRequest cancelRequest = new TaxiCancelRequest();			
			  	
			      cancelRequest.setCompanyId(loginRequest.getCompanyid());
			      cancelRequest.setRe(loginRequest.getRe());
			      cancelRequest.setName(loginRequest.getName());
			      cancelRequest.setCode(rideCode);
		
			      // The call returns its answer through the handler below instead of a return
			      // value.
			      TaxifoneServiceClientFactory.create().cancel(cancelRequest, 
															   new OriginalServiceResultHandler(){								
																@Override
																public void onSucess(final Object result) {
																	// The answer can arrive after the user has left the screen; the detached
																	// fragment then leaves it alone.
																	if (getActivity() == null)
																		return;
																	TaxiCancelResponse cancelResponse = (TaxiCancelResponse)result;
																	// The status is compared as the string "1"; any
																	// other status shows the server's error text
																	// instead.
																	if (cancelResponse.getStatus().equals("1")){
																	
																		AppUtils.showToastLong(getActivity(), "Corrida "+rideCode+" cancelada com sucesso.");
																		ConfigResponse config = PreferencesUtils.getObject("config", ConfigResponse.class);
																		// Clamped at zero: a stored count of 3 becomes 2,
																		// and 0 stays 0.
																		Integer qtdePedidos = config.getQtdePedidosAgendadosAsInt();
																		qtdePedidos = (qtdePedidos >= 1 ? qtdePedidos-1 : 0);
																		config.setQtdePedidosAgendados(qtdePedidos.toString());
																		// Written back under "config" so later reads of the
																		// stored config see the lower count.
																		PreferencesUtils.setObject("config", config);
																		// Leaves the detail screen once the cancel has
																		// succeeded.
																		getActivity().onBackPressed();
																	}
																	else{																		
																		AppUtils.showToastLong(getActivity(), cancelResponse.getError());																		
																	}
																}
																@Override
																public void onFailure(final String errorMessage) {																	
																	if (getActivity() == null)
																		return;
																	// The server's message follows the fixed text on a
																	// new line.
																	AppUtils.showToastLong(getActivity(), "Não foi possivel cancelar a corrida.\r\n" + errorMessage);
																}
				});					
			    }
			    });
			    builder.setNegativeButton("Não", new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
			         dialog.dismiss();
			        }
			    });			
			    AlertDialog alert = builder.create();
			    alert.show();	
			}
		});
		
		
		// Taken from the fragment's own view, unlike the cancel button.
		progressBar = getView().findViewById(R.id.loadingProgressBar);
		// Started last, after every view it touches has been bound.
		showAgendaItemTask = new ShowAgendaItemAsyncTask().execute();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// A load still running when the screen goes is cancelled, so its result is not shown.
		showAgendaItemTask.cancel(true);
	}
	
	private void showAgendaItem() {
		//TODO conferir se esses campos nao vem nulos
		codeTextView.setText(agendaItem.getCode());
		taxiIdTextView.setText(agendaItem.getTaxiId());
		statusTextView.setText(agendaItem.getStatus());
		dateTextView.setText(agendaItem.getDateFormated());
				
		// The schedule row is hidden when there is no schedule date; it is found through the
		// Activity, not the fragment root.
		if (agendaItem.getScheduleDate() != null) {		
			agendaTextView.setText(agendaItem.getScheduleDateFormated());
		} else {		
			getActivity().findViewById(R.id.agendaLinearLayout).setVisibility(View.GONE);
		}
		
		addressTextView.setText(agendaItem.getAddress());
		cityTextView.setText(agendaItem.getCity());
		stateTextView.setText(agendaItem.getState());
		
		String destination = agendaItem.getDestination();
		// A null or empty destination hides the whole destination row.
		if (!StringUtils.isNullOrEmpty(destination)) {
			destinationTextView.setText(destination);
		} else {
			destinationLayout.setVisibility(View.GONE);
		}
		
		// Uses the currency format of the device's default locale.
		NumberFormat currencyFormatter = NumberFormat.getCurrencyInstance();		
		Double discount = agendaItem.getDiscount();
		// The original price and the discount appear together only when the discount is above
		// zero. With discount 5.0 and price 30.0 both rows are shown; with discount 0 or null both
		// rows are hidden, even if a price is known.
		if (discount != null && discount > 0) {
			discountTextView.setText(currencyFormatter.format(discount));
			
			Double price = agendaItem.getPrice();
			if (price != null) {
				priceTextView.setText(currencyFormatter.format(price));
			}
		} else {
			discountLayout.setVisibility(View.GONE);
			priceLayout.setVisibility(View.GONE);
		}
		
		Double finalPrice = agendaItem.getFinalPrice();
		// A null or zero final price hides its row.
		if (finalPrice != null && finalPrice > 0) {
			finalPriceTextView.setText(currencyFormatter.format(finalPrice));
		} else {
			finalPriceLayout.setVisibility(View.GONE);
		}
	}

	class ShowAgendaItemAsyncTask extends AsyncTask<Void, Void, Void> {
		
		private String errorMessage;
		/**
		 * Starts true and only a caught exception turns it false.
		 */
		private boolean isSuccess = true;
		
		@Override
		protected Void doInBackground(Void... params) {
			
			try {
				GenericRequest request = new GenericRequest();
				request.put("code", rideCode);
				// rideStatus runs synchronously on the task's background thread.
				agendaItem = TaxifoneServiceClientFactory.create().rideStatus(request);
			} catch (Exception e) {
				Log.e(LogUtil.getTag(AgendaDetailFragment.class), "erro ao obter dados de corrida", e);
				isSuccess = false;
				errorMessage = "Erro ao obter detalhes do pedido.";
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// After onDestroyView cancels the task, this skips every view update.
			if (!isCancelled()) {
				if (isSuccess) {
					progressBar.setVisibility(View.GONE);
					showAgendaItem();
					contentLinearLayout.setVisibility(View.VISIBLE);
				} else {
					// On failure the progress bar stays visible, the content stays hidden, and
					// only a short toast reports the error.
					Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
				}
			}
		}
	};
}
