package br.com.renrabex.taxifonecliente.util;

import android.app.Activity;
import android.content.Intent;

import br.com.renrabex.taxifonecliente.activity.CallStatusActivity;
import br.com.renrabex.taxifonecliente.activity.CreditCardListActivity;
import br.com.renrabex.taxifonecliente.activity.FavoriteListActivity;
import br.com.renrabex.taxifonecliente.activity.HistoryListActivity;
import br.com.renrabex.taxifonecliente.activity.MapActivity;
import br.com.renrabex.taxifonecliente.activity.PartnerListActivity;
import br.com.renrabex.taxifonecliente.activity.PaypalPlusSetupActivity;
import br.com.renrabex.taxifonecliente.activity.PaypalSetupActivity;
import br.com.renrabex.taxifonecliente.activity.SignupActivity;

/**
 * 
 * Métodos com navegações básicas do aplicativo. Usado para
 * chamar páginas (Activity) diferentes.
 */
public class ApplicationNavigator {

	/**
	 * Every screen is started from this activity, which stays on the back stack because it is
	 * never finished here.
	 */
	private Activity activity;

	public ApplicationNavigator(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Vai para a tela do mapa.
	 */
	public void showMapScreen() {
		Intent intent = new Intent(activity, MapActivity.class);
		activity.startActivity(intent);
	}

	/**
	 * Vai para a tela do mapa exibindo uma mensagem.
	 */
	public void showMapScreen(String message) {
		Intent intent = new Intent(activity, MapActivity.class);
		// The message is stored under MapActivity's own key constant, so renaming that constant
		// keeps sender and receiver in step.
		intent.putExtra(MapActivity.EXTRA_IN_MESSAGE, message);
		activity.startActivity(intent);
	}

	/**
	 * Vai para a listagem de locais favoritos do usuario.
	 */
	public void showFavoriteListScreen() {
		Intent intent = new Intent(activity, FavoriteListActivity.class);
		activity.startActivity(intent);
	}
	
	/**
	 * Vai para a listagem de histórico do usuario.
	 */
	public void showHistoryListScreen(boolean isAgendaCancel) {
		Intent intent = new Intent(activity, HistoryListActivity.class);
		// The key "cancelAgenda" is a literal, so the history screen has to read exactly this
		// string.
		intent.putExtra("cancelAgenda", isAgendaCancel);
		activity.startActivity(intent);
	}

	/**
	 * Vai para a tela de acompanhamento do atendimento.
	 */
	public void showCallStatusScreen() {
		Intent intent = new Intent(activity, CallStatusActivity.class);
		activity.startActivity(intent);
	}

	/**
	 * Vai para a tela de cartões de crédito
	 */
	public void showCreditCardListScreen() {
		Intent intent = new Intent(activity, CreditCardListActivity.class);
		activity.startActivity(intent);
	}
	
	/**
	 * Vai para a tela de Registro de usuário.
	 * 
	 * O e-mail só é repassado à tela quando informado.
	 */
	public void showSignupScreen(boolean isNewUserRegistration, String email) {
		Intent intent = new Intent(activity, SignupActivity.class);
		// These extra keys are plain literals shared by both signup overloads; SignupActivity must
		// use the same spelling.
		intent.putExtra("EXTRA_IN_IS_NEW_USER_REGISTRATION", isNewUserRegistration);
		// A null or empty email adds no extra, so the screen sees the email as absent rather than
		// blank.
		if (!StringUtils.isNullOrEmpty(email)) {
			intent.putExtra("EXTRA_IN_USER_EMAIL", email);
		}
		activity.startActivity(intent);
	}
	
	/**
	 * Vai para a tela de Registro de usuário com informações especificas de 
	 * um usuario do Facebook.
	 */
	public void showSignupScreen(boolean isNewUserRegistration, String facebookUserId, String userName, String userEmail) {
		Intent intent = new Intent(activity, SignupActivity.class);
		intent.putExtra("EXTRA_IN_IS_NEW_USER_REGISTRATION", isNewUserRegistration);
		// The Facebook id and user name are always put, even when null or empty; only the email is
		// filtered.
		intent.putExtra("EXTRA_IN_FACEBOOK_USER_ID", facebookUserId);
		intent.putExtra("EXTRA_IN_USER_NAME", userName);
		if (!StringUtils.isNullOrEmpty(userEmail)) {
			intent.putExtra("EXTRA_IN_USER_EMAIL", userEmail);
		}
		activity.startActivity(intent);
	}

	/**
	 * Vai para a tela de gerenciamento de conta do usuario no paypal.
	 */
	public void showPaypalManageScreen() {
		Intent intent = new Intent(activity, PaypalSetupActivity.class);
		activity.startActivity(intent);
	}

	/**
	 * Vai para a tela de configuração do usuario no paypal.
	 */
	public void showPaypalPlusSetupScreen() {
		Intent intent = new Intent(activity, PaypalPlusSetupActivity.class);
		activity.startActivity(intent);
	}

	/**
	 * Vai para a tela de parceiros.
	 */
	public void showPartnersScreen() {
		Intent intent = new Intent(activity, PartnerListActivity.class);
		activity.startActivity(intent);
	}
}
