package br.com.renrabex.taxifonecliente.remote.service;

/**
 * Receives the answer of an asynchronous server call on the UI thread: the parsed response (null
 * when the server sent nothing) or the error message.
 */
public interface OriginalServiceResultHandler {

    void onSucess(Object response);

    void onFailure(String message);
}
