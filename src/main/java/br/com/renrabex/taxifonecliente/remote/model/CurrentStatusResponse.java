package br.com.renrabex.taxifonecliente.remote.model;

import org.simpleframework.xml.Root;

/**
 * The currentStatus answer carries a part of the config elements (status, TemPedidoEmAndamento,
 * QtdePedidosAgendados, Msg_client, error), read by the same fields.
 */
@Root(strict=false)
public class CurrentStatusResponse extends ConfigResponse {

	public CurrentStatusResponse(){}
}
