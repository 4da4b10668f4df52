/*
 * Builds the service client from the company code in the app resources, a fixed 7000 ms timeout,
 * the app language and its version name without dots.
 */
package br.com.renrabex.taxifonecliente.service;

import android.content.Context;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.TaxifoneClientApplication;
import br.com.renrabex.taxifonecliente.remote.service.TaxifoneServiceClient;

public class TaxifoneServiceClientFactory {

    private static final int REQUEST_TIMEOUT_IN_MILIS = 7000;

    public static TaxifoneServiceClient create() {
        // Debuggable builds pass true here, which asks for the fake HTTP client.
        Boolean useFakeHttpClient = TaxifoneClientApplication.isDebuggable();
        Context context = TaxifoneClientApplication.getContext();
        String companyCode = context.getResources().getString(R.string.company_code);

        return TaxifoneServiceClient.create(companyCode, REQUEST_TIMEOUT_IN_MILIS, TaxifoneClientApplication.getLanguage(),
                TaxifoneClientApplication.getVersionNameWithoutDots(), TaxifoneClientApplication.getContext(), useFakeHttpClient);
    }

}
